/*
 * Calls saveGame and loadGame directly while the game waits in its menu, checking the record's
 * byte layout, how loading rewinds the tutorial step and clears the shown step, the same rewind
 * after TRY AGAIN from game over, and the day clock in updateWorld. NAME_ASCENDING fixes the
 * a-to-d order, since all four tests share the static game state and the record store.
 */
package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The save record, the tutorial rewind and the day clock, with the game waiting in its menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRulesTest {
	static ShipwreckedCanvas game;
	/** The step each tutorial step rewinds to on continue and on try again. */
	static final int[] REWIND = {0, 0, 2, 3, 3, 5, 5, 5, 8, 9, 10, 10, 12, 13, 14, 15};

	@BeforeClass
	public static void startAndOpenTheMenu() {
		game = Host.startInMenu();
	}

	@Test
	public void a_theRecordHoldsEachFieldInOrderAndLoadsBack() throws Exception {
		byte[] inventory = {7, 6, 5, 4, 3, 2, 1};
		System.arraycopy(inventory, 0, ShipwreckedCanvas.inventory, 0, 7);
		// Four distinct bytes, so the record shows their order: 4, 3, 2, 1, low byte first.
		ShipwreckedCanvas.lifeValue = 0x01020304;
		ShipwreckedCanvas.foodValue = 8000;
		ShipwreckedCanvas.friendFood[3] = 99;
		BoardScreen.tiles[4][4] = 26;
		BoardScreen.cellData[4][4] = 3 << 24 | 0x010203;
		ShipwreckedCanvas.dayTick = 2;
		ShipwreckedCanvas.dayCount = 9;
		ShipwreckedCanvas.storyTiles[8] = 35;
		ShipwreckedCanvas.storyActive = true;
		ShipwreckedCanvas.eventFlag = true;
		ShipwreckedCanvas.storyStep = 8;
		ShipwreckedCanvas.shownStep = 8;
		game.saveGame();
		byte[] r = Host.record("shipwrecked");
		// 7 inventory bytes, 4 each for life, food and friend food, 25 field tiles, 25 four-byte
		// cell words, 2 day bytes, 9 story tiles and 4 flag and step bytes: 159 in all.
		assertEquals(7 + 4 + 4 + 4 + 25 + 25 * 4 + 2 + 9 + 4, r.length);
		assertArrayEquals(inventory, java.util.Arrays.copyOfRange(r, 0, 7));
		assertArrayEquals(new byte[] {4, 3, 2, 1}, java.util.Arrays.copyOfRange(r, 7, 11));
		assertEquals(99, r[18]);
		// Field tiles start at offset 19 and go row by row, so [4][4] is the 25th, at 19 + 24.
		assertEquals(26, r[19 + 24]);
		// Cell words start at 44; word 24 holds 3 << 24 | 0x010203, written low byte first as 3,
		// 2, 1, then the type 3.
		assertArrayEquals(new byte[] {3, 2, 1, 3}, java.util.Arrays.copyOfRange(r, 44 + 24 * 4, 44 + 25 * 4));
		assertArrayEquals(new byte[] {2, 9}, java.util.Arrays.copyOfRange(r, 144, 146));
		assertEquals(35, r[154]);
		// storyActive and eventFlag as 1, then storyStep and shownStep, both 8.
		assertArrayEquals(new byte[] {1, 1, 8, 8}, java.util.Arrays.copyOfRange(r, 155, 159));

		java.util.Arrays.fill(ShipwreckedCanvas.inventory, (byte) 0);
		ShipwreckedCanvas.lifeValue = 1;
		ShipwreckedCanvas.foodValue = 1;
		BoardScreen.tiles[4][4] = 19;
		BoardScreen.cellData[4][4] = 0;
		ShipwreckedCanvas.dayCount = 0;
		ShipwreckedCanvas.eventFlag = false;
		game.loadGame();
		assertArrayEquals(inventory, ShipwreckedCanvas.inventory);
		assertEquals(0x01020304, ShipwreckedCanvas.lifeValue);
		assertEquals(8000, ShipwreckedCanvas.foodValue);
		// Derived on load, not stored: 8000 * 100 / 8192 = 97.6, cut to 97.
		assertEquals(97, ShipwreckedCanvas.foodPercent);
		// Derived from friend food 99.
		assertEquals(3, ShipwreckedCanvas.friendMood[3]);
		assertEquals(26, BoardScreen.tiles[4][4]);
		assertEquals(3 << 24 | 0x010203, BoardScreen.cellData[4][4]);
		assertEquals(9, ShipwreckedCanvas.dayCount);
		// The load puts storyTiles[8] back on the map at (20, 24).
		assertEquals(35, Host.tile(20, 24));
		assertEquals(true, ShipwreckedCanvas.eventFlag);
		// Step 8 is kept, and its box will show again.
		assertEquals(8, ShipwreckedCanvas.storyStep);
		assertEquals(-1, ShipwreckedCanvas.shownStep);
		ShipwreckedCanvas.lifeValue = 8192;
	}

	@Test
	public void b_continueRewindsTheTutorialToTheStartOfItsChapter() {
		for (int step = 0; step < 16; step++) {
			ShipwreckedCanvas.storyStep = (byte) step;
			ShipwreckedCanvas.shownStep = (byte) step;
			game.saveGame();
			game.loadGame();
			assertEquals("step " + step, REWIND[step], ShipwreckedCanvas.storyStep);
			// Continue keeps the shown step only at steps 9, 13 and 15; every other step's box
			// shows again.
			boolean kept = step == 9 || step == 13 || step == 15;
			assertEquals("step " + step, kept ? step : -1, ShipwreckedCanvas.shownStep);
		}
		// Step 10 sends a friend away again.
		assertEquals(true, ShipwreckedCanvas.friendActive[ShipwreckedCanvas.activeFriend] == 1);
	}

	@Test
	public void c_tryAgainRewindsTheSameWay() throws Exception {
		RecordStore.deleteRecordStore("shipwrecked");
		ShipwreckedCanvas.storyActive = false;
		ShipwreckedCanvas.eventFlag = false;
		for (int step = 0; step < 16; step++) {
			ShipwreckedCanvas.storyStep = (byte) step;
			ShipwreckedCanvas.shownStep = (byte) step;
			ShipwreckedCanvas.textLines = null;
			// Setting state 15 sends the game to game over; textLines, cleared just above, becomes
			// non-null once the game-over text is loaded for this pass.
			game.gameState = 15;
			Host.waitFor("game over", () -> ShipwreckedCanvas.textLines != null);
			// FIRE on the game-over choice it opens on goes back to the world.
			Host.press(Host.FIRE);
			Host.waitFor("the world", () -> game.gameState == 20);
			// Step 9 is kept; back on screen 16,21 the world then moves it on to 10.
			assertEquals("step " + step, step == 9 ? 10 : REWIND[step], ShipwreckedCanvas.storyStep);
			// Unlike continue, try again also keeps step 0's shown step.
			boolean kept = step == 0 || step == 9 || step == 13 || step == 15;
			assertEquals("step " + step, kept ? step : -1, ShipwreckedCanvas.shownStep);
		}
		// Leaves the game parked in its in-game menu, as the class setup did, before d calls
		// updateWorld directly.
		Host.press(Host.SOFT_RIGHT);
		Host.waitFor("the in-game menu", () -> game.gameState == 7);
	}

	@Test
	public void d_thirtySecondsMakeATickFiveTicksADayAndTwelveDaysStopTheClock() {
		ShipwreckedCanvas.dayCount = 0;
		ShipwreckedCanvas.dayTick = 3;
		// Each updateWorld adds frameTime >> 3 to dayTimer, so the first call leaves it at 29999,
		// still short of a tick, and only the second call ticks.
		ShipwreckedCanvas.dayTimer = 29999 - (ShipwreckedCanvas.frameTime >> 3);
		game.updateWorld();
		assertEquals(3, ShipwreckedCanvas.dayTick);
		game.updateWorld();
		assertEquals(4, ShipwreckedCanvas.dayTick);
		ShipwreckedCanvas.dayTimer = 30000;
		game.updateWorld();
		// The fifth tick wraps dayTick from 4 to 0 and counts a day.
		assertEquals(0, ShipwreckedCanvas.dayTick);
		assertEquals(1, ShipwreckedCanvas.dayCount);
		ShipwreckedCanvas.dayCount = 12;
		ShipwreckedCanvas.dayTimer = 30000;
		game.updateWorld();
		assertEquals(0, ShipwreckedCanvas.dayTick);
		assertEquals(12, ShipwreckedCanvas.dayCount);
		// At 12 days the timer still grows but is not reset, and neither tick nor day count moves:
		// the clock has stopped.
		assertEquals(30000 + (ShipwreckedCanvas.frameTime >> 3), ShipwreckedCanvas.dayTimer);
		ShipwreckedCanvas.dayCount = 0;
	}
}
