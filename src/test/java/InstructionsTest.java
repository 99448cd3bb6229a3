/*
 * Checks that choosing the first track shows the 说明 page: the objective line first, the controls
 * line further down, drawn over the battle background. A key then moves to state 0 with state 2
 * queued as the next state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionsTest extends GameHarness {
	@Test
	public void firstTrackShowsTheInstructionsUntilAKey() throws Exception {
		chooseTrack(openTrackList(), 0);
		waitFor("the 说明 page", () -> state() == 1 && display().getCurrent() == midlet.gameCanvas);
		Thread.sleep(500);
		// the objective and the controls, over the battle background
		String[] lines = (String[]) field(midlet.gameCanvas, "lines");
		assertEquals("目标:", lines[0]);
		assertTrue(java.util.Arrays.asList(lines).contains("控制:"));
		assertEquals(0x284628, pixel(shot(midlet.gameCanvas), 2, 60));
		key(53);
		assertEquals(0, state());
		// State 0 is a step between screens; nextState tells it to go on to the race.
		assertEquals(2, field(midlet.gameCanvas, "nextState"));
	}
}
