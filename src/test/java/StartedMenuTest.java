/*
 * Checks the cursor once a race has been started and paused. 继续游戏 is an extra row at index -1, and
 * the cursor wraps through it at both ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartedMenuTest extends GameHarness {
	/** The left arrow of the cursor on a row of the menu, with a game started. */
	private static int cursorOn(int row) {
		// With the extra row the others move down by 20 px, so index -1 is sampled at y 84 and row
		// 5 at y 192.
		return pixel(shot(midlet.menuScreen), 42, 102 + 18 * row);
	}

	@Test
	public void withAGameStartedTheCursorWrapsThroughContinue() throws Exception {
		startFirstRace();
		key(-6);
		waitFor("the menu", () -> display().getCurrent() == midlet.menuScreen);
		assertEquals(0xff, cursorOn(-1));
		key(-1);
		assertEquals(0xff, cursorOn(5));
		key(-2);
		assertEquals(0xff, cursorOn(-1));
		key(-2);
		assertEquals(0xff, cursorOn(0));
		key(-1);
		assertEquals(0xff, cursorOn(-1));
	}
}
