/*
 * Checks that the fourth menu row opens a ten-line page. Keys pressed while on the page leave the
 * menu's selected row at 3 and the menu current after the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpPageTest extends GameHarness {
	@Test
	public void helpRowShowsTheHelpLinesUntilTheRightSoftKey() throws Exception {
		checkTextPage(3, 10);
		// on the page, up, down and confirm leave the hidden menu alone
		key(-5);
		key(-2);
		key(-2);
		key(-5);
		key(-7);
		assertEquals(3, MenuScreen.selectedIndex);
		assertEquals(midlet.menuScreen, display().getCurrent());
	}
}
