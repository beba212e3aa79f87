package com.fs.arpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Difficulty;
import unnamed.FrameCounter;
import unnamed.Game;
import unnamed.GameState;
import unnamed.TownScene;

/**
 * The MIDlet. It builds the game and starts it by reinitialize and resume, the two calls the
 * start-up logo wrapper in GameState ends with; that wrapper needs a resource this build does
 * not have, so it is not the way in. The application properties Site-Name and Site-URL name the
 * site that the title's exit entry offers to open.
 */
public class GameMidlet extends MIDlet {
	private boolean started;

	protected void startApp() {
		if (!started) {
			started = true;
			reinitialize();
		}
		resume();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (Game.world != null) {
			Game.world.active = false;
		}
	}

	public void reinitialize() {
		Game.midlet = this;
		Game.display = Display.getDisplay(this);
		Game.siteName = getAppProperty("Site-Name");
		Game.siteUrl = getAppProperty("Site-URL");
		Game.world = new FrameCounter();
		Game.textBank = new Difficulty();
		Game.textBank.loadResources();
		Game.loadItems();
		Game.loadInfo();
		GameState.ensureArchive();
		TownScene title = new TownScene();
		title.startGame();
		FrameCounter.register(title);
	}

	public void resume() {
		Game.display.setCurrent(Game.world);
		Game.world.startLoop();
	}
}
