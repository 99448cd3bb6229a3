/*
 * Turns sound off from the third menu row and checks that record 1's second byte becomes 0 and
 * that the title music stops. A new MenuScreen, started after its static state is reset, reads the
 * stored 0. Turning sound back on stores 1 and starts the music again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest extends GameHarness {
	private static byte storedSound() throws Exception {
		RecordStore store = RecordStore.openRecordStore("AppData", false);
		byte flag = store.getRecord(1)[1];
		store.closeRecordStore();
		return flag;
	}

	@Test
	public void soundRowTogglesTheMusicAndKeepsTheChoice() throws Exception {
		waitFor("the title music", () -> music() != null && music().getState() == Player.STARTED);
		key(-2);
		key(-2);
		key(-5);
		assertEquals(0, storedSound());
		assertTrue(music() == null || music().getState() != Player.STARTED);
		// a restart reads the setting again, as a new JVM would
		RaceCanvas.startCommand = null;
		RaceCanvas.recordData = new byte[] { 1, 1, 1 };
		MenuScreen restarted = new MenuScreen();
		restarted.setMidlet(midlet);
		restarted.init(null);
		assertEquals(0, restarted.soundState);
		// The cursor is still on the sound row, so this confirm turns sound back on.
		key(-5);
		assertEquals(1, storedSound());
		assertEquals(Player.STARTED, music().getState());
	}
}
