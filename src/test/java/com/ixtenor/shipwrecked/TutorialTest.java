package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest {
	@Test
	public void boxesShowAtTheirStepsAndTheFirstGateOpensWithThreeBaitAndSeeds() {
		ShipwreckedCanvas game = Host.start();
		Host.newGame();
		assertEquals(0, ShipwreckedCanvas.storyStep);
		assertArrayEquals(game.loadTextTable("tutorial_food1"), ShipwreckedCanvas.storyLines);
		Host.press(Host.FIRE);
		Host.waitFor("the world", () -> game.gameState == 20);
		// While the tutorial runs, both gates are closed.
		assertEquals(9, Host.tile(2, 24));
		assertEquals(9, Host.tile(29, 24));
		assertEquals(13, Host.tile(4, 7));
		assertEquals(13, Host.tile(8, 5));

		// Step 2 waits for three bait and three seeds; the third seed opens the first gate.
		ShipwreckedCanvas.storyStep = 2;
		ShipwreckedCanvas.shownStep = 2;
		ShipwreckedCanvas.inventory[4] = 3;
		ShipwreckedCanvas.inventory[5] = 2;
		ShipwreckedCanvas.mapCells[24][19] = 3;
		ShipwreckedCanvas.hasFoodOnMap = true;
		Host.place(60, 50);
		Host.hold(Host.RIGHT, 200);
		assertEquals(3, ShipwreckedCanvas.storyStep);
		for (int k = 0; k < ShipwreckedCanvas.extraBlocks.length; k += 2) {
			assertEquals(1, Host.tile(ShipwreckedCanvas.extraBlocks[k], ShipwreckedCanvas.extraBlocks[k + 1]));
		}
		assertEquals(9, Host.tile(2, 24));
		// The next box, the way to the farm, shows at once.
		Host.waitFor("the next box", () -> game.gameState == 9);
		assertArrayEquals(game.loadTextTable("tutorial_gofarm"), ShipwreckedCanvas.storyLines);
	}
}
