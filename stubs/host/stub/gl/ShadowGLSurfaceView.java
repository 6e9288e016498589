// Stand-in for the GL thread of GLSurfaceView (the device's renderer host): setRenderer starts no
// thread; frame() runs the queued events, then onSurfaceCreated and onSurfaceChanged (960x640) the
// first time, then onDrawFrame, all on the calling thread, and lets the main looper run.
package stub.gl;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	public static final int WIDTH = 960, HEIGHT = 640;
	private GLSurfaceView.Renderer renderer;
	private final List<Runnable> events = new ArrayList<Runnable>();
	private GL10 gl;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	@Implementation
	protected synchronized void queueEvent(Runnable r) {
		events.add(r);
	}

	@Implementation
	protected void onResume() {
	}

	@Implementation
	protected void onPause() {
	}

	@Implementation
	protected void requestRender() {
	}

	/** A new GL context, as after the device lost the old one. */
	public void loseContext() {
		gl = null;
	}

	public void frame() {
		List<Runnable> run;
		synchronized (this) {
			run = new ArrayList<Runnable>(events);
			events.clear();
		}
		if (gl == null) {
			gl = GLStandIn.create();
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
		}
		for (Runnable r : run)
			r.run();
		renderer.onDrawFrame(gl);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void frames(GLSurfaceView view, int count) {
		ShadowGLSurfaceView shadow = Shadow.extract(view);
		for (int i = 0; i < count; i++)
			shadow.frame();
	}
}
