/*
 * Moves one map creature through a state machine driven by update with the elapsed time. State 1
 * walks it in one of four directions, keeps it in the play area and off blocked tiles, and picks a
 * new direction after each bounce. Every 88 pixels walked, it may switch to state 2, a timed rest.
 * State 3 blinks it, drops a food cell into mapCells and leaves state 0, which update ignores.
 * body holds the fixed-point position and is advanced through bounds chosen by kind.
 */
package com.ixtenor.shipwrecked;

import com.ixtenor.pixelmaster.PingPongCounter;

public final class ShipController {
	/**
	 * Controller for a wandering map object.
	 * Positions are fixed point values with 13 fractional bits.
	*/
	public PingPongCounter body = new PingPongCounter();
	byte state;
	public byte direction;
	public byte lastDirection;
	public byte kind;
	/**
	 * Fixed-point distance walked since the last rest check.
	 */
	int accumulator;
	boolean bounced;
	public boolean visible;
	/**
	 * Shared by all controllers; set to 22 plus the map's pixel height, so the lowest allowed top
	 * edge is mapHeight - 44.
	 */
	static int mapHeight;
	int timer;
	int blinkTimer;
	static ShipwreckedCanvas engine;
	/**
	 * Starting animation value per kind: kind 0 uses 0 to 2, kind 1 uses 3 to 6, and kind 2 uses 8
	 * to 15 depending on direction.
	 */
	static final int offsets[] = {
		0, 3, 7
	};

	public ShipController() {
		bounced = false;
		mapHeight = 22 + ShipwreckedCanvas.mapTiles.pixelHeight;
	}

