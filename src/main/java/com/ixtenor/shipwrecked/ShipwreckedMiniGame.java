/*
 * Runs a fishing mini-game as a byte-coded state machine. Each update call advances one frame
 * through round setup, a menu, an aim sweep, a power pick, the cast flight, the wait for a bite, a
 * strike window and a tension-driven reel. Paint redraws only the map cells that waterMapTiles
 * reports as dirty, then the sprites and lines of the current state. Both methods share this
 * object's fields and many statics of ShipwreckedCanvas, which supply input flags, images, lookup
 * tables, fixed-point helpers and the dirty-cell tracker. Coordinates are packed as x | y << 16 in
 * point arrays, and several fields switch between whole pixels and 19.13 fixed point as the state
 * moves on.
 */
package com.ixtenor.shipwrecked;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import com.ixtenor.pixelmaster.PingPongCounter;

/**
 * Instances hold the per-round geometry and fish grid, but ring radii, hook, fish, timers and
 * point arrays are static, so every instance shares them. The last instance to run state 0 is the
 * one that sets them up.
 */
public final class ShipwreckedMiniGame 
{
    /**
     * update and paint dereference this without a check, so it has to be assigned before either is
     * called.
     */
    static ShipwreckedCanvas canvas;
    
    static Random random = new Random();
    
    /**
     * 0 sets up a round, 1 menu, 2 aim sweep, 3 power pick, 4 cast flight, 5 settle, 6 wait for a
     * bite, 7 strike window, 8 reel, 10 catch shown, 9 fade out and finish; any other value only
     * prints a message.
     */
    byte state;
    
    /**
     * 0 means cast, which costs one inventory[4]; 1 means leave. It is forced to 1 whenever
     * inventory[4] is below 1.
     */
    static int menuChoice;
    
    /**
     * aimX/aimY are whole pixels. cursorX/cursorY are 19.13 through state 2, then whole pixels in
     * state 3. lineX/lineY hold the landing pixel until the strike, then 19.13 while reeling.
     * castX/castY are 19.13. angle is a 19.13 table index until the cast. pathPos is a 19.13 index
     * into pathPoints in state 3 and a reel fraction in state 8.
     */
    int aimX, aimY, cursorX, cursorY, lineX, lineY, direction, castX, castY, playerX, playerY, pathPos, angle;
    /**
     * 32 packed points along the straight aim line. The cast later overwrites indices 0..16 with
     * the arc, while 17..31 keep the straight points.
     */
    static int[] pathPoints;
    /**
     * Two 17-point curves: the first fills 0..16, the second starts at 16 and fills up to 32, so
     * slot 16 ends up holding the second curve's start. State 5 draws the first curve, states 6
     * and 7 draw the second.
     */
    static int[] curvePoints;
    static int[] castNormal;
    /**
     * The curve routines weight curveEnd by t squared and curveStart by (1 - t) squared, so a
     * curve runs from curveStart at t = 0 to curveEnd at t = 8192.
     */
    static int[] curveEnd;
    static int[] curveControl;
    static int[] curveStart;
    /**
     * lineStep grows by one per update, not by elapsed, so the flight always lasts 16 updates.
     * settleTimer adds raw elapsed until 4096.
     */
    int lineStep, settleTimer;
    /**
     * Set to 1..4 each round.
     */
    static int fishCount;
    /**
     * 7 rows by 8 columns of 22-pixel map cells; a nonzero entry marks a fish, and only rows 4..6
     * are ever filled.
     */
    byte[][] fishGrid;
    /**
     * Latched true once a hook corner touches a fish cell; only state 0 clears it.
     */
    static boolean fishNearby;
    /**
     * Shared countdown or count-up whose meaning depends on the state. It always moves by elapsed
     * >> 3.
     */
    static int timer;
    /**
     * Three ripple radii in 19.13 pixels, grown at the end of every update.
     */
    static int[] ringRadii;
    /**
     * Indexed by ripple radius in pixels divided by 5, clamped to the last entry.
     */
    final static int[] ringColors = {12897023, 9673965, 9673965, 8556013};
    /**
     * 1 moves the line end toward the player, -1 moves it away.
     */
    static byte reelDirection;
    /**
     * Clamped to 0..8192 while reeling and reset to 1500 each round; 4096 splits pulling in from
     * letting out.
     */
    static int tension;
    /**
     * reelStepX/reelStepY are 1/64 of the line-to-player distance at the strike, in 19.13.
     * fightTimer counts down to the next swap of fishPulling.
     */
    static int reelStepX, reelStepY, fightTimer;
    /**
     * Swaps which way the fire key moves tension.
     */
    static boolean fishPulling;
    /**
     * Position in map pixels, which are drawn 22 pixels lower on screen; value picks the
     * fishGearImages frame.
     */
    static PingPongCounter hook;
    /**
     * 0 waits for a fish to come near, 1 nibbles until timer runs out.
     */
    static byte biteState;
    /**
     * Not reset by state 0. It cycles down to -500, then reloads to 250..505.
     */
    static int nibbleTimer;
    /**
     * Position and fishRodImages frame for the hooked fish.
     */
    static PingPongCounter fish;
    /**
     * Index into playerImages: 0 at setup, 12 after casting, 13 at the strike, 14 on a catch.
     */
    static byte playerFrame;
    /**
     * Set true once the fade-out in state 9 finishes; cleared by state 0.
     */
    static boolean finished;
    
    /**
     * Allocates the four 2-element vectors once, so later states only overwrite their entries.
     */
    static
    {
        castNormal = new int[]{0,0};
        curveEnd = new int[]{0,0};
        curveControl = new int[]{0,0};
        curveStart = new int[]{0,0};
    }
    
