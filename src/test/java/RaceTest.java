/*
 * Plays the first race in real time, then holds the loop to probe its internals. The clock stays
 * at 0 until a key starts the countdown. Key 51 moves the car right, -3 moves it left and -2 slows
 * it. A set boost time fills the HUD's boost bar within three frames. Two cars that come together
 * side by side are pushed apart. The arrays read here are the race's own, so changes made to them
 * go straight into the race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class RaceTest extends GameHarness {
	@Test
	public void aKeyStartsTheCountdownThenTheCarDrivesAndSteers() throws Exception {
		startFirstRace();
		RaceScreen race = midlet.gameCanvas;
		Thread.sleep(1500);
		// After a second and a half with no key the clock is still at 0, so the countdown waits
		// for the player.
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
		// Holding 51 for 700 ms must move the car more than 1000 units to the right.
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
		// Holding -2 acts as a brake, so speed ends below the value before the press.
		assertTrue(speed[0] < fast);
		// road, sky and the speed bar of the HUD
		assertEquals(0xc80000, pixel(shot(race), 30, 3));
		// a boost's bar at the top centre of the HUD
		holdLoop();
		Field boost = RaceScreen.class.getDeclaredField("boostTime");
		boost.setAccessible(true);
		// boostTime is set directly, and three ticks with paints let the HUD bar grow from that.
		boost.setInt(race, 5000);
		for (int frame = 0; frame < 3; frame++) {
			race.onTick(50, 0);
			shot(race);
		}
		assertTrue(((Integer) field(race, "boostBarLevel")).intValue() > 0);
		// cars that come together side by side are pushed apart, the left one to the left
		int[] previousX = (int[]) field(race, "previousX");
		int[] previousZ = (int[]) field(race, "previousZ");
		// Each car's entry is its previous x, its lateral position and its track position. Cars 0
		// and 1 are 100 units apart along the track and 4000 apart across it, with car 0 to the
		// left. Car 2 is placed far ahead at 40000 so it touches neither.
		int[][] cars = { { -5000, -2000, 12900 }, { 5000, 2000, 12800 }, { 0, 0, 40000 } };
		for (int car = 0; car < 3; car++) {
			previousX[car] = cars[car][0];
			lateralPos[car] = cars[car][1];
			previousZ[car] = trackPos[car] = cars[car][2];
		}
		Method collideCars = RaceScreen.class.getDeclaredMethod("collideCars", int.class, int.class);
		collideCars.setAccessible(true);
		// Called directly with the same arguments a tick gets, so only the collision step runs.
		collideCars.invoke(race, 50, 0);
		assertTrue(lateralPos[0] < -2000 && lateralPos[1] > 2000);
	}
}
