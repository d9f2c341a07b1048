package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FeedingTest {
	@Test
	public void foodGoesToTheFriendSetsItsMoodAndTicksBuildTheHouse() {
		ShipwreckedCanvas game = Host.start();
		Host.newGameInWorld();
		// Facing down, just above the friend at cell 5,2.
		Host.place(110, 22);
		Host.waitFor("the friend", () -> ShipwreckedCanvas.nearFriend == 3);
		byte[] inventory = ShipwreckedCanvas.inventory;
		inventory[0] = 1;
		inventory[1] = 2;
		Host.press(Host.FIRE);
		Host.waitFor("feeding", () -> game.gameState == 27);
		Host.press(Host.RIGHT);
		assertEquals(1, ShipwreckedCanvas.selectedFood);
		Host.press(Host.FIRE);
		assertEquals(40, ShipwreckedCanvas.friendFood[2]);
		assertEquals(2, ShipwreckedCanvas.friendMood[2]);
		Host.press(Host.FIRE);
		assertEquals(80, ShipwreckedCanvas.friendFood[2]);
		assertEquals(3, ShipwreckedCanvas.friendMood[2]);
		assertEquals(0, inventory[1]);
		// An empty slot feeds nothing.
		Host.press(Host.FIRE);
		assertEquals(80, ShipwreckedCanvas.friendFood[2]);
		// Food is capped at 100.
		inventory[1] = 1;
		Host.press(Host.FIRE);
		assertEquals(100, ShipwreckedCanvas.friendFood[2]);
		Host.press(Host.LEFT);
		Host.press(Host.LEFT);
		assertEquals(3, ShipwreckedCanvas.selectedFood);
		Host.press(Host.UP);
		Host.waitFor("the world", () -> game.gameState == 20);

		// Each tick costs every friend 4 food; a well-fed one adds 100 to the progress, which
		// places the house tiles on this screen.
		ShipwreckedCanvas.foodValue = 4000;
		Host.tick();
		assertEquals(96, ShipwreckedCanvas.friendFood[2]);
		assertEquals(3, ShipwreckedCanvas.friendMood[2]);
		assertEquals(0, ShipwreckedCanvas.friendMood[0]);
		assertEquals(4100, ShipwreckedCanvas.foodValue);
		assertEquals(50, ShipwreckedCanvas.foodPercent);
		assertEquals(35, ShipwreckedCanvas.foodBarWidth);
		assertEquals(31, Host.tile(18, 22));

		// Food never drops below 0; 30..69 is mood 2 and adds 60, and 70 counts only as 70 and up.
		ShipwreckedCanvas.friendFood[0] = 3;
		ShipwreckedCanvas.friendFood[1] = 72;
		ShipwreckedCanvas.friendFood[3] = 74;
		Host.tick();
		assertEquals(0, ShipwreckedCanvas.friendFood[0]);
		assertEquals(68, ShipwreckedCanvas.friendFood[1]);
		assertEquals(2, ShipwreckedCanvas.friendMood[1]);
		assertEquals(3, ShipwreckedCanvas.friendMood[3]);
		assertEquals(4100 + 60 + 100 + 100, ShipwreckedCanvas.foodValue);
		// While a friend is out, nobody eats and every mood is 1.
		ShipwreckedCanvas.friendActive[3] = 1;
		Host.tick();
		assertEquals(68, ShipwreckedCanvas.friendFood[1]);
		for (byte mood : ShipwreckedCanvas.friendMood) {
			assertEquals(1, mood);
		}
		assertEquals(4360, ShipwreckedCanvas.foodValue);
	}
}
