/*
 * Loses round 1 and checks the start of round 2. The text says the player trails 迪克, and in round
 * 2 the player starts at 0 while the opponent starts ahead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecondRoundTest extends GameHarness {
	@Test
	public void opponentGetsAHeadStartAfterWinningRoundOne() throws Exception {
		startFirstRace();
		holdLoop();
		finishRound(false);
		RaceScreen race = midlet.gameCanvas;
		String[] lines = (String[]) field(race, "lines");
		framesUntil("the result text", () -> lines[0] != null);
		assertEquals("落后 迪克", lines[0]);
		race.handleKey(53, 8);
		framesUntil("round 2", () -> state() == 2);
		int[] trackPos = (int[]) field(race, "trackPos");
		assertEquals(0, trackPos[0]);
		// Positions count 128 per segment, so a value above 128 puts the opponent more than one
		// segment ahead.
		assertTrue(trackPos[1] > 128);
	}
}
