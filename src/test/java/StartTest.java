/*
 * Checks that the host first shows the splash canvas, then the menu with its rows drawn over the
 * title image, and that the title music starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void splashThenMainMenuWithTitleMusic() throws Exception {
		assertTrue(firstScreen instanceof SplashCanvas);
		assertTrue(display().getCurrent() instanceof MenuScreen);
		// the menu's rows are drawn over the title image
		assertEquals(33023, pixel(shot(midlet.menuScreen), 56, 83));
		waitFor("the title music", () -> {
			Player player = (Player) field(new MusicPlayer(), "player");
			return player != null && player.getState() == Player.STARTED;
		});
	}
}
