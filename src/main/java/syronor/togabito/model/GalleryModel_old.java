/*
 * Shows a row of CG thumbnails, one for each set global flag from 52 to 56, spaced evenly across
 * the screen, with a count of obtained images below. Clicking a thumbnail opens the full image
 * over a dark backdrop button, and clicking either one removes both. backLock records whether that
 * view is open, so back first closes it and otherwise switches to the title scene.
 */
package syronor.togabito.model;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

import syronor.togabito.Button;
import syronor.togabito.Koukoku;
import syronor.togabito.ModelBase;
import syronor.togabito.Resource;
import syronor.togabito.Sprite;
import syronor.togabito.ViewController;
import syronor.togabito.object.FlagManager;
import syronor.togabito.object.SaveData;

public class GalleryModel_old extends ModelBase {
	public GalleryModel_old(Context context, ViewController manager) {
		super(context, manager);
	}
	Button black,picture;
	ArrayList<Button>thumbnail;
	Sprite frame;
	double scrollX;
	public void onInitialize(){
		thumbnail = new ArrayList<Button>();
		// Only a debug build sets global flags 52 to 56 before they are read below, so there all
		// five thumbnails appear.
		if(Koukoku.isDebug(context)){
			for(int i=0;i<5;i++){
				FlagManager.set(FlagManager.FlagType.GLOBAL, i+52, true);
			}
		}
		Sprite shade = new Sprite(0,0,Resource.texture("black"),0);
		shade.scaleValueX = 40;
		shade.scaleValueY = 60;
		shade.setAlpha(0.4f);
		// Reset before thm raises it once per shown image; buttonArrange and the caption use its
		// final value.
		count = 0;
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 52))thm("event_01");
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 53))thm("event_02");
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 54))thm("event_03");
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 55))thm("event_04");
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 56))thm("event_05");
		buttonArrange();
		
		

		Button option_end = new Button(40, 30,Resource.texture("b01_off"),30){
			public void onReleased() {
				SaveData.saveCommon();
				controller.returnScene();
				super.onReleased();
			}
		};
		option_end.setPressedImage(Resource.texture("b01_on"));
		add(option_end);
		
		add(Resource.splitTextSprite(0, 600, 10, "獲得CG数："+count+"枚", 30, Color.WHITE, ViewController.SCREEN_WIDTH, 40, false));
		super.onInitialize();
	}
	boolean backLock = false;
	void buttonArrange(){
		// Thumbnails are centered at multiples of SCREEN_WIDTH / (count + 1): for a width of 960
		// and three thumbnails, step is 240 and the centers fall at 240, 480 and 720. count is
		// never negative, so the divisor is at least 1.
		int step = ViewController.SCREEN_WIDTH/(count+1);
		for(int j=0;j<count;j++){
			thumbnail.get(j).x = (j+1)*step-thumbnail.get(j).getWidth()/2;
		}
	}
	int count = 0;
	void thm(final String pic){
		// Places five thumbnails per row, 192 apart; buttonArrange later overwrites x, and with at
		// most five thumbnails all of them share y = 278.
		Button thumb = new Button(0+(thumbnail.size()%5)*192,278+(thumbnail.size()/5)*192,
			Resource.texture("thumb/thm"+pic, "png"), 30){
			public void onClicked() {
				picture(pic);
				super.onClicked();
			}
		};
		add(thumb);
		thumbnail.add(thumb);
		count++;
	}
	void picture(String pic){
		picture = new Button(0,0,Resource.texture(pic,"jpg"), 50){
			public void onClicked() {
				pictureRemove();
				super.onClicked();
			}
		};
		add(picture);
		black = new Button(0,0,Resource.texture("black"),45){
			public void onClicked() {
				pictureRemove();
				super.onClicked();
			}
		};
		// Stretches both the black texture and its hit area by 40 × 60, so a tap on the backdrop
		// as well as on the picture closes the view.
		black.scaleValueX = 40.0;
		black.scaleValueY = 60.0;
		black.hitScaleValueX = 40.0;
		black.hitScaleValueY = 60.0;
		black.setAlpha(0.8f);
		add(black);
		backLock = true;
	}
	void pictureRemove(){
		if(black!=null)black.remove();
		if(picture!=null)picture.remove();
		backLock = false;
	}
	
	void returnTo(){
		// While the full image is open, back closes it instead of leaving the gallery.
		if(!backLock){
			controller.changeScene(new TitleModel(context,controller));
		}else{
			pictureRemove();
		}
	}
	public void onBackKey(){
		returnTo();
		super.onBackKey();
	}
}
