/*
 * Shows unlocked event images one at a time with a sliding transition. Each set global flag from
 * 52 to 56 adds a name to bgName and a texture to chacheTexture at the same index. bg shows page,
 * bgLeft (placed at +SCREEN_WIDTH) shows the next image and bgRight (at −SCREEN_WIDTH) the
 * previous one. left() and right() come from the buttons, flings and arrow keys; each moves the
 * three sprites for 8 frames and steps page with wraparound. internalFrame counts move down and,
 * when it reaches 0, resets positions and reloads textures through setPage. Tapping the image
 * toggles hide, which slides the controls off screen and back.
 */
package syronor.togabito.model;

import android.content.Context;
import android.graphics.Color;
import android.util.FloatMath;

import java.util.ArrayList;

import syronor.togabito.Button;
import syronor.togabito.IArrowKeyListener;
import syronor.togabito.ModelBase;
import syronor.togabito.Resource;
import syronor.togabito.Sprite;
import syronor.togabito.Texture;
import syronor.togabito.ViewController;
import syronor.togabito.object.FlagManager;

public class GalleryModel extends ModelBase{
	private Button back;
	private Sprite bg,bgLeft,bgRight; 

	private Sprite black;
	private Button right;
	private Button left;
	
	private ArrayList<String> bgName;
	private ArrayList<Texture> chacheTexture;
	private int page;
	/**
	 * Frames left in the current slide; left and right only start a new slide when move is 0 or
	 * less. It keeps falling below 0 while idle, and only the exact step to 0 triggers the reset.
	 */
	private int move = 0;
	private Sprite text;
	private Button hideButton;

	private boolean hide = false;

	private Sprite toast;

	public GalleryModel(Context context, ViewController controller) {
		super(context, controller);
	}
	
