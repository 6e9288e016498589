/*
 * Loads a Bitmap into an OpenGL ES texture and holds the UV coordinates used to draw it, or
 * describes a sub-rectangle of a texture that is already loaded. Both public paths do their GL
 * work later by queueing a Runnable on the view. TextureLoader pads the bitmap to power-of-two
 * sides, uploads it and builds the UV buffer. TextureCreator copies a parent's texture id and
 * turns a pixel rectangle into UVs over the parent's padded size. isActive becomes true once that
 * Runnable has run, and textures that own their id go to Resource.addDestroyTexture when
 * finalized.
 */
package syronor.togabito;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Texture {
	/** The model for the UV texture. */
	public FloatBuffer texcoordsBuffer;

	protected Texture() {
	}

	/** OpenGLのテクスチャID */
	public int textureId;
	String path;
	String ext;
	int width;
	int height;
	public boolean isActive;
	int roundWidth;
	int roundHeight;
	/**
	 * UV bounds of the drawn region inside the padded texture; these defaults cover the whole
	 * texture until a queued Runnable sets them.
	 */
	float startX = 0, startY = 0, endX = 1, endY = 1;
	/**
	 * True for sub-textures, which reuse another texture's id and so must not release it.
	 */
	boolean shared = false;
	int splitX, splitY;
	/**
	 * Used for both the min and mag filter at upload time, so it has to be set before the queued
	 * loader runs.
	 */
	public int glAntiAlias = GL10.GL_LINEAR;

	/**
	 * 内部機能のみ
	 */
	protected Texture(Bitmap bm, GLSurfaceView v) {
		this();
		v.queueEvent(new TextureLoader(bm));
		// Sizes are set at once on the calling thread so getWidth and getHeight work before the
		// upload; restoreTexture sets them again from the same bitmap.
		this.width = bm.getWidth();
		this.height = bm.getHeight();
		this.roundWidth = roundup2(this.width);
		this.roundHeight = roundup2(this.height);
	}

	class TextureLoader implements Runnable {
		Bitmap bm;

		public TextureLoader(Bitmap bm) {
			this.bm = bm;
		}

		@Override
		public void run() {
			restoreTexture(bm);
			isActive = true;
			// The caller's bitmap is recycled after upload and cannot be drawn or reloaded
			// afterwards.
			bm.recycle();
		}

	}

	public Texture(Texture t, float startX, float startY, float width,
			float height, ViewController view) {
		this();
		// Fractional sizes are truncated here, while the UVs use the unrounded floats.
		this.width = (int) width;
		this.height = (int) height;
		view.queueEvent(new TextureCreator(t, startX, startY, width, height));
	}

	class TextureCreator implements Runnable {
		Texture t;
		float sx, sy, w, h;

		public TextureCreator(Texture t, float sx, float sy, float w, float h) {
			this.t = t;
			this.sx = sx;
			this.sy = sy;
			this.w = w;
			this.h = h;
		}

		@Override
		public void run() {
			// The parent's id and padded size are read only when this runs, so the parent's own
			// loader must have run before it.
			textureId = t.textureId;
			isActive = true;
			// UVs are relative to the parent's padded size. For example, sx=64, w=32 and
			// roundWidth=256 give startX 0.25 and endX 0.375.
			startX = sx / t.roundWidth;
			endX = (sx + w) / t.roundWidth;
			startY = sy / t.roundHeight;
			endY = (sy + h) / t.roundHeight;
			roundWidth = t.roundWidth;
			roundHeight = t.roundHeight;
			path = t.path;
			ext = t.ext;
			createBuffer();
			shared = true;
		}
	}

	void restoreTexture(Bitmap bm) {
		this.width = bm.getWidth();
		this.height = bm.getHeight();
		int[] temptextures = new int[1];
		roundWidth = roundup2(this.width >= this.height ? this.width
				: this.height);
		roundWidth = roundup2(this.width);
		roundHeight = roundup2(this.height);
		// The image is drawn at the top-left of a larger power-of-two bitmap, e.g. 300x200 padded
		// to 512x256.
		Bitmap bmTrans = Bitmap.createBitmap(roundWidth, roundHeight,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmTrans);
		c.drawBitmap(bm, 0, 0, null);
		startX = 0;
		startY = 0;
		// The end bound is the used fraction of the padded size: 300/512 ≈ 0.586 across and
		// 200/256 = 0.78125 down.
		endX = width * 1.0f / roundWidth;
		endY = height * 1.0f / roundHeight;
		// A zero side rounds up to 0, and 0/0 would give NaN, so the bound is forced to 0.
		if (width == 0) {
			endX = 0;
		}
		if (height == 0) {
			endY = 0;
		}
		GL10 gl = Resource.getGLInstance();
		gl.glGenTextures(1, temptextures, 0);
		textureId = temptextures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmTrans, 0);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				glAntiAlias);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				glAntiAlias);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		// The padded copy is no longer needed once texImage2D has copied its pixels into GL.
		bmTrans.recycle();

		createBuffer();

	}

	/*
	 * Our UV texture buffer.
	 * 
	 * テクスチャバッファの作製。
	 */
	public void createBuffer() {
		// Four UV pairs in the order (start,start), (end,start), (start,end), (end,end); vertex
		// data drawn with this buffer has to list its corners in the same order.
		float texCoords[] = { 0 + startX, 0 + startY, 1 * endX, 0 + startY,
				0 + startX, 1 * endY, 1 * endX, 1 * endY };

		// Buffers to be passed to gl*Pointer() functions
		// must be direct, i.e., they must be placed on the
		// native heap where the garbage collector cannot
		// move them.
		//
		// Buffers with multi-byte datatypes (e.g., short, int, float)
		// must have their byte order set to native order

		ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		texcoordsBuffer = tbb.asFloatBuffer();
		texcoordsBuffer.put(texCoords);
		// Rewinds so GL reads from the first coordinate.
		texcoordsBuffer.position(0);
	}

	protected void finalize() throws Throwable {
		try {
			// Only a texture that owns its id queues it for deletion, because deleting a shared id
			// would remove the parent's texture.
			if (!shared) {
				Resource.addDestroyTexture(this);
			}
		} catch (Exception e) {
			NLog.printStackTrace(e);
		} finally {
			// 親クラスのfinalizeメソッドを呼び出す
			super.finalize();
		}
	}

	public boolean isShared() {
		return shared;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	void setPath(String path) {
		this.path = path;
	}

	void setExt(String ext) {
		this.ext = ext;
	}

	void setSplitX(int w) {
		splitX = w;
	}

	void setSplitY(int h) {
		splitY = h;
	}

	/**
	 * Rounds up to a power of two by copying the highest set bit of n-1 into every lower bit and
	 * adding one: 5 becomes 4, then 7, then 8, and 8 stays 8. Zero and negatives give 0, and
	 * values above 2^30 overflow to Integer.MIN_VALUE.
	 */
	public int roundup2(int n) {
		if (n < 0) {
			return 0;
		}
		n--;
		n |= n >> 1; // 2bit分で丸める
		n |= n >> 2; // 4bit分で丸める
		n |= n >> 4; // 8bit分で丸める
		n |= n >> 8; // 16bit分で丸める
		n |= n >> 16; // 32bit分で丸める
		n++;
		return n;
	}
}
