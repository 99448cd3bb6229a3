import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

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
	protected static GameMIDlet midlet;
	/** The screen the host showed first, right after it started the MIDlet. */
	protected static Displayable firstScreen;

	@BeforeClass
	public static void startGame() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor("the first screen", () -> display().getCurrent() != null);
		firstScreen = display().getCurrent();
		waitFor("the main menu", () -> midlet.menuScreen != null && display().getCurrent() == midlet.menuScreen);
		Thread.sleep(1000);
	}

	protected static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then waits as a player would before the next one. */
	protected static void key(int code) throws InterruptedException {
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(300);
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	protected static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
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

	protected static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	protected static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
