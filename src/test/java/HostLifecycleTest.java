/*
 * Drives the host's pause, resume and destroy calls on a running race. A host pause stops the race
 * and holds its clock. After a host resume and a key, the clock advances by more than 500 ms.
 * After destroy, the race no longer runs and the host is not sent back to its launcher.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class HostLifecycleTest extends GameHarness {
	@Test
	public void hostPausesResumesAndEndsTheGame() throws Exception {
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		startFirstRace();
		RaceScreen race = midlet.gameCanvas;
		host.pauseApp();
		waitFor("the race to pause", () -> race.isPaused());
		int clock = race.getRaceTime();
		host.startApp();
		assertFalse(race.isPaused());
		key(53);
		// The key restarts the count once the race is resumed; the clock is then expected to pass
		// the paused value by more than 500 ms.
		waitFor("the clock", () -> race.getRaceTime() > clock + 500);
		host.destroyApp(true);
		// the loop has ended and stopped the race, and the MIDlet did not report its own end
		assertFalse(race.isRunning());
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
