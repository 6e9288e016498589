// Stand-in for the publisher's activation library (not served by any registry): it only keeps the
// activity that activation returns to.
package game.kemco.activation;

import android.app.Activity;

public class KemcoContainer {
	private static Activity returnTo;

	public static void setReturnTo(Activity activity) {
		returnTo = activity;
	}

	public static Activity getReturnTo() {
		return returnTo;
	}
}
