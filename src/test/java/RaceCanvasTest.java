/*
 * Checks the canvas menu's order and the smoothing of frame times. Added commands are listed by
 * their priority, and the sound entry changes its label in place when sound is toggled. One long
 * frame is capped before it enters both the five-frame average and the running total.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class RaceCanvasTest extends GameHarness {
	/**
	 * showMenu rebuilds menuList from the canvas's commands, so reading it right after gives the
	 * order a player would see.
	 */
	private static String menu(RaceCanvas canvas) {
		canvas.showMenu();
		ArrayList<String> labels = new ArrayList<String>();
		for (int index = 0; index < canvas.menuList.size(); index++) {
			labels.add(canvas.menuList.getString(index));
		}
		return labels.toString();
	}

	@Test
	public void commandsStayInPriorityOrderAndTheSoundEntrySwapsInPlace() throws Exception {
		RaceScreen race = midlet.gameCanvas;
		// A command of priority 5 lands between 高分榜 and 帮助, which places those two around it.
		race.addCommand(new Command("x", Command.SCREEN, 5));
		race.addCommand(RaceCanvas.startCommand);
		RaceCanvas.setContinueEnabled(true);
		assertEquals("[继续游戏, 新游戏, 声音:开, 高分榜, x, 帮助, 退出]", menu(race));
		waitFor("the main menu", () -> display().getCurrent() == midlet.menuScreen);
		// The third menu row is the sound row, so two downs and a confirm turn sound off.
		key(-2);
		key(-2);
		key(-5);
		assertEquals("[继续游戏, 新游戏, 声音:关, 高分榜, x, 帮助, 退出]", menu(race));
	}

	@Test
	public void frameTimeIsTheAverageOfFiveFramesWithLongFramesCapped() throws Exception {
		MenuScreen canvas = new MenuScreen();
		canvas.setMidlet(midlet);
		canvas.init(null);
		canvas.restart();
		// addFrameTime is private, so it is reached by reflection.
		Method addFrameTime = RaceCanvas.class.getDeclaredMethod("addFrameTime", int.class);
		addFrameTime.setAccessible(true);
		for (int frame = 0; frame < 6; frame++) {
			addFrameTime.invoke(canvas, 20);
		}
		assertEquals(20, field(canvas, "avgFrameTime"));
		addFrameTime.invoke(canvas, 3000);
		// The 3000 ms frame is counted as 500. The average over the last five frames is then (4 ×
		// 20 + 500) / 5 = 116, and the total is 6 × 20 + 500 = 620.
		assertEquals((4 * 20 + 500) / 5, field(canvas, "avgFrameTime"));
		assertEquals(6 * 20 + 500, field(canvas, "totalTime"));
	}
}
