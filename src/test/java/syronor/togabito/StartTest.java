/*
 * Checks startup and the GL lifecycle: splash, opening video and title in order, the
 * uncaught-error handler chain through each entry activity, and textures reloaded after a lost GL
 * context or low memory. Its third test reuses StoryTest's helpers to reach the title and the
 * story.
 */
package syronor.togabito;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.VideoView;

import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syronor.togabito.model.MainModel;
import syronor.togabito.model.SplashModel;
import syronor.togabito.model.TitleModel;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashThenOpeningVideoThenTitle() {
		GameDriver g = GameDriver.start();
		g.frames(2);
		assertTrue(g.scene() instanceof SplashModel);
		assertTrue(g.shown().contains("logo_large"));
		// After 70 frames the layout's first child is a LinearLayout holding the VideoView of the
		// opening; the centre key passes it.
		g.frames(70);
		assertTrue(g.activity.layout.getChildAt(0) instanceof android.widget.LinearLayout);
		assertTrue(((android.view.ViewGroup) g.activity.layout.getChildAt(0)).getChildAt(0) instanceof VideoView);
		g.key(KeyEvent.KEYCODE_DPAD_CENTER);
		g.until(TitleModel.class, 100);
	}

	/** Each visible sprite's texture with the GL id it has now. */
	private static Map<Texture, Integer> ids(GameDriver g) {
		// Keyed by identity so two Texture objects count separately even if they compare equal;
		// walking getNextModel also covers scenes layered over the current one.
		Map<Texture, Integer> ids = new IdentityHashMap<Texture, Integer>();
		for (ModelBase m = g.scene(); m != null; m = m.getNextModel())
			for (Sprite s : m.getChildren())
				if (s.isVisible() && s.getTexture() != null)
					ids.put(s.getTexture(), s.getTexture().textureId);
		// An empty map would make assertReloaded pass with nothing checked.
		assertFalse(ids.isEmpty());
		return ids;
	}

	/** A new GL context: after its frames no visible texture keeps its old id. */
	private static void assertReloaded(GameDriver g) {
		Map<Texture, Integer> old = ids(g);
		GameDriver.gl(g.view).loseContext();
		g.frames(2);
		// The cast selects the (String, long, long) form of assertNotEquals; the path names the
		// texture that kept its old id.
		old.forEach((t, id) -> assertNotEquals(t.path, (long) id, t.textureId));
	}

	@Test
	public void uncaughtErrorsGoOnToTheHandlerSetBefore() {
		Throwable[] got = { null };
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before the three entry points are built, so any handler they install must pass
		// errors on to this one.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> got[0] = e);
		try {
			Robolectric.buildActivity(SyronorAuthActivity.class).setup();
			Robolectric.buildActivity(DownloadActivity.class).create();
			GameDriver.start();
			RuntimeException e = new RuntimeException("uncaught");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			assertSame(e, got[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void newGlContextReloadsEveryTextureInUseAndLowMemoryClearsTheCaches() {
		GameDriver g = StoryTest.title();
		assertReloaded(g);
		// After onLowMemory the same name must load a new Texture, which shows the cache was
		// emptied, while textures in use must still reload.
		Texture cached = Resource.texture("logo_large");
		g.activity.onLowMemory();
		assertNotSame(cached, Resource.texture("logo_large"));
		assertReloaded(g);
		StoryTest.pressStart(g);
		g.until(MainModel.class, 60);
		StoryTest.waitText(g);
		assertReloaded(g);
		g.activity.onLowMemory();
		assertReloaded(g);
	}
}
