package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import com.fs.arpg.GameMidlet;

/**
 * Boots MicroEmulator's device headless (record stores in memory) and builds the game the way
 * GameMidlet.reinitialize does, without starting the main loop: tests drive screens by hand.
 */
public final class TestSupport {
	private static boolean booted;

	public static GameMidlet start() throws Exception {
		if (!booted) {
			booted = true;
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			Common emulator = (Common) field.get(new Headless());
			List params = new ArrayList();
			params.add("--rms");
			params.add("memory");
			emulator.initParams(params, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		GameMidlet midlet = new GameMidlet();
		Engine.clearStack();
		Game.player = null;
		Game.script = null;
		Game.counters.clear();
		midlet.reinitialize();
		return midlet;
	}

	/** Title entry 0 to the field, as a player starts a new game: the title's steps, then select. */
	public static GameScreen newGame() {
		TownScene title = new TownScene();
		for (int i = 0; i < 5; ++i) {
			title.update();
		}
		title.onKeyPressed(-5);
		return Game.menu;
	}

	/** A game screen and a new game's hero (role1.dat) holding and wearing the starting sword (item 0). */
	public static Hero newHero() {
		Game.menu = new GameScreen();
		SaveManager.getInstance().resetAll();
		Hero hero = new Hero();
		hero.label = "杨小风";
		Game.player = hero;
		hero.loadFromFile("role1.dat");
		hero.resetForNewGame();
		Condition weapon = new Condition((short) 0);
		hero.equippedItems[0] = weapon;
		weapon.activate();
		hero.addItem(weapon);
		hero.recalcStats();
		return hero;
	}

	/** Closes the field's message box the way the player does (select once it is typed out), then lets the script go on. */
	public static void closeMessage() {
		Graphics g = graphics();
		for (int i = 0; i < 8; ++i) {
			Game.menu.messageBox.paint(g);
		}
		Game.menu.messageBox.onKey(-5);
		Game.menu.update();
	}

	/** A graphics context to paint into, the size of the phone's screen. */
	public static Graphics graphics() {
		return Image.createImage(240, 320).getGraphics();
	}
}
