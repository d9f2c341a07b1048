/*
 * Checks main-menu navigation on a fresh start with no save: RIGHT and LEFT wrap between entries 0
 * and 5, and CONTINUE, entry 1, is skipped in both directions.
 */
package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void leftAndRightWrapAndSkipContinueWithoutASave() {
		Host.start();
		// From the preselected 0, the first RIGHT lands on 2 because entry 1 is skipped.
		int[] rightward = {2, 3, 4, 5, 0};
		for (int expected : rightward) {
			Host.press(Host.RIGHT);
			assertEquals(expected, ShipwreckedCanvas.menuSelection);
		}
		Host.press(Host.LEFT);
		assertEquals(5, ShipwreckedCanvas.menuSelection);
		Host.press(Host.LEFT);
		Host.press(Host.LEFT);
		Host.press(Host.LEFT);
		assertEquals(2, ShipwreckedCanvas.menuSelection);
		// CONTINUE (1) is skipped.
		Host.press(Host.LEFT);
		assertEquals(0, ShipwreckedCanvas.menuSelection);
	}
}
