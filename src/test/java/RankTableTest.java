/*
 * Checks the ordering rules of RankTable for a lower-is-better table. Equal scores go after
 * existing ones. A score worse than every kept entry is dropped. A repeat of the score just
 * inserted, and 0, are ignored. An empty name is stored as a blank. The test also checks that
 * saved rows read back, while a table of another shape starts from defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RankTableTest extends GameHarness {
	private static String row(RankTable table, int row) {
		String text = "";
		for (int col = 0; col < table.getColCount(); col++) {
			text += table.getName(row, col) + table.getScore(row, col) + " ";
		}
		return text.trim();
	}

	@Test
	public void lowerIsBetterKeepsOrderTiesAfterAndDropsWhatDoesNotFit() throws Exception {
		// One row of three columns, with "-" and 300 as the default name and score.
		RankTable table = new RankTable("Times", "-", 300, 1, 3, false);
		table.insertScore(0, "a", 200);
		table.insertScore(0, "b", 100);
		table.insertScore(0, "c", 200);
		assertEquals("b100 a200 c200", row(table, 0));
		// a worse score does not fit; a repeat of the previous score and 0 are not inserted
		table.insertScore(0, "d", 250);
		// 50 beats all three entries, so it goes first and pushes c200 off the end.
		table.insertScore(0, "e", 50);
		table.insertScore(0, "f", 50);
		table.insertScore(0, "g", 0);
		assertEquals("e50 b100 a200", row(table, 0));
		// an empty name is stored as a blank
		table.insertScore(0, "", 60);
		assertEquals(" 60", table.getName(0, 1) + table.getScore(0, 1));
		// After 60 goes in, the row holds 50, 60 and 100. A score equal to the worst kept entry is
		// not better, and 99 is.
		assertFalse(table.isBetter(0, 100));
		assertTrue(table.isBetter(0, 99));
	}

	@Test
	public void savedRowsReadBackAndAnotherShapeGetsDefaults() throws Exception {
		RankTable table = new RankTable("Saved", "-", 300, 2, 2, false);
		table.insertScore(1, "z", 120);
		table.save();
		assertEquals("z120 -300", row(new RankTable("Saved", "-", 300, 2, 2, false), 1));
		// Three rows instead of two do not match the saved shape, so every entry comes back as the
		// default n and 9.
		assertEquals("n9 n9", row(new RankTable("Saved", "n", 9, 3, 2, false), 1));
	}
}
