/*
 * Runs the title screen scene, choosing one of three layouts from global flags: an 8-bit screen
 * whose menu of paired buttons appears after the first touch or center key, or a rotating drum
 * menu on one of two backgrounds. On the drum layouts, titleDrum and menuIndex are parallel lists.
 * Touch scrolling and arrow keys move the drum through scroll(), onReleased() picks the nearest
 * entry and stores the remaining distance in move, and internalFrame() uses up that distance 5
 * pixels per frame until the entry sits on baseY. start() then maps the most opaque drum entry, or
 * the passed entry when the drum is empty, to a scene change or an external action. dialogLock,
 * scrollLock and move together gate input so that scrolling, snapping and menu starts don't
 * overlap.
 */
package syronor.togabito.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import jp.syronor.activation.SyronorContainer;
import jp.syronor.asct.AsctUtil;
import game.kemco.sendmail.SendMail;

import syronor.sample.pac.inapp.savePreData;
import syronor.togabito.Button;
import syronor.togabito.IArrowKeyListener.Direction;
import syronor.togabito.KeyAdapter;
import syronor.togabito.ModelBase;
import syronor.togabito.NovelGameActivity;
import syronor.togabito.Resource;
import syronor.togabito.SoundResource;
import syronor.togabito.Sprite;
import syronor.togabito.Texture;
import syronor.togabito.ViewController;
import syronor.togabito.object.Dialog;
import syronor.togabito.object.FlagManager;
import syronor.togabito.object.SaveData;

public class TitleModel extends ModelBase {
	
	/**
	 * Actions the title menus can trigger; start() switches on them, and the drum lists them in
	 * its own order through menuIndex, not in declaration order.
	 */
	enum MenuList {
		START,//スタート
		CONTINUE,//コンテニュー
		RULE,//グランドモード
		HELP,//キャラクター
		OPTION,//オプション
		GALLERY,//ギャラリー
		ENDING,//エンディング
		EXTRA,//オマケ
		TOI,//お問い合わせ
		CHECK,//冒頭チェック
		ASCT,//ASCTチェック
	}
	
	
	/**
	 * 0 for the 8-bit title, 1 when global flag 0 is set, 2 when global flag 1 is set; flag 1 wins
	 * when both are set. Arrow and center key handling branch on this value.
	 */
	private int titleType;
	private Sprite bustUp;

	private Sprite push;
	private Button selected;
	private Button fakeStart;
	private Button fakeContinue;
	private Button fakeExtra;
	private Button fakeHelp;
	private Button fakeOption;
	private Button fakeEnd;
	private Button fakeBuy;
	private Button fakeToi;
	private Button fakeCheck;
	private Button fakeAsct;
	/**
	 * Holds every 8-bit menu button, including ones never added to the scene, so fakeSelect() can
	 * make them all visible at once.
	 */
	private ArrayList<Button> fakeButton;
	/**
	 * True while the 8-bit title still shows the blinking prompt; the first touch release or
	 * center key calls fakeTitle(), which builds the buttons and clears this flag, so the build
	 * runs once.
	 */
	private boolean fakeTitle;

	
	private Button end;//終了ボタン
	private KeyAdapter keyAdapter;//キーアダプター
	
	float dif = 0;//フリック速度

	private boolean dialogLock = false;//ダイアログ表示フラグ
	private boolean scrollLock = false;//スクロールロック
	/**
	 * Sign of the last scroll distance; positive means the drum was pushed up (y decreases).
	 * onReleased() and internalFrame() use it to choose and approach the snap target.
	 */
	private float direction = 0;//スクロールの方向
	/**
	 * Always a non-negative distance, with the sign kept in direction. While it is above 0,
	 * start() and touch scrolling are ignored.
	 */
	private float move = 0;//最終位置決め方向*距離
	/**
	 * True when arrow and center keys go to keyAdapter (the end and buy buttons) instead of the
	 * menu; the LEFT key turns it on, and the toast hint hides while it is on.
	 */
	private boolean keyAdapterEnable=false;

	int baseY;//ドラムロール中心座標
	int baseX;//ドラム左上座標
	/**
	 * Vertical spacing between drum entries in pixels; the drum's full loop height is interval
	 * times the entry count.
	 */
	static final float interval = 80;//ドラム原始座標
	
	private ArrayList<Button> titleDrum;//メニュードラムボタン配列
	/**
	 * Parallel to titleDrum: menuIndex[i] is the action of titleDrum.get(i). Its length of 11
	 * equals the number of MenuList values, the most entries makeDrum() can add.
	 */
	private MenuList[] menuIndex;//メニュードラムリスト

	/**
	 * Index into titleDrum and menuIndex of the entry being snapped to or started; onActivate()
	 * sets it to 1, the entry it centers.
	 */
	int selectIndex;//決定メニュー

	private Sprite feedSprite;//フィードバック用ビュー

	private Sprite feedBack;//フィードバックスプライト

	private Button buyButton;//コード購入ボタン
	Sprite toast;
	private Sprite adNext;
	
