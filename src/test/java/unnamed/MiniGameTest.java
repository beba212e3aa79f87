/*
 * Runs the shop talkers' scripts and the mini-game screens they open, with the field paused so
 * only scripts and Engine's screens move. talk() installs a GameState as Game.script, and one menu
 * update runs it to its first pause. The mini-game then sits on top of Engine's screen stack, and
 * render and press drive it until it pops and Engine.top() is null. Results come back through the
 * PASSED and TUTORIAL counters and the hero's money. A further Game.menu.update lets the script
 * resume and pay.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** The mini-games: pipe puzzle, air battle, wheel and treasure, opened by the shop area's talkers. */
public class MiniGameTest {
	/**
	 * Counter names that the scripts and mini-games set; tests preset them with Game.setCounter
	 * and read them with getCounter.
	 */
	private static final String PASSED = "\u6e38\u620f\u901a\u8fc7";
	private static final String TUTORIAL = "\u63a5\u6c34\u7ba1\u6559\u5b66";
	private Graphics g;
	private Hero hero;

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
		g = TestSupport.graphics();
		// A new GameScreen for each test keeps per-screen state such as treasureCount from
		// carrying over.
		Game.menu = new GameScreen();
		Game.menu.rightBarImage = ImageBank.getInstance().loadImage((short) 199);
		// The field stands still: only the scripts and the mini-games run.
		Game.menu.paused = true;
		Game.player = hero = new Hero();
		// Life is set high so ordinary fights cannot end in a loss; defense 60 is the level the
		// air battle accepts, and 59 is refused below.
		hero.life = hero.maxLife = 100000;
		hero.tileY = 300;
		hero.defense = 60;
		hero.money = 0;
	}

	private void render(int times) {
		// Rendering stops as soon as the stack empties, so the counts are upper bounds and the
		// tests can ask for more frames than needed.
		for (int i = 0; i < times && Engine.top() != null; ++i) {
			Engine.top().render(g);
		}
	}

	/**
	 * Each key goes to the top screen's update, followed by eight frames.
	 */
	private void press(int... keys) {
		for (int i = 0; i < keys.length; ++i) {
			Engine.top().update(keys[i]);
			render(8);
		}
	}

	/** Runs a talker's script the way talking to it does, up to its first pause. */
	private GameState talk(String script) {
		GameState s = new GameState(script);
		Game.script = s;
		Game.menu.update();
		return s;
	}

	@Test
	public void pipePuzzleRunsItsTutorialTheFirstTimeAndWinsAtTheGoal() {
		// TUTORIAL is still 0, so the tutorial runs; once the puzzle is won, the next update lets
		// the script pay 500.
		talk("shop_pipe.dat");
		assertTrue(Engine.top() instanceof ScreenView);
		assertTrue(Game.menu.running);
		render(15);
		// The tutorial's steps: read, select, move cell 0, read, then cells 3 and 6.
		press(-5, -5, -5, -5, -2, -5, -2, -5);
		render(15);
		assertNull(Engine.top());
		assertFalse(Game.menu.running);
		assertEquals(1, Game.getCounter(PASSED));
		assertEquals(1, Game.getCounter(TUTORIAL));
		Game.menu.update();
		assertEquals(500, hero.money);
	}

	@Test
	public void pipePuzzleLostWhenTheMovesRunOut() {
		// Presetting TUTORIAL to 1 skips the tutorial, so five keys use up the moves.
		Game.setCounter(TUTORIAL, 1);
		GameState script = talk("shop_pipe.dat");
		render(15);
		press(-5, -4, -5, -3, -5);
		assertNull(Engine.top());
		assertEquals(0, Game.getCounter(PASSED));
		Game.menu.update();
		assertTrue(Game.menu.messageBox.isActive());
		TestSupport.closeMessage();
		assertTrue(script.reachedEnd());
		assertEquals(0, hero.money);
	}

	@Test
	public void pipePuzzleSkipCosts5000GoldAndIsRefusedWithoutIt() {
		Game.setCounter(TUTORIAL, 1);
		hero.money = 100;
		talk("shop_pipe.dat");
		render(15);
		// -6 then -5 asks to skip; at 100 gold it is refused with a style-8 message, and -2 then
		// -5 dismisses it.
		press(-6, -5);
		assertEquals(100, hero.money);
		assertTrue(Engine.top() instanceof ScreenView);
		assertTrue(Game.menu.messageBox.isActive());
		assertEquals(8, Game.menu.messageBox.style);
		press(-2, -5);
		assertFalse(Game.menu.messageBox.isActive());
		hero.money = 6000;
		// With 6000 gold the skip pays 5000, leaving 1000, and counts as a pass.
		press(-6, -5);
		assertNull(Engine.top());
		assertEquals(1000, hero.money);
		assertEquals(1, Game.getCounter(PASSED));
	}

	@Test
	public void airBattleKillRoundIsWonAndTheScriptResumes() {
		talk("shop_fight.dat");
		TestSupport.closeMessage();
		assertTrue(Engine.top() instanceof ScreenView);
		press(-3);
		// After -3 picks the round, reset(-3) starts it; up to 3000 frames are allowed, and the
		// win pays 800 and sets the counter that opens the boss.
		Engine.top().reset(-3);
		render(3000);
		assertNull(Engine.top());
		assertEquals(1, Game.getCounter(PASSED));
		Game.menu.update();
		assertEquals(800, hero.money);
		assertEquals("the boss is open", 1, Game.getCounter("\u7a7a\u6218\u80dc\u5229"));
	}

	@Test
	public void theAirBattleWaitsForAttackAndDefenseAndTheBossForTheAirBattleWon() {
		// Defense 59 gets a refusal message and no screen; the boss is refused too until the air
		// battle is won.
		hero.defense = 59;
		talk("shop_fight.dat");
		assertNull(Engine.top());
		assertTrue(new String(Game.menu.messageBox.text).startsWith("\u98de\u884c\u5e08"));
		TestSupport.closeMessage();
		hero.defense = 60;
		talk("shop_boss.dat");
		TestSupport.closeMessage();
		assertNull(Engine.top());
		talk("shop_fight.dat");
		TestSupport.closeMessage();
		assertTrue(Engine.top() instanceof ScreenView);
		// Engine's stack is reached through the class, so it is cleared here rather than left to
		// the next test.
		Engine.clearStack();
	}

	@Test
	public void bossFightIsWonWithAStrongEnoughAttack() {
		Game.setCounter("\u7a7a\u6218\u80dc\u5229", 1);
		// The air-battle counter is preset so the boss opens at once, and a huge tileY lets the
		// fight be won within 2000 frames.
		hero.tileY = 1000000;
		talk("shop_boss.dat");
		TestSupport.closeMessage();
		assertTrue(Engine.top() instanceof ScreenView);
		assertFalse(Game.menu.battleArmed);
		render(2000);
		assertNull(Engine.top());
		assertEquals(1, Game.getCounter(PASSED));
	}

	@Test
	public void bossFightIsLostWhenTheShipFalls() {
		Game.setCounter("\u7a7a\u6218\u80dc\u5229", 1);
		hero.life = 1;
		talk("shop_boss.dat");
		TestSupport.closeMessage();
		render(3000);
		assertTrue(Engine.top() instanceof ScreenView);
		assertTrue(Game.menu.messageBox.isActive());
		assertEquals(109, Game.menu.messageBox.style);
		// The loss opens the style-109 box; -2 then -5 declines it, which leaves the battle and
		// shows the next message.
		Game.menu.messageBox.onKey(-2);
		Game.menu.messageBox.onKey(-5);
		assertNull("declining the revive leaves the battle for the epitaph", Engine.top());
		assertTrue(Game.menu.messageBox.isActive());
	}

	@Test
	public void wheelOpensFromTheShopSpinsAndGoesBackToTheMap() {
		Game.textBank.show();
		// -1 then -5 picks the wheel from the text bank; returnToMap stays set while the wheel is
		// up and is cleared when -7 leaves it.
		Game.textBank.handleKey(-1);
		Game.textBank.handleKey(-5);
		assertTrue(Engine.top() instanceof ScreenView);
		assertTrue(Game.menu.returnToMap);
		assertFalse(Game.textBank.isActive());
		render(2);
		Engine.top().update(-5);
		render(40);
		Engine.top().update(-7);
		assertNull(Engine.top());
		assertFalse(Game.menu.returnToMap);
		assertFalse(Game.textBank.isActive());
	}

	@Test
	public void wheelStopsOnTheSectorUnderThePointerAndGivesItsPrize() {
		WheelScreen wheel = new WheelScreen(-1);
		// At speed 1 a single paint stops the wheel: angle 359 lands on the 300-gold sector and
		// angle 44 on item 17.
		wheel.angle = 359;
		wheel.speed = 1;
		wheel.paint(g);
		assertEquals(300, hero.money);
		assertEquals("\u83b7\u5f97300\u91d1\u94b1", new String(wheel.resultText));
		wheel.angle = 44;
		wheel.speed = 1;
		wheel.paint(g);
		assertEquals(1, hero.getItem((short) 17).count);
	}

	/** Plays the treasure lock on top: waits for the marker to reach the gap, then selects. */
	private void openLock() {
		TreasureScreen lock = (TreasureScreen) Engine.top();
		// Frames run until the marker lies between gapStart and gapStart plus gapWidth, both ends
		// included; only then is -5 pressed.
		while (lock.marker < lock.gapStart || lock.marker > lock.gapStart + lock.gapWidth) {
			lock.render(g);
		}
		press(-5);
		render(12);
	}

	@Test
	public void treasureOpensFreeFiveTimesAndPaysGold() {
		for (int i = 0; i < 5; ++i) {
			talk("shop_treasure.dat");
			assertTrue(Engine.top() instanceof TreasureScreen);
			openLock();
			assertNull(Engine.top());
			assertEquals(1, Game.getCounter(PASSED));
			Game.menu.update();
			TestSupport.closeMessage();
		}
		// Each of the five free openings pays 1000, for 5000 in all.
		assertEquals(5000, hero.money);
		assertEquals(5, Game.menu.treasureCount);
		// The sixth asks 2000 + 500 x chapter.
		Game.setCounter("\u7ae0\u8282", 2);
		talk("shop_treasure.dat");
		assertNull(Engine.top());
		assertEquals(110, Game.menu.messageBox.style);
		assertTrue(new String(Game.menu.messageBox.text).indexOf("3000") >= 0);
		TestSupport.closeMessage();
		assertTrue(Engine.top() instanceof TreasureScreen);
		assertEquals(2000, hero.money);
		assertEquals(6, Game.menu.treasureCount);
	}

	@Test
	public void treasureRefusedWithoutEnoughGold() {
		Game.menu.treasureCount = 5;
		// 1999 is one short of the 2000 base price, so the opening is refused and the money is
		// untouched.
		hero.money = 1999;
		GameState script = talk("shop_treasure.dat");
		TestSupport.closeMessage();
		assertNull(Engine.top());
		assertEquals(1999, hero.money);
		assertTrue(Game.menu.messageBox.isActive());
		TestSupport.closeMessage();
		TestSupport.closeMessage();
		assertTrue(script.reachedEnd());
		assertEquals(0, Game.getCounter(PASSED));
	}

	@Test
	public void treasureLockFailsWhenTheTriesRunOut() {
		talk("shop_treasure.dat");
		TreasureScreen lock = (TreasureScreen) Engine.top();
		// Moving the gap to 150 with the marker at 0 makes all three presses miss, which uses up
		// the tries.
		lock.gapStart = 150;
		lock.marker = 0;
		press(-5, -5, -5);
		render(12);
		assertNull(Engine.top());
		assertEquals(0, Game.getCounter(PASSED));
	}
}
