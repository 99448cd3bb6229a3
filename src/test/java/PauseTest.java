/*
 * Checks that the left soft key pauses a running race and opens the menu, and that the clock holds
 * for a full second there. 继续游戏 appears above the rows with the cursor on it, as index -1.
 * Confirming it resumes the race in state 2, with the clock going on from where it stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameHarness {
	@Test
	public void leftSoftKeyPausesAndContinueResumes() throws Exception {
		startFirstRace();
		RaceScreen race = midlet.gameCanvas;
		key(53);
		waitFor("the clock", () -> race.getRaceTime() > 1000);
		key(-6);
		waitFor("the menu", () -> display().getCurrent() == midlet.menuScreen);
		int stopped = race.getRaceTime();
		Thread.sleep(1000);
		assertEquals(stopped, race.getRaceTime());
		// 继续游戏 on top, with the cursor on it
		assertEquals(-1, MenuScreen.selectedIndex);
		assertEquals(33023, pixel(shot(midlet.menuScreen), 56, 85));
		key(-5);
		waitFor("the race", () -> display().getCurrent() == race);
		waitFor("the clock", () -> race.getRaceTime() > stopped + 500);
		assertEquals(2, state());
		// A resumed clock that had kept counting through the menu would be more than 5000 ms ahead
		// of the stopped value.
		assertTrue(race.getRaceTime() < stopped + 5000);
	}
}
