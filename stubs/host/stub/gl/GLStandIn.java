// Stand-in for the device's OpenGL ES 1 renderer, which Robolectric does not have: glGen* hand out
// fresh names, glGetString answers with a plain string, every other call does nothing.
package stub.gl;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class GLStandIn {
	private static final AtomicInteger names = new AtomicInteger();

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11ExtensionPack.class }, (proxy, method, args) -> {
					String name = method.getName();
					if (name.startsWith("glGen") && args != null && args.length == 3 && args[1] instanceof int[]) {
						int[] out = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; i++)
							out[(Integer) args[2] + i] = names.incrementAndGet();
						return null;
					}
					Class<?> type = method.getReturnType();
					if (type == String.class)
						return "GL stand-in";
					if (type == boolean.class)
						return false;
					if (type == int.class)
						return name.equals("glCheckFramebufferStatusOES") ? GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES : 0;
					if (name.equals("hashCode"))
						return System.identityHashCode(proxy);
					if (name.equals("equals"))
						return proxy == args[0];
					return null;
				});
	}
}
