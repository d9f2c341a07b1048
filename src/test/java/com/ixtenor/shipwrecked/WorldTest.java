/*
 * Drives a running game through Host to check world-screen behaviour: walking and wall blocking,
 * moving to the next screen, enemies wandering, pickups filling inventory and life, and the day
 * clock. The game is started once for the whole class, so every test shares its static state. Each
 * test therefore sets the fields it depends on (view position, map cells, life, timers) directly
 * before acting, rather than relying on what an earlier test left behind.
 */
package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {
	/**
	 * Shared by all tests; only its gameState is read here, everything else goes through static
	 * fields.
	 */
	static ShipwreckedCanvas game;

	@BeforeClass
	public static void startInTheWorld() {
		game = Host.start();
		Host.newGameInWorld();
	}

	@Test
	public void arrowsWalkWallsBlockAndEdgesLeadToTheNextScreen() {
		// Starting at x 66 and holding down must change only y, so the check on x proves the walk
		// stays straight.
		Host.place(66, 40);
		Host.hold(Host.DOWN, 300);
		assertTrue(Host.playerY() > 40);
		assertEquals(66, Host.playerX());
		// The start screen's right edge is a wall at this height.
		Host.place(120, 18);
		Host.hold(Host.RIGHT, 1200);
		assertTrue(Host.playerX() > 130);
		// After 1.2 s of walking right the player got past 130, but x + 14 must still be below
		// 154, so the wall stopped it.
		assertTrue(Host.playerX() + 14 < 154);
		// Through the door in the top wall to the screen above.
		Host.place(110, 10);
		Host.hold(Host.UP, 800);
		// Leaving through the top door moves the view from row 21 to row 14 in the same column 16.
		assertEquals(14, ShipwreckedCanvas.mapTiles.viewY);
		assertEquals(16, ShipwreckedCanvas.mapTiles.viewX);
		// The player re-enters the new screen near its bottom edge, below y 100.
		assertTrue(Host.playerY() > 100);
		// Screens in row 14 have enemies of kind 0; they wander inside the screen.
		while (ShipwreckedCanvas.enemyCount <= 0) {
			Host.enter(16, 14);
		}
		ShipController enemy = ShipwreckedCanvas.enemies[0];
		assertEquals(0, enemy.kind);
		int x = enemy.body.x, y = enemy.body.y;
		// The wait also ends if gameState leaves 20, so a state change cannot block the test
		// forever.
		Host.waitFor("the enemy to move", () -> enemy.body.x != x || enemy.body.y != y || game.gameState != 20);
		// Body coordinates are shifted right by 13 before being compared with the screen bounds, x
		// 0..154 and y 22..132.
		assertTrue(enemy.body.x >> 13 >= 0 && enemy.body.x >> 13 <= 154);
		assertTrue(enemy.body.y >> 13 >= 22 && enemy.body.y >> 13 <= 132);
	}

	@Test
	public void pickupsFillTheirSlotsAndTheHudFollows() {
		// Back on the start screen, which has no enemies.
		ShipwreckedCanvas.mapTiles.viewX = 16;
		ShipwreckedCanvas.mapTiles.viewY = 21;
		ShipwreckedCanvas.enemyCount = -1;
		ShipwreckedCanvas.mapTiles.reset(true);
		ShipwreckedCanvas.lifeValue = 4096;
		// Item types 1, 2 and 3 go to inventory slots 6, 4 and 5; type 4 adds to lifeValue
		// instead.
		int[] slots = {6, 4, 5};
		for (int type = 1; type <= 4; type++) {
			int before = type < 4 ? ShipwreckedCanvas.inventory[slots[type - 1]] : ShipwreckedCanvas.lifeValue;
			// Cell row 24, column 19 is cell (3,3) of the screen whose view origin is (16,21); the
			// walk right from (60,50) must reach it, and it must read 0 once collected.
			ShipwreckedCanvas.mapCells[21 + 3][16 + 3] = (byte) type;
			ShipwreckedCanvas.hasFoodOnMap = true;
			Host.place(60, 50);
			Host.hold(Host.RIGHT, 200);
			assertEquals(0, ShipwreckedCanvas.mapCells[24][19]);
			if (type < 4) {
				assertEquals(before + 1, ShipwreckedCanvas.inventory[slots[type - 1]]);
			} else {
				// Each heart adds 1638, so the life set to 4096 ends at 5734.
				assertEquals(before + 1638, ShipwreckedCanvas.lifeValue);
			}
		}
		// 5734 of 8192 shows three hearts once the life bar is redrawn.
		Host.waitFor("the life bar", () -> !ShipwreckedCanvas.redrawLife);
		assertEquals(3, ShipwreckedCanvas.lifeHearts);
	}

	@Test
	public void theDayClockTicksEveryThirtySeconds() {
		byte tick = ShipwreckedCanvas.dayTick;
		// Putting the timer just under thirty seconds makes the next tick arrive within a fraction
		// of a second.
		ShipwreckedCanvas.dayTimer = 29900;
		Host.waitFor("a tick", () -> ShipwreckedCanvas.dayTick == tick + 1);
		// From tick 4 the next tick must roll over to tick 0 and day 1, so a day is five 30-second
		// ticks, two and a half minutes.
		ShipwreckedCanvas.dayTick = 4;
		ShipwreckedCanvas.dayTimer = 29900;
		Host.waitFor("a day", () -> ShipwreckedCanvas.dayCount == 1 && ShipwreckedCanvas.dayTick == 0);
		Host.waitFor("the days drawn", () -> !ShipwreckedCanvas.redrawDays);
	}
}
