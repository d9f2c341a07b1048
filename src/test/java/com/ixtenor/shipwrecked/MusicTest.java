package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ixtenor.pixelmaster.MidiPlayer;

public class MusicTest {
	/** The first run: music off in the main menu, kept in the shipopt store on disk. */
	public static void main(String[] args) {
		boolean ok = false;
		try {
			ok = firstRun();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		Runtime.getRuntime().halt(ok ? 0 : 1);
	}

	static boolean firstRun() throws Exception {
		Host.start("file");
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		Host.waitFor("music off", () -> !MidiPlayer.enabled);
		return !MidiPlayer.playing && new String(Host.record("shipopt")).equals("0");
	}

	@Test
	public void musicToggleIsStoredAndReadAtTheNextStart() throws Exception {
		ShipwreckedCanvas game = Host.startAfter(MusicTest.class);
		assertFalse(MidiPlayer.enabled);
		assertFalse(MidiPlayer.playing);

		// Main menu: MUSIC (entry 2, CONTINUE is skipped) turns it back on and the title tune plays.
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		Host.waitFor("music on", () -> MidiPlayer.enabled && MidiPlayer.playing);
		assertArrayEquals("1".getBytes(), Host.record("shipopt"));

		// In-game menu: its first entry toggles music too.
		Host.press(Host.LEFT);
		Host.newGameInWorld();
		Host.press(Host.SOFT_RIGHT);
		Host.waitFor("the in-game menu", () -> game.gameState == 7);
		Host.press(Host.FIRE);
		Host.waitFor("music off", () -> !MidiPlayer.enabled);
		assertFalse(MidiPlayer.playing);
		assertArrayEquals("0".getBytes(), Host.record("shipopt"));
		Host.press(Host.FIRE);
		Host.waitFor("the map tune", () -> MidiPlayer.enabled && MidiPlayer.playing);
		assertArrayEquals("1".getBytes(), Host.record("shipopt"));
		assertEquals(7, game.gameState);
	}
}
