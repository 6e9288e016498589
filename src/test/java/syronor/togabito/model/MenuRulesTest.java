/*
 * Checks the rules the menu screens rest on, by calling SaveData, FlagManager, KeyAdapter,
 * OptionModel and SaveLoadModel directly. Before each test, flags are cleared and a game is
 * started with one frame run, so textures can be built.
 */
package syronor.togabito.model;

import static org.junit.Assert.*;
import static syronor.togabito.IArrowKeyListener.Direction.*;
import static syronor.togabito.object.FlagManager.FlagType.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.togabito.*;
import syronor.togabito.object.FlagManager;
import syronor.togabito.object.FreesizeWindow;
import syronor.togabito.object.SaveData;

/** The rules the menu screens rest on: slots, common data, key focus, sliders, slot pages. */
@RunWith(RobolectricTestRunner.class)
public class MenuRulesTest {
	GameDriver g;

	@Before
	public void start() {
		FlagManager.clear();
		g = GameDriver.start();
		g.frames(1); // the GL surface, which textures need
	}

	@Test
	public void slotRoundTrip() {
		// Saves a slot, clears flags and story state, and loads it back; flags set to false must
		// come back false too.
		SaveData.defSlot();
		FlagManager.set(LOCAL, 5, true);
		FlagManager.set(LOCAL, 7, false);
		SaveData.index = 12;
		SaveData.scriptName = "chapter_02";
		SaveData.bgm = "#Bgm(3)";
		SaveData.imgBust[1] = "#ImgBust(1,2,560,0)";
		SaveData.imgFace[1] = "#ImgFace(1,0,0,2)";
		SaveData.saveSlot(3);
		FlagManager.clear();
		SaveData.defSlot();
		SaveData.index = 0;
		SaveData.loadSlot(3);
		assertTrue(FlagManager.get(LOCAL, 5));
		assertFalse(FlagManager.get(LOCAL, 7));
		assertEquals(12, SaveData.index);
		assertEquals("chapter_02", SaveData.scriptName);
		assertEquals("#Bgm(3)", SaveData.bgm);
		assertEquals("#ImgBust(1,2,560,0)", SaveData.imgBust[1]);
		assertEquals("#ImgFace(1,0,0,2)", SaveData.imgFace[1]);
		assertTrue(SaveData.isActive(3) && SaveData.getSavedTime(3) > 0);
		// a slot never saved
		assertFalse(SaveData.isActive(4));
		assertEquals("", SaveData.getScriptName(4));
		SaveData.loadSlot(4);
		assertEquals("chapter_01", SaveData.scriptName);
		assertEquals(0, SaveData.index);
	}

	@Test
	public void commonReadMarksAndGlobalFlags() {
		// Read marks are kept per script and line, and saveCommon and loadCommon carry them, the
		// GLOBAL flags and the opacity.
		FlagManager.read("chapter_00", 3);
		FlagManager.read("chapter_00", 7);
		FlagManager.read("help_00", 1);
		FlagManager.set(GLOBAL, 10, true);
		FlagManager.set(GLOBAL, 11, false);
		SaveData.opacity = 1;
		SaveData.saveCommon();
		FlagManager.clear();
		SaveData.opacity = 4;
		SaveData.loadCommon();
		assertTrue(FlagManager.hasRead("chapter_00", 3) && FlagManager.hasRead("chapter_00", 7));
		assertTrue(FlagManager.hasRead("help_00", 1));
		assertFalse(FlagManager.hasRead("chapter_00", 4));
		assertTrue(FlagManager.get(GLOBAL, 10));
		assertFalse(FlagManager.get(GLOBAL, 11));
		assertEquals(1, SaveData.opacity);
	}

