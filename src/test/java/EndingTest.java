/*
 * Plays the third track to a win and follows the ending through to the track list. The host loop
 * is held once the race starts, so this test advances the game itself with framesUntil. A key on
 * the round-2 results leads to state 5. In that state the closing lines appear and the spark lives
 * rise above zero. After more than 2000 ms of that state, a further key returns to state 3 with
 * the spark array released to null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class EndingTest extends GameHarness {
	@Test
	public void winningTheThirdTrackShowsTheFireworksThenTheList() throws Exception {
		// a player who has already beaten the first two tracks
		midlet.hallOfFame.insertScore(0, "", 100000);
		// Both times are under 300000, which UnlockTest shows is the limit for opening the next
		// track, so the third list entry is open.
		midlet.hallOfFame.insertScore(1, "", 120000);
		List list = openTrackList();
		assertEquals(" 专家赛", list.getString(2));
		chooseTrack(list, 2);
		waitFor("the race", () -> state() == 2);
		holdLoop();
		RaceScreen race = midlet.gameCanvas;
		winBothRounds();
		// The same confirm key that the harness uses on the results screen moves from the round-2
		// results into the ending.
		race.handleKey(53, 8);
		framesUntil("the ending", () -> state() == 5);
		String[] lines = (String[]) field(race, "lines");
		framesUntil("the closing lines", () -> lines[0] != null);
		assertEquals("太棒了!", lines[0]);
		framesUntil("fireworks", () -> {
			for (int life : (int[]) field(race, "sparkLife")) {
				if (life > 0) {
					return true;
				}
			}
			return false;
		});
		framesUntil("2 s of the ending", () -> ((Integer) field(race, "stateTime")).intValue() > 2000);
		race.handleKey(53, 8);
		framesUntil("the track list", () -> state() == 3);
		assertTrue(field(race, "sparkLife") == null);
	}
}
