/*
 * Checks how RaceScreen breaks text into lines and formats times. Text breaks at spaces within the
 * box width and at newlines, and blank lines are kept. A word wider than the box stays whole, and
 * an empty call adds nothing. formatClock pads minutes and seconds only after a leading hour part,
 * and formatNumber turns milliseconds into m:ss:hh.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest extends GameHarness {
	@Test
	public void textBreaksAtSpacesAndNewlinesKeepingBlankLines() throws Exception {
		RaceScreen race = midlet.gameCanvas;
		Graphics graphics = Image.createImage(176, 220).getGraphics();
		race.setSmallFont(graphics);
		// The box is exactly as wide as "aaa bbb", so a third word must go to the next line.
		race.setTextBox(graphics, graphics.getFont().stringWidth("aaa bbb"), 100);
		race.addText("aaa bbb ccc\n\nddd\n", 1);
		race.addText("", 1);
		race.addText("wwwwwwwwwwwwwwwwwwww", 1);
		String[] lines = (String[]) field(race, "lines");
		assertEquals("[aaa bbb, ccc, , ddd, , wwwwwwwwwwwwwwwwwwww, null]",
				Arrays.asList(lines).subList(0, 7).toString());
	}

	@Test
	public void clockAndTimePadTheirParts() throws Exception {
		RaceScreen race = midlet.gameCanvas;
		assertEquals("3:05", race.formatClock(0, 3, 5));
		assertEquals("12:34", race.formatClock(0, 12, 34));
		assertEquals("1:02:03", race.formatClock(1, 2, 3));
		// 83456 ms is 1 minute and 23.456 s, shown as 1:23:45; 5070 ms gives 0:05:07.
		assertEquals("1:23:45", race.formatNumber(83456));
		assertEquals("0:05:07", race.formatNumber(5070));
	}
}
