/*
 * Drives the running MIDlet from the main menu to the about screen, state 3, and back to the menu,
 * state 5, checking that the text lines are loaded there and cleared on return.
 */
package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {
	@Test
	public void aboutShowsItsTextAndAnyKeyReturns() {
		ShipwreckedCanvas game = Host.start();
		for (int i = 0; i < 3; i++) {
			Host.press(Host.RIGHT);
		}
		assertEquals(4, ShipwreckedCanvas.menuSelection);
		Host.press(Host.FIRE);
		Host.waitFor("about", () -> game.gameState == 3);
		assertEquals("SHIPWRECKED", ShipwreckedCanvas.textLines[0]);
		Host.press(Host.DOWN);
		Host.waitFor("the main menu", () -> game.gameState == 5);
		assertEquals(null, ShipwreckedCanvas.textLines);
	}
}
