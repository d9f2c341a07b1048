package com.ixtenor.pixelmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TileMapTest {
	/** A 16 x 14 map with a view of 8 x 7 at 8,7; tile = x + y * 16 wrapped to 0..63. */
	static TileMap map() {
		TileMap m = new TileMap(16, 14, 8, 7);
		for (int i = 0; i < m.tiles.length; i++) {
			m.tiles[i] = (byte) (i & 63);
		}
		m.viewX = 8;
		m.viewY = 7;
		m.blockThreshold = 9;
		// A new map's cursor is not at the view: reset starts the walk.
		m.reset(true);
		return m;
	}

	static int dirtyCells(TileMap m) {
		int n = 0;
		for (int c; (c = m.nextCell()) != -1;) {
			if (c < 0) {
				n++;
			}
		}
		m.reset(false);
		return n;
	}

	@Test
	public void nextCellWalksTheViewAndReportsEachDirtyCellOnce() {
		TileMap m = map();
		m.reset(false);
		int first = m.nextCell();
		// Dirty (bit 31), tile at map 8,7 = 120 & 63 = 56, view column 0, row 0.
		assertEquals(0x80000000 | 56, first);
		int count = 1;
		int last = first;
		for (int c; (c = m.nextCell()) != -1; count++) {
			last = c;
		}
		assertEquals(56, count);
		assertEquals(0x80000000 | ((13 * 16 + 15) & 63) | 7 << 6 | 6 << 18, last);
		assertEquals(0, dirtyCells(m));
		m.reset(true);
		assertEquals(56, dirtyCells(m));
	}

	@Test
	public void marksAreClampedToTheView() {
		TileMap m = map();
		dirtyCells(m);
		m.markCell(-3, 99);
		m.markCell(3, 2);
		m.markCell(3, 2);
		assertEquals(2, dirtyCells(m));
		// Pixels 30..50 by 0..10 cover columns 1 and 2 of row 0.
		m.markRect(30, 0, 50, 10);
		assertEquals(2, dirtyCells(m));
		m.markRect(-40, -40, 1000, 1000);
		assertEquals(56, dirtyCells(m));
		// The four corners of a box inside one cell mark that cell alone; a negative one nothing.
		m.markCorners(23, 23, 40, 40);
		assertEquals(1, dirtyCells(m));
		m.markCorners(-1, 0, 40, 40);
		assertEquals(0, dirtyCells(m));
	}

	@Test
	public void blockingReadsTheFourCornersAndTilesAreViewRelative() {
		TileMap m = new TileMap(16, 14, 8, 7);
		m.viewX = 8;
		m.viewY = 7;
		m.blockThreshold = 9;
		m.setTile(10, 9, (byte) 9);
		assertEquals(9, m.getTile(2, 2));
		assertEquals(-1, m.getTile(8, 0));
		assertEquals(-1, m.getTile(0, -1));
		assertTrue(m.isBlocked(40, 40, 50, 50));
		assertTrue(m.isBlocked(30, 30, 45, 45));
		assertFalse(m.isBlocked(20, 20, 43, 43));
		m.setTile(10, 9, (byte) 8);
		assertFalse(m.isBlocked(40, 40, 50, 50));
		// Offsets: the base is a map cell, only the offset is checked against the view.
		m.setTileOffset(8, 7, 2, 2, (byte) 5);
		assertEquals(5, m.getTileOffset(8, 7, 2, 2));
		assertEquals(5, m.getTile(2, 2));
		assertEquals(-1, m.getTileOffset(8, 7, 8, 2));
	}

	@Test
	public void markersAreFoundAtTheBoxCorners() {
		TileMap m = new TileMap(8, 7, 8, 7);
		m.markers[2 * 8 + 3] = 1;
		assertEquals(1, m.getMarker(66, 44, 70, 50));
		assertEquals(1, m.getMarker(50, 30, 70, 50));
		assertEquals(0, m.getMarker(0, 0, 20, 20));
		// Coordinates past the view are clamped to its last cell.
		m.markers[6 * 8 + 7] = 2;
		assertEquals(2, m.getMarker(500, 500, 600, 600));
	}
}
