/*
 * Hands the platform lifecycle to one ShipwreckedCanvas made at construction: startApp starts it,
 * while pauseApp and destroyApp pause it.
 */
package com.ixtenor.shipwrecked;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	/**
	* Main MIDlet class for the Shipwrecked game
	*/
	static ShipwreckedCanvas engine;

	public GameMIDlet() {
		engine = new ShipwreckedCanvas(this, Display.getDisplay(this));
	}

	public final void pauseApp() {
		engine.pause();
	}

	public final void startApp() {
		engine.start();
	}

	public final void destroyApp(boolean flag) {
		engine.pause();
	}

	/**
	 * Music and engine are halted before notifyDestroyed, after which the platform may end the
	 * MIDlet.
	 */
	public final void quit() {
		ShipwreckedCanvas.musicPlayer.stop();
		destroyApp(false);
		notifyDestroyed();
	}
}
