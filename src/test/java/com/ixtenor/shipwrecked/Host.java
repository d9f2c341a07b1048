package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import com.ixtenor.pixelmaster.TileMap;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in MicroEmulator's headless host and drives it with key events.
 */
final class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static ShipwreckedCanvas game;

	/** Starts the MIDlet with an in-memory record store and waits for the main menu. */
	static ShipwreckedCanvas start() {
		return start("memory");
	}

	/** rms "file" keeps the stores under the user.home folder, so a later JVM finds them. */
	static ShipwreckedCanvas start(String rms) {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "com.ixtenor.shipwrecked.GameMIDlet"});
		waitFor("the MIDlet", () -> GameMIDlet.engine != null);
		game = GameMIDlet.engine;
		waitFor("the main menu", () -> game.gameState == 5);
		return game;
	}

	/** From the main menu: new game, through the intro, to the world's first tutorial box. */
	static void newGame() {
		press(FIRE);
		waitFor("the intro", () -> game.gameState == 13);
		while (game.gameState == 13) {
			press(FIRE);
		}
		waitFor("the first tutorial box", () -> game.gameState == 9);
	}

	/** A new game with its first tutorial box closed. */
	static void newGameInWorld() {
		newGame();
		press(FIRE);
		waitFor("the world", () -> game.gameState == 20);
	}

	/** Waits, closing the tutorial boxes that open meanwhile. */
	static void waitClosingBoxes(String what, BooleanSupplier condition) {
		waitFor(what, () -> {
			if (game.gameState == 9) {
				press(FIRE);
			}
			return condition.getAsBoolean();
		});
	}

	/** Closes the tutorial boxes that are up, if any. */
	static void closeBoxes() {
		sleep(200);
		while (game.gameState == 9) {
			press(FIRE);
			sleep(200);
		}
	}

	/** Holds the key for three 50 ms frames, then releases it and lets two frames pass. */
	static void press(int key) {
		hold(key, 150);
	}

	static void hold(int key, int ms) {
		game.keyPressed(key);
		sleep(ms);
		game.keyReleased(key);
		sleep(100);
	}

	/** Puts the player's sprite at pixel x, y of the current screen. */
	static void place(int x, int y) {
		ShipwreckedCanvas.playerSprite.x = x << 13;
		ShipwreckedCanvas.playerSprite.y = y << 13;
	}

	/**
	 * Walks onto screen vx,vy through its west door from the screen beside it (its east door for
	 * column 0 and for 8,0, whose west door the tutorial closes), so the game's own screen change
	 * runs: markers, pickups, enemies, home.
	 */
	static void enter(int vx, int vy) {
		boolean fromWest = vx > 8 || vx == 8 && vy > 0;
		TileMap map = ShipwreckedCanvas.mapTiles;
		map.viewX = fromWest ? vx - 8 : vx + 8;
		map.viewY = vy;
		ShipwreckedCanvas.enemyCount = -1;
		java.util.Arrays.fill(map.markers, (byte) 0);
		place(fromWest ? 150 : 4, 66);
		game.keyPressed(fromWest ? RIGHT : LEFT);
		// An enemy next to the door may start a fight on arrival.
		waitFor("screen " + vx + "," + vy, () -> map.viewX == vx || game.gameState != 20);
		game.keyReleased(fromWest ? RIGHT : LEFT);
		sleep(100);
	}

	/** One 30 s tick of the day clock. */
	static void tick() {
		ShipwreckedCanvas.dayTimer = 29950;
		waitFor("a tick", () -> ShipwreckedCanvas.dayTimer < 1000);
	}

	/** The world map's tile at map cell x, y. */
	static int tile(int x, int y) {
		return ShipwreckedCanvas.mapTiles.tiles[y * ShipwreckedCanvas.mapTiles.mapWidth + x];
	}

	static int playerX() {
		return ShipwreckedCanvas.playerSprite.x >> 13;
	}

	static int playerY() {
		return ShipwreckedCanvas.playerSprite.y >> 13;
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + " in state " + (game == null ? -1 : game.gameState), System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	/** Waits for the MIDlet to end: after notifyDestroyed the host shows its own launcher. */
	static void waitForQuit() {
		waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
	}

	/** The records of a store, or null when it does not exist. */
	static byte[] record(String store) throws Exception {
		for (String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
			if (name.equals(store)) {
				RecordStore rs = RecordStore.openRecordStore(store, false);
				try {
					return rs.getNumRecords() == 0 ? new byte[0] : rs.getRecord(1);
				} finally {
					rs.closeRecordStore();
				}
			}
		}
		return null;
	}

	/** A new game, waiting in the in-game menu, where the game's loop leaves the world alone. */
	static ShipwreckedCanvas startInMenu() {
		start();
		newGameInWorld();
		press(SOFT_RIGHT);
		waitFor("the in-game menu", () -> game.gameState == 7);
		return game;
	}

	/**
	 * Runs the main method of firstRun in a second JVM whose stores are kept on disk in a new
	 * folder, then starts the MIDlet here on the same stores.
	 */
	static ShipwreckedCanvas startAfter(Class<?> firstRun) throws Exception {
		File home = Files.createTempDirectory("shipwrecked").toFile();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), firstRun.getName()).inheritIO().start();
		assertEquals("the first run", 0, p.waitFor());
		System.setProperty("user.home", home.getPath());
		return start("file");
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
