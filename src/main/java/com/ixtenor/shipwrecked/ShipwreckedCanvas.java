/*
 * Runs the whole game on one canvas: a thread started by start() loops at about 20 frames a
 * second, steps a state machine held in gameState, then calls render and flushes the off-screen
 * buffer. Key callbacks only record input, as byte flags and a digit bit mask that is also copied
 * to MoleGame, and the states read these flags and mostly clear them after acting. Nearly all game
 * data lives in static fields shared with MoleGame, ShipwreckedMiniGame, BoardScreen, BattleScreen
 * and ShipController, which get a back reference when the world is built. Drawing is incremental:
 * dirty flags and tile-map cell marks decide what render repaints each frame, and a bar wipe
 * covers screen changes. Saves and options go to RMS record stores, text comes from a '$'-keyed
 * string table, and positions and angles use 13-bit fixed point.
 */
package com.ixtenor.shipwrecked;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.ixtenor.pixelmaster.MidiPlayer;
import com.ixtenor.pixelmaster.ResourceLoader;
import com.ixtenor.pixelmaster.PingPongCounter;
import com.ixtenor.pixelmaster.TileMap;

public final class ShipwreckedCanvas extends GameCanvas implements Runnable {
    /**
     * Incremented each time help is picked from the in-game menu.
     */
    static int startCount = 0;
    /**
     * Scratch output of storeInt. saveGame copies it into the record right after each call,
     * because the next storeInt overwrites all four bytes.
     */
    byte[] intBuffer = new byte[4];

    /**
     * Byte counts of the chunks loadImages last read, set before each PNG is assembled.
     */
    public static int headerLength = 0;
    public static int paletteLength = 0;
    public static int transparencyLength = 0;
    public static int imageDataLength = 0;
    /**
     * Assembly buffers for loadImages, allocated on first use at 50, 400, 128 and 3000 bytes. Each
     * chunk, and each whole assembled image, must fit the matching size.
     */
    static byte[] headerBuffer = null;
    static byte[] paletteBuffer = null;
    static byte[] transparencyBuffer = null;
    static byte[] imageDataBuffer = null;

    /**
     * Set by the constructor. start, pause and the menus reach the display through it.
     */
    static Display display;
    public static Graphics screenGraphics;
    /**
     * True when the 'shipwrecked' store held a record at main-menu load. It decides whether menu
     * item 1 can be selected.
     */
    static boolean hasSavedGame = false;
    /**
     * loading makes render paint only a black screen with rmsLabels[1]. saving makes the in-game
     * menu box show rmsLabels[0] in place of its items.
     */
    static boolean loading;
    static boolean saving;
    /**
     * Single handle shared by every record-store helper. Each openRecordStore call replaces it, so
     * opens and closes must come in pairs and must not nest.
     */
    static RecordStore recordStore;
    static Random random = new Random();

    /**
     * Key flags: keyPressed sets them to 1 and keyReleased back to 0. Menu states clear them as
     * soon as they act, so a held key acts once there. The world reads the arrows without clearing
     * them, so walking goes on while a key is held.
     */
    static byte softKeyRightPressed;
    static byte upPressed;
    static byte downPressed;
    static byte leftPressed;
    static byte rightPressed;
    static byte fireKeyPressed;
    /**
     * Set by any key press and cleared by any release, even while another key is still held.
     */
    static byte anyKeyDown;
    /**
     * Bit n is set while digit key n is held. keyPressed zeroes the mask first, so after a press
     * only the newest digit bit is set. MoleGame.pressMask gets a copy after each press and
     * release.
     */
    static int keyMask;
    /**
     * Entry n is 4095 with bit n cleared. keyReleased ANDs keyMask with it to clear the bit that
     * the same digit key set. For example, key 1 sets 2, and entry 1, which is 4093, clears it.
     */
    static final int[] keyClearMasks = {4094, 4093, 4091, 4087, 4079, 4063, 4031, 3967, 3839, 3583, 3071, 2047};
    /**
     * Twelve bytes that loadImages writes after each image's data chunk to close the PNG.
     */
    static final short[] pngEndChunk = {0, 0, 0, 0, 73, 69, 78, 68, 174, 66, 96, 130};
    /**
     * multiplyFixed and divideFixed widen their arguments into these longs. The product, or the
     * dividend shifted left by 13, then cannot overflow before the result is cut back to int.
     */
    static long fixedA;
    static long fixedB;
    static int fixedResult;
    /**
     * Filled once by the constructor: entry k is sinFixed(k << 7). Steps of 128 cover angles 0 to
     * 51200, just under the full turn of 51446.
     */
    static int[] sinTable;
    static int[] cosTable;
    static GameMIDlet midlet;

    /**
     * Created by the first start(). Later starts reuse it, since run never returns.
     */
    volatile Thread gameThread = null;
    /**
     * isRunning gates the frame loop. isPaused is true only until the first start(), which is the
     * only place it changes.
     */
    static boolean isRunning = false;
    static boolean isPaused = true;
    /**
     * Set before midlet.quit, so pause, called when the canvas hides, skips the Paused alert.
     */
    static boolean quitting = false;

    static ResourceLoader resourceLoader;
    /**
     * Images loaded by loadImages, keyed 'prefix_index', so a second load of the same set reuses
     * them.
     */
    static Hashtable imageCache = new Hashtable();
    static MidiPlayer musicPlayer;

    /**
     * Taken from the first glyph. textWidth and drawText treat every glyph as this size.
     */
    static int fontCharWidth;
    static int fontCharHeight;
    static Image[] fontImages;

    /**
     * Elapsed time of the last frame in milliseconds, shifted left by 3, so frameTime >> 3 is
     * milliseconds. Read as 13-bit fixed point it is close to seconds: 50 ms gives 400, about
     * 0.049.
     */
    static int frameTime = 0;
    long frameStart;
    long frameElapsed;
    /**
     * True from the in-game menu opening (state 6) until it closes (state 8). While it is set, run
     * skips updateWorld, so the day clock and food stop.
     */
    static boolean transitioning;

    static Image logoImage;
    /**
     * Milliseconds spent on the splash. At 1000, state 1 moves on.
     */
    static int splashTimer;

    /**
     * Shared by the main menu, the in-game menu and the game-over choice. Each state wraps it
     * within its own range.
     */
    static int menuSelection;
    static Image[] menuImages;

    /**
     * When true, render returns right after the per-state drawing. The feeding overlay, the wipe
     * bars and the whole HUD are left out.
     */
    static boolean holdFrame = false;
    /**
     * Request flags that render clears once it has painted the matching part.
     */
    static boolean backgroundDirty = false;
    static boolean textDirty = false;

    static Image[] tileImages;
    static Image[] pointerImages;
    static Image[] fingerImages;
    static Image[] friendImages;
    /**
     * One per friend: x and y are pixel positions in fixed point within the friend's screen, and
     * value is the friend's image index.
     */
    static PingPongCounter[] friendCounters;
    // Screen of each friend, packed as x | y << 16
    static int[] friendLocations;
    /**
     * Food level of each friend, 0 to 100. Feeding caps it at 100, and each world tick with no
     * friend away takes 4, down to 0.
     */
    static byte[] friendFood;
    /**
     * 1 for the friend taken away by spawnFriend. A won battle clears it for all friends.
     */
    static byte[] friendActive;
    /**
     * Index of the friend last taken by spawnFriend. The battle banner and the cleanup after a win
     * use it.
     */
    static byte activeFriend = 0;
    /**
     * True while a taken friend is away. updateWorld sets it when any friendActive entry is set,
     * and only a won battle clears it. While it is set there is no feeding, no food gain and no
     * new kidnap.
     */
    static boolean friendOut = false;
    /**
     * Milliseconds until the next kidnap outside the tutorial.
     */
    static int kidnapTimer = 0;
    /**
     * Emoticon index shown above each friend. It is 0 below 30 food, 2 from 30 to 69, 3 at 70 or
     * more, and 1 for all friends while one is away.
     */
    static byte[] friendMood;
    static Image[] emoticonImages;
    /**
     * 0 when no friend is in reach, else 1 plus the friend's index, so callers subtract 1 before
     * indexing.
     */
    static byte nearFriend = 0;
    /**
     * Inventory slot 0 to 3 picked in the feeding state. It also indexes foodAmounts.
     */
    static byte selectedFood = 0;

    /**
     * Food points each item in inventory slots 0 to 3 adds to a friend; slot 1, for example, adds
     * 40.
     */
    static final byte[] foodAmounts = {20, 40, 15, 10};
    /**
     * Shelter tiles are built on screen 16,21 as food grows, in 9 slots forming a 3 by 3 block at
     * cells 2..4 and 1..3. storyCol and storyRow hold the next slot, and storyToggle picks which
     * tile pair it gets.
     */
    static byte storyToggle = 0;
    static byte storyTileCount = 0;
    static byte storyPhase = 0;
    static byte lastStoryPhase = 0;
    static byte storyCol = 0;
    static byte storyRow = 0;
    /**
     * Tile number in each shelter slot, 0 while empty. It is saved with the game.
     */
    static byte[] storyTiles;

    static ShipController[] enemies;
    static Image[] enemyImages;
    static Image[] spearImages;

    /**
     * Number of live enemies on this screen, 0 to 3. spawnEnemies leaves it at -1 on screens with
     * no enemies, which every loop bounded by it treats as none.
     */
    static byte enemyCount = 0;
    static Image[] playerImages;
    public static PingPongCounter playerSprite;
    /**
     * Facing: 0 down, 1 right, 2 up, 3 left. playerMoving is 1 while any arrow is held.
     */
    static byte playerDir = 0;
    static byte playerMoving = 0;
    /**
     * Enemy indexes in drawing order, topmost first.
     */
    static byte[] enemyOrder;
    /**
     * How many enemies stand higher than the player. render draws the player just before the enemy
     * at this position in enemyOrder.
     */
    static int playerRank = 0;

    static Image[] orbImages;
    static int foodAnimTimer;
    /**
     * Item in each world cell: 0 none, 1 orb, 2 and 3 items counted in inventory slots 4 and 5, 4
     * a life gain.
     */
    static byte[][] mapCells;
    /**
     * Orbs left on the map. When it is 0 or less on a screen change, placeFood scatters more.
     */
    static int foodItems;
    /**
     * True when the current screen has any item cell; pickup and drawing skip the cell scan
     * otherwise.
     */
    static boolean hasFoodOnMap;
    static TileMap waterMapTiles;
    static TileMap whackMapTiles;
    static TileMap throwMapTiles;
    static TileMap mapTiles;

    /**
     * Enemy setting per screen, indexed [screen row][screen column]. The 40 by 28 world split into
     * 8 by 7 screens gives 4 rows of 5. An entry of 0 spawns no enemies, and any other value gives
     * kind value - 1.
     */
    static int[][] spawnTable = {{0, 3, 3, 3, 3}, {2, 2, 2, 3, 3}, {1, 1, 1, 1, 1}, {0, 0, 0, 0, 0}};
    /**
     * Rows of the intro background to redraw next frame. render sets entries for the rows the boat
     * and waves cross.
     */
    static byte[] tileDirty;
    static Image[] introBgImages;
    static Image[] introTileImages;
    static Image[] introRingImages;
    /**
     * Ring animation frame in fixed point. Its integer part picks one of 3 images.
     */
    static int ringFrame;
    /**
     * Boat x in fixed-point pixels. It starts at -22 and bounces between -44 and 198, off both
     * edges of the 176 px screen.
     */
    static int boatX;
    static byte boatDir;
    /**
     * Angle in sinFixed units that drives the wave bob.
     */
    static int waveSeed = 0;
    static int[] waveX;
    static int[] waveY;

    static String[] introText;
    static int introIndex;

    /**
     * Main states: 0 boot, 1 splash, 2 help, 3 about, 4 load menu, 5 main menu, 6-8 in-game menu
     * open/run/close, 9 tutorial text, 10-11 warnings, 12-14 intro, 15 game over, 16 tutorial
     * rewind, 17 ending, 18 load world, 19 day-limit ending, 20 world.
     * 21-22 are MoleGame, 23-24 ShipwreckedMiniGame, 25-26 BoardScreen, 27 feeding a friend, 28-29
     * BattleScreen. previousState is where overlays return to.
     */
    public byte gameState;
    public byte previousState;

    /**
     * Index of the enemy being fought. That enemy is set to state 3 when the fight ends.
     */
    static int fightEnemy;
    static MoleGame moleGame;
    static ShipwreckedMiniGame miniGame;

    static boolean onWater;
    static BoardScreen boardScreen;
    /**
     * Set on each screen change, and true only on screen 0,0, where the fire key opens the board.
     */
    static boolean atHome;
    static boolean dryWarningDue = false;
    /**
     * Stops the dry warning from repeating: state 10 clears it, and entering the board (state 25)
     * sets it again.
     */
    static boolean dryWarningArmed = true;
    static BattleScreen battleScreen;
    /**
     * Raised by spawnFriend outside the tutorial. friendWarningArmed is cleared when state 11
     * shows the warning and set again after a won battle.
     */
    static boolean friendWarningDue = false;
    static boolean friendWarningArmed = true;

    static Image[] fishGearImages;
    static Image[] fishBobberImages;
    static Image[] fishRodImages;
    static Image[] hammerImages;
    static Image[] holeImages;
    static Image[] farmGearImages;

    /**
     * Item counts: slots 0 to 3 hold foods given to friends, 4 and 5 hold picked-up items, and 6
     * counts orbs.
     */
    static byte[] inventory = {0, 0, 0, 0, 0, 0, 0};
    static int blinkCounter = 0;
    /**
     * Per-slot blink countdown. render hides a slot's count while the value is odd, so a lone slot
     * at 16 blinks 8 times over 1.6 s.
     */
    static byte[] inventoryFlash = {0, 0, 0, 0, 0, 0, 0};
    /**
     * HUD repaint requests. When render handles redrawTopBar it also raises redrawLife,
     * redrawStats and redrawDays.
     */
    static boolean redrawTopBar;
    static boolean redrawStats;
    static boolean redrawLife;
    static boolean redrawDays;
    static boolean redrawInventory;
    static int inventoryTop;
    static int inventoryHeight;

    // Positions packed as x | y << 16
    static final int[] inventoryIconPos = {11993092, 11993123, 11993153, 11993180, 11665532, 12320895, 11993239};
    static final int[] inventoryCountPos = {12058645, 12058675, 12058702, 12058727, 11796617, 12386441, 11993249};
    static Image[] staticIcons;

    /**
     * Life in fixed point, with 8192 full. Each fight starts MoleGame with it, and a battle that
     * ends with it at 0 or less leads to game over.
     */
    static int lifeValue;
    /**
     * Whole hearts shown: lifeValue * 5 / 8192 rounded down, with at least one while life is above
     * 0.
     */
    static int lifeHearts;
    /**
     * Overall food progress in fixed point. Reaching 8192 leads to the food ending (state 17).
     */
    static int foodValue;
    static int foodPercent;
    /**
     * Green bar width in pixels, foodValue * 70 / 8192.
     */
    static int foodBarWidth;

    /**
     * Milliseconds counted in the endings and before leaving the world for one.
     */
    static int stateTimer = 0;
    /**
     * World ticks into the current day, 0 to 4. Five ticks make one day.
     */
    static byte dayTick = 0;
    static byte dayCount = 0;
    /**
     * Milliseconds since the last world tick. A tick falls every 30000.
     */
    static int dayTimer = 0;
    /**
     * Set to run a wipe: fadeOut covers the screen and fadeIn uncovers it. Each clears this flag
     * when done, and most states wait for that.
     */
    public boolean needsRepaint;

    /**
     * Wipe bars, one per map row. slideWidths[k] is the bar's width in pixels and slideOffsets[k]
     * its left edge; paint draws bar k at y 22 + 22k.
     */
    int[] slideWidths;
    /**
     * slideOffsets only moves during fadeIn, where it shifts each bar's left edge right as the bar
     * shrinks.
     */
    int[] slideOffsets;
    /**
     * Number of bars already moving. It grows by one a frame, so the bars start one after another.
     */
    int slideIndex;

    static int menuMaxWidth;
    static int menuHeight;
    /**
     * Current animated size of the in-game menu box, grown 22 px a frame toward menuMaxWidth and
     * menuHeight.
     */
    static int menuWidthAnim;
    static int menuHeightAnim;
    static int menuX;
    static int menuY;

    String languageCode;
    /**
     * Raw bytes of the language's string table, at most 4096.
     */
    static byte[] stringTable;
    /**
     * Count of non-zero bytes in stringTable. loadTextTable scans only this far.
     */
    static int stringTableLength = 0;

    static String[] textLines;
    /**
     * Last wrapped text, with a pound sign between lines, drawn by drawText. Setting it to null
     * asks the current state to wrap again.
     */
    static String currentText;
    /**
     * Where wrapText resumes for the next page; 0 when the text fitted.
     */
    static int textOffset = 0;
    /**
     * True when the help text has another page.
     */
    static boolean textOverflow;

    static String continueLabel;
    static String[] rmsLabels;
    static String[] menuItems;
    static final String[] helpKeys = {"help_world", "help_fight", "help_fish", "help_farm", "help_kidnap"};
    /**
     * Help page being shown, 0 to 4. Reaching 5 leaves help.
     */
    static byte helpIndex = 0;
    static Image[] exitSignImages;

    /**
     * When true, render draws a bobbing soft-key pointer at the bottom left. statusY is its rest
     * position, and statusBob is its fixed-point offset of roughly 0 to 3 px.
     */
    static boolean showStatusBar = false;
    static int statusY;
    static int statusBob = 0;
    static int statusBobDir;

    /**
     * Set when the player enters a screen that a tutorial step waits for. The world state consumes
     * it to move the step on.
     */
    static boolean eventFlag;
    static boolean storyActive = false;
    static String[] storyLines;
    static final String[] tutorialKeys = {"tutorial_food1", "tutorial_fight1", "tutorial_fight2", "tutorial_gofarm", "tutorial_startfarm", "tutorial_gofish", "tutorial_startfish", "tutorial_howtofish", "tutorial_backtofarm", "tutorial_checkfriends", "tutorial_kidnapped", "tutorial_foundfriend", "tutorial_stillnofood", "tutorial_backtofriends", "tutorial_givefood", "tutorial_done"};
    /**
     * storyStep is the tutorial step to reach next, an index into tutorialKeys. shownStep is the
     * last step whose text was shown, and -1 makes the current step show again.
     */
    static byte storyStep;
    static byte shownStep = 0;

    /**
     * Cell pairs (x, y) closed with tile 9 while the tutorial runs.
     */
    static final int[] initialBlocks = {2, 24, 29, 24};
    /**
     * Cell pairs set to tile 13 during the tutorial. They become tile 1 once enough items are
     * picked up at step 2.
     */
    static final int[] extraBlocks = {4, 7, 5, 7, 6, 7, 8, 3, 8, 4, 8, 5};
    /**
     * Set when the tutorial's board step ends. The next scroll onto screen 16,21 takes a friend
     * away through spawnFriend.
     */
    static boolean pendingFriendReturn = false;

