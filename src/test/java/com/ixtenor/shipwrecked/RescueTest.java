package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RescueTest {
	static ShipwreckedCanvas game;

	/**
	 * Enters a screen and puts its enemies and pickups away, so no orb is picked up on the way to
	 * the friend; a fight that began at its door is let run out.
	 */
	static void enter(int vx, int vy) {
		Host.enter(vx, vy);
		ShipwreckedCanvas.enemyCount = -1;
		ShipwreckedCanvas.hasFoodOnMap = false;
		Host.sleep(100);
		Host.waitClosingBoxes("the world after a fight", () -> {
			if (game.gameState == 22) {
				MoleGame.timeLeft = 0;
			}
			return game.gameState == 20;
		});
	}

	/** Lets the kidnap timer run out away from home, then walks into the lone friend. */
	static BattleScreen kidnapAndTouch() {
		enter(8, 14);
		ShipwreckedCanvas.kidnapTimer = 0;
		Host.waitFor("the friend warning", () -> game.gameState == 11);
		assertTrue(ShipwreckedCanvas.friendActive[ShipwreckedCanvas.activeFriend] == 1);
		Host.press(Host.FIRE);
		Host.waitFor("the world", () -> game.gameState == 20);
		int friend = ShipwreckedCanvas.activeFriend;
		int location = ShipwreckedCanvas.friendLocations[friend];
		enter(location & 65535, location >> 16);
		int cx = (ShipwreckedCanvas.friendCounters[friend].x >> 13) / 22;
		int cy = (ShipwreckedCanvas.friendCounters[friend].y >> 13) / 22;
		boolean fromWest = cx >= 2;
		Host.place((fromWest ? cx - 1 : cx + 1) * 22, cy * 22 - 10);
		Host.hold(fromWest ? Host.RIGHT : Host.LEFT, 600);
		Host.waitFor("the battle", () -> game.gameState == 29 && ShipwreckedCanvas.battleScreen != null && ShipwreckedCanvas.battleScreen.phase >= 1);
		return ShipwreckedCanvas.battleScreen;
	}

	@Test
	public void orbsThrownAtRisingEnemiesWinTheFriendsBackAndNoOrbsLose() {
		game = Host.start();
		Host.newGameInWorld();
		ShipwreckedCanvas.storyActive = false;
		ShipwreckedCanvas.inventory[6] = 20;
		BattleScreen battle = kidnapAndTouch();
		assertEquals(2 * 22, BattleScreen.waterLevel);
		// Two kills short of the fifteen that win.
		battle.kills = 13;
		long end = System.currentTimeMillis() + 30000;
		while (battle.phase == 1 && System.currentTimeMillis() < end) {
			int target = -1;
			for (int l = 0; l < 5; l++) {
				if (BattleScreen.enemyStates[l] >= 1 && BattleScreen.enemyStates[l] <= 4) {
					target = battle.enemies[l].x / 22;
				}
			}
			int column = battle.shipX / 22;
			if (target < 0 || BattleScreen.shipHit) {
				Host.sleep(50);
			} else if (target != column) {
				Host.press(target < column ? Host.LEFT : Host.RIGHT);
			} else if (BattleScreen.torpedoLive[column] == 0) {
				int orbs = ShipwreckedCanvas.inventory[6];
				Host.press(Host.FIRE);
				assertEquals(orbs - 1, ShipwreckedCanvas.inventory[6]);
			} else {
				Host.sleep(50);
			}
		}
		assertTrue(battle.kills >= 15);
		Host.waitFor("the world", () -> game.gameState == 20);
		assertTrue(battle.victory);
		assertFalse(ShipwreckedCanvas.friendOut);
		for (int k = 0; k < 4; k++) {
			assertEquals(16 | 21 << 16, ShipwreckedCanvas.friendLocations[k]);
			assertEquals(0, ShipwreckedCanvas.friendActive[k]);
			assertEquals(70, ShipwreckedCanvas.friendFood[k]);
		}

		// Taken again, with no orbs the battle is lost and the friend stays away. A spear hit still
		// pending at the win is not carried into this battle.
		BattleScreen.shipHit = true;
		BattleScreen.hitTimer = 1000;
		ShipwreckedCanvas.inventory[6] = 0;
		BattleScreen lost = kidnapAndTouch();
		Host.waitFor("the world", () -> game.gameState == 20);
		assertFalse(lost.victory);
		assertFalse(BattleScreen.shipHit);
		assertEquals(1, ShipwreckedCanvas.friendActive[ShipwreckedCanvas.activeFriend]);
	}
}