	public final void update(int i) {
		switch (state) {
			case 1:
			{
				blinkTimer = 2000;
				visible = true;
				// Step length this frame; 180224 is 22 << 13, one tile in fixed point, scaled
				// through multiplyFixed by the elapsed time.
				int j = ShipwreckedCanvas.multiplyFixed(180224, i);
				accumulator += j;
				// After 88 pixels the distance restarts, and a 10-bit random value below 512 gives
				// an even chance of resting for 2000 to 3023 time units.
				if (accumulator >> 13 >= 88) {
					accumulator = 0;
					bounced = true;
					int k = ShipwreckedCanvas.random.nextInt() & 0x3ff;
					if (k < 512) {
						state = 2;
						// Because + binds tighter than >>, each corner is shifted after adding or
						// subtracting j, so the marked rectangle is widened by one step on every
						// side.
						ShipwreckedCanvas.mapTiles.markCorners(body.x - j >> 13,
								body.y - j >> 13,
								(body.x + j >> 13) +
										ShipwreckedCanvas.enemyImages[0]
												.getWidth(),
								(body.y + j >> 13) +
										ShipwreckedCanvas.enemyImages[0]
												.getHeight());
						timer = 2000 +
								 (ShipwreckedCanvas.random.nextInt() & 0x3ff);
						return;
					}
				}
				// Direction codes: 0 is down, 1 right, 2 up, 3 left.
				if (direction == 0) {
					body.y += j;
				}
				if (direction == 2) {
					body.y -= j;
				}
				if (direction == 3) {
					body.x -= j;
				}
				if (direction == 1) {
					body.x += j;
				}
				// 1261568 is 154 << 13, the rightmost allowed x; y is kept between 22 and
				// mapHeight - 44.
				if (body.x < 0) {
					body.x = 0;
					bounced = true;
					lastDirection = direction;
				}
				if (body.y >> 13 < 22) {
					body.y = 22 << 13;
					bounced = true;
					lastDirection = direction;
				}
				if (body.x >> 13 > 154) {
					body.x = 1261568;
					bounced = true;
					lastDirection = direction;
				}
				if (body.y >> 13 > mapHeight - 44) {
					body.y = mapHeight - 44 << 13;
					bounced = true;
					lastDirection = direction;
				}
				// Only the lower part of the sprite is tested, inset 4 pixels on the left and 8 on
				// the right, starting 16 pixels down; a hit undoes this frame's step.
				if (ShipwreckedCanvas.mapTiles.isBlocked((body.x >> 13) + 4,
						(body.y >> 13) + 16,
						(body.x >> 13) +
								ShipwreckedCanvas.enemyImages[0]
										.getWidth() -
								8,
						(body.y >> 13) +
								ShipwreckedCanvas.enemyImages[0]
										.getHeight() +
								0)) {
					if (direction == 2) {
						body.y += j;
					}
					if (direction == 0) {
						body.y -= j;
					}
					if (direction == 3) {
						body.x += j;
					}
					if (direction == 1) {
						body.x -= j;
					}
					lastDirection = direction;
					bounced = true;
				}
				ShipwreckedCanvas.mapTiles.markCorners(body.x - j >> 13,
						body.y - j >> 13,
						(body.x + j >> 13) +
								ShipwreckedCanvas.enemyImages[0]
										.getWidth(),
						(body.y + j >> 13) +
								ShipwreckedCanvas.enemyImages[0]
										.getHeight());
				if (bounced) {
					byte tile = 0;
					boolean found = false;
					// Try up to 16 random directions leading onto a passable tile
					for (int l = 0; !found && l < 16; l++) {
						// Draws random values 0 to 15 until one falls in 0 to 3.
						for (direction = -1; (direction < 0 ||
													 direction > 3) &&
								 direction !=
										lastDirection;) {
							direction = (byte) (ShipwreckedCanvas.random
															.nextInt() &
									0xf);
						}
						// Checks the neighbouring tile from the tile under the offset centre, (x +
						// 11) / 22; for example, x = 50 gives column 2.
						if (direction == 2) {
							tile = ShipwreckedCanvas.mapTiles
											.getTile(((body.x >> 13) + 11) / 22,
													((body.y >> 13) + 11) /
															22 -
															1);
						}
						if (direction == 0) {
							tile = ShipwreckedCanvas.mapTiles
											.getTile(((body.x >> 13) + 11) / 22,
													((body.y >> 13) + 11) /
															22 +
															1);
						}
						if (direction == 3) {
							tile = ShipwreckedCanvas.mapTiles
											.getTile(((body.x >> 13) + 11) / 22 -
															1,
													((body.y >> 13) + 11) /
															22);
						}
						if (direction == 1) {
							tile = ShipwreckedCanvas.mapTiles
											.getTile(((body.x >> 13) + 11) / 22 +
															1,
													((body.y >> 13) + 11) /
															22);
						}
						if (tile < ShipwreckedCanvas.mapTiles.blockThreshold &&
								tile >= 0) {
							found = true;
						}
					}

					// No free direction found: jump to a random passable tile
					if (!found) {
						int col = 0;
						int row = 0;
						// Column and row are redrawn from 0 to 15 until both lie strictly inside
						// the map border on a tile below blockThreshold, and the body is then
						// placed at that tile's corner, so column 3 gives x = 66 << 13.
						for (found = false; !found;) {
							do {
								col = -1;
								row = -1;
								do {
									if (col > 0 &&
											col <
													ShipwreckedCanvas.mapTiles.mapWidth -
															1) {
										break;
									}
									col = ShipwreckedCanvas.random.nextInt() &
											0xf;
								}
								while (true);
								for (; row <= 0 ||
										row >=
												ShipwreckedCanvas.mapTiles.mapHeight -
														1;) {
									row = ShipwreckedCanvas.random.nextInt() &
											0xf;
								}
							}
							while (ShipwreckedCanvas.mapTiles.getTile(col, row) >=
									ShipwreckedCanvas.mapTiles.blockThreshold);
							found = true;
						}

						body.x = col * 22 << 13;
						body.y = row * 22 << 13;
					}
					bounced = false;
				}
				// Kind 1 uses its first pair of values only while walking down.
				switch (kind) {
					case 0:
						body.advance(offsets[kind], offsets[kind] + 2,
								i >> 3, 100, 0);
						break;

					case 1:
						if (direction == 0) {
							body.advance(offsets[kind],
									offsets[kind] + 1,
									i >> 3, 100, 0);
						} else {
							body.advance(offsets[kind] + 2,
									offsets[kind] + 3,
									i >> 3, 100, 0);
						}
						break;

					case 2:
						int i2;
						// For direction 1, i2 is 7 + 1 + 2 = 10 and j2 is 11; while value equals
						// j2, counter is reduced further by the elapsed time.
						int j2 = (i2 = offsets[kind] + 1 + direction * 2) +
								1;
						body.advance(i2, j2, i >> 3, 150, 0);
						if (body.value == j2) {
							body.counter -= ShipwreckedCanvas.multiplyFixed(i, 5000) >> 3;
						}
						break;
				}
				break;
			}

			case 2:
			{
				// Reaching zero resumes walking.
				timer -= i >> 3;
				if (timer <= 0) {
					state = 1;
				}
				body.advance(offsets[kind], offsets[kind], 100, i >> 3, 0);
				ShipwreckedCanvas.mapTiles
						.markCell(((body.x >> 13) + 11) / 22, (body.y >> 13) / 22);
				break;
			}

			case 3:
			{
				ShipwreckedCanvas.mapTiles.markCorners(body.x >> 13,
						body.y >> 13,
						(body.x >> 13) +
								ShipwreckedCanvas.enemyImages[0].getWidth(),
						(body.y >> 13) +
								ShipwreckedCanvas.enemyImages[0].getHeight());
				// blinkTimer was reset to 2000 while walking; each update toggles visibility until
				// it runs out.
				if (blinkTimer > 0) {
					blinkTimer -= i >> 3;
					visible = !visible;
					break;
				}
				state = 0;
				// Tile under the sprite's centre; for example, x = 40 with width 22 gives (40 +
				// 11) / 22 = 2.
				int col = ((body.x >> 13) +
						 (ShipwreckedCanvas.enemyImages[0].getWidth() >>
								 1)) /
						22;
				int row = ((body.y >> 13) +
						 (ShipwreckedCanvas.enemyImages[0].getHeight() >>
								 1)) /
						22;
				if (kind == 0) {
					// The map offsets turn the on-screen tile into a mapCells index; the value
					// written depends on kind.
					ShipwreckedCanvas.mapCells[row + ShipwreckedCanvas.mapTiles.viewY][col + ShipwreckedCanvas.mapTiles.viewX] = 2;
				}
				if (kind == 1) {
					ShipwreckedCanvas.mapCells[row + ShipwreckedCanvas.mapTiles.viewY][col + ShipwreckedCanvas.mapTiles.viewX] = 4;
				}
				if (kind == 2) {
					ShipwreckedCanvas.mapCells[row + ShipwreckedCanvas.mapTiles.viewY][col + ShipwreckedCanvas.mapTiles.viewX] = 3;
				}
				ShipwreckedCanvas.hasFoodOnMap = true;
				break;
			}
		}
	}
}