    /**
     * Only stores the midlet and display, creates the loader and music player, and fills the angle
     * tables. All images and maps load later, in states 0, 4 and 18.
     */
    public ShipwreckedCanvas(GameMIDlet dlet, Display disp) {
        super(false);
        display = disp;
        midlet = dlet;
        resourceLoader = new ResourceLoader(this);
        musicPlayer = new MidiPlayer();
        sinTable = new int[401];
        cosTable = new int[401];

        // 401 entries, for k from 0 to 400 at angle k << 7.
        for (int k = 0; k < 401; k++) {
            sinTable[k] = sinFixed(k << 7);
            cosTable[k] = cosFixed(k << 7);
        }

        // Four slots, one more than the three enemies spawnEnemies can place.
        enemyOrder = new byte[4];
        gameState = 0;
    }

    /**
     * isPaused starts true, so showing the canvas does not start the loop before start() is
     * called. pause() leaves it false, so coming back to the canvas restarts the loop. The canvas
     * is already current then, and setting it current again would hide it and pause once more.
     */
    protected final void showNotify() {
        if (!isRunning && !isPaused) {
            isRunning = true;
        }
    }

    /**
     * Guarded by isRunning, so a call while running does nothing.
     */
    public final void start() {
        if (isRunning) {
            return;
        }

        // Makes the canvas current in full-screen mode. Its graphics are kept in screenGraphics,
        // which every render call, saveGame and loadGame use.
        display.setCurrent(this);
        setFullScreenMode(true);
        screenGraphics = getGraphics();

        // The thread is created only once. run loops forever and waits while isRunning is false,
        // so a later start just flips the flag.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        isRunning = true;
        isPaused = false;

        // Tile maps are null until state 18 builds them, so each is reset only if it exists.
        if (mapTiles != null) {
            mapTiles.reset(true);
        }

        if (waterMapTiles != null) {
            waterMapTiles.reset(true);
        }

        if (whackMapTiles != null) {
            whackMapTiles.reset(true);
        }
    }

    /**
     * Any hide goes through pause, including the Paused alert that pause itself shows. The second
     * call returns at once, because isRunning is already false.
     */
    protected final void hideNotify() {
        pause();
    }

    /**
     * Stops the music and the loop, then shows a confirmation alert with no timeout unless the
     * game is quitting.
     */
    public final void pause() {
        if (!isRunning) {
            return;
        }

        musicPlayer.stop();
        isRunning = false;

        if (!quitting) {
            Alert alert = new Alert("Paused", "Paused...", null, null);
            alert.setTimeout(Alert.FOREVER);
            alert.setType(AlertType.CONFIRMATION);
            display.setCurrent(alert);
        }
    }

