/*
 * Saves a new game, then sets foodValue to 8192 so that the game reaches its ending state 17 with
 * six menu images and the ending text.
 */
package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EndingTest {
	@Test
	public void fullProgressShowsTheEndingAndAKeyDeletesTheSaveAndQuits() throws Exception {
		ShipwreckedCanvas game = Host.start();
		Host.newGameInWorld();
		game.saveGame();
		// The record exists before the ending, so the final null check shows that the ending
		// deleted it.
		assertNotNull(Host.record("shipwrecked"));
		ShipwreckedCanvas.foodValue = 8192;
		Host.waitFor("the ending", () -> game.gameState == 17 && ShipwreckedCanvas.menuImages != null && ShipwreckedCanvas.textLines != null);
		assertEquals(6, ShipwreckedCanvas.menuImages.length);
		assertEquals("THE END", ShipwreckedCanvas.textLines[0]);
		Host.press(Host.FIRE);
		Host.waitForQuit();
		assertNull(Host.record("shipwrecked"));
	}
}
