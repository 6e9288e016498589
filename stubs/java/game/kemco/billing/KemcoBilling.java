// Stand-in for the publisher's billing library (not served by any registry). It answers unpaid:
// the entitled set is kept in memory and starts empty (only test code adds to it), a purchase
// request ends in onBillingFailed and a restore in onClose, posted to the main thread.
package game.kemco.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;

public class KemcoBilling {
	public interface SyronorBillingCallback {
		void onBillingSuccess(String itemId);

		void onBillingFailed(String itemId);

		void onBillingStart();

		void onClose();
	}

	private static final HashSet<String> entitled = new HashSet<String>();
	private static SyronorBillingCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public KemcoBilling(Activity activity, int a, int b, boolean c, boolean d) {
	}

	public static void setCallback(SyronorBillingCallback cb) {
		callback = cb;
	}

	public static HashSet<String> getEntitledItem(Context context) {
		return new HashSet<String>(entitled);
	}

	public void requestBilling(final String[] items) {
		handler.post(new Runnable() {
			public void run() {
				callback.onBillingStart();
				for (String item : items)
					callback.onBillingFailed(item);
			}
		});
	}

	public void requestRestore() {
		handler.post(new Runnable() {
			public void run() {
				callback.onClose();
			}
		});
	}

	public void requestRestoreAppStart() {
		requestRestore();
	}
}
