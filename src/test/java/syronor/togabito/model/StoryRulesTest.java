package syronor.togabito.model;

import static org.junit.Assert.*;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.togabito.GameDriver;
import syronor.togabito.StoryTest;
import syronor.togabito.object.FlagManager;
import syronor.togabito.object.FlagManager.FlagType;
import syronor.togabito.object.Message;
import syronor.togabito.object.SaveData;

/** The rules the story's jobs rest on: labels, command parsing, #If nesting, message timing, backlog size. */
@RunWith(RobolectricTestRunner.class)
public class StoryRulesTest {
	@Test
	public void labelsKeepTheirLineAndASecondParseReplacesTheFirst() {
		Script s = new Script(null);
		s.parceData(new ArrayList<String>(Arrays.asList("#L(a)", "x", "#L(b)", "#L(a)")));
		assertEquals(3, (int) s.labelList.get("a"));
		assertEquals(2, (int) s.labelList.get("b"));
		assertEquals(Arrays.asList(0, 2, 3), s.labelIndex);
		assertEquals(4, s.parcedData.size());
		s.parceData(new ArrayList<String>(Arrays.asList("#L(c)")));
		assertEquals(1, s.parcedData.size());
		assertEquals("[c]", s.labelList.keySet().toString());
	}

	@Test
	public void commandsParseIfNestsMessagesTimeAndBacklogKeeps50() {
		GameDriver g = StoryTest.title();
		MainModel m = new MainModel(g.activity, g.view);

		MainModel.Program p = m.new Program("#ImgBust(0, 3, 200, 1)");
		assertEquals("ImgBust", p.body);
		assertEquals(Arrays.asList("0", "3", "200", "1"), Arrays.asList(p.args));
		assertEquals(1, m.new Program("#MesName()").argnum);

		// a false #If skips its nested If/Else/EndIf to its own Else; a true one's Else skips to its EndIf
		m.script.parceData(new ArrayList<String>(Arrays.asList("#L(t)", "#If(==,1)", "#If(==,0)",
				"#FlagCON(900)", "#Else()", "#EndIf()", "#Else()", "#FlagCON(901)", "#If(0,0)", "#FlagCON(902)",
				"#Else()", "#FlagCON(903)", "#EndIf()", "#EndIf()", "#CmpN(7)", "#If(==,0)", "#FlagCON(904)", "#EndIf()",
				"#Wait(1)")));
		m.index = 0;
		m.cmp = 0;
		m.operate();
		assertEquals(Arrays.asList(false, true, true, false, true), Arrays.asList(FlagManager.get(FlagType.GLOBAL, 900),
				FlagManager.get(FlagType.GLOBAL, 901), FlagManager.get(FlagType.GLOBAL, 902), FlagManager.get(FlagType.GLOBAL, 903),
				FlagManager.get(FlagType.GLOBAL, 904))); // a number never set compares as 0

		// tags: %wt waits after the char before it, %co colours, %ho (GLOBAL 41) masks, %sp sets the speed
		SaveData.messageSpeed = 2;
		SaveData.autoSpeed = 2;
		FlagManager.set(FlagType.GLOBAL, 41, true);
		Message msg = m.message;
		msg.setVisible(true);
		assertEquals("ab\n", msg.mes("%wt1ab", false)); // a wait before the first character
		assertEquals("abc×\nef\n", msg.mes("a%wt1b%co1c%coe%hosd%hoe@n%sp5ef", false));
		assertEquals(0f, msg.getMessageSprite().get(2).green, 0);
		assertEquals(1f, msg.getMessageSprite().get(3).green, 0);
		frames(msg, 30);
		assertFalse(msg.getMessageSprite().get(1).isVisible());
		frames(msg, 1);
		assertTrue(msg.getMessageSprite().get(1).isVisible());
		assertTrue(msg.check());
		assertTrue(msg.skip()); // time jumps to the last wait, 43
		assertFalse(msg.check());
		assertFalse(msg.skip());
		frames(msg, 38); // then 30 + (2+1)*0.5*6 frames of auto wait
		assertTrue(msg.isSkipping());
		frames(msg, 1);
		assertFalse(msg.isSkipping());

		List<String> lines = new ArrayList<String>(Arrays.asList("#L(t)"));
		for (int i = 0; i < 55; i++)
			lines.addAll(Arrays.asList("#MesSta()", "L" + i, "#MesEnd()"));
		m.script.parceData(new ArrayList<String>(lines));
		m.index = 0;
		for (int i = 0; i < 55; i++)
			m.operate();
		g.frames(1);
		assertEquals(50, m.backLogList.size());
		assertEquals(50, m.backLogColor.size());
		assertEquals("L5\n", m.backLogList.getFirst());
	}

	static void frames(Message msg, int n) {
		for (int i = 0; i < n; i++)
			msg.internalFrame();
	}
}
