/*
 * Checks that 新游戏 on a first run lists three tracks, with only 初级赛 open and the other two shown as
 * 未开启.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class TrackListTest extends GameHarness {
	@Test
	public void newGameShowsTheTracksWithLockedOnesClosed() throws Exception {
		List list = openTrackList();
		assertEquals("选择赛道", list.getTitle());
		assertEquals(3, list.size());
		assertEquals(" 初级赛", list.getString(0));
		assertEquals(" 未开启", list.getString(1));
		assertEquals(" 未开启", list.getString(2));
	}
}
