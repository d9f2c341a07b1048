/*
 * Runs a 5 by 5 farming board drawn into the shared map. handleInput moves a finger cursor over
 * the cells, opens a three-option menu on a cell, and applies the chosen option after a short
 * blink. advance is the growth tick that drives each cell's countdown, growth and dry counters and
 * swaps its tile. Both write the board into ShipwreckedCanvas.mapTiles at a cell offset derived
 * from originX and originY, and they mark changed cells so render repaints only those before
 * drawing the player, cursor and menu. tiles and cellData are static, so they outlive an instance,
 * although each construction resets both.
 */
package com.ixtenor.shipwrecked;

import javax.microedition.lcdui.Graphics;

public final class BoardScreen
{
    public static ShipwreckedCanvas game;
    public static boolean finished = false;

    /**
     * Each construction replaces the static board with 25 cells of tile 19 and zeroed data.
     */
    public BoardScreen()
    {
        tiles = new byte[BOARD_HEIGHT][BOARD_WIDTH];
        cellData = new int[BOARD_HEIGHT][BOARD_WIDTH];
        for (int i = 0; i < BOARD_HEIGHT; i++)
        {
            for (int j = 0; j < BOARD_WIDTH; j++)
                tiles[i][j] = 19;
        }
    }

    /**
     * When rollover is true, every cell with a type ripens regardless of its growth and has its
     * countdown refilled to 3.
     */
    public final void advance(int delta, boolean rollover)
    {
        // The search reads the view, so it runs only on the home screen; until then the board
        // keeps its origin at cell 1,1.
        if (!initialized && ShipwreckedCanvas.atHome)
        {
            originY = 1;
            originX = 1;
            // tile entry: bits 0-5 tile index, bits 6-17 column, bits 18-29 row
            for (int i = 0; (i = ShipwreckedCanvas.mapTiles.nextCell()) != -1; )
            {
                // The first returned map cell whose tile index is 19 or more sets the origin in
                // pixels; column 2, row 1 gives 44, 22. If none is found, the origin stays at 1, 1
                // pixels, which divides to cell 0, 0.
                if ((i & 0x3f) >= 19)
                {
                    originX = ((i >> 6) & 0xfff) * TILE_SIZE;
                    originY = ((i >> 18) & 0xfff) * TILE_SIZE;
                    break;
                }
            }
            initialized = true;
        }
        // Growth pauses while the option menu is open.
        if (selecting == 1)
        {
            return;
        }
        timer += delta;
        timer = 0;
        for (int i = 0; i < BOARD_HEIGHT; i++)
        {
            for (int j = 0; j < BOARD_WIDTH; j++)
            {
                // packed cell: type << 24 | bits 16-23 << 16 | bits 8-15 << 8 | bits 0-7
                int type = (cellData[i][j] >> 24) & 0xFF;
                int water = (cellData[i][j] >> 8) & 0xFF;
                int growth = (cellData[i][j] >> 0) & 0xFF;
                int dryTicks = (cellData[i][j] >> 16) & 0xFF;
                // The cell is cleared here and rebuilt from the updated counters at the end of the
                // loop body.
                cellData[i][j] = 0;
                // A countdown tick moves one from water to growth. Once the countdown is spent, a
                // typed cell gains one dryTicks per tick instead.
                if (water > 0)
                {
                    water--;
                    growth++;
                }
                else
                if (type != 0)
                    dryTicks++;
                // Exactly 5 in growth turns a cell of type 1, 2 or 3 into tile 24, 25 or 26.
                // Resetting to 4 lets the next countdown tick reach 5 again. For example, growth 3
                // with water 3 reaches 5 on the second tick.
                if ((type != 0) && (growth == 5 || rollover))
                {
                    tiles[i][j] = (byte)(24 + type - 1);
                    growth = 4;
                    if (rollover)
                    {
                        water = 3;
                    }
                    // Board cell j, i maps to map cell j + originX / 22, i + originY / 22;
                    // dryWarningDue is raised for each ripening.
                    ShipwreckedCanvas.mapTiles.setTileOffset(0, 0, j + originX / TILE_SIZE, i + originY / TILE_SIZE, tiles[i][j]);
                    ShipwreckedCanvas.mapTiles.markCell(j + originX / TILE_SIZE, i + originY / TILE_SIZE);
                    ShipwreckedCanvas.dryWarningDue = true;
                }
                // Once the countdown is spent, tile 20 falls back to 19 and 21 to 22. The tile of a
                // typed cell is re-sent to the map on every such tick, whether or not it changed.
                if (water == 0 && (type != 0 || tiles[i][j] == 20))
                {
                    // Tiles 20 and 21 are what option 1 gives to tiles up to 20 and to tiles 21
                    // and 22, so these lines undo the watered look when the countdown ends.
                    if (tiles[i][j] == 20)
                    {
                        ShipwreckedCanvas.dryWarningDue = true;
                        tiles[i][j] = 19;
                    }
                    if (tiles[i][j] == 21)
                    {
                        ShipwreckedCanvas.dryWarningDue = true;
                        tiles[i][j] = 22;
                    }
                    ShipwreckedCanvas.mapTiles.setTileOffset(0, 0, j + originX / TILE_SIZE, i + originY / TILE_SIZE, tiles[i][j]);
                    ShipwreckedCanvas.mapTiles.markCell(j + originX / TILE_SIZE, i + originY / TILE_SIZE);
                }
                // Twelve idle ticks after the countdown ends turn the cell into tile 23. The cap
                // keeps dryTicks within its byte.
                if (dryTicks >= 12)
                {
                    dryTicks = 12;
                    // dryTicks stays at 12, so every later tick re-sends tile 23, even over a ripe
                    // tile 24 to 26.
                    tiles[i][j] = 23;
                    ShipwreckedCanvas.mapTiles.setTileOffset(0, 0, j + originX / TILE_SIZE, i + originY / TILE_SIZE, tiles[i][j]);
                    ShipwreckedCanvas.mapTiles.markCell(j + originX / TILE_SIZE, i + originY / TILE_SIZE);
                }
                // Repacks the counters in the same layout they were read from.
                cellData[i][j] = type << 24 | water << 8 | growth << 0 | dryTicks << 16;
            }
        }
    }

