import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class RaceTest extends GameHarness {
	@Test
	public void aKeyStartsTheCountdownThenTheCarDrivesAndSteers() throws Exception {
		startFirstRace();
		RaceScreen race = midlet.gameCanvas;
		Thread.sleep(1500);
		assertEquals(0, race.getRaceTime());
		key(53);
		waitFor("the clock", () -> race.getRaceTime() > 1000);
		int[] trackPos = (int[]) field(race, "trackPos");
		int[] lateralPos = (int[]) field(race, "lateralPos");
		int[] speed = (int[]) field(race, "speed");
		assertTrue(trackPos[0] > 0);
		int lateral = lateralPos[0];
		display().keyPressed(51);
		Thread.sleep(700);
		display().keyReleased(51);
		assertTrue(lateralPos[0] > lateral + 1000);
		Thread.sleep(700);
		lateral = lateralPos[0];
		display().keyPressed(-3);
		Thread.sleep(1000);
		display().keyReleased(-3);
		assertTrue(lateralPos[0] < lateral - 1000);
		int fast = speed[0];
		display().keyPressed(-2);
		Thread.sleep(700);
		display().keyReleased(-2);
		assertTrue(speed[0] < fast);
		// road, sky and the speed bar of the HUD
		assertEquals(0xc80000, pixel(shot(race), 30, 3));
		// a boost's bar at the top centre of the HUD
		holdLoop();
		Field boost = RaceScreen.class.getDeclaredField("boostTime");
		boost.setAccessible(true);
		boost.setInt(race, 5000);
		for (int frame = 0; frame < 3; frame++) {
			race.onTick(50, 0);
			shot(race);
		}
		assertTrue(((Integer) field(race, "boostBarLevel")).intValue() > 0);
	}
}
