/*
 * Drives the TownScene title screen the way the main loop does, with update, paint and key
 * presses. setUp starts the game, builds a title, calls startGame, registers it with FrameCounter
 * and runs five updates, so every case starts on the title menu. The cases check the menu ring
 * index, the volume panel, the help text, continue on an empty slot, and exit with and without a
 * site link. registered reads FrameCounter's private static screen field by reflection to see
 * which screen the start put in place.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The start and the title screen, driven the way the main loop drives them. */
public class TitleTest {
	private TownScene title;
	private Graphics g;

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
		g = TestSupport.graphics();
		title = new TownScene();
		title.startGame();
		FrameCounter.register(title);
		for (int i = 0; i < 5; ++i) {
			// Four updates keep a scene in its intro and the fifth leaves it, as the first case
			// shows.
			title.update();
		}
	}

	private void paint(int times) {
		for (int i = 0; i < times; ++i) {
			title.paint(g);
		}
	}

	/** The screen the main loop updates, paints and gives keys to. */
	private static Object registered() throws Exception {
		java.lang.reflect.Field f = FrameCounter.class.getDeclaredField("screen");
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void startRunsTheStagedIntroToTheTitle() throws Exception {
		// start registers a TownScene of its own, not the one setUp built.
		TestSupport.start();
		Object registered = registered();
		assertTrue(registered instanceof TownScene);
		assertNotSame(title, registered);
		TownScene start = (TownScene) registered;
		GameScreen before = Game.menu;
		for (int i = 0; i < 4; ++i) {
			start.update();
			assertTrue(start.inIntro);
		}
		start.update();
		assertFalse(start.inIntro);
		// Leaving the intro replaces Game.menu with a new screen that has rightBarImage loaded.
		assertNotSame(before, Game.menu);
		assertNotNull(Game.menu.rightBarImage);
		Image frame = Image.createImage(240, 320);
		start.paint(frame.getGraphics());
		int[] pixel = new int[1];
		// Pixel (2, 2) of a painted frame must be the title's background colour.
		frame.getRGB(pixel, 0, 1, 2, 2, 1, 1);
		assertEquals("the title's background", 0x203050, pixel[0] & 0xffffff);
	}

	@Test
	public void leftAndRightMoveRoundTheRing() {
		// -4 moves index 0 to 1 and two -3 go back through 0 to 5, so the ring has six entries;
		// from 5, key 54 lands on 0.
		title.onKeyPressed(-4);
		assertEquals(1, title.menuState);
		title.onKeyPressed(-3);
		title.onKeyPressed(-3);
		assertEquals(5, title.menuState);
		title.onKeyPressed(54);
		assertEquals(0, title.menuState);
	}

	@Test
	public void volumePanelChangesTheBars() {
		title.onKeyPressed(-4);
		title.onKeyPressed(-4);
		// Two -4 reach index 2, where select opens the volume panel.
		title.onKeyPressed(-5);
		assertTrue(title.showMenu);
		int bars = Settings.getInstance().barCount;
		title.onKeyPressed(-3);
		assertEquals(bars - 1, Settings.getInstance().barCount);
		// After -3 takes one bar off, two -4 leave one bar above the starting count.
		title.onKeyPressed(-4);
		title.onKeyPressed(-4);
		assertEquals(bars + 1, Settings.getInstance().barCount);
		paint(10);
		title.onKeyPressed(-7);
		assertFalse(title.showMenu);
	}

	@Test
	public void helpShowsTheInfoTextAndScrolls() {
		// The info text loaded at start begins with the first four characters of /info.fs.
		assertTrue(new String(Game.infoText).startsWith(GraphicsUtil.readText("/info.fs").substring(0, 4)));
		assertNotNull(Game.infoTail);
		title.menuState = 3;
		title.onKeyPressed(-5);
		paint(10);
		title.onKeyPressed(-2);
		title.onKeyPressed(-2);
		title.onKeyPressed(-1);
		paint(1);
		title.onKeyPressed(-7);
		assertFalse(title.showMenu);
	}

	@Test
	public void continueOnAnEmptySlotSaysSo() {
		title.onKeyPressed(-4);
		title.onKeyPressed(-5);
		paint(10);
		title.onKeyPressed(-2);
		// Index 1, select, one row down and select try to continue; the empty slot gives string
		// 103 in the dialog.
		title.onKeyPressed(-5);
		assertTrue(title.dialog.isActive());
		assertEquals(new String(StringTable.getInstance().getString((short) 103)), new String(title.dialog.text));
	}

	@Test
	public void exitWithoutALinkEndsTheProgram() {
		Game.siteUrl = null;
		title.menuState = 5;
		// Without a site URL, exit at index 5 ends the program at once.
		title.onKeyPressed(-5);
		assertFalse(Game.world.active);
	}

	@Test
	public void exitWithALinkAsksFirst() {
		Game.siteUrl = "http://127.0.0.1/";
		Game.siteName = "example";
		title.menuState = 5;
		title.onKeyPressed(-5);
		// With a site URL, exit goes to state 10 and keeps running until the soft key answers.
		assertEquals(10, title.menuState);
		assertTrue(Game.world.active);
		title.onKeyPressed(-7);
		assertFalse(Game.world.active);
	}
}
