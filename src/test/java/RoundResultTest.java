/*
 * Wins round 1 and checks the results text. The first line says the player leads 迪克, and the
 * second gives the margin as + m:ss 秒. A key then sets round to 2 and starts racing again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundResultTest extends GameHarness {
	@Test
	public void firstRoundShowsTheLeadThenAKeyGoesToRoundTwo() throws Exception {
		startFirstRace();
		holdLoop();
		finishRound(true);
		RaceScreen race = midlet.gameCanvas;
		String[] lines = (String[]) field(race, "lines");
		framesUntil("the result text", () -> lines[0] != null);
		assertEquals("领先 迪克", lines[0]);
		// The margin must be one digit of minutes and two of seconds.
		assertTrue(lines[1], lines[1].matches("\\+ \\d:\\d\\d 秒"));
		race.handleKey(53, 8);
		assertEquals(2, field(race, "round"));
		framesUntil("round 2", () -> state() == 2);
	}
}
