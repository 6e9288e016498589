/*
 * Holds the position, size, scale, tint and motion of one drawable picture, and keeps a direct
 * float buffer of per-vertex colour in step with the tint. The constructor allocates that buffer
 * before calling setTextureAuto and updateColor, so the buffer exists when it is first filled.
 * setAlpha and the three-argument setColor refill it premultiplied through updateColor, while the
 * four-argument setColor writes its values as given. onActivate records the owning model and marks
 * the sprite active, remove clears the flag and hands the sprite back to that model, and
 * internalFrame counts a frame and moves the sprite by its velocity.
 */
package syronor.togabito;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 画面に表示される一枚絵。x, y が左上で、ViewController.putSprite が描画する。
 * colorBuffer holds the colour of the four vertices with alpha premultiplied, to match the
 * GL_ONE, GL_ONE_MINUS_SRC_ALPHA blend.
 */
public class Sprite extends GameObject {
	public double x, y, initX, initY, offsetX, offsetY, vx, vy;
	public int width, height, priority;
	public double scaleValueX = 1, scaleValueY = 1, hitScaleValueX = 1, hitScaleValueY = 1;
	public float alpha = 1, red = 1, green = 1, blue = 1, rotate, xRotate, yRotate;
	public int animationTime;
	public boolean visible = true;
	public boolean isActive;
	public ModelBase parent;
	public FloatBuffer colorBuffer;
	public int currentFrame;
	private Texture texture;

	public Sprite(double x, double y, Texture texture, int priority) {
		this.x = x;
		this.y = y;
		this.initX = x;
		this.initY = y;
		this.priority = priority;
		// Four vertices of four floats (r, g, b, a) at four bytes each make 64 bytes; native order
		// lets GL read the floats as the platform lays them out.
		ByteBuffer bb = ByteBuffer.allocateDirect(4 * 4 * 4);
		bb.order(ByteOrder.nativeOrder());
		colorBuffer = bb.asFloatBuffer();
		setTextureAuto(texture);
		updateColor();
	}

	public Texture getTexture() {
		return texture;
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
	}

	/** Sets the texture and takes its size. */
	public void setTextureAuto(Texture texture) {
		this.texture = texture;
		// A null texture leaves width and height as they were, which is zero for a new sprite.
		if (texture != null) {
			width = texture.getWidth();
			height = texture.getHeight();
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean v) {
		visible = v;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
		updateColor();
	}

	public void setColor(float r, float g, float b) {
		red = r;
		green = g;
		blue = b;
		updateColor();
	}

	/** The colour is given already premultiplied, as the wipes pass it. */
	public void setColor(float r, float g, float b, float a) {
		red = r;
		green = g;
		blue = b;
		alpha = a;
		// The fields take these values too, so a later setAlpha or three-argument setColor starts
		// from them.
		fillColor(r, g, b, a);
	}

	private void updateColor() {
		// Example: red 1 and alpha 0.5 store r 0.5 and a 0.5.
		fillColor(red * alpha, green * alpha, blue * alpha, alpha);
	}

	private void fillColor(float r, float g, float b, float a) {
		colorBuffer.position(0);
		for (int i = 0; i < 4; i++) {
			// Every vertex gets the same four values, so the tint is even; the position goes back
			// to 0 after the loop so the buffer is read from its start.
			colorBuffer.put(r).put(g).put(b).put(a);
		}
		colorBuffer.position(0);
	}

	public void setScaleValueX(double v) {
		scaleValueX = v;
	}

	public void setScaleValueY(double v) {
		scaleValueY = v;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setInitY(double y) {
		initY = y;
	}

	public void restoreInitialPoint() {
		x = initX;
		y = initY;
	}

	/** The hit area runs from (x, y) over width * hitScaleValueX by height * hitScaleValueY. */
	public boolean hitCheckPoint(int px, int py) {
		// Left and top edges are inside, right and bottom outside: with x 10, width 20 and scale
		// 1, px 29 hits and px 30 misses.
		return px >= x && px < x + width * hitScaleValueX && py >= y && py < y + height * hitScaleValueY;
	}

	/** Takes the sprite out of its model. */
	public void remove() {
		isActive = false;
		if (parent != null)
			parent.remove(this);
	}

	public boolean isActive() {
		return isActive;
	}

	public int getWidth() {
		return width;
	}

	@Override
	public void onActivate(ModelBase parent) {
		this.parent = parent;
		isActive = true;
	}

	@Override
	public void internalFrame() {
		currentFrame++;
		x += vx;
		y += vy;
	}
}
