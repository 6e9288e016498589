/*
 * Checks the basic rules of sprites and scenes: children ordered by priority, scaled hit areas,
 * colour mixed with alpha, removal, text textures kept apart by size, and a Dialog that closes on
 * either button.
 */
package syronor.togabito;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.togabito.object.Dialog;

@RunWith(RobolectricTestRunner.class)
public class SpriteRulesTest {
	@Test
	public void hitAreaPriorityAlphaAndRemove() {
		GameDriver g = GameDriver.start();
		ModelBase m = new ModelBase(g.activity, g.view) {
		};
		Sprite a = new Sprite(100, 50, null, 3), b = new Sprite(0, 0, null, 1), c = new Sprite(0, 0, null, 3);
		m.add(a);
		m.add(b);
		m.add(c);
		m.add(new Sprite(0, 0, null, 2));
		// a and c share priority 3, and c, added later, stays after a, so equal priorities keep
		// their adding order.
		assertArrayEquals(new int[] { 1, 2, 3, 3 }, m.getChildren().stream().mapToInt(s -> s.priority).toArray());
		assertSame(c, m.getChildren().get(3));

		// The hit area is 40 × 2 = 80 wide from x 100 (100 to 179) and 20 × 0.5 = 10 high from y
		// 50 (50 to 59); that is why (180, 55) and (120, 60) miss.
		a.width = 40;
		a.height = 20;
		a.hitScaleValueX = 2;
		a.hitScaleValueY = 0.5;
		assertTrue(a.hitCheckPoint(100, 50));
		assertTrue(a.hitCheckPoint(179, 59));
		assertFalse(a.hitCheckPoint(180, 55));
		assertFalse(a.hitCheckPoint(120, 60));
		assertFalse(a.hitCheckPoint(99, 55));

		a.setColor(1, 0.5f, 0);
		a.setAlpha(0.5f);
		float[] rgba = new float[16];
		// The buffer holds four RGBA vertices; the last one, at 12 to 15, shows the colour
		// multiplied by alpha: 1 × 0.5, 0.5 × 0.5, 0 and 0.5.
		a.colorBuffer.get(rgba).position(0);
		assertArrayEquals(new float[] { 0.5f, 0.25f, 0, 0.5f }, java.util.Arrays.copyOfRange(rgba, 12, 16), 1e-6f);

		a.remove();
		assertFalse(m.getChildren().contains(a));
		assertFalse(a.isActive());
	}

	@Test
	public void textSpritesOfOneTextAtTwoSizesHaveTwoTextures() {
		GameDriver g = GameDriver.start();
		g.frames(2);
		// The same text at sizes 20 and 40 must not share a texture.
		assertNotSame(Resource.textSprite(0, 0, 0, "あ", 20, -1).getTexture(), Resource.textSprite(0, 0, 0, "あ", 40, -1).getTexture());
	}

	@Test
	public void dialogYesAndNoCloseIt() {
		GameDriver g = GameDriver.start();
		g.frames(2);
		int[] answers = new int[2];
		for (int button = 0; button < 2; button++) {
			ModelBase scene = g.scene();
			int before = scene.getChildren().size();
			Dialog d = new Dialog(100, "よろしいですか？") {
				public void onYes() {
					answers[0]++;
					super.onYes();
				}

				public void onNo() {
					answers[1]++;
					super.onNo();
				}
			};
			scene.add(d);
			g.frames(2);
			assertTrue(g.shown().contains("\"よろしいですか？\""));
			// Yes is at (300, 400) and no at (530, 400); either one removes the dialog, so the
			// child count returns to what it was.
			g.tap(button == 0 ? 300 : 530, 400);
			assertEquals(before, scene.getChildren().size());
		}
		assertArrayEquals(new int[] { 1, 1 }, answers);
	}
}
