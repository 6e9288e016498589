/*
 * A sprite that reacts to input through hook methods that subclasses override. onPressed swaps in
 * the pressed texture and remembers the normal one, and onCanceled puts the normal one back and
 * forgets it. A press therefore needs a later cancel to restore the normal look.
 */
package syronor.togabito;

import android.media.SoundPool;

public class Button extends Sprite
{
	boolean enabled=true;
	public Button(double x, double y, Texture image, int builtInDepth) {
		super(x, y, image, builtInDepth);
	}
	/**
	 * Copies position, size, colour, alpha, scale, hit scale, offset, rotation and velocity from
	 * an existing sprite so that sprite can be reused as a button.
	 */
	public Button(Sprite spr)
	{
		super(spr.x,spr.y,spr.getTexture(),spr.priority);
		this.width=spr.width;
		this.height=spr.height;
		this.alpha=spr.alpha;
		this.animationTime=spr.animationTime;
		this.blue=spr.blue;
		this.green=spr.green;
		this.hitScaleValueX=spr.hitScaleValueX;
		this.hitScaleValueY=spr.hitScaleValueY;
		this.offsetX=spr.offsetX;
		this.offsetY=spr.offsetY;
		this.red=spr.red;
		this.rotate=spr.rotate;
		this.scaleValueX=spr.scaleValueX;
		this.scaleValueY=spr.scaleValueY;
		this.vx=spr.vx;
		this.vy=spr.vy;
	}

	public void onClicked()
	{

	}

	Texture pressedImage=null;
	Texture normalImage=null;

	public void onPressed()
	{
		// While disabled or without a pressed texture nothing is saved, so a later onCanceled has
		// nothing to restore.
		if(pressedImage==null || !enabled)
			return;
		normalImage=this.getTexture();
		this.setTextureAuto(pressedImage);

	}
	public void onCanceled()
	{
		if(normalImage!=null)
		{
			this.setTextureAuto(normalImage);
			normalImage=null;
		}

	}
	public void onReleased()
	{

	}
	public void onCenterKey()
	{

	}
	public void setEnabled(boolean v)
	{
		enabled=v;
	}
	public boolean isEnabled()
	{
		return enabled;
	}
	/**
	 * @return the pressedImage
	 */
	public Texture getPressedImage() {
		return pressedImage;
	}
	/**
	 * @param pressedImage the pressedImage to set
	 */
	public void setPressedImage(Texture pressedImage) {
		this.pressedImage = pressedImage;
	}
	
	protected SoundPool sound=null;

	public SoundPool getSound() {
		return sound;
	}

	public void setSound(SoundPool sound) {
		this.sound = sound;
	}

	public boolean breakable=true;
}