	@Test
	public void keyAdapterNavigation() {
		ModelBase m = new ModelBase(g.activity, g.view) {
		};
		// A 2 × 2 grid: a and b on top, c and d below, linked by position through setAutoOrder.
		Button a = button(m, 0, 0), b = button(m, 100, 0), c = button(m, 0, 100), d = button(m, 100, 100);
		KeyAdapter k = new KeyAdapter();
		m.add(k);
		k.setAutoOrder(m);
		k.onArrowKey(RIGHTKEY); // nothing selected: the first button
		assertSame(a, k.getSelect());
		k.onArrowKey(RIGHTKEY);
		assertSame(b, k.getSelect());
		k.onArrowKey(DOWNKEY);
		assertSame(d, k.getSelect());
		k.onArrowKey(LEFTKEY);
		k.onArrowKey(LEFTKEY); // nothing further left
		assertSame(c, k.getSelect());
		FreesizeWindow frame = null;
		for (Sprite s : m.getChildren())
			if (s instanceof FreesizeWindow)
				frame = (FreesizeWindow) s;
		// The selection frame sits on c, at (0, 100).
		assertEquals(Arrays.asList(0.0, 100.0), Arrays.asList(frame.x, frame.y));

		final int[] ran = { 0 };
		ViewController.SimpleTask task = g.view.new SimpleTask(0) {
			@Override
			public void run(Object o) {
				ran[0]++;
			}
		};
		KeyAdapter k2 = new KeyAdapter();
		m.add(k2);
		// Explicit links: c is a's down neighbour and a task is its right one; setReverseOrder
		// then gives c an up link back to a.
		k2.add(a, null, c, null, task);
		k2.add(c, null, null, null, null);
		k2.setReverseOrder();
		k2.select(c);
		k2.onArrowKey(UPKEY); // mirrored from a's down link
		assertSame(a, k2.getSelect());
		k2.onArrowKey(RIGHTKEY); // a task neighbour runs, the focus stays
		// The task runs on the next frame.
		g.frames(1);
		assertSame(a, k2.getSelect());
		assertEquals(1, ran[0]);
	}

	/**
	 * A button with no texture at priority 1, added to the scene.
	 */
	static Button button(ModelBase m, int x, int y) {
		Button b = new Button(x, y, null, 1);
		m.add(b);
		return b;
	}

	@Test
	public void optionClampingAndReversedSpeeds() {
		// select takes a position and a row; positions out of range are clamped, and the two speed
		// rows are stored reversed: 9 on row 0 clamps to the fastest end, stored as 0, and -3 on
		// row 1 clamps to the slowest, stored as 5.
		OptionModel o = new OptionModel(g.activity, g.view, true);
		o.onActivate();
		o.select(9, 0); // past the right end: fastest text, stored as 0
		assertEquals(0, SaveData.messageSpeed);
		o.select(-3, 1);
		assertEquals(5, SaveData.autoSpeed);
		o.select(9, 2);
		assertEquals(5, SaveData.bgmVolume);
		o.select(-1, 4);
		assertEquals(0, SaveData.opacity);
		// selectBarIndex moves one step on a row: messageSpeed goes from 0 to 1, and autoSpeed
		// already at its end stays at 5.
		o.selectBarIndex(0, -1);
		assertEquals(1, SaveData.messageSpeed);
		o.selectBarIndex(1, -1); // already leftmost
		assertEquals(5, SaveData.autoSpeed);
		o.selectBarIndex(3, 1);
		assertEquals(5, SaveData.seVolume);
	}

	@Test
	public void slotNumberingAcrossPages() throws Exception {
		// Six slots per page, with labels numbered from 1: page 4 begins at 4 × 6 + 1 = DATA25,
		// and slot 26 appears as DATA27 with its chapter's title.
		SaveData.scriptName = "chapter_00";
		SaveData.saveSlot(26);
		SaveLoadModel s = new SaveLoadModel(g.activity, g.view, true, null);
		s.onActivate();
		s.movePage(4, true);
		g.frames(2); // the task, then the text
		assertEquals(Arrays.asList("DATA25", "DATA26", "DATA27:プロローグ", "DATA28", "DATA29", "DATA30"), labels(s));
		assertEquals(495, s.saveButtons.get(2).x, 0); // slot 25: right column, top row
		// There is no fifth page after page 4 and none before page 0, so both flings leave the
		// page as it is.
		s.onFling(ModelBase.Dir.LEFT); // no page after the fifth
		g.frames(2); // the task, then the text
		assertEquals("DATA25", labels(s).get(0));
		s.movePage(0, true);
		g.frames(2); // the task, then the text
		s.onFling(ModelBase.Dir.RIGHT); // none before the first
		g.frames(2); // the task, then the text
		assertEquals("DATA1", labels(s).get(0));
	}

	/** Each slot's first text line, in slot order. */
	static List<String> labels(SaveLoadModel s) throws Exception {
		// FontTexture.message can't be reached from this package, so it is read by reflection.
		Field f = FontTexture.class.getDeclaredField("message");
		f.setAccessible(true);
		List<String> out = new ArrayList<String>();
		for (Sprite t : s.saveButtons)
			if (t.getTexture() instanceof FontTexture)
				out.add(((String[]) f.get(t.getTexture()))[0]);
		return out;
	}
}
