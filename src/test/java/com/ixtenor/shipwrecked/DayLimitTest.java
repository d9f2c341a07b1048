/*
 * Starts a saved game and puts the day clock just before its tick on day 11. The tick moves the
 * game to day 12 and the ending state 19. A key then deletes the save record and ends the MIDlet.
 */
package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DayLimitTest {
	@Test
	public void dayTwelveEndsTheGameAndAKeyDeletesTheSaveAndQuits() throws Exception {
		ShipwreckedCanvas game = Host.start();
		Host.newGameInWorld();
		game.saveGame();
		ShipwreckedCanvas.dayCount = 11;
		ShipwreckedCanvas.dayTick = 4;
		ShipwreckedCanvas.dayTimer = 29950;
		Host.waitFor("the day-limit ending", () -> game.gameState == 19 && !game.needsRepaint && ShipwreckedCanvas.textLines != null);
		assertEquals(12, ShipwreckedCanvas.dayCount);
		// Half a second later the state is still 19, so the ending waits for a key.
		Host.sleep(500);
		assertEquals(19, game.gameState);
		assertEquals("THE END", ShipwreckedCanvas.textLines[0]);
		Host.press(Host.FIRE);
		Host.waitForQuit();
		assertNull(Host.record("shipwrecked"));
	}
}
