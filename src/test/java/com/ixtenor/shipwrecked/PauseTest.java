/*
 * Hides the canvas in the world to check that the tune stops, a "Paused" alert takes the display
 * and the game stops running. It then puts the canvas back and checks that the tune plays again
 * and the player moves.
 */
package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import com.ixtenor.pixelmaster.MidiPlayer;

public class PauseTest {
	@Test
	public void hidingTheGameStopsTheMusicAndShowsPausedAndShowingItGoesOn() {
		ShipwreckedCanvas game = Host.start();
		Host.newGameInWorld();
		Host.waitFor("the map tune", () -> MidiPlayer.playing);
		game.hideNotify();
		assertFalse(MidiPlayer.playing);
		Host.waitFor("the alert", () -> ShipwreckedCanvas.display.getCurrent() instanceof Alert);
		Displayable current = ShipwreckedCanvas.display.getCurrent();
		assertEquals("Paused", current.getTitle());
		assertFalse(ShipwreckedCanvas.isRunning);

		// Putting the canvas back on the display is the only step taken; the waits show that the
		// game restarts and its tune plays from that alone.
		ShipwreckedCanvas.display.setCurrent(game);
		Host.waitFor("the game", () -> ShipwreckedCanvas.isRunning);
		assertSame(game, ShipwreckedCanvas.display.getCurrent());
		Host.waitFor("the map tune", () -> MidiPlayer.playing);
		Host.place(66, 40);
		// Holding DOWN for 300 ms from y 40 must move the player lower, with the game still in the
		// world, state 20.
		Host.hold(Host.DOWN, 300);
		assertTrue(Host.playerY() > 40);
		assertEquals(20, game.gameState);
	}
}
