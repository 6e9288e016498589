/*
 * Drives the game from the title through each menu screen with GameDriver and checks what is
 * shown, focus positions, model offsets and SaveData values. title writes the opening-video switch
 * and a list of global flags into the TOGABITO preferences before starting, so each test picks
 * which title variant and entries appear. fresh clears FlagManager before every test and unpaid
 * empties the paid items after it. find, tapOn and dialog search visible sprites along the scene's
 * chain of next models, and open turns the title drum by keys until the wanted entry faces front.
 */
package syronor.togabito;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import game.kemco.billing.KemcoBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syronor.togabito.model.*;
import syronor.togabito.object.Dialog;
import syronor.togabito.object.FlagManager;
import syronor.togabito.object.SaveData;

/** Each menu screen as a user reaches it from the title, by taps and keys. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Before
	public void fresh() {
		FlagManager.clear();
	}

	@After
	public void unpaid() {
		GameDriver.pay();
	}

	/** Starts with the given global flags stored and the opening video off, up to the title. */
	static GameDriver title(int... globals) {
		// GLOBAL_NUM counts the pairs; index i stores GLOBAL_KEY_i with GLOBAL_VALUE_i true, so
		// title(0, 2) stores keys 0 and 2 at indexes 0 and 1.
		SharedPreferences.Editor e = prefs().edit().putBoolean("OPENING", false).putInt("GLOBAL_NUM", globals.length);
		for (int i = 0; i < globals.length; i++)
			e.putInt("GLOBAL_KEY_" + i, globals[i]).putBoolean("GLOBAL_VALUE_" + i, true);
		// commit writes synchronously, so the values are in place before the activity starts and
		// reads them.
		e.commit();
		GameDriver g = GameDriver.start();
		g.until(TitleModel.class, 200);
		return g;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("TOGABITO", 0);
	}

	/** The visible sprite showing texture (or text containing) name, in the scene's chain. */
	static Sprite find(GameDriver g, String name) {
		for (ModelBase m = g.scene(); m != null; m = m.getNextModel())
			for (Sprite s : m.getChildren()) {
				Texture t = s.getTexture();
				// Matches the exact texture path, or any substring of a text texture's lines
				// joined by /, which is how DATA7/NO DATA spans two lines.
				if (s.isVisible() && t != null && (name.equals(t.path) || t instanceof FontTexture
						&& ((FontTexture) t).message != null && String.join("/", ((FontTexture) t).message).contains(name)))
					return s;
			}
		return null;
	}

	static void tapOn(GameDriver g, String name) {
		Sprite s = find(g, name);
		assertNotNull(name + " in " + g.shown(), s);
		// Sprite coordinates are relative to their model, so the model's offset is added; +5 lands
		// just inside the top-left corner.
		g.tap((float) (s.x + s.parent.modelX + 5), (float) (s.y + s.parent.modelY + 5));
	}

	static Dialog dialog(GameDriver g) {
		// Returns the first Dialog along the chain, or null when none is open.
		for (ModelBase m = g.scene(); m != null; m = m.getNextModel())
			for (Sprite s : m.getChildren())
				if (s instanceof Dialog)
					return (Dialog) s;
		return null;
	}

	/** The in-game menu's title button, answered yes. */
	static void menuToTitle(GameDriver g) {
		g.key(KEYCODE_MENU);
		g.frames(10);
		tapOn(g, "b09_off");
		yes(g);
		g.until(TitleModel.class, 60);
	}

	static void yes(GameDriver g) {
		assertNotNull(dialog(g));
		tapOn(g, "dialog_yes_off");
	}

	/** The drum entry facing front: the s.._off sprite with the highest alpha. */
	static Sprite front(GameDriver g) {
		Sprite best = null;
		// Looks only at the current scene's own children; the entry with the greatest alpha counts
		// as facing front.
		for (Sprite s : g.scene().getChildren())
			if (s.getTexture() != null && String.valueOf(s.getTexture().path).matches("s\\d\\d_off")
					&& (best == null || s.getAlpha() > best.getAlpha()))
				best = s;
		return best;
	}

	/** Turns the drum by DOWN (UP for START) until entry faces front and opens it with CENTER. */
	static <T extends ModelBase> T open(GameDriver g, String entry, Class<T> type) {
		// At most 12 turns; 17 frames after each key let the drum settle before front is read
		// again. Only s01_off is reached by UP.
		for (int i = 0; i < 12 && !front(g).getTexture().path.equals(entry); i++) {
			g.key(entry.equals("s01_off") ? KEYCODE_DPAD_UP : KEYCODE_DPAD_DOWN);
			g.frames(17);
		}
		g.key(KEYCODE_DPAD_CENTER);
		return g.until(type, 60);
	}

	@Test
	public void titleVariants() throws Exception {
		GameDriver g = title();
		assertTrue(g.shown().contains("8bit_title"));
		g.tap(480, 400); // the first release builds the 8-bit menu
		g.key(KEYCODE_DPAD_DOWN);
		g.frames(2);
		assertTrue(g.shown().toString(), g.shown().contains("8bit_m01_on"));
		g.key(KEYCODE_DPAD_DOWN);
		assertTrue(g.shown().contains("8bit_m02_on"));
		g.key(KEYCODE_BACK);
		tapOn(g, "dialog_no_off");
		g.key(KEYCODE_DPAD_CENTER); // again on the highlighted entry
		// With no global flags, the 8-bit menu opens the save/load screen with its saveload field
		// false.
		assertFalse((Boolean) field(g.until(SaveLoadModel.class, 60), "saveload"));

		FlagManager.clear();
		// With global flag 0 stored, the drum title appears with s02_off in front, and one DOWN
		// brings s04_off.
		g = title(0);
		assertTrue(g.shown().contains("title_back"));
		assertEquals("s02_off", front(g).getTexture().path);
		g.key(KEYCODE_DPAD_DOWN);
		g.frames(17);
		assertEquals("s04_off", front(g).getTexture().path);
		g.key(KEYCODE_DPAD_UP);
		g.frames(17);
		assertEquals("s02_off", front(g).getTexture().path);
		g.fling(480, 500, 0, -300);
		g.frames(20);
		assertNotEquals("s02_off", front(g).getTexture().path);
		// After the fling the new front entry rests exactly at y 480.
		assertEquals(480, front(g).y, 1e-6); // snapped
		tapOn(g, "b17_off");
		tapOn(g, "dialog_no_off");
		assertNull(dialog(g));
		g.key(KEYCODE_DPAD_LEFT); // focus on the end button
		// The focus frame f03 moves to x 10, and CENTER there opens the end dialog.
		assertEquals(10, find(g, "f03").x, 0);
		g.key(KEYCODE_DPAD_CENTER);
		assertNotNull(dialog(g));

		// Global flag 1 gives the title_02 variant, where a tap at 240, 280 opens save/load.
		g = title(1);
		assertTrue(g.shown().contains("title_02"));
		g.tap(240, 280);
		g.until(SaveLoadModel.class, 60);
	}

	static <T extends ModelBase> T leaf(GameDriver g, Class<T> type) {
		for (ModelBase m = g.scene(); m != null; m = m.getNextModel())
			if (type.isInstance(m))
				return type.cast(m);
		return null;
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Background, busts and faces shown. */
	static List<String> stage(GameDriver g) {
		List<String> out = new ArrayList<String>();
		for (String s : g.shown())
			if (s.matches("(back|chr)_.*"))
				out.add(s);
		return out;
	}

	static void keys(GameDriver g, int... codes) {
		for (int c : codes)
			g.key(c);
	}

	/** Runs frames until the story waits for no timer. */
	static void settle(GameDriver g) throws Exception {
		MainModel m = leaf(g, MainModel.class);
		for (int i = 0; i < 90 && (Integer) field(m, "waiting") > 0; i++)
			g.frames(1);
	}

	/** Taps through n messages of the story. */
	static void read(GameDriver g, int n) {
		for (int i = 0; i < n; i++) {
			g.tap(480, 300);
			g.tap(480, 300);
			g.frames(25);
		}
	}

	@Test
	public void inGameMenu() throws Exception {
		GameDriver g = title(0, 2);
		open(g, "s01_off", MainModel.class);
		// MenuUI lies in the chain behind MainModel; its modelY is 500 while the button row is
		// shown and 660 while hidden.
		MenuUI menu = leaf(g, MenuUI.class);
		read(g, 1);
		settle(g);
		tapOn(g, "x03_off");
		g.frames(10);
		assertEquals(500, menu.modelY);
		g.tap(480, 200); // outside the row
		g.frames(10);
		assertEquals(660, menu.modelY);
		g.key(KEYCODE_MENU);
		g.frames(10);
		assertEquals(500, menu.modelY);
		g.key(KEYCODE_DPAD_RIGHT); // focus frame on the rule button
		// The focus frame lines up with the rule button's x.
		assertEquals(find(g, "b04_off").x, find(g, "f03").x, 0);
		g.key(KEYCODE_DPAD_CENTER);
		g.until(HelpModel.class, 60);
		g.key(KEYCODE_BACK);
		g.until(MainModel.class, 60);
		// Help, save, load and options each open their screen and BACK returns to the story; the
		// options screen shows no initialise button outside the title.
		String[] buttons = { "b05_off", "b06_off", "b07_off", "b08_off" };
		Class<?>[] screens = { HelpModel.class, SaveLoadModel.class, SaveLoadModel.class, OptionModel.class };
		for (int i = 0; i < 4; i++) {
			g.key(KEYCODE_MENU);
			g.frames(10);
			tapOn(g, buttons[i]);
			g.frames(35);
			assertEquals(screens[i], g.scene().getClass());
			if (i == 3)
				assertNull(find(g, "b12_off")); // no initialise outside the title
			g.key(KEYCODE_BACK);
			g.until(MainModel.class, 60);
		}
		menuToTitle(g);
	}

	@Test
	public void saveAndLoad() throws Exception {
		GameDriver g = title(0);
		MainModel main = open(g, "s01_off", MainModel.class);
		read(g, 3);
		// Index and stage are taken before saving to compare after loading.
		int saved = (Integer) field(main, "index");
		List<String> stage = stage(g);
		// Joined into one string so a single assert covers music, colours and name.
		String state = SaveData.bgm + SaveData.bgColor + SaveData.mesColor + SaveData.mesName;
		g.key(KEYCODE_MENU);
		g.frames(10);
		tapOn(g, "b06_off");
		g.until(SaveLoadModel.class, 60);
		tapOn(g, "DATA1");
		yes(g);
		g.frames(2);
		assertNotNull(find(g, "DATA1:プロローグ"));
		// Slot DATA1 is index 0 for SaveData.getSavedTime, shown as date and time.
		assertNotNull(find(g, DateUtils.formatDateTime(g.activity, SaveData.getSavedTime(0),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
		// A left fling turns to the next page, starting at DATA7; DOWN then two RIGHTs go past the
		// right column onto the page with DATA13.
		g.fling(700, 300, -300, 0);
		g.frames(8);
		assertNotNull(find(g, "DATA7/NO DATA"));
		keys(g, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT); // past the right column
		g.frames(8);
		assertNotNull(find(g, "DATA13/"));
		// A page marker jumps straight to its page, the fifth showing DATA30.
		g.tap(690, 580); // the fifth page marker
		g.frames(2);
		assertNotNull(find(g, "DATA30/"));
		g.key(KEYCODE_BACK);
		g.until(MainModel.class, 60);
		menuToTitle(g);
		g.key(KEYCODE_DPAD_CENTER); // CONTINUE faces front
		g.until(SaveLoadModel.class, 60);
		tapOn(g, "DATA2");
		// An empty slot on the load screen opens no dialog.
		assertNull(dialog(g)); // never saved
		tapOn(g, "DATA1");
		yes(g);
		main = g.until(MainModel.class, 60);
		assertEquals(saved, field(main, "index"));
		assertEquals(stage, stage(g));
		assertEquals(state, SaveData.bgm + SaveData.bgColor + SaveData.mesColor + SaveData.mesName);
		// The loaded stage must hold the character's bust, and the name text is shown.
		assertTrue(stage.contains("chr_mikoto"));
		assertTrue(g.shown().contains("\"みこと\"")); // the name
	}

	@Test
	public void options() throws Exception {
		GameDriver g = title(0);
		open(g, "s05_off", OptionModel.class);
		assertNotNull(find(g, NovelGameActivity.getVersionString()));
		// The rightmost text speed cell sets messageSpeed 0; LEFT with the bar focused raises it
		// to 1.
		g.tap(375, 150); // text speed, rightmost cell
		assertEquals(0, SaveData.messageSpeed);
		g.fling(80, 250, 250, 60); // drag along the auto speed bar over the third cell, lifted off it
		assertEquals(3, SaveData.autoSpeed);
		g.key(KEYCODE_DPAD_DOWN); // focus on the text speed bar
		g.key(KEYCODE_DPAD_LEFT);
		g.frames(1);
		assertEquals(1, SaveData.messageSpeed);
		g.key(KEYCODE_DPAD_DOWN);
		g.key(KEYCODE_DPAD_DOWN);
		g.key(KEYCODE_DPAD_RIGHT);
		g.frames(1);
		assertEquals(5, SaveData.bgmVolume);
		g.tap(800, 330); // button-hide toggle
		assertTrue(SaveData.buttonHide);
		g.key(KEYCODE_BACK);
		g.until(TitleModel.class, 60);
		// Set only in memory: after the restart 1 is read back, showing the options were stored on
		// leaving.
		SaveData.messageSpeed = 4;
		g = title(0); // restart
		assertEquals(1, SaveData.messageSpeed);
		assertTrue(SaveData.buttonHide);
		open(g, "s05_off", OptionModel.class);
		tapOn(g, "b12_off");
		yes(g);
		g.until(TitleModel.class, 60);
		// Initialise resets messageSpeed to 2 and brings back the 8-bit title seen with no global
		// flags.
		assertEquals(2, SaveData.messageSpeed);
		assertTrue(g.shown().contains("8bit_title"));
	}

	@Test
	public void helpAndRules() throws Exception {
		GameDriver g = title(0, 2);
		open(g, "s04_off", HelpModel.class);
		assertNotNull(find(g, "履歴と非表示"));
		keys(g, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER); // tab, topic 1, topic 2
		g.frames(2);
		Sprite thumb = find(g, "x04_off");
		tapOn(g, "x04_off");
		// Each tap on the thumbnail toggles its scale between 1 and 0.4.
		assertEquals(1, thumb.scaleValueX, 0);
		tapOn(g, "x04_off");
		assertEquals(0.4, thumb.scaleValueX, 1e-6);
		assertNotNull(find(g, "右キーでオート")); // past #F0, flag 0 set
		assertNull(find(g, "画像"));
		g.key(KEYCODE_DPAD_RIGHT);
		g.frames(2);
		assertNotNull(find(g, "下へフリック"));
		tapOn(g, "b15_r_off"); // wraps to the first topic
		g.frames(2);
		assertNotNull(find(g, "表示途中のタップ"));
		g.key(KEYCODE_DPAD_LEFT);
		g.frames(2);
		assertNotNull(find(g, "下へフリック"));
		g.key(KEYCODE_BACK);
		// The first BACK closes the open topic but stays in HelpModel; b13_on then switches to the
		// rules tab.
		assertNull(find(g, "下へフリック"));
		assertTrue(g.scene() instanceof HelpModel);
		tapOn(g, "b13_on");
		assertNotNull(find(g, "扉の選択"));
		// Topics under #F1 stay hidden while flag 1 is unset.
		assertNull(find(g, "終わりの後で")); // #F1 topic, flag 1 unset
		keys(g, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER); // 咎人とは
		g.frames(2);
		assertNotNull(find(g, "罪を背負った"));
		assertNull(find(g, "その罪は"));
		// One BACK closes the topic, the next leaves help for the title.
		g.key(KEYCODE_BACK);
		g.key(KEYCODE_BACK);
		g.until(TitleModel.class, 60);
	}

	/** The event picture lying at x 0 in the gallery. */
	private static String onScreen(GameDriver g) {
		// The picture in view is the one at x 0.
		for (Sprite s : g.scene().getChildren())
			if (s.x == 0 && s.getTexture() != null && String.valueOf(s.getTexture().path).startsWith("event_"))
				return s.getTexture().path;
		return null;
	}

	@Test
	public void gallery() throws Exception {
		// These globals put event_01, event_03 and event_05 in the gallery; a tap at 900, RIGHT or
		// a left fling goes forward, a tap at 40, LEFT or a right fling goes back, wrapping at
		// both ends.
		GameDriver g = title(0, 52, 54, 56);
		open(g, "s08_off", GalleryModel.class);
		assertEquals("event_01", onScreen(g));
		String[] pages = { "event_03", "event_05", "event_01", "event_05", "event_03", "event_01" };
		Runnable[] turns = { () -> g.tap(900, 580), () -> g.key(KEYCODE_DPAD_RIGHT), () -> g.fling(700, 300, -300, 0),
				() -> g.tap(40, 580), () -> g.key(KEYCODE_DPAD_LEFT), () -> g.fling(300, 300, 300, 0) };
		for (int i = 0; i < turns.length; i++) {
			turns[i].run();
			g.frames(10);
			assertEquals(pages[i], onScreen(g));
		}
		Sprite back = find(g, "b01_off");
		// A middle tap slides the back button above the screen; a second tap puts it back at y 20.
		g.tap(480, 300);
		g.frames(5);
		assertTrue(back.y < 0);
		g.tap(480, 300);
		assertEquals(20, back.y, 0);
		g.key(KEYCODE_BACK);
		g.until(TitleModel.class, 60);
	}

	@Test
	public void endingList() throws Exception {
		// With global 10 only No.01 is listed; the loop taps through that ending, at most 12
		// times, until the list returns.
		GameDriver g = title(0, 10);
		open(g, "s07_off", EndingListModel.class);
		assertNull(find(g, "No.02"));
		tapOn(g, "No.01");
		g.until(MainModel.class, 60);
		for (int i = 0; i < 12 && !(g.scene() instanceof EndingListModel); i++) {
			g.tap(480, 300);
			g.frames(15);
		}
		g.until(EndingListModel.class, 60);
	}

	@Test
	public void extras() throws Exception {
		// Only the first item is paid, so the purchase of the second reaches the billing callback,
		// which records it as failed and leaves episode02 unset.
		GameDriver.pay("kemcoit00360001");
		GameDriver g = title(0);
		open(g, "s06_off", ExtraModel.class);
		final List<String> billed = new ArrayList<String>();
		KemcoBilling.setCallback(new KemcoBilling.SyronorBillingCallback() {
			public void onBillingSuccess(String id) {}
			public void onBillingFailed(String id) { billed.add(id); }
			public void onBillingStart() {}
			public void onClose() {}
		});
		tapOn(g, "断片集・戦慄");
		assertNotNull(find(g, "購入"));
		g.tap(600, 540);
		yes(g);
		g.frames(2);
		assertEquals(Arrays.asList("kemcoit00360002"), billed);
		assertFalse(SaveData.episode02);
		tapOn(g, "断片集・旋律");
		assertNotNull(find(g, "読む"));
		g.tap(600, 540);
		MainModel m = g.until(MainModel.class, 160);
		// Reading the paid episode starts the story on the unlock_01 script.
		assertEquals("unlock_01", ((Script) field(m, "script")).getPath());
	}
}
