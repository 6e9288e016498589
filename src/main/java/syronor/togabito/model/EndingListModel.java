/*
 * Builds the ending-list scene: a back button to the title, a centred heading, and a 2×5 grid of
 * slots. For each global flag from 10 to 19 that is set, a labelled button is placed in its slot;
 * releasing it opens MainModel at that ending's script with fromBadEnd set. Every slot also gets a
 * frame and a q02 sprite on lower layers, so locked slots show only those. Unlocked buttons are
 * chained in keyAdapter for arrow-key focus, flags 40 and 51 add captioned thumbnails, and the
 * background pulses.
 */
package syronor.togabito.model;

import android.content.Context;
import android.graphics.Color;

import syronor.togabito.Button;
import syronor.togabito.IArrowKeyListener;
import syronor.togabito.KeyAdapter;
import syronor.togabito.ModelBase;
import syronor.togabito.Resource;
import syronor.togabito.SoundResource;
import syronor.togabito.Sprite;
import syronor.togabito.Texture;
import syronor.togabito.ViewController;
import syronor.togabito.object.FlagManager;

public class EndingListModel extends ModelBase {
	/**
	 * The first and latest buttons added by noButton, in slot order; both stay null when no ending
	 * flag is set.
	 */
	Button first, last;
	private KeyAdapter keyAdapter = new KeyAdapter();
	public EndingListModel(Context context, ViewController controller) {
		super(context, controller);
	}


	@Override
	public void onInitialize() {
		super.onInitialize();
	}
	@Override
	public void onActivate() {
		add(keyAdapter);
		
		SoundResource.playLoopBGM(sound.bgm_11);
		
		//ボタン
		Button btn = new Button(10,10,Resource.texture("b01_off"),50){
			@Override
			public void onReleased() {
				// The change to TitleModel is queued as a controller task rather than run directly
				// inside the release handler.
				controller.addTask(controller.new SimpleTask(0) {
					@Override
					public void run(Object self) {
						controller.changeScene(new TitleModel(context,controller));
					}
				});

			}
		};
		btn.setPressedImage(Resource.texture("b01_on"));
		add(btn);
		
		Texture tex = Resource.texture("l14");
		// x = SCREEN_WIDTH/2 − width/2 centres the heading.
		Sprite spr = new Sprite(ViewController.SCREEN_WIDTH/2 - tex.getWidth()/2, 10, tex, 50);
		add(spr);
		
		
		//ENDリスト
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 10) == true){
			noButton("No.01","dead_list_01",0);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 11) == true){
			noButton("No.02","dead_list_02",1);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 12) == true){
			noButton("No.03","dead_list_03",2);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 13) == true){
			noButton("No.04","dead_list_04",3);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 14) == true){
			noButton("No.05","dead_list_05",4);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 15) == true){
			noButton("No.06","dead_list_06",5);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 16) == true){
			noButton("No.07","dead_list_07",6);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 17) == true){
			noButton("No.08","dead_list_08",7);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 18) == true){
			noButton("No.09","dead_list_09",8);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 19) == true){
			noButton("No.10","dead_list_10",9);
		}
		
		// Focus starts on the first unlocked button, and UP from it moves to the last one.
		keyAdapter.setFirst(first);
		keyAdapter.setWithButton(first, IArrowKeyListener.Direction.UPKEY, last);
		keyAdapter.setReverseOrder();
		
		//hidden ENDリスト
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 40) == true){
			Sprite spr1 = new Sprite(40,130,Resource.texture("thumb/thmED_1"),50);
			add(spr1);
			spr1 = Resource.splitTextSprite(40,300,60,"囚われの少女@ndamsel in bedlam", 24,Color.WHITE,240,60,true);
			add(spr1);

		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 51) == true){
			Sprite spr1 = new Sprite(40,400,Resource.texture("thumb/thmevent_05"),50);
			add(spr1);
			spr1 = Resource.splitTextSprite(40,570,60,"咎人の帰還@nprodigal hero", 24,Color.WHITE,240,60,true);
			add(spr1);
		}
		
		// All ten slots get a frame (layer 30) and a q02 mark (layer 31) below noButton's button
		// (40) and text (41). For example, i=3 puts the frame at x=1·320+310=630, y=1·100+130=230,
		// and the mark at (745, 252).
		for(int i=0;i<10;i++){
			spr = new Sprite(i%2 * 320+310,i/2 * 100+130,Resource.texture("c02_off"),30);
			add(spr);
			spr.scaleValueX = 0.6d;
			spr.scaleValueY = 0.6d;
			spr = new Sprite(i%2 * 320+310+115,i/2 * 100+130+22,Resource.texture("q02"),31);
			add(spr);
		}

		// Alpha is |sin(0.02·frame)·0.7|, which swings between 0 and 0.7.
		Sprite spr1 = new Sprite(0,0,Resource.texture("title_back"),0){
			@Override
			public void internalFrame() {
				setAlpha((float)Math.abs(Math.sin(0.02 * currentFrame) * 0.7));
				super.internalFrame();
			}			
		};
		add(spr1);

		// The scene is cleared before super.onActivate.
		controller.clearScene();
		super.onActivate();
	}
	
	/**
	 * slot is 0 to 9: two columns 320 px apart from x=310, rows 100 px apart from y=130.
	 */
	void noButton(String str,final String script,int slot){
		// The label (layer 41) sits above the button (layer 40) at the same grid position as the
		// frames.
		Sprite spr = Resource.splitTextSprite(slot%2 * 320+310,slot/2 * 100+130,41, str, 30,Color.WHITE,270,84,false);
		add(spr);
		//ボタン
		Button btn = new Button(slot%2 * 320+310,slot/2 * 100+130,Resource.texture("c02_off"),40){
			@Override
			public void onReleased() {
					MainModel m = new MainModel(context, controller);
					m.jump(script, "null");
					// fromBadEnd is set after the jump but before the scene change.
					m.fromBadEnd = true;
					controller.changeScene(m);
					super.onReleased();
			}
		};
		if (first == null) {
			first = btn;
		}
		// The previous unlocked button, or null for the first, is passed before last is updated,
		// so buttons are chained in slot order.
		keyAdapter.add(btn, last, null, null, null);
		last = btn;
		btn.scaleValueX = 0.6d;
		btn.scaleValueY = 0.6d;
		// The hit scale matches the draw scale, so the touch area shrinks with the image.
		btn.hitScaleValueX = 0.6d;
		btn.hitScaleValueY = 0.6d;
		add(btn);
	}
	@Override
	public void onBackKey() {
		super.onBackKey();
		// Back uses the same queued change to TitleModel as the on-screen button.
		controller.addTask(controller.new SimpleTask(0) {
			@Override
			public void run(Object self) {
				controller.changeScene(new TitleModel(context,controller));
			}
		});
	}
	@Override
	public void onArrowKey(IArrowKeyListener.Direction direction){
		keyAdapter.onArrowKey(direction);
		super.onArrowKey(direction);
	}
	@Override
	public void onCenterKey(){
		keyAdapter.onCenterKey();
		super.onCenterKey();
	}
}
