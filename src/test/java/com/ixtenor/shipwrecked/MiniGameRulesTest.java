package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixtenor.pixelmaster.PingPongCounter;
import com.ixtenor.pixelmaster.TileMap;

/**
 * The rules under the mini-games, stepped by hand with 50 ms frames (400) while the game waits in
 * its in-game menu, where its own loop leaves them alone.
 */
public class MiniGameRulesTest {
	static ShipwreckedCanvas game;

	@BeforeClass
	public static void startAndOpenTheMenu() {
		game = Host.startInMenu();
	}

	@After
	public void noWipe() {
		game.needsRepaint = false;
	}

	@Test
	public void enemiesWanderInsideTheScreenThenBlinkOutLeavingTheirDrop() {
		TileMap map = ShipwreckedCanvas.mapTiles;
		int[] drops = {2, 4, 3};
		for (byte kind = 0; kind < 3; kind++) {
			ShipController enemy = new ShipController();
			enemy.kind = kind;
			enemy.state = 1;
			enemy.direction = 1;
			enemy.body.x = 66 << 13;
			enemy.body.y = 66 << 13;
			for (int i = 0; i < 400; i++) {
				enemy.update(400);
				int x = enemy.body.x >> 13, y = enemy.body.y >> 13;
				assertTrue(x + "," + y, x >= 0 && x <= 154 && y >= 22 && y <= 132);
				if (enemy.state == 1) {
					assertFalse(x + "," + y, map.isBlocked(x + 4, y + 16, x + 14, y + 22));
				}
			}
			enemy.state = 3;
			int cx = ((enemy.body.x >> 13) + 11) / 22, cy = ((enemy.body.y >> 13) + 11) / 22;
			ShipwreckedCanvas.mapCells[map.viewY + cy][map.viewX + cx] = 0;
			boolean shown = enemy.visible;
			enemy.update(400);
			assertEquals(!shown, enemy.visible);
			for (int i = 0; i < 60 && enemy.state == 3; i++) {
				enemy.update(400);
			}
			assertEquals(0, enemy.state);
			assertEquals(drops[kind], ShipwreckedCanvas.mapCells[map.viewY + cy][map.viewX + cx]);
		}
	}

	/** Steps the fight until the hammer is back up. */
	static void swing(int hole) {
		MoleGame.pressMask = 2 << hole;
		for (int i = 0; i < 15; i++) {
			game.moleGame.update(400);
		}
	}

	@Test
	public void hitsCostTimeAndMissesAndEscapesCostLife() {
		MoleGame mole = ShipwreckedCanvas.moleGame;
		mole.start(5, 8192, 75, 5);
		mole.update(400);
		assertEquals(MoleGame.STATE_ACTIVE, MoleGame.state);
		for (int m = 0; m < 5; m++) {
			MoleGame.moleTimers[m] = 100000;
			MoleGame.moleStates[m] = 0;
		}
		MoleGame.moleStates[0] = 2;
		MoleGame.moleHoles[0] = 4;
		ShipwreckedCanvas.lifeValue = 8192;
		swing(4);
		assertEquals(4, MoleGame.moleStates[0]);
		assertEquals(70, MoleGame.timeLeft);
		assertEquals(1975, MoleGame.baseDelay);
		assertEquals(8192, ShipwreckedCanvas.lifeValue);
		swing(7);
		assertEquals(8192 - 512, ShipwreckedCanvas.lifeValue);
		// A mole that goes back down unhit costs 1024.
		MoleGame.moleStates[0] = 3;
		MoleGame.moleHoles[0] = 4;
		MoleGame.moleOffsets[0] = 4 << 13;
		mole.update(400);
		assertEquals(0, MoleGame.moleStates[0]);
		assertEquals(8192 - 512 - 1024, ShipwreckedCanvas.lifeValue);
		// Time up waits for every mole to be down; no life left overrides it.
		MoleGame.timeLeft = 0;
		MoleGame.moleStates[1] = 2;
		MoleGame.moleTimers[1] = 100000;
		mole.update(400);
		assertEquals(MoleGame.STATE_ACTIVE, MoleGame.state);
		MoleGame.moleStates[1] = 0;
		mole.update(400);
		assertEquals(MoleGame.STATE_TIME_UP, MoleGame.state);
		MoleGame.state = MoleGame.STATE_ACTIVE;
		ShipwreckedCanvas.lifeValue = 0;
		MoleGame.moleStates[1] = 2;
		MoleGame.pressMask = 2;
		mole.update(400);
		assertEquals(MoleGame.STATE_DEAD, MoleGame.state);
		ShipwreckedCanvas.lifeValue = 8192;
		// The next fight starts with every mole down and the hammer up.
		mole.start(5, 8192, 75, 5);
		for (int m = 0; m < 5; m++) {
			assertEquals(0, MoleGame.moleStates[m]);
			assertEquals(0, MoleGame.moleOffsets[m]);
		}
		assertEquals(0, MoleGame.hammerState);
	}

