package syronor.togabito;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		g.frames(70);
		assertTrue(g.activity.layout.getChildAt(0) instanceof android.widget.LinearLayout);
		assertTrue(((android.view.ViewGroup) g.activity.layout.getChildAt(0)).getChildAt(0) instanceof VideoView);
		g.key(KeyEvent.KEYCODE_DPAD_CENTER);
		g.until(TitleModel.class, 100);
	}

	@Test
	public void newGlContextReloadsCachedTexturesAndLowMemoryClearsThem() {
		GameDriver g = GameDriver.start();
		g.frames(2);
		Texture logo = Resource.texture("logo_large");
		int before = logo.textureId;
		GameDriver.gl(g.view).loseContext();
		g.frames(2);
		assertNotEquals(before, logo.textureId);
		assertTrue(logo.isActive);
		g.activity.onLowMemory();
		assertNotSame(logo, Resource.texture("logo_large"));
	}
}
