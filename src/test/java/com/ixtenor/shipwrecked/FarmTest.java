package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FarmTest {
	static ShipwreckedCanvas game;

	/** Opens the cell menu, moves to the option and fires it; the action runs after a blink. */
	static void choose(int option) {
		Host.press(Host.FIRE);
		for (int i = 0; i < option; i++) {
			Host.press(Host.RIGHT);
		}
		Host.press(Host.FIRE);
		Host.waitFor("the action", () -> ShipwreckedCanvas.boardScreen.selecting == 0);
	}

	@Test
	public void plantWaterRipenAndHarvestACell() {
		game = Host.start();
		Host.newGameInWorld();
		// The path to the farm, opened as the tutorial does at step 2 -> 3.
		for (int k = 0; k < ShipwreckedCanvas.extraBlocks.length; k += 2) {
			ShipwreckedCanvas.mapTiles.setTile(ShipwreckedCanvas.extraBlocks[k], ShipwreckedCanvas.extraBlocks[k + 1], (byte) 1);
		}
		Host.enter(0, 0);
		assertTrue(ShipwreckedCanvas.atHome);
		ShipwreckedCanvas.inventory[5] = 1;
		Host.press(Host.FIRE);
		Host.waitFor("the field", () -> game.gameState == 26 && ShipwreckedCanvas.boardScreen.state == 1);
		BoardScreen board = ShipwreckedCanvas.boardScreen;
		assertEquals(22, BoardScreen.originX);
		assertEquals(22, BoardScreen.originY);
		// The first tick at home leaves the cursor where the player put it.
		Host.press(Host.RIGHT);
		Host.tick();
		assertEquals(1, board.cursorX);
		Host.press(Host.LEFT);

		choose(0);
		assertEquals(0, ShipwreckedCanvas.inventory[5]);
		assertEquals(22, BoardScreen.tiles[0][0]);
		int type = BoardScreen.cellData[0][0] >> 24;
		assertTrue(type >= 1 && type <= 3);
		// With no seed left, planting is not offered on an empty cell.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(0, BoardScreen.optionEnabled[0]);
		Host.press(Host.SOFT_RIGHT);
		// A choice cancelled while it blinks is dropped, and does not act in the next cell's menu.
		ShipwreckedCanvas.inventory[5] = 1;
		Host.press(Host.FIRE);
		game.keyPressed(Host.FIRE);
		Host.waitFor("the blink", () -> board.blinkTimer > 0);
		game.keyReleased(Host.FIRE);
		Host.press(Host.SOFT_RIGHT);
		ShipwreckedCanvas.inventory[5] = 0;
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.sleep(600);
		assertEquals(1, board.selecting);
		assertEquals(19, BoardScreen.tiles[1][0]);
		assertEquals(19, BoardScreen.tiles[2][0]);
		assertEquals(0, ShipwreckedCanvas.inventory[5]);
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.UP);
		Host.press(Host.UP);

		choose(1);
		assertEquals(21, BoardScreen.tiles[0][0]);
		ShipwreckedCanvas.dryWarningDue = false;
		Host.tick();
		Host.tick();
		Host.tick();
		// The water is used up: the cell dries out and the dry warning is raised.
		assertEquals(22, BoardScreen.tiles[0][0]);
		assertTrue(ShipwreckedCanvas.dryWarningDue);
		choose(1);
		Host.tick();
		assertEquals(21, BoardScreen.tiles[0][0]);
		Host.tick();
		// Five growth ticks ripen it into tile 23 + type, also on the world map.
		assertEquals(23 + type, BoardScreen.tiles[0][0]);
		assertEquals(23 + type, Host.tile(1, 1));

		int[] slotOfType = {0, 3, 2, 0};
		int before = ShipwreckedCanvas.inventory[slotOfType[type]];
		choose(2);
		assertEquals(before + 1, ShipwreckedCanvas.inventory[slotOfType[type]]);
		assertEquals(19, BoardScreen.tiles[0][0]);
		assertEquals(19, Host.tile(1, 1));

		// Right past the last column reaches the exit button.
		for (int i = 0; i < 5; i++) {
			Host.press(Host.RIGHT);
		}
		assertTrue(board.onButton);
		Host.press(Host.FIRE);
		Host.waitFor("the world", () -> game.gameState == 20);
		assertFalse(board.onButton);
	}
}
