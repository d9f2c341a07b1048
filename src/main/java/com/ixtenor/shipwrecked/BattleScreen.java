/*
 * Runs a timed battle on the throw map. The player's ship moves along a low row and fires
 * torpedoes up its own column, while up to five enemies rise to the water line, drop one falling
 * bomb each time they surface, and sink again. update steps through phases 0 to 5: setup, play,
 * banner placement, banner blink, pause, and fade-out, after which finished is set and victory
 * tells the caller how it ended. render repaints only the map cells that update marked through
 * markCell and then draws the sprites on top, so each moving object marks the cells it leaves and
 * enters. Most state is static and shared by every instance.
 */
package com.ixtenor.shipwrecked;

import com.ixtenor.pixelmaster.PingPongCounter;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen
{
    public BattleScreen()
    {
        finished = false;
        phase = 0;
    }

    /**
     * Called once per frame with the elapsed time. Timers count down by passedTime >> 3, and
     * positions move by passedTime << 6 in 13-bit fixed point, so 128 units of passedTime move an
     * object one pixel.
     */
    public final void update(int passedTime)
    {
        // The right soft key hands control to game state 6 and records 29 as the state to return
        // to; the current phase still runs for the rest of this call.
        if (ShipwreckedCanvas.softKeyRightPressed != 0)
        {
            ShipwreckedCanvas.softKeyRightPressed = 0;
            game.previousState = 29;
            game.gameState = 6;
        }
        switch (phase)
        {
            case 0:
                // The water line is the first row whose leftmost tile is 27. If no row has it,
                // waterLevel keeps the value it already had, which is 0 before any battle sets it.
                for (int i = 0; i < ShipwreckedCanvas.throwMapTiles.mapHeight; i++)
                {
                    if (ShipwreckedCanvas.throwMapTiles.tiles[i * ShipwreckedCanvas.throwMapTiles.mapWidth] == 27)
                    {
                        waterLevel = i * TILE_SIZE;
                        break;
                    }
                }
                // enemyCount is only set to 5 further down, so these arrays take its current
                // value, 8 on the first battle, and are never shorter than the count the loops
                // use.
                enemies = new PingPongCounter[enemyCount];
                enemyTimers = new int[enemyCount];
                enemyStates = new byte[enemyCount];
                enemyHits = new byte[enemyCount];
                // Sixteen bomb slots; a bombY of 0 marks a slot as free.
                bombX = new int[16];
                bombY = new int[16];
                for (int j = 0; j < enemyCount; j++)
                {
                    // Here value is the sprite index, x is in pixels and y in fixed point.
                    enemies[j] = new PingPongCounter();
                    enemies[j].value = 16;
                    enemies[j].y = waterLevel << 13;
                    enemies[j].x = (1 + j) * TILE_SIZE;
                    // Initial idle time is 500 + 5 × (0..1023), so 500 to 5615 timer units pass
                    // before an enemy first rises.
                    enemyTimers[j] = 500 + 5 * (ShipwreckedCanvas.random.nextInt() & 0x3ff);
                }
                shipX = (ShipwreckedCanvas.throwMapTiles.mapWidth >> 1) * TILE_SIZE;
                shipY = (ShipwreckedCanvas.throwMapTiles.mapHeight - 2) * TILE_SIZE;
                shipVisible = true;
                shipHit = false;
                hitTimer = 0;
                // One torpedo slot per column, indexed by shipX / TILE_SIZE; depths use the same
                // fixed point as enemy y.
                torpedoLive = new byte[8];
                torpedoDepth = new int[8];
                kills = 0;
                enemyCount = 5;
                blinkOn = true;
                bannerPos = 154;
                phase = 1;
                // Returning here means play starts on the next call.
                return;

            case 1:
                if (game.needsRepaint)
                {
                    game.fadeIn();
                    // Setting redraw makes render draw the banner image at bannerPos, which setup
                    // left at x 154, y 0.
                    redraw = true;
                }
                if (ShipwreckedCanvas.leftPressed != 0 && !shipHit)
                {
                    ShipwreckedCanvas.leftPressed = 0;
                    // The cell being left is marked so render paints over the old ship; 0x4000 >>
                    // 13 selects player frame 2.
                    ShipwreckedCanvas.throwMapTiles.markCell(shipX / TILE_SIZE, shipY / TILE_SIZE);
                    shipAnimation = 0x4000;
                    shipX -= TILE_SIZE;
                    if (shipX < 0)
                        shipX = ShipwreckedCanvas.throwMapTiles.pixelWidth - TILE_SIZE;
                }
                if (ShipwreckedCanvas.rightPressed != 0 && !shipHit)
                {
                    ShipwreckedCanvas.rightPressed = 0;
                    ShipwreckedCanvas.throwMapTiles.markCell(shipX / TILE_SIZE, shipY / TILE_SIZE);
                    shipAnimation = 0x4000;
                    shipX += TILE_SIZE;
                    if (shipX > ShipwreckedCanvas.throwMapTiles.pixelWidth - TILE_SIZE)
                        shipX = 0;
                }
                // Fire needs a torpedo in inventory slot 6 and no live torpedo in the ship's
                // column. A press made while one is already in flight there is consumed and
                // ignored.
                if (ShipwreckedCanvas.fireKeyPressed != 0 && !shipHit && ShipwreckedCanvas.inventory[6] > 0)
                {
                    ShipwreckedCanvas.fireKeyPressed = 0;
                    if (torpedoLive[shipX / TILE_SIZE] == 0)
                    {
                        ShipwreckedCanvas.throwMapTiles.markCell(shipX / TILE_SIZE, shipY / TILE_SIZE);
                        // 8 << 13 selects player frame 8 while firing.
                        shipAnimation = 8 << 13;
                        torpedoLive[shipX / TILE_SIZE] = 1;
                        // The torpedo starts one row above the ship's starting row, at row
                        // mapHeight - 3.
                        torpedoDepth[shipX / TILE_SIZE] = (ShipwreckedCanvas.throwMapTiles.mapHeight - 3) * TILE_SIZE << 13;
                        ShipwreckedCanvas.inventory[6]--;
                        ShipwreckedCanvas.inventoryFlash[6] = 16;
                    }
                }
                for (int k = 0; k < 8; k++)
                {
                    if (torpedoLive[k] != 0)
                    {
                        // The torpedo rises passedTime / 128 pixels per call. Its current cell and
                        // the one below are marked so the trail it leaves is repainted.
                        torpedoDepth[k] -= passedTime << 6;
                        ShipwreckedCanvas.throwMapTiles.markCell(k, (torpedoDepth[k] >> 13) / TILE_SIZE);
                        ShipwreckedCanvas.throwMapTiles.markCell(k, (torpedoDepth[k] >> 13) / TILE_SIZE + 1);
                    }
                    // A torpedo is resolved once its top reaches half a tile above the water line;
                    // with waterLevel 110 that is pixel 99. It hits the first enemy in states 1 to
                    // 4 in its column, if any, and is removed either way.
                    if (!(torpedoLive[k] != 0 && (torpedoDepth[k] >> 13) <= waterLevel - (TILE_SIZE / 2)))
                        continue;
                    for (int l = 0; l < enemyCount; l++)
                    {
                        // Enemies that are idle, sinking or already hit cannot be struck.
                        if (enemyStates[l] == 0 || enemyStates[l] == 5 || enemyStates[l] == 6 || enemies[l].x != k * TILE_SIZE)
                            continue;
                        enemyStates[l] = 6;
                        enemyHits[l] = 10;
                        kills++;
                        break;
                    }
                    torpedoLive[k] = 0;
                }
                // Enemy cycle: 0 idle below the water, 1 rising, 2 surfaced and dropping a bomb, 4
                // waiting, 3 animating, 5 sinking back to 0. State 6 is the hit state and also
                // ends in 0. enemyTimers serves as the countdown for whichever state an enemy is
                // in.
                for (int i1 = 0; i1 < enemyCount; i1++)
                {
                    switch (enemyStates[i1])
                    {
                        case 0:
                            // After 15 kills idle enemies stay down, which lets the all-idle check
                            // below end the round.
                            if (kills >= 15)
                                continue;
                            enemyTimers[i1] -= passedTime >> 3;
                            if (enemyTimers[i1] <= 0)
                            {
                                enemyStates[i1] = 1;
                                boolean found = false;
                                while (!found)
                                {
                                    // (random & 15) gives columns 0 to 15, and those from 8 up
                                    // give x of 176 or more and are rerolled, so x lands in
                                    // columns 0 to 7. The outer loop repeats until no other enemy
                                    // holds the same x. The other four enemies hold at most four
                                    // columns, so a free one always exists.
                                    enemies[i1].x = -1;
                                    while (enemies[i1].x < 0 || enemies[i1].x > 154)
                                        enemies[i1].x = (ShipwreckedCanvas.random.nextInt() & 15) * TILE_SIZE;
                                    found = true;
                                    for (int i = 0; i < enemyCount; i++)
                                    {
                                        if (i == i1)
                                            continue;
                                        if (enemies[i1].x == enemies[i].x)
                                        {
                                            found = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            continue;

                        case 1:
                            enemies[i1].value = 17;
                            // The enemy rises until it sits one tile above the water line, is
                            // clamped there, and waits 300 units in state 2.
                            if ((enemies[i1].y >> 13) > waterLevel - TILE_SIZE)
                                enemies[i1].y -= passedTime << 6;
                            if ((enemies[i1].y >> 13) <= waterLevel - TILE_SIZE)
                            {
                                enemies[i1].y = waterLevel - TILE_SIZE << 13;
                                enemyStates[i1] = 2;
                                enemyTimers[i1] = 300;
                            }
                            // Marks the row just above the water line, where a surfaced enemy is
                            // drawn.
                            ShipwreckedCanvas.throwMapTiles.markCell(enemies[i1].x / TILE_SIZE, waterLevel / TILE_SIZE - 1);
                            continue;

                        case 2:
                            // The timer equals exactly 300 only on the first call in this state,
                            // so each surfacing drops at most one bomb. If all 16 slots are busy,
                            // no bomb is dropped.
                            if (enemyTimers[i1] == 300)
                            {
                                enemyTimers[i1] = 299;
                                for (int j = 0; j < 16; j++)
                                {
                                    if (bombY[j] != 0)
                                        continue;
                                    // The bomb starts 4 pixels right of the enemy and at the
                                    // enemy's fixed-point y.
                                    bombX[j] = enemies[i1].x + 4;
                                    bombY[j] = enemies[i1].y;
                                    break;
                                }

                            }
                            enemyTimers[i1] -= passedTime >> 3;
                            enemies[i1].value = 19;
                            if (enemyTimers[i1] <= 0)
                            {
                                enemyTimers[i1] = 500;
                                enemyStates[i1] = 4;
                                enemies[i1].value = 16;
                            }
                            ShipwreckedCanvas.throwMapTiles.markCell(enemies[i1].x / TILE_SIZE, waterLevel / TILE_SIZE - 1);
                            continue;

                        case 3:
                            enemyTimers[i1] -= passedTime >> 3;
                            enemies[i1].advance(17, 18, passedTime >> 3, 80, 0);
                            ShipwreckedCanvas.throwMapTiles.markCell(enemies[i1].x / TILE_SIZE, waterLevel / TILE_SIZE - 1);
                            if (enemyTimers[i1] <= 0)
                            {
                                // This delay, 500 to 2546 units, also serves as the idle time in
                                // state 0 after the enemy has sunk.
                                enemyTimers[i1] = 500 + 2 * (ShipwreckedCanvas.random.nextInt() & 0x3ff);
                                enemyStates[i1] = 5;
                                enemies[i1].value = 18;
                            }
                            continue;

                        case 4:
                            enemyTimers[i1] -= passedTime >> 3;
                            if (enemyTimers[i1] <= 0)
                            {
                                enemyStates[i1] = 3;
                                // The animation then runs for 1000 to 3046 units.
                                enemyTimers[i1] = 1000 + 2 * (ShipwreckedCanvas.random.nextInt() & 0x3ff);
                            }
                            continue;

                        case 5:
                            if ((enemies[i1].y >> 13) < waterLevel)
                                enemies[i1].y += passedTime << 6;
                            if ((enemies[i1].y >> 13) >= waterLevel)
                            {
                                enemies[i1].y = waterLevel << 13;
                                enemyStates[i1] = 0;
                            }
                            ShipwreckedCanvas.throwMapTiles.markCell(enemies[i1].x / TILE_SIZE, waterLevel / TILE_SIZE - 1);
                            continue;

                        case 6:
                            enemies[i1].value = 18;
                            // sharedTimer is a single static counter, also used for the banner
                            // blink, and each enemy in state 6 decrements it. With one hit enemy,
                            // each 100 units take one of its 10 counts, so it recovers after about
                            // 1000 units.
                            sharedTimer -= passedTime >> 3;
                            if (sharedTimer <= 0)
                            {
                                enemyHits[i1]--;
                                sharedTimer = 100;
                            }
                            if (enemyHits[i1] <= 0)
                            {
                                // While enemyHits is odd, render skips the sprite, which makes a
                                // hit enemy flicker.
                                enemyTimers[i1] = 500 + 2 * (ShipwreckedCanvas.random.nextInt() & 0x3ff);
                                enemies[i1].y = waterLevel << 13;
                                enemyStates[i1] = 0;
                            }
                            ShipwreckedCanvas.throwMapTiles.markCell(enemies[i1].x / TILE_SIZE, waterLevel / TILE_SIZE - 1);
                            break;
                    }
                }

                for (int j1 = 0; j1 < 16; j1++)
                {
                    if (bombY[j1] == 0)
                        continue;
                    // The cell is marked before the move, and then the new cell and the one above
                    // it are marked, so the bomb's old image is cleared.
                    ShipwreckedCanvas.throwMapTiles.markCell(bombX[j1] / TILE_SIZE, (bombY[j1] >> 13) / TILE_SIZE);
                    bombY[j1] += passedTime << 6;
                    ShipwreckedCanvas.throwMapTiles.markCell(bombX[j1] / TILE_SIZE, (bombY[j1] >> 13) / TILE_SIZE);
                    ShipwreckedCanvas.throwMapTiles.markCell(bombX[j1] / TILE_SIZE, (bombY[j1] >> 13) / TILE_SIZE - 1);
                    // A bomb ends two tiles above the map's bottom edge. It hits when its x lies
                    // between shipX and shipX plus the player image width, and only if the ship is
                    // not already hit.
                    if ((bombY[j1] >> 13) >= ShipwreckedCanvas.throwMapTiles.pixelHeight - TILE_SIZE * 2)
                    {
                        if (bombX[j1] >= shipX && bombX[j1] <= shipX + ShipwreckedCanvas.playerImages[0].getWidth() && !shipHit)
                        {
                            ShipwreckedCanvas.throwMapTiles.markCell(shipX / TILE_SIZE, shipY / TILE_SIZE);
                            shipHit = true;
                            hitTimer = 1000;
                            // While hit, the ship is drawn one tile lower; it moves back up when
                            // hitTimer runs out.
                            shipY += TILE_SIZE;
                        }
                        bombY[j1] = 0;
                    }
                }

                if (shipHit)
                {
                    hitTimer -= passedTime >> 3;
                    // Toggling on every call makes the hit ship blink.
                    shipVisible = !shipVisible;
                    ShipwreckedCanvas.throwMapTiles.markCell(shipX / TILE_SIZE, shipY / TILE_SIZE);
                    if (hitTimer <= 0)
                    {
                        shipY -= TILE_SIZE;
                        shipHit = false;
                        shipVisible = true;
                        // 1638 is one fifth of the 8192 that phase 3 restores, rounded down. From
                        // 8192, five hits leave 2, and a sixth ends the battle.
                        ShipwreckedCanvas.lifeValue -= 1638;
                        ShipwreckedCanvas.redrawLife = true;
                    }
                }
                // The round is won only once 15 kills are reached and every enemy has returned to
                // idle.
                if (kills >= 15)
                {
                    int m = 0;
                    for (int k1 = 0; k1 < enemyCount; k1++)
                    {
                        if (enemyStates[k1] == 0)
                            m++;
                    }

                    if (m >= enemyCount)
                        phase = 2;
                }
                // Running out of torpedoes before 15 kills is a loss, but only once every launched
                // torpedo has been resolved, so a last shot can still score.
                if (ShipwreckedCanvas.inventory[6] <= 0 && kills < 15 && phase == 1)
                {
                    boolean noTorpedos = true;
                    for (int l1 = 0; l1 < 8; l1++)
                    {
                        if (torpedoLive[l1] != 0)
                            noTorpedos = false;
                    }

                    if (noTorpedos)
                    {
                        victory = false;
                        game.needsRepaint = true;
                        phase = 5;
                    }
                }
                // Losing all health sets finished in this same call instead of waiting for the
                // fade-out in phase 5.
                if (ShipwreckedCanvas.lifeValue <= 0)
                {
                    System.out.println("no more health");
                    victory = false;
                    game.needsRepaint = true;
                    phase = 5;
                    finished = true;
                    return;
                }
                break;

            case 2:
                ShipwreckedCanvas.showStatusBar = false;
                // Marking the top-right map cell makes render set redraw when it repaints that
                // cell, so the banner is drawn.
                ShipwreckedCanvas.throwMapTiles.markCell(ShipwreckedCanvas.throwMapTiles.mapWidth - 1, 0);
                // Packs the centred banner position with x in the low 16 bits and y in the high 16
                // bits. Shift binds more loosely than minus, so a 66-pixel-wide image gives x =
                // (176 - 66) >> 1 = 55.
                bannerPos = 176 - ShipwreckedCanvas.friendImages[0].getWidth() >> 1 | ShipwreckedCanvas.throwMapTiles.pixelHeight - ShipwreckedCanvas.friendImages[0].getHeight() >> 1 << 16;
                phaseTimer = 1000;
                phase = 3;
                return;

            case 3:
                ShipwreckedCanvas.showStatusBar = false;
                // The banner phase lasts 1000 units, and blinkOn flips every 100 units.
                phaseTimer -= passedTime >> 3;
                sharedTimer -= passedTime >> 3;
                if (sharedTimer <= 0)
                {
                    blinkOn = !blinkOn;
                    sharedTimer = 100;
                }
                redraw = true;
                // The banner's rectangle is marked on every call so the map under it is repainted
                // before the banner is drawn again.
                ShipwreckedCanvas.throwMapTiles.markRect(bannerPos & 0xffff, bannerPos >> 16, (bannerPos & 0xffff) + ShipwreckedCanvas.friendImages[0].getWidth(), (bannerPos >> 16) + ShipwreckedCanvas.friendImages[0].getHeight());
                if (phaseTimer <= 0)
                {
                    phaseTimer = 2000;
                    // Restores life to 8192 before the pause that ends in victory.
                    ShipwreckedCanvas.lifeValue = 8192;
                    ShipwreckedCanvas.redrawLife = true;
                    blinkOn = false;
                    redraw = true;
                    phase = 4;
                    return;
                }
                break;

            case 4:
                phaseTimer -= passedTime >> 3;
                if (phaseTimer <= 0)
                {
                    victory = true;
                    ShipwreckedCanvas.friendOut = false;
                    game.needsRepaint = true;
                    phase = 5;
                    return;
                }
                break;

            case 5:
                // While needsRepaint is set, each call runs fadeOut and returns; finished is set
                // on the first call that finds it cleared.
                if (game.needsRepaint)
                {
                    game.fadeOut();
                    return;
                }
                System.out.println("game throw exit");
                finished = true;
                break;
        }
    }

    /**
     * Draws what update marked: each dirty cell from nextCell, then the moving sprites on top,
     * with 22 pixels added to every y.
     */
    public final void render(Graphics g)
    {
        // tile entry: bits 0-5 tile index, bits 6-17 column, bits 18-29 row, bit 31 visible
        for (int i = 0; (i = ShipwreckedCanvas.throwMapTiles.nextCell()) != -1;)
        {
            if ((i >> 31 & 1) != 0)
                g.drawImage(ShipwreckedCanvas.tileImages[i & 0x3f], (i >> 6 & 0xfff) * 22, 22 + (i >> 18 & 0xfff) * 22, 0);
            // Repainting the top-right cell requests a banner redraw, which is how phases 2 and 3
            // trigger it.
            if ((i >> 6 & 0xfff) == ShipwreckedCanvas.throwMapTiles.mapWidth - 1 && (i >> 18 & 0xfff) == 0)
                redraw = true;
        }

        ShipwreckedCanvas.throwMapTiles.reset(false);
        // Before setup the sprite arrays may not exist yet, and in phase 5 only the map is drawn.
        if (phase < 1 || phase == 5)
            return;
        for (int j = 0; j < enemyCount; j++)
        {
            if (enemyStates[j] == 0)
                continue;
            if ((enemyHits[j] & 1) == 0)
                g.drawImage(ShipwreckedCanvas.enemyImages[enemies[j].value], enemies[j].x, 23 + (enemies[j].y >> 13), 0);
            // For a rising or sinking enemy, the water tile is painted again over the enemy at the
            // water row's screen position, hiding whatever part of the sprite lies below the
            // surface.
            if (enemyStates[j] == 1 || enemyStates[j] == 5)
                g.drawImage(ShipwreckedCanvas.tileImages[27], enemies[j].x, waterLevel + TILE_SIZE, 0);
        }

        for (int k = 0; k < 16; k++)
        {
            if (bombY[k] == 0)
                continue;
            g.drawImage(ShipwreckedCanvas.spearImages[0], bombX[k], 22 + (bombY[k] >> 13), 0);
        }

        if (shipVisible)
            g.drawImage(ShipwreckedCanvas.playerImages[shipAnimation >> 13], shipX, 22 + shipY, 0);
        for (int l = 0; l < 8; l++)
        {
            if (torpedoLive[l] == 0)
                continue;
            g.drawImage(ShipwreckedCanvas.orbImages[0], l * 22 + ShipwreckedCanvas.orbImages[0].getWidth(), 22 + (torpedoDepth[l] >> 13), 0);
        }

        // The banner is drawn only on calls that asked for it, and redraw is cleared afterwards,
        // so each request draws it once. When blinkOn is set, friendImages[4] is drawn over it.
        if (redraw)
        {
            g.drawImage(ShipwreckedCanvas.friendImages[bannerIndex], bannerPos & 0xffff, 22 + (bannerPos >> 16), 0);
            if (blinkOn)
                g.drawImage(ShipwreckedCanvas.friendImages[4], bannerPos & 0xffff, 22 + (bannerPos >> 16), 0);
            redraw = false;
        }
        // In phase 4 an icon is centred in the first 22 pixels of the banner's width, half a tile
        // above its top.
        if (phase == 4)
            g.drawImage(ShipwreckedCanvas.staticIcons[6], (bannerPos & 0xffff) + (22 - ShipwreckedCanvas.staticIcons[6].getWidth()) / 2, 22 + (bannerPos >> 16) - TILE_SIZE / 2, 0);
    }

    private static final int TILE_SIZE = 22;
    /**
     * Setup reassigns enemyCount to 5, so its initial 8 only sizes the arrays of the first battle.
     */
    static byte enemyCount = 8;
    PingPongCounter enemies[];
    static int enemyTimers[];
    static int sharedTimer;
    static byte enemyHits[];
    static byte enemyStates[];
    static int bombX[];
    static int bombY[];
    /**
     * Pixel y of the water row within the map.
     */
    static int waterLevel;
    public byte phase;
    int kills;
    int shipX;
    int shipY;
    int shipAnimation = 0x4000;
    static boolean shipHit;
    static boolean shipVisible;
    static int hitTimer;
    static byte torpedoLive[];
    static int torpedoDepth[];
    public static int bannerIndex;
    /**
     * Packed position: x in the low 16 bits, y in the high 16 bits.
     */
    public static int bannerPos;
    static boolean redraw;
    static boolean blinkOn;
    static int phaseTimer;
    public static ShipwreckedCanvas game;
    public boolean finished;
    public boolean victory;
}
