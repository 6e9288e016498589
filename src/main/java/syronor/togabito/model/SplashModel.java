/*
 * Shows a logo, applies unlocks and save settings chosen by the package name, then moves on to the
 * opening video or the title scene. At frame 30 the BGM stops and Koukoku.startRestore is posted
 * through NovelGameActivity.post. From frame 60 onward, once the window has focus, next runs; the
 * center and back keys can trigger it earlier.
 */
package syronor.togabito.model;

import android.content.Context;

import syronor.togabito.Button;
import syronor.togabito.Koukoku;
import syronor.togabito.ModelBase;
import syronor.togabito.NovelGameActivity;
import syronor.togabito.Resource;
import syronor.togabito.SoundResource;
import syronor.togabito.Sprite;
import syronor.togabito.Texture;
import syronor.togabito.ViewController;
import syronor.togabito.object.SaveData;

public class SplashModel extends ModelBase {
	public SplashModel(Context context, ViewController manager) {
		super(context, manager);
	}
	private Sprite logo;
	private boolean ad;
	public void onInitialize(){
		Texture texture = Resource.texture("logo_large");
		// Positioned so that the logo's center lands at (480, 320).
		add(logo = new Sprite(480-texture.getWidth()/2,320-texture.getHeight()/2,texture,50));
		controller.setColor(1, 1, 1);
		ad = true;
		// ad is true about one time in five, since a random value above 0.2 clears it; it is
		// forced true when SaveData.firstCheck is false and cleared for a package name containing
		// "htv".
		if(Math.random()>0.2)ad = false;
		if(!SaveData.firstCheck)ad=true;//初回版は広告必ず
		if(NovelGameActivity.getContext().getPackageName().contains("ausp")||NovelGameActivity.getContext().getPackageName().contains("sugotoku")){
			SaveData.activateAllExtra();
		}
		if(NovelGameActivity.getContext().getPackageName().contains("pay")){
			SaveData.activate = true;
		}
		if(NovelGameActivity.getContext().getPackageName().contains("htv")){
			SaveData.activate = true;
			ad = false;
		}
		// Saves the flags set above before next reloads the common save.
		SaveData.saveCommon();
		super.onInitialize();
	}
	public void internalFrame(){
		if(currentFrame==30){
			SoundResource.stopBGM();
			NovelGameActivity.post(new Runnable() {
				public void run() {
					Koukoku.startRestore();
				}
			});
		}
		if(currentFrame>=60&&controller.hasWindowFocus()&&!nextFlag){
			next();
		}
		super.internalFrame();
	}
	private boolean nextFlag;
	void next(){
		// The nextFlag check inside the lock lets next run only once, even when the frame loop and
		// a key press both call it.
		synchronized(this){
			if(nextFlag){
				return;
			}
			nextFlag = true;
			SoundResource.stopBGM();
			SaveData.loadCommon();
			logo.remove();
			if(adSprite!=null)adSprite.remove();
			if(jumpButton!=null)jumpButton.remove();
			if(SaveData.opening&&!context.getPackageName().contains("htv")){
				controller.showVideoView("togabito_vga");
			}else{
				controller.changeScene(new TitleModel(context,controller));
			}
		}
	}
	private Button adSprite,jumpButton;
	public void onCenterKey(){
		next();
		super.onCenterKey();
	}
	public void onBackKey(){
		next();
		super.onBackKey();
	}
}
