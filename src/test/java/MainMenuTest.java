/*
 * Checks the menu cursor with no game started: the arrow moves one row per key and wraps at both
 * ends of the six rows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends GameHarness {
	/** The left arrow of the cursor on a row of the menu, with no game started. */
	private static int cursorOn(int row) {
		// Rows are 18 px apart, so the arrow for row 0 is sampled at y 82 and the arrow for row 5
		// at y 172.
		return pixel(shot(midlet.menuScreen), 42, 82 + 18 * row);
	}

	@Test
	public void upAndDownMoveTheCursorAndWrap() throws Exception {
		assertEquals(0xff, cursorOn(0));
		key(-2);
		assertEquals(0xff, cursorOn(1));
		assertEquals(0x141e46, cursorOn(0));
		// Five more presses after row 1 make six in all, which wraps back to row 0.
		for (int row = 2; row <= 6; row++) {
			key(-2);
		}
		assertEquals(0xff, cursorOn(0));
		key(-1);
		assertEquals(0xff, cursorOn(5));
	}
}
