/*
 * Checks save and continue across two runs. main, the first run on file-backed stores, starts a
 * new game, sets known inventory, friend food, life, food, a field cell, the day clock, a story
 * tile and a tutorial step, then saves from the in-game menu. The test starts after that run and
 * checks that CONTINUE brings back each value, the tiles they put on the map and the rewound
 * tutorial step.
 */
package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveContinueTest {
	static final byte[] INVENTORY = {1, 2, 3, 4, 5, 6, 7};
	static final byte[] FOOD = {10, 40, 70, 100};

	/** The first run: a new game with its state set, saved from the in-game menu. */
	public static void main(String[] args) {
		try {
			firstRun();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Reached only if firstRun threw or wrote no record, since its success path halts with 0
		// itself.
		Runtime.getRuntime().halt(1);
	}

	static void firstRun() throws Exception {
		ShipwreckedCanvas game = Host.start("file");
		Host.newGameInWorld();
		System.arraycopy(INVENTORY, 0, ShipwreckedCanvas.inventory, 0, 7);
		System.arraycopy(FOOD, 0, ShipwreckedCanvas.friendFood, 0, 4);
		ShipwreckedCanvas.lifeValue = 5000;
		ShipwreckedCanvas.foodValue = 4096;
		BoardScreen.tiles[2][3] = 25;
		BoardScreen.cellData[2][3] = 2 << 24 | 3 << 8 | 4;
		ShipwreckedCanvas.dayTick = 3;
		ShipwreckedCanvas.dayCount = 5;
		ShipwreckedCanvas.storyTiles[0] = 33;
		ShipwreckedCanvas.storyStep = 7;
		Host.press(Host.SOFT_RIGHT);
		Host.waitFor("the in-game menu", () -> game.gameState == 7);
		// DOWN from the preselected entry 0 moves to SAVE, entry 1.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitFor("the menu to close", () -> game.gameState != 7);
		if (Host.record("shipwrecked").length > 0) {
			Runtime.getRuntime().halt(0);
		}
	}

	@Test
	public void continueRestoresWhatTheSaveHolds() throws Exception {
		ShipwreckedCanvas game = Host.startAfter(SaveContinueTest.class);
		// A save exists: CONTINUE is preselected.
		assertEquals(1, ShipwreckedCanvas.menuSelection);
		Host.press(Host.FIRE);
		Host.waitFor("the world", () -> game.gameState == 20 || game.gameState == 9);
		assertArrayEquals(INVENTORY, ShipwreckedCanvas.inventory);
		assertArrayEquals(FOOD, ShipwreckedCanvas.friendFood);
		// Moods are not in the record; loading derives them from friend food, so 10, 40, 70 and
		// 100 give 0, 2, 3 and 3.
		assertArrayEquals(new byte[] {0, 2, 3, 3}, ShipwreckedCanvas.friendMood);
		assertEquals(5000, ShipwreckedCanvas.lifeValue);
		assertEquals(4096, ShipwreckedCanvas.foodValue);
		// Also derived on load: 4096 * 100 / 8192 = 50.
		assertEquals(50, ShipwreckedCanvas.foodPercent);
		assertEquals(25, BoardScreen.tiles[2][3]);
		assertEquals(2 << 24 | 3 << 8 | 4, BoardScreen.cellData[2][3]);
		// The field shows on the home screen, cells 1..5.
		assertEquals(25, Host.tile(4, 3));
		assertEquals(3, ShipwreckedCanvas.dayTick);
		assertEquals(5, ShipwreckedCanvas.dayCount);
		assertEquals(33, Host.tile(18, 22));
		assertTrue(ShipwreckedCanvas.storyActive);
		// Step 7, in the middle of fishing, rewinds to step 5 and shows it again.
		assertEquals(5, ShipwreckedCanvas.storyStep);
		Host.waitFor("the box of step 5", () -> game.gameState == 9);
		assertArrayEquals(game.loadTextTable("tutorial_gofish"), ShipwreckedCanvas.storyLines);
	}
}
