package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
	static ShipwreckedCanvas game;

	@BeforeClass
	public static void startInTheWorld() {
		game = Host.start();
		Host.newGameInWorld();
	}

	/** Walks onto screen 16,14 until an enemy is there, and touches it. */
	static ShipController startFight() {
		Host.closeBoxes();
		do {
			Host.enter(16, 14);
		} while (ShipwreckedCanvas.enemyCount <= 0 && game.gameState == 20);
		if (game.gameState == 20) {
			// The other enemies are put away, so that none walks into the player after this fight.
			for (int k = 1; k < ShipwreckedCanvas.enemyCount; k++) {
				ShipwreckedCanvas.enemies[k].state = 0;
			}
			ShipController enemy = ShipwreckedCanvas.enemies[0];
			Host.place(enemy.body.x >> 13, enemy.body.y >> 13);
		}
		// At the first fight its tutorial box opens once the wipe is done.
		Host.waitFor("the holes", () -> game.gameState == 9 || game.gameState == 22 && MoleGame.state == MoleGame.STATE_ACTIVE && !game.needsRepaint);
		Host.closeBoxes();
		return ShipwreckedCanvas.enemies[ShipwreckedCanvas.fightEnemy];
	}

	/** Swings at a hole whose mole is up, once one is. */
	static void hitAMole() {
		Host.waitFor("a mole", () -> upMole() >= 0 && MoleGame.hammerState == 0);
		Host.press(49 + MoleGame.moleHoles[upMole()]);
	}

	static int upMole() {
		for (int m = 0; m < MoleGame.moleCount; m++) {
			if (MoleGame.moleStates[m] == 2) {
				return m;
			}
		}
		return -1;
	}

	@Test
	public void a_touchingAnEnemyStartsTheFightAndTimeUpLeavesItsDrop() {
		ShipController enemy = startFight();
		assertEquals(1, ShipwreckedCanvas.storyStep);
		// The holes are the nine tiles of 18, in row order.
		assertEquals(3 * 22 | 1 * 22 << 16, MoleGame.holePositions[0]);
		assertEquals(5 * 22 | 5 * 22 << 16, MoleGame.holePositions[8]);
		// Hits use up the time, 5 each; two hits are left. Moles that get away meanwhile cost life,
		// so there is plenty.
		MoleGame.timeLeft = 10;
		ShipwreckedCanvas.lifeValue = 8 * 8192;
		hitAMole();
		Host.waitFor("a hit", () -> MoleGame.timeLeft == 5);
		hitAMole();
		Host.waitFor("time up", () -> game.gameState != 22);
		assertEquals(2, ShipwreckedCanvas.storyStep);
		// The beaten enemy blinks out and leaves bait (2) in the map cell under its centre.
		int cx = ((enemy.body.x >> 13) + 11) / 22, cy = ((enemy.body.y >> 13) + 11) / 22;
		Host.waitClosingBoxes("the drop", () -> enemy.state == 0);
		assertEquals(2, ShipwreckedCanvas.mapCells[14 + cy][16 + cx]);
		assertTrue(ShipwreckedCanvas.hasFoodOnMap);
	}

	@Test
	public void b_aMissWithTheLastLifeLeadsToGameOver() {
		startFight();
		ShipwreckedCanvas.lifeValue = 400;
		int empty = 0;
		while (isUp(empty)) {
			empty++;
		}
		Host.press(49 + empty);
		Host.waitFor("game over", () -> game.gameState == 15);
		assertTrue(ShipwreckedCanvas.lifeValue <= 0);
		Host.waitFor("its choices", () -> ShipwreckedCanvas.textLines != null && "TRY AGAIN".equals(ShipwreckedCanvas.textLines[1]));
	}

	static boolean isUp(int hole) {
		for (int m = 0; m < MoleGame.moleCount; m++) {
			if (MoleGame.moleStates[m] != 0 && MoleGame.moleHoles[m] == hole) {
				return true;
			}
		}
		return false;
	}
}
