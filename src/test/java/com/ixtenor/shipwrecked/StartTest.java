package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ixtenor.pixelmaster.MidiPlayer;

public class StartTest {
	@Test
	public void splashThenMainMenuWithMusicOnByDefault() throws Exception {
		ShipwreckedCanvas game = Host.start();
		assertEquals(5, game.gameState);
		// The splash dropped the logo after its second; the font and menu are loaded.
		assertEquals(null, ShipwreckedCanvas.logoImage);
		assertEquals(45, ShipwreckedCanvas.fontImages.length);
		assertEquals(8, ShipwreckedCanvas.fontCharWidth);
		assertNotNull(ShipwreckedCanvas.menuImages[9]);
		assertEquals("NEW GAME", ShipwreckedCanvas.menuItems[0]);
		// No shipopt store existed, so it was created with music on.
		assertArrayEquals("1".getBytes(), Host.record("shipopt"));
		assertTrue(MidiPlayer.enabled);
		assertTrue(MidiPlayer.playing);
		// No save: NEW GAME is preselected.
		assertEquals(0, ShipwreckedCanvas.menuSelection);
	}
}
