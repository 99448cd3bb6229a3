/*
 * Opens the high-score page from the second menu row. It checks that the page shows exactly four
 * rows, each with a name and a time, and that inserting a better time for track 0 repaints only
 * the first row. It also checks that the page paints with no table set, and that the score form's
 * return command brings back the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HighScoresTest extends GameHarness {
	@Test
	public void showsOneBestTimePerTrackFromTheHallOfFame() throws Exception {
		key(-2);
		key(-5);
		Image page = shot(midlet.menuScreen);
		for (int row = 0; row < 4; row++) {
			// Each row has a name at x 1 and a time at x 60, with rows 18 px apart from y 30; the
			// slot of a fifth row must be blank.
			assertTrue(drawn(page, 1, 30 + 18 * row, 50, 14));
			assertTrue(drawn(page, 60, 30 + 18 * row, 50, 14));
		}
		assertFalse(drawn(page, 1, 30 + 18 * 4, 170, 14));
		// An untouched row holds the table's default of 300000 ms, which formats as 5:00:00.
		assertEquals("5:00:00", midlet.menuScreen.formatter.formatNumber(midlet.hallOfFame.getScore(1, 0)));
		// 61000 ms is 1 minute, 1 second and 0 hundredths, so it reads 1:01:00.
		midlet.hallOfFame.insertScore(0, "", 61000);
		assertEquals("1:01:00", midlet.menuScreen.formatter.formatNumber(midlet.hallOfFame.getScore(0, 0)));
		Image changed = shot(midlet.menuScreen);
		boolean differs = false;
		for (int x = 60; x < 110; x++) {
			for (int y = 30; y < 44; y++) {
				differs |= pixel(page, x, y) != pixel(changed, x, y);
				// The row below must stay pixel for pixel the same, while the first row's time
				// must change.
				assertEquals(pixel(page, x, y + 18), pixel(changed, x, y + 18));
			}
		}
		assertTrue(differs);
		key(-7);
		assertEquals(33023, pixel(shot(midlet.menuScreen), 56, 83));
		// without a table the page still paints
		midlet.menuScreen.setScores(null);
		key(-5);
		shot(midlet.menuScreen);
		key(-7);
		midlet.menuScreen.setScores(midlet.hallOfFame);
		// the score form's back command returns to the menu
		midlet.menuScreen.commandAction(RaceCanvas.highScoresCommand, midlet.menuScreen);
		waitFor("the score form", () -> display().getCurrent() instanceof Form);
		display().commandAction(RaceCanvas.returnCommand, display().getCurrent());
		waitFor("the main menu", () -> display().getCurrent() == midlet.menuScreen);
	}
}
