/*
 * Saves a game holding 9 in inventory slot 6, clears that slot, and loses a fight by striking an
 * empty hole with only 100 life, which leads to game over, state 15. Choosing the first entry
 * reloads the save with full life. HELP afterwards starts at its first topic.
 */
package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {
	@Test
	public void noLifeLeftGivesGameOverAndTryAgainReloadsTheSave() {
		ShipwreckedCanvas game = Host.start();
		Host.newGameInWorld();
		ShipwreckedCanvas.inventory[6] = 9;
		game.saveGame();
		ShipwreckedCanvas.inventory[6] = 0;
		// startFight and isUp read FightTest.game, so it has to point at this game first.
		FightTest.game = game;
		FightTest.startFight();
		ShipwreckedCanvas.lifeValue = 100;
		int empty = 0;
		while (FightTest.isUp(empty)) {
			empty++;
		}
		// Key codes 49 onward are the digit keys from '1', so this strikes the first hole with no
		// mole.
		Host.press(49 + empty);
		Host.waitFor("game over", () -> game.gameState == 15 && ShipwreckedCanvas.textLines != null);
		assertEquals(0, ShipwreckedCanvas.menuSelection);
		Host.press(Host.DOWN);
		assertEquals(1, ShipwreckedCanvas.menuSelection);
		Host.press(Host.UP);
		Host.press(Host.FIRE);
		Host.waitFor("the world", () -> game.gameState == 20 || game.gameState == 9);
		// Life is full again and the saved inventory is back.
		assertEquals(9, ShipwreckedCanvas.inventory[6]);
		assertEquals(8192, ShipwreckedCanvas.lifeValue);
		assertEquals(16, ShipwreckedCanvas.mapTiles.viewX);
		assertEquals(21, ShipwreckedCanvas.mapTiles.viewY);
		// HELP from the in-game menu then shows its first topic, not the game-over text.
		Host.closeBoxes();
		// open and choose read InGameMenuTest.game, set here the same way.
		InGameMenuTest.game = game;
		InGameMenuTest.open(20);
		InGameMenuTest.choose(3);
		Host.waitFor("help", () -> game.gameState == 2 && ShipwreckedCanvas.currentText != null);
		assertTrue(ShipwreckedCanvas.currentText.startsWith("WALK"));
	}
}