	@Override
	public void onActivate() {
		super.onActivate();
		bgName = new ArrayList<String>();
		chacheTexture = new ArrayList<Texture>();

		left = new Button(10,550,Resource.texture("b16_l_off"),30){
			@Override
			public void onReleased() {
				left();
				
				super.onReleased();
			}
			@Override
			public void internalFrame() {
				// Alpha is sin(0.1·frame)·0.4 + 0.6, so it ranges from 0.2 to 1.0.
				setAlpha((float) (Math.abs(Math.sin(0.1 * currentFrame) * 0.4d + 0.6d)));
				super.internalFrame();
			}
		};
		add(left);
		left.breakable = true;
		left.setPressedImage(Resource.texture("b16_l_on"));
		
		right = new Button(ViewController.SCREEN_WIDTH-90,550,Resource.texture("b16_r_off"),30){
			@Override
			public void onReleased() {
				right();
				
				super.onReleased();
			}
			@Override
			public void internalFrame() {
				setAlpha((float) (Math.abs(Math.sin(0.1 * currentFrame) * 0.4d + 0.6d)));
				super.internalFrame();
			}

		};
		add(right);
		right.breakable = true;
		right.setPressedImage(Resource.texture("b16_r_on"));
		
		black = new Sprite(0,540,Resource.texture("black"),20);
		// The black texture is stretched into a translucent bar from y=540 that sits behind the
		// arrows and the count text.
		black.scaleValueX = 60d;
		black.scaleValueY = 6.25d;
		black.setAlpha(0.6f);
		add(black);
		
		//ボタン
		back = new Button(20,20,Resource.texture("b01_off"),100){
			@Override
			public void onReleased() {
				controller.returnScene();
			}
		};
		back.breakable = true;
		add(back);
		
		// count ends up equal to bgName.size().
		int count = 0;
		if(FlagManager.get(FlagManager.FlagType.GLOBAL,52)){
			bgName.add("event_01");
			chacheTexture.add(Resource.texture("event_01","jpg"));
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL,53)){
			bgName.add("event_02");
			chacheTexture.add(Resource.texture("event_02","jpg"));
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL,54)){
			bgName.add("event_03");
			chacheTexture.add(Resource.texture("event_03","jpg"));
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL,55)){
			bgName.add("event_04");
			chacheTexture.add(Resource.texture("event_04","jpg"));
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL,56)){
			bgName.add("event_05");
			chacheTexture.add(Resource.texture("event_05","jpg"));
			count++;
		}
		
		//text
		text = Resource.splitTextSprite(0,540,30,"獲得CG数：" + count + "枚",30,Color.WHITE,ViewController.SCREEN_WIDTH,100,false);
		add(text);

		// The three sprites start with null textures; setPage gives them textures only when count
		// > 0.
		bg = new Sprite(0,0,null,0);
		add(bg);
		bgLeft = new Sprite(ViewController.SCREEN_WIDTH,0,null,0);
		add(bgLeft);
		bgRight = new Sprite(-ViewController.SCREEN_WIDTH,0,null,0);
		add(bgRight);
		
		// Covers the top 540 px above the bar at layer 20; a click toggles hide.
		hideButton = new Button(0, 0, null, 20){
			@Override
			public void onClicked() {
				hide();
			}
		};
		hideButton.width = ViewController.SCREEN_WIDTH;
		hideButton.height = 540;
		add(hideButton);
		
		if(count > 0){
			setPage();
		}

		toast = new Sprite(900, 580, Resource.texture("t03"), 30){
			@Override
			public void internalFrame() {
				// The toast blinks with sin(0.08·frame) and is visible only while the controls are
				// hidden.
				float alpha = FloatMath.sin(0.08f * currentFrame);
				setAlpha(alpha);
				super.internalFrame();
			}
		};
		add(toast);
		toast.setVisible(false);

	}
	private void left(){
		if(move <= 0){
			// Everything moves right, bringing bgRight (the previous image) into view; page goes
			// down and wraps from 0 to the last index.
			bg.vx = 120d;
			bgRight.vx = 120d;
			bgLeft.vx = 120d;
			move = 8;
			page--;
			if(page < 0){
				page = bgName.size()-1;
			}
		}
	}
	private void right(){
		if(move <= 0){
			// Everything moves left, bringing bgLeft (the next image) into view; page goes up and
			// wraps from the last index to 0.
			bg.vx = -120d;
			bgRight.vx = -120d;
			bgLeft.vx = -120d;
			move = 8;
			page++;
			if(page > bgName.size()-1){
				page = 0;
			}
		}
	}
	
	/**
	 * With 3 images and page 0: bg shows 0, bgRight shows 2 and bgLeft shows 1; with page 2:
	 * bgRight shows 1 and bgLeft shows 0. With one image, all three show it. Any exception, such
	 * as a get on an empty list, is swallowed and leaves later textures unset.
	 */
	void setPage(){
		int index = page;
		try {
			bg.setTextureAuto(chacheTexture.get(index));
			if(page <= 0){
				index = bgName.size()-1;
			} else {
				index = page-1;
			}
			bgRight.setTextureAuto(chacheTexture.get(index));

			if(page >= bgName.size()-1){
				index = 0;
			} else {
				index = page+1;
			}
			bgLeft.setTextureAuto(chacheTexture.get(index));
					
		} catch (Exception e) { }
	}
		
	@Override
	public void onFling(Dir d){
		super.onFling(d);
		// A leftward fling advances to the next image, as the right arrow does.
		if(d.equals(ModelBase.Dir.LEFT)){
			right();
		} else if(d.equals(ModelBase.Dir.RIGHT)){
			left();
		}
	}
	
	void hide(){
		if(!hide) {
			hide = true;
			// While hidden, back drifts up and the bar, arrows and text drift down each frame.
			// hideButton grows to full height so a tap anywhere brings them back, and
			// restoreInitialPoint resets them.
			back.vy = -30d;
			black.vy = 30d;
			left.vy = 30d;
			right.vy = 30d;
			text.vy = 30d;
			hideButton.height = ViewController.SCREEN_HEIGHT;
			toast.setVisible(true);
		} else {
			hide = false;
			back.vy = 0d;
			back.restoreInitialPoint();
			black.vy = 0d;
			black.restoreInitialPoint();
			left.vy = 0d;
			left.restoreInitialPoint();
			right.vy = 0d;
			right.restoreInitialPoint();
			text.vy = 0d;
			text.restoreInitialPoint();
			hideButton.height = 540;
			toast.setVisible(false);
		}
	}

	void unHide(){
	}
	
	@Override
	public void internalFrame(){
		// move is decremented every frame, whether or not a slide is running.
		move--;
		if(move == 0){
			// The position reset and texture reload are queued as a controller task.
			controller.addTask(controller.new SimpleTask(0) {
				@Override
				public void run(Object self) {
					bg.restoreInitialPoint();
					bg.vx = 0d;
					bgLeft.restoreInitialPoint();
					bgLeft.vx = 0d;
					bgRight.restoreInitialPoint();
					bgRight.vx = 0d;

					setPage();
				}
			});
		}

		super.internalFrame();
	}

	@Override
	public void onBackKey(){
		controller.returnScene();
		super.onBackKey();
	}
	@Override
	public void onArrowKey(IArrowKeyListener.Direction direction) {
		if(direction == IArrowKeyListener.Direction.LEFTKEY){
			left();
		} else if(direction == IArrowKeyListener.Direction.RIGHTKEY){
			right();
		}
		super.onArrowKey(direction);
	}
	@Override
	public void onCenterKey(){
		// The centre key acts like a tap on the image and toggles hide.
		if(hideButton != null)
			hideButton.onClicked();
		super.onCenterKey();
	}
}
