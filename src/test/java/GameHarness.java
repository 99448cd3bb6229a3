/*
 * Starts the game headless and drives it the way the host would: key presses, list commands and
 * the host's pause and start calls. All helpers are static and share the one MIDlet that startGame
 * sets up. Two ways of waiting are provided. waitFor polls in real time while the host loop runs.
 * framesUntil ticks and paints the canvas itself, and must follow holdLoop so that the two loops
 * do not both advance the game. Private state is read by reflection through field, and screens are
 * checked by painting them into an image and sampling pixels.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless mode, as the host does, and plays it through the
 * host's keys and commands. Each test class runs in its own JVM (see the pom), so each gets a new
 * game with fresh in-memory record stores.
 */
public abstract class GameHarness {
	/**
	 * Set once by startGame, and used by every helper to reach gameCanvas, menuScreen and
	 * hallOfFame.
	 */
	protected static GameMIDlet midlet;
	/** The screen the host showed first, right after it started the MIDlet. */
	protected static Displayable firstScreen;

	/**
	 * Runs once per test class. It returns only after the splash has passed and the main menu is
	 * current, so each test starts on the menu's first row.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor("the first screen", () -> display().getCurrent() != null);
		firstScreen = display().getCurrent();
		waitFor("the main menu", () -> midlet.menuScreen != null && display().getCurrent() == midlet.menuScreen);
		// Gives the menu a second to settle before the first test key.
		Thread.sleep(1000);
	}

	protected static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then waits as a player would before the next one. */
	protected static void key(int code) throws InterruptedException {
		// The key is released at once, so a held key is never simulated here; tests that need a
		// hold call keyPressed and keyReleased themselves.
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(300);
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 50 ms for up to 30 s of wall time. On timeout it throws an AssertionError naming
	 * what was awaited and the screen then current, so a stuck test fails instead of hanging.
	 */
	protected static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " on " + display().getCurrent());
			}
			Thread.sleep(50);
		}
	}

	/** What the canvas paints, as the host would show it. */
	protected static Image shot(RaceCanvas canvas) {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		return image;
	}

	/**
	 * Strips the alpha byte, so results compare with 0xRRGGBB constants, and black reads as 0.
	 */
	protected static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Whether anything but black is drawn in a box of the image. */
	protected static boolean drawn(Image image, int left, int top, int width, int height) {
		for (int x = left; x < left + width; x++) {
			for (int y = top; y < top + height; y++) {
				if (pixel(image, x, y) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/** A field of the object, declared in its class or one above it. */
	protected static Object field(Object owner, String name) throws Exception {
		// Walks from the object's own class up through its superclasses. The search stops with
		// NoSuchFieldException at the class directly below Object, so fields of Object itself are
		// never searched.
		for (Class<?> type = owner.getClass();; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == Object.class) {
					throw e;
				}
			}
		}
	}

	/**
	 * Reads the race canvas's private state number. The tests rely on 1 for the 说明 page, 2 for
	 * racing, 3 for the track list, 4 for results and 5 for the ending.
	 */
	protected static int state() throws Exception {
		return ((Integer) field(midlet.gameCanvas, "state")).intValue();
	}

	/** The MIDI player that MusicPlayer holds, or null. */
	protected static Player music() throws Exception {
		return (Player) field(new MusicPlayer(), "player");
	}

	/** 新游戏 from the main menu, with the cursor on its row. */
	protected static List openTrackList() throws Exception {
		key(-5);
		waitFor("the track list", () -> display().getCurrent() instanceof List);
		// The list needs a moment before a selection is sent to it.
		Thread.sleep(1000);
		return (List) display().getCurrent();
	}

	protected static void chooseTrack(List list, int index) throws Exception {
		// Only sets the selection; the selection is acted on when the host's SELECT_COMMAND is
		// delivered to the list.
		list.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, list);
	}

	/** Track 1 from the main menu: its 说明 page, a key, the loading, up to the race's first frame. */
	protected static void startFirstRace() throws Exception {
		startFirstRace(openTrackList());
	}

	protected static void startFirstRace(List list) throws Exception {
		chooseTrack(list, 0);
		waitFor("the 说明 page", () -> state() == 1 && display().getCurrent() == midlet.gameCanvas);
		Thread.sleep(500);
		// Key 53 leaves the 说明 page; the loading screen then runs until the race reaches state 2.
		key(53);
		waitFor("the race", () -> state() == 2);
	}

	/**
	 * Stops the host's loop through the host's pauseApp, so that only frames() advances the
	 * game from here on.
	 */
	protected static void holdLoop() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(500);
	}

	/** Lets the host's loop run again, through the host's startApp. */
	protected static void releaseLoop() throws Exception {
		MIDletBridge.getMIDletAccess().startApp();
	}

	/** Runs frames of 50 ms as the loop does, a tick and then a paint, until the condition holds. */
	protected static void framesUntil(String what, Condition condition) throws Exception {
		// The painted frames go into a 176 x 220 off-screen image that the test never reads.
		Image screen = Image.createImage(176, 220);
		for (int frame = 0; !condition.holds(); frame++) {
			// Allows 6000 frames of 50 ms each, that is 300 s of game time, before giving up.
			if (frame > 6000) {
				throw new AssertionError("no " + what + " after 300 s of game time");
			}
			midlet.gameCanvas.onTick(50, 0);
			midlet.gameCanvas.paint(screen.getGraphics());
		}
	}

	/**
	 * Plays the rest of a round from a set-up a few segments before the finish, the player ahead
	 * or behind the opponent, up to the results. The loop must be held.
	 */
	protected static void finishRound(boolean playerAhead) throws Exception {
		RaceScreen race = midlet.gameCanvas;
		// Pressing and releasing 53 starts the countdown, as RaceTest shows; it must come before
		// the clock can run.
		race.handleKey(53, 8);
		race.onKeyReleased(53, 8);
		// past 30 s on the clock, where the game records the opponent's finish time
		framesUntil("race clock", () -> race.getRaceTime() > 31000);
		int length = ((Integer) field(race, "trackLength")).intValue();
		int[] trackPos = (int[]) field(race, "trackPos");
		// Track positions are stored in units of 1/128 segment, and the shift binds after the
		// subtraction. For example, a trackLength of 100 puts the leader at 97 << 7 = 12416 and
		// the other car at 80 << 7 = 10240.
		trackPos[playerAhead ? 0 : 1] = length - 3 << 7;
		trackPos[playerAhead ? 1 : 0] = length - 20 << 7;
		framesUntil("results", () -> state() == 4);
	}

	/** Wins round 1, goes on with a key, and wins round 2 up to its results. */
	protected static void winBothRounds() throws Exception {
		finishRound(true);
		// The key on round 1's results moves on to round 2.
		midlet.gameCanvas.handleKey(53, 8);
		framesUntil("round 2", () -> state() == 2);
		finishRound(true);
	}

	/**
	 * Opens a text page of the main menu from its row: its lines 18 px apart on a black page and
	 * 返回 in the corner, until the right soft key returns to the menu.
	 */
	protected static void checkTextPage(int row, int lineCount) throws Exception {
		// Each press of -2 moves the cursor down one row from the first row.
		for (int down = 0; down < row; down++) {
			key(-2);
		}
		key(-5);
		Image page = shot(midlet.menuScreen);
		// Lines are 18 px apart from y 2: the last expected line must hold ink, and the slot one
		// line further down must be empty.
		Assert.assertTrue(drawn(page, 1, 2 + (lineCount - 1) * 18, 100, 14));
		Assert.assertFalse(drawn(page, 1, 2 + lineCount * 18, 100, 14));
		// The box at the bottom right is where 返回 is drawn.
		Assert.assertTrue(drawn(page, 140, 192, 35, 14));
		key(-7);
		// Samples the same menu pixel that StartTest checks, to show the menu is painted again.
		Assert.assertEquals(33023, pixel(shot(midlet.menuScreen), 56, 83));
	}
}
