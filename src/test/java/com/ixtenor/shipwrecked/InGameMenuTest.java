package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ixtenor.pixelmaster.MidiPlayer;

public class InGameMenuTest {
	static ShipwreckedCanvas game;

	static void open(int from) {
		Host.press(Host.SOFT_RIGHT);
		Host.waitFor("the in-game menu", () -> game.gameState == 7);
		assertEquals(from, game.previousState);
		assertEquals(0, ShipwreckedCanvas.menuSelection);
	}

	static void choose(int item) {
		for (int i = 0; i < item; i++) {
			Host.press(Host.DOWN);
		}
		assertEquals(item, ShipwreckedCanvas.menuSelection);
		Host.press(Host.FIRE);
	}

	@Test
	public void eachChoiceActsAndTheMenuClosesToWhereItOpened() throws Exception {
		game = Host.start();
		Host.newGameInWorld();
		open(20);
		Host.press(Host.UP);
		assertEquals(4, ShipwreckedCanvas.menuSelection);
		Host.press(Host.DOWN);
		assertEquals(0, ShipwreckedCanvas.menuSelection);
		choose(0);
		Host.waitFor("music off", () -> !MidiPlayer.enabled);
		Host.press(Host.FIRE);
		Host.waitFor("music on", () -> MidiPlayer.enabled);
		// SAVE writes the store and closes the menu.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitFor("the world", () -> game.gameState == 20);
		assertNotEquals(0, Host.record("shipwrecked").length);
		// CONTINUE closes it.
		open(20);
		choose(2);
		Host.waitFor("the world", () -> game.gameState == 20);
		// HELP opens help, which returns to the world.
		open(20);
		choose(3);
		Host.waitFor("help", () -> game.gameState == 2);
		Host.press(Host.SOFT_RIGHT);
		Host.waitFor("the world", () -> game.gameState == 20);
		// The world goes on as after CONTINUE: the next tick comes, and its odd house phase puts
		// its tile in the first slot without moving on.
		ShipwreckedCanvas.foodValue = 4100;
		Host.tick();
		assertEquals(31, Host.tile(18, 22));
		assertEquals(0, ShipwreckedCanvas.storyTileCount);

		// From a mini-game, fishing, the menu returns to it.
		Host.enter(0, 21);
		Host.place(22, 44);
		Host.waitFor("the water", () -> ShipwreckedCanvas.onWater);
		ShipwreckedCanvas.inventory[4] = 1;
		Host.press(Host.FIRE);
		Host.waitFor("fishing", () -> game.gameState == 24 && !game.needsRepaint);
		open(24);
		choose(2);
		Host.waitFor("fishing", () -> game.gameState == 24);
		assertTrue(ShipwreckedCanvas.miniGame.state >= 1);

		// QUIT ends the MIDlet.
		open(24);
		choose(4);
		Host.waitForQuit();
	}
}
