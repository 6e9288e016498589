/*
 * Plays the story through GameDriver from the title, with static helpers that StartTest and
 * StoryRulesTest also use to reach the title or a running story. A text sprite shows up in
 * g.shown() as its text in double quotes, and text() joins those into the message as it now reads.
 * Most steps tap at (480, 600) or press keys, then wait a few frames, and check sprite names.
 */
package syronor.togabito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import syronor.togabito.model.*;
import syronor.togabito.object.FlagManager;

/** The story's jobs, played from the title's START on chapter_00 and its neighbours. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
	/**
	 * Unlike ServicesTest.title, no prefs are written; after 72 frames the centre key gets past
	 * the opening video.
	 */
	public static GameDriver title() {
		FlagManager.clear();
		GameDriver g = GameDriver.start();
		g.frames(72);
		g.key(KeyEvent.KEYCODE_DPAD_CENTER);
		g.until(TitleModel.class, 100);
		return g;
	}

	/** START on the 8-bit title: a tap opens its menu, the first tap on START picks it, the second starts. */
	static void pressStart(GameDriver g) {
		// Taps at (480, 400) up to 9 times, until the START button 8bit_m01_off is shown.
		for (int i = 0; i < 9 && !g.shown().contains("8bit_m01_off"); i++)
			g.tap(480, 400);
		g.tap(230, 240);
		g.tap(230, 240);
	}

	static GameDriver newGame() {
		GameDriver g = title();
		pressStart(g);
		g.until(MainModel.class, 60);
		waitText(g);
		return g;
	}

	/** The message's characters now shown. */
	static String text(GameDriver g) {
		// Joins the quoted entries in the order shown, without the quotes: "\"ab\"" and "\"c\""
		// give "abc". The result is empty while no message is shown.
		return g.shown().stream().filter(s -> s.startsWith("\""))
				.map(s -> s.substring(1, s.length() - 1)).collect(Collectors.joining());
	}

	static void waitText(GameDriver g) {
		// Waits up to 120 frames for any message text.
		for (int i = 0; i < 120 && text(g).isEmpty(); i++)
			g.frames(1);
	}

	/** Taps until the message starts with the given text (a tap completes, the next advances). */
	static void tapTo(GameDriver g, String start) {
		// At most 40 taps; the assertion message is the text actually reached.
		for (int i = 0; i < 40 && !text(g).startsWith(start); i++) {
			g.tap(480, 600);
			g.frames(3);
			waitText(g);
		}
		assertTrue(text(g), text(g).startsWith(start));
	}

	static void toChoice(GameDriver g) {
		// Stops as soon as a choice label is shown, after at most 40 taps.
		for (int i = 0; i < 40 && !g.shown().contains("\"引き返す\""); i++) {
			g.tap(480, 600);
			g.frames(3);
		}
		assertTrue(g.shown().contains("select_bar_off"));
	}

	/**
	 * A new message types itself out; the first tap completes it, the second moves on, and later
	 * lines change the speaker, the characters and the background.
	 */
	@Test
	public void messagesTypeOutAndTapsCompleteThenAdvance() {
		GameDriver g = newGame();
		assertTrue(g.shown().contains("back_01"));
		int n = text(g).length();
		g.frames(10); // speed 2: one character per two frames
		// Allows one character either way, depending on where in the two-frame step the count
		// began.
		assertEquals(n + 5, text(g).length(), 1);
		g.tap(480, 600);
		g.frames(1);
		assertEquals("目を覚ますと、見知らぬ部屋にいた。", text(g));
		g.tap(480, 600);
		g.frames(5);
		List<String> s = g.shown();
		assertTrue(text(g), "みこと「ここ、どこ……？」".startsWith(text(g)));
		assertTrue(s.toString(), s.containsAll(List.of("\"みこと\"", "x07", "chr_mikoto", "chr_face_mikoto_a")));
		tapTo(g, "蓮「落ち着け");
		assertTrue(g.shown().containsAll(List.of("chr_mikoto", "chr_ren")));
		tapTo(g, "壁一面");
		s = g.shown();
		assertTrue(s.contains("event_01") && !s.contains("back_01") && !s.contains("chr_ren") && !s.contains("x07"));
	}

	/**
	 * On unread text the first RIGHT turns auto on and the second can't turn skip on; after the
	 * bad end and the chapter select the text is read, so RIGHT twice reaches skip and each LEFT
	 * steps back one state; skip then stops at the first unread line.
	 */
	@Test
	public void autoAndSkipOnlyOverReadTextAndLeftStepsBack() {
		GameDriver g = newGame();
		g.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		g.key(KeyEvent.KEYCODE_DPAD_RIGHT); // unread: no skip
		assertTrue(g.shown().containsAll(List.of("x04_on", "x05_not")));
		for (int i = 0; i < 150 && !text(g).startsWith("みこと"); i++)
			g.frames(1);
		assertTrue(g.shown().toString(), text(g).startsWith("みこと"));
		g.key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(g.shown().contains("x04_off"));
		toChoice(g);
		g.tap(480, 300); // 引き返す -> bad end -> title
		tapTo(g, "BAD END");
		g.tap(480, 600);
		g.until(TitleModel.class, 90);
		g.key(KeyEvent.KEYCODE_DPAD_UP); // the drum turns from CONTINUE to START
		g.frames(20);
		g.key(KeyEvent.KEYCODE_DPAD_CENTER); // now to the chapter select
		g.until(StartModel.class, 60);
		g.tap(340, 300);
		g.until(MainModel.class, 200);
		waitText(g);
		g.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		g.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(g.shown().contains("x05_on"));
		g.key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(g.shown().containsAll(List.of("x04_on", "x05_off")));
		g.key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(g.shown().containsAll(List.of("x04_off", "x05_off")));
		g.tap(830, 560); // skip button: read text flies by up to the choice
		for (int i = 0; i < 200 && !g.shown().contains("select_bar_off"); i++) {
			g.frames(1);
			if (g.shown().contains("x05_not")) { // #Random took the branch not read before
				tapTo(g, "どうする");
				g.tap(480, 600);
			}
		}
		assertTrue(g.shown().contains("select_bar_off"));
		g.tap(480, 150); // 扉を開ける: unread
		g.frames(40);
		g.tap(830, 560);
		g.frames(60);
		assertEquals("鍵は鍵穴に吸い込まれて消えた。", text(g));
		assertTrue(g.shown().contains("x05_not"));
	}

	/**
	 * A fling down or DOWN hides the message window until a tap, a fling up opens the backlog with
	 * names in their colour, keys and the tab's drag scroll it, and a side strip closes it.
	 */
	@Test
	public void flingDownHidesFlingUpOpensBacklogWithNamesInColour() {
		GameDriver g = newGame();
		tapTo(g, "壁一面");
		g.fling(480, 150, 0, 300);
		assertTrue(text(g).isEmpty() && g.shown().contains("t03"));
		g.frames(12);
		g.tap(480, 300);
		g.frames(2);
		assertTrue(text(g).startsWith("壁一面"));
		g.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(text(g).isEmpty());
		g.frames(12);
		g.tap(480, 300);
		g.frames(2);
		assertFalse(text(g).isEmpty());
		g.fling(480, 450, 0, -300);
		g.frames(2);
		BackLogModel log = null;
		// The backlog lies over the story, so it is found by walking the chain of scenes, not by
		// g.scene().
		for (ModelBase m = g.scene(); m != null; m = m.getNextModel())
			if (m instanceof BackLogModel) log = (BackLogModel) m;
		Sprite name = null, line = null;
		for (Sprite s : log.getChildren())
			if (s.getTexture() instanceof FontTexture) {
				String t = ((FontTexture) s.getTexture()).message[0];
				if (t.equals("みこと")) name = s;
				if (t.startsWith("目を覚ます")) line = s;
			}
		assertEquals(254 / 255f, name.red, 1e-3); // mesColor[9]
		assertEquals(1f, line.green, 1e-3); // no name: white
		assertTrue(g.shown().contains("t01_c") && !g.shown().contains("\"掛\""));
		double y = line.y;
		g.key(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(line.y > y);
		// the fast-scroll track spans the bar (y - 30 to 640); dragging its tab up to part of its
		// travel (0 to 580) scrolls the log to the same part
		Sprite tab = null;
		for (Sprite s : log.getChildren())
			if (s.getTexture() != null && "q01".equals(s.getTexture().path)) tab = s;
			else if (s.x == 775) assertEquals(670, s.height * s.scaleValueY, 1e-6);
		g.fling((float) tab.x + 40, (float) tab.y + 30, 0, -300);
		assertTrue(tab.y > 0 && tab.y < 580);
		// The tab's part of its 580 travel equals the line's part of its travel from initY: a tab
		// at 290 puts the line at initY + 0.5 × (y − initY).
		assertEquals(tab.y / 580, (line.y - line.initY) / (y - line.initY), 1e-6);
		g.tap(60, 300); // the side strips (t01_c) close it

		g.frames(2);
		assertTrue(text(g).startsWith("壁一面"));
		// Closing removes the backlog's line sprites.
		assertFalse(log.getChildren().contains(line));
	}

	/**
	 * The lowest y of any f03 sprite, or -1 when none is shown; used to follow the choice frame as
	 * it moves.
	 */
	static double frameY(GameDriver g) {
		return g.scene().getChildren().stream().filter(s -> s.getTexture() != null && "f03".equals(s.getTexture().path))
				.mapToDouble(s -> s.y).min().orElse(-1);
	}

	/**
	 * Two DOWN keys move the frame more than 100 down, to the second choice; CENTER takes that
	 * branch, which leads to the bad end.
	 */
	@Test
	public void choiceByKeysFollowsTheChosenBranch() {
		GameDriver g = newGame();
		toChoice(g);
		assertTrue(g.shown().contains("\"扉を開ける\""));
		g.key(KeyEvent.KEYCODE_DPAD_DOWN);
		double first = frameY(g);
		g.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(frameY(g) > first + 100);
		g.key(KeyEvent.KEYCODE_DPAD_CENTER);
		g.frames(3);
		assertTrue(text(g).startsWith("蓮「戻るのか？……そうか」"));
		tapTo(g, "BAD END");
	}

	/**
	 * The first choice leads to a chapter that plays under forced auto and runs into the staff
	 * roll; after it the story goes on, and only its end brings the title, GLOBAL flag 11 and the
	 * review dialog.
	 */
	@Test
	public void staffRollReturnsToStoryAndEndGoesToTitleWithReview() {
		GameDriver g = newGame();
		toChoice(g);
		g.tap(480, 150); // 扉を開ける
		tapTo(g, "一日目");
		for (int i = 0; i < 150 && !(g.scene() instanceof EndingModel); i++) {
			g.tap(480, 600); // forced auto ignores taps
			g.frames(3);
		}
		g.until(EndingModel.class, 10);
		assertTrue(g.shown().toString(), g.shown().contains("\"シナリオ\""));
		g.tap(480, 300); // faster
		g.until(MainModel.class, 400);
		waitText(g);
		assertTrue(text(g).startsWith("こうして"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		g.tap(480, 600);
		g.tap(480, 600);
		g.until(TitleModel.class, 60);
		assertTrue(FlagManager.get(FlagManager.FlagType.GLOBAL, 11));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("レビューを書く", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * GLOBAL flags 42 and 43 are set before START so both chapter titles appear; after the tap the
	 * chapter select stays for its fade to black before the story opens at the chapter's text and
	 * background.
	 */
	@Test
	public void chapterSelectStartsTheChapterAtItsLabelAfterTheFade() {
		GameDriver g = title();
		FlagManager.set(FlagManager.FlagType.GLOBAL, 42, true);
		FlagManager.set(FlagManager.FlagType.GLOBAL, 43, true);
		pressStart(g);
		g.until(StartModel.class, 60);
		assertTrue(g.shown().containsAll(List.of("sce_tit_00_off", "sce_tit_01_off")));
		g.tap(440, 335); // １日目
		g.frames(60);
		assertTrue(g.scene() instanceof StartModel && g.shown().contains("black"));
		g.until(MainModel.class, 100);
		waitText(g);
		assertTrue(text(g).startsWith("一日"));
		assertTrue(g.shown().contains("back_03"));
	}
}
