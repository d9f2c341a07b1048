package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FishingTest {
	@Test
	public void aCastCostsABaitAndReelingInAddsAFish() {
		ShipwreckedCanvas game = Host.start();
		Host.newGameInWorld();
		Host.enter(0, 21);
		// Column 1 of screen 0,21 is water.
		Host.place(22, 44);
		Host.waitFor("the water", () -> ShipwreckedCanvas.onWater);
		ShipwreckedCanvas.inventory[4] = 2;
		Host.press(Host.FIRE);
		Host.waitFor("the fish or leave menu", () -> game.gameState == 24 && ShipwreckedCanvas.miniGame.state == 1 && !game.needsRepaint);
		ShipwreckedMiniGame fishing = ShipwreckedCanvas.miniGame;
		// A fish in every cell, so the hook lands near one.
		for (byte[] row : fishing.fishGrid) {
			java.util.Arrays.fill(row, (byte) 1);
		}
		assertEquals(0, ShipwreckedMiniGame.menuChoice);
		Host.press(Host.FIRE);
		assertEquals(2, fishing.state);
		assertEquals(1, ShipwreckedCanvas.inventory[4]);
		Host.press(Host.FIRE);
		assertEquals(3, fishing.state);
		Host.press(Host.FIRE);
		Host.waitFor("the bite", () -> fishing.state == 7);
		Host.press(Host.FIRE);
		assertEquals(8, fishing.state);
		reel(game, fishing);
		assertEquals(10, fishing.state);
		assertEquals(1, ShipwreckedCanvas.inventory[1]);

		// Dismissed, the round starts over at the menu; leaving returns to the world.
		Host.sleep(600);
		Host.press(Host.FIRE);
		Host.waitFor("the menu", () -> fishing.state == 1);
		Host.press(Host.RIGHT);
		assertEquals(1, ShipwreckedMiniGame.menuChoice);
		Host.press(Host.FIRE);
		Host.waitFor("the world", () -> game.gameState == 20);
		assertTrue(ShipwreckedMiniGame.finished);
		assertEquals(1, ShipwreckedCanvas.inventory[4]);
	}

	/** Keeps the tension near 3000, where the line comes in: fire raises it when the fish is slack. */
	static void reel(ShipwreckedCanvas game, ShipwreckedMiniGame fishing) {
		boolean down = false;
		long end = System.currentTimeMillis() + 20000;
		while (fishing.state == 8 && System.currentTimeMillis() < end) {
			boolean raise = ShipwreckedMiniGame.tension < 3000;
			boolean fire = ShipwreckedMiniGame.fishPulling != raise;
			if (fire != down) {
				if (fire) {
					game.keyPressed(Host.FIRE);
				} else {
					game.keyReleased(Host.FIRE);
				}
				down = fire;
			}
			Host.sleep(20);
		}
		game.keyReleased(Host.FIRE);
	}
}