    /**
     * Called each frame. STATE_ENTER runs once to place the board, STATE_WAIT handles the cursor
     * and the menu, and STATE_EXIT sets finished.
     */
    public final void handleInput(int timeDelta)
    {
        switch (state)
        {
            case STATE_ENTER:
                cursorY = 0;
                cursorX = 0;
                originY = 1;
                originX = 1;
                finished = false;
                // The same origin search as in advance, but without waiting for the home screen.
                for (int i = 0; (i = ShipwreckedCanvas.mapTiles.nextCell()) != -1;)
                {
                    if ((i & 0x3f) >= 19)
                    {
                        originX = ((i >> 6) & 0xfff) * TILE_SIZE;
                        originY = ((i >> 18) & 0xfff) * TILE_SIZE;
                        break;
                    }
                }
                // Copies all 25 board tiles into the map at the origin's cell offset.
                for (int i = 0; i < BOARD_HEIGHT; i++)
                {
                    for (int j = 0; j < BOARD_WIDTH; j++)
                        ShipwreckedCanvas.mapTiles.setTileOffset(0, 0, j + originX / TILE_SIZE, i + originY / TILE_SIZE, tiles[i][j]);
                }
                ShipwreckedCanvas.mapTiles.reset(true);
                state = STATE_WAIT;
                break;

            case STATE_WAIT:
                // The right soft key leaves only when no menu is open; inside the menu it cancels
                // the menu instead.
                if (ShipwreckedCanvas.softKeyRightPressed != 0 && selecting == 0)
                {
                    ShipwreckedCanvas.softKeyRightPressed = 0;
                    game.previousState = 26;
                    game.gameState = 6;
                }
                // onButton means the cursor was pushed past the right edge onto the exit button,
                // drawn at 143, 99. Fire leaves the board, and any arrow returns to it.
                if (onButton)
                {
                    if (ShipwreckedCanvas.fireKeyPressed != 0 && onButton)
                    {
                        ShipwreckedCanvas.fireKeyPressed = 0;
                        onButton = false;
                        state = STATE_EXIT;
                    }
                    if (ShipwreckedCanvas.leftPressed != 0 || ShipwreckedCanvas.rightPressed != 0 || ShipwreckedCanvas.upPressed != 0 || ShipwreckedCanvas.downPressed != 0)
                    {
                        ShipwreckedCanvas.downPressed = 0;
                        ShipwreckedCanvas.upPressed = 0;
                        ShipwreckedCanvas.rightPressed = 0;
                        ShipwreckedCanvas.leftPressed = 0;
                        // The finger at 143, 99 lies inside cell 6, 3, which covers x 132 to 154
                        // and y 88 to 110 on screen. Marking that cell erases the finger, and
                        // render draws the exit sign there again.
                        ShipwreckedCanvas.mapTiles.markCell(6, 3);
                        onButton = false;
                    }
                }
                if (selecting == 0 && !onButton)
                {
                    if (ShipwreckedCanvas.leftPressed != 0)
                    {
                        ShipwreckedCanvas.leftPressed = 0;
                        // The old cell is marked so render erases the finger drawn over it.
                        ShipwreckedCanvas.mapTiles.markCell(cursorX + originX / TILE_SIZE, cursorY + originY / TILE_SIZE);
                        cursorX--;
                        // Left from column 0 wraps to column 4.
                        if (cursorX < 0)
                            cursorX = 4;
                    }
                    if (ShipwreckedCanvas.rightPressed != 0)
                    {
                        ShipwreckedCanvas.rightPressed = 0;
                        ShipwreckedCanvas.mapTiles.markCell(cursorX + originX / TILE_SIZE, cursorY + originY / TILE_SIZE);
                        cursorX++;
                        // Right from column 4 keeps the cursor at 4, clears the finger from that
                        // cell and moves onto the exit button instead of wrapping.
                        if (cursorX == 5)
                        {
                            cursorX--;
                            ShipwreckedCanvas.mapTiles.markCell(cursorX + originX / TILE_SIZE, cursorY + originY / TILE_SIZE);
                            onButton = true;
                        }
                    }
                    if (ShipwreckedCanvas.upPressed != 0)
                    {
                        ShipwreckedCanvas.upPressed = 0;
                        ShipwreckedCanvas.mapTiles.markCell(cursorX + originX / TILE_SIZE, cursorY + originY / TILE_SIZE);
                        cursorY--;
                        if (cursorY < 0)
                        {
                            // Up and down wrap around the five rows.
                            cursorY = BOARD_HEIGHT - 1;
                        }
                    }
                    if (ShipwreckedCanvas.downPressed != 0)
                    {
                        ShipwreckedCanvas.downPressed = 0;
                        ShipwreckedCanvas.mapTiles.markCell(cursorX + originX / TILE_SIZE, cursorY + originY / TILE_SIZE);
                        cursorY++;
                        if (cursorY == BOARD_HEIGHT)
                        {
                            cursorY = 0;
                        }
                    }
                    if (ShipwreckedCanvas.fireKeyPressed != 0 && !onButton)
                    {
                        ShipwreckedCanvas.fireKeyPressed = 0;
                        // Each opening starts on option 0.
                        option = 0;
                        selecting = 1;
                        // Tiles 19 and 20 allow option 0 only while inventory[5] is positive.
                        // Tiles 21 and above allow options 1 and 2.
                        if (tiles[cursorY][cursorX] <= 20)
                        {
                            if (ShipwreckedCanvas.inventory[5] > 0)
                            {
                                optionEnabled[0] = 1;
                            } else
                            {
                                optionEnabled[0] = 0;
                            }
                            optionEnabled[1] = 1;
                            optionEnabled[2] = 0;
                        }
                        if (tiles[cursorY][cursorX] >= 21)
                        {
                            optionEnabled[0] = 0;
                            optionEnabled[1] = 1;
                            optionEnabled[2] = 1;
                        }
                        // Tile 23 overrides the branch above and leaves only option 2; tile 22
                        // falls into the 21-and-up branch.
                        if (tiles[cursorY][cursorX] == 23)
                        {
                            optionEnabled[0] = 0;
                            optionEnabled[1] = 0;
                            optionEnabled[2] = 1;
                        }
                    }
                }
                if (selecting == 1)
                {
                    // The choice cannot be moved while a confirmed option is blinking.
                    if (ShipwreckedCanvas.leftPressed != 0 && blinkTimer == 0)
                    {
                        ShipwreckedCanvas.leftPressed = 0;
                        option--;
                        if (option < 0)
                            option = 2;
                    }
                    if (ShipwreckedCanvas.rightPressed != 0 && blinkTimer == 0)
                    {
                        ShipwreckedCanvas.rightPressed = 0;
                        option++;
                        if (option > 2)
                            option = 0;
                    }
                    if (ShipwreckedCanvas.softKeyRightPressed != 0)
                    {
                        ShipwreckedCanvas.softKeyRightPressed = 0;
                        selecting = 0;
                        // A confirmed choice that is still blinking is dropped with the menu.
                        blinkTimer = 0;
                        // Marks the cursor cell and the three to its right, clearing the three
                        // menu icons drawn from the cursor rightwards.
                        for (int i1 = 0; i1 < 4; i1++)
                            ShipwreckedCanvas.mapTiles.markCell(cursorX + i1 + originX / TILE_SIZE, cursorY + originY / TILE_SIZE);
                    }
                    if (ShipwreckedCanvas.fireKeyPressed != 0 && blinkTimer == 0 && optionEnabled[option] != 0)
                    {
                        ShipwreckedCanvas.fireKeyPressed = 0;
                        // The choice is applied on the eighth call, counting this one. render
                        // hides the selection box on the odd values 7, 5, 3 and 1, so it flashes
                        // four times.
                        blinkTimer = 8;
                    }
                    if (blinkTimer > 0)
                    {
                        blinkTimer--;
                        if (blinkTimer == 0)
                        {
                            if (option == 0)
                            {
                                // The first planting made at story step 4 advances the story to
                                // step 5 and sets each listed map cell to tile 4.
                                if (ShipwreckedCanvas.storyStep == 4)
                                {
                                    ShipwreckedCanvas.storyStep = 5;
                                    // initialBlocks holds column, row pairs, hence the step of 2.
                                    for (int j1 = 0; j1 < ShipwreckedCanvas.initialBlocks.length; j1 += 2)
                                        ShipwreckedCanvas.mapTiles.setTile(ShipwreckedCanvas.initialBlocks[j1], ShipwreckedCanvas.initialBlocks[j1 + 1], (byte)4);
                                }
                                // Planting on 19 gives 22, and planting on 20 gives 21.
                                if (tiles[cursorY][cursorX] == 19)
                                {
                                    tiles[cursorY][cursorX] = 22;
                                } else
                                {
                                    tiles[cursorY][cursorX] = 21;
                                }
                                // Of the 1024 possible values, 333 give type 1, 333 give type 2
                                // and 358 give type 3.
                                int i = ShipwreckedCanvas.random.nextInt() & 0x3ff;
                                int k = 0;
                                if (i < 333)
                                    k = 1;
                                if (i >= 333 && i < 666)
                                    k = 2;
                                if (i >= 666)
                                    k = 3;
                                ShipwreckedCanvas.inventory[5]--;
                                ShipwreckedCanvas.inventoryFlash[5] = 16;
                                // Only the type is stored; countdown, growth and dryTicks start at
                                // zero, so a planted cell grows only after watering.
                                cellData[cursorY][cursorX] = 0 | k << 24;
                            }
                            if (option == 1)
                            {
                                // Tiles up to 20 become 20, tiles 21 and 22 become 21, and ripe
                                // tiles keep their index.
                                if (tiles[cursorY][cursorX] <= 20)
                                {
                                    tiles[cursorY][cursorX] = 20;
                                }
                                if (tiles[cursorY][cursorX] > 20 && tiles[cursorY][cursorX] <= 22)
                                {
                                    tiles[cursorY][cursorX] = 21;
                                }
                                int type = cellData[cursorY][cursorX] >> 24;
                                int growth = cellData[cursorY][cursorX] >> 0 & 0xff;
                                cellData[cursorY][cursorX] = 0;
                                // 0x300 puts 3 in the countdown byte. The type and growth are
                                // kept, and dryTicks is cleared.
                                cellData[cursorY][cursorX] = type << 24 | 0x300 | growth << 0;
                            }
                            if (option == 2)
                            {
                                // Tiles 26, 25 and 24 add to inventory 0, 2 and 3. Tile 23 and
                                // any other tile is cleared without a reward.
                                if (tiles[cursorY][cursorX] == 26)
                                {
                                    ShipwreckedCanvas.inventory[0]++;
                                    ShipwreckedCanvas.inventoryFlash[0] = 16;
                                    if (ShipwreckedCanvas.storyStep == 12)
                                        ShipwreckedCanvas.eventFlag = true;
                                }
                                if (tiles[cursorY][cursorX] == 25)
                                {
                                    ShipwreckedCanvas.inventory[2]++;
                                    ShipwreckedCanvas.inventoryFlash[2] = 16;
                                    if (ShipwreckedCanvas.storyStep == 12)
                                        ShipwreckedCanvas.eventFlag = true;
                                }
                                if (tiles[cursorY][cursorX] == 24)
                                {
                                    ShipwreckedCanvas.inventory[3]++;
                                    ShipwreckedCanvas.inventoryFlash[3] = 16;
                                    if (ShipwreckedCanvas.storyStep == 12)
                                        ShipwreckedCanvas.eventFlag = true;
                                }
                                tiles[cursorY][cursorX] = 19;
                                cellData[cursorY][cursorX] = 0;
                            }
                            // The changed tile is pushed to the map and the menu closed; the four
                            // marked cells erase the menu icons.
                            ShipwreckedCanvas.mapTiles.setTileOffset(0, 0, cursorX + originX / TILE_SIZE, cursorY + originY / TILE_SIZE, tiles[cursorY][cursorX]);
                            ShipwreckedCanvas.mapTiles.markCell(cursorX + originX / TILE_SIZE, cursorY + originY / TILE_SIZE);
                            selecting = 0;
                            for (int k1 = 0; k1 < 4; k1++)
                                ShipwreckedCanvas.mapTiles.markCell(cursorX + k1 + originX / TILE_SIZE, cursorY + originY / TILE_SIZE);
                            return;
                        }
                    }
                }
                break;

            case STATE_EXIT:
                // Leaves the board at once and sets finished.
                ShipwreckedCanvas.mapTiles.reset(true);
                finished = true;
                break;
        }
    }