    /**
     * Frame loop: each pass steps the state, runs the fight, world and ending updates, renders and
     * flushes. It then sleeps so a pass lasts about 50 ms.
     */
    public final void run() {
        // The first frame uses 800; later frames measure the real elapsed time.
        frameTime = 50 << 4;
        frameElapsed = 0L;
        frameStart = 0L;

        while (true) {
            frameStart = System.currentTimeMillis();
            // While the game is hidden (pause), the loop waits without stepping it. A tune that
            // the frame under way at pause() started again is stopped too.
            if (!isRunning) {
                if (MidiPlayer.playing) {
                    musicPlayer.stop();
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
                continue;
            }
            switch (gameState) {
                case 0:
                    // Boot: holdFrame keeps render from drawing the HUD over the blank screen
                    // while the logo, options and font load.
                    holdFrame = true;

                    try {
                        logoImage = Image.createImage("/logo.png");
                    } catch (IOException ex) {
                    }

                    // openRecordStore creates the store if needed and returns false when it has no
                    // records. The first run therefore writes '1' and plays music, and later runs
                    // read record 1 back.
                    if (!openRecordStore("shipopt")) {
                        MidiPlayer.enabled = true;
                        addRecord(Integer.toString(1));
                    } else {
                        // Parsed as a decimal number, so record 1 must hold only the digits
                        // addRecord wrote. 0 turns music off.
                        int optionValue = Integer.parseInt(readRecord(1));

                        if (optionValue == 0) {
                            MidiPlayer.enabled = false;
                        } else {
                            MidiPlayer.enabled = true;
                        }
                    }

                    closeRecordStore();
                    if (MidiPlayer.enabled) {
                        musicPlayer.play("/title", -1);
                    }

                    // ResourceLoader.currentPath selects the resource file for the following
                    // loadImages calls, and release(15) follows each group.
                    ResourceLoader.currentPath = "/font.resource";
                    fontImages = new Image[45];
                    loadImages("font", 0, fontImages.length, fontImages);
                    resourceLoader.release(15);
                    // Glyph size comes from the first font image, so fonts must load before any
                    // text is measured.
                    fontCharWidth = fontImages[0].getWidth();
                    fontCharHeight = fontImages[0].getHeight();
                    backgroundDirty = true;
                    gameState = 1;
                    break;

                case 1:
                    // Adds the frame's milliseconds, so the splash lasts about a second.
                    splashTimer += frameTime >> 3;
                    if (splashTimer >= 1000) {
                        // Keys pressed during the splash are cleared so they do not act on the
                        // main menu.
                        rightPressed = 0;
                        leftPressed = 0;
                        upPressed = 0;
                        downPressed = 0;
                        softKeyRightPressed = 0;
                        fireKeyPressed = 0;
                        anyKeyDown = 0;
                        logoImage = null;
                        System.gc();
                        languageCode = "en";
                        gameState = 4;
                        splashTimer = 0;
                    }
                    break;

                case 2:
                    // A page is wrapped only while currentText is null. Setting it to null
                    // requests the next page or entry.
                    if (currentText == null && helpIndex < 5) {
                        if (textLines == null) {
                            textLines = loadTextTable(helpKeys[helpIndex]);
                        }

                        // Wraps into a 168 by 204 px page. The result tells whether the entry
                        // needs another page.
                        textOverflow = wrapText(168, 204, textLines);
                        textDirty = true;
                        holdFrame = false;
                    }

                    // With more pages left, any key only asks for a re-wrap, which continues from
                    // textOffset.
                    if (anyKeyDown != 0 && textOverflow) {
                        anyKeyDown = 0;
                        currentText = null;
                    }

                    // On the last page, any key other than the menu key moves to the next help
                    // entry and clears all keys.
                    if (anyKeyDown != 0 && !textOverflow && softKeyRightPressed == 0) {
                        helpIndex++;
                        softKeyRightPressed = 0;
                        fireKeyPressed = 0;
                        downPressed = 0;
                        upPressed = 0;
                        rightPressed = 0;
                        leftPressed = 0;
                        anyKeyDown = 0;
                        textLines = null;
                        currentText = null;
                        textOffset = 0;
                        System.gc();
                    }

                    // Stays in help until all five entries are read or the menu key is pressed.
                    if (helpIndex < 5 && softKeyRightPressed == 0) {
                        break;
                    }
                    softKeyRightPressed = 0;
                    textLines = null;
                    currentText = null;
                    System.gc();
                    textOffset = 0;
                    backgroundDirty = true;
                    textDirty = true;

                    // Resets the tile map of the screen help was opened over, so returning
                    // repaints it.
                    if (previousState == 20 || previousState == 26) {
                        mapTiles.reset(true);
                    }

                    if (previousState == 24) {
                        waterMapTiles.reset(true);
                    }

                    if (previousState == 22) {
                        whackMapTiles.reset(true);
                    }

                    if (previousState == 29) {
                        throwMapTiles.reset(true);
                    }
                    redrawInventory = true;
                    redrawTopBar = true;
                    // Help opened from the in-game menu closes through state 8, as CONTINUE does,
                    // so the world runs again with backgroundDirty cleared.
                    gameState = previousState < 20 ? previousState : 8;
                    break;

                case 3:
                    // Loaded once on entry. textLines stays set until a key leaves.
                    if (textLines == null) {
                        System.gc();
                        textLines = loadTextTable("about");
                        textDirty = true;
                    }

                    if (anyKeyDown != 0) {
                        textLines = null;
                        System.gc();
                        softKeyRightPressed = 0;
                        fireKeyPressed = 0;
                        downPressed = 0;
                        upPressed = 0;
                        rightPressed = 0;
                        leftPressed = 0;
                        anyKeyDown = 0;
                        backgroundDirty = true;
                        textDirty = true;
                        textOffset = 0;
                        gameState = 5;
                    }
                    break;

                // Loads the menu art, pointers and string table once, then shows the main menu.
                case 4:
                    slideOffsets = new int[8];
                    slideWidths = new int[7];

                    ResourceLoader.currentPath = "/menu.resource";
                    menuImages = new Image[10];
                    loadImages("menu", 0, menuImages.length, menuImages);
                    resourceLoader.release(15);

                    ResourceLoader.currentPath = "/gfx.resource";
                    pointerImages = new Image[4];
                    loadImages("pointers", 0, pointerImages.length, pointerImages);
                    resourceLoader.release(15);
                    backgroundDirty = true;

                    try {
                        InputStream resourceAsStream = getClass().getResourceAsStream("/stringtable_" + languageCode + ".txt");
                        DataInputStream stream = new DataInputStream(resourceAsStream);
                        // Fixed 4096-byte buffer. A shorter file makes readFully throw
                        // EOFException, which is ignored, and the rest of the buffer stays zero.
                        stringTable = new byte[4096];

                        try {
                            stream.readFully(stringTable);
                        } catch (EOFException ex) {
                        }

                        stream.close();

                        // Counts non-zero bytes. With trailing zeros this is the file's length,
                        // and loadTextTable scans no further.
                        for (int k = 0; k < 4096; k++) {
                            if (stringTable[k] != 0) {
                                stringTableLength++;
                            }
                        }
                    } catch (IOException ex) {
                    }

                    rmsLabels = loadTextTable("rms");
                    menuItems = loadTextTable("mainmenu");
                    // Only the first line of 'anykey' is kept, as the continue label.
                    textLines = loadTextTable("anykey");
                    continueLabel = textLines[0];
                    textLines = null;
                    textDirty = true;
                    // A saved game preselects item 1, continue; otherwise item 0 is selected.
                    hasSavedGame = openRecordStore("shipwrecked");

                    if (hasSavedGame) {
                        menuSelection = 1;
                    } else {
                        menuSelection = 0;
                    }

                    closeRecordStore();
                    gameState = 5;
                    break;

                case 5:
                    // Kept as 5 so help returns here.
                    previousState = gameState;
                    if (leftPressed != 0) {
                        leftPressed = 0;
                        textDirty = true;
                        menuSelection--;

                        // Without a save, item 1 is skipped in both directions.
                        if (!hasSavedGame && menuSelection == 1) {
                            menuSelection--;
                        }

                        // Selectable items run from 0 to menuItems.length - 3. The last two
                        // entries are the music on and off labels that render appends to item 2.
                        // With 8 entries, selection wraps between 0 and 5.
                        if (menuSelection < 0) {
                            menuSelection = menuItems.length - 3;
                        }
                    }

                    if (rightPressed != 0) {
                        rightPressed = 0;
                        textDirty = true;
                        menuSelection++;

                        if (!hasSavedGame && menuSelection == 1) {
                            menuSelection = 2;
                        }

                        // Wraps to 0 past the last selectable item, length - 3.
                        if (menuSelection == menuItems.length - 2) {
                            menuSelection = 0;
                        }
                    }

                    if (fireKeyPressed != 0) {
                        fireKeyPressed = 0;
                        anyKeyDown = 0;

                        // New game: deletes any save, loads the in-game menu labels and starts the
                        // tutorial with shownStep -1 so step 0 shows. It then goes to the intro.
                        if (menuSelection == 0) {
                            try {
                                RecordStore.deleteRecordStore("shipwrecked");
                            } catch (RecordStoreException ex) {
                            }
                            menuItems = loadTextTable("ingame_menu");
                            storyActive = true;
                            shownStep = -1;
                            textLines = null;
                            gameState = 12;
                        }

                        // Continue goes through state 16 to the world loader, state 18.
                        // previousState is 5, so the assets are loaded.
                        if (menuSelection == 1) {
                            musicPlayer.stop();
                            previousState = gameState;
                            gameState = 16;
                            menuItems = loadTextTable("ingame_menu");
                        }

                        // Toggles music, writes it to 'shipopt' and restarts the title tune when
                        // turned on. textDirty redraws the on/off label.
                        if (menuSelection == 2) {
                            MidiPlayer.enabled = !MidiPlayer.enabled;
                            saveOptions();

                            if (MidiPlayer.enabled) {
                                musicPlayer.play("/title", -1);
                            }
                            textDirty = true;
                        }

                        // Opens help with previousState 5, so help returns to this menu.
                        if (menuSelection == 3) {
                            helpIndex = 0;
                            gameState = 2;
                            previousState = 5;
                        }

                        if (menuSelection == 4) {
                            helpIndex = 0;
                            gameState = 3;
                            textLines = null;
                        }

                        // quitting is set before quit so pause skips the alert.
                        if (menuSelection == 5) {
                            quitting = true;
                            midlet.quit();
                        }
                    }
                    break;

                case 6:
                    transitioning = true;
                    // menuMaxWidth is 0 only on the first open. The box size is computed then and
                    // kept.
                    if (menuMaxWidth == 0) {
                        for (int k = 0; k < menuItems.length; k++) {
                            int labelWidth = textWidth(menuItems[k]);
                            if (labelWidth > menuMaxWidth) {
                                menuMaxWidth = labelWidth;
                            }
                        }

                        // Widest label plus 44 px, rounded down to a multiple of 22, so the box
                        // spans whole tiles. A 90 px label gives 134, then 132.
                        menuMaxWidth = (menuMaxWidth + 44) / 22 * 22;
                        menuHeight = fontCharHeight * 6;
                        menuHeight = (menuHeight + 44) / 22 * 22;
                    }

                    // Centered in the map area. This needs mapTiles to be built.
                    menuY = mapTiles.pixelHeight - menuHeight >> 1;

                    // Width grows first, 22 px a frame with a one-row height, then height grows.
                    // Each break ends the frame, so render draws the growing box.
                    if (menuWidthAnim < menuMaxWidth) {
                        menuWidthAnim += 22;
                        menuHeightAnim = 22;
                        menuX = 176 - menuWidthAnim >> 1;
                        break;
                    }
                    menuWidthAnim = menuMaxWidth;
                    menuX = 176 - menuWidthAnim >> 1;

                    if (menuHeightAnim < menuHeight) {
                        menuHeightAnim += 22;
                        break;
                    }
                    menuHeightAnim = menuHeight;

                    menuSelection = 0;
                    gameState = 7;
                    backgroundDirty = true;
                    break;

                case 7:
                    showStatusBar = true;
                    updateBlink();
                    // Five entries, 0 to 4: music, save, continue, help and quit. Up and down
                    // wrap.
                    if (upPressed != 0) {
                        upPressed = 0;
                        menuSelection--;

                        if (menuSelection < 0) {
                            menuSelection = 4;
                        }
                    }

                    if (downPressed != 0) {
                        downPressed = 0;
                        menuSelection++;

                        if (menuSelection > 4) {
                            menuSelection = 0;
                        }
                    }

                    if (softKeyRightPressed != 0) {
                        softKeyRightPressed = 0;
                        backgroundDirty = true;
                        gameState = 8;
                    }

                    // backgroundDirty repaints the box so a changed music label or the saving text
                    // shows.
                    if (fireKeyPressed != 0) {
                        backgroundDirty = true;
                        fireKeyPressed = 0;
                        anyKeyDown = 0;

                        // Music toggle. The map tune restarts only when the menu was opened from
                        // the world.
                        if (menuSelection == 0) {
                            MidiPlayer.enabled = !MidiPlayer.enabled;

                            if (previousState == 20 && MidiPlayer.enabled) {
                                musicPlayer.play("/map", -1);
                            }
                            saveOptions();
                        }

                        // Saves, then closes the menu through state 8.
                        if (menuSelection == 1) {
                            saveGame();
                            backgroundDirty = true;
                            gameState = 8;
                        }

                        if (menuSelection == 2) {
                            backgroundDirty = true;
                            gameState = 8;
                        }

                        // Help returns through state 8 to previousState, still the state the menu
                        // was opened from. The size reset makes the menu animate open again.
                        if (menuSelection == 3) {
                            helpIndex = 0;
                            textLines = null;
                            menuHeightAnim = 0;
                            menuWidthAnim = 0;
                            startCount++;
                            holdFrame = true;
                            gameState = 2;
                            currentText = null;
                            break;
                        }

                        // quitting is set before quit, as in the main menu.
                        if (menuSelection == 4) {
                            quitting = true;
                            midlet.quit();
                        }
                    }
                    break;

                case 8:
                    // Resetting the animated size makes the next open grow again.
                    menuHeightAnim = 0;
                    menuWidthAnim = 0;
                    // backgroundDirty asks for the covered screen to be redrawn. The map that is
                    // reset matches the state the menu was opened from.
                    if (backgroundDirty) {
                        if (previousState == 20 || previousState == 26) {
                            mapTiles.reset(true);
                        }

                        if (previousState == 24) {
                            waterMapTiles.reset(true);
                        }

                        if (previousState == 22) {
                            whackMapTiles.reset(true);
                        }

                        if (previousState == 29) {
                            throwMapTiles.reset(true);
                        }
                        backgroundDirty = false;
                    }

                    transitioning = false;
                    // Back to the state the menu came from, with transitioning cleared so
                    // updateWorld runs again.
                    gameState = previousState;
                    break;

                case 9:
                    // Keeps the tutorial box up. force is false, so it runs even though the step
                    // was already shown.
                    updateStory(storyStep, false);
                    break;

                case 10:
                    // The warning shows once until re-armed. The first pass wraps the text into an
                    // 82 by 66 box, and the fire key returns to the world.
                    dryWarningArmed = false;
                    showStatusBar = true;
                    updateBlink();
                    if (currentText == null) {
                        textLines = loadTextTable("dry_warning");
                        backgroundDirty = true;
                        wrapText(82, 66, textLines);
                    } else if (fireKeyPressed != 0) {
                        fireKeyPressed = 0;
                        anyKeyDown = 0;
                        mapTiles.reset(true);
                        gameState = 20;
                    }
                    break;

                case 11:
                    friendWarningArmed = false;
                    showStatusBar = true;
                    updateBlink();
                    if (currentText == null) {
                        textLines = loadTextTable("friend_warning");
                        backgroundDirty = true;
                        wrapText(82, 66, textLines);
                    } else if (fireKeyPressed != 0) {
                        fireKeyPressed = 0;
                        anyKeyDown = 0;
                        mapTiles.reset(true);
                        gameState = 20;
                    }
                    break;

                case 12:
                    // Intro load: frees the menu art and loads the intro images with a progress
                    // bar. bytesExpected sets the bar's full scale.
                    holdFrame = true;
                    menuImages = null;
                    System.gc();
                    ResourceLoader.currentPath = "/intro.resource";
                    ResourceLoader.showProgress = true;
                    ResourceLoader.bytesExpected = 4872;
                    introBgImages = new Image[9];
                    loadImages("inbg", 0, introBgImages.length, introBgImages);
                    introTileImages = new Image[7];
                    loadImages("intiles", 0, introTileImages.length, introTileImages);
                    introRingImages = new Image[3];
                    loadImages("inrings", 0, introRingImages.length, introRingImages);
                    resourceLoader.release(15);
                    backgroundDirty = true;
                    textDirty = true;
                    gameState = 13;
                    boatDir = 1;
                    // -22 px in fixed point (22 << 13), so the boat starts just off the left edge,
                    // heading right.
                    boatX = -180224;
                    waveX = new int[5];
                    waveY = new int[5];

                    waveX[0] = 88;
                    waveX[1] = 26;
                    waveX[2] = 40;
                    waveX[3] = 77;
                    waveX[4] = 128;
                    waveY[0] = 99;
                    waveY[1] = 92;
                    waveY[2] = 55;
                    waveY[3] = 44;
                    waveY[4] = 66;

                    // Wave y positions become fixed point; x stays in whole pixels.
                    for (int k = 0; k < 5; k++) {
                        waveY[k] <<= 13;
                    }

                    // Nine row flags, all set, so the first frame draws every background row.
                    // render draws rows 0 to 7 and can flag one row further.
                    tileDirty = new byte[9];
                    for (int k = 0; k < 9; k++) {
                        tileDirty[k] = 1;
                    }

                    // Intro lines are shown one at a time, each wrapped on its own into a 168 by
                    // 212 area.
                    introText = loadTextTable("intro");
                    textLines = new String[1];
                    textLines[0] = introText[0];
                    wrapText(168, 212, textLines);
                    break;

                case 13:
                    // Any key shows the next intro line. After the last line it starts the wipe to
                    // state 14.
                    if (anyKeyDown != 0) {
                        softKeyRightPressed = 0;
                        fireKeyPressed = 0;
                        anyKeyDown = 0;

                        if (introIndex < introText.length - 1) {
                            introIndex++;
                            textLines = new String[1];
                            textLines[0] = introText[introIndex];
                            wrapText(168, 212, textLines);
                            textDirty = true;
                        } else {
                            needsRepaint = true;
                            gameState = 14;
                        }
                    }

                    // inventoryFlash[0] is reused as the intro's blink counter. It falls by one
                    // each frame from 16 to -16 and then wraps. render shows the continue label at
                    // 0 and erases it at -16.
                    inventoryFlash[0]--;
                    if (inventoryFlash[0] < -16) {
                        inventoryFlash[0] = 16;
                    }

                    // At 50 ms a frame the boat moves 6400 fixed units, about 0.78 px. It turns
                    // when its x passes 198 or drops below -44.
                    if (boatDir == 1) {
                        boatX += frameTime << 4;
                        if (boatX >> 13 > 198) {
                            boatDir = -1;
                        }
                    }

                    if (boatDir == -1) {
                        boatX -= frameTime << 4;
                        if (boatX >> 13 < -44) {
                            boatDir = 1;
                        }
                    }

                    // Each wave bobs by 3000/8192 of a sine of its own phase. Adding 10289, a
                    // fifth of the 51446 turn, spaces the five waves evenly around the cycle.
                    for (int k = 0; k < 5; k++) {
                        waveY[k] += multiplyFixed(sinFixed(waveSeed), 3000);
                        waveSeed += 10289;
                    }

                    // After the loop waveSeed has gained 51445, one short of a full turn. This
                    // line adds the frame's share, which moves the animation along.
                    waveSeed += frameTime << 3;
                    // Each ring image lasts 8192 fixed units, about five frames at 1600 a frame.
                    // Past the third image it wraps to 0.
                    ringFrame += frameTime << 2;
                    if (ringFrame >> 13 > 2) {
                        ringFrame = 0;
                    }
                    break;

                case 14:
                    // Waits for the wipe, then frees all intro data. It goes to the world loader
                    // with needsRepaint set, so the world fades in.
                    if (needsRepaint) {
                        fadeOut();
                        break;
                    }
                    introText = null;
                    textLines = null;
                    introTileImages = null;
                    introBgImages = null;
                    introRingImages = null;
                    waveX = null;
                    waveY = null;
                    System.gc();

                    needsRepaint = true;
                    // Restores inventory slot 0's blink value, which the intro used as a counter.
                    inventoryFlash[0] = 0;
                    gameState = 18;
                    break;

                case 15:
                    // The first pass loads the option labels and resets the choice. textLines
                    // doubles as the entry flag, so states that send here set it to null first.
                    if (textLines == null) {
                        textLines = loadTextTable("gameover");
                        holdFrame = true;
                        backgroundDirty = true;
                        menuSelection = 0;
                    }

                    // Two choices, 0 retry and 1 quit. Up and down wrap.
                    if (upPressed != 0) {
                        upPressed = 0;
                        menuSelection--;

                        if (menuSelection < 0) {
                            menuSelection = 1;
                        }
                        backgroundDirty = true;
                    }

                    if (downPressed != 0) {
                        downPressed = 0;
                        menuSelection++;

                        if (menuSelection > 1) {
                            menuSelection = 0;
                        }
                        backgroundDirty = true;
                    }

                    // Retry goes through the tutorial rewind in state 16 with previousState 15, so
                    // state 18 keeps the loaded world.
                    if (fireKeyPressed != 0) {
                        fireKeyPressed = 0;
                        if (menuSelection == 0) {
                            previousState = gameState;
                            gameState = 16;
                        }

                        if (menuSelection == 1) {
                            quitting = true;
                            midlet.quit();
                        }
                    }
                    break;

                case 16:
                    // Resume the tutorial at the start of its current chapter
                    if (storyStep == 1) {
                        shownStep = -1;
                        storyStep = 0;
                    }

                    if (storyStep == 2) {
                        shownStep = -1;
                    }

                    if (storyStep == 3) {
                        shownStep = -1;
                    }

                    if (storyStep == 4) {
                        storyStep = 3;
                        shownStep = -1;
                    }

                    if (storyStep == 5) {
                        shownStep = -1;
                    }

                    if (storyStep == 6) {
                        storyStep = 5;
                        shownStep = -1;
                    }

                    if (storyStep == 7) {
                        storyStep = 5;
                        shownStep = -1;
                    }

                    if (storyStep == 8) {
                        shownStep = -1;
                    }

                    if (storyStep == 10) {
                        shownStep = -1;
                    }

                    if (storyStep == 11) {
                        storyStep = 10;
                        shownStep = -1;
                    }

                    if (storyStep == 12) {
                        shownStep = -1;
                    }

                    if (storyStep == 14) {
                        shownStep = -1;
                    }
                    // The steps not listed above (0, 9, 13 and 15) keep both storyStep and
                    // shownStep.
                    gameState = 18;
                    break;

                case 18:
                    if (MidiPlayer.enabled) {
                        musicPlayer.play("/map", -1);
                    }

                    menuImages = null;
                    System.gc();

                    // Coming from game over, the images, maps, friends and orbs are kept. Only the
                    // player, view, life, enemies, helper screens and shelter slot record below
                    // are set up again, and a save is reloaded if one exists.
                    if (previousState != 15) {
                        ResourceLoader.currentPath = "/gfx.resource";
                        ResourceLoader.showProgress = true;
                        ResourceLoader.bytesExpected = 15457;

                        tileImages = new Image[36];
                        loadImages("tiles", 0, tileImages.length, tileImages);
                        exitSignImages = new Image[1];
                        loadImages("exitsign", 0, exitSignImages.length, exitSignImages);
                        fishRodImages = new Image[2];
                        loadImages("fishgear", 6, fishRodImages.length, fishRodImages);
                        fishGearImages = new Image[4];
                        loadImages("fishgear", 2, fishGearImages.length, fishGearImages);
                        fishBobberImages = new Image[2];
                        loadImages("fishgear", 0, fishBobberImages.length, fishBobberImages);
                        hammerImages = new Image[2];
                        loadImages("hammer", 0, hammerImages.length, hammerImages);
                        holeImages = new Image[1];
                        loadImages("hole", 0, holeImages.length, holeImages);
                        enemyImages = new Image[21];
                        loadImages("enemys", 0, enemyImages.length, enemyImages);
                        spearImages = new Image[1];
                        loadImages("spear", 0, spearImages.length, spearImages);
                        playerImages = new Image[15];
                        loadImages("player", 0, playerImages.length, playerImages);
                        playerSprite = new PingPongCounter();
                        friendImages = new Image[5];
                        loadImages("friends", 0, friendImages.length, friendImages);
                        farmGearImages = new Image[4];
                        loadImages("farmgear", 0, farmGearImages.length, farmGearImages);
                        staticIcons = new Image[13];
                        loadImages("staticons", 0, staticIcons.length, staticIcons);
                        emoticonImages = new Image[4];
                        loadImages("emoticons", 0, emoticonImages.length, emoticonImages);
                        fingerImages = new Image[1];
                        loadImages("finger", 0, fingerImages.length, fingerImages);
                        orbImages = new Image[1];
                        loadImages("orb", 0, orbImages.length, orbImages);
                        resourceLoader.release(15);

                        ResourceLoader.currentPath = "/maps.resource";
                        // Each of the three mini-game maps is a single 8 by 7 screen. The world is
                        // 40 by 28 tiles seen 8 by 7 at a time, which makes 5 by 4 screens. Each
                        // map's tiles are copied straight from the chunk the loader just found.
                        waterMapTiles = new TileMap(8, 7, 8, 7);
                        resourceLoader.findChunk("watermap.m3", (byte) 8, true);
                        System.arraycopy(ResourceLoader.buffer, 0, waterMapTiles.tiles, 0, ResourceLoader.chunkLength);
                        whackMapTiles = new TileMap(8, 7, 8, 7);
                        resourceLoader.findChunk("whack.m3", (byte) 8, true);
                        System.arraycopy(ResourceLoader.buffer, 0, whackMapTiles.tiles, 0, ResourceLoader.chunkLength);
                        throwMapTiles = new TileMap(8, 7, 8, 7);
                        resourceLoader.findChunk("throw.m3", (byte) 8, true);
                        System.arraycopy(ResourceLoader.buffer, 0, throwMapTiles.tiles, 0, ResourceLoader.chunkLength);
                        mapTiles = new TileMap(40, 28, 8, 7);
                        resourceLoader.findChunk("world.m3", (byte) 8, true);
                        System.arraycopy(ResourceLoader.buffer, 0, mapTiles.tiles, 0, ResourceLoader.chunkLength);
                        // The shown code compares tile numbers against this: placeFood takes cells
                        // at or below it, while enemies and friends take cells below it.
                        mapTiles.blockThreshold = 9;
                        resourceLoader.release(15);

                        // Tutorial blocks: initialBlocks get tile 9, equal to the threshold, and
                        // extraBlocks get tile 13, above it.
                        if (storyActive) {
                            for (int k = 0; k < initialBlocks.length; k += 2) {
                                mapTiles.setTile(initialBlocks[k], initialBlocks[k + 1], (byte) 9);
                            }

                            for (int k = 0; k < extraBlocks.length; k += 2) {
                                mapTiles.setTile(extraBlocks[k], extraBlocks[k + 1], (byte) 13);
                            }
                        }

                        // One item byte per world cell, indexed [row][col].
                        mapCells = new byte[mapTiles.mapHeight][mapTiles.mapWidth];

                        placeFood();
                        // Two minutes before the first kidnap.
                        kidnapTimer = 120000;

                        // Starts on screen 16,21, in the bottom row of screens, where the friends
                        // also live. friendLocations packs 16 | 21 << 16.
                        mapTiles.viewX = 16;
                        mapTiles.viewY = mapTiles.mapHeight - 7;

                        mapTiles.reset(true);

                        friendCounters = new PingPongCounter[4];
                        friendLocations = new int[4];
                        friendMood = new byte[4];
                        friendFood = new byte[4];
                        friendActive = new byte[4];

                        for (int k = 0; k < 4; k++) {
                            friendLocations[k] = mapTiles.viewX | mapTiles.viewY << 16;
                            friendFood[k] = 0;
                            friendMood[k] = 0;
                            friendCounters[k] = new PingPongCounter();
                            friendCounters[k].value = k;
                        }

                        // Friends stand on cells (1,1), (1,3), (5,2) and (6,3): 180224 is 22 <<
                        // 13, 540672 is 66 << 13, and so on. A won battle puts them back here.
                        friendCounters[0].x = 180224;
                        friendCounters[0].y = 180224;
                        friendCounters[1].x = 180224;
                        friendCounters[1].y = 540672;
                        friendCounters[2].x = 901120;
                        friendCounters[2].y = 360448;
                        friendCounters[3].x = 1081344;
                        friendCounters[3].y = 540672;
                    }

                    // Player at 132, 18 px on the start screen.
                    playerSprite.x = 1081344;
                    playerSprite.y = 147456;
                    mapTiles.viewX = 16;
                    mapTiles.viewY = mapTiles.mapHeight - 7;
                    mapTiles.reset(true);
                    inventoryTop = 177;
                    inventoryHeight = 22;
                    // Full life, so lifeHearts comes out as 5.
                    lifeValue = 8192;
                    int lifeRatio = divideFixed(lifeValue, 8192);
                    lifeHearts = multiplyFixed(lifeRatio, 5 << 13) >> 13;

                    enemies = new ShipController[3];
                    for (int k = 0; k < 3; k++) {
                        enemies[k] = new ShipController();
                    }

                    // Static back references that the helper classes use to reach this canvas.
                    ShipController.engine = this;
                    boardScreen = new BoardScreen();
                    BoardScreen.game = this;
                    moleGame = new MoleGame();
                    MoleGame.game = this;
                    // Shelter slots start empty; loadGame refills them from a save.
                    storyTiles = new byte[9];
                    holdFrame = false;

                    // openRecordStore is true only when the store has records, so a start with no
                    // save skips loadGame.
                    if (openRecordStore("shipwrecked")) {
                        closeRecordStore();
                        loadGame();
                    }

                    // Friend cells on this screen are marked 1 so walking into them is blocked.
                    // Markers are indexed row * viewWidth + column.
                    int mapWidth = mapTiles.viewWidth;

                    for (int k = 0; k < 4; k++) {
                        if (mapTiles.viewX == (friendLocations[k] & 65535) && mapTiles.viewY == friendLocations[k] >> 16) {
                            int cellX = (friendCounters[k].x >> 13) / 22;
                            int cellY = (friendCounters[k].y >> 13) / 22;
                            mapTiles.markers[(cellY * mapWidth) + cellX] = (byte) 1;
                        }
                    }

                    redrawInventory = true;
                    redrawTopBar = true;
                    // Rest position of the bobbing pointer, so the pointer image ends 2 px above
                    // the 220 px bottom edge.
                    statusY = 220 - pointerImages[0].getHeight() - 2;
                    statusBob = 0;
                    statusBobDir = 1;
                    showStatusBar = false;
                    gameState = 20;
                    break;

                case 20:
                    holdFrame = false;
                    // fadeIn runs each frame until the wipe clears. Story text and warnings wait
                    // for it.
                    if (needsRepaint) {
                        fadeIn();
                    }

                    if (MidiPlayer.enabled && !MidiPlayer.playing) {
                        musicPlayer.play("/map", -1);
                    }
                    previousState = gameState;

                    // The bobbing pointer shows where the fire key has an action: water, a friend
                    // in reach, or the board screen.
                    if (onWater || nearFriend != 0 || atHome) {
                        showStatusBar = true;
                        updateBlink();
                    } else {
                        showStatusBar = false;
                    }

                    if (!needsRepaint) {
                        updateStory(storyStep, true);
                    }

                    // Tutorial triggers: step 3 ends on reaching the board screen, step 5 on
                    // standing at water, and step 9 on screen 16,21. Steps 10, 12 and 13 wait for
                    // eventFlag.
                    if (atHome && storyStep == 3) {
                        storyStep = 4;
                    }

                    if (onWater && storyStep == 5) {
                        storyStep = 6;
                    }

                    if (storyStep == 9 && mapTiles.viewX == 16 && mapTiles.viewY == 21) {
                        storyStep = 10;
                    }

                    if (storyStep == 10 && eventFlag) {
                        storyStep = 11;
                        eventFlag = false;
                    }

                    if (storyStep == 12 && eventFlag) {
                        storyStep = 13;
                        eventFlag = false;
                    }

                    if (storyStep == 13 && eventFlag) {
                        storyStep = 14;
                        eventFlag = false;
                    }

                    // The dry warning needs a finished wipe, a raised and armed flag, and either
                    // the tutorial past step 11 or no tutorial.
                    if (!needsRepaint && dryWarningDue && dryWarningArmed && (storyStep > 11 || !storyActive)) {
                        dryWarningDue = false;
                        currentText = null;
                        gameState = 10;
                        anyKeyDown = 0;
                        fireKeyPressed = 0;
                        break;
                    }

                    // The friend warning is not shown on screen 16,21 nor during the tutorial.
                    if (!needsRepaint && friendWarningDue && friendWarningArmed && (mapTiles.viewX != 16 || mapTiles.viewY != 21) && !storyActive) {
                        friendWarningDue = false;
                        currentText = null;
                        gameState = 11;
                        anyKeyDown = 0;
                        fireKeyPressed = 0;
                        break;
                    }
                    // Checks run up, down, right, left. With two arrows held the later check sets
                    // the facing, so left wins over all.
                    if (upPressed != 0) {
                        playerDir = 2;
                        playerMoving = 1;
                    }

                    if (downPressed != 0) {
                        playerDir = 0;
                        playerMoving = 1;
                    }

                    if (rightPressed != 0) {
                        playerDir = 1;
                        playerMoving = 1;
                    }

                    if (leftPressed != 0) {
                        playerDir = 3;
                        playerMoving = 1;
                    }

                    if (upPressed == 0 && downPressed == 0 && leftPressed == 0 && rightPressed == 0) {
                        playerMoving = 0;
                    }

                    // Fire starts the water game, the feeding state or the board, whichever
                    // applies. If more than one matches, the last assignment wins.
                    if (fireKeyPressed != 0) {
                        if (onWater) {
                            gameState = 23;
                            needsRepaint = true;
                        }

                        if (nearFriend != 0) {
                            gameState = 27;
                            redrawInventory = true;
                        }

                        if (atHome) {
                            gameState = 25;
                        }
                        fireKeyPressed = 0;
                    }

                    // The menu key opens the in-game menu with 20 as the state to return to.
                    if (softKeyRightPressed != 0) {
                        softKeyRightPressed = 0;
                        previousState = gameState;
                        gameState = 6;
                    }

                    updatePlayer();

                    // When the player overlaps the top bar or the inventory strip, that part is
                    // repainted over the sprite.
                    if (playerSprite.y >> 13 <= 0) {
                        redrawTopBar = true;
                    }

                    if (playerSprite.y >> 13 >= mapTiles.pixelHeight - 22) {
                        redrawInventory = true;
                    }

                    // Tests four corners of the player's foot box, from x+4 to x+w-8 and from y+16
                    // to the bottom. The enemy's box starts at (x+4, y+16) and measures w-8 by
                    // h-16. Any corner inside starts the fight.
                    boolean inFightArea = false;

                    for (int k = 0; k < enemyCount; k++) {
                        enemies[k].update(frameTime);

                        // States 0 and 3 mean no live enemy: 0 is inactive and 3 has already been
                        // fought.
                        if (enemies[k].state != 0 && enemies[k].state != 3) {
                            if (inRect((playerSprite.x >> 13) + 4, (playerSprite.y >> 13) + 16, (enemies[k].body.x >> 13) + 4, (enemies[k].body.y >> 13) + 16, enemyImages[0].getWidth() - 8, enemyImages[0].getHeight() - 16)) {
                                inFightArea = true;
                            }

                            if (inRect((playerSprite.x >> 13) + playerImages[0].getWidth() - 8, (playerSprite.y >> 13) + 16, (enemies[k].body.x >> 13) + 4, (enemies[k].body.y >> 13) + 16, enemyImages[0].getWidth() - 8, enemyImages[0].getHeight() - 16)) {
                                inFightArea = true;
                            }

                            if (inRect((playerSprite.x >> 13) + playerImages[0].getWidth() - 8, (playerSprite.y >> 13) + playerImages[0].getHeight(), (enemies[k].body.x >> 13) + 4, (enemies[k].body.y >> 13) + 16, enemyImages[0].getWidth() - 8, enemyImages[0].getHeight() - 16)) {
                                inFightArea = true;
                            }

                            if (inRect((playerSprite.x >> 13) + 4, (playerSprite.y >> 13) + playerImages[0].getHeight(), (enemies[k].body.x >> 13) + 4, (enemies[k].body.y >> 13) + 16, enemyImages[0].getWidth() - 8, enemyImages[0].getHeight() - 16)) {
                                inFightArea = true;
                            }

                            if (inFightArea) {
                                gameState = 21;
                                fightEnemy = k;
                                // The enemy's kind picks the MoleGame variant.
                                MoleGame.variant = enemies[k].kind;
                                needsRepaint = true;
                                break;
                            }
                        }
                    }

                    // Standing on water means tile 8 lies under the middle of the sprite's bottom
                    // edge.
                    int waterTile = mapTiles.getTile(((playerSprite.x >> 13) + (playerImages[0].getWidth() >> 1)) / 22, ((playerSprite.y >> 13) + playerImages[0].getHeight()) / 22);
                    if (waterTile == 8) {
                        onWater = true;
                    } else {
                        onWater = false;
                    }
                    // Reach test: a point 11 px ahead of the sprite's center in the facing
                    // direction (17 px for up and down) must be within 11 px of a friend's center
                    // horizontally and under 11 px vertically. Facing right at x 100, the point is
                    // 122; a friend at x 110 has its center at 121, so it is in reach.
                    nearFriend = 0;

                    for (int k = 0; k < 4; k++) {
                        // No friend can be fed while one is away.
                        if (friendOut) {
                            nearFriend = 0;
                            break;
                        }

                        if (mapTiles.viewX != (friendLocations[k] & 65535) || mapTiles.viewY != friendLocations[k] >> 16) {
                            continue;
                        }

                        int px = (playerSprite.x >> 13) + 11;
                        int py = (playerSprite.y >> 13) + 11;
                        if (playerDir == 2) {
                            py -= 17;
                        }

                        if (playerDir == 0) {
                            py += 17;
                        }

                        if (playerDir == 3) {
                            px -= 11;
                        }

                        if (playerDir == 1) {
                            px += 11;
                        }

                        int fx = px - ((friendCounters[k].x >> 13) + 11);
                        int fy = py - ((friendCounters[k].y >> 13) + 11);
                        if ((fx < 0 ? -fx : fx) <= 11 && (fy < 0 ? -fy : fy) < 11) {
                            nearFriend = (byte) (1 + k);
                            break;
                        }
                    }

                    // Sort enemies by depth for drawing
                    for (byte k = 0; k < enemyCount; k++) {
                        // An enemy's rank is the number of enemies with a smaller y, so higher
                        // enemies are drawn first.
                        byte rank = 0;

                        for (int j = 0; j < enemyCount; j++) {
                            if (k != j && enemies[k].body.y > enemies[j].body.y) {
                                rank++;
                            }
                        }
                        enemyOrder[rank] = k;
                    }

                    playerRank = 0;

                    for (int k = 0; k < enemyCount; k++) {
                        if (playerSprite.y > enemies[k].body.y) {
                            playerRank++;
                        }
                    }

                    // Kidnaps run only outside the tutorial. The timer counts down while no friend
                    // is away and both the screen column and row differ from 16 and 21. At 0 it
                    // resets to between 120 and about 185 s, and a friend is taken.
                    if (!storyActive) {
                        if (!friendOut && mapTiles.viewX != 16 && mapTiles.viewY != 21) {
                            kidnapTimer -= frameTime >> 3;
                        }

                        if (kidnapTimer <= 0 && !friendOut) {
                            kidnapTimer = 120000 + (random.nextInt() & 65535);
                            spawnFriend();
                        }
                    }
                    break;

                default:
                    break;
            }

            // Runs after the state switch: fights for 21..29, the world clock for 20 and up unless
            // the menu is opening, endings for 17..19.
            if (gameState >= 21 && gameState <= 29) {
                updateFight();
            }

            if (gameState >= 20 && !transitioning) {
                updateWorld();
            }

            if (gameState >= 17 && gameState <= 19) {
                updateEndings();
            }

            // render, then flushGraphics copies the off-screen buffer to the display.
            render(screenGraphics);
            flushGraphics();

            // Sleeps for the rest of the 50 ms slot, or only yields when the frame ran long.
            // frameTime is measured after the sleep, so a 20 ms frame still gives about 400.
            frameElapsed = System.currentTimeMillis() - frameStart;
            if (frameElapsed < 50) {
                try {
                    Thread.sleep(50 - frameElapsed);
                } catch (InterruptedException ex) {
                }
            } else {
                Thread.yield();
            }

            frameTime = (int) (System.currentTimeMillis() - frameStart) << 3;
        }
    }

    /**
     * Moves statusBob by frameTime << 4 a frame, about 0.78 px at 50 ms: up until past 3 px, then
     * down to 0, reversing at each end. States that show the pointer call it every frame.
     */
    public final void updateBlink() {
        if (statusBobDir == 1) {
            statusBob += frameTime << 4;
            if (statusBob >> 13 > 3) {
                statusBobDir = -statusBobDir;
            }
        }

        if (statusBobDir == -1) {
            statusBob -= frameTime << 4;
            if (statusBob >> 13 <= 0) {
                statusBobDir = -statusBobDir;
            }
        }
    }

    /**
     * When idle, shows the facing frame and marks the player's cell. When moving, it animates,
     * moves 44 px a second, undoes blocked steps, picks up items, bumps into friends, scrolls
     * screens and respawns enemies after a scroll.
     */
    public final void updatePlayer() {
        switch (playerMoving) {
            // Idle shows frame playerDir alone, so frames 0 to 3 are the standing poses.
            case 0:
                playerSprite.advance(0 + playerDir, 0 + playerDir, frameTime >> 3, 1000, 0);
                mapTiles.markCell((playerSprite.x >> 13) / 22, (playerSprite.y >> 13) / 22);
                return;

            case 1:
                // Walking frames come in pairs starting at 4; facing right (1) uses 6 and 7.
                int step = 4 + (playerDir << 1);
                playerSprite.advance(step, step + 1, frameTime >> 3, 80, 0);
                // 44 px a second: 360448 is 44 << 13, so a 50 ms frame (400) moves 17600 fixed
                // units, about 2.1 px.
                int moveDelta = multiplyFixed(360448, frameTime);
                if (playerDir == 0) {
                    playerSprite.y += moveDelta;
                }

                if (playerDir == 2) {
                    playerSprite.y -= moveDelta;
                }

                if (playerDir == 3) {
                    playerSprite.x -= moveDelta;
                }

                if (playerDir == 1) {
                    playerSprite.x += moveDelta;
                }

                // Moves first, then undoes the whole step if the foot box hits a blocked cell. The
                // foot box is the lower part of the sprite, inset 4 px on the left and 8 px on the
                // right.
                if (mapTiles.isBlocked((playerSprite.x >> 13) + 4, (playerSprite.y >> 13) + 16, (playerSprite.x >> 13) + playerImages[0].getWidth() - 8, (playerSprite.y >> 13) + playerImages[0].getHeight() + 0)) {
                    if (playerDir == 2) {
                        playerSprite.y += moveDelta;
                    }

                    if (playerDir == 0) {
                        playerSprite.y -= moveDelta;
                    }

                    if (playerDir == 3) {
                        playerSprite.x += moveDelta;
                    }

                    if (playerDir == 1) {
                        playerSprite.x -= moveDelta;
                    }
                }

                if (hasFoodOnMap) {
                    byte cellType;
                    int dxc;
                    int dyc;
                    int cellCx;
                    int cellCy;

                    for (int row = 0; row < mapTiles.viewHeight; row++) {
                        for (int col = 0; col < mapTiles.viewWidth; col++) {
                            if ((cellType = mapCells[row + mapTiles.viewY][col + mapTiles.viewX]) != 0) {
                                // Item cells are centered in their 22 px cell. A pickup needs the
                                // player's foot point, at the bottom center, within 10 px of that
                                // center on both axes.
                                cellCx = (col * 22) + (22 - orbImages[0].getWidth() >> 1) + (orbImages[0].getWidth() >> 1);
                                cellCy = (row * 22) + (22 - orbImages[0].getHeight() >> 1) + (orbImages[0].getHeight() >> 1);
                                dxc = (playerSprite.x >> 13) + (playerImages[0].getWidth() >> 1) - cellCx;
                                dyc = (playerSprite.y >> 13) + playerImages[0].getHeight() - cellCy;
                                if ((dxc > 0 ? dxc : -dxc) < 11 && (dyc > 0 ? dyc : -dyc) < 11) {
                                    mapTiles.markCell(cellCx / 22, cellCy / 22);
                                    mapCells[row + mapTiles.viewY][col + mapTiles.viewX] = 0;

                                    // An orb adds to slot 6 and lowers foodItems, and types 2 and
                                    // 3 fill slots 4 and 5. Each pickup starts a 16-step blink on
                                    // its slot.
                                    if (cellType == 1) {
                                        inventory[6]++;
                                        inventoryFlash[6] = (byte) 16;
                                        foodItems--;
                                    }

                                    if (cellType == 2) {
                                        inventory[4]++;
                                        inventoryFlash[4] = (byte) 16;
                                    }

                                    if (cellType == 3) {
                                        inventory[5]++;
                                        inventoryFlash[5] = (byte) 16;
                                    }

                                    // Type 4 adds 1638, a fifth of 8192, about one heart.
                                    if (cellType == 4) {
                                        lifeValue += 1638;
                                        // Life stays within the five hearts, 8192 at most.
                                        if (lifeValue > 8192) {
                                            lifeValue = 8192;
                                        }
                                        redrawLife = true;
                                    }

                                    // Tutorial step 2 ends once slots 4 and 5 each hold three. The
                                    // extra blocks open as tile 1 and the map is reset.
                                    if (inventory[5] >= 3 && inventory[4] >= 3 && storyStep == 2) {
                                        storyStep = 3;
                                        for (int k = 0; k < extraBlocks.length; k += 2) {
                                            mapTiles.setTile(extraBlocks[k], extraBlocks[k + 1], (byte) 1);
                                        }
                                        mapTiles.reset(true);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // Marker 1 is a friend's cell, so the step is undone. When exactly one friend
                // stands on this screen, the battle starts (state 28).
                if (mapTiles.getMarker((playerSprite.x >> 13) + 4, (playerSprite.y >> 13) + 16, (playerSprite.x >> 13) + playerImages[0].getWidth() - 8, (playerSprite.y >> 13) + playerImages[0].getHeight() + 0) == 1) {
                    if (playerDir == 2) {
                        playerSprite.y += moveDelta;
                    }

                    if (playerDir == 0) {
                        playerSprite.y -= moveDelta;
                    }

                    if (playerDir == 3) {
                        playerSprite.x += moveDelta;
                    }

                    if (playerDir == 1) {
                        playerSprite.x -= moveDelta;
                    }

                    int townCount = 0;

                    for (int k = 0; k < 4; k++) {
                        if ((friendLocations[k] & 65535) == mapTiles.viewX && friendLocations[k] >> 16 == mapTiles.viewY) {
                            townCount++;
                        }
                    }

                    if (townCount == 1) {
                        gameState = 28;
                        needsRepaint = true;
                    }
                }

                // Marks a rectangle spanning the old and new positions, so both the vacated and
                // the newly covered cells are repainted.
                mapTiles.markRect(playerSprite.x - moveDelta >> 13, playerSprite.y - moveDelta >> 13, (playerSprite.x + moveDelta >> 13) + playerImages[0].getWidth(), (playerSprite.y + moveDelta >> 13) + playerImages[0].getHeight());
                boolean scrolled = false;

                // Crossing an edge by half the sprite moves the view one whole screen and puts the
                // player at the opposite edge. At the map's edges the view stays.
                if (playerSprite.x >> 13 > mapTiles.pixelWidth - (playerImages[0].getWidth() >> 1) && mapTiles.viewX < mapTiles.mapWidth - mapTiles.viewWidth) {
                    mapTiles.viewX += mapTiles.viewWidth;
                    playerSprite.x = 0;
                    scrolled = true;
                }

                if (playerSprite.x >> 13 < -(playerImages[0].getWidth() >> 1) && mapTiles.viewX > 0) {
                    mapTiles.viewX -= mapTiles.viewWidth;
                    playerSprite.x = mapTiles.pixelWidth - playerImages[0].getWidth() << 13;
                    scrolled = true;
                }

                // Moving down a screen also repaints the inventory strip, and moving up repaints
                // the top bar.
                if (playerSprite.y >> 13 > mapTiles.pixelHeight - (playerImages[0].getHeight() >> 1) && mapTiles.viewY < mapTiles.mapHeight - mapTiles.viewHeight) {
                    mapTiles.viewY += mapTiles.viewHeight;
                    playerSprite.y = 0;
                    scrolled = true;
                    redrawInventory = true;
                }

                if (playerSprite.y >> 13 < -(playerImages[0].getHeight() >> 1) && mapTiles.viewY > 0) {
                    mapTiles.viewY -= mapTiles.viewHeight;
                    playerSprite.y = mapTiles.pixelHeight - playerImages[0].getHeight() << 13;
                    scrolled = true;
                    redrawTopBar = true;
                }

                if (scrolled) {
                    // The tutorial's pending kidnap fires on the first scroll onto screen 16,21.
                    if (pendingFriendReturn && mapTiles.viewX == 16 && mapTiles.viewY == 21) {
                        pendingFriendReturn = false;
                        spawnFriend();
                    }

                    // A new screen stops all inventory blinks.
                    for (int k = 0; k < inventoryFlash.length; k++) {
                        inventoryFlash[k] = 0;
                        blinkCounter = 0;
                    }

                    // Orbs are restocked only when none are left.
                    if (foodItems <= 0) {
                        placeFood();
                    }

                    hasFoodOnMap = false;

                    for (int row = 0; row < mapTiles.viewHeight; row++) {
                        for (int col = 0; col < mapTiles.viewWidth; col++) {
                            if (mapCells[row + mapTiles.viewY][col + mapTiles.viewX] != 0) {
                                hasFoodOnMap = true;
                                break;
                            }
                        }
                    }

                    mapTiles.reset(true);

                    // atHome is true only on screen 0,0.
                    if (mapTiles.viewY == 0 && mapTiles.viewX == 0) {
                        atHome = true;
                    } else {
                        atHome = false;
                    }

                    // Markers hold only the current screen, indexed row * viewWidth + column. They
                    // are cleared and rebuilt from the friends on the new screen.
                    for (int k = 0; k < mapTiles.markers.length; k++) {
                        mapTiles.markers[k] = (byte) 0;
                    }

                    int mapWidth = mapTiles.viewWidth;
                    int townCount = 0;

                    for (int k = 0; k < 4; k++) {
                        if (mapTiles.viewX == (friendLocations[k] & 65535) && mapTiles.viewY == friendLocations[k] >> 16) {
                            townCount++;
                            int cellX = (friendCounters[k].x >> 13) / 22;
                            int cellY = (friendCounters[k].y >> 13) / 22;
                            mapTiles.markers[(cellY * mapWidth) + cellX] = (byte) 1;
                        }
                    }

                    // Tutorial events: step 10 waits for a screen with exactly one friend, and
                    // step 13 for any screen with a friend.
                    if (storyStep == 10 && townCount == 1) {
                        eventFlag = true;
                    }

                    if (storyStep == 13 && townCount >= 1) {
                        eventFlag = true;
                    }
                }

                // Enemies are respawned for every new screen, after the markers are set.
                if (scrolled) {
                    spawnEnemies();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Endings: 17 when the food goal is reached, 19 at the day limit. Each waits for its wipe,
     * shows text, and on any key deletes the save and quits.
     */
    public final void updateEndings() {
        switch (gameState) {
            case 17:
                // Wipe first; keys pressed during it are dropped.
                if (needsRepaint) {
                    fadeOut();
                    anyKeyDown = 0;
                    return;
                }
                holdFrame = true;

                // menuImages is null only on the first pass. The world art is freed, and the
                // ending background and text are loaded once.
                if (menuImages == null) {
                    playerImages = null;
                    tileImages = null;
                    enemyImages = null;
                    friendImages = null;
                    hammerImages = null;
                    farmGearImages = null;
                    fishBobberImages = null;
                    staticIcons = null;
                    emoticonImages = null;
                    System.gc();
                    anyKeyDown = 0;

                    ResourceLoader.currentPath = "/endtro.resource";
                    ResourceLoader.showProgress = true;
                    ResourceLoader.bytesExpected = 5055;
                    menuImages = new Image[6];
                    loadImages("endbg", 0, menuImages.length, menuImages);
                    resourceLoader.release(15);
                    backgroundDirty = true;

                    textLines = loadTextTable("endtro");
                    stateTimer = 0;
                }

                // The text and the continue label are redrawn every 3 s.
                stateTimer += frameTime >> 3;

                if (stateTimer > 3000) {
                    textDirty = true;
                    stateTimer = 0;
                }

                // Any key deletes the save, so the finished game cannot be continued, and quits.
                if (anyKeyDown != 0) {
                    try {
                        RecordStore.deleteRecordStore("shipwrecked");
                    } catch (RecordStoreException ex) {
                    }
                    menuImages = null;
                    midlet.quit();
                    quitting = true;
                    return;
                }
                break;

            case 19:
                // After the wipe, backgroundDirty makes render draw the ending scene once.
                // textLines was loaded when updateWorld chose this state.
                if (needsRepaint) {
                    fadeOut();
                    anyKeyDown = 0;
                    if (!needsRepaint) {
                        backgroundDirty = true;
                        return;
                    }
                    break;
                }
                stateTimer += frameTime >> 3;

                if (stateTimer >= 3000) {
                    stateTimer = 0;
                    textDirty = true;
                }

                if (anyKeyDown != 0) {
                    try {
                        RecordStore.deleteRecordStore("shipwrecked");
                    } catch (RecordStoreException ex) {
                    }
                    menuImages = null;
                    midlet.quit();
                    quitting = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Setup states 21, 23, 25 and 28 wait for the wipe, start their game and move to 22, 24, 26
     * and 29. Those states update the game until it finishes, then return to the world. State 27
     * is feeding.
     */
    public final void updateFight() {
        switch (gameState) {
            case 21:
                if (needsRepaint) {
                    fadeOut();
                    return;
                }
                musicPlayer.stop();
                musicPlayer.play("/fight", -1);
                // MoleGame starts from 5 + variant and the current lifeValue.
                moleGame.start(5 + MoleGame.variant, lifeValue, 75, 5);
                gameState = 22;
                // previousState is 22 so the menu and help return to the fight.
                previousState = 22;

                // The first fight moves the tutorial from step 0 to 1.
                if (storyStep == 0) {
                    storyStep = 1;
                }
                needsRepaint = true;
                return;

            case 22:
                if (MidiPlayer.enabled && !MidiPlayer.playing) {
                    musicPlayer.play("/fight", -1);
                }
                showStatusBar = false;
                moleGame.update(frameTime);

                if (!needsRepaint) {
                    updateStory(storyStep, true);
                }

                // MoleGame state 2 returns to the world with a wipe and moves tutorial step 1 to
                // 2. State 3 goes to game over. In both cases the enemy is set to state 3, so it
                // cannot start another fight.
                if (MoleGame.finished) {
                    if (MoleGame.state == 2) {
                        gameState = 20;

                        if (storyStep == 1) {
                            storyStep = 2;
                        }
                        needsRepaint = true;
                    }

                    if (MoleGame.state == 3) {
                        textLines = null;
                        gameState = 15;
                    }
                    enemies[fightEnemy].state = 3;
                    musicPlayer.stop();
                    return;
                }
                break;

            case 23:
                if (needsRepaint) {
                    fadeOut();
                    return;
                }
                // A fresh mini-game is made each time fire is pressed on water.
                miniGame = new ShipwreckedMiniGame();
                ShipwreckedMiniGame.canvas = this;
                gameState = 24;
                needsRepaint = true;
                return;

            case 24:
                previousState = gameState;
                miniGame.update(frameTime);

                if (MidiPlayer.enabled && !MidiPlayer.playing) {
                    musicPlayer.play("/fight", -1);
                }

                // Only tutorial step 7 shows text over this game.
                if (!needsRepaint && storyStep == 7) {
                    updateStory(storyStep, true);
                }

                if (ShipwreckedMiniGame.finished) {
                    gameState = 20;

                    // Finishing the water game at step 7 moves to step 8 and calls
                    // boardScreen.advance(0, true).
                    if (storyStep == 7) {
                        storyStep = 8;
                        boardScreen.advance(0, true);
                    }
                    needsRepaint = true;
                    return;
                }
                break;

            case 25:
                // Entering the board re-arms the dry warning and drops any pending one.
                dryWarningArmed = true;
                dryWarningDue = false;
                boardScreen.state = 0;
                gameState = 26;
                BoardScreen.finished = false;
                return;

            case 26:
                updateBlink();
                boardScreen.handleInput(frameTime);

                if (MidiPlayer.enabled && !MidiPlayer.playing) {
                    musicPlayer.play("/map", -1);
                }

                // When the board finishes, play returns to the world. At tutorial step 8 it moves
                // to step 9 and queues a kidnap for the next visit to screen 16,21.
                if (BoardScreen.finished) {
                    gameState = 20;

                    if (storyStep == 8) {
                        pendingFriendReturn = true;
                        storyStep = 9;
                        return;
                    }
                }
                break;

            case 27:
                updateBlink();
                // Up, down or the menu key leave feeding. The cell above the friend, covered by
                // the food bar, is marked so its emoticon is repainted.
                if (softKeyRightPressed != 0 || upPressed != 0 || downPressed != 0) {
                    downPressed = 0;
                    upPressed = 0;
                    softKeyRightPressed = 0;
                    mapTiles.markCell((friendCounters[nearFriend - 1].x >> 13) / 22, ((friendCounters[nearFriend - 1].y >> 13) / 22) - 1);
                    gameState = 20;
                    redrawInventory = true;
                }

                // Left and right cycle the food slot through 0 to 3 and repaint the inventory
                // pointer.
                if (leftPressed != 0) {
                    leftPressed = 0;
                    selectedFood--;

                    if (selectedFood < 0) {
                        selectedFood = (byte) 3;
                    }
                    redrawInventory = true;
                }

                if (rightPressed != 0) {
                    rightPressed = 0;
                    selectedFood++;

                    if (selectedFood > 3) {
                        selectedFood = 0;
                    }
                    redrawInventory = true;
                }

                if (fireKeyPressed != 0) {
                    fireKeyPressed = 0;

                    // An item is used only when the slot holds one. Feeding here moves tutorial
                    // step 14 to 15.
                    if (inventory[selectedFood] > 0) {
                        if (storyStep == 14) {
                            storyStep = 15;
                        }

                        // Adds the item's food unless that would pass 100, in which case it caps
                        // at 100; 80 plus 40 gives 100. The check also keeps the byte from
                        // exceeding 127.
                        if (friendFood[nearFriend - 1] <= 100 - foodAmounts[selectedFood]) {
                            friendFood[nearFriend - 1] += foodAmounts[selectedFood];
                        } else {
                            friendFood[nearFriend - 1] = (byte) 100;
                        }
                        inventory[selectedFood]--;
                        inventoryFlash[selectedFood] = (byte) 16;
                        redrawInventory = true;

                        // The ranges overlap at 70, where the last test wins and sets 3.
                        if (friendFood[nearFriend - 1] < 30) {
                            friendMood[nearFriend - 1] = 0;
                        }

                        if (friendFood[nearFriend - 1] >= 30 && friendFood[nearFriend - 1] <= 70) {
                            friendMood[nearFriend - 1] = 2;
                        }

                        if (friendFood[nearFriend - 1] >= 70) {
                            friendMood[nearFriend - 1] = 3;
                        }
                        mapTiles.markCell((friendCounters[nearFriend - 1].x >> 13) / 22, ((friendCounters[nearFriend - 1].y >> 13) / 22) - 1);
                        return;
                    }
                }
                break;

            case 28:
                // Battle setup after the wipe: a new BattleScreen with the taken friend's banner
                // and its own tune.
                if (needsRepaint) {
                    fadeOut();
                    return;
                }
                musicPlayer.stop();
                musicPlayer.play("/native", -1);
                battleScreen = new BattleScreen();
                battleScreen.finished = false;
                BattleScreen.game = this;
                BattleScreen.bannerIndex = activeFriend;
                needsRepaint = true;
                gameState = 29;
                return;

            case 29:
                showStatusBar = false;
                battleScreen.update(frameTime);

                if (battleScreen.finished) {
                    musicPlayer.stop();
                    boolean victory = battleScreen.victory;
                    battleScreen = null;
                    gameState = 20;
                    needsRepaint = true;

                    // A lost life overrides the return to the world with game over. The victory
                    // flag was read before battleScreen was dropped.
                    if (lifeValue <= 0) {
                        textLines = null;
                        gameState = 15;
                    }

                    // Only a win frees the friend.
                    if (!victory) {
                        return;
                    }

                    friendWarningArmed = true;
                    // Tutorial step 11 goes to 12 when slots 0 to 3 are all empty, else to 13.
                    if (storyStep == 11) {
                        if (inventory[0] <= 0 && inventory[3] <= 0 && inventory[2] <= 0 && inventory[1] <= 0) {
                            storyStep = 12;
                        } else {
                            storyStep = 13;
                        }
                    }

                    // Clears the friend's marker on this screen so the player can walk there.
                    int cellX = (friendCounters[activeFriend].x >> 13) / 22;
                    int cellY = (friendCounters[activeFriend].y >> 13) / 22;
                    mapTiles.markers[(cellY * mapTiles.viewWidth) + cellX] = (byte) 0;
                    friendOut = false;

                    // All friends go home to screen 16,21 (1376272 is 16 | 21 << 16) with 70 food
                    // and mood 2, on their starting cells.
                    for (int k = 0; k < 4; k++) {
                        friendActive[k] = (byte) 0;
                        friendLocations[k] = 1376272;
                        friendFood[k] = (byte) 70;
                        friendMood[k] = (byte) 2;
                    }
                    friendCounters[0].x = 180224;
                    friendCounters[0].y = 180224;
                    friendCounters[1].x = 180224;
                    friendCounters[1].y = 540672;
                    friendCounters[2].x = 901120;
                    friendCounters[2].y = 360448;
                    friendCounters[3].x = 1081344;
                    friendCounters[3].y = 540672;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Advances the world clock. Every 30 s a tick drains the friends' food, adds to foodValue and
     * grows the shelter, and every fifth tick adds a day. It also runs the inventory blinks and
     * starts an ending when due.
     */
    public final void updateWorld() {
        int k = 0;
        dayTimer += frameTime >> 3;

        // Ticks stop once 12 days have passed.
        if (dayTimer >= 30000 && dayCount < 12) {
            dayTimer = 0;

            // The timer resets even during a MoleGame fight (state 22), but the tick is not
            // counted there, so fighting slows the days.
            if (gameState != 22) {
                dayTick++;
            }

            // Five ticks make a day, so a day lasts 150 s without fights, and 12 days end the
            // game.
            if (dayTick == 5) {
                dayTick = 0;
                dayCount++;
            }
            redrawDays = true;
            // boardScreen advances by the tick's 30000 ms. Screen 0,0, where loadGame places the
            // board's tiles, is reset when it is showing.
            boardScreen.advance(30000, false);

            if (mapTiles.viewX == 0 && mapTiles.viewY == 0) {
                mapTiles.reset(true);
            }

            // Any taken friend sets friendOut; it is never cleared here.
            for (k = 0; k < 4; k++) {
                if (friendActive[k] != 0) {
                    friendOut = true;
                }
            }

            for (k = 0; k < 4; k++) {
                if (!friendOut) {
                    // Each tick costs 4 food, with a floor of 0. Friends at 30..69 add 60 to
                    // foodValue and those at 70 and up add 100. Four well-fed friends add 400 a
                    // tick, so it takes about 21 ticks to reach 8192.
                    if (friendFood[k] > 4) {
                        friendFood[k] = (byte) (friendFood[k] - 4);
                    } else {
                        friendFood[k] = (byte) 0;
                    }

                    if (friendFood[k] < 30) {
                        friendMood[k] = (byte) 0;
                    }

                    if (friendFood[k] >= 30 && friendFood[k] < 70) {
                        friendMood[k] = (byte) 2;
                        foodValue += 60;
                    }

                    if (friendFood[k] >= 70) {
                        friendMood[k] = (byte) 3;
                        foodValue += 100;
                    }

                    if (foodValue > 8192) {
                        foodValue = 8192;
                    }
                    mapTiles.markCell((friendCounters[k].x >> 13) / 22, ((friendCounters[k].y >> 13) / 22) - 1);
                    continue;
                }

                // With a friend away, every mood becomes 1 and food neither drains nor counts; the
                // break ends the loop after this one pass.
                for (int j = 0; j < 4; j++) {
                    friendMood[j] = (byte) 1;
                    mapTiles.markCell((friendCounters[j].x >> 13) / 22, ((friendCounters[j].y >> 13) / 22) - 1);
                }
                break;
            }
            // Progress from foodValue: percent is * 100 / 8192 and bar width * 70 / 8192, so 4096
            // gives 50 % and 35 px. storyPhase is * 18 / 8192, from 0 to 18, and 4096 gives 9.
            foodPercent = multiplyFixed(foodValue, 100 << 13) >> 13;
            redrawStats = true;
            foodBarWidth = multiplyFixed(foodValue, 70 << 13) >> 13;
            storyPhase = (byte) (multiplyFixed(18 << 13, foodValue) >> 13);

            // Each new phase updates the shelter. An odd phase shows a first tile, 31 or 32, in
            // the current slot, and the next even phase completes it with 33 or 34 and moves on.
            // storyToggle flips after each completion, so slots alternate 31 then 33, and 32 then
            // 34. Nine slots use all 18 phases.
            if (storyPhase != lastStoryPhase && storyTileCount < 9) {
                lastStoryPhase = storyPhase;

                if ((storyPhase & 1) == 0) {
                    if (storyToggle == 0) {
                        storyTiles[storyTileCount] = (byte) 33;
                        storyToggle = (byte) 1;
                    } else {
                        storyTiles[storyTileCount] = (byte) 34;
                        storyToggle = (byte) 0;
                    }
                    backgroundDirty = true;
                } else if (storyToggle == 0) {
                    storyTiles[storyTileCount] = (byte) 31;
                } else {
                    storyTiles[storyTileCount] = (byte) 32;
                }
                // The tile goes onto screen 16,21 at cells 2..4, 1..3, and is marked for repaint
                // only when that screen is showing.
                mapTiles.setTileOffset(16, 21, 2 + storyCol, 1 + storyRow, storyTiles[storyTileCount]);

                if (mapTiles.viewX == 16 && mapTiles.viewY == 21) {
                    mapTiles.markCell(2 + storyCol, 1 + storyRow);
                }

                // backgroundDirty, set by an even phase, moves on to the next slot in row order
                // and is then cleared.
                if (backgroundDirty) {
                    storyTileCount = (byte) (storyTileCount + 1);
                    storyCol = (byte) (storyCol + 1);

                    if (storyCol == 3) {
                        storyCol = (byte) 0;
                        storyRow = (byte) (storyRow + 1);
                    }
                    backgroundDirty = false;
                }

                // With all nine slots done, tile 35 is placed on the middle cell (3,2).
                if (storyTileCount == 9) {
                    mapTiles.setTileOffset(16, 21, 3, 2, (byte) 35);

                    if (mapTiles.viewX == 16 && mapTiles.viewY == 21) {
                        mapTiles.markCell(3, 2);
                    }
                }
            }
        }

        // Blink clock: once per 100 ms only the first slot with a positive count steps down,
        // because blinkCounter is reset to 100 right after. While any count is positive the
        // inventory is repainted every frame.
        blinkCounter -= frameTime >> 3;

        for (k = 0; k < inventoryFlash.length; k++) {
            if (inventoryFlash[k] > 0) {
                if (blinkCounter <= 0) {
                    inventoryFlash[k] = (byte) (inventoryFlash[k] - 1);
                    blinkCounter = 100;
                }
                redrawInventory = true;
            }
        }

        if (blinkCounter <= 0) {
            blinkCounter = 100;
        }

        // stateTimer counts once the goal or the day limit is reached. After 1000 ms in the world,
        // the ending starts.
        if (foodValue == 8192 || dayCount >= 12) {
            stateTimer += frameTime >> 3;
        }

        if ((foodValue == 8192 || dayCount >= 12) && stateTimer >= 1000 && gameState == 20) {
            needsRepaint = true;

            // If both hold, the food ending wins: it zeroes stateTimer, so the day-limit test that
            // follows fails.
            if (foodValue >= 8192) {
                stateTimer = 0;
                gameState = 17;
            }

            if (dayCount >= 12 && stateTimer >= 1000) {
                stateTimer = 0;
                backgroundDirty = false;
                gameState = 19;
                textLines = loadTextTable("endtro");
            }
        }
    }

    /**
     * Writes value into intBuffer low byte first; 258 gives 2, 1, 0, 0.
     */
    public final void storeInt(int value) {
        intBuffer[0] = (byte) (value >> 0 & 255);
        intBuffer[1] = (byte) (value >> 8 & 255);
        intBuffer[2] = (byte) (value >> 16 & 255);
        intBuffer[3] = (byte) (value >> 24 & 255);
    }

    /**
     * Reverse of storeInt. (b + 256) & 255 turns each signed byte into 0..255 before shifting, so
     * bytes -1, 0, 0, 0 give 255.
     */
    public final int packBytes(byte b1, byte b2, byte b3, byte b4) {
        return b1 + 256 & 255 | (b2 + 256 & 255) << 8 | (b3 + 256 & 255) << 16 | (b4 + 256 & 255) << 24;
    }

    /**
     * Record layout, which loadGame reads back in the same order. It holds 7 inventory bytes, then
     * lifeValue and foodValue as 4 little-endian bytes each, then 4 friend food bytes. Next come
     * the BoardScreen.tiles rows and every cellData int as 4 bytes. It ends with dayTick,
     * dayCount, 9 story tiles, storyActive, eventFlag, storyStep and shownStep. All of it must fit
     * in 1024 bytes. Player and friend positions and the kidnap timer are not stored.
     */
    public final void saveGame() {
        // saving is raised and a frame drawn first, so the menu shows the saving label during the
        // write.
        saving = true;
        render(screenGraphics);
        flushGraphics();

        // 1024-byte staging buffer; only the first pos bytes are stored.
        byte[] data = new byte[1024];
        int pos = 0;
        System.arraycopy(inventory, 0, data, 0, inventory.length);
        pos += inventory.length;
        storeInt(lifeValue);
        System.arraycopy(intBuffer, 0, data, pos, intBuffer.length);
        pos += intBuffer.length;
        storeInt(foodValue);
        System.arraycopy(intBuffer, 0, data, pos, intBuffer.length);
        pos += intBuffer.length;
        System.arraycopy(friendFood, 0, data, pos, friendFood.length);
        pos += friendFood.length;

        for (int k = 0; k < BoardScreen.tiles.length; k++) {
            System.arraycopy(BoardScreen.tiles[k], 0, data, pos, BoardScreen.tiles[k].length);
            pos += BoardScreen.tiles[k].length;
        }

        for (int k = 0; k < BoardScreen.cellData.length; k++) {
            for (int j = 0; j < BoardScreen.cellData[k].length; j++) {
                storeInt(BoardScreen.cellData[k][j]);
                System.arraycopy(intBuffer, 0, data, pos, intBuffer.length);
                pos += intBuffer.length;
            }
        }

        data[pos] = dayTick;
        pos++;
        data[pos] = dayCount;
        pos++;
        System.arraycopy(storyTiles, 0, data, pos, storyTiles.length);
        pos += storyTiles.length;
        int flag = 0;

        if (storyActive) {
            flag = 1;
        }

        data[pos] = (byte) flag;
        pos++;
        flag = 0;

        if (eventFlag) {
            flag = 1;
        }

        data[pos] = (byte) flag;
        pos++;
        data[pos] = storyStep;
        pos++;
        data[pos] = shownStep;
        pos++;

        // The store is deleted and recreated so this data becomes record 1, which loadGame reads.
        try {
            RecordStore.deleteRecordStore("shipwrecked");
        } catch (RecordStoreException ex) {
        }

        openRecordStore("shipwrecked");

        try {
            recordStore.addRecord(data, 0, pos);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        closeRecordStore();
        saving = false;
    }

    /**
     * Reads record 1 in the order saveGame wrote it. It rebuilds derived values (moods, food
     * percent and bar, the board on screen 0,0, shelter progress) and rewinds the tutorial to a
     * chapter start.
     */
    public final void loadGame() {
        // Draws the loading screen before the read.
        loading = true;
        render(screenGraphics);
        flushGraphics();
        byte[] data = new byte[1024];
        openRecordStore("shipwrecked");

        // If the read fails, data stays a zeroed 1024-byte array and everything loads as zero.
        try {
            data = recordStore.getRecord(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        closeRecordStore();

        int pos = 0;
        System.arraycopy(data, 0, inventory, 0, inventory.length);
        pos += inventory.length;
        lifeValue = packBytes(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
        pos += 4;
        foodValue = packBytes(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
        pos += 4;
        // Derived values are recomputed rather than stored.
        foodPercent = multiplyFixed(foodValue, 100 << 13) >> 13;
        foodBarWidth = multiplyFixed(foodValue, 70 << 13) >> 13;
        System.arraycopy(data, pos, friendFood, 0, friendFood.length);

        // Same mood thresholds as feeding, with 70 giving 3.
        for (int k = 0; k < 4; k++) {
            if (friendFood[k] < 30) {
                friendMood[k] = (byte) 0;
            }

            if (friendFood[k] >= 30 && friendFood[k] <= 70) {
                friendMood[k] = (byte) 2;
            }

            if (friendFood[k] >= 70) {
                friendMood[k] = (byte) 3;
            }
        }
        pos += friendFood.length;

        for (int k = 0; k < BoardScreen.tiles.length; k++) {
            System.arraycopy(data, pos, BoardScreen.tiles[k], 0, BoardScreen.tiles[k].length);
            pos += BoardScreen.tiles[k].length;
        }

        // The field's 5 x 5 tiles are also written onto screen 0,0 of the world at cells 1..5, so
        // BoardScreen.tiles must be at least 5 x 5.
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                mapTiles.setTileOffset(0, 0, x + 1, y + 1, BoardScreen.tiles[y][x]);
            }
        }

        for (int k = 0; k < BoardScreen.cellData.length; k++) {
            for (int j = 0; j < BoardScreen.cellData[k].length; j++) {
                BoardScreen.cellData[k][j] = packBytes(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
                pos += 4;
            }
        }
        dayTick = data[pos];
        pos++;
        dayCount = data[pos];
        pos++;
        System.arraycopy(data, pos, storyTiles, 0, storyTiles.length);
        pos += storyTiles.length;
        // The slots that hold 33 or 34 are placed, so placing goes on at the next slot, with the
        // other tile and from the phase that the saved food gives.
        storyTileCount = 0;
        while (storyTileCount < 9 && storyTiles[storyTileCount] >= 33) {
            storyTileCount++;
        }
        storyCol = (byte) (storyTileCount % 3);
        storyRow = (byte) (storyTileCount / 3);
        storyToggle = (byte) (storyTileCount & 1);
        // Starting lastStoryPhase at the phase of the saved food stops the first tick from placing
        // a tile for progress already shown.
        lastStoryPhase = (byte) (multiplyFixed(18 << 13, foodValue) >> 13);

        // Non-empty slots are written back onto screen 16,21.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                if (storyTiles[(y * 3) + x] != 0) {
                    mapTiles.setTileOffset(16, 21, 2 + x, 1 + y, storyTiles[(y * 3) + x]);
                }
            }
        }
        storyActive = false;
        if (data[pos] != 0) {
            storyActive = true;
        }
        pos++;
        eventFlag = false;
        if (data[pos] != 0) {
            eventFlag = true;
        }
        pos++;
        storyStep = data[pos];
        pos++;
        shownStep = data[pos];

        // Same rewind as state 16, plus two extra cases: step 0 shows again, and step 10 takes a
        // friend away anew, since friend positions are not saved.
        if (storyStep == 0) {
            shownStep = -1;
        }

        if (storyStep == 1) {
            shownStep = -1;
            storyStep = 0;
        }

        if (storyStep == 2) {
            shownStep = -1;
        }

        if (storyStep == 3) {
            shownStep = -1;
        }

        if (storyStep == 4) {
            storyStep = 3;
            shownStep = -1;
        }

        if (storyStep == 5) {
            shownStep = -1;
        }

        if (storyStep == 6) {
            storyStep = 5;
            shownStep = -1;
        }

        if (storyStep == 7) {
            storyStep = 5;
            shownStep = -1;
        }

        if (storyStep == 8) {
            shownStep = -1;
        }

        if (storyStep == 10) {
            spawnFriend();
            shownStep = -1;
        }

        if (storyStep == 11) {
            storyStep = 10;
            shownStep = -1;
        }

        if (storyStep == 12) {
            shownStep = -1;
        }

        if (storyStep == 14) {
            shownStep = -1;
        }
        loading = false;
    }

    /**
     * Rewrites 'shipopt' as a single record, '1' or '0', and stops the music when it is off.
     */
    public final void saveOptions() {
        try {
            RecordStore.deleteRecordStore("shipopt");
        } catch (RecordStoreException ex) {
        }
        openRecordStore("shipopt");

        if (MidiPlayer.enabled) {
            addRecord(Integer.toString(1));
        } else {
            addRecord(Integer.toString(0));
            musicPlayer.stop();
        }
        closeRecordStore();
    }

    // Entries start with '$' and the key, then a one or two digit line count and the lines
    public final String[] loadTextTable(String key) {
        // Only help shows the loading screen while it searches.
        if (gameState == 2) {
            loading = true;
            render(screenGraphics);
            flushGraphics();
        }

        char[] pair = new char[2];
        // Returned unchanged when the key is not found: an array with one null entry.
        String[] result = new String[1];

        for (int k = 0; k < stringTableLength; k++) {
            // 36 is '$'. Only the key's own characters are compared, so the first entry whose name
            // begins with the key is taken.
            if (stringTable[k] == 36) {
                k++;
                boolean found = true;

                for (int m = 0; m < key.length(); m++) {
                    if (stringTable[k + m] != (byte) key.charAt(m)) {
                        found = false;
                    }
                }

                if (found) {
                    // Skips the key and one separator byte to reach the count, one or two digits
                    // ended by CR or LF.
                    int seek = k + (key.length() + 2);
                    String countStr = "";
                    pair[0] = (char) stringTable[seek];
                    countStr += pair[0];
                    seek++;

                    if (stringTable[seek] != 13 && stringTable[seek] != 10) {
                        pair[1] = (char) stringTable[seek];
                        countStr += pair[1];
                        seek++;
                    }

                    result = new String[Integer.parseInt(countStr)];

                    // Skips the line break after the count.
                    for (; stringTable[seek] == 10 || stringTable[seek] == 13; seek++) {
                    }

                    int j = 0;
                    while (j < result.length) {
                        result[j] = new String();

                        // Collects characters up to the next CR or LF. With CRLF, the LF is passed
                        // over on the next line's first step, since CR and LF are never appended.
                        while (true) {
                            if (stringTable[seek] != 10 && stringTable[seek] != 13) {
                                result[j] += (char) stringTable[seek];
                            }
                            seek++;

                            if (stringTable[seek] == 10 || stringTable[seek] == 13) {
                                seek++;
                                j++;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
        loading = false;
        return result;
    }

    // Word-wraps the lines into currentText; returns true when the text continues on another page
    public final boolean wrapText(int width, int height, String[] lines) {
        // Greedy wrap: each word gets a trailing space and is added while the line stays under
        // width. A pound sign starts a new line, and a page ends when the next line would not fit
        // height.
        StringBuffer word = new StringBuffer();
        StringBuffer line = new StringBuffer();
        boolean wrapping = false;
        boolean overflow = false;
        int lineFill = 0;
        int linesOnPage = 0;

        for (int linePos = 0; linePos < lines.length; linePos++) {
            boolean wordLast = false;
            int charPos;
            // Every line's scan starts at textOffset, the resume point of the last page.
            for (charPos = textOffset; charPos < lines[linePos].length(); charPos++) {
                word.delete(0, word.length());

                // A line of one character adds only a space and a line break, so it shows as a
                // blank line.
                if (lines[linePos].length() > 1) {
                    while (lines[linePos].charAt(charPos) != ' ') {
                        word.append(lines[linePos].charAt(charPos));

                        if (charPos >= lines[linePos].length() - 1) {
                            wordLast = true;
                            break;
                        }
                        charPos++;
                    }
                } else {
                    wordLast = true;
                }
                word.append(" ");
                int wordWidth = textWidth(word.toString());

                if (lineFill + wordWidth < width) {
                    line.append(word);
                    lineFill += wordWidth;
                } else {
                    // Drops the trailing space before breaking.
                    line.deleteCharAt(line.length() - 1);

                    // Checks whether linesOnPage + 2 lines of fontCharHeight + 2 px fit. With an 8
                    // px font and height 62, 5 closed lines (70 px) fail, so a page holds 6 lines.
                    if ((linesOnPage + 2) * (fontCharHeight + 2) > height) {
                        // Resume point: the start of the word that did not fit.
                        textOffset = charPos - word.length();
                        wrapping = true;
                        overflow = true;
                        break;
                    }

                    // drawText reads the pound sign as a line break.
                    line.append("\u00a3");
                    line.append(word);
                    lineFill = wordWidth;
                    linesOnPage++;
                }

                // A line's last word ends the line.
                if (wordLast) {
                    line.append("\u00a3");
                    lineFill = 0;
                    wordLast = false;
                    linesOnPage++;
                }
            }

            if (wrapping) {
                break;
            }
        }

        if (line.charAt(0) == ' ') {
            line.deleteCharAt(0);
        }
        currentText = new String(line);

        // Text that fits resets textOffset for the next text.
        if (!overflow) {
            textOffset = 0;
        }
        return overflow;
    }

    /**
     * Cover wipe: each frame one more bar starts, and every started bar widens by 22 px until it
     * reaches 176. With 7 bars the last is full after about 15 frames. The next call then resets
     * slideIndex and clears needsRepaint.
     */
    public final void fadeOut() {
        if (slideIndex == slideWidths.length && slideWidths[slideIndex - 1] >= 176) {
            slideIndex = 0;
            needsRepaint = false;
            return;
        }

        for (int k = 0; k < slideIndex; k++) {
            if (slideWidths[k] < 176) {
                slideWidths[k] += 22;
            }
        }

        if (slideIndex < slideWidths.length) {
            slideIndex++;
        }
    }

    /**
     * Uncover wipe, run after fadeOut. Each started bar shrinks by 22 px from the left as its left
     * edge moves right, and the uncovered cells of the active map are marked so render redraws
     * them. It ends when the last bar reaches 0, resetting the offsets.
     */
    public final void fadeIn() {
        if (slideIndex == slideWidths.length && slideWidths[slideIndex - 1] == 0) {
            slideIndex = 0;
            for (int k = 0; k < slideOffsets.length; k++) {
                slideOffsets[k] = 0;
            }
            needsRepaint = false;
            return;
        }

        for (int k = 0; k < slideIndex; k++) {
            if (slideWidths[k] > 0) {
                // Only the map of the running state is marked. The world (20) and the board (26)
                // both mark mapTiles.
                if (gameState == 22) {
                    whackMapTiles.markCell(slideOffsets[k] / 22, k);
                    whackMapTiles.markCell(slideOffsets[k] / 22, k + 1);
                }

                if (gameState == 24) {
                    waterMapTiles.markCell(slideOffsets[k] / 22, k);
                    waterMapTiles.markCell(slideOffsets[k] / 22, k + 1);
                }

                if (gameState == 29) {
                    throwMapTiles.markCell(slideOffsets[k] / 22, k);
                    throwMapTiles.markCell(slideOffsets[k] / 22, k + 1);
                }

                if (gameState == 20 || gameState == 26) {
                    mapTiles.markCell(slideOffsets[k] / 22, k);
                    mapTiles.markCell(slideOffsets[k] / 22, k + 1);
                }
                slideWidths[k] -= 22;
                slideOffsets[k] += 22;
            }
        }

        if (slideIndex < slideWidths.length) {
            slideIndex++;
        }
    }

    /**
     * Inclusive on all four edges: a point on the rectangle's border counts as inside.
     */
    public final boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
        if (x >= rx && y >= ry && x <= rx + rw && y <= ry + rh) {
            return true;
        }
        return false;
    }

    /**
     * For each screen, scatters 0 to 3 orbs on random interior cells that hold no item and whose
     * tile is at or below blockThreshold. Each orb is counted in foodItems.
     */
    public final void placeFood() {
        int n = 0;

        for (int row = 0; row < mapTiles.mapHeight; row += mapTiles.viewHeight) {
            for (int col = 0; col < mapTiles.mapWidth; col += mapTiles.viewWidth) {
                // The skipped screens get no orbs, and the loop goes on past them.
                if ((col == 2 && row == 1) || (col == 0 && row == 0)) {
                    continue;
                }
                // random & 3 gives 0 to 3 orbs.
                n = random.nextInt() & 3;
                for (int i = 0; i < n; i++) {
                    boolean done = false;
                    int fx = 0;
                    int fy = 0;

                    while (!done) {
                        fx = -1;
                        fy = -1;

                        // Draws 0..15 until the value falls inside the screen but off its border
                        // cells. The outer loop retries until a free cell turns up, so every
                        // screen needs one.
                        while (fx <= 0 || fx >= mapTiles.viewWidth - 1) {
                            fx = random.nextInt() & 15;
                        }

                        while (fy <= 0 || fy >= mapTiles.viewHeight - 1) {
                            fy = random.nextInt() & 15;
                        }

                        if (mapTiles.getTileOffset(col, row, fx, fy) <= mapTiles.blockThreshold && mapCells[row + fy][col + fx] == 0) {
                            done = true;
                        }
                    }
                    // placeFood writes type 1 only.
                    mapCells[row + fy][col + fx] = (byte) 1;
                    foodItems++;
                }
            }
        }
    }

    /**
     * Clears all three enemies. Then, on a screen with a non-zero spawnTable entry, it places 0 to
     * 3 enemies of kind entry - 1 on free interior cells, each with a random facing.
     */
    public final void spawnEnemies() {
        enemyCount = -1;

        for (int k = 0; k < 3; k++) {
            enemies[k].state = 0;
        }

        // The screen index is view position over screen size. View 16,21 is screen column 2, row
        // 3, whose entry is 0, so the start screen has no enemies.
        if (spawnTable[mapTiles.viewY / mapTiles.viewHeight][mapTiles.viewX / mapTiles.viewWidth] == 0) {
            return;
        }

        // Redraws 0..15 until the value is 0..3, so each count is equally likely.
        while (enemyCount < 0 || enemyCount > 3) {
            enemyCount = (byte) (random.nextInt() & 15);
        }

        int fx = 0;
        int fy = 0;

        for (int k = 0; k < enemyCount; k++) {
            boolean done = false;
            enemies[k].kind = (byte) (spawnTable[mapTiles.viewY / mapTiles.viewHeight][mapTiles.viewX / mapTiles.viewWidth] - 1);
            enemies[k].state = 1;

            while (!done) {
                fx = -1;
                fy = -1;

                while (fx <= 0 || fx >= mapTiles.viewWidth - 1) {
                    fx = random.nextInt() & 15;
                }

                while (fy <= 0 || fy >= mapTiles.viewHeight - 1) {
                    fy = random.nextInt() & 15;
                }

                // A cell is accepted when its tile is below blockThreshold.
                if (mapTiles.getTile(fx, fy) < mapTiles.blockThreshold) {
                    done = true;
                }
            }
            // Cell to fixed-point pixels: cell 3 gives 66 << 13.
            enemies[k].body.x = fx * 22 << 13;
            enemies[k].body.y = fy * 22 << 13;
            enemies[k].direction = -1;

            while (enemies[k].direction < 0 || enemies[k].direction > 3) {
                enemies[k].direction = (byte) (random.nextInt() & 15);
            }
        }
    }

    /**
     * Takes a random friend that is not already away and places it on a random interior cell of a
     * random screen, then sets every mood to 1. Outside the tutorial it also raises the friend
     * warning.
     */
    public final void spawnFriend() {
        boolean spotFound;

        if (friendOut) {
            return;
        }

        if (!storyActive) {
            friendWarningDue = true;
        }

        int friend = -1;
        spotFound = false;

        // Needs at least one friend with friendActive 0; otherwise it keeps drawing.
        while (!spotFound) {
            while (friend < 0 || friend >= 4) {
                friend = random.nextInt() & 15;
            }

            if (friendActive[friend] == 0) {
                spotFound = true;
            }
        }
        activeFriend = (byte) friend;

        spotFound = false;
        int spawnX = -1;
        int spawnY = -1;

        // spawnX is a multiple of 8 from 8 up, kept below 40, so the screen column is 8, 16, 24 or
        // 32, never 0.
        while (spawnX < 0 || spawnX >= mapTiles.mapWidth) {
            spawnX = ((random.nextInt() & 15) + 1) * 8;
        }

        // spawnY is a multiple of 7 below 21, so the row is 0, 7 or 14, never the home row 21. The
        // friend therefore always lands away from screen 16,21.
        while (spawnY < 0 || spawnY >= mapTiles.mapHeight - 7) {
            spawnY = (random.nextInt() & 7) * 7;
        }

        int cellX = 0;
        int cellY = 0;

        while (!spotFound) {
            cellX = -1;
            cellY = -1;

            while (cellX <= 0 || cellX >= mapTiles.viewWidth - 1) {
                cellX = random.nextInt() & 15;
            }

            while (cellY <= 0 || cellY >= mapTiles.viewHeight - 1) {
                cellY = random.nextInt() & 15;
            }

            if (mapTiles.getTileOffset(spawnX, spawnY, cellX, cellY) < mapTiles.blockThreshold) {
                spotFound = true;
            }
        }

        friendActive[friend] = 1;
        friendLocations[friend] = spawnX | spawnY << 16;
        friendCounters[friend].x = cellX * 22 << 13;
        friendCounters[friend].y = cellY * 22 << 13;

        // Marks the cell above each friend so its new emoticon is drawn.
        for (int k = 0; k < 4; k++) {
            friendMood[k] = (byte) 1;
            mapTiles.markCell((friendCounters[k].x >> 13) / 22, ((friendCounters[k].y >> 13) / 22) - 1);
        }
    }

    /**
     * Shows the tutorial text for step in state 9. Fire after the last page returns to
     * previousState, and at step 15 it also ends the tutorial.
     */
    public final void updateStory(byte step, boolean force) {
        if (!storyActive) {
            return;
        }

        // A forced call from a play state does nothing unless the step has not been shown yet.
        if (force && step <= shownStep) {
            return;
        }

        // Text is loaded and wrapped into a 128 by 62 box only when the step changes. The fire key
        // is cleared so the press that led here is not taken as a reply.
        if (shownStep != storyStep) {
            storyLines = loadTextTable(tutorialKeys[step]);
            textOverflow = wrapText(128, 62, storyLines);
            fireKeyPressed = 0;
            backgroundDirty = true;
        }
        storyStep = step;
        shownStep = step;

        gameState = 9;
        showStatusBar = true;
        updateBlink();

        // Fire on the last page resets all three maps the box may have covered, then goes back.
        if (fireKeyPressed != 0 && !textOverflow) {
            fireKeyPressed = 0;
            mapTiles.reset(true);
            whackMapTiles.reset(true);
            waterMapTiles.reset(true);

            if (storyStep == 15) {
                storyActive = false;
            }
            gameState = previousState;
        }

        // Fire with more pages left wraps the next one.
        if (fireKeyPressed != 0) {
            fireKeyPressed = 0;
            textOverflow = wrapText(128, 62, storyLines);
            backgroundDirty = true;
        }
    }

    /**
     * Draws the current state onto the given graphics. Most states paint only what their dirty
     * flags ask for, since the off-screen buffer keeps the last frame. Afterwards come the feeding
     * overlay, wipe bars and HUD, unless holdFrame is set or the state is the main menu or help.
     */
    public final void render(Graphics graphics) {
        // Nothing is drawn while booting. During the world load nothing is drawn either, unless
        // the loader is busy and the progress bar shows.
        if (gameState < 1 || gameState == 18 && !ResourceLoader.busy) {
            return;
        }

        if (loading) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            drawText(rmsLabels[1], 176 - textWidth(rmsLabels[1]) >> 1, 220 - fontCharHeight >> 1, graphics);
            return;
        }

        if (ResourceLoader.showProgress && (ResourceLoader.busy || ResourceLoader.loaded)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(16777215);

            // The bar is at most 140 px wide (1146880 = 140 << 13), scaled by bytesLoaded /
            // bytesExpected. Half loaded draws 70 px.
            int progress = multiplyFixed(1146880, divideFixed(ResourceLoader.bytesLoaded << 13, ResourceLoader.bytesExpected << 13)) >> 13;
            graphics.drawRect(16, 106, 144, 8);
            graphics.fillRect(18, 108, progress, 5);
            return;
        }
        int k = 0;

        switch (gameState) {
            case 1:
                if (backgroundDirty) {
                    graphics.setColor(3604635);
                    graphics.fillRect(0, 0, 176, 220);

                    if (logoImage != null) {
                        graphics.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, 220 - logoImage.getHeight() >> 1, 0);
                    }
                    backgroundDirty = false;
                }
                break;

            case 2:
                // Draws the page once after wrapping has cleared holdFrame. holdFrame is then
                // cleared so later pages draw.
                if (textDirty && !holdFrame) {
                    graphics.setColor(255);
                    graphics.fillRect(0, 0, 176, 220);
                    drawText(currentText, 4, 4, graphics);
                    textDirty = false;
                    drawText(continueLabel, 176 - textWidth(continueLabel) >> 1, 220 - fontImages[0].getHeight() - 1, graphics);
                }
                holdFrame = false;
                break;

            case 3:
                if (textDirty) {
                    graphics.setColor(255);
                    graphics.fillRect(0, 0, 176, 220);
                    // All lines but the last are centered from the top; the last sits at the
                    // bottom.
                    for (k = 0; k < textLines.length - 1; k++) {
                        drawText(textLines[k], 176 - textWidth(textLines[k]) >> 1, k * (fontCharHeight + 3), graphics);
                    }
                    textDirty = false;
                    drawText(textLines[textLines.length - 1], 176 - textWidth(textLines[textLines.length - 1]) >> 1, 220 - fontCharHeight - 3, graphics);
                }
                return;

            case 5:
                // The menu background is drawn one image per 22 px row.
                if (backgroundDirty) {
                    for (k = 0; k < menuImages.length; k++) {
                        graphics.drawImage(menuImages[k], 0, k * 22, 0);
                    }
                    backgroundDirty = false;
                }

                if (textDirty) {
                    graphics.setColor(39643);
                    graphics.fillRect(0, 220 - fontCharHeight - 2, 176, fontCharHeight + 2);
                    graphics.setColor(16733);
                    graphics.drawLine(0, 220 - fontCharHeight - 3, 176, 220 - fontCharHeight - 3);

                    // Item 2 is the music toggle, shown with the on or off label appended.
                    // Pointers sit on either side of the text.
                    if (menuSelection != 2) {
                        drawText(menuItems[menuSelection], 176 - textWidth(menuItems[menuSelection]) >> 1, 220 - fontCharHeight - 1, graphics);
                        graphics.drawImage(pointerImages[2], (176 - textWidth(menuItems[menuSelection]) >> 1) - pointerImages[0].getWidth() - 2, 220 - fontCharHeight - 1, 0);
                        graphics.drawImage(pointerImages[0], (176 - textWidth(menuItems[menuSelection])) / 2 + textWidth(menuItems[menuSelection]) + 2, 220 - fontCharHeight - 1, 0);
                    } else {
                        if (MidiPlayer.enabled) {
                            k = menuItems.length - 2;
                        } else {
                            k = menuItems.length - 1;
                        }
                        drawText(menuItems[menuSelection] + menuItems[k], 176 - textWidth(menuItems[menuSelection] + menuItems[k]) >> 1, 220 - fontCharHeight - 1, graphics);

                        graphics.drawImage(pointerImages[2], (176 - textWidth(menuItems[menuSelection] + menuItems[k]) >> 1) - pointerImages[0].getWidth() - 2, 220 - fontCharHeight - 1, 0);

                        graphics.drawImage(pointerImages[0], (176 - textWidth(menuItems[menuSelection] + menuItems[k])) / 2 + textWidth(menuItems[menuSelection] + menuItems[k]) + 2, 220 - fontCharHeight - 1, 0);
                    }
                    textDirty = false;
                }
                break;

            case 6:
                graphics.setColor(39643);
                // The opening menu box at its current animated size, 22 px below menuY to clear
                // the top bar.
                graphics.fillRect(menuX, menuY + 22, menuWidthAnim, menuHeightAnim);
                graphics.setColor(16733);
                graphics.drawLine(menuX, menuY + 22, menuX + menuWidthAnim, menuY + 22);
                graphics.drawLine(menuX, menuY + menuHeightAnim + 22, menuX + menuWidthAnim, menuY + menuHeightAnim + 22);
                graphics.drawLine(menuX, menuY + 22, menuX, menuY + menuHeightAnim + 22);
                graphics.drawLine(menuX + menuWidthAnim, menuY + 22, menuX + menuWidthAnim, menuY + menuHeightAnim + 22);
                break;

            case 7:
                if (backgroundDirty) {
                    backgroundDirty = false;
                    graphics.setColor(39643);
                    graphics.fillRect(menuX, menuY + 22, menuWidthAnim, menuHeightAnim);
                    graphics.setColor(16733);
                    graphics.drawLine(menuX, menuY + 22, menuX + menuWidthAnim, menuY + 22);
                    graphics.drawLine(menuX, menuY + menuHeightAnim + 22, menuX + menuWidthAnim, menuY + menuHeightAnim + 22);
                    graphics.drawLine(menuX, menuY + 22, menuX, menuY + menuHeightAnim + 22);
                    graphics.drawLine(menuX + menuWidthAnim, menuY + 22, menuX + menuWidthAnim, menuY + menuHeightAnim + 22);

                    // While saving, the box shows only the saving label.
                    if (saving) {
                        int y = menuY + 8 + 22;
                        drawText(rmsLabels[0], menuX + 12, y, graphics);
                        break;
                    }

                    int y = menuY + 8 + 22;
                    drawText(menuItems[0], menuX + 12, y, graphics);
                    y += fontCharHeight << 1;
                    drawText(menuItems[1], menuX + 12, y, graphics);

                    if (MidiPlayer.enabled) {
                        drawText(menuItems[(menuItems.length - 1)], menuX + 12 + textWidth(menuItems[1]) + 6, y, graphics);
                    } else {
                        drawText(menuItems[(menuItems.length - 2)], menuX + 12 + textWidth(menuItems[1]) + 6, y, graphics);
                    }
                    y += fontCharHeight + 2;
                    drawText(menuItems[2], menuX + 12, y, graphics);
                    y += fontCharHeight + 2;
                    drawText(menuItems[3], menuX + 12, y, graphics);
                    y += fontCharHeight + 2;
                    drawText(menuItems[4], menuX + 12, y, graphics);
                    y += fontCharHeight + 2;
                    drawText(menuItems[5], menuX + 12, y, graphics);
                }
                // The pointer column is cleared each frame, then the pointer is drawn at the
                // selected line. Selection 0 lines up with menuItems[1], drawn two font heights
                // below the title.
                graphics.setColor(39643);
                graphics.fillRect(menuX + 2, 22 + menuY + (fontCharHeight << 1), pointerImages[0].getWidth(), menuHeightAnim - (fontCharHeight << 1) - 2);
                graphics.drawImage(pointerImages[0], menuX + 2, menuY + 8 + 22 + (fontCharHeight << 1) + (menuSelection * (fontCharHeight + 2)), 0);
                break;

            case 9:
                if (backgroundDirty) {
                    graphics.setColor(16733);
                    graphics.fillRect(22, 66, 132, 66);
                    graphics.setColor(39643);
                    graphics.fillRect(23, 67, 130, 64);
                    drawText(currentText, 25, 69, graphics);
                    backgroundDirty = false;
                }
                break;

            case 10:
                if (backgroundDirty) {
                    graphics.setColor(16733);
                    graphics.fillRect(44, 66, 88, 66);
                    graphics.setColor(39643);
                    graphics.fillRect(45, 67, 86, 64);
                    drawText(currentText, 47, 69, graphics);
                    backgroundDirty = false;
                }
                break;

            case 11:
                if (backgroundDirty) {
                    graphics.setColor(16733);
                    graphics.fillRect(44, 66, 88, 44);
                    graphics.setColor(39643);
                    graphics.fillRect(45, 67, 86, 42);
                    drawText(currentText, 47, 69, graphics);
                    backgroundDirty = false;
                }
                break;

            case 12:
                return;

            case 13:
                // Only flagged background rows are redrawn. The boat and waves flag rows so their
                // trails are cleared next frame.
                for (k = 0; k < 8; k++) {
                    if (tileDirty[k] != 0) {
                        graphics.drawImage(introBgImages[k], 0, k * 22, 0);
                        tileDirty[k] = (byte) 0;
                    }
                }

                if (boatX >> 13 >= -22 || boatX >> 13 < 176) {
                    int boatFrame = (boatDir == 1) ? 1 : 0;
                    tileDirty[1] = (byte) 1;
                    graphics.drawImage(introTileImages[5 + boatFrame], boatX >> 13, 24, 0);
                }

                for (k = 0; k < 5; k++) {
                    graphics.drawImage(introRingImages[ringFrame >> 13], waveX[k] - (introRingImages[0].getWidth() - introTileImages[0].getWidth() >> 1), (waveY[k] >> 13) + 6, 0);

                    graphics.drawImage(introTileImages[k], waveX[k], waveY[k] >> 13, 0);

                    // Flags the wave's row, the next row and the row past its bottom.
                    tileDirty[(waveY[k] >> 13) / 22] = (byte) 1;
                    tileDirty[((waveY[k] >> 13) / 22) + 1] = (byte) 1;
                    tileDirty[(((waveY[k] >> 13) + introTileImages[0].getHeight()) / 22) + 1] = (byte) 1;
                }

                if (textDirty) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 220 - fontCharHeight - 2, 176, fontCharHeight + 2);
                    graphics.setColor(16733);
                    graphics.fillRect(0, 176 - fontCharHeight - 2, 176, 44);
                    graphics.setColor(39643);
                    graphics.fillRect(1, 176 - fontCharHeight - 1, 174, 42);
                    drawText(currentText, 4, 176 - fontCharHeight - 1 + 4, graphics);
                    textDirty = false;
                }

                // Blinking continue label driven by inventoryFlash[0].
                if (inventoryFlash[0] == 0) {
                    drawText(continueLabel, 176 - textWidth(continueLabel) >> 1, 220 - fontCharHeight - 1, graphics);
                }

                if (inventoryFlash[0] == -16) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 220 - fontCharHeight - 2, 176, fontCharHeight + 2);
                }
                break;

            case 14:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                break;

            case 15:
                if (backgroundDirty) {
                    graphics.setColor(16733);
                    graphics.fillRect(0, 0, 176, 220);
                    // Game-over scene: the player centered with an emoticon above it, 3 for retry
                    // and 0 for quit, and the finger beside the selected option.
                    int goY = 220 - (playerImages[0].getHeight() + emoticonImages[0].getHeight()) >> 1;
                    graphics.drawImage(playerImages[0], 176 - playerImages[0].getWidth() >> 1, goY, 0);
                    graphics.drawImage(emoticonImages[3 - menuSelection * 3], 176 - emoticonImages[0].getWidth() >> 1, goY - emoticonImages[0].getHeight(), 0);

                    drawText(textLines[1], 176 - textWidth(textLines[1]) >> 1, goY + playerImages[0].getHeight() + 8, graphics);
                    drawText(textLines[2], 176 - textWidth(textLines[2]) >> 1, goY + playerImages[0].getHeight() + 12 + fontCharHeight, graphics);

                    if (menuSelection == 0) {
                        graphics.drawImage(fingerImages[0], (176 - textWidth(textLines[1]) >> 1) + textWidth(textLines[1]) + 4, goY + playerImages[0].getHeight() + 8 + 2, 0);
                    } else {
                        graphics.drawImage(fingerImages[0], (176 - textWidth(textLines[1]) >> 1) + textWidth(textLines[1]) + 4, goY + playerImages[0].getHeight() + 8 + 16, 0);
                    }
                    backgroundDirty = false;
                }
                break;

            case 17:
                if (backgroundDirty) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 44);
                    graphics.fillRect(0, 176, 176, 44);

                    // Ending art: six 22 px rows between black bands.
                    for (k = 0; k < 6; k++) {
                        if (menuImages[k] != null) {
                            graphics.drawImage(menuImages[k], 0, 44 + (k * 22), 0);
                        }
                    }
                    backgroundDirty = false;
                }

                if (textDirty) {
                    drawText(textLines[0], 176 - textWidth(textLines[0]) >> 1, 110 - fontCharHeight - 2, graphics);
                    drawText(continueLabel, 176 - textWidth(continueLabel) >> 1, 110, graphics);
                    textDirty = false;
                }
                break;

            case 19:
                if (backgroundDirty) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    // Day-limit scene: the player and four friends in a row of five, each with
                    // emoticon 0 above.
                    int startX = 176 - playerImages[0].getWidth() * 5 >> 1;
                    graphics.drawImage(playerImages[0], startX, 220 - playerImages[0].getHeight() >> 1, 0);
                    graphics.drawImage(emoticonImages[0], startX + 2, (220 - playerImages[0].getHeight() >> 1) - playerImages[0].getHeight(), 0);

                    for (k = 1; k < 5; k++) {
                        graphics.drawImage(friendImages[k - 1], startX + k * friendImages[0].getWidth(), 220 - friendImages[0].getHeight() >> 1, 0);
                        graphics.drawImage(emoticonImages[0], 2 + startX + k * friendImages[0].getWidth(), (220 - friendImages[0].getHeight() >> 1) - friendImages[0].getHeight(), 0);
                    }

                    backgroundDirty = false;
                }

                if (textDirty) {
                    drawText(textLines[0], 176 - textWidth(textLines[0]) >> 1, (220 - playerImages[0].getHeight() >> 1) - playerImages[0].getHeight() * 2, graphics);
                    drawText(continueLabel, 176 - textWidth(continueLabel) >> 1, 132, graphics);
                    textDirty = false;
                }
                break;

            case 20:
                int tile;
                int tileCol;
                int tileRow;
                byte cellType;

                // Each dirty cell: flag in bit 31, row in bits 18-29, column in bits 6-17, tile in bits 0-5
                while ((tile = mapTiles.nextCell()) != -1) {
                    if ((tile >> 31 & 1) == 0) {
                        continue;
                    }

                    tileCol = tile >> 6 & 4095;
                    tileRow = tile >> 18 & 4095;
                    tile &= 63;
                    graphics.drawImage(tileImages[tile], tileCol * 22, 22 + (tileRow * 22), 0);
                }

                mapTiles.reset(false);

                // Friends on this screen are drawn over the tiles, 22 px down to clear the top
                // bar.
                for (k = 0; k < 4; k++) {
                    if (mapTiles.viewX == (friendLocations[k] & 65535) && mapTiles.viewY == friendLocations[k] >> 16) {
                        graphics.drawImage(friendImages[friendCounters[k].value], friendCounters[k].x >> 13, 22 + (friendCounters[k].y >> 13), 0);
                    }
                }

                // foodAnimTimer counts up and wraps at 16384.
                if (hasFoodOnMap) {
                    foodAnimTimer += frameTime;
                    if (foodAnimTimer >= 16384) {
                        foodAnimTimer = 0;
                    }

                    for (int row = 0; row < mapTiles.viewHeight; row++) {
                        for (int col = 0; col < mapTiles.viewWidth; col++) {
                            if ((cellType = mapCells[row + mapTiles.viewY][col + mapTiles.viewX]) == 1) {
                                graphics.drawImage(orbImages[0], (col * 22) + (22 - orbImages[0].getWidth() >> 1), 22 + (row * 22) + (22 - orbImages[0].getHeight() >> 1), 0);
                            }

                            // Item types 2 to 4 use staticIcons 4 to 6.
                            if (cellType > 1) {
                                graphics.drawImage(staticIcons[4 + (cellType - 2)], (col * 22) + (22 - staticIcons[0].getWidth() >> 1), 22 + (row * 22) + (22 - staticIcons[0].getHeight() >> 1), 0);
                            }
                        }
                    }
                }
                boolean playerDrawn = false;

                // Depth order: the player is drawn when k reaches playerRank, so it sits behind
                // enemies lower on the screen.
                if (enemyCount > 0) {
                    for (k = 0; k < enemyCount; k++) {
                        if (k == playerRank) {
                            graphics.drawImage(playerImages[playerSprite.value], playerSprite.x >> 13, 22 + (playerSprite.y >> 13), 0);
                            playerDrawn = true;
                        }

                        if (enemies[enemyOrder[k]].state != 0 && enemies[(enemyOrder[k])].visible) {
                            graphics.drawImage(enemyImages[enemies[(enemyOrder[k])].body.value], enemies[(enemyOrder[k])].body.x >> 13, (enemies[(enemyOrder[k])].body.y >> 13) + 22, 0);
                        }
                    }
                }

                // With no enemies, or when the player is below all of them, the player is drawn
                // last.
                if (enemyCount == 0 || !playerDrawn) {
                    graphics.drawImage(playerImages[playerSprite.value], playerSprite.x >> 13, 22 + (playerSprite.y >> 13), 0);
                }

                // Emoticons go one cell above each friend.
                for (k = 0; k < 4; k++) {
                    if (mapTiles.viewX == (friendLocations[k] & 65535) && mapTiles.viewY == friendLocations[k] >> 16) {
                        graphics.drawImage(emoticonImages[(friendMood[k])], (friendCounters[k].x >> 13) + (22 - emoticonImages[0].getWidth() >> 1), 22 + (friendCounters[k].y >> 13) - 22 + (22 - emoticonImages[0].getHeight() >> 1), 0);
                    }
                }
                break;

            case 22:
                moleGame.render(graphics);
                holdFrame = false;
                break;

            case 24:
                miniGame.paint(graphics);
                break;

            case 26:
                boardScreen.render(graphics);
                break;

            case 29:
                battleScreen.render(graphics);
                break;

            default:
                break;
        }

        // The main menu, help and held frames skip the overlay and HUD.
        if (holdFrame || gameState == 5 || gameState == 2) {
            return;
        }

        // Feeding: the player is redrawn and the other friends keep their emoticons. The fed
        // friend's emoticon cell shows tile 4 with a food bar.
        if (gameState == 27) {
            graphics.drawImage(playerImages[playerSprite.value], playerSprite.x >> 13, 22 + (playerSprite.y >> 13), 0);

            int barX = 0;
            int barY = 0;

            for (k = 0; k < 4; k++) {
                if (mapTiles.viewX == (friendLocations[k] & 65535) && mapTiles.viewY == friendLocations[k] >> 16) {
                    if (k != nearFriend - 1) {
                        graphics.drawImage(emoticonImages[(friendMood[k])], (friendCounters[k].x >> 13) + (22 - emoticonImages[0].getWidth() >> 1), 22 + (friendCounters[k].y >> 13) - 22 + (22 - emoticonImages[0].getHeight() >> 1), 0);
                    } else {
                        barX = (friendCounters[k].x >> 13) / 22 * 22;
                        barY = ((friendCounters[k].y >> 13) / 22 - 1) * 22 + 22;
                        graphics.drawImage(tileImages[4], barX, barY, 0);
                        barY += 9;
                        graphics.setColor(25856);
                        graphics.fillRect(barX, barY, 22, 4);
                        graphics.setColor(65280);
                        // The bar is 22 * food / 100 px wide; 50 food gives 11.
                        graphics.fillRect(barX, barY, multiplyFixed(180224, divideFixed(friendFood[k] << 13, 100 << 13)) >> 13, 4);
                    }
                }
            }
        }

        // Black wipe bars, one per map row.
        if (needsRepaint) {
            graphics.setColor(0);
            for (k = 0; k < slideWidths.length; k++) {
                if (slideWidths[k] > 0) {
                    graphics.fillRect(slideOffsets[k], k * 22 + 22, slideWidths[k], 22);
                }
            }
        }

        // Repainting the top bar also requests life, food and days, since the fill erased them.
        if (redrawTopBar) {
            graphics.setColor(16733);
            graphics.fillRect(0, 0, 176, 22);
            graphics.setColor(39643);
            graphics.fillRect(1, 1, 174, 20);
            redrawTopBar = false;
            redrawLife = true;
            redrawStats = true;
            redrawDays = true;
        }

        // With lifeValue 4096 the ratio is 0.5, giving 2.5 and so 2 hearts. Heart k sits at 172 -
        // 10 * (5 - k), so the row runs from 122 to 162.
        if (redrawLife) {
            int lifeRatio = divideFixed(lifeValue, 8192);
            lifeHearts = multiplyFixed(lifeRatio, 5 << 13) >> 13;

            if (lifeHearts == 0 && lifeValue > 0) {
                lifeHearts = 1;
            }

            for (k = 0; k < lifeHearts; k++) {
                graphics.drawImage(staticIcons[6], 172 - 10 * (5 - k), 2, 0);
            }

            for (k = lifeHearts; k < 5; k++) {
                graphics.drawImage(staticIcons[7], 172 - 10 * (5 - k), 2, 0);
            }
            drawText("LIFE", 122 - textWidth("LIFE"), 3, graphics);
            redrawLife = false;
        }

        if (redrawStats) {
            graphics.setColor(0);
            // Food bar: a black frame, a dark 68 px track, a green fill of foodBarWidth, then the
            // percent text.
            graphics.fillRect(3, 3, 70, 6);
            graphics.setColor(25856);
            graphics.fillRect(4, 4, 68, 4);
            graphics.setColor(65280);
            graphics.fillRect(4, 4, foodBarWidth, 4);
            graphics.setColor(39643);
            graphics.fillRect(74, 3, fontCharWidth << 1, fontCharHeight);
            drawText(foodPercent + "%", 74, 3, graphics);
            redrawStats = false;
        }

        if (redrawDays) {
            drawText("DAYS", 3, 10, graphics);

            // One icon per finished day, then the current day's icon, 8 + dayTick, for its 0 to 4
            // ticks.
            for (k = 0; k < dayCount; k++) {
                graphics.drawImage(staticIcons[12], 3 + textWidth("DAYS") + k * (staticIcons[0].getWidth() - 4), 9, 0);
            }
            graphics.drawImage(staticIcons[8 + dayTick], 3 + textWidth("DAYS") + dayCount * (staticIcons[0].getWidth() - 4), 9, 0);
            redrawDays = false;
        }

        if (redrawInventory) {
            graphics.setColor(16733);
            graphics.fillRect(0, inventoryTop - 1, 176, inventoryHeight + 2);
            graphics.setColor(39643);
            graphics.fillRect(1, inventoryTop, 174, inventoryHeight);

            for (k = 0; k < 6; k++) {
                graphics.drawImage(staticIcons[k], inventoryIconPos[k] & 65535, inventoryIconPos[k] >> 16, 0);

                // Odd blink values hide the count.
                if ((inventoryFlash[k] & 1) == 0) {
                    drawText("" + inventory[k], inventoryCountPos[k] & 65535, inventoryCountPos[k] >> 16, graphics);
                }
            }
            graphics.drawImage(orbImages[0], inventoryIconPos[6] & 65535, inventoryIconPos[6] >> 16, 0);

            if ((inventoryFlash[6] & 1) == 0) {
                drawText("" + inventory[6], inventoryCountPos[6] & 65535, inventoryCountPos[6] >> 16, graphics);
            }

            // While feeding, a finger points at the selected food slot.
            if (nearFriend != 0 && gameState == 27) {
                graphics.drawImage(fingerImages[0], (inventoryIconPos[selectedFood] & 65535) + 4, (inventoryIconPos[selectedFood] >> 16) + 4, 0);
            }
            redrawInventory = false;
        }

        // Bottom strip with the menu-key pointer. The bobbing pointer is kept no higher than the
        // inventory strip's bottom minus 3.
        if (gameState != 2) {
            graphics.setColor(16733);
            graphics.fillRect(0, inventoryTop + inventoryHeight, 176, 220 - (inventoryTop + inventoryHeight));
            graphics.drawImage(pointerImages[3], 176 - pointerImages[0].getWidth(), 220 - pointerImages[0].getHeight() - 1, 0);

            if (showStatusBar) {
                if (statusY + (statusBob >> 13) > (inventoryTop + inventoryHeight) - 3) {
                    graphics.drawImage(pointerImages[3], 1, statusY + (statusBob >> 13), 0);
                } else {
                    graphics.drawImage(pointerImages[3], 1, (inventoryTop + inventoryHeight) - 3, 0);
                }
            }
        }
    }

    /**
     * Records the key for the frame loop; no game logic runs here.
     */
    public final void keyPressed(int keycode) {
        anyKeyDown = (byte) 1;

        // Code -6 acts as fire and -7 as the menu key. Both return before the digit and
        // game-action handling.
        if (keycode == -6) {
            fireKeyPressed = (byte) 1;
            return;
        }

        if (keycode == -7) {
            softKeyRightPressed = (byte) 1;
            return;
        }
        // Digit keys '0' to '9' (codes 48 to 57) set bit code - 48. The mask is zeroed first, so
        // it holds one digit at a time.
        keyMask = 0;

        switch (keycode) {
            case 49:
                keyMask |= 2;
                break;

            case 48:
                keyMask |= 1;
                break;

            case 51:
                keyMask |= 8;
                break;

            case 50:
                keyMask |= 4;
                break;

            case 53:
                keyMask |= 32;
                break;

            case 52:
                keyMask |= 16;
                break;

            case 55:
                keyMask |= 128;
                break;

            case 54:
                keyMask |= 64;
                break;

            case 57:
                keyMask |= 512;
                break;

            case 56:
                keyMask |= 256;
                break;

            default:
                break;
        }

        if (moleGame != null) {
            MoleGame.pressMask = keyMask;
        }

        // MIDP game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
        switch (getGameAction(keycode)) {
            case 1:
                upPressed = (byte) 1;
                return;

            case 2:
                leftPressed = (byte) 1;
                return;

            case 5:
                rightPressed = (byte) 1;
                return;

            case 6:
                downPressed = (byte) 1;
                return;

            case 8:
                fireKeyPressed = (byte) 1;
                return;

            default:
                return;
        }
    }

    /**
     * Undoes keyPressed: clears the flag of the released key and its digit bit.
     */
    public final void keyReleased(int keycode) {
        anyKeyDown = (byte) 0;

        if (keycode == -6) {
            fireKeyPressed = (byte) 0;
            return;
        }

        if (keycode == -7) {
            softKeyRightPressed = (byte) 0;
            return;
        }

        switch (keycode) {
            case 49:
                keyMask &= keyClearMasks[1];
                break;

            case 48:
                keyMask &= keyClearMasks[0];
                break;

            case 51:
                keyMask &= keyClearMasks[3];
                break;

            case 50:
                keyMask &= keyClearMasks[2];
                break;

            case 53:
                keyMask &= keyClearMasks[5];
                break;

            case 52:
                keyMask &= keyClearMasks[4];
                break;

            case 55:
                keyMask &= keyClearMasks[7];
                break;

            case 54:
                keyMask &= keyClearMasks[6];
                break;

            case 57:
                keyMask &= keyClearMasks[9];
                break;

            case 56:
                keyMask &= keyClearMasks[8];
                break;

            default:
                break;
        }

        if (moleGame != null) {
            MoleGame.pressMask = keyMask;
        }

        switch (getGameAction(keycode)) {
            case 1:
                upPressed = (byte) 0;
                return;

            case 2:
                leftPressed = (byte) 0;
                return;

            case 5:
                rightPressed = (byte) 0;
                return;

            case 6:
                downPressed = (byte) 0;
                return;

            case 8:
                fireKeyPressed = (byte) 0;
                break;

            default:
                break;
        }
    }

    // Rebuilds each PNG from the shared header, palette and transparency chunks plus the image data, then appends IEND
    public static final int loadImages(String prefix, int first, int count, Image[] images) {
        // Builds each image of the set from shared chunks: the header and palette, an optional
        // transparency chunk, then the image's own data chunk and the closing bytes.
        if (headerBuffer == null) {
            headerBuffer = new byte[50];
            paletteBuffer = new byte[400];
            transparencyBuffer = new byte[128];
            imageDataBuffer = new byte[3000];
        }

        int n = 0;
        resourceLoader.findChunk(prefix + ".ihdr", (byte) 0, true);
        headerLength = ResourceLoader.chunkLength;
        System.arraycopy(ResourceLoader.buffer, 0, headerBuffer, 0, headerLength);
        int dataOffset = headerLength;
        resourceLoader.findChunk(prefix + ".plte", (byte) 1, false);
        paletteLength = ResourceLoader.chunkLength;
        System.arraycopy(ResourceLoader.buffer, 0, paletteBuffer, 0, paletteLength);
        dataOffset += paletteLength;
        // findChunk returns -1 when the chunk is absent, and then no transparency bytes are added.
        int transparency = resourceLoader.findChunk(prefix + ".trns", (byte) 3, false);
        transparencyLength = 0;

        if (transparency != -1) {
            transparencyLength = ResourceLoader.chunkLength;
            System.arraycopy(ResourceLoader.buffer, 0, transparencyBuffer, 0, transparencyLength);
            dataOffset += transparencyLength;
        }

        boolean firstPass = true;
        boolean loadChunk;
        for (int k = first; k < first + count; k++) {
            // A cached image skips the chunk read.
            images[n] = (Image) imageCache.get(prefix + "_" + k);

            if (images[n] != null) {
                loadChunk = false;
            } else {
                loadChunk = true;
            }

            if (loadChunk) {
                resourceLoader.findChunk(prefix + "_" + k, (byte) 2, firstPass);

                if (count < 10 && first < 10 && first + count < 10) {
                    firstPass = false;
                }
                // Total size: the shared chunks, the data and 12 closing bytes. It must fit the
                // 3000-byte buffer.
                imageDataLength = dataOffset + ResourceLoader.chunkLength + 12;
                System.arraycopy(headerBuffer, 0, imageDataBuffer, 0, headerLength);
                System.arraycopy(paletteBuffer, 0, imageDataBuffer, headerLength, paletteLength);
                int pos = headerLength + paletteLength;

                if (transparencyLength != 0) {
                    System.arraycopy(transparencyBuffer, 0, imageDataBuffer, pos, transparencyLength);
                    pos += transparencyLength;
                }
                System.arraycopy(ResourceLoader.buffer, 0, imageDataBuffer, pos, ResourceLoader.chunkLength);
                pos += ResourceLoader.chunkLength;

                for (int s = 0; s < 12; s++) {
                    imageDataBuffer[pos + s] = (byte) pngEndChunk[s];
                }
                images[n] = Image.createImage(imageDataBuffer, 0, imageDataLength);

                // Images of the 'menu' set are not put in the cache, so each main-menu load reads
                // them again.
                if (prefix != "menu") {
                    imageCache.put(prefix + "_" + k, images[n]);
                }
            }
            n++;
        }
        System.gc();
        // Always returns 0.
        return 0;
    }

    /**
     * Sums fontCharWidth per character, 3 px less for I, !, ' and space. With 8 px glyphs, 'HI!'
     * is 8 + 5 + 5 = 18.
     */
    public static final int textWidth(String text) {
        int width = 0;
        int i = 0;

        for (i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (ch != 'I' && ch != '!' && ch != '\'' && ch != ' ') {
                width += fontCharWidth;
            } else {
                width += fontCharWidth - 3;
            }
        }

        return width;
    }

    /**
     * Draws text from the font images: digits are glyphs 0 to 9, letters A to Z glyphs 10 to 35,
     * and the listed punctuation glyphs 36 to 44. Text must hold only these, upper case, spaces
     * and the pound line break.
     */
    public static final void drawText(String text, int x, int y, Graphics g) {
        int ch = 0;
        int length = text.length();
        int i = x;
        int textY = y;
        int space = fontCharWidth;

        for (int k = 0; k < length; k++) {
            ch = text.charAt(k);

            if (ch >= 65 && ch <= 90) {
                // 'I' is drawn 2 px to the left, and the next character is pulled 2 px further
                // left.
                if (ch == 73) {
                    i -= 2;
                }
                ch -= 55;

                g.drawImage(fontImages[ch], i, textY, 0);
                i += space;

                if (ch == 18) {
                    i -= 2;
                }
            } else if (ch >= 48 && ch <= 57) {
                ch -= 48;

                g.drawImage(fontImages[ch], i, textY, 0);
                i += space;
            } else {
                switch (ch) {
                    case 39:
                        ch = 43;
                        break;

                    case 45:
                        ch = 38;
                        break;

                    case 33:
                        ch = 41;
                        break;

                    case 46:
                        ch = 36;
                        break;

                    case 34:
                        ch = 42;
                        break;

                    case 43:
                        ch = 39;
                        break;

                    case 63:
                        ch = 40;
                        break;

                    case 37:
                        ch = 44;
                        break;

                    // Space draws nothing and advances 2 px less than a glyph.
                    case 32:
                        ch = -1;
                        i -= 2;
                        break;

                    // Pound sign marks a line break
                    case 163:
                        ch = -1;
                        textY += fontCharHeight + 2;
                        // Line break: back to x minus one step, which the advance below restores
                        // to x, one line lower.
                        i = x - space;
                        break;

                    case 44:
                        ch = 37;
                        break;

                    default:
                        break;
                }

                if (ch != -1) {
                    g.drawImage(fontImages[ch], i, textY, 0);
                }
                i += space;
            }
        }
    }

    /**
     * Opens or creates the named store into recordStore and returns whether it already holds
     * records.
     */
    public static final boolean openRecordStore(String name) {
        boolean hasRecords = true;

        try {
            recordStore = RecordStore.openRecordStore(name, true);

            if (recordStore.getNumRecords() == 0) {
                hasRecords = false;
            }
        } catch (Exception ex) {
        }
        return hasRecords;
    }

    /**
     * Closes recordStore, ignoring errors.
     */
    public static final void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Stores the string's bytes as a new record and returns its id, or -1 if the add fails.
     */
    public final int addRecord(String data) {
        int recordId = -1;
        byte[] bytes = data.getBytes();

        try {
            recordId = recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception ex) {
        }
        return recordId;
    }

    /**
     * Returns the record's bytes as a String in the platform encoding.
     */
    public static final String readRecord(int recordId) {
        byte[] buffer = new byte[128];

        try {
            buffer = recordStore.getRecord(recordId);
        } catch (Exception ex) {
        }
        return new String(buffer);
    }

    // Fixed-point helpers use 13 fractional bits
    static final int multiplyFixed(int a, int b) {
        // Computes (a * b) >> 13 in 64 bits: 1.5 * 2.0 is 12288 * 16384 >> 13 = 24576, which is
        // 3.0.
        if (a == 0 || b == 0) {
            return 0;
        }
        fixedA = a;
        fixedB = b;
        fixedResult = (int) (fixedA * fixedB >> 13);
        return fixedResult;
    }

    /**
     * Computes (a << 13) / b in 64 bits, so 4096 / 8192 gives 4096 (0.5). A zero a gives 0 even
     * when b is 0. Otherwise a b of 0 gives the largest int, or its negative when a is negative.
     */
    static final int divideFixed(int a, int b) {
        if (a == 0) {
            return 0;
        }

        if (b == 0) {
            if (a < 0) {
                return -2147483647;
            }
            return Integer.MAX_VALUE;
        }
        fixedA = a;
        fixedB = b;
        fixedResult = (int) ((fixedA << 13) / fixedB);
        return fixedResult;
    }

    /**
     * Approximates sqrt(a² + b²) as (246 * max + 102 * min) / 256 using shifts; 3 and 4 give (984
     * + 306) >> 8 = 5.
     */
    public static final int hypotApprox(int a, int b) {
        int min;
        int max;
        if (a < 0) {
            a = -a;
        }

        if (b < 0) {
            b = -b;
        }

        if (a < b) {
            min = a;
            max = b;
        } else {
            min = b;
            max = a;
        }

        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }

    /**
     * Scales the vector to a length of about 8192 (1.0). A zero vector stays zero, since
     * divideFixed returns 0 for a zero numerator.
     */
    public static final void normalizeVector(int[] vector) {
        int length = hypotApprox(vector[0], vector[1]);
        vector[0] = divideFixed(vector[0], length);
        vector[1] = divideFixed(vector[1], length);
    }

    // Polynomial sine approximation; 51446 is a full turn in fixed point
    public static final int sinFixed(int angle) {
        // Folds the angle into the first quarter turn (12861) with a sign. With s2 = s * s >> 13,
        // it computes s3 = 8192 + ((62 * s2 >> 13) - 1360) * s2 >> 13 and returns sign * (s3 * s
        // >> 13). A quarter turn gives 8185, just under 8192.
        int sign = 1;
        int s;
        if ((s = angle % 51446) < 0) {
            s = 51446 + s;
        }

        // The second quarter mirrors the first, and the third and fourth flip the sign; an angle
        // of 30000 becomes 4277 with sign -1.
        if (s > 12861 && s <= 25723) {
            s = 25723 - s;
        } else if (s > 25723 && s <= 25723 + 12861) {
            s -= 25723;
            sign = -1;
        } else if (s > 25723 + 12861) {
            s = 51446 - s;
            sign = -1;
        }
        int s2 = multiplyFixed(s, s);
        int s3 = multiplyFixed(multiplyFixed(62, s2) - 1360, s2) + 8192;
        return sign * multiplyFixed(s3, s);
    }

    /**
     * Cosine as the sine of a quarter turn minus the angle.
     */
    public static final int cosFixed(int angle) {
        return sinFixed(12861 - angle);
    }
}
