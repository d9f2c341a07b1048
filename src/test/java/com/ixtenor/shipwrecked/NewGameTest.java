/*
 * Plants a record in the save store, picks NEW GAME, pages through the three intro texts with
 * FIRE, then checks that the world loads on its start screen with the old record gone and the
 * opening wipe finished.
 */
package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameDeletesTheSaveRunsTheIntroAndOpensOnTheStartScreen() throws Exception {
		ShipwreckedCanvas game = Host.start();
		// A nonempty record, so the empty record read back after the world loads shows that NEW
		// GAME deleted it.
		RecordStore old = RecordStore.openRecordStore("shipwrecked", true);
		old.addRecord(new byte[] {1, 2, 3}, 0, 3);
		old.closeRecordStore();

		Host.press(Host.FIRE);
		Host.waitFor("the intro", () -> game.gameState == 13);
		assertEquals(3, ShipwreckedCanvas.introText.length);
		assertEquals(ShipwreckedCanvas.introText[0], ShipwreckedCanvas.currentText.replace('\u00a3', ' ').trim());
		Host.press(Host.FIRE);
		assertEquals(1, ShipwreckedCanvas.introIndex);
		Host.press(Host.FIRE);
		assertEquals(2, ShipwreckedCanvas.introIndex);
		// The last page's key starts the closing wipe, then the world loads.
		Host.press(Host.FIRE);
		Host.waitFor("the world", () -> game.gameState == 9);
		assertEquals(null, ShipwreckedCanvas.introText);
		assertEquals(36, ShipwreckedCanvas.tileImages.length);
		assertEquals(16, ShipwreckedCanvas.mapTiles.viewX);
		assertEquals(21, ShipwreckedCanvas.mapTiles.viewY);
		assertEquals(132, Host.playerX());
		assertEquals(18, Host.playerY());
		// The old record is gone: the world load reopens the store empty.
		assertArrayEquals(new byte[0], Host.record("shipwrecked"));
		Host.waitFor("the opening wipe", () -> !game.needsRepaint);
		// Every slide bar at width 0 means the wipe has drawn nothing more.
		for (int bar : game.slideWidths) {
			assertEquals(0, bar);
		}
	}
}
