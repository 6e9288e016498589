/*
 * Lists five extra episodes, each with a lock icon, and shows a detail pane for the chosen one.
 * The pane's action button either starts the episode's script or offers to buy it. Clicking a list
 * entry calls right, which rebuilds the pane, highlights the title and relinks arrow-key
 * navigation. check reads the per-episode unlock flags from SaveData, and purchase passes the
 * matching product id to Koukoku.startBilling. After a purchase-state change, regaining window
 * focus rebuilds the pane and the lock icons from the current flags.
 */
package syronor.togabito.model;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

import syronor.togabito.Button;
import syronor.togabito.IArrowKeyListener;
import syronor.togabito.KeyAdapter;
import syronor.togabito.Koukoku;
import syronor.togabito.NovelGameActivity;
import syronor.togabito.Resource;
import syronor.togabito.Sprite;
import syronor.togabito.ViewController;
import syronor.togabito.object.Dialog;
import syronor.togabito.object.SaveData;

public class ExtraModel extends StartModel{
	public ExtraModel(Context context, ViewController manager) {
		super(context, manager);
	}
	/**
	 * Arrow and center key navigation over the buttons; list buttons are chained as they are
	 * created, and right relinks the detail button on each rebuild.
	 */
	private KeyAdapter keyAdapter;
	/**
	 * first and last are the top and bottom list buttons once onInitialize finishes; defineButton
	 * is the current pane's action button and is replaced on every call to right.
	 */
	Button first,last,defineButton;
	private Button oshirase;
	/**
	 * The title, detail and script arrays are parallel, indexed by episode 0 to 4, the same index
	 * that check and purchase switch on.
	 */
	private static final String[] extraTitle = {
		"断片集・旋律@n(和馬、蓮、悠)",//0
		"断片集・戦慄@n(征史郎、エレナ、七緒)",//1
		"断片集・羨立@n(みこと、亮也、彩音)",//2
		"断片集・殲率@n（千鶴・くるみ）",//3
		"無名の断片／@n空が晴れていた場合"//4
	};
	private static final String[] extraDetail = {
		"　和馬、蓮、悠の追加エピソードのパックです。@n　「とがびとのせんりつ」が繋ぐ３つの過去を、その目でお確かめ下さい。@n（本編２周目クリア後の閲覧を強くお勧めします） ",
		"　征史郎、エレナ、七緒の追加エピソードのパックです。@n　「Ｓｉｎｎｅｒ'ｓ Ｃｈｉｌｌ」が過去に残した３つの爪痕を垣間見ることができます。@n（本編２周目クリア後の閲覧を強くお勧めします） ",
		"　みこと、亮也、彩音の追加エピソードのパックです。@n　「ふつうでない」３人がそれぞれの想い人に心を向けるまでの、少し悲しい物語が語られるでしょう。@n（本編２周目クリア後の閲覧を強くお勧めします）",
		"　千鶴、くるみの追加エピソードのパックです。@n　千鶴の数奇な人生が語られ、くるみの手抜き料理が振る舞われます。@n（本編２周目クリア後の閲覧を強くお勧めします）",
		"　もしあの時、空が晴れていたら。山中で彼らが拉致されなかったとしたら。デスゲームを回避した、笑いあり・ドキドキあり・ちょっぴりホラーありの管弦部合宿をお楽しみ下さい。@n（本編２周目クリア後に、よりお楽しみいただけます）"
	};
	private static final String[] extraScript = {
		"unlock_01",//0
		"unlock_02",//1
		"unlock_03",//2
		"unlock_04",//3
		"unlock_05"//4
	};
	/**
	 * True while a purchase dialog is open; the dialog's remove override clears it, and onBackKey
	 * reads it.
	 */
	private boolean dialoglock = false;
	private Dialog dia = null;
	/**
	 * Set by onPurchaseStateChanged and read in onWindowFocusChanged to refresh the pane and the
	 * locks.
	 */
	boolean purchased = false;
	public void onInitialize(){
		textList = new ArrayList<Sprite>();
		extraLockSprite = new ArrayList<Sprite>();
		add(keyAdapter = new KeyAdapter());
		for(int i=0;i<extraTitle.length;i++){
			// Rows are 120 apart starting at 20: y is 20, 140, 260, 380 and 500 for the five
			// entries.
			final int y = i*120+20;
			// The loop variable is not final, so each anonymous button gets its episode index
			// through setIndex right after construction.
			Button button = new Button(0, y, Resource.texture("c03_off"),20){
				int index;
				public void onClicked() {
					right(index);
					// Remembering the clicked list button lets onCenterKey move the selection on
					// to the new detail button.
					lastButton = this;
					super.onClicked();
				}
				Button setIndex(int i){
					index = i;
					return this;
				}
			}.setIndex(i);
			keyAdapter.add(button, last, null, null, null);
			add(button);
			last = button;
			if(first==null){
				first = button;
			}
			button.scaleValueX = 1.3125;
			button.hitScaleValueX = 1.3125;
			Sprite title =  Resource.splitTextSprite(0,y,30, extraTitle[i], 30,Color.WHITE, 420, 100,true);
			add(title);
			textList.add(title);
		}
		// Each lock icon sits 25 below its row's y (45 = 20 + 25, 165 = 140 + 25, and so on), so
		// extraLockSprite index i matches episode i.
		Sprite lock1 = new Sprite(5,45,Resource.texture("q02"),25);
		add(lock1);
		extraLockSprite.add(lock1);
		Sprite lock2 = new Sprite(5,165,Resource.texture("q02"),25);
		add(lock2);
		extraLockSprite.add(lock2);
		Sprite lock3 = new Sprite(5,285,Resource.texture("q02"),25);
		add(lock3);
		extraLockSprite.add(lock3);
		Sprite lock4 = new Sprite(5,405,Resource.texture("q02"),25);
		add(lock4);
		extraLockSprite.add(lock4);
		Sprite lock5 = new Sprite(5,525,Resource.texture("q02"),25);
		add(lock5);
		extraLockSprite.add(lock5);
		for(int i=0;i<5;i++){
			if(check(i)){
				extraLockSprite.get(i).setVisible(false);
			}
		}
		add(new Sprite(0,0,Resource.texture("title_back"),0){
			public void internalFrame() {
				// Alpha is |sin(frame × 0.02)| × 0.7, pulsing between 0 and 0.7 and returning to 0
				// about every 157 frames (π / 0.02).
				this.setAlpha((float)Math.abs(Math.sin(this.currentFrame*0.02)*0.7));
				super.internalFrame();
			}
		});
		Button option_end = new Button(780, 20,Resource.texture("b01_off"),50){
			public void onReleased() {
				if(startCount>0)return;
				controller.returnScene();
				super.onReleased();
			}
		};
		add(option_end);
		option_end.setPressedImage(Resource.texture("b01_on"));
		if(!NovelGameActivity.getContext().getPackageName().contains(".sugotoku")){
			oshirase = new Button(460,20,Resource.texture("oshirase_off"),50){
				public void onReleased() {
					webDialog();
					super.onReleased();
				}
			};
			oshirase.setPressedImage(Resource.texture("oshirase_on"));
			add(oshirase);
		}
		// Closes the vertical loop: up from the top entry reaches the notice button, and up from
		// there reaches the bottom entry; right later redirects the notice button's up key to the
		// detail button.
		keyAdapter.add(oshirase, last, first, first, null);
		keyAdapter.setWithButton(first, IArrowKeyListener.Direction.UPKEY, oshirase);
		keyAdapter.setWithButton(oshirase, IArrowKeyListener.Direction.UPKEY, last);
		keyAdapter.setReverseOrder();
		keyAdapter.setFirst(first);
	}
	public void onActivate(){
		// Reloads the shared save so the flags read by check are current when the scene becomes
		// active.
		SaveData.loadCommon();
	}
	/**
	 * Sprites of the current detail pane, removed at the start of each right call before the new
	 * ones are added.
	 */
	private ArrayList<Sprite> rightWindow = new ArrayList<Sprite>();
	private ArrayList<Sprite> textList,extraLockSprite;
	/**
	 * Builds the action button, its label and the description for the episode, tints the chosen
	 * title, and stores the index in lastIndex for later rebuilds.
	 */
	public void right(int index){
		for(Sprite obj : rightWindow){
			obj.remove();
		}
		defineButton = new Button(520,520,Resource.texture("c03_off"),40){
			int index;
			public void onClicked() {
				if(check(index)){
					script = extraScript[index];
					label = "";
					start();
				}else{
					dialoglock = true;
					dia = null;
					// For a locked episode, a yes/no dialog leads to the purchase page; onYes
					// calls purchase with this button's index.
					dia = new Dialog(100,
						extraTitle[index]+"@n"+
						"の購入ページに飛びます"
					){
						public void onYes(){
							purchase(index);
							super.onYes();
						}
						public void remove() {
							// Clearing the lock here covers every way the dialog closes, including
							// onBackKey's call to remove.
							dialoglock = false;
							super.remove();
						}
					};
					add(dia);
				}
				super.onClicked();
			}
			Button setIndex(int i){
				index = i;
				return this;
			}
		}.setIndex(index);
		add(defineButton);
		rightWindow.add(defineButton);
		Sprite buttonLabel = Resource.splitTextSprite(520, 520, 45,check(index)? "読む":"購入", 30, Color.WHITE, 320, 100, false);
		add(buttonLabel);
		rightWindow.add(buttonLabel);
		Sprite extra_detail = Resource.splitTextSprite(460, 80, 40, extraDetail[index], 30, Color.WHITE, 480, 480, false);
		add(extra_detail);
		rightWindow.add(extra_detail);
		for(int i=0;i<textList.size();i++){
			if(i==index){
				// The chosen title is tinted (1, 0.3, 0.3) and all others are reset to white, so
				// only one stays highlighted.
				textList.get(i).setColor(1.0f, 0.3f, 0.3f);
			}else{
				textList.get(i).setColor(1.0f, 1.0f, 1.0f);
			}
		}
		lastIndex = index;
		// Rewired on each call because defineButton is a new object every time.
		keyAdapter.add(defineButton, last, oshirase, last, null);
		keyAdapter.setWithButton(last, IArrowKeyListener.Direction.DOWNKEY, defineButton);
		keyAdapter.setWithButton(oshirase, IArrowKeyListener.Direction.UPKEY, defineButton);
	}
	private int lastIndex = 0;
	private Button lastButton = null;
	/**
	 * Maps episode 0 to 4 onto SaveData.episode01 to episode05; any other index counts as locked.
	 */
	public boolean check(int index){
		if(index==0){
			return SaveData.episode01;
		}else
		if(index==1){
			return SaveData.episode02;
		}else
		if(index==2){
			return SaveData.episode03;
		}else
		if(index==3){
			return SaveData.episode04;
		}else
		if(index==4){
			return SaveData.episode05;
		}
		else{
			return false;
		}
	}
	
