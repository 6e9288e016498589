/*
 * Runs the game's OpenGL surface and routes input to the active scene, which is a chain of
 * ModelBase objects. The chain starts at model and continues through getNextModel. Touch, gesture
 * and key events arrive on the UI thread and are passed along that chain. onDrawFrame runs on the
 * GL thread and steps each model, draws its visible sprites, and advances the scene-transition
 * counter changeSceneWait, which swaps scenes halfway through a white fade. Each frame then runs
 * queued SimpleTasks, deletes textures queued for destruction and sleeps to hold about 30 frames
 * per second. The class also shows overlay views for scrolling text and video, and captures the
 * screen to a JPEG file.
 */
package syronor.togabito;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import syronor.togabito.model.SplashModel;
import syronor.togabito.model.TitleModel;

/**
 * ゲーム画面の描画と入力を管理するクラスです。
 *
 */
@SuppressWarnings("deprecation")
public class ViewController extends GLSurfaceView implements
		GestureDetector.OnGestureListener, GLSurfaceView.Renderer {

	/**
	 * Half-extents of the orthographic projection, giving a 3:2 GL space that matches the 960x640
	 * virtual screen below.
	 */
	public static final float GL_WIDTH = 1.5f;
	public static final float GL_HEIGHT = 1.0f;
	/**
	 * Virtual screen size in pixels (960x640) that sprite coordinates and displayToScreen results
	 * are expressed in.
	 */
	public static final int SCREEN_WIDTH = (int) (640.0f * 1.5f);
	public static final int SCREEN_HEIGHT = (int) (640.0f * 1.0f);

	static int count = 0;

	private ModelBase model;
	private ModelBase nextModel;
	private LinkedList<ModelBase> sceneHistory;
	private NovelGameActivity activity;

	/**
	 * A transition lasts TRANS_TIME * 2 frames; the scene is swapped when the counter reaches
	 * TRANS_TIME.
	 */
	private static final int TRANS_TIME = 15;

	// シーン切り替えの残りフレーム数
	private int changeSceneWait;

	/**
	 * Selects whether the swap at mid-transition goes back in history or forward to nextModel.
	 */
	private boolean returnScene = false;

	/**
	 * Ignored while a transition is still counting down. A delayed change arms a 30-frame fade,
	 * and onDrawFrame performs the swap at 15. A direct change swaps immediately and sets the
	 * counter to -1, so no fade runs and input is accepted at once.
	 */
	public synchronized void changeScene(ModelBase model, boolean isDirectly) {
		if (changeSceneWait > 0) {
			return;
		}
		changeSceneWait = TRANS_TIME * 2;
		this.nextModel = model;
		returnScene = false;
		if (isDirectly) {
			changeSceneNow();
			changeSceneWait = -1;
		}
	}

	public synchronized void changeScene(ModelBase startModel) {
		changeScene(startModel, false);
		returnScene = false;
	}

	/**
	 * Requires nextModel to be set. Destroys the outgoing model before activating the new one,
	 * pushes the new one onto the history, and clears the resource cache.
	 */
	private synchronized void changeSceneNow() {
		model.onDestroy();
		model = nextModel;
		model.onActivate();
		sceneHistory.add(nextModel);
		if (Koukoku.isDebug(activity))
			NLog.d("changeSceneNow", nextModel.toString());
		nextModel = null;
		Resource.clearChache();
	}

	private synchronized void returnSceneNow() {
		// The outgoing model is destroyed even when the history has a single entry, and in that
		// case it stays as the current model.
		model.onDestroy();
		// Drops the current entry and reactivates the one below it in the history, if there is one.
		if (sceneHistory.size() > 1) {
			sceneHistory.removeLast();
			model = sceneHistory.getLast();
			model.onActivate();
		}
		Resource.clearChache();
		if (Koukoku.isDebug(activity))
			NLog.d("ReturnSceneNow", sceneHistory.toString());
	}

	/**
	 * The flag keeps repeated calls from restarting the 30-frame countdown. It stays set until a
	 * later changeScene clears it. Unlike changeScene, this does not check whether a transition is
	 * already running.
	 */
	public synchronized void returnScene() {
		if (!returnScene) {
			changeSceneWait = TRANS_TIME * 2;
			returnScene = true;
			if (Koukoku.isDebug(activity))
				NLog.d("ReturnScene", sceneHistory.toString());
		}
	}

	/**
	 * Only the history is emptied; the current model stays in place and keeps rendering.
	 */
	public void clearScene() {
		sceneHistory.clear();
		Resource.clearChache();
		System.gc();
	}

	public ViewController(NovelGameActivity activity) {
		super(activity);
		// Registers this class as its own renderer, which starts the GL thread that calls
		// onSurfaceCreated, onSurfaceChanged and onDrawFrame.
		this.setRenderer(this);
		sceneHistory = new LinkedList<ModelBase>();
		this.activity = activity;
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(24);
		paint.setAntiAlias(true);
		fps = new FrameRate();
		gd = new GestureDetector(this.activity.getApplicationContext(), this);
		staticKeyAdapter = new KeyAdapter();
		// Lets onDrawFrame run queued tasks from the first frame.
		taskSync = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Returning false during a transition drops the event before the gesture detector sees it,
		// so no scroll, fling or tap fires either.
		if (changeSceneWait > 0) {
			return false;
		}

		try {
			// The detector is fed first, so its gesture callbacks run before press and release are
			// dispatched below.
			gd.onTouchEvent(me);
			PointF position = displayToScreen(me.getX(), me.getY());

			ModelBase model = this.model;
			if (model == null) {
				return true;
			}

			int action = me.getAction();
			// Collects the chain from the base model outward so it can be walked from the top
			// model back down.
			CopyOnWriteArrayList<ModelBase> modelList = new CopyOnWriteArrayList<ModelBase>();
			do {
				modelList.add(model);
				model = model.getNextModel();
			} while (model != null);

			// The topmost model is tried first, and the walk stops at the first one returning
			// false. For a chain A→B→C, if C.onPressed returns true and B returns false, A is
			// never called. Actions other than DOWN and UP are not dispatched here.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				for (int i = modelList.size() - 1; i >= 0; i--) {
					if (modelList.get(i).onPressed(position.x, position.y)) {

					} else {
						break;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				for (int i = modelList.size() - 1; i >= 0; i--) {
					if (modelList.get(i).onReleased(position.x, position.y)) {

					} else {
						break;
					}
				}
				break;
			}
		} catch (Exception e) {
			NLog.printStackTrace(e);
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent me1, MotionEvent me2, float distX,
			float distY) {
		if (changeSceneWait > 0) {
			return false;
		}
		if (me1 == null || me2 == null) {
			return true;
		}

		ModelBase model = this.model;
		if (model == null) {
			return true;
		}

		do {
			PointF position = displayToScreen(me2.getX(), me2.getY());

			float startX = me1.getX();
			float startY = me1.getY();
			float endX = me2.getX();
			float endY = me2.getY();
			// Start and end points are raw display pixels, the deltas are divided by scale, and
			// the last pair is converted to virtual screen coordinates.
			model.onScroll(startX, startY, endX, endY, distX / scale, distY
					/ scale, position.x, position.y);

			if (model.getNextModel() == null) {
				return false;
			}
			model = model.getNextModel();
		} while (model != null);

		return false;
	}

	/**
	 * Removes the letterbox offset and then divides by scale. With scale 2 and offsetY 40, a touch
	 * at (200, 140) becomes (100, 50).
	 */
	public PointF displayToScreen(float x, float y) {
		PointF position = new PointF();
		x -= drawOffsetX;
		y -= drawOffsetY;
		position.x = x / scale;
		position.y = y / scale;
		return position;
	}

	@Override
	public boolean onFling(MotionEvent me1, MotionEvent me2, float vX, float vY) {
		if (changeSceneWait > 0) {
			return false;
		}

		ModelBase model = this.model;

		ModelBase.Dir flickDirection = ModelBase.Dir.NEUTRAL;

		// The threshold is 960 pixels per second in either direction. A vertical direction
		// replaces a horizontal one only when vertical speed dominates, so vX=1200, vY=-1500 gives
		// RIGHT and then UP. Every model in the chain receives the result, NEUTRAL included.
		if (vX > 640 * 1.5) {
			flickDirection = ModelBase.Dir.RIGHT;
		}

		if (vX < -640 * 1.5) {
			flickDirection = ModelBase.Dir.LEFT;
		}

		if (vY > 640 * 1.5 && Math.abs(vX) < Math.abs(vY)) {
			flickDirection = ModelBase.Dir.DOWN;
		}

		if (vY < -640 * 1.5 && Math.abs(vX) < Math.abs(vY)) {
			flickDirection = ModelBase.Dir.UP;
		}

		do {
			model.onFling(flickDirection);
			model = model.getNextModel();
		} while (model != null);

		return false;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent me) {
		if (changeSceneWait > 0) {
			return false;
		}

		ModelBase model = this.model;
		PointF position = displayToScreen(me.getX(), me.getY());

		// Unlike press and release, clicks walk from the base model outward and stop at the first
		// model that returns false.
		do {
			if (model.onClicked(position.x, position.y)) {
				model = model.getNextModel();
				if (model == null)
					break;
				continue;
			} else {
				break;
			}
		} while (true);

		return false;
	}

	private GestureDetector gd;
	private KeyAdapter staticKeyAdapter;

	/**
	 * Blocked during a transition and when keyOperate is false. Otherwise every model in the chain
	 * is called, base first.
	 */
	public void onBackKey() {
		if (changeSceneWait > 0) {
			return;
		}
		if (!keyOperate) {
			return;
		}
		ModelBase model = this.model;
		do {
			model.onBackKey();
			model = model.getNextModel();
		} while (model != null);
	}

	public void onMenuKey() {
		if (changeSceneWait > 0) {
			return;
		}
		if (!keyOperate) {
			return;
		}
		ModelBase model = this.model;
		do {
			model.onMenuKey();
			model = model.getNextModel();
		} while (model != null);
	}

	public void onArrowKey(IArrowKeyListener.Direction direction) {
		if (changeSceneWait > 0) {
			return;
		}
		// The static key adapter receives arrow keys even when keyOperate is false; only the
		// transition blocks it.
		staticKeyAdapter.onArrowKey(direction);
		if (!keyOperate) {
			return;
		}
		ModelBase model = this.model;
		do {
			model.onArrowKey(direction);
			model = model.getNextModel();
		} while (model != null);
	}

	public void onCenterKey() {
		if (changeSceneWait > 0) {
			return;
		}
		// The centre key closes any playing video before it is passed on.
		if (video != null) {
			removeVideoView();
		}
		staticKeyAdapter.onCenterKey();
		if (!keyOperate) {
			return;
		}
		ModelBase model = this.model;
		do {
			model.onCenterKey();
			model = model.getNextModel();
		} while (model != null);
	}

	public KeyAdapter getStaticKeyAdapter() {
		return staticKeyAdapter;
	}

	/**
	 * Not gated by the transition counter or keyOperate.
	 */
	public void onPurchaseStateChanged() {
		ModelBase model = this.model;
		do {
			model.onPurchaseStateChanged();
			model = model.getNextModel();
		} while (model != null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ModelBase model = this.model;
		if (model == null) {
			return;
		}
		do {
			model.onWindowFocusChanged(hasFocus);
			model = model.getNextModel();
		} while (model != null);
		// Video playback follows window focus, but only when a model exists, because the method
		// returns early otherwise.
		if (hasFocus == false && video != null) {
			video.pause();
		}
		if (hasFocus == true && video != null) {
			video.start();
		}
	}

	public void pauseVideo() {
		if (video != null) {
			video.pause();
		}
	}

	public void resumeVideo() {
		// Playback resumes only while the window has focus, so it cannot start behind another
		// window.
		if (hasWindowFocus()) {
			if (video != null) {
				video.start();
			}
		}
	}

	// OpenGLレンダリングに関するコード
	static final float[] squareVertices = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f,
			1.0f, 1.0f, 1.0f };
	/**
	 * Surface size in pixels from the last onSurfaceChanged. It is used for the viewport, screen
	 * capture and overlay layout.
	 */
	int displayHeight;
	int displayWidth;

	private float red;
	private float blue;
	private float green;

	private float drawOffsetX = 0;
	private float drawOffsetY = 0;
	/**
	 * Device pixels per virtual pixel. It is shared with the input handlers, which run on the UI
	 * thread.
	 */
	float scale = 1;

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A different GL instance means a new context, so textures have to be uploaded again.
		if (Resource.getGLInstance() != gl) {
			Resource.setGLInstance(gl, this);
			Resource.restoreTexture();
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);

		// The splash scene is created only on the first surface; a recreated surface keeps the
		// current scene.
		if (model == null) {
			this.model = new SplashModel(activity.getApplicationContext(), this);
			sceneHistory.add(model);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		// The picture is letterboxed to keep 3:2. At 960x800 the first branch gives scale 1 and
		// offsetY 80. At 1920x1080 the else branch gives scale 1.6875 and offsetX 150. Portrait
		// sizes fail width >= height and always take the else branch.
		if (width * SCREEN_HEIGHT <= height * SCREEN_WIDTH && width >= height) {
			// 上下に余白
			scale = 1.0f * width / SCREEN_WIDTH;
			drawOffsetY = (int) (height - SCREEN_HEIGHT * scale) / 2;
			drawOffsetX = 0;
		} else {
			// 左右に余白
			scale = 1.0f * height / SCREEN_HEIGHT;
			drawOffsetX = (int) (width - SCREEN_WIDTH * scale) / 2;
			drawOffsetY = 0;
		}

		this.displayWidth = width;
		this.displayHeight = height;

		// The viewport covers only the letterboxed area, so the orthographic range below maps onto
		// it exactly.
		gl.glViewport((int) drawOffsetX, (int) drawOffsetY,
				(int) (width - drawOffsetX * 2),
				(int) (height - drawOffsetY * 2));
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(-GL_WIDTH, GL_WIDTH, -GL_HEIGHT, GL_HEIGHT, -1.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		if (Resource.getGLInstance() != gl) {
			Resource.setGLInstance(gl, this);
		}

		// Four bytes per float in native order, as GL needs for a direct vertex buffer. The same
		// unit quad serves every sprite.
		ByteBuffer byteBuffer = ByteBuffer
				.allocateDirect(4 * squareVertices.length);
		byteBuffer.order(ByteOrder.nativeOrder());

		FloatBuffer vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(squareVertices);
		vertexBuffer.position(0);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		// Source colour is added unscaled with destination scaled by (1 - alpha), which assumes
		// premultiplied-alpha textures.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);

	}

	@Override
	public void onResume() {
		// Textures are restored before the GL thread resumes drawing.
		Resource.restoreTexture();
		super.onResume();
	}

	private long fpsCount = 0;
	/**
	 * Set to the time the next frame is expected to begin. It is compared against now after each
	 * frame.
	 */
	long startTime = System.nanoTime();
	private static final long ONE_SEC_TO_NANO = TimeUnit.SECONDS.toNanos(1);
	private static final long ONE_MILLI_TO_NANO = TimeUnit.MILLISECONDS
			.toNanos(1);
	/**
	 * 1e9 / 30 = 33,333,333 ns per frame.
	 */
	long oneCycle = (long) Math.floor(ONE_SEC_TO_NANO / 30);
	long elapsedTime;
	long sleepTime;

	@Override
	public void onDrawFrame(GL10 gl) {
		try {

			// Returning here skips clearing, drawing, transition stepping, tasks and the frame
			// sleep.
			if (pauseDraw) {
				return;
			}

			if (flashTime > 0) {
				gl.glClearColor(flashRed, flashGreen, flashBlue, 1.0f);
			} else {
				gl.glClearColor(red, green, blue, 1.0f);
			}

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			// After flashWhite, the first frame clears to the flash colour with no sprites (2
			// drops to 1). The second frame clears to the flash colour and draws sprites (1 drops
			// to 0). The counter keeps going negative afterward.
			flashTime--;
			ModelBase model = this.model;
			do {

				model.internalFrame();

				for (Sprite sprite : model.children) {

					if (!sprite.isVisible()) {
						continue;
					}

					if (sprite.getTexture() != null) {
						if (!pauseDraw && flashTime <= 0) {
							putSprite(gl, sprite, model);
						}
					}

				}

				if (model.getNextModel() != null) {
					model = model.getNextModel();
				} else {
					break;
				}
			} while (model != null);

			// The counter only advances while white is set. From 30 to 16 the alpha rises 0, 1/15
			// … 14/15, the scene swaps at 15, and from 14 to 1 it falls 14/15 … 1/15. Below zero
			// nothing happens except further decrements.
			if (white != null) {
				if (changeSceneWait > 15) {
					white.setAlpha((30 - changeSceneWait) * 1.0f / 15.0f);
				} else if (changeSceneWait == 15 && returnScene == false) {
					changeSceneNow();
				} else if (changeSceneWait == 15 && returnScene == true) {
					returnSceneNow();
				} else if (changeSceneWait < 15 && changeSceneWait > 0) {
					white.setAlpha(changeSceneWait * 1.0f / 15.0f);
				}

				// The overlay is drawn with the new current model's offsets and scale after the
				// swap.
				if (white.isVisible() && white.getTexture() != null) {
					if (!pauseDraw && flashTime <= 0) {
						putSprite(gl, white, this.model);
					}
				}
				// Synchronized so the decrement does not interleave with changeScene or
				// returnScene writing the counter from the UI thread.
				synchronized (this) {
					changeSceneWait--;
				}
			}

			if (taskSync) {
				// Iterating a CopyOnWriteArrayList uses a snapshot, so removing during the loop is
				// allowed. Tasks added while it runs wait for the next frame.
				for (SimpleTask task : this.task) {
					task.run(task.self);
					this.task.remove(task);
				}
			}

			// GL texture names can only be deleted on this thread, so other threads queue textures
			// here.
			for (Texture t : Resource.getInstance(getContext())
					.getDestroyTexture()) {
				synchronized (t) {
					int[] texs = new int[1];
					texs[0] = t.textureId;
					gl.glDeleteTextures(1, texs, 0);
					Resource.getInstance(getContext()).getDestroyTexture()
							.remove(t);
				}
			}

		} catch (Exception e) {
			NLog.printStackTrace(e);
		}

		fpsCount++;
		if (fpsCount > 30) {
			fpsCount = 0;
		}

		// A frame taking 20 ms sleeps about 13.3 ms, truncated to 13. A frame slower than the
		// budget still sleeps 1 ms.
		elapsedTime = System.nanoTime() - startTime;
		sleepTime = oneCycle - elapsedTime;
		if (sleepTime < ONE_MILLI_TO_NANO) {
			sleepTime = ONE_MILLI_TO_NANO;
		}
		startTime = System.nanoTime() + sleepTime;
		try {
			Thread.sleep(sleepTime / 1000 / 1000);
		} catch (InterruptedException e) {
			NLog.printStackTrace(e);
		}
		fps.count();
	}

	/**
	 * Transforms apply in reverse. The unit quad is scaled to the sprite's pixel size, rotated,
	 * moved by half its size so (x, y) becomes the top-left corner, and then placed. A 960x640
	 * sprite at (0, 0) with scales 1 ends centred at (0, 0) and scaled (1.5, 1), filling the
	 * screen.
	 */
	private void putSprite(GL10 gl, Sprite sprite, ModelBase model) {

		Texture texture = sprite.getTexture();

		if (texture == null) {
			return;
		}

		if (!texture.isActive) {
			return;
		}
		gl.glLoadIdentity();
		// Together the two half turns flip the y axis, so virtual y grows downward. yRotate adds a
		// turn about the vertical axis.
		gl.glRotatef(sprite.yRotate + 180.0f, 0, 1, 0);
		gl.glRotatef(180.0f, 0, 0, 1);

		// Maps virtual pixels to GL units as (px - 480) / 320 horizontally and (py - 320) / 320
		// vertically, after model offset and scale.
		gl.glTranslatef(
				(float) ((sprite.x + sprite.offsetX + model.modelX)
						* model.scaleValue - 640.0f / 2.0f * GL_WIDTH)
						/ (640.0f / 2.0f * GL_WIDTH) * GL_WIDTH,
				(float) ((sprite.y + sprite.offsetY + model.modelY)
						* model.scaleValue - 640.0f / 2.0f * GL_HEIGHT)
						/ (640.0f / 2.0f * GL_HEIGHT), 0.0f);
		gl.glTranslatef(
				(float) (sprite.scaleValueX * model.scaleValue * sprite.width)
						/ (640.0f * GL_WIDTH) * GL_WIDTH,
				(float) (sprite.scaleValueY * sprite.height * model.scaleValue)
						/ (640.0f * GL_HEIGHT) * GL_HEIGHT, 0.0f);

		if (sprite.rotate > 0) {
			gl.glRotatef(sprite.rotate, 0, 0, 1);
		}
		if (sprite.xRotate > 0) {
			gl.glRotatef(sprite.xRotate, 1, 0, 0);
		}

		gl.glScalef((float) (sprite.width * 1.0f / 640.0f * sprite.scaleValueX),
				(float) (sprite.height * 1.0f / 640.0f * sprite.scaleValueY),
				1.0f);

		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.texcoordsBuffer);
		// The bind is skipped when this texture was the last one bound by this method.
		if (textureId != texture.textureId) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);

			textureId = texture.textureId;
		}
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, sprite.colorBuffer);

		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES);
	}

	private static final int VERTICES = 4;

	/**
	 * Last texture id bound by putSprite, kept across frames.
	 */
	private int textureId;

	private Paint paint;

	private FrameRate fps = null;

	class FrameRate {
		int count;
		long basetime = System.currentTimeMillis();
		float framerate;
		String fpsString;

		public FrameRate() {
		}

		public float getFrameRate() {
			return framerate;
		}

		/**
		 * Recomputes the rate once at least a second has passed. For example, 31 frames in 1033 ms
		 * gives 30.0.
		 */
		public void count() {
			count++;
			long currentTime = System.currentTimeMillis();
			long mstime = currentTime - basetime;
			if (mstime >= 1000) {
				framerate = count * 1000 / (float) mstime;
				fpsString = "" + framerate;
				basetime = currentTime;
				count = 0;
			}
		}
	}

	private int mFramebufferHeight = roundup2(displayHeight);
	private int mFramebufferWidth = roundup2(displayWidth);

	// GL_FRAMEBUFFER_OESを使用してスクリーンを保存する

	private int createTargetTexture(GL10 gl, int width, int height) {
		// Allocates an empty RGBA texture of the given size for use as a render target. The unpack
		// alignment is set back to 4 afterward.
		int texture;
		int[] textures = new int[1];
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
		gl.glGenTextures(1, textures, 0);
		texture = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);
		return texture;
	}

	/**
	 * Attaches the texture as the colour target and throws with the status in hex if the
	 * framebuffer is incomplete. It rebinds framebuffer 0 so later drawing still reaches the
	 * screen.
	 */
	private int createFrameBuffer(GL10 gl, int width, int height, int texture) {
		GL11ExtensionPack gl11Ext = (GL11ExtensionPack) gl;
		int framebuffer;
		int[] framebuffers = new int[1];
		gl11Ext.glGenFramebuffersOES(1, framebuffers, 0);
		framebuffer = framebuffers[0];
		gl11Ext.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
				framebuffer);

		gl11Ext.glFramebufferTexture2DOES(
				GL11ExtensionPack.GL_FRAMEBUFFER_OES,
				GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES,
				GL10.GL_TEXTURE_2D, texture, 0);

		int status = ((GL11ExtensionPack) gl)
				.glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);

		if (status != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES) {
			throw new RuntimeException("Framebuffer is not complete: "
					+ Integer.toHexString(status));
		}
		gl11Ext.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
				0);

		return framebuffer;
	}

	private boolean checkIfContextSupportsFrameBufferObject(GL10 gl) {
		return checkIfContextSupportsExtension(gl, "GL_OES_framebuffer_object");
	}

	private boolean checkIfContextSupportsExtension(GL10 gl, String extension) {
		// Padding with spaces makes only a whole extension name match, not a name that merely
		// begins with it.
		String extensions = " " + gl.glGetString(GL10.GL_EXTENSIONS) + " ";
		return extensions.indexOf(" " + extension + " ") >= 0;
	}

	/**
	 * Rounds up to a power of two by spreading the highest set bit of x - 1 rightward. 600 becomes
	 * 1024, 512 stays 512, and negatives give 0.
	 */
	int roundup2(int x) {
		if (x < 0) {
			return 0;
		}
		--x;
		x |= x >> 1;
		x |= x >> 2;
		x |= x >> 4;
		x |= x >> 8;
		x |= x >> 16;
		return x + 1;
	}

	private boolean mContextSupportsFrameBufferObject;

	private int mTargetTexture;
	private int mFramebuffer;

	// 描画スレッドで実行するタスク
	private CopyOnWriteArrayList<SimpleTask> task = new CopyOnWriteArrayList<ViewController.SimpleTask>();
	/**
	 * When false, queued tasks are held and not run.
	 */
	public volatile boolean taskSync = false;

	/**
	 * Work queued to run once on the GL thread during onDrawFrame, receiving the object set
	 * through setSelf.
	 */
	public abstract class SimpleTask extends GameObject {
		Object self;
		int time;

		public SimpleTask(int time) {
			this.time = time;
		}

		public abstract void run(Object object);

		/**
		 * Returns this so the call can be chained onto construction.
		 */
		public SimpleTask setSelf(Object self) {
			this.self = self;
			return this;
		}
	}
	
    public abstract class ControllerCallBack {
    	public abstract void finished();
    }
    
    /**
     * Queued onto the GL thread because GL calls need its context. It draws one normal frame into
     * mFramebuffer, which also advances frame state and sleeps, and reads it back. The callback
     * runs on the GL thread.
     */
    public void saveGLScreen(final ControllerCallBack callback) {
        this.queueEvent(new Runnable() {
            public void run() {
            	  Resource.getGLInstance();

            	  GL11ExtensionPack gl11Ext = (GL11ExtensionPack) Resource.getGLInstance();
                  gl11Ext.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, mFramebuffer);
                  onDrawFrame(Resource.getGLInstance());
                  saveScreen(Resource.getGLInstance());
                  gl11Ext.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
                  if (callback != null)
                	  callback.finished();
            }
        });
    }


	ByteBuffer byteBuffer;
	FloatBuffer floatBuffer;

	/**
	 * Reads only the viewport inside the letterbox, at 4 bytes per pixel. At 1920x1080 with
	 * offsetX 150 that is 1620 x 1080 x 4 bytes. The result is written as a JPEG at quality 100 to
	 * a fixed name on external storage, replacing any earlier file.
	 */
	public void saveScreen(GL10 gl) {
		if (gl != null) {

			gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);

			ByteBuffer bb = ByteBuffer.allocateDirect((int) (this.displayWidth - this.drawOffsetX * 2)
					* (int) (this.displayHeight - this.drawOffsetY * 2) * 4);
			bb.order(ByteOrder.nativeOrder());
			bb.position(0);
			gl.glReadPixels((int) drawOffsetX, (int) drawOffsetY,
					(int) (this.displayWidth - drawOffsetX * 2),
					(int) (this.displayHeight - drawOffsetY * 2),
					GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);

			Bitmap bitmap = Bitmap.createBitmap(
					(int) (this.displayWidth - drawOffsetX * 2),
					(int) (this.displayHeight - drawOffsetY * 2),
					Bitmap.Config.ARGB_8888);

			bitmap.copyPixelsFromBuffer(bb);
			// GL rows start at the bottom, so the image is turned upright before it is saved.
			Matrix flip = new Matrix();
			flip.preScale(1, -1);
			Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);
			bitmap.recycle();
			bitmap = upright;

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(Environment
						.getExternalStorageDirectory() + "/test2.jpg");
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (FileNotFoundException e) {
				NLog.printStackTrace(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						NLog.printStackTrace(e);
					}
				}
			}
			bitmap.recycle();

			gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);
		}
	}

	private float flashRed;
	private float flashGreen;

	private int flashTime = 0;

	private float flashBlue;

	/**
	 * The fade overlay for scene transitions. changeSceneWait only counts down while this is set.
	 */
	public Sprite white;

	public void flashWhite() {
		flashRed = 1.0f;
		flashGreen = 1.0f;
		flashBlue = 1.0f;
		flashTime = 2; // 2Fの間だけしか光らない
	}
	
	public void flashColor(float r, float g, float b) {
		this.flashRed = r;
		this.flashGreen = g;
		this.flashBlue = b;
		flashTime = 2; // 2Fの間だけしか光らない
	}

	public WebView webview = null;

	/**
	 * Each call adds another layer sized to the display with 120-pixel margins. The scroll to the
	 * bottom is posted so it runs after the text has been laid out.
	 */
	public void showScrollTextView(String text) {
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				this.displayWidth, this.displayHeight);

		int marginHorizon = 120;
		int marginVertical = 120;

		layoutParam.setMargins(marginHorizon, marginVertical, marginHorizon,
				marginVertical);

		RelativeLayout relativeLayout = new RelativeLayout(activity);

		final ScrollView sv = new ScrollView(activity);
		TextView textView = new TextView(activity);
		textView.setText(text);
		textView.setBackgroundColor(Color.argb(170, 0, 0, 25));

		sv.addView(textView);
		sv.post(new Runnable() {
			@Override
			public void run() {
				sv.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

		relativeLayout.addView(sv, layoutParam);
		activity.addContentView(relativeLayout, layoutParam);

	}

	private VideoView video;
	private LinearLayout frameLayout;

	public void showVideoView(final String name) {
		SharedPreferences sharedPreferences = activity
				.getSharedPreferences("TOGABITO", Context.MODE_PRIVATE);
		// The stored path and the name are joined directly, so the stored path needs a trailing
		// separator. A missing file is only logged.
		final String filepath = sharedPreferences.getString("FILE_PATH", "/");

		NovelGameActivity.post(new Runnable() {
			@Override
			public void run() {
				video = new VideoView(activity) {
					@Override
					public boolean onTouchEvent(MotionEvent arg0) {
						// Any touch on the video closes it.
						removeVideoView();
						return super.onTouchEvent(arg0);
					}
				};
				video.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				video.setVideoPath(filepath + name);
				NLog.d("VideoView", "動画を再生します" + filepath + name);

				if (!new File(filepath + name).exists()) {
					NLog.e("VideoView", filepath + name + "は存在しません");
				}

				video.setFocusable(true);

				video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						removeVideoView();
					}
				});

				frameLayout = new LinearLayout(activity);
				frameLayout.addView(video, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				frameLayout.setGravity(Gravity.CENTER);
				activity.addFrameView(frameLayout);

				// The GL view is hidden and its clear colour set to black while the video covers
				// the frame.
				setVisibility(View.INVISIBLE);
				setColor(0, 0, 0);

				video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer arg0) {
						video.start();
						NovelGameActivity.showToast("トガビトノセンリツ");
					}
				});

				// BGM is stopped so it does not play over the video.
				SoundResource.stopBGM();
			}
		});
	}

	/**
	 * Every way of closing the video ends by queuing a change to the title scene on the GL thread.
	 * The field is checked again inside because the posted runnable runs later on the UI thread.
	 */
	public void removeVideoView() {
		if (video != null) {
			NovelGameActivity.post(new Runnable() {
				@Override
				public void run() {
					if (video != null) {
						video.stopPlayback();
						video.setOnCompletionListener(null);
						video.setOnPreparedListener(null);

						video = null;
					}
					setVisibility(View.VISIBLE);
					if (frameLayout != null) {
						activity.removeFrameView(frameLayout);
					}
					addTask(new ViewController.SimpleTask(0) {
						@Override
						public void run(Object object) {
							changeScene(new TitleModel(activity,ViewController.this));
						}
					});
				}
			});
			SoundResource.stopBGM();
		}
	}

	/**
	 * Runs on the GL thread during the next frame while taskSync is true.
	 */
	public void addTask(SimpleTask task) {
		this.task.add(task);
	}

	/**
	 * Clear colour used on frames without an active flash.
	 */
	public void setColor(float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public void enableScrollGesture() {
	}

	public boolean pauseDraw;

	/**
	 * When false, back, menu, arrow and centre keys skip the model chain. Arrow and centre keys
	 * still reach the static key adapter.
	 */
	public boolean keyOperate = true;
}