    /**
     * Repaints the marked map cells, drawing the exit sign whenever cell 6, 3 is repainted, then
     * draws the player and the cursor or menu unless the board is exiting.
     */
    public final void render(Graphics g)
    {
        for (int i = 0; (i = ShipwreckedCanvas.mapTiles.nextCell()) != -1;)
            if ((i >> 31 & 1) != 0)
            {
                g.drawImage(ShipwreckedCanvas.tileImages[i & 0x3f], (i >> 6 & 0xfff) * TILE_SIZE, 22 + (i >> 18 & 0xfff) * TILE_SIZE, 0);
                if ((i >> 6 & 0xfff) == 6 && (i >> 18 & 0xfff) == 3)
                    g.drawImage(ShipwreckedCanvas.exitSignImages[0], (i >> 6 & 0xfff) * TILE_SIZE, (i >> 18 & 0xfff) * TILE_SIZE + 22, 0);
            }

        ShipwreckedCanvas.mapTiles.reset(false);
        if (state == STATE_EXIT)
            return;
        if (onButton)
        {
            g.drawImage(ShipwreckedCanvas.fingerImages[0], 143, 99, 0);
        }
        // The player's position is in 13-bit fixed point, so shifting by 13 gives pixels.
        g.drawImage(ShipwreckedCanvas.playerImages[0], ShipwreckedCanvas.playerSprite.x >> 13, 22 + (ShipwreckedCanvas.playerSprite.y >> 13), 0);
        if (selecting == 0 && !onButton)
        {
            // The cursor finger is skipped only when the cell's left edge, cursorX × 22 + originX,
            // is below 21; it is drawn from the cell's centre point.
            if (cursorX * TILE_SIZE + originX + 1 >= TILE_SIZE)
                g.drawImage(ShipwreckedCanvas.fingerImages[0], cursorX * TILE_SIZE + originX + 11, cursorY * TILE_SIZE + TILE_SIZE + originY + 11, 0);
        }
        if (selecting == 1)
        {
            for (int j = 0; j < 3; j++)
            {
                // The three option icons sit over the cursor cell and the two cells to its right,
                // with a greyed overlay on disabled ones.
                g.drawImage(ShipwreckedCanvas.farmGearImages[0 + j], cursorX * TILE_SIZE + originX + (j + 0) * TILE_SIZE, cursorY * TILE_SIZE + TILE_SIZE + originY, 0);
                if (optionEnabled[j] == 0)
                    g.drawImage(ShipwreckedCanvas.farmGearImages[3], cursorX * TILE_SIZE + originX + (j + 0) * TILE_SIZE, cursorY * TILE_SIZE + TILE_SIZE + originY, 0);
            }

            g.setColor(0xffffff);
            if ((blinkTimer & 1) == 0)
                g.drawRect((cursorX + option + 0) * TILE_SIZE + originX + 3, cursorY * TILE_SIZE + TILE_SIZE + originY + 3, 16, 16);
        }
    }

    private static final byte STATE_ENTER = 0;
    private static final byte STATE_WAIT = 1;
    private static final byte STATE_EXIT = 2;
    private static final int TILE_SIZE = 22;
    static final int BOARD_WIDTH = 5;
    static final int BOARD_HEIGHT = 5;
    static boolean initialized = false;
    static int timer;
    public byte state;
    static byte tiles[][];
    /**
     * Per-cell packed counters: type in bits 24 to 31, dryTicks in 16 to 23, countdown in 8 to 15,
     * growth in 0 to 7.
     */
    static int cellData[][];
    byte selecting;
    byte option;
    /**
     * Which of the three menu options may be confirmed for the cell under the cursor.
     */
    static byte optionEnabled[] = {
        1, 1, 0
    };
    boolean onButton;
    byte cursorX;
    byte cursorY;
    /**
     * Board origin in pixels; it is divided by TILE_SIZE wherever it is turned into a map cell.
     */
    public static int originX = 22;
    public static int originY = 22;
    int blinkTimer;
}