	/**
	 * An index outside 0 to 4 starts no billing.
	 */
	public void purchase(int index){
		if(index==0){
			Koukoku.startBilling("kemcoit00360001");
		}else
		if(index==1){
			Koukoku.startBilling("kemcoit00360002");
		}else
		if(index==2){
			Koukoku.startBilling("kemcoit00360003");
		}else
		if(index==3){
			Koukoku.startBilling("kemcoit00360004");
		}else
		if(index==4){
			Koukoku.startBilling("kemcoit00360005");
		}
	}
	void webDialog(){
		NovelGameActivity.getActivity().webDialog();
	}
	public void onWindowFocusChanged(boolean hasFocus){
		// After a purchase-state change, focus returning rebuilds the pane for the last shown
		// episode and sets every lock icon from check, showing it again for episodes still locked.
		if(purchased){
			right(lastIndex);
			for(int i=0;i<5;i++){ 
				if(check(i)){
					extraLockSprite.get(i).setVisible(false);
				}else{
					extraLockSprite.get(i).setVisible(true);
				}
			}
			purchased = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onPurchaseStateChanged() {
		purchased = true;
		super.onPurchaseStateChanged();
	}
	
	public void onMenuKey(){
		// the notice button is absent in the sugotoku build
		if(oshirase!=null){
			oshirase.onReleased();
		}
		super.onMenuKey();
	}
	
	public void onBackKey(){
		// With a dialog open, back closes only the dialog; the scene's own back handling runs only
		// when no dialog is shown.
		if(dialoglock){
			if(dia!=null){
				dia.remove();
			}
		}else{
			super.onBackKey();
		}
	}
	public void onArrowKey(IArrowKeyListener.Direction direction) {
		super.onArrowKey(direction);
		keyAdapter.onArrowKey(direction);
	}
	public void onCenterKey() {
		// The adapter handles the press first, which may click a list button and set lastButton
		// through right; if that list button is still selected, the selection moves to the new
		// detail button so a second press acts on it.
		keyAdapter.onCenterKey();
		if(keyAdapter.getSelect()==lastButton){
			keyAdapter.select(defineButton);
		}
		super.onCenterKey();
	}
}