	@Test
	public void fieldTicksCountDownGrowDryAndWither() {
		BoardScreen board = ShipwreckedCanvas.boardScreen;
		// Type 2, just watered: a countdown of 3.
		BoardScreen.tiles[0][0] = 21;
		BoardScreen.cellData[0][0] = 2 << 24 | 3 << 8;
		board.advance(30000, false);
		assertEquals(2 << 24 | 2 << 8 | 1, BoardScreen.cellData[0][0]);
		board.advance(30000, false);
		ShipwreckedCanvas.dryWarningDue = false;
		board.advance(30000, false);
		// The countdown is spent: watered ground dries.
		assertEquals(22, BoardScreen.tiles[0][0]);
		assertTrue(ShipwreckedCanvas.dryWarningDue);
		// No tick while the cell menu is open.
		board.selecting = 1;
		board.advance(30000, false);
		board.selecting = 0;
		assertEquals(2 << 24 | 3, BoardScreen.cellData[0][0]);
		// Exactly five growth ticks ripen it into tile 25.
		BoardScreen.cellData[0][0] = 2 << 24 | 3 << 8 | 3;
		board.advance(30000, false);
		board.advance(30000, false);
		assertEquals(25, BoardScreen.tiles[0][0]);
		assertEquals(25, Host.tile(1, 1));
		// Twelve idle ticks after the countdown wither it into tile 23.
		for (int i = 0; i < 13; i++) {
			board.advance(30000, false);
		}
		assertEquals(23, BoardScreen.tiles[0][0]);
		// Rollover ripens every typed cell at once; untyped cells stay.
		BoardScreen.tiles[1][1] = 21;
		BoardScreen.cellData[1][1] = 3 << 24;
		BoardScreen.tiles[2][2] = 19;
		BoardScreen.cellData[2][2] = 0;
		board.advance(0, true);
		assertEquals(26, BoardScreen.tiles[1][1]);
		assertEquals(19, BoardScreen.tiles[2][2]);
	}

	@Test
	public void tensionSteersTheReelAndTheLineLandsOrEscapes() {
		ShipwreckedMiniGame.canvas = game;
		ShipwreckedMiniGame fishing = new ShipwreckedMiniGame();
		ShipwreckedMiniGame.ringRadii = new int[3];
		ShipwreckedMiniGame.fish = new PingPongCounter();
		fishing.state = 8;
		fishing.playerX = 77 << 13;
		fishing.playerY = 22 << 13;
		fishing.lineX = 77 << 13;
		fishing.lineY = 120 << 13;
		ShipwreckedMiniGame.reelStepX = 0;
		ShipwreckedMiniGame.reelStepY = fishing.playerY - fishing.lineY >> 6;
		ShipwreckedMiniGame.fightTimer = 100000;
		ShipwreckedMiniGame.fishPulling = false;
		ShipwreckedMiniGame.tension = 3000;
		// Slack: fire raises the tension, which above 4096 lets the line run out.
		ShipwreckedCanvas.fireKeyPressed = 1;
		fishing.update(400);
		assertEquals(3400, ShipwreckedMiniGame.tension);
		ShipwreckedMiniGame.fishPulling = true;
		fishing.update(400);
		assertEquals(3000, ShipwreckedMiniGame.tension);
		ShipwreckedMiniGame.tension = 8100;
		ShipwreckedCanvas.fireKeyPressed = 0;
		int y = fishing.lineY;
		fishing.update(400);
		assertEquals(8192, ShipwreckedMiniGame.tension);
		assertTrue(fishing.lineY > y);
		// Below 4096 the line comes in, until it is within 22 px: a fish.
		ShipwreckedMiniGame.fishPulling = false;
		ShipwreckedMiniGame.tension = 4000;
		ShipwreckedCanvas.fireKeyPressed = 1;
		int fish = ShipwreckedCanvas.inventory[1];
		for (int i = 0; i < 200 && fishing.state == 8; i++) {
			y = fishing.lineY;
			ShipwreckedMiniGame.tension = 4000;
			fishing.update(0);
			assertTrue(fishing.lineY <= y);
		}
		assertEquals(10, fishing.state);
		assertEquals(fish + 1, ShipwreckedCanvas.inventory[1]);
		// Past y 198 the fish gets away.
		fishing.state = 8;
		fishing.lineY = 199 << 13;
		ShipwreckedMiniGame.tension = 0;
		fishing.update(400);
		assertEquals(0, fishing.state);
		ShipwreckedCanvas.fireKeyPressed = 0;
	}

	@Test
	public void theBattleIsWonAtFifteenKillsAndLostWithoutOrbsOrLife() {
		BattleScreen.game = game;
		BattleScreen battle = new BattleScreen();
		battle.update(400);
		assertEquals(1, battle.phase);
		assertEquals(44, BattleScreen.waterLevel);
		// A torpedo reaching an enemy that is up in its column kills it.
		ShipwreckedCanvas.inventory[6] = 5;
		BattleScreen.enemyStates[0] = 2;
		BattleScreen.enemyTimers[0] = 100000;
		battle.enemies[0].x = 2 * 22;
		BattleScreen.torpedoLive[2] = 1;
		BattleScreen.torpedoDepth[2] = 30 << 13;
		battle.update(400);
		assertEquals(1, battle.kills);
		assertEquals(6, BattleScreen.enemyStates[0]);
		assertEquals(0, BattleScreen.torpedoLive[2]);
		// Fifteen kills win only once every enemy is down, and none rises again.
		battle.kills = 15;
		java.util.Arrays.fill(BattleScreen.enemyStates, (byte) 0);
		java.util.Arrays.fill(BattleScreen.enemyTimers, 0);
		battle.update(400);
		assertEquals(2, battle.phase);
		for (byte state : BattleScreen.enemyStates) {
			assertEquals(0, state);
		}

		BattleScreen noOrbs = new BattleScreen();
		noOrbs.update(400);
		ShipwreckedCanvas.inventory[6] = 0;
		noOrbs.update(400);
		assertEquals(5, noOrbs.phase);
		assertFalse(noOrbs.victory);
		assertFalse(noOrbs.finished);

		BattleScreen noLife = new BattleScreen();
		noLife.update(400);
		ShipwreckedCanvas.inventory[6] = 5;
		ShipwreckedCanvas.lifeValue = 0;
		noLife.update(400);
		assertTrue(noLife.finished);
		assertFalse(noLife.victory);
		ShipwreckedCanvas.lifeValue = 8192;
	}
}
