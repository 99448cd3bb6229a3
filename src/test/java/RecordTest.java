/*
 * Wins both rounds of the first track and checks the results. The results text names the beaten
 * opponent and announces a new track. The total race time becomes the track's record, and 加速谷
 * opens in the list. Going back to the menu saves the hall of fame, so a new RaceScreen reading a
 * new table finds two tracks unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class RecordTest extends GameHarness {
	@Test
	public void winningRoundTwoStoresTheTimeAndOpensTheNextTrack() throws Exception {
		startFirstRace();
		holdLoop();
		RaceScreen race = midlet.gameCanvas;
		winBothRounds();
		String[] lines = (String[]) field(race, "lines");
		framesUntil("the result text", () -> lines[0] != null);
		assertEquals("你打败了 迪克.", lines[0]);
		assertTrue(Arrays.asList(lines).contains("新赛道开启！"));
		int total = race.getRaceTime();
		// After round 2, getRaceTime gives the time stored as the record.
		assertEquals(total, midlet.hallOfFame.getScore(0, 0));
		race.handleKey(53, 8);
		framesUntil("the track list", () -> state() == 3);
		// The loop is released so the host can show the List that state 3 leads to.
		releaseLoop();
		waitFor("the track list", () -> display().getCurrent() instanceof List);
		List list = (List) display().getCurrent();
		assertEquals(" 加速谷", list.getString(1));
		// back to the menu saves the hall of fame; a restart reads it again
		display().commandAction(RaceScreen.backCommand, list);
		waitFor("the main menu", () -> display().getCurrent() == midlet.menuScreen);
		RaceScreen restarted = new RaceScreen();
		restarted.setMidlet(midlet);
		// A new RankTable of the same name and shape reads what the back command saved.
		midlet.hallOfFame = new RankTable("HallOfFame", "aaa", 300000, 4, 1, false);
		restarted.loadUnlocks();
		assertEquals(2, field(restarted, "unlockedTracks"));
	}
}
