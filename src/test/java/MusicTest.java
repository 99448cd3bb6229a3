/*
 * Checks that title music plays in the menu and keeps playing with the track list open. A
 * different player carries the drive music once the race starts. After the left soft key goes back
 * to the menu, no music is playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends GameHarness {
	private static boolean playing() throws Exception {
		return music() != null && music().getState() == Player.STARTED;
	}

	@Test
	public void titleMusicInTheMenuDriveMusicInTheRaceStoppedOnPause() throws Exception {
		waitFor("the title music", () -> playing());
		List list = openTrackList();
		Player title = music();
		assertEquals(Player.STARTED, title.getState());
		startFirstRace(list);
		// Comparing players by identity shows the race started a new player rather than reusing
		// the title one.
		waitFor("the drive music", () -> playing() && music() != title);
		key(-6);
		waitFor("the menu", () -> display().getCurrent() == midlet.menuScreen);
		assertTrue(!playing());
	}
}
