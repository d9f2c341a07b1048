/*
 * From the main menu, one LEFT press selects entry 5, and firing it ends the MIDlet.
 */
package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitInTheMainMenuEndsTheMidlet() {
		Host.start();
		Host.press(Host.LEFT);
		assertEquals(5, ShipwreckedCanvas.menuSelection);
		Host.press(Host.FIRE);
		Host.waitForQuit();
	}
}
