/*
 * Wins both rounds behind an existing record of 1000 ms, then plays the track again and loses
 * round 2. Neither run sets newRecord, and the stored time stays at 1000.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ResultsTest extends GameHarness {
	@Test
	public void roundTwoStoresNoRecordForAWorseTimeNorForALoss() throws Exception {
		// No race finishes in 1000 ms, so the win that follows cannot beat it.
		midlet.hallOfFame.insertScore(0, "", 1000);
		startFirstRace();
		holdLoop();
		RaceScreen race = midlet.gameCanvas;
		winBothRounds();
		assertEquals(false, field(race, "newRecord"));
		assertEquals(1000, midlet.hallOfFame.getScore(0, 0));
		// the first track again, round 2 lost this time
		race.handleKey(53, 8);
		framesUntil("the track list", () -> display().getCurrent() instanceof List);
		chooseTrack((List) display().getCurrent(), 0);
		// The key leaves the 说明 page for the race.
		race.handleKey(53, 8);
		framesUntil("the race", () -> state() == 2);
		finishRound(true);
		race.handleKey(53, 8);
		framesUntil("round 2", () -> state() == 2);
		finishRound(false);
		String[] lines = (String[]) field(race, "lines");
		framesUntil("the result text", () -> lines[0] != null);
		assertEquals("迪克 打败了你。", lines[0]);
		assertEquals(false, field(race, "newRecord"));
		assertEquals(1000, midlet.hallOfFame.getScore(0, 0));
	}
}
