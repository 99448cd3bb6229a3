/*
 * Checks that recorded times under 300000 open the following track, and that with tracks 0 to 2
 * all recorded the list gains a fourth track, 死亡赛. That fourth track goes on to a second round
 * after a won first round. The test also checks that buildTrack for the third track's first round
 * rewrites the height of every segment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class UnlockTest extends GameHarness {
	private static String entries(List list) {
		ArrayList<String> entries = new ArrayList<String>();
		for (int index = 0; index < list.size(); index++) {
			entries.add(list.getString(index));
		}
		return entries.toString();
	}

	@Test
	public void timesUnder300000OpenTheNextTrackAndAllOpenShowTheFourth() throws Exception {
		// 299999 is just under the limit, so 加速谷 opens while the third entry stays closed.
		midlet.hallOfFame.insertScore(0, "", 299999);
		List list = openTrackList();
		assertEquals("[ 初级赛,  加速谷,  未开启]", entries(list));
		midlet.hallOfFame.insertScore(1, "", 200000);
		midlet.hallOfFame.insertScore(2, "", 250000);
		// loadUnlocks reads the table again so the new times count before the list is rebuilt.
		midlet.gameCanvas.loadUnlocks();
		display().commandAction(RaceScreen.backCommand, list);
		waitFor("the main menu", () -> display().getCurrent() == midlet.menuScreen);
		Thread.sleep(1000);
		list = openTrackList();
		assertEquals("[ 初级赛,  加速谷,  专家赛,  死亡赛]", entries(list));
		// the fourth track goes on to its second round
		chooseTrack(list, 3);
		waitFor("the race", () -> state() == 2);
		holdLoop();
		finishRound(true);
		RaceScreen race = midlet.gameCanvas;
		race.handleKey(53, 8);
		framesUntil("round 2", () -> state() == 2);
		shot(race);
		// the third track's first round gives every segment its height
		int[] elevation = (int[]) field(race, "elevation");
		for (int segment = 0; segment < elevation.length; segment++) {
			// Every height is set to 5000 first, so any segment that buildTrack leaves untouched
			// would still hold 5000 afterwards.
			elevation[segment] = 5000;
		}
		for (String name : new String[] { "track", "round" }) {
			Field number = RaceScreen.class.getDeclaredField(name);
			number.setAccessible(true);
			// Sets track to 3 and round to 1.
			number.setInt(race, name.equals("track") ? 3 : 1);
		}
		race.buildTrack();
		for (int segment = 0; segment < elevation.length; segment++) {
			assertNotEquals(5000, elevation[segment]);
		}
	}
}
