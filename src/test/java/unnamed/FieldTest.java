/*
 * Plays a freshly started game through GameScreen's frame loop and key events and checks the
 * field's behaviour: walking, walls, talking with a choice, a map event's cut-scene, a chest,
 * village talkers, a scrolling tale and a battle zone. setUp runs five frames and dismisses the
 * opening message box, so each test starts on the open map. Each frame is one update followed by
 * one paint, driven by tick. The helpers closeBox, hold and talkTo wrap key presses in those
 * frames. The results are read from static game state: Game.player, Game.script and the counters.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** A new game: the story script, walking, talking, a map event, a chest and the village's scenes. */
public class FieldTest {
	private GameScreen screen;

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
		screen = TestSupport.newGame();
		// The new game opens with a message, which closeBox dismisses so the tests begin with no
		// box up.
		tick(5);
		closeBox();
	}

	/**
	 * Each frame pairs an update with a paint, so state that paint changes also advances as it
	 * would on a device.
	 */
	private void tick(int n) {
		for (int i = 0; i < n; ++i) {
			screen.update();
			screen.paint(TestSupport.graphics());
		}
	}

	private void closeBox() {
		// Eight frames before the key and ten after give the box frames to settle on both sides of
		// the -5 press and release; the tests' frame counts assume these numbers.
		tick(8);
		screen.onKeyPressed(-5);
		screen.onKeyReleased(-5);
		tick(10);
	}

	private void hold(int key, int ticks) {
		screen.onKeyPressed(key);
		tick(ticks);
		// The release is followed by one more frame so an update sees the key already up.
		screen.onKeyReleased(key);
		tick(1);
	}

	@Test
	public void newGamePlacesTheHeroOnTheMap() {
		assertNotNull(Game.player);
		assertEquals(88, Game.player.x);
		assertEquals(300, Game.player.y);
		assertNotNull(GameField.getInstance().findUnit("村长"));
	}

	@Test
	public void walkingMovesTheHeroAndAWallStopsHim() {
		int y = Game.player.y;
		hold(-4, 4);
		assertTrue(Game.player.x > 88);
		// Forty frames of -2 would carry him well past 368 if nothing stopped him, so staying
		// below it shows the wall held.
		hold(-2, 40);
		assertTrue("the bottom wall stops him", Game.player.y < 368);
		assertTrue(Game.player.y > y);
	}

	@Test
	public void talkingRunsTheChoiceAndItsAnswerChangesWhatFollows() {
		// Standing at 88,214 facing direction 0 puts the hero before the talker, so -5 starts the
		// talk rather than doing nothing.
		Game.player.setPosition(88, 214);
		Game.player.direction = 0;
		screen.onKeyPressed(-5);
		screen.onKeyReleased(-5);
		assertTrue(screen.talking);
		tick(2);
		closeBox();
		// State 4 is the choice this talk opens; -2 then moves to the other answer and -5 picks
		// it.
		assertEquals(4, screen.messageBox.state);
		screen.onKeyPressed(-2);
		tick(1);
		screen.onKeyPressed(-5);
		tick(2);
		assertEquals(1, Game.getCounter("村长的请求"));
		assertTrue(new String(screen.messageBox.text).startsWith("村长：唉"));
		closeBox();
		assertNull(Game.script);
	}

	@Test
	public void steppingOnTheEventTileRunsItsCutscene() {
		// From 88,190, six frames of -1 walk him onto the event tile.
		Game.player.setPosition(88, 190);
		hold(-1, 6);
		assertNotNull(Game.script);
		assertTrue("the bars close in", screen.cutscene);
		assertTrue(Game.script.waiting);
		assertFalse(screen.messageBox.isActive());
		// Position and camera are recorded so the test can check the hero holds still and the view
		// returns exactly.
		int y = Game.player.y;
		int viewX = screen.cameraX;
		int viewY = screen.cameraY;
		tick(40);
		assertEquals("the hero stands still through the cut-scene", y, Game.player.y);
		assertTrue("the view pans east", screen.cameraX > viewX);
		assertTrue("then the message shows", screen.messageBox.isActive());
		assertTrue(screen.cutscene);
		closeBox();
		// Sixty frames give the camera time to pan back and the script time to end.
		tick(60);
		assertEquals("the view comes back to the hero", viewX, screen.cameraX);
		assertEquals(viewY, screen.cameraY);
		assertNull(Game.script);
		assertFalse(screen.cutscene);
	}

	@Test
	public void openingTheChestRunsItsScript() {
		int money = Game.player.money;
		Game.player.setPosition(56, 255);
		Game.player.direction = 0;
		screen.onKeyPressed(-5);
		screen.onKeyReleased(-5);
		assertTrue(screen.inDialog);
		tick(2);
		closeBox();
		tick(2);
		closeBox();
		assertEquals(money + 500, Game.player.money);
	}

	/**
	 * Places the hero facing direction 0, talks with -5, then runs two frames so the script's
	 * first message is up.
	 */
	private void talkTo(int x, int y) {
		Game.player.setPosition(x, y);
		Game.player.direction = 0;
		screen.onKeyPressed(-5);
		screen.onKeyReleased(-5);
		tick(2);
	}

	private boolean says(String start) {
		return new String(screen.messageBox.text).startsWith(start);
	}

	@Test
	public void aniuTalksToAHeroByHisAttack() {
		talkTo(128, 304);
		assertTrue(says("阿牛：攻击力不到40"));
		closeBox();
		// Setting tileY to 40 takes the talk past its below-40 branch, so the same talker answers
		// with its other line.
		Game.player.tileY = 40;
		talkTo(128, 304);
		assertTrue(says("阿牛：好厉害"));
	}

	@Test
	public void aniuLeadsTheHeroToTheStorytellerAndTalksOnArrival() {
		// With tileY at 50 the talker walks ahead; after forty frames he stands at 120,216 and the
		// hero has followed to the same row.
		Game.player.tileY = 50;
		talkTo(128, 304);
		closeBox();
		FieldMonster aniu = GameField.getInstance().findUnit("阿牛");
		assertTrue(aniu.y < 288);
		tick(40);
		assertEquals(120, aniu.x);
		assertEquals(216, aniu.y);
		assertEquals(216, Game.player.y);
		assertTrue(says("阿牛：到了"));
	}

	@Test
	public void theTaleRisesWithItsNamesInColourThenTheScriptGoesOn() {
		talkTo(136, 208);
		tick(110);
		assertTrue(screen.scrollActive);
		// The screen is painted into a 240x320 off-screen image so its pixels can be read; alpha
		// is masked off and any pixel of exactly 0xFF4040 counts as red.
		Image image = Image.createImage(240, 320);
		screen.paint(image.getGraphics());
		int[] pixels = new int[240 * 320];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		boolean red = false;
		for (int p : pixels) {
			red |= (p & 0xFFFFFF) == 0xFF4040;
		}
		assertTrue("妖王 in red", red);
		// Another 120 frames end the scroll, and the script then resumes with the storyteller's
		// line.
		tick(120);
		assertFalse(screen.scrollActive);
		assertTrue(says("说书人："));
	}

	@Test
	public void theBattleZoneMakesTheHeroLeap() {
		Game.player.setPosition(136, 264);
		screen.onKeyPressed(-4);
		tick(3);
		screen.onKeyReleased(-4);
		int top = Game.player.y;
		// Over eight frames the lowest y reached is kept, so the brief rise is caught even though
		// he lands back at 264.
		for (int i = 0; i < 8; ++i) {
			tick(1);
			top = Math.min(top, Game.player.y);
		}
		assertTrue("he rose", top < 264);
		assertEquals(264, Game.player.y);
		assertTrue(Game.player.x >= 144 + 48);
		assertEquals(2, Game.player.state);
	}
}
