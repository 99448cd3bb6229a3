/*
 * Follows the loading screen after the 说明 page. The player's face slides in from the right and the
 * driver 艾洛 speaks. Next the opponent 迪克 speaks, and then the race reaches state 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadingTest extends GameHarness {
	@Test
	public void facesSlideInThenTheDriverThenTheOpponentSpeaks() throws Exception {
		chooseTrack(openTrackList(), 0);
		waitFor("the 说明 page", () -> state() == 1);
		Thread.sleep(500);
		key(53);
		String[] lines = (String[]) field(midlet.gameCanvas, "lines");
		// The shared lines array is refilled as the loading screen moves on, so its first entry
		// names who is speaking.
		waitFor("the driver's line", () -> "艾洛:".equals(lines[0]));
		assertEquals("比赛的时候到了!", lines[1]);
		// the player's face, slid in from the right
		assertEquals(0xf0be96, pixel(shot(midlet.gameCanvas), 80, 20));
		waitFor("the opponent's line", () -> "迪克:".equals(lines[0]));
		assertEquals("哈，又一个不自量", lines[1]);
		waitFor("the race", () -> state() == 2);
	}
}
