/*
 * Checks that the first run writes the three default settings bytes as record 1 of AppData, with
 * sound on. Once that store is deleted, toggling the sound row changes only the in-memory copy and
 * does not create the store again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest extends GameHarness {
	@Test
	public void firstRunStoresTheDefaultsAndASaveNeverCreatesTheStore() throws Exception {
		RecordStore store = RecordStore.openRecordStore("AppData", false);
		assertArrayEquals(new byte[] { 1, 1, 1 }, store.getRecord(1));
		store.closeRecordStore();
		assertEquals(1, midlet.menuScreen.soundState);
		// Deleting the store makes the next toggle's save find no store.
		RecordStore.deleteRecordStore("AppData");
		// the sound row still toggles, but only in memory
		key(-2);
		key(-2);
		key(-5);
		assertEquals(0, RaceCanvas.recordData[1]);
		String[] stores = RecordStore.listRecordStores();
		assertTrue(stores == null || !Arrays.asList(stores).contains("AppData"));
	}
}
