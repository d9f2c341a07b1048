package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTableTest {
	static ShipwreckedCanvas game;

	@BeforeClass
	public static void startGame() {
		game = Host.start();
	}

	@Test
	public void linesAreCountedAndAMissingKeyGivesANullLine() {
		// Index 7 keeps its leading space, so loaded lines are not trimmed.
		assertEquals(8, game.loadTextTable("mainmenu").length);
		assertEquals(" OFF", game.loadTextTable("mainmenu")[7]);
		assertArrayEquals(new String[] {"GAME OVER", "TRY AGAIN", "QUIT"}, game.loadTextTable("gameover"));
		assertEquals(16, ShipwreckedCanvas.tutorialKeys.length);
		for (String key : ShipwreckedCanvas.tutorialKeys) {
			// Each of the 16 tutorial keys holds exactly one line.
			assertEquals(key, 1, game.loadTextTable(key).length);
		}
		// A missing key gives one null line.
		String[] missing = game.loadTextTable("nosuchkey");
		assertEquals(1, missing.length);
		assertNull(missing[0]);
	}

	@Test
	public void wrapTextPagesKeepEveryWordOnce() {
		String text = "ONE TWO THREE FOUR FIVE SIX SEVEN EIGHT NINE TEN ELEVEN TWELVE";
		String[] lines = {text};
		StringBuilder words = new StringBuilder();
		int pages = 0;
		boolean more;
		do {
			// 56 px holds seven 8 px characters a line; 30 px holds three lines of 10 px.
			more = game.wrapText(56, 30, lines);
			pages++;
			String[] pageLines = ShipwreckedCanvas.currentText.split("\u00a3");
			assertTrue(pageLines.length <= 3);
			for (String line : pageLines) {
				// Trimmed first, so padding does not count toward the 56 px limit.
				assertTrue(line, ShipwreckedCanvas.textWidth(line.trim()) < 56);
				words.append(' ').append(line.trim());
			}
		} while (more && pages < 10);
		// Rejoining every page's lines and collapsing spaces must give back the text, so no word
		// was lost, repeated or cut between lines or pages.
		assertEquals(text, words.toString().trim().replaceAll(" +", " "));
		assertTrue(pages >= 4);
		// Zero once wrapText has returned its last page, so the next text starts from its
		// beginning.
		assertEquals(0, ShipwreckedCanvas.textOffset);
		// A box tall enough takes the whole text on one page.
		assertFalse(game.wrapText(176, 200, lines));
		assertEquals(text, ShipwreckedCanvas.currentText.replace('\u00a3', ' ').trim());
	}
}
