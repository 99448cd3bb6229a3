/*
 * Opens the fifth main-menu row and checks that it shows an eight-line text page until the right
 * soft key returns to the menu.
 */
import org.junit.Test;

public class AboutPageTest extends GameHarness {
	@Test
	public void aboutRowShowsTheAboutLinesUntilTheRightSoftKey() throws Exception {
		checkTextPage(4, 8);
	}
}
