package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in MicroEmulator's headless host and drives it with key events.
 */
final class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static ShipwreckedCanvas game;

	/** Starts the MIDlet and waits for the main menu. */
	static ShipwreckedCanvas start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "com.ixtenor.shipwrecked.GameMIDlet"});
		waitFor("the MIDlet", () -> GameMIDlet.engine != null);
		game = GameMIDlet.engine;
		waitFor("the main menu", () -> game.gameState == 5);
		return game;
	}

	/** Holds the key for three 50 ms frames, then releases it and lets two frames pass. */
	static void press(int key) {
		game.keyPressed(key);
		sleep(150);
		game.keyReleased(key);
		sleep(100);
	}

	static void hold(int key, int ms) {
		game.keyPressed(key);
		sleep(ms);
		game.keyReleased(key);
		sleep(100);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
