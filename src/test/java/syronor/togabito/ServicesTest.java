/*
 * Checks, by driving the game through GameDriver and Robolectric, the jobs that reach past the
 * app: the licence check at entry, buying and restoring paid items, the inquiry mail, the ASCT web
 * page, the market review links, the notice link and the prefs backup agent. Most tests first call
 * title() to start a game on the 8-bit title (no GLOBAL flag) or the drum title (GLOBAL flag 0),
 * then press screen coordinates or drum entries. The helpers below use the driver that title()
 * stores in g. FlagManager, SaveData and NovelGameActivity.hardkeyLock are static, so state is
 * reset before each test and paid items are cleared after it.
 */
package syronor.togabito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupAgentHelper;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import syronor.togabito.model.ExtraModel;
import syronor.togabito.model.MainModel;
import syronor.togabito.model.OptionModel;
import syronor.togabito.model.TitleModel;
import syronor.togabito.object.FlagManager;
import syronor.togabito.object.FlagManager.FlagType;
import syronor.togabito.object.SaveData;

/** The jobs that end at an outside service, each through the app's own path to its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * The exact dialog text that asctFails waits for when the ASCT page can't be reached or
	 * answers with an error.
	 */
	private static final String FAIL = "通信できませんでした。通信状況をご確認ください。";
	/**
	 * Driver of the game the current test started; set by title(), so every helper that reads it
	 * needs title() to have run first.
	 */
	private GameDriver g;

	/**
	 * hardkeyLock and the flags are static and would otherwise carry a lock or a flag from an
	 * earlier test into this one.
	 */
	@Before
	public void reset() {
		FlagManager.clear();
		NovelGameActivity.hardkeyLock = false;
	}

	/**
	 * Several tests call GameDriver.pay with items, so it is called here with none after every
	 * test, and a later test doesn't start with something already paid.
	 */
	@After
	public void unpaid() {
		GameDriver.pay();
	}

	/**
	 * TOGABITO holds the game's own settings and paid state; the store named after the package
	 * holds the uuid that assertMail looks for.
	 */
	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Starts the game with one GLOBAL flag set (-1: none, the 8-bit title, opened by a tap). */
	private TitleModel title(int global) {
		// Written and committed before GameDriver.start so the game reads them at launch; unlike
		// StoryTest.title, no key press is used to get past the opening.
		SharedPreferences.Editor e = prefs("TOGABITO").edit().putBoolean("OPENING", false);
		// Stores a one-entry GLOBAL list (count 1, key 0 set to the flag number, value true);
		// title(0) turns on GLOBAL flag 0, which gives the drum title.
		if (global >= 0)
			e.putInt("GLOBAL_NUM", 1).putInt("GLOBAL_KEY_0", global).putBoolean("GLOBAL_VALUE_0", true);
		e.commit();
		g = GameDriver.start();
		// Waits, with a limit of 200, until the scene is a TitleModel.
		TitleModel t = g.until(TitleModel.class, 200);
		// Only the 8-bit title needs a tap at (480, 600) before its menu takes input; the drum
		// title takes keys at once.
		if (global < 0)
			g.tap(480, 600);
		return t;
	}

	/** Presses an 8-bit menu button twice (select, then confirm). */
	private void twice(float x, float y) {
		g.tap(x, y);
		g.tap(x, y);
	}

	/** Turns the drum by DOWN until the entry (texture) faces front, and confirms. */
	private void drum(String entry) {
		// Checks the front before each turn, so an entry already in front gets no turn, and gives
		// up after 12 turns; the 17 frames let the drum settle before front() reads the alphas
		// again.
		for (int i = 0; i < 12 && !entry.equals(front()); i++) {
			g.key(KeyEvent.KEYCODE_DPAD_DOWN);
			g.frames(17);
		}
		// Confirms whatever faces front, even when the loop ran out without finding the entry; the
		// test's later assertions then fail.
		g.key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/**
	 * The front entry is the most opaque sprite whose texture path is "s" plus two digits plus
	 * "_off"; a null texture becomes the string "null" and never matches, equal alphas keep the
	 * first one met, and no match at all throws a NullPointerException.
	 */
	private String front() {
		Sprite best = null;
		for (Sprite s : g.scene().getChildren())
			if (String.valueOf(s.getTexture() == null ? null : s.getTexture().path).matches("s\\d\\d_off")
					&& (best == null || s.getAlpha() > best.getAlpha()))
				best = s;
		return best.getTexture().path;
	}

	/**
	 * Polls up to 200 times: each try runs the main looper's posted work, returns the supplier's
	 * first non-null value, and otherwise sleeps 50 ms so real threads (the HTTP request) can
	 * progress, about 10 seconds in all.
	 */
	private static <T> T waitFor(Supplier<T> s) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = s.get();
			if (t != null)
				return t;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/**
	 * The looper is idled first so an intent posted to it is recorded; getNextStartedActivity
	 * takes the intent off, so a second call returns the next one.
	 */
	private Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(g.activity).getNextStartedActivity();
	}

	/**
	 * May be null when no dialog was built yet.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Without a licence the auth activity shows the refusal dialog and starts no activity.
	 */
	@Test
	public void entryRefusesLicenceAndStartsNoGame() {
		SyronorAuthActivity a = Robolectric.buildActivity(SyronorAuthActivity.class).setup().get();
		assertEquals("ライセンスを確認できませんでした。", shadowOf(dialog()).getMessage().toString());
		assertTrue(dialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/**
	 * The tap at (300, 480) is the buy button; while the item isn't paid it leaves activate false
	 * and the button shown, and once paid the same tap sets activate, stores it as ACTIVATE and
	 * hides the button.
	 */
	@Test
	public void buyOn8bitTitleIsUnpaidUntilTheItemIsPaid() {
		title(-1);
		g.tap(300, 480);
		g.frames(2);
		assertFalse(SaveData.activate);
		assertTrue(g.shown().contains("8bit_buy_off"));
		GameDriver.pay(Koukoku.ITEM_ACTIVATE);
		g.tap(300, 480);
		g.frames(2);
		assertTrue(SaveData.activate);
		assertTrue(prefs("TOGABITO").getBoolean("ACTIVATE", false));
		assertFalse(g.shown().contains("8bit_buy_off"));
	}

	/**
	 * On the drum title the buy button sits at (850, 40); after paying, entry s10_off runs the
	 * check, which sets activate and episode03 from the paid EXTRA3 but leaves episode01 off
	 * because EXTRA1 wasn't paid.
	 */
	@Test
	public void buyOnDrumTitleAndCheckRestore() {
		title(0);
		g.tap(850, 40);
		g.frames(2);
		assertFalse(SaveData.activate);
		assertTrue(g.shown().contains("buy_off"));
		GameDriver.pay(Koukoku.ITEM_ACTIVATE, Koukoku.ITEM_EXTRA3);
		drum("s10_off");
		g.frames(2);
		assertTrue(SaveData.activate && SaveData.episode03 && !SaveData.episode01);
		assertFalse(g.shown().contains("buy_off"));
	}

	/**
	 * Everything is paid before the game starts, so by the time the title shows, all extras are
	 * active and both the buy button and 8bit_m08_off are gone.
	 */
	@Test
	public void splashRestoreSetsPaidFlags() {
		GameDriver.pay(Koukoku.ITEM_ACTIVATE, Koukoku.ITEM_EXTRA1, Koukoku.ITEM_EXTRA2, Koukoku.ITEM_EXTRA3,
				Koukoku.ITEM_EXTRA4, Koukoku.ITEM_EXTRA5);
		title(-1);
		assertTrue(SaveData.isAllExtraActivated());
		assertFalse(g.shown().contains("8bit_buy_off"));
		assertFalse(g.shown().contains("8bit_m08_off"));
	}

	/**
	 * Pays EXTRA1 with the extras screen already open, then takes the three taps that unlock the
	 * episode; onWindowFocusChanged(true) brings the window back into focus before the four q02
	 * sprites and the quoted label are checked.
	 */
	@Test
	public void paidEpisodeUnlocksInExtras() {
		title(-1);
		twice(600, 310);
		g.until(ExtraModel.class, 100);
		GameDriver.pay(Koukoku.ITEM_EXTRA1);
		g.tap(100, 60);
		g.tap(600, 560);
		g.tap(320, 410);
		assertTrue(SaveData.episode01);
		g.activity.onWindowFocusChanged(true);
		g.frames(2);
		assertEquals(4, g.shown().stream().filter("q02"::equals).count());
		assertTrue(g.shown().contains("\"読む\""));
	}

	/**
	 * Starting the story at (300, 255) sets LOCAL flag 1026 while unpaid; purchase("check") with
	 * ACTIVATE paid clears it once the looper has run.
	 */
	@Test
	public void paidActivationClearsStoryFlag1026() {
		title(-1);
		twice(300, 255);
		g.until(MainModel.class, 100);
		assertTrue(FlagManager.get(FlagType.LOCAL, 1026));
		GameDriver.pay(Koukoku.ITEM_ACTIVATE);
		g.activity.purchase("check");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(FlagManager.get(FlagType.LOCAL, 1026));
	}

	/**
	 * Expects a chooser wrapping a mailto intent whose body holds "togabito" and the uuid; when no
	 * uuid is stored, the body must hold "none" instead.
	 */
	private void assertMail() {
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto", mail.getData().getScheme());
		String uid = prefs(g.activity.getPackageName()).getString("uuid", "none");
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("togabito") && text.contains(uid));
	}

	/**
	 * The second title() starts a new game with GLOBAL flag 0, so the same mail is checked from
	 * the drum entry s09_off.
	 */
	@Test
	public void inquiryComposesMailOnBothTitles() {
		title(-1);
		twice(300, 425);
		assertMail();
		title(0);
		drum("s09_off");
		assertMail();
	}

	/** Answers the ASCT page's address (pointed here by the test JVM's hosts file) with status. */
	private HttpServer asctServer(int status) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		s.createContext("/", x -> {
			// A length of -1 sends the headers with no body.
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/asct/asct.html") ? status : 404, -1);
			x.close();
		});
		s.start();
		return s;
	}

	/**
	 * Returns null while no visible WebView is in the content root, which lets waitFor keep
	 * polling.
	 */
	private WebView webView() {
		ViewGroup content = g.activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof WebView && content.getChildAt(i).getVisibility() == View.VISIBLE)
				return (WebView) content.getChildAt(i);
		return null;
	}

	/**
	 * The tap at (400, 530) opens ASCT and locks hard keys at once; after the failure dialog
	 * appears the lock must be off, and dismissing the dialog keeps a second call from passing on
	 * this showing dialog.
	 */
	private void asctFails() {
		g.tap(400, 530);
		assertTrue(NovelGameActivity.hardkeyLock);
		waitFor(() -> dialog() != null && dialog().isShowing() && FAIL.equals(String.valueOf(shadowOf(dialog()).getMessage())) ? 1 : null);
		assertFalse(NovelGameActivity.hardkeyLock);
		dialog().dismiss();
	}

	/**
	 * The first try has nothing listening on port 80, the second gets 503; stopping in finally
	 * frees the port for later tests.
	 */
	@Test
	public void asctWithoutAnswerOrWithErrorShowsDialogAndUnlocksKeys() throws Exception {
		title(-1);
		asctFails();
		HttpServer s = asctServer(503);
		try {
			asctFails();
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void asctPageOpensAndClosesOnBothTitles() throws Exception {
		HttpServer s = asctServer(200);
		try {
			title(-1);
			g.tap(400, 530);
			WebView w = waitFor(this::webView);
			assertTrue(NovelGameActivity.hardkeyLock);
			ViewGroup content = (ViewGroup) w.getParent();
			// The close button is the sibling added right after the WebView; clicking it must hide
			// the page and release the key lock.
			android.widget.Button close = (android.widget.Button) content.getChildAt(content.indexOfChild(w) + 1);
			assertEquals("閉じる", close.getText().toString());
			close.performClick();
			assertEquals(View.GONE, w.getVisibility());
			assertFalse(NovelGameActivity.hardkeyLock);
			title(0);
			drum("s11_off");
			waitFor(this::webView);
		} finally {
			s.stop(0);
		}
	}

	/**
	 * The review dialog's positive button and the tap at (850, 40) on the options screen both open
	 * the same market page.
	 */
	@Test
	public void reviewDialogAndOptionsOpenTheMarket() {
		title(-1);
		g.activity.reviewDialog();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=syronor.togabito", started().getDataString());
		twice(600, 255);
		g.until(OptionModel.class, 100);
		g.tap(850, 40);
		assertEquals("market://details?id=syronor.togabito", started().getDataString());
	}

	@Test
	public void noticeOpensTheBrowser() {
		title(-1);
		twice(600, 310);
		g.until(ExtraModel.class, 100);
		g.tap(550, 50);
		// Runs the looper so the notice's confirmation dialog exists before its positive button is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString().startsWith("http://"));
	}

	/**
	 * Besides the manifest entry, the test calls attachBaseContext and onCreate by hand, since
	 * nothing attaches the agent here, then reads the framework's private dispatcher, its mHelpers
	 * map and the "prefs" helper's mPrefGroups by reflection; these private names belong to
	 * Android, not to the app.
	 */
	@Test
	public void backupAgentIsRegisteredAndBacksUpTheGamePrefs() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(MyPrefsBackupAgent.class.getName(), app.getPackageManager()
				.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).backupAgentName);
		MyPrefsBackupAgent agent = new MyPrefsBackupAgent();
		Method attach = android.content.ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(agent, app);
		agent.onCreate();
		Method d = BackupAgentHelper.class.getDeclaredMethod("getDispatcher");
		Object dispatcher = d.invoke(agent);
		Field helpers = dispatcher.getClass().getDeclaredField("mHelpers");
		helpers.setAccessible(true);
		Object helper = ((Map<?, ?>) helpers.get(dispatcher)).get("prefs");
		Field groups = helper.getClass().getDeclaredField("mPrefGroups");
		groups.setAccessible(true);
		assertArrayEquals(new String[] { "TOGABITO" }, (String[]) groups.get(helper));
	}
}
