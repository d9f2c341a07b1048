package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpPagesThroughFiveTopicsAndTheSoftKeyLeaves() {
		ShipwreckedCanvas game = Host.start();
		Host.press(Host.RIGHT);
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		Host.waitFor("help", () -> game.gameState == 2 && ShipwreckedCanvas.currentText != null);
		// The first topic is longer than a screen: a key shows its next page, not the next topic.
		assertTrue(ShipwreckedCanvas.textOverflow);
		String first = ShipwreckedCanvas.currentText;
		Host.press(Host.DOWN);
		assertEquals(0, ShipwreckedCanvas.helpIndex);
		// The second page goes on where the first stopped.
		String pages = (first + " " + ShipwreckedCanvas.currentText).replaceAll("[\u00a3 ]+", " ");
		assertTrue(pages, String.join(" ", game.loadTextTable("help_world")).startsWith(pages.trim()));
		int presses = 0;
		while (game.gameState == 2 && presses++ < 20) {
			Host.press(Host.DOWN);
		}
		assertEquals(5, ShipwreckedCanvas.helpIndex);
		Host.waitFor("the main menu", () -> game.gameState == 5);

		// Opened again, the right soft key leaves at once, here from the in-game menu.
		Host.press(Host.LEFT);
		Host.press(Host.LEFT);
		Host.newGameInWorld();
		Host.press(Host.SOFT_RIGHT);
		Host.waitFor("the in-game menu", () -> game.gameState == 7);
		Host.press(Host.UP);
		Host.press(Host.UP);
		assertEquals(3, ShipwreckedCanvas.menuSelection);
		Host.press(Host.FIRE);
		Host.waitFor("help", () -> game.gameState == 2 && ShipwreckedCanvas.currentText != null);
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.waitFor("the second topic", () -> ShipwreckedCanvas.helpIndex == 1 && ShipwreckedCanvas.currentText != null);
		Host.press(Host.SOFT_RIGHT);
		Host.waitFor("the game", () -> game.gameState == 20);
	}
}
