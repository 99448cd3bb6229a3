/*
 * Moves up from the first menu row, which wraps to the exit row, and confirms it. Ending the
 * MIDlet must write the hall of fame to its record store, so a new RankTable of the same name and
 * shape reads back the 150000 entered before.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest extends GameHarness {
	@Test
	public void exitRowEndsTheMidletAndSavesTheHallOfFame() throws Exception {
		midlet.hallOfFame.insertScore(2, "", 150000);
		key(-1);
		key(-5);
		// notifyDestroyed: the host takes the MIDlet down and shows its launcher
		waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		assertEquals(150000, new RankTable("HallOfFame", "aaa", 300000, 4, 1, false).getScore(2, 0));
	}
}
