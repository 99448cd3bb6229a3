import org.junit.Test;

public class HelpPageTest extends GameHarness {
	@Test
	public void helpRowShowsTheHelpLinesUntilTheRightSoftKey() throws Exception {
		checkTextPage(3, 10);
	}
}
