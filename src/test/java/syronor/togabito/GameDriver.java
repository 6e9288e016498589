package syronor.togabito;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import game.kemco.billing.KemcoBilling;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.gl.ShadowGLSurfaceView;

/** Drives the game as a user would: frames through the GL stand-in, keys, taps and flings. */
public class GameDriver {
	public final NovelGameActivity activity;
	public final ViewController view;

	public GameDriver(Intent intent) {
		// The device's media player: every source plays for two seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ActivityController<NovelGameActivity> c = Robolectric.buildActivity(NovelGameActivity.class, intent).setup()
				.windowFocusChanged(true);
		activity = c.get();
		view = activity.controller;
	}

	public static GameDriver start() {
		return new GameDriver(null);
	}

	public void frames(int n) {
		ShadowGLSurfaceView.frames(view, n);
	}

	/** Runs frames until the scene is of the given class, at most max frames. */
	public <T extends ModelBase> T until(Class<T> type, int max) {
		for (int i = 0; i < max && !type.isInstance(scene()); i++)
			frames(1);
		if (!type.isInstance(scene()))
			throw new AssertionError("scene is " + scene() + ", not " + type.getSimpleName());
		frames(20);
		return type.cast(scene());
	}

	public ModelBase scene() {
		try {
			Field f = ViewController.class.getDeclaredField("model");
			f.setAccessible(true);
			return (ModelBase) f.get(view);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public void key(int code) {
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(1);
	}

	public void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, x, y);
		touch(t, MotionEvent.ACTION_UP, x, y);
		frames(1);
	}

	/** A quick drag from (x, y) by (dx, dy), fast enough to be a fling. */
	public void fling(float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, x, y);
		SystemClock.sleep(10);
		touch(t, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
		SystemClock.sleep(10);
		touch(t, MotionEvent.ACTION_UP, x + dx, y + dy);
		frames(1);
	}

	private void touch(long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.onTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the scene shows: each visible sprite's texture name or text, in drawing order. */
	public List<String> shown() {
		List<String> out = new ArrayList<String>();
		for (ModelBase m = scene(); m != null; m = m.getNextModel())
			for (Sprite s : m.getChildren()) {
				Texture t = s.getTexture();
				if (!s.isVisible() || t == null)
					continue;
				if (t instanceof FontTexture && ((FontTexture) t).message != null)
					out.add("\"" + String.join("/", ((FontTexture) t).message) + "\"");
				else if (t.path != null)
					out.add(t.path);
			}
		return out;
	}

	public static Activity started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : Robolectric.buildActivity(classOf(next), next).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent i) {
		try {
			return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Makes exactly these items paid in the billing stand-in (test only; none: unpaid). */
	@SuppressWarnings("unchecked")
	static void pay(String... items) {
		try {
			Field f = KemcoBilling.class.getDeclaredField("entitled");
			f.setAccessible(true);
			Set<String> set = (Set<String>) f.get(null);
			set.clear();
			set.addAll(Arrays.asList(items));
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static ShadowGLSurfaceView gl(ViewController v) {
		return Shadow.extract(v);
	}
}