	private AsctUtil asct;

	
	public TitleModel(Context context, ViewController controller) {
		super(context, controller);
		asct = new AsctUtil(NovelGameActivity.getActivity());
	}

	@Override
	public void onInitialize() {
		keyAdapter = new KeyAdapter();
		fakeTitle = false;
		titleDrum = new ArrayList<Button>();
		fakeButton = new ArrayList<Button>();
		menuIndex = new MenuList[11];
		controller.setColor(0, 0, 0);

		// タイトル画面
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 1)) {
			//裏面
			titleType = 2;
			// Layout 2: full background, license, and the title logo scaled to 75% at the top
			// right, with the drum at x 140 centered on y 280.
			add(new Sprite(0, 0, Resource.texture("title_02"), 0));
			//ライセンス
			add(new Sprite(280, 610, Resource.texture("license"), 20));
			Sprite spr = new Sprite(525, 20, Resource.texture("title"), 30);
			spr.scaleValueX = 0.75;
			spr.scaleValueY = 0.75;
			add(spr);
			// スクロールベース
			baseX = 140;
			baseY = 280;
			makeDrum();
		} else if (FlagManager.get(FlagManager.FlagType.GLOBAL, 0)) {

			// Layout 1: logo, background, a random bust-up portrait and license, with the drum at
			// x 380 centered on y 480; a buy button is added only while SaveData.activate is
			// false.
			titleType = 1;
			//タイトル
			add(new Sprite(80, 40, Resource.texture("title"), 10));
			//裏面
			add(new Sprite(0, 0, Resource.texture("title_back"), 0));
			//ブタカク
			bustUp();
			//ライセンス
			add(new Sprite(280, 610, Resource.texture("license"), 20));
			// スクロールベース
			baseX = 380;
			baseY = 480;
			makeDrum();
			if (!SaveData.activate) {
				// 購入ボタン
				buyButton = new Button(780, 10, Resource.texture("buy_off"), 50) {
					@Override
					public void onReleased() {
						// 購入ロジック
						buyDialog();
					}
				};
				buyButton.setPressedImage(Resource.texture("buy_on"));
				add(buyButton);
			}
		} else {// 通常タイトル

			// Layout 0: the 8-bit logo and credit image are centered at x 480 by subtracting half
			// their width; no drum is built, so titleDrum stays empty.
			titleType = 0;
			Texture tex = Resource.texture("8bit_title");
			add(new Sprite(480 - tex.getWidth() / 2, 150 - tex.getHeight() / 2,
					tex, 10));
			// The prompt image differs when the package name contains the htv() substring.
			if (htv()) {
				tex = Resource.texture("8bit_push_off2");
			} else {
				tex = Resource.texture("8bit_push_off");
			}
			add(push = new Sprite(254, 368, tex, 10) {
				@Override
				public void internalFrame() {
					// Toggling every 30 frames gives a blink of 30 frames on and 30 off.
					if (currentFrame % 30 == 0) {
						visible = !visible;
					}
					super.internalFrame();
				}
			});
			tex = Resource.texture("8bit_cledit");
			add(new Sprite(480 - tex.getWidth() / 2, 630 - tex.getHeight(), tex,
					10));
			// Marks the prompt as pending; fakeTitle() later replaces it with the button menu.
			fakeTitle = true;
			// ドラムベース
			baseX = 380;
			baseY = 480;

		}

		// 終了ボタン
		end = new Button(10, 10, Resource.texture("b17_off"), 50) {
			@Override
			public void onReleased() {
				// 終了ロジック
				end();
				super.onReleased();
			}
		};
		end.setPressedImage(Resource.texture("b17_on"));
		// The end button is kept out of the 8-bit layout, whose menu has its own end entry.
		if (!fakeTitle) {
			add(end);
		}

		// コントローラーを追加
		if (titleType == 1 || titleType == 2) {
			// Task handed to keyAdapter for both buttons; running it leaves key-adapter mode and
			// clears the highlight, so arrows drive the drum again.
			ViewController.SimpleTask disableKeyAdapter = controller.new SimpleTask(0) {
				@Override
				public void run(Object object) {
					keyAdapterEnable=false;
					keyAdapter.select(null);
				}
			};
			add(keyAdapter);
			//コントローラー設定
			keyAdapter.add(end, buyButton,buyButton,null, disableKeyAdapter);
			keyAdapter.add(buyButton, end,end,null, disableKeyAdapter);
			keyAdapter.setFirst(end);
		}

		controller.white = new Sprite(-88, 0, Resource.texture("black"), 0);
		controller.white.scaleValueX = 71;
		controller.white.scaleValueY = 40;

		controller.clearScene();

		//初回状態解除
		SaveData.firstCheck=true;//冒頭チェックフラグ
		// Sets the opening-check flag and persists the common save data every time the title
		// initializes.
		SaveData.saveCommon();
		super.onInitialize();
	}
	

	/**
	 * Removes the ad that onActivate() shows, before the base teardown.
	 */
	@Override
	public void onDestroy() {
		((NovelGameActivity) getController().getContext()).removeSyronorAd();
		super.onDestroy();
	}

	/**
	 * ブサカク作成
	 */
	private void bustUp() {//ブタカク
		// Removes the previous portrait first so repeated calls from onActivate() don't stack
		// sprites; the new one is picked at random from the first 10 paths of
		// MainModel.imgBustPath and bottom-aligned to the screen at x 660.
		if (bustUp != null) {
			bustUp.remove();
		}
		Random rand = new Random();
		Texture t = Resource.texture(MainModel.imgBustPath[rand.nextInt(10)]);
		bustUp = new Sprite(660, ViewController.SCREEN_HEIGHT - t.getHeight(), t, 15);
		add(bustUp);
	}
	
	/**
	 * Opens the inquiry mail form through SendMail.otoiawase, passing the app ID string and an
	 * identifier made by appending the UUID from savePreData to the container ID.
	 */
	private void toiDialog() {
		savePreData dat = new savePreData(NovelGameActivity.getContext(),
				NovelGameActivity.getContext().getPackageName());
		String uid = dat.resUuid();
		String appIdString = NovelGameActivity.getActivity().getAppIdString();
		SendMail.otoiawase(NovelGameActivity.getActivity(), appIdString,
				SyronorContainer.getSyronorID(NovelGameActivity.getContext())+uid);
	}

	/**
	 * Starts an in-app purchase for a fixed product ID; onPurchaseStateChanged() is where the buy
	 * buttons get removed.
	 */
	private void buyDialog() {
		NovelGameActivity.getActivity().purchase("kemcoit00360000");
	}

	/**
	 * Also goes through purchase(), with the product ID "check".
	 */
	private void checkDialog() {
		NovelGameActivity.getActivity().purchase("check");
	}

	/**
	 * ドラム用メニュー作成
	 */
	public void makeDrum() {
		// Entries are appended in a fixed order with i kept in step, so titleDrum.get(k) and
		// menuIndex[k] always describe the same entry. Optional entries depend on global flag 2,
		// the htv() and ausp() package checks, and SaveData.isAllExtraActivated(). All buttons
		// start at y 0, and initDrum() places them. Example: with flag 2 off under an htv()
		// package, the drum gets 6 entries: START, CONTINUE, HELP, OPTION, ENDING, GALLERY.
		int i = 0;
		titleDrum.add(new Button(baseX, 0, Resource.texture("s01_off"), 30));// スタート
		menuIndex[i++] = MenuList.START;
		
		titleDrum.add(new Button(baseX, 0, Resource.texture("s02_off"), 30));// コンティニュー
		menuIndex[i++] = MenuList.CONTINUE;
		
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 2)) {
			titleDrum.add(new Button(baseX, 0, Resource.texture("s03_off"), 30));// グランドモード
			menuIndex[i++] = MenuList.RULE;
		}
		titleDrum.add(new Button(baseX, 0, Resource.texture("s04_off"), 30));// ヘルプ・キャラ
		menuIndex[i++] = MenuList.HELP;
		
		titleDrum.add(new Button(baseX, 0, Resource.texture("s05_off"), 30));// オプション
		menuIndex[i++] = MenuList.OPTION;
		
		if (!htv())
		{
			titleDrum.add(new Button(baseX, 0, Resource.texture("s06_off"), 30));// おまけ
			menuIndex[i++] = MenuList.EXTRA;
		}
		titleDrum.add(new Button(baseX, 0, Resource.texture("s07_off"), 30));// エンディング
		menuIndex[i++] = MenuList.ENDING;

		titleDrum.add(new Button(baseX, 0, Resource.texture("s08_off"), 30));// ギャラリー
		menuIndex[i++] = MenuList.GALLERY;
		
		if (!htv() && !ausp()) {
			titleDrum.add(new Button(baseX, 0, Resource.texture("s09_off"), 30));// お問合せ
			menuIndex[i++] = MenuList.TOI;
		}
		

		if (!SaveData.isAllExtraActivated() && !htv() && !ausp()) {
			titleDrum.add(new Button(baseX, 0, Resource.texture("s10_off"), 30));// 冒頭チェック
			menuIndex[i++] = MenuList.CHECK;
		}
		
		if(!htv() && !ausp()){
			titleDrum.add(new Button(baseX, 0, Resource.texture("s11_off"), 30));// ASCT
			menuIndex[i++] = MenuList.ASCT;
		}

		// ドラムボタン
		Button drumButton = new Button(baseX, baseY - 100, null, 60) {

			@Override
			public void onClicked() {
				start(menuIndex[selectIndex]);
				super.onClicked();
			}

		};
		drumButton.width = 200;
		drumButton.height = 200;
		add(drumButton);

		// Hint sprite to the left of the drum, rotated 90 degrees; its alpha follows
		// sin(frame*0.08), a cycle of about 79 frames.
		toast = new Sprite(baseX - 130, baseY - 20, Resource.texture("a01"), 50) {
			@Override
			public void internalFrame() {
				setAlpha((float) Math.sin(currentFrame * 0.08f));
				super.internalFrame();
			}
		};
		add(toast);
		toast.rotate = 90;
		// ドラムスプライト転送
		for (Sprite spr : titleDrum) {
			add(spr);
		}

	}

	/**
	 * ドラムロール位置決定
	 */
	void initDrum() {
		// Lays the entries out top to bottom from y0 so the list is centered on baseY. Example: 11
		// entries with baseY 480 give y0 = 480 - 80*5.5 = 40 and positions 40, 120, ..., 840.
		double y0 = baseY - interval * (titleDrum.size() / 2.0);

		for (int i = 0; i < titleDrum.size(); i++) {
			titleDrum.get(i).y = i * interval + y0;
		}
	}

	/**
	 * タイトル画面に戻ってきた時に初期化
	 */
	public void onActivate() {
		scrollLock = false;
		initDrum();
		// スクロール
		scroll((int) (-interval * (0.5 * titleDrum.size() - 1)));
		selectIndex = 1;
		if (titleType == 1)
		{
			// Layout 1 picks a new random portrait each time the title is shown again.
			bustUp();
		}
		// The ad is skipped for htv() packages; onDestroy() and asct() remove it.
		if (!htv())
		{
			((NovelGameActivity) getController().getContext()).showSyronorAd();
		}
		super.onActivate();
	}

	/**
	 * フレームごとの動作
	 */
	public void internalFrame() {

		// Requests the looping BGM every 100 frames, starting at frame 0.
		if (currentFrame % 100 == 0) {
			SoundResource.playLoopBGM(sound.bgm_11);
		}
		if (selected != null) {
			// Blinks the selected 8-bit button every 15 frames.
			if (currentFrame % 15 == 0) {
				selected.visible = !selected.visible;
			}
		}
		// 最終止めの為のスクロール移動制御
		if (move > 5 && !scrollLock) {
			if (direction > 0) {
				scroll(5);
				move -= 5;
			} else {
				// move is a distance, so it shrinks in both directions; only the scroll sign
				// changes.
				scroll(-5);
				move -= 5;
			}
		} else if (move > 0 && !scrollLock) {
			if (direction > 0) {
				scroll(move);
			} else {
				scroll(-move);
			}
			move = 0;
		}
		
		// The toast hint shows only while the keys drive the drum rather than the buttons.
		if(toast!=null){
			if(keyAdapterEnable){
				toast.setVisible(false);
			}else{
				toast.setVisible(true);
			}
		}

		super.internalFrame();
	}

	/**
	 * 終了処理
	 */
	void end() {
		// dialogLock keeps a second dialog from opening and blocks scrolling and start() while one
		// is shown; the dialog's remove() clears it.
		if (!dialogLock) {
			Dialog dia = new Dialog(60, "終了しますか？") {
				@Override
				public void onYes() {
					super.onYes();
					// Confirming kills the app's own process outright.
					android.os.Process.killProcess(android.os.Process.myPid());
				}

				@Override
				public void remove() {
					dialogLock = false;
					super.remove();
				}

			};
			add(dia);
			dialogLock = true;
		}
	}

	/**
	 * トリガー
	 * @param menu
	 */
	void start(MenuList menu) {
		// Ignored while a dialog is open or a snap is still running, so a tap in mid-animation
		// can't start the wrong entry.
		if (dialogLock || move > 0)
		{
			return;
		}
		//スクロールロック
		scrollLock = true;
		// scrollLock stops snapping and drum release handling; here it is released again only for
		// actions that stay on this screen.
		move = 0;
		//選択番号
		if (titleDrum.size() > 0) {
			ArrayList<Sprite> alphaSort = new ArrayList<Sprite>(titleDrum);
			Collections.sort(alphaSort, new alphaComparator());
			selectIndex = titleDrum.indexOf(alphaSort.get(0));
			menu = menuIndex[selectIndex];
		}
		//選択ビュー
		switch (menu) {
		case START://スタート
			// Global flag 42 sends START to StartModel; otherwise MainModel starts directly, with
			// a sound effect and the BGM stopped.
			if (FlagManager.get(FlagManager.FlagType.GLOBAL, 42)) {
				controller.changeScene(new StartModel(context, controller));
			} else {
				controller.changeScene(new MainModel(context, controller));
				SoundResource.playSE(sound.se_01);
				SoundResource.stopBGM();
			}
			break;
		case CONTINUE://コンティニュー
			controller
					.changeScene(new SaveLoadModel(context, controller, false,new MainModel(context, controller)));
			break;
		case RULE://ルール
			// RULE and HELP both open HelpModel and differ only in the boolean argument.
			controller.changeScene(new HelpModel(context, controller, false));
			break;
		case HELP://キャラクシ
			controller.changeScene(new HelpModel(context, controller, true));
			break;
		case OPTION://オプション
			controller
					.changeScene(new OptionModel(context, controller, true));
			break;
		case GALLERY://ギャラリー
			controller.changeScene(new GalleryModel(context, controller));
			break;
		case ENDING://エンディング
			controller.changeScene(new EndingListModel(context, controller));
			break;
		case EXTRA://エクストラ
			controller.changeScene(new ExtraModel(context, controller));
			break;
		case TOI://お問い合わせ
			// These three actions leave the scene in place, so scrollLock is released again.
			toiDialog();
			scrollLock = false;
			break;
		case CHECK://冒頭チェック
			checkDialog();
			scrollLock = false;
			break;
		case ASCT://ASCTチェック
			asct();
			scrollLock = false;
			break;
		default://その他
			break;
		}

	}

	@Override
	public void onScroll(float dx0, float dy0, float dx, float dy,
			float distanceX, float distanceY, float x, float y) {
		super.onScroll(dx0, dy0, dx, dy, distanceX, distanceY, x, y);
		// Moves the drum only when no dialog or snap is active; the finger distance is divided by
		// 4 so the drum moves slower than the finger. Example: a 40 pixel drag scrolls 10 pixels.
		if (!dialogLock && !(move > 0)) {
			//フリック補正
			scroll(distanceY / 4);
			// Kept for onReleased(), which uses its sign to choose which neighbor to snap to.
			direction = distanceY;
		}
	}

	/**
	 * ドラムロールスクロール及び演算
	 * @param distanceY 指移動距離
	 */
	void scroll(float distanceY) {
		// Each entry moves by distanceY and wraps by the loop height when it leaves baseY ±
		// interval*size/2, so the list loops without end. Example: 11 entries at baseY 480 give
		// bounds 40 and 920 and a loop of 880, so an entry pushed to 930 returns to 50.
		for (Sprite spr : titleDrum) {
			spr.y -= distanceY;
			if (spr.y > baseY + interval * titleDrum.size() / 2.0f) {
				spr.y -= interval * titleDrum.size();
			}
			if (spr.y < baseY - interval * titleDrum.size() / 2.0f) {
				spr.y += interval * titleDrum.size();
			}
			// Opacity falls linearly from 1 at baseY to 0 at 120 pixels away and is clamped at 0.
			// Example: an entry 80 pixels off gets alpha 40/120 = 1/3.
			double dist = Math.abs(baseY - spr.y);
			spr.setAlpha((float) (120 - dist) / 120);
			if (spr.getAlpha() < 0) {
				spr.setAlpha(0);
			}

			// Scale is 2*(1 - log10(1/alpha)): 2 at the center and about 1.05 at alpha 1/3, so the
			// centered entry is drawn at roughly twice the size of its neighbors.
			spr.setScaleValueX((2 * (1 - Math.log10(1 / spr.getAlpha()))));
			spr.setScaleValueY((2 * (1 - Math.log10(1 / spr.getAlpha()))));
			// The offsets keep the scaled image centered horizontally and vertically centered on
			// its y.
			spr.offsetX = (1 - spr.scaleValueX) / 2 * spr.width;
			spr.offsetY = -spr.height * spr.scaleValueY / 2;
		}
	}

	/**
	 * Orders sprites by alpha, highest first, so index 0 of a sorted copy is the entry nearest
	 * baseY.
	 */
	class alphaComparator implements Comparator<Sprite> {

		@Override
		public int compare(Sprite lhs, Sprite rhs) {

			if (lhs.getAlpha() < rhs.getAlpha()) {
				return 1;
			} else if (lhs.getAlpha() > rhs.getAlpha()) {
				return -1;
			} else {
				return 0;
			}

		}

	}

	/**
	 * フリック制止
	 * 杭移動
	 * 最も見えてる割合が高い物に杭を打つ
	 */
	@Override
	public boolean onReleased(float x, float y) {
		// Needs at least 3 entries and no lock. The two most opaque entries are the two nearest
		// baseY, normally one on each side. The scroll direction picks the one the drum was moving
		// toward: the lower one (greater y) when pushed up, the upper one when pushed down, and
		// the nearest one when direction is 0.
		if (titleDrum.size() > 2 && !scrollLock ) {
			ArrayList<Sprite> alphaSort = new ArrayList<Sprite>(titleDrum);
			Collections.sort(alphaSort, new alphaComparator());//レイヤー状態整頓

			int first = titleDrum.indexOf(alphaSort.get(0));//レイヤー一番
			int second = titleDrum.indexOf(alphaSort.get(1));//レイヤー２番
			if (direction > 0) { 
				if (titleDrum.get(first).y > titleDrum.get(second).y) {//前後判断
					selectIndex = first; 
				} else {
					selectIndex = second;//選択番号記録
				}
			} else if (direction < 0) {
				if (titleDrum.get(first).y < titleDrum.get(second).y) {//前後判断
					selectIndex = first;
				} else {
					selectIndex = second;//選択番号記録
				}
			} else {
				selectIndex = first;//選択番号記録
			}
			// Distance left to snap; a full interval or more, within a 1e-7 tolerance, is dropped
			// and the drum stays where it is.
			move = (float) Math.abs(titleDrum.get(selectIndex).y - baseY);//杭差異間移動
			if (Math.abs(move) > interval - 1e-7) {
				move = 0;
			}
			// Calls onScroll with zero distances; when no snap is pending this reapplies alpha and
			// scale in place and resets direction to 0.
			onScroll(0, 0, 0, 0, 0, 0, 0, 0);//スクロール補正
		}
		// On the 8-bit layout the first release builds the button menu.
		if(fakeTitle)
		{
			fakeTitle();
		}

		return super.onReleased(x, y);
	}
	
	/**
	 * Replaces the blinking prompt with the 8-bit menu in two columns at x 220 and 505, with rows
	 * 60 pixels apart from y 230. Each button goes into fakeButton, but the optional ones are
	 * added to the scene only when their package and save checks pass.
	 */
	void fakeTitle(){
		if(push!=null)
		{
			push.remove();
		}
		fakeStart=new Button(220,230,Resource.texture("8bit_m01_off"),30)
		{
			@Override
			public void onReleased()
			{
				fakeSelect(this);
				super.onReleased();
			}
		};
		add(fakeStart);
		fakeButton.add(fakeStart);

		fakeContinue=new Button(220,290,Resource.texture("8bit_m02_off"),30)
		{
			@Override
			public void onReleased()
			{
				fakeSelect(this);
				super.onReleased();
			}
		};
		add(fakeContinue);
		fakeButton.add(fakeContinue);

		fakeHelp=new Button(220,350,Resource.texture("8bit_m03_off"),30)
		{
			@Override
			public void onReleased()
			{
				fakeSelect(this);
				super.onReleased();
			}
		};
		add(fakeHelp);
		fakeButton.add(fakeHelp);

		fakeToi=new Button(220,410,Resource.texture("8bit_m07_off"),30)
		{
			@Override
			public void onReleased()
			{
				fakeSelect(this);
				super.onReleased();

			}
		};
		if (!htv() && !ausp())
		{	
			add(fakeToi);
		}
		fakeButton.add(fakeToi);

		fakeOption=new Button(505,230,Resource.texture("8bit_m04_off"),30)
		{
			@Override
			public void onReleased()
			{
				fakeSelect(this);
				super.onReleased();
				
			}
		};
		add(fakeOption);
		fakeButton.add(fakeOption);

		fakeExtra=new Button(505,290,Resource.texture("8bit_m05_off"),30)
		{
			@Override
			public void onReleased()
			{
				fakeSelect(this);
				super.onReleased();
			}
		};
		if (!htv())
		{		
			add(fakeExtra);
		}
		fakeButton.add(fakeExtra);

		fakeCheck=new Button(505,350,Resource.texture("8bit_m08_off"),30)
		{
			@Override
			public void onReleased()
			{
				fakeSelect(this);
				super.onReleased();
			}
		};
		if ( !SaveData.isAllExtraActivated() && !htv())
		{	
			add(fakeCheck);
		}
		fakeButton.add(fakeCheck);

		fakeEnd=new Button(505,410,Resource.texture("8bit_m06_off"),30)
		{
			@Override
			public void onReleased()
			{
				fakeSelect(this);
				super.onReleased();
			}
		};
		add(fakeEnd);
		fakeButton.add(fakeEnd);
		// fakeEnd moves up to fill the gap left by hidden entries: to row 290 under htv(), where
		// Extra and Check are hidden, or by one row to 350 when all extras are active and Check is
		// hidden.
		if (htv())
		{
			fakeEnd.y=290;
		}
		else if( SaveData.isAllExtraActivated())
		{
			fakeEnd.y-=60;
		}
		

		fakeBuy=new Button(220,450,Resource.texture("8bit_buy_off"),30)
		{
			@Override
			public void onReleased()
			{
				buyDialog();
				super.onReleased();
			}
		};
		fakeBuy.setPressedImage(Resource.texture("8bit_buy_on"));
		fakeButton.add(fakeBuy);
		if (!SaveData.activate) {
			add(fakeBuy);
		}
		
		
		// Unlike the others, this button acts on the first release instead of going through
		// fakeSelect().
		fakeAsct = new Button(292, 510, Resource.texture("8bit_m10_off"), 30) {
			@Override
			public void onReleased() {
				asct();
			}
		};
		fakeAsct.setPressedImage(Resource.texture("8bit_m10_on"));
		fakeButton.add(fakeAsct);
		if(!htv() && !ausp()){
			add(fakeAsct);
		}
		
		// Cleared so the menu is built only once.
		fakeTitle=false;
	}
	
	/**
	 * Two-step selection: the first call for a button shows its on image and sets the rest to off,
	 * and a second call for the same button, while selected still points at it, runs its action.
	 * Example: tapping Start once highlights it, and tapping it again calls start(MenuList.START).
	 * fakeBuy and fakeAsct keep their images here.
	 */
	void fakeSelect(Button select){
		if(select==fakeStart)
		{	
			fakeStart.setTexture(Resource.texture("8bit_m01_on"));
		}
		else
		{	
			fakeStart.setTexture(Resource.texture("8bit_m01_off"));
		}
		if(select==fakeContinue)
		{	
			fakeContinue.setTexture(Resource.texture("8bit_m02_on"));
		}
		else
		{	
			fakeContinue.setTexture(Resource.texture("8bit_m02_off"));
		}
		if(select==fakeHelp)
		{	
			fakeHelp.setTexture(Resource.texture("8bit_m03_on"));
		}
		else
		{	
			fakeHelp.setTexture(Resource.texture("8bit_m03_off"));
		}
		if(select==fakeOption)
		{	
			fakeOption.setTexture(Resource.texture("8bit_m04_on"));
		}
		else
		{	
			fakeOption.setTexture(Resource.texture("8bit_m04_off"));
		}
		if(select==fakeExtra)
		{	
			fakeExtra.setTexture(Resource.texture("8bit_m05_on"));
		}
		else
		{	
			fakeExtra.setTexture(Resource.texture("8bit_m05_off"));
		}
		if(select==fakeEnd)
		{	
			fakeEnd.setTexture(Resource.texture("8bit_m06_on"));
		}
		else
		{	
			fakeEnd.setTexture(Resource.texture("8bit_m06_off"));
		}
		if(select==fakeToi)
		{	
			fakeToi.setTexture(Resource.texture("8bit_m07_on"));
		}
		else
		{	
			fakeToi.setTexture(Resource.texture("8bit_m07_off"));
		}
		if(select==fakeCheck)
		{	
			fakeCheck.setTexture(Resource.texture("8bit_m08_on"));
		}
		else 
		{	
			fakeCheck.setTexture(Resource.texture("8bit_m08_off"));
		}
		// Resets visibility so a button hidden mid-blink by internalFrame() is shown again.
		for(Button button:fakeButton){
			button.setVisible(true);
		}
		if(select==selected){
			if(select==fakeStart){
				start(MenuList.START);
			}
			if(select==fakeContinue){
				start(MenuList.CONTINUE);
			}
			if(select==fakeHelp){
				start(MenuList.HELP);
			}
			if(select==fakeOption){
				start(MenuList.OPTION);
			}
			if(select==fakeExtra){
				start(MenuList.EXTRA);
			}
			if(select==fakeEnd){
				end();
			}
			if(select==fakeToi){
				toiDialog();
			}
			if(select==fakeCheck){
				checkDialog();
			}
			if(select==fakeBuy){
				buyDialog();
			}
			if(select==fakeAsct){
				asct();
			}
		}
		// Recorded last so the comparison above sees the previous selection.
		selected=select;
	}

	@Override
	public void onArrowKey(Direction direction) {

		// 8-bit layout, once its menu exists: arrows move the selection across the two-column
		// grid, and the first arrow press only selects Start. Branches follow which buttons are
		// shown, using htv(), the SaveData checks and isActive.
		if (titleType==0 && !fakeTitle) {
			if(selected==null){
				fakeSelect(fakeStart);//一番目に選択
			}else if(selected==fakeStart){
				if (direction == Direction.DOWNKEY) {
					fakeSelect(fakeContinue);
				}
				if (direction == Direction.RIGHTKEY) {
					fakeSelect(fakeOption);
				}
			}else if(selected==fakeOption){
				if (direction == Direction.LEFTKEY) {
					fakeSelect(fakeStart);
				}
				if (direction == Direction.DOWNKEY) {
					if (!htv())
					{
						fakeSelect(fakeExtra);
					}
					else
					{
						fakeSelect(fakeEnd);
					}
				}
			}else if(selected==fakeContinue){
				if (direction == Direction.UPKEY) {
					fakeSelect(fakeStart);
				}
				if (direction == Direction.RIGHTKEY) {
					if (!htv())
					{
						fakeSelect(fakeExtra);
					}
					else
					{
						fakeSelect(fakeEnd);
					}
				}
				if (direction == Direction.DOWNKEY) {
					fakeSelect(fakeHelp);
				}
			}
			else if(selected==fakeExtra)
			{
				if (direction == Direction.UPKEY) {

					fakeSelect(fakeOption);
				}
				if (direction == Direction.LEFTKEY) {
					fakeSelect(fakeContinue);
				}
				if (direction == Direction.DOWNKEY) {
					if (!SaveData.isAllExtraActivated())
					{
						fakeSelect(fakeCheck);
					}
					else
					{
						fakeSelect(fakeEnd);
					}
				}
			}else if(selected==fakeHelp){
				if (direction == Direction.UPKEY) {
					fakeSelect(fakeContinue);
				}
				if (direction == Direction.RIGHTKEY) {
					if(!fakeCheck.isActive()){
						fakeSelect(fakeEnd);
					}else{
						fakeSelect(fakeCheck);
					}
				}
				if (direction == Direction.DOWNKEY && fakeToi.isActive) {
					fakeSelect(fakeToi);
				}
			}else if(selected==fakeEnd){
				if (direction == Direction.UPKEY) {
					if (htv())
					{
						fakeSelect(fakeOption);
					}
					else if(!SaveData.isAllExtraActivated())
					{
						fakeSelect(fakeCheck);
					}
					else
					{
						fakeSelect(fakeExtra);
					}
				}
				if (direction == Direction.LEFTKEY) {
					if(fakeToi.isActive){
						fakeSelect(fakeToi);
					}else{
						fakeSelect(fakeContinue);
					}
				}

				if(direction == Direction.DOWNKEY&& !SaveData.activate){
					fakeSelect(fakeBuy);
				}
			}else if(selected==fakeToi){
				if (direction == Direction.UPKEY) {
					fakeSelect(fakeHelp);
				}
				if(direction == Direction.DOWNKEY&& !SaveData.activate){
					fakeSelect(fakeBuy);
				}else if(direction == Direction.DOWNKEY && fakeAsct.isActive){
					fakeSelect(fakeAsct);
				}
				if (direction == Direction.RIGHTKEY) {
					fakeSelect(fakeEnd);
				}
			}else if(selected==fakeCheck){
				if (direction == Direction.UPKEY) {
					fakeSelect(fakeExtra);
				}
				if (direction == Direction.DOWNKEY) {
					fakeSelect(fakeEnd);
				}
				if (direction == Direction.LEFTKEY) {
					fakeSelect(fakeHelp);
				}
			} else if (selected == fakeBuy) {
				if (direction == Direction.UPKEY) {
					fakeSelect(fakeToi);
				}
				if (direction == Direction.DOWNKEY && fakeAsct.isActive) {
					fakeSelect(fakeAsct);
				}
			} else if (selected == fakeAsct) {
				if (direction == Direction.UPKEY) {
					if (fakeBuy.isActive) {
						fakeSelect(fakeBuy);
					} else if (fakeToi.isActive) {
						fakeSelect(fakeToi);
					}
				}
			}
			
		}

		else if((titleType==1) || (titleType==2))
		{
			// Drum layouts: UP and DOWN fake a tiny drag and a release, which snaps to the next
			// entry. Example: UP scrolls by -0.25, so the entry above sits 79.75 from baseY and
			// the negative direction picks it; move 79.75 stays under the interval, and
			// internalFrame() brings that entry to the center.
			if(!keyAdapterEnable)
			{
				if (direction == Direction.UPKEY) {
					onScroll(0, 0, 0, 0, 0, -1, 0, 0);
					onReleased(0,0);
				} else if (direction == Direction.DOWNKEY) {
					onScroll(0, 0, 0, 0, 0, 1, 0, 0);
					onReleased(0,0);
				}
			}
		}
		// Checked before the LEFT handling below, so the press that turns adapter mode on is not
		// also passed to the adapter.
		if(keyAdapterEnable)
		{
			keyAdapter.onArrowKey(direction);
		}
		
		if(!keyAdapterEnable)
		{
			// LEFT switches the keys to the end and buy buttons and highlights end.
			if (direction == Direction.LEFTKEY) {
				keyAdapterEnable=true;
				keyAdapter.select(end);
			}
		}

		super.onArrowKey(direction);
	}
	
	public void onCenterKey()
	{

		// On the 8-bit layout the first center press builds the menu; later presses resend the
		// current selection, which fakeSelect() treats as the confirming second press.
		if(fakeTitle)
		{
			fakeTitle();
		}
		if(titleType==0 && selected!=null)
		{
			fakeSelect(selected);
		}

		if((titleType==1) || (titleType==2)){
			if(!keyAdapterEnable)
			{
				// Starts the drum entry; start() recomputes the centered entry itself.
				start(menuIndex[selectIndex]);
			}
		}
		
		if(keyAdapterEnable)
		{
			keyAdapter.onCenterKey();
		}
		super.onCenterKey();
	}

	@Override
	public void onPurchaseStateChanged() {
		// Removes whichever buy buttons exist and clears the adapter highlight.
		if(fakeBuy!=null)
		{
			fakeBuy.remove();
		}
		if(buyButton!=null){
			buyButton.remove();
		}
		keyAdapter.select(null);
		super.onPurchaseStateChanged();
	}
	
	@Override
	public void onBackKey() {
		// Back shows the same exit confirmation as the end button.
		end();
		super.onBackKey();
	}
	
	/**
	 * Package-name substring checks; they decide which menu entries appear and whether the ad is
	 * shown.
	 */
	private boolean htv(){
		if(getController().getContext().getPackageName().contains("htv")){
			return true;
		}
		return false;
	}
	private boolean ausp(){
		if(getController().getContext().getPackageName().contains("ausp")){
			return true;
		}
		return false;
	}
	
	private void asct(){
		((NovelGameActivity) getController().getContext()).removeSyronorAd();
		// Hard keys stay locked while the ASCT web view is open, and the close callback unlocks
		// them; the ad is removed first.
		NovelGameActivity.hardkeyLock=true;

		asct.setOnCloseWebview(new Runnable() {
			@Override
			public void run() {
				NovelGameActivity.hardkeyLock=false;
			}
		});
		asct.checkAndShowWebview();
	}
}