    /**
     * Only logs; the round is built by the first update, because state starts at 0.
     */
    public ShipwreckedMiniGame()
    {
        System.out.println("fish ctor");
    }
            
    /**
     * Handles the soft-key escape first, then runs the current state's step, then advances the
     * ripple radii on every call. elapsed is shifted before it is added to 19.13 values, and
     * timers use elapsed >> 3.
     */
    public final void update(int elapsed) 
    {
       // Checked before the state switch in every state. It leaves this.state unchanged, so the
       // current state still runs this update; only the canvas game state is switched.
       if (ShipwreckedCanvas.softKeyRightPressed != 0)
       {
            ShipwreckedCanvas.softKeyRightPressed = 0;
            canvas.previousState = 24;
            canvas.gameState = 6;
        }
        
        switch (this.state) {
            case 0: {
                finished = false;
                playerFrame = (byte) 0;
                ringRadii = new int[3];
                this.fishGrid = new byte[7][8];
                // nextInt() & 3 yields 0..3, giving 1..4 fish. Two picks can hit the same cell, so
                // the grid may hold fewer marked cells than fishCount.
                fishCount = 1 + (random.nextInt() & 3);
                int col = -1;
                int row = -1;
                for (int i = 0; i < fishCount; i++) {
                    // col is drawn from 0..15 and redrawn until it is below 8. row is drawn from
                    // 4..19 and redrawn until it is below 7, so rows are 4..6. The reset to -1
                    // afterwards forces fresh draws for the next fish.
                    while (col < 0 || col >= this.fishGrid[0].length) {
                        col = random.nextInt() & 15;
                    }
                    while (row < 0 || row >= this.fishGrid.length) {
                        row = 4 + (random.nextInt() & 15);
                    }
                    this.fishGrid[row][col] = 1;
                    row = col = -1;
                }
                // 163840 is 20 << 13, the low end of the aim sweep.
                this.angle = 163840;
                this.direction = 1;
                this.aimY = -16;
                this.aimX = -16;
                this.pathPos = 0;
                this.lineStep = 0;
                // The minus binds tighter than >>, so this is (176 - width) / 2, which centres the
                // player sprite across 176 pixels.
                this.playerX = 176 - ShipwreckedCanvas.playerImages[0].getWidth() >> 1;
                this.playerY = 22;
                this.cursorX = this.playerX << 13;
                this.cursorY = this.playerY << 13;
                this.lineX = 0;
                this.lineY = 0;
                this.pathPos = 0;
                this.lineStep = 0;
                this.settleTimer = 0;
                hook = new PingPongCounter();
                timer = 0;
                biteState = (byte) 0;
                fish = new PingPongCounter();
                fish.x = -22;
                fish.y = -22;
                tension = 1500;
                fishNearby = false;
                menuChoice = 0;
                // Preselects leave when there is nothing to cast with.
                if (ShipwreckedCanvas.inventory[4] <= 0) {
                    menuChoice = 1;
                }
                ShipwreckedCanvas.fireKeyPressed = 0;
                this.state = (byte) 1;
                break;
            }
            case 1:
                // While needsRepaint is set, the fade-in runs and fire presses are swallowed, so
                // the menu cannot be picked mid-fade.
                if (canvas.needsRepaint) {
                    canvas.fadeIn();
                    ShipwreckedCanvas.fireKeyPressed = 0;
                    break;
                }
                ShipwreckedCanvas.showStatusBar = true;
                canvas.updateBlink();
                if (ShipwreckedCanvas.leftPressed != 0) {
                    ShipwreckedCanvas.leftPressed = 0;
                    menuChoice--;
                    if (menuChoice < 0) {
                        menuChoice = 1;
                    }
                    // The two finger spots at x 55 and 121 fall in columns 2 and 5 of 22-pixel
                    // cells, so marking those cells redraws away the old finger.
                    ShipwreckedCanvas.waterMapTiles.markCell(2, 0);
                    ShipwreckedCanvas.waterMapTiles.markCell(5, 0);
                }
                if (ShipwreckedCanvas.rightPressed != 0) {
                    ShipwreckedCanvas.rightPressed = 0;
                    menuChoice++;
                    if (menuChoice > 1) {
                        menuChoice = 0;
                    }
                    ShipwreckedCanvas.waterMapTiles.markCell(2, 0);
                    ShipwreckedCanvas.waterMapTiles.markCell(5, 0);
                }
                // Also catches inventory[4] dropping to 0 while the menu is open.
                if (ShipwreckedCanvas.inventory[4] < 1 && menuChoice == 0) {
                    menuChoice = 1;
                    ShipwreckedCanvas.waterMapTiles.markCell(2, 0);
                    ShipwreckedCanvas.waterMapTiles.markCell(5, 0);
                }
                if (ShipwreckedCanvas.fireKeyPressed != 0) {
                    ShipwreckedCanvas.fireKeyPressed = 0;
                    if (menuChoice == 0) {
                        // The item is spent as soon as aiming starts; no later state gives it
                        // back.
                        ShipwreckedCanvas.inventory[4]--;
                        ShipwreckedCanvas.inventoryFlash[4] = 16;
                        this.state = (byte) 2;
                        ShipwreckedCanvas.waterMapTiles.markCell(2, 0);
                        ShipwreckedCanvas.waterMapTiles.markCell(5, 0);
                    }
                    if (menuChoice == 1) {
                        // Makes state 9 run the fade-out before finished is set.
                        canvas.needsRepaint = true;
                        this.state = (byte) 9;
                    }
                }
                break;
            case 2:
                ShipwreckedCanvas.showStatusBar = true;
                canvas.updateBlink();
                // Places the aim marker on a 58-pixel circle around the player, with table entries
                // scaled by 8192. For example, a cos entry of 4096 gives an x offset of 4096 * 58
                // >> 13 = 29 pixels.
                this.aimX = this.playerX + (ShipwreckedCanvas.cosTable[this.angle >> 13] * 58 >> 13);
                this.aimY = this.playerY + (ShipwreckedCanvas.sinTable[this.angle >> 13] * 58 >> 13);
                if (this.direction == 1) {
                    // elapsed << 7 moves the table index by elapsed / 64 per update.
                    this.angle += elapsed << 7;
                } else {
                    this.angle -= elapsed << 7;
                }
                // Reversing and snapping to 179 << 13 (1466368) or 21 << 13 (172032) keeps the
                // index strictly inside 20..180, so it cannot stick on a bound and flip again next
                // update.
                if (this.angle >> 13 >= 180) {
                    this.direction = -this.direction;
                    this.angle = 1466368;
                }
                if (this.angle >> 13 <= 20) {
                    this.direction = -this.direction;
                    this.angle = 172032;
                }
                if (ShipwreckedCanvas.fireKeyPressed != 0) {
                    ShipwreckedCanvas.fireKeyPressed = 0;
                    this.direction = 1;
                    playerFrame = (byte) 12;
                    this.playerX = 176 - ShipwreckedCanvas.playerImages[0].getWidth() >> 1;
                    this.playerY = 22;
                    this.cursorX = this.playerX << 13;
                    this.cursorY = this.playerY << 13;
                    // The 32 points split the player-to-aim vector into 1/32 steps, so the last
                    // point is at 31/32 of the way, not on the aim marker.
                    pathPoints = new int[32];
                    int dx = this.aimX - this.playerX << 13;
                    int dy = this.aimY - this.playerY << 13;
                    int stepX = dx >> 5;
                    int stepY = dy >> 5;
                    // x sits in the low 16 bits and y above it; readers unpack with & 65535 and >>
                    // 16.
                    pathPoints[0] = this.cursorX >> 13 | this.cursorY >> 13 << 16;
                    for (int i = 1; i < 32; i++) {
                        this.cursorX += stepX;
                        this.cursorY += stepY;
                        pathPoints[i] = this.cursorX >> 13 | this.cursorY >> 13 << 16;
                    }
                    this.castX = this.playerX << 13;
                    // The end point starts 22 pixels below the player and walks along the aim
                    // direction. It stops when it leaves x 11..(165 - half the aim image) or
                    // passes waterMapTiles.pixelHeight - 22.
                    this.castY = this.playerY + 22 << 13;
                    // extend the aim line until it leaves the water area
                    do {
                        this.castX += stepX;
                        this.castY += stepY;
                    } while (this.castX >> 13 >= 11 && this.castX >> 13 < 165 - ShipwreckedCanvas.fishBobberImages[0].getWidth() / 2 && this.castY >> 13 <= ShipwreckedCanvas.waterMapTiles.pixelHeight - 22);
                    // angle is a whole number from here on; case 0, or the return to the menu
                    // with no fish, restores 19.13 before the next aim.
                    this.angle >>= 13;
                    // (-stepY, stepX) is perpendicular to the aim step. It is negated when the
                    // whole-number angle is below 100.
                    castNormal[0] = -stepY;
                    castNormal[1] = stepX;
                    ShipwreckedCanvas.normalizeVector(castNormal);
                    if (this.angle < 100) {
                        castNormal[0] = -castNormal[0];
                        castNormal[1] = -castNormal[1];
                    }
                    // Puts the player and cursor back at the start of the path for the power pick.
                    this.playerX = 176 - ShipwreckedCanvas.playerImages[0].getWidth() >> 1;
                    this.playerY = 22;
                    this.cursorX = this.playerX << 13;
                    this.cursorY = this.playerY << 13;
                    this.pathPos = 0;
                    this.lineStep = 0;
                    this.direction = 1;
                    this.state = (byte) 3;
                }
                break;
            case 3:
                ShipwreckedCanvas.showStatusBar = true;
                canvas.updateBlink();
                if (ShipwreckedCanvas.fireKeyPressed != 0) {
                    ShipwreckedCanvas.fireKeyPressed = 0;
                    // scale is pathPos over 31 << 13. For example, a cursor at index 15 gives
                    // about 0.48, so the landing point falls about 48 percent of the way from the
                    // player to the cast end.
                    int scale = ShipwreckedCanvas.divideFixed(this.pathPos, 253952);
                    this.lineX = ShipwreckedCanvas.multiplyFixed(scale, this.castX - (this.playerX << 13));
                    this.lineY = ShipwreckedCanvas.multiplyFixed(scale, this.castY - (this.playerY << 13));
                    this.lineX = (this.lineX >> 13) + this.playerX;
                    this.lineY = (this.lineY >> 13) + this.playerY;
                    int sumX = 0;
                    int sumY = 0;
                    int t = 0;
                    // step is 8192 / 131072, one sixteenth; t runs 0, step, ... 8192, giving 17
                    // points at indices 0..16.
                    int step = ShipwreckedCanvas.divideFixed(8192, 131072);
                    curveStart[0] = this.playerX + 8 << 13;
                    curveStart[1] = this.playerY << 13;
                    curveControl[0] = this.aimX << 13;
                    // cursorY << 12 is half of cursorY in 19.13, so the control point sits at half
                    // the cursor's height and the arc bows upward.
                    curveControl[1] = this.cursorY << 12;
                    curveEnd[0] = this.lineX << 13;
                    curveEnd[1] = this.lineY << 13;
                    int index = 0;
                    // quadratic curve from the rod tip to the landing point
                    do {
                        sumX = ShipwreckedCanvas.multiplyFixed(curveEnd[0], weightFirst(t)) + ShipwreckedCanvas.multiplyFixed(curveControl[0], weightSecond(t)) + ShipwreckedCanvas.multiplyFixed(curveStart[0], weightThird(t));
                        sumY = ShipwreckedCanvas.multiplyFixed(curveEnd[1], weightFirst(t)) + ShipwreckedCanvas.multiplyFixed(curveControl[1], weightSecond(t)) + ShipwreckedCanvas.multiplyFixed(curveStart[1], weightThird(t));
                        pathPoints[index] = sumX >> 13 | sumY >> 13 << 16;
                        index++;
                    } while ((t += step) <= 8192);
                    // Built here because states 5 to 7 draw from it.
                    curvePoints = new int[34];
                    for (int jj = 0; jj < 2; jj++) {
                        int pos = 0;
                        if (jj == 0) {
                            // The first curve keeps the high control point and is shown while the
                            // hook settles.
                            curveControl[0] = this.aimX << 13;
                            curveControl[1] = this.cursorY << 13;
                        }
                        if (jj == 1) {
                            // The second curve bends through the player's x halfway down to the
                            // landing point, which draws the sagging line used while waiting.
                            curveControl[0] = this.playerX << 13;
                            curveControl[1] = this.playerY + (this.lineY - this.playerY >> 1) << 13;
                        }
                        int slot = 0;
                        do {
                            int pointX = ShipwreckedCanvas.multiplyFixed(curveEnd[0], weightFirst(pos)) + ShipwreckedCanvas.multiplyFixed(curveControl[0], weightSecond(pos)) + ShipwreckedCanvas.multiplyFixed(curveStart[0], weightThird(pos));
                            int pointY = ShipwreckedCanvas.multiplyFixed(curveEnd[1], weightFirst(pos)) + ShipwreckedCanvas.multiplyFixed(curveControl[1], weightSecond(pos)) + ShipwreckedCanvas.multiplyFixed(curveStart[1], weightThird(pos));
                            curvePoints[slot + jj * 16] = pointX >> 13 | pointY >> 13 << 16;
                            slot++;
                        } while ((pos += step) <= 8192);
                    }
                    // Marks the cursor's area dirty so the next paint erases the power cursor.
                    ShipwreckedCanvas.waterMapTiles.markRect(this.cursorX - 2, this.cursorY - 2, this.cursorX + 4, this.cursorY + 4);
                    // Centres the hook image on the rod-tip point where the flight starts.
                    hook.x = (pathPoints[0] & 65535) - (ShipwreckedCanvas.fishGearImages[0].getWidth() >> 1);
                    hook.y = (pathPoints[0] >> 16) - (ShipwreckedCanvas.fishGearImages[0].getHeight() >> 1);
                    this.state = (byte) 4;
                    break;
                }
                // The index is read before pathPos moves, and the clamps below keep it in 0..31,
                // so the lookup stays inside the 32 points.
                this.cursorX = pathPoints[this.pathPos >> 13] & 65535;
                this.cursorY = pathPoints[this.pathPos >> 13] >> 16;
                if (this.direction == 1) {
                    this.pathPos += elapsed << 6;
                } else {
                    this.pathPos -= elapsed << 6;
                }
                if (this.pathPos >> 13 > 31 || this.pathPos >> 13 < 0) {
                    this.direction = -this.direction;
                }
                if (this.pathPos >> 13 > 31) {
                    // 253952 is 31 << 13, the last valid index.
                    this.pathPos = 253952;
                }
                if (this.pathPos < 0) {
                    this.pathPos = 0;
                }
                break;
            case 4:
                ShipwreckedCanvas.showStatusBar = false;
                // Moves the hook one arc point per update, from index 1 to 15.
                hook.x = (pathPoints[this.lineStep + 1] & 65535) - (ShipwreckedCanvas.fishGearImages[0].getWidth() >> 1);
                hook.y = (pathPoints[this.lineStep + 1] >> 16) - (ShipwreckedCanvas.fishGearImages[0].getHeight() >> 1);
                hook.advance(1, 2, elapsed >> 3, 100, 0);
                if (this.lineStep < 15) {
                    this.lineStep++;
                    
                } else {
                    // After 16 steps the hook is parked on pathPoints[16], which is the landing
                    // point because the curve ends at curveEnd.
                    this.state = (byte) 5;
                    ShipwreckedCanvas.waterMapTiles.reset(true);
                    hook.x = (pathPoints[16] & 65535) - (ShipwreckedCanvas.fishGearImages[0].getWidth() >> 1);
                    hook.y = (pathPoints[16] >> 16) - (ShipwreckedCanvas.fishGearImages[0].getHeight() >> 1);
                    // Holds hook frame 3 during the settle pause.
                    hook.value = 3;
                }
                break;
            case 5:
                ShipwreckedCanvas.showStatusBar = false;
                this.settleTimer += elapsed;
                // When the pause ends, the wait begins with timer set to 4000, 5000, 6000 or 7000.
                if (this.settleTimer >= 4096) {
                    ShipwreckedCanvas.waterMapTiles.reset(true);
                    this.state = (byte) 6;
                    timer = 4000 + (random.nextInt() & 3) * 1000;
                    hook.value = 0;
                }
                break;
            case 6:
                // Counts down for both bite sub-states, so time spent waiting shortens the nibble
                // phase.
                timer -= elapsed >> 3;
                switch (biteState) {
                    case 0:
                        ShipwreckedCanvas.showStatusBar = false;
                        if (!fishNearby) {
                            for (int i = 0; i < this.fishGrid.length; i++) {
                                for (int jj = 0; jj < this.fishGrid[0].length; jj++) {
                                    if (this.fishGrid[i][jj] != 0) {
                                        // Tests each of the hook image's four corners against the
                                        // 22-pixel fish cell, using map pixels on both sides.
                                        if (canvas.inRect(hook.x, hook.y, jj * 22, i * 22, 22, 22)) {
                                            fishNearby = true;
                                        }
                                        if (canvas.inRect(hook.x + ShipwreckedCanvas.fishGearImages[0].getWidth(), hook.y, jj * 22, i * 22, 22, 22)) {
                                            fishNearby = true;
                                        }
                                        if (canvas.inRect(hook.x + ShipwreckedCanvas.fishGearImages[0].getWidth(), hook.y + ShipwreckedCanvas.fishGearImages[0].getHeight(), jj * 22, i * 22, 22, 22)) {
                                            fishNearby = true;
                                        }
                                        if (canvas.inRect(hook.x, hook.y + ShipwreckedCanvas.fishGearImages[0].getHeight(), jj * 22, i * 22, 22, 22)) {
                                            fishNearby = true;
                                        }
                                    }
                                }
                            }
                        }
                        hook.advance(0, 2, elapsed >> 3, 1000, 1);
                        // A nearby fish starts nibbling once timer drops below 2000. With no fish
                        // by then, the round returns to the menu without case 0, so the grid is
                        // kept and another cast costs another item 4. The aim angle and the settle
                        // pause are reset here as case 0 resets them.
                        if (fishNearby && timer < 2000) {
                            biteState = (byte) 1;
                        }
                        if (fishNearby || timer >= 2000) {
                            break;
                        }
                        ShipwreckedCanvas.fireKeyPressed = 0;
                        ShipwreckedCanvas.anyKeyDown = 0;
                        ShipwreckedCanvas.waterMapTiles.reset(true);
                        // nextInt() & 1024 is either 0 or 1024, so this adds 512 or 1536.
                        timer += 512 + (random.nextInt() & 1024);
                        this.angle = 163840;
                        this.settleTimer = 0;
                        this.state = (byte) 1;
                        break;
                    case 1:
                        ShipwreckedCanvas.showStatusBar = false;
                        // The hook animates while nibbleTimer is negative and holds frame 3 after
                        // each reload. For example, it counts down from 0 to -500, reloads to
                        // between 250 and 505, then counts down again.
                        nibbleTimer -= elapsed >> 3;
                        if (nibbleTimer <= -500) {
                            nibbleTimer = 250 + (random.nextInt() & 255);
                        }
                        if (nibbleTimer < 0) {
                            hook.advance(0, 2, elapsed >> 3, 1000, 1);
                        } else {
                            hook.value = 3;
                        }
                        // When the wait runs out, the hook area is marked for redraw and the
                        // strike window opens with 1000..2023 on timer.
                        if (timer <= 0) {
                            ShipwreckedCanvas.waterMapTiles.markRect(hook.x, hook.y, hook.x + ShipwreckedCanvas.fishGearImages[0].getWidth(), hook.y + ShipwreckedCanvas.fishGearImages[0].getHeight());
                            this.state = (byte) 7;
                            timer = 1000 + (random.nextInt() & 1023);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                ShipwreckedCanvas.showStatusBar = true;
                canvas.updateBlink();
                // Advances the story step the first time a strike window is reached at step 6.
                if (ShipwreckedCanvas.storyStep == 6) {
                    ShipwreckedCanvas.storyStep = 7;
                }
                timer -= elapsed >> 3;
                // The fish is drawn where the hook was while the window is open.
                fish.x = hook.x;
                fish.y = hook.y;
                fish.advance(0, 1, elapsed >> 3, 100, 0);
                // Missing the window starts a new round through state 0 with a fresh grid; the
                // spent item is not returned.
                if (timer <= 0) {
                    ShipwreckedCanvas.anyKeyDown = 0;
                    ShipwreckedCanvas.fireKeyPressed = 0;
                    this.state = (byte) 0;
                    break;
                }
                if (ShipwreckedCanvas.fireKeyPressed != 0) {
                    playerFrame = (byte) 13;
                    ShipwreckedCanvas.waterMapTiles.reset(true);
                    // Converting to 19.13 here pushes playerX past 176, which paint uses to tell
                    // fixed point from pixels.
                    this.lineX <<= 13;
                    this.lineY <<= 13;
                    this.playerX <<= 13;
                    this.playerY <<= 13;
                    // One sixty-fourth of the distance in 19.13. For example, a line end 64 pixels
                    // from the player moves about one pixel per update at a full reel fraction.
                    reelStepX = this.playerX - this.lineX >> 6;
                    reelStepY = this.playerY - this.lineY >> 6;
                    this.pathPos = 4096;
                    int roll;
                    // The fish starts out pulling only when the 16-bit roll is below 255, about
                    // 0.4 percent of the time.
                    if ((roll = random.nextInt() & 65535) < 255) {
                        fishPulling = true;
                    } else {
                        fishPulling = false;
                    }
                    fightTimer = 500 + (random.nextInt() & 1023);
                    this.state = (byte) 8;
                }
                break;
            case 8: {
                // Every 512..1535 timer units the fish swaps between pulling and slack.
                fightTimer -= elapsed >> 3;
                if (fightTimer <= 0) {
                    fishPulling = !fishPulling;
                    fightTimer = 512 + (random.nextInt() & 1023);
                }
                // Only the pulling branch polls input, and neither branch clears fireKeyPressed.
                // While the fish is slack, the last value keeps applying. Slack: fire raises
                // tension; pulling: fire lowers it.
                if (!fishPulling) {
                    ShipwreckedCanvas.showStatusBar = false;
                    if (ShipwreckedCanvas.fireKeyPressed != 0) {
                        tension += elapsed;
                    } else {
                        tension -= elapsed;
                    }
                    fish.value = 0;
                }
                if (fishPulling) {
                    ShipwreckedCanvas.showStatusBar = true;
                    canvas.updateBlink();
                    if (ShipwreckedCanvas.fireKeyPressed != 0) {
                        tension -= elapsed;
                    } else {
                        tension += elapsed;
                    }
                    fish.value = 1;
                }
                if (tension > 8192) {
                    tension = 8192;
                }
                if (tension < 0) {
                    tension = 0;
                }
                // Maps each half of the tension range to a 0..1 fraction. For example, 6144 gives
                // (6144 - 4096) / 4096 = 0.5, so the line moves half a reel step toward the
                // player. 2048 also gives 0.5 but moves the line away, and 4096 moves it not at
                // all.
                if (tension > 4095) {
                    this.pathPos = ShipwreckedCanvas.divideFixed(tension - 4096, 4096);
                    reelDirection = (byte) 1;
                } else {
                    this.pathPos = ShipwreckedCanvas.divideFixed(tension, 4096);
                    reelDirection = (byte) -1;
                }
                if (reelDirection == 1) {
                    this.lineX -= ShipwreckedCanvas.multiplyFixed(reelStepX, this.pathPos);
                    this.lineY -= ShipwreckedCanvas.multiplyFixed(reelStepY, this.pathPos);
                }
                if (reelDirection == -1) {
                    this.lineX += ShipwreckedCanvas.multiplyFixed(reelStepX, this.pathPos);
                    this.lineY += ShipwreckedCanvas.multiplyFixed(reelStepY, this.pathPos);
                }
                // Centres the fish image horizontally on the line end.
                fish.x = (this.lineX >> 13) - (ShipwreckedCanvas.fishRodImages[0].getWidth() >> 1);
                fish.y = this.lineY >> 13;
                // Box spanning the player and the line end in pixels, used to mark the line's
                // cells dirty.
                int minX = 0;
                int maxX = 0;
                int minY = 0;
                int maxY = 0;
                if (this.lineX < this.playerX) {
                    minX = this.lineX >> 13;
                    maxX = this.playerX >> 13;
                } else {
                    minX = this.playerX >> 13;
                    maxX = this.lineX >> 13;
                }
                if (this.lineY < this.playerY) {
                    minY = this.lineY >> 13;
                    maxY = this.playerY >> 13;
                } else {
                    minY = this.playerY >> 13;
                    maxY = this.lineY >> 13;
                }
                // Widened by 22 pixels so the fish image and line edges are also redrawn.
                ShipwreckedCanvas.waterMapTiles.markRect(minX - 22, minY, maxX + 22, maxY + 22);
                int distX = this.playerX - this.lineX;
                if (distX < 0) {
                    distX = -distX;
                }
                int distY = this.playerY - this.lineY;
                if (distY < 0) {
                    distY = -distY;
                }
                // Caught once the line end is within 22 pixels of the player on both axes. This
                // adds one inventory[1] and shows the catch.
                if (distX >> 13 < 22 && distY >> 13 < 22) {
                    ShipwreckedCanvas.fireKeyPressed = 0;
                    ShipwreckedCanvas.anyKeyDown = 0;
                    ShipwreckedCanvas.inventory[1]++;
                    ShipwreckedCanvas.inventoryFlash[1] = 16;
                    this.state = (byte) 10;
                    timer = 0;
                }
                // Lost when the line end leaves x 0..176 or goes below y 198; the round restarts
                // through state 0.
                if (this.lineX >> 13 < 0 || this.lineX >> 13 > 176 || this.lineY >> 13 > 198) {
                    ShipwreckedCanvas.fireKeyPressed = 0;
                    ShipwreckedCanvas.anyKeyDown = 0;
                    ShipwreckedCanvas.waterMapTiles.reset(true);
                    this.state = (byte) 0;
                }
                break;
            }
            case 10:
                ShipwreckedCanvas.showStatusBar = true;
                canvas.updateBlink();
                playerFrame = (byte) 14;
                // Counts up, and fire is ignored until past 500, so a press left over from reeling
                // does not skip the catch screen.
                timer += elapsed >> 3;
                if (ShipwreckedCanvas.fireKeyPressed != 0 && timer > 500) {
                    ShipwreckedCanvas.fireKeyPressed = 0;
                    // Raises the canvas event flag when a catch ends while the story is at step
                    // 12.
                    if (ShipwreckedCanvas.storyStep == 12) {
                        ShipwreckedCanvas.eventFlag = true;
                    }

                    ShipwreckedCanvas.fireKeyPressed = 0;
                    ShipwreckedCanvas.anyKeyDown = 0;
                    timer = 0;
                    this.state = (byte) 0;
                }
                break;
            case 9:
                // Fades out first. Nothing here leaves state 9, so finished stays true until state
                // 0 runs again.
                if (canvas.needsRepaint) {
                    canvas.fadeOut();
                    break;
                }
                finished = true;
                break;
            default:
                System.out.println("no state");
                break;
        }
        // Ring 0 always grows, each later ring grows only once the previous one is at least 5
        // pixels, and all three restart once ring 2 reaches 22 pixels. This runs in every state.
        ringRadii[0] += elapsed << 3;
        for (int i = 1; i < 3; i++) {
            if (ringRadii[i - 1] >> 13 >= 5) {
                ringRadii[i] += elapsed << 3;
            }
        }
        if (ringRadii[2] >> 13 >= 22) {
            for (int i = 0; i < 3; i++) {
                ringRadii[i] = 0;
            }
        }
    }

    /**
     * Draws in layers: dirty map cells, ripples over fish cells, the player, then the current
     * state's markers, line and hook or fish. Each overlay marks its cells dirty so the next
     * frame's tile pass erases it.
     */
    public final void paint(Graphics g) 
    {
        // Nothing is drawn while the fade-out runs.
        if (this.state == 9) {
            return;
        }
        int tile = 0;
        // Each dirty cell is packed: bit 31 flags a drawable cell, bits 0..5 the tile image, 6..17
        // the column and 18..29 the row. Tiles are drawn 22 pixels down the screen.
        while ((tile = ShipwreckedCanvas.waterMapTiles.nextCell()) != -1) {
            if ((0x80000000 & tile) != 0) {
                g.drawImage(ShipwreckedCanvas.tileImages[tile & 63], ((tile >> 6) & 4095) * 22, (((tile >> 18) & 4095) * 22) + 22, 0);
                // Cell (5, 0) gets the exit sign, the same column the finger points at for leave.
                if (((tile >> 6) & 4095) == 5 && (((tile >> 18) & 4095) == 0)) {
                    g.drawImage(ShipwreckedCanvas.exitSignImages[0], ((tile >> 6) & 4095) * 22, (((tile >> 18) & 4095) * 22) + 22, 0);
                }
            }
        }
        // Run after draining, so the dirty set starts fresh for this frame's overlays.
        ShipwreckedCanvas.waterMapTiles.reset(false);
        // Ripples show only from aiming through the bite wait.
        if (this.state > 1 && this.state < 7 && this.fishGrid != null) {
            for (int i = 0; i < this.fishGrid.length; i++) {
                for (int jj = 0; jj < this.fishGrid[0].length; jj++) {
                    if (this.fishGrid[i][jj] != 0) {
                        boolean visible = true;
                        // The hook's cell is taken from its image centre, in 22-pixel cells.
                        int hookCol = ((hook.x + (ShipwreckedCanvas.fishGearImages[0].getWidth() / 2)) / 22);
                        int hookRow = ((hook.y + (ShipwreckedCanvas.fishGearImages[0].getHeight() / 2)) / 22);
                        // the ripple under the hook is hidden once the hook has landed
                        if (jj == hookCol && i == hookRow && this.state > 4) {
                            visible = false;
                        }
                        if (visible) {
                            int colorIndex = 0;
                            for (int j = 0; j < 3; j++) {
                                // Only rings between 1/8192 and 20 pixels are drawn. Color is
                                // radius / 5, so 12 pixels gives index 2, and 20 gives 4, which is
                                // clamped to 3.
                                if (ringRadii[j] > 0 && ringRadii[j] >> 13 <= 20) {
                                    
                                    colorIndex = (ringRadii[j] >> 13) / 5;
                                    if(colorIndex>=ringColors.length)colorIndex=ringColors.length-1;
                                    g.setColor(ringColors[colorIndex]);
                                    g.drawArc((jj * 22) + (22 - ringRadii[j] >> 13 >> 1) + 11, (i * 22) + 22 + (22 - ringRadii[j] >> 13 >> 1) + 11, ringRadii[j] >> 13, ringRadii[j] >> 13, 0, 360);
                                }
                            }
                            // Marks the fish cell so next frame's tile pass erases this frame's
                            // arcs.
                            ShipwreckedCanvas.waterMapTiles.markCell(jj, i);
                        }
                    }
                }
            }
        }
        // During setup only the map and ripple pass run.
        if (this.state == 0) {
            return;
        }
        // the player position is in pixels until reeling starts, then in 19.13 fixed point
        if (this.playerX < 176) {
            g.drawImage(ShipwreckedCanvas.tileImages[7], this.playerX, (this.playerY - 22) + 22, 0);
            g.drawImage(ShipwreckedCanvas.tileImages[8], this.playerX, this.playerY + 22, 0);
            g.drawImage(ShipwreckedCanvas.playerImages[playerFrame], this.playerX, (this.playerY - 6) + 22, 0);
        } else {
            // This branch is used from the strike through the catch screen, while the player
            // position is in 19.13.
            g.drawImage(ShipwreckedCanvas.tileImages[7], this.playerX >> 13, ((this.playerY >> 13) - 22) + 22, 0);
            g.drawImage(ShipwreckedCanvas.tileImages[8], this.playerX >> 13, (this.playerY >> 13) + 22, 0);
            g.drawImage(ShipwreckedCanvas.playerImages[playerFrame], this.playerX >> 13, ((this.playerY >> 13) - 6) + 22, 0);
        }
        switch (this.state) {
            case 1:
                // x 55 and 121 fall in map columns 2 and 5, the cells update marks when the choice
                // changes.
                if (menuChoice == 0) {
                    g.drawImage(ShipwreckedCanvas.fingerImages[0], 55, 33, 0);
                }
                if (menuChoice == 1) {
                    g.drawImage(ShipwreckedCanvas.fingerImages[0], 121, 33, 0);
                }
                break;
            case 3:
                // Shows both the fixed aim marker and the moving power cursor.
                g.drawImage(ShipwreckedCanvas.fishBobberImages[0], this.aimX - (ShipwreckedCanvas.fishBobberImages[0].getWidth() >> 1), (this.aimY - (ShipwreckedCanvas.fishBobberImages[0].getHeight() >> 1)) + 22, 0);
                g.drawImage(ShipwreckedCanvas.fishBobberImages[1], this.cursorX - (ShipwreckedCanvas.fishBobberImages[0].getWidth() >> 1), (this.cursorY - (ShipwreckedCanvas.fishBobberImages[0].getHeight() >> 1)) + 22, 0);
                // Marks the cursor's area so next frame's tile pass erases it.
                ShipwreckedCanvas.waterMapTiles.markRect(this.cursorX - (ShipwreckedCanvas.fishBobberImages[0].getWidth() >> 1), this.cursorY - (ShipwreckedCanvas.fishBobberImages[0].getHeight() >> 1), this.cursorX + ShipwreckedCanvas.fishBobberImages[0].getWidth(), this.cursorY + ShipwreckedCanvas.fishBobberImages[0].getHeight());
                break;
            case 2:
                g.drawImage(ShipwreckedCanvas.fishBobberImages[0], this.aimX - (ShipwreckedCanvas.fishBobberImages[0].getWidth() >> 1), (this.aimY - (ShipwreckedCanvas.fishBobberImages[0].getHeight() >> 1)) + 22, 0);
                ShipwreckedCanvas.waterMapTiles.markRect(this.aimX - (ShipwreckedCanvas.fishBobberImages[0].getWidth() >> 1), this.aimY - (ShipwreckedCanvas.fishBobberImages[0].getHeight() >> 1), this.aimX + ShipwreckedCanvas.fishBobberImages[0].getWidth(), this.aimY + ShipwreckedCanvas.fishBobberImages[0].getHeight());
                break;
            case 4:
                g.setColor(16777215);
                // Only the segments already flown are drawn, so the line grows one segment per
                // update.
                for (int i = 0; i < this.lineStep; i++) {
                    g.drawLine(pathPoints[i] & 65535, (pathPoints[i] >> 16) + 22, pathPoints[i + 1] & 65535, (pathPoints[i + 1] >> 16) + 22);
                }
                // The hook is skipped once its bottom reaches waterMapTiles.pixelHeight.
                if ((hook.y + ShipwreckedCanvas.fishGearImages[0].getHeight()) < ShipwreckedCanvas.waterMapTiles.pixelHeight) {
                    g.drawImage(ShipwreckedCanvas.fishGearImages[hook.value], hook.x, hook.y + 22, 0);
                }
                ShipwreckedCanvas.waterMapTiles.markRect(hook.x, hook.y, hook.x + ShipwreckedCanvas.fishGearImages[0].getWidth(), hook.y + ShipwreckedCanvas.fishGearImages[0].getHeight());
                break;
            case 5:
                g.setColor(16777215);
                // The first 16 points of the high arc, drawn while the hook settles.
                for (int i = 0; i < 15; i++) {
                    g.drawLine(curvePoints[i] & 65535, (curvePoints[i] >> 16) + 22, curvePoints[i + 1] & 65535, (curvePoints[i + 1] >> 16) + 22);
                }
                if ((hook.y + ShipwreckedCanvas.fishGearImages[0].getHeight()) < ShipwreckedCanvas.waterMapTiles.pixelHeight) {
                    g.drawImage(ShipwreckedCanvas.fishGearImages[hook.value], hook.x, hook.y + 22, 0);
                }
                break;
            case 6:
                g.setColor(16777215);
                // The second curve's 16 points at 16..31, drawn during the wait and the strike
                // window.
                for (int i = 0; i < 15; i++) {
                    g.drawLine(curvePoints[16 + i] & 65535, (curvePoints[16 + i] >> 16) + 22, curvePoints[16 + i + 1] & 65535, (curvePoints[16 + i + 1] >> 16) + 22);
                }
                if ((hook.y + ShipwreckedCanvas.fishGearImages[0].getHeight()) < ShipwreckedCanvas.waterMapTiles.pixelHeight) {
                    g.drawImage(ShipwreckedCanvas.fishGearImages[hook.value], hook.x, hook.y + 22, 0);
                }
                ShipwreckedCanvas.waterMapTiles.markRect(hook.x, hook.y, hook.x + ShipwreckedCanvas.fishGearImages[0].getWidth(), hook.y + ShipwreckedCanvas.fishGearImages[0].getHeight());
                break;
            case 7:
                g.setColor(16777215);
                for (int i = 0; i < 15; i++) {
                    g.drawLine(curvePoints[16 + i] & 65535, (curvePoints[16 + i] >> 16) + 22, curvePoints[16 + i + 1] & 65535, (curvePoints[16 + i + 1] >> 16) + 22);
                }
                // Drawn at the hook position that update copies into fish each frame of the
                // window.
                g.drawImage(ShipwreckedCanvas.fishRodImages[fish.value], fish.x, fish.y + 22, 0);
                break;
            case 8:
                g.setColor(16777215);
                // Runs from 8 pixels below the player's top to the line end, both converted from
                // 19.13.
                g.drawLine(this.playerX >> 13, (this.playerY >> 13) + 8 + 22, this.lineX >> 13, (this.lineY >> 13) + 22);
                if ((fish.y + ShipwreckedCanvas.fishRodImages[0].getHeight()) < ShipwreckedCanvas.waterMapTiles.pixelHeight) {
                    g.drawImage(ShipwreckedCanvas.fishRodImages[fish.value], fish.x, fish.y + 22, 0);
                }
                break;
            default:
                break;
        }
    }
    
    // quadratic Bezier weights in 19.13 fixed point: t^2, 2t(1-t), (1-t)^2
    public final int weightFirst(int i)
    {
        // For example, t = 4096 (one half) gives 2048, a quarter.
        return ShipwreckedCanvas.multiplyFixed(i, i);
    }
    
    public final int weightSecond(int i)
    {
        // For example, t = 4096 gives 8192 * 4096 >> 13 = 4096, a half.
        return ShipwreckedCanvas.multiplyFixed(i << 1,8192 - i);
    }
    
    public final int weightThird(int i)
    {
        // At t = 4096 this gives 2048, so the three weights sum to 8192 and each curve point is a
        // true weighted average of its three control points.
        return ShipwreckedCanvas.multiplyFixed(8192 - i, 8192 - i);
    }
}
