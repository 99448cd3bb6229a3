/*
 * Checks that the track list's back command returns to the main menu, and that 新游戏 then opens a
 * fresh list that still has its three entries.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class LeaveTrackListTest extends GameHarness {
	@Test
	public void backReturnsToTheMainMenuAndNewGameOpensTheListAgain() throws Exception {
		List list = openTrackList();
		display().commandAction(RaceScreen.backCommand, list);
		waitFor("the main menu", () -> display().getCurrent() == midlet.menuScreen);
		Thread.sleep(1000);
		assertEquals(3, openTrackList().size());
	}
}
