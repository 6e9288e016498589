/*
 * Tests DownloadActivity end to end under Robolectric against a local DownloadServer, checking the
 * files written into the app's files directory, the stored preferences, the progress dialogs and
 * the server's request log. Helpers seed the files directory from stubs/download, read files back
 * as bytes and build one-entry zips. error seeds every file but one, runs the activity until its
 * error dialog appears and returns that dialog's message after recreating the activity.
 */
package syronor.togabito;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stub.server.DownloadServer.PORT;
import static syronor.togabito.DownloadDriver.DATA;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.server.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firstDownloadStartsGameAndLaterStartSkipsIt() throws IOException {
		// The first run fetches every file and then hands over to NovelGameActivity.
		assertEquals(NovelGameActivity.class.getName(), DownloadDriver.downloadAndStart().getComponent().getClassName());
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences(DownloadActivity.SAVE_NAME, 0);
		// The stored path is the files directory with a trailing slash; IS_EXTERNAL is read with
		// default true, so false proves it was written.
		assertEquals(files() + "/", p.getString(DownloadActivity.FILE_PATH, null));
		assertFalse(p.getBoolean(DownloadActivity.IS_EXTERNAL, true));
		for (File f : DATA.listFiles())
			assertArrayEquals(f.getName(), bytes(f), bytes(new File(files(), f.getName())));
		// temp holds a partial download and must be gone after success.
		assertFalse(new File(files(), "temp").exists());
		// One progress dialog a file.
		assertEquals(12, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
				&& String.valueOf(shadowOf((ProgressDialog) d).getMessage()).endsWith("/12)")).count());
		// A second start with every file present: the empty log shows no request is made at all.
		try (DownloadServer s = DownloadServer.start(PORT, DATA)) {
			assertEquals(NovelGameActivity.class.getName(), DownloadDriver.start().getComponent().getClassName());
			assertEquals("[]", s.log.toString());
		}
	}

	@Test
	public void notFoundAndBrokenFileEndInErrorDialog() throws IOException {
		File served = tmp.newFolder();
		// An empty served folder gives the not-found message in the error dialog.
		assertTrue(error(served).contains("見つかりません"));
		// 100 zero bytes served as bgm_01.ogg are reported as broken, and neither that file nor
		// temp is kept.
		Files.write(new File(served, "bgm_01.ogg").toPath(), new byte[100]);
		assertTrue(error(served).contains("bgm_01.oggが壊れています"));
		assertFalse(new File(files(), "bgm_01.ogg").exists());
		assertFalse(new File(files(), "temp").exists());
	}

	@Test
	public void partialTempIsResumedWithRange() throws IOException {
		seedAllBut("bgm_01.ogg");
		byte[] whole = bytes(new File(DATA, "bgm_01.ogg"));
		// With the first 2000 bytes left in temp, the log shows a HEAD, then a GET whose range
		// starts at 2000 answered 206, and the joined file equals the whole.
		Files.write(new File(files(), "temp").toPath(), Arrays.copyOf(whole, 2000));
		try (DownloadServer s = DownloadServer.start(PORT, DATA)) {
			assertNotNull(DownloadDriver.start());
			assertEquals("[HEAD bgm_01.ogg - 200, GET bgm_01.ogg bytes=2000-" + whole.length + " 206]", s.log.toString());
		}
		assertArrayEquals(whole, bytes(new File(files(), "bgm_01.ogg")));
		assertFalse(new File(files(), "temp").exists());

		// A server that ignores the range sends the whole file with 200: the partial data is dropped.
		new File(files(), "bgm_01.ogg").delete();
		Files.write(new File(files(), "temp").toPath(), Arrays.copyOf(whole, 2000));
		try (DownloadServer s = DownloadServer.start(PORT, DATA)) {
			// ignoreRange makes the server answer 200 with the whole file; the result must still
			// equal it byte for byte, so the 2000 kept bytes must be dropped, not prepended.
			s.ignoreRange = true;
			assertNotNull(DownloadDriver.start());
		}
		assertArrayEquals(whole, bytes(new File(files(), "bgm_01.ogg")));
	}

	@Test
	public void unzipKeepsEntriesInTheZipsFolder() throws IOException {
		// Built without setup, so unzip is called directly and no download starts.
		DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).get();
		File dir = tmp.getRoot();
		// data.zip unpacks into a folder named data beside it, keeping the entry's own path.
		a.unzip(zip(new File(dir, "data.zip"), "a/b.txt"));
		assertEquals("a/b.txt", new String(bytes(new File(dir, "data/a/b.txt"))));
		// An entry leading out of the folder with .. throws ZipException and leaves no file
		// outside.
		assertThrows(ZipException.class, () -> a.unzip(zip(new File(dir, "bad.zip"), "../evil.txt")));
		assertFalse(new File(dir, "evil.txt").exists());
	}

	/** With all files but bgm_01.ogg in place, downloads from served; returns the error dialog's text. */
	private String error(File served) throws IOException {
		seedAllBut("bgm_01.ogg");
		try (DownloadServer s = DownloadServer.start(PORT, served)) {
			ActivityController<DownloadActivity> c = Robolectric.buildActivity(DownloadActivity.class).setup();
			DownloadActivity a = c.get();
			// Waits until the error dialog fragment exists, then checks that no activity was
			// started.
			DownloadDriver.until(() -> a.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DownloadActivity.ShowDialog);
			assertNull(shadowOf(a).getNextStartedActivity());
			// the dialog is made again after a rotation
			FragmentManager fm = c.recreate().get().getSupportFragmentManager();
			return String.valueOf(shadowOf((AlertDialog) ((DialogFragment) fm.findFragmentByTag("dialog")).getDialog()).getMessage());
		}
	}

	private static File files() {
		return RuntimeEnvironment.getApplication().getFilesDir();
	}

	/**
	 * REPLACE_EXISTING because error runs twice in one test over the same files directory.
	 */
	private static void seedAllBut(String name) throws IOException {
		for (File f : DATA.listFiles())
			if (!f.getName().equals(name))
				Files.copy(f.toPath(), new File(files(), f.getName()).toPath(), REPLACE_EXISTING);
	}

	private static byte[] bytes(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	private static File zip(File f, String entry) throws IOException {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			z.putNextEntry(new ZipEntry(entry));
			// Each entry's content is its own name, which the unzip test reads back.
			z.write(entry.getBytes());
		}
		return f;
	}
}
