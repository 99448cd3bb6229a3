import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class UnlockTest extends GameHarness {
	private static String entries(List list) {
		ArrayList<String> entries = new ArrayList<String>();
		for (int index = 0; index < list.size(); index++) {
			entries.add(list.getString(index));
		}
		return entries.toString();
	}

	@Test
	public void timesUnder300000OpenTheNextTrackAndAllOpenShowTheFourth() throws Exception {
		midlet.hallOfFame.insertScore(0, "", 299999);
		List list = openTrackList();
		assertEquals("[ 初级赛,  加速谷,  未开启]", entries(list));
		midlet.hallOfFame.insertScore(1, "", 200000);
		midlet.hallOfFame.insertScore(2, "", 250000);
		midlet.gameCanvas.loadUnlocks();
		display().commandAction(RaceScreen.backCommand, list);
		waitFor("the main menu", () -> display().getCurrent() == midlet.menuScreen);
		Thread.sleep(1000);
		assertEquals("[ 初级赛,  加速谷,  专家赛,  死亡赛]", entries(openTrackList()));
	}
}
