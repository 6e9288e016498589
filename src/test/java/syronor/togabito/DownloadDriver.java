package syronor.togabito;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.DownloadServer;

/** Runs DownloadActivity as a user would: its AsyncTasks run on real threads, OK is pressed when it asks. */
public class DownloadDriver {
	public static final File DATA = new File("stubs/download");

	/** Serves stubs/download on 18080 (download.txt's port) and returns the Intent that starts the game. */
	public static Intent downloadAndStart() throws IOException {
		try (DownloadServer s = DownloadServer.start(DownloadServer.PORT, DATA)) {
			return start();
		}
	}

	/** Starts DownloadActivity and waits until it starts the next activity. */
	static Intent start() {
		DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		Intent[] next = { null };
		until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Idles the main looper (pressing OK on the start dialog) until done holds; 30 s at most. */
	static void until(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("DownloadActivity timed out");
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing() && "ダウンロード".equals(String.valueOf(shadowOf(d).getTitle())))
				d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
