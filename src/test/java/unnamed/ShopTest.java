/*
 * Covers the gold shop run by shop_gold.dat, the item store and SMS shop held in Game.textBank,
 * and the purchase prompts of the story gate, level cap, revive, spirit and puzzle skip. The Cost
 * in Game.costs answers every charge with a failure result, so purchases grant nothing;
 * payEverything installs a Cost subclass that answers result 0, after which they grant their
 * rewards. setUp keeps the original Cost, and tearDown puts it back, clears the static purchase
 * flags and calls saveState on the shop. Message boxes are painted several times before a key so
 * their text is fully typed out.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cost.Cost;

/** The gold shop, the SMS shop through the billing stand-in, and the purchase prompts. */
public class ShopTest {
	/**
	 * Name of the counter where a purchase's outcome lands: 0 unpaid, 1 after a paid story gate.
	 */
	private static final String RESULT = "\u8d2d\u4e70\u7ed3\u679c";
	private Graphics g;
	private Hero hero;
	private Difficulty shop;
	/**
	 * The Cost present after setUp's loadRecords, put back in tearDown.
	 */
	private Cost unpaid;

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
		g = TestSupport.graphics();
		Game.menu = new GameScreen();
		Game.menu.rightBarImage = ImageBank.getInstance().loadImage((short) 199);
		Game.menu.paused = true;
		Game.loadRecords();
		unpaid = Game.costs;
		shop = Game.textBank;
		Game.player = hero = new Hero();
		// Level 10 and no gold, so each gold purchase depends on the money a case sets.
		hero.life = hero.maxLife = 1000;
		hero.level = 10;
		hero.money = 0;
	}

	@After
	public void tearDown() {
		Game.costs = unpaid;
		Difficulty.storyUnlocked = false;
		Difficulty.noLevelLimit = false;
		GameScreen.isPaused = false;
		Game.textBank.saveState();
	}

	/** The stand-in answering paid: only this test code does this. */
	private void payEverything() {
		// Overrides cost to report result 0 at once, where the base class reports 1, and gives a
		// Connection whose close does nothing instead of null.
		Game.costs = new Cost() {
			public void cost(int count, int sendCount, int entry, int totalSent, int sendLimit, String code, String address) {
				listener.remindResult(0, "");
			}

			public Connection getConnection() {
				return new Connection() {
					public void close() {
					}
				};
			}
		};
		// Records are loaded again after the swap, in the same order setUp uses.
		Game.loadRecords();
	}

	private GameState talk(String script) {
		GameState s = new GameState(script);
		Game.script = s;
		// One update runs the script installed in Game.script up to its first stop.
		Game.menu.update();
		return s;
	}

	/** Answers the field's message box: a plain box closes; a choice answers yes, or no after moving down. */
	private void answer(boolean yes) {
		// Eight paints type the box out; keys sent before that are not relied on.
		for (int i = 0; i < 8; ++i) {
			Game.menu.paint(g);
		}
		if (!yes) {
			Game.menu.messageBox.onKey(-2);
		}
		Game.menu.messageBox.onKey(-5);
		Game.menu.update();
	}

	/** In the SMS shop's detail panel: the send prompt, then send, the soft key routed and ticked as the phone does. */
	private void send() {
		// The first soft key opens the send prompt and the second sends; the last paint shows the
		// result.
		for (int i = 0; i < 2; ++i) {
			shop.paint(g);
			Game.menu.onKeyPressed(-6);
			Game.menu.update();
		}
		shop.paint(g);
	}

	private String text(int id) {
		return new String(StringTable.getInstance().getString((short) id));
	}

	private int count(int itemId) {
		Condition c = hero.getItem((short) itemId);
		// getItem gives null when the hero holds none of the item, counted as 0.
		return c == null ? 0 : c.count;
	}

	@Test
	public void goldShopSellsForGoldAndRefusesWithoutEnough() {
		// 120 gold buys row 1 (item 17) for 50, leaving 70; two rows down, item 19 is refused at
		// 70 gold.
		hero.money = 120;
		GameState script = talk("shop_gold.dat");
		assertTrue(Game.menu.menuOpen);
		Game.menu.paintMenuOverlay(g);
		Game.menu.handleOverlayKey(-5);
		assertEquals(70, hero.money);
		assertEquals(1, count(17));
		Game.menu.handleOverlayKey(-2);
		Game.menu.handleOverlayKey(-2);
		Game.menu.handleOverlayKey(-5);
		assertEquals(70, hero.money);
		assertEquals(0, count(19));
		Game.menu.paintMenuOverlay(g);
		Game.menu.handleOverlayKey(-7);
		assertFalse(Game.menu.menuOpen);
		Game.menu.update();
		// After the soft key closes the menu, one update lets shop_gold.dat run to its end.
		assertTrue(script.reachedEnd());
	}

	@Test
	public void goldShopSellsTheMarkedPackInOneGo() {
		hero.money = 1000;
		talk("shop_gold.dat");
		for (int i = 0; i < 4; ++i) {
			Game.menu.handleOverlayKey(-2);
		}
		Game.menu.handleOverlayKey(-5);
		// Four rows down is a pack of five item 17 for 220: 1000 becomes 780.
		assertEquals(780, hero.money);
		assertEquals(5, count(17));
	}

	/** A key to the item list the SMS shop opened, pressed and polled as a field tick does. */
	private void listKey(int... keys) {
		for (int i = 0; i < keys.length; ++i) {
			Game.menu.onKeyPressed(keys[i]);
			Game.menu.updateItems();
			Game.menu.onKeyReleased(keys[i]);
		}
	}

	@Test
	public void itemStoreSellsForGoldAndAPermanentItemTakesEffectAtOnce() {
		hero.money = 1500;
		hero.recalcStats();
		int attack = hero.tileY;
		shop.show();
		listKey(-5);
		assertTrue(ActionMenu.active);
		assertEquals("opening the store buys nothing", 1500, hero.money);
		// Seven rows down and select buy a 500 gold row: 1500 becomes 1000, tileY rises by 5, and
		// no item 32 stays in the bag.
		listKey(-2, -2, -2, -2, -2, -2, -2, -5);
		assertEquals(1000, hero.money);
		assertEquals("力量灵石 adds 5 attack for good", attack + 5, hero.tileY);
		assertEquals(0, count(32));
		// One row up and two selects buy item 125 for the last 1000 gold; the second select is
		// refused.
		listKey(-1, -5, -5);
		assertEquals(0, hero.money);
		assertEquals("a second one is refused for lack of gold", 1, count(125));
	}

	@Test
	public void smsShopShowsItsRowsAndTheDetailAndAnUnpaidSendGrantsNothing() {
		shop.show();
		shop.paint(g);
		for (int i = 0; i < 5; ++i) {
			// Five rows down, select opens the sixth row's detail, whose text is checked before
			// sending.
			shop.handleKey(-2);
		}
		shop.handleKey(-5);
		assertTrue(shop.choosing);
		assertTrue(new String(shop.currentText).startsWith("\u795e\u6c34\u5341\u74f6"));
		send();
		assertFalse(shop.choosing);
		assertTrue(shop.showingCost);
		// An unpaid send shows string 102 and gives no item 127; select then the soft key close
		// the shop.
		assertEquals(text(102), new String(shop.costText));
		assertEquals(0, count(127));
		shop.handleKey(-5);
		shop.handleKey(-7);
		assertFalse(shop.isActive());
	}

	@Test
	public void treasureRowOpensItsMenuOverTheShop() {
		// With a treasure count of 2, the eighth row opens Game.menu's overlay over the shop, and
		// the soft key closes the overlay while the shop stays active.
		Game.menu.treasureCount = 2;
		shop.show();
		for (int i = 0; i < 7; ++i) {
			shop.handleKey(-2);
		}
		shop.handleKey(-5);
		assertTrue(Game.menu.menuOpen);
		shop.paint(g);
		shop.handleKey(-7);
		assertFalse(Game.menu.menuOpen);
		assertTrue(shop.isActive());
	}

	@Test
	public void storyGateDeclinedKeepsTheCounterAtZeroAndTakesTheUnpaidBranch() {
		GameState script = talk("shop_story.dat");
		// The first yes leads to a style 20 choice; answering no keeps the counter at 0, opens no
		// shop and shows the unpaid branch's text.
		answer(true);
		assertEquals(20, Game.menu.messageBox.style);
		answer(false);
		assertEquals(0, Game.getCounter(RESULT));
		assertFalse(shop.isActive());
		assertTrue(new String(Game.menu.messageBox.text).indexOf("\u6ca1\u6709\u5f00\u542f") >= 0);
		answer(true);
		assertTrue(script.reachedEnd());
	}

	@Test
	public void storyGateBoughtUnpaidFailsAndTakesTheUnpaidBranch() {
		talk("shop_story.dat");
		answer(true);
		// A second yes opens the SMS shop on kind 0; the unpaid send closes it, and one update
		// lets the script take the unpaid branch.
		answer(true);
		assertTrue(shop.choosing);
		assertEquals(0, shop.smsKind);
		send();
		assertFalse(shop.isActive());
		Game.menu.update();
		assertEquals(0, Game.getCounter(RESULT));
		assertFalse(Difficulty.storyUnlocked);
		assertTrue(new String(Game.menu.messageBox.text).indexOf("\u6ca1\u6709\u5f00\u542f") >= 0);
	}

	@Test
	public void storyGatePaidGrantsItsRewardOnceAndOpensTheWay() {
		payEverything();
		talk("shop_story.dat");
		answer(true);
		answer(true);
		send();
		// Paid: the gate opens, the counter becomes 1, and the reward is 20000 gold (from 0) with
		// three of item 19.
		assertTrue(Difficulty.storyUnlocked);
		assertEquals(1, Game.getCounter(RESULT));
		assertEquals(20000, hero.money);
		assertEquals(3, count(19));
		shop.handleKey(-5);
		answer(true);
		assertEquals(1, Game.getCounter("\u5168\u90e8\u5267\u60c5"));
		answer(true);
		// Owned now: the gate answers at once, and nothing is charged or given twice.
		talk("shop_story.dat");
		answer(true);
		assertFalse(shop.isActive());
		assertEquals(20000, hero.money);
		assertEquals(3, count(19));
		assertEquals(1, Game.getCounter(RESULT));
	}

	@Test
	public void levelCapHoldsAtFortyUnpaid() {
		// At level 39 the level cap asks first with a style 13 box; answering yes opens kind 11,
		// and an unpaid send leaves noLevelLimit false.
		hero.level = 39;
		shop.openItem(2);
		assertFalse(shop.choosing);
		assertEquals(13, Game.menu.messageBox.style);
		answer(true);
		assertTrue(shop.choosing);
		assertEquals(11, shop.smsKind);
		send();
		assertFalse(Difficulty.noLevelLimit);
		assertEquals(text(102), new String(shop.costText));
	}

	/** Loses the boss fight and answers yes to the revive prompt, which opens the revive product. */
	private void offerRevive() {
		// With 1 life the air battle is lost; up to 3000 frames are rendered until the style 109
		// box appears, then eight more type it out before select opens kind 3.
		hero.life = 1;
		Game.menu.startAirBattle();
		for (int i = 0; i < 3000 && !Game.menu.messageBox.isActive(); ++i) {
			Engine.top().render(g);
		}
		assertEquals(109, Game.menu.messageBox.style);
		for (int i = 0; i < 8; ++i) {
			Engine.top().render(g);
		}
		Engine.top().update(-5);
		assertTrue(shop.choosing);
		assertEquals(3, shop.smsKind);
	}

	@Test
	public void reviveOfferedAfterALostFightFailsUnpaidAndEndsTheGame() {
		offerRevive();
		// Two soft key presses send unpaid: the engine stack empties and the hero stays dead.
		Engine.top().update(-6);
		Engine.top().update(-6);
		assertNull(Engine.top());
		assertFalse(shop.isActive());
		assertTrue(hero.life <= 0);
	}

	@Test
	public void reviveCancelledShowsTheEpitaphOnePhraseALine() {
		offerRevive();
		Engine.top().update(-7);
		String epitaph = new String(Game.menu.messageBox.text);
		// Cancelling shows the epitaph with its phrases joined by '&' and no '|' left in the text.
		assertTrue(epitaph.startsWith("\u4e00\u4ee3\u82f1\u6770&\u9b42\u98de\u4e5d\u5929&"));
		assertEquals(-1, epitaph.indexOf('|'));
	}

	@Test
	public void spiritPromptOffersTheStoneAndFailsUnpaid() {
		// Equips item 120 with 5 spirit in slot 2 and raises the style 114 prompt by hand; yes
		// opens kind 8, and unpaid leaves spirit and both pause flags unchanged.
		Condition treasure = hero.equippedItems[2] = new Condition(Game.getItem((short) 120));
		treasure.spirit = 5;
		Game.menu.messageBox.style = 114;
		Game.menu.messageBox.showChoice("\u6cd5\u5b9d\u7075\u6c14\u4e0d\u8db3,\u662f\u5426\u8d2d\u4e70\u65e0\u9650\u7075\u6c14\uff1f".toCharArray());
		answer(true);
		assertEquals(8, shop.smsKind);
		send();
		assertFalse(GameScreen.isPaused);
		assertFalse(treasure.paused);
		assertEquals(5, treasure.spirit);
	}

	@Test
	public void spiritStonePaidFillsTheTreasureAndStopsItsDrain() {
		payEverything();
		Condition treasure = hero.equippedItems[2] = new Condition(Game.getItem((short) 120));
		treasure.spirit = 5;
		hero.maxInnerPower = 300;
		// Opened straight at kind 8 and paid: spirit becomes 400, inner power fills to the 300
		// maximum, both pause flags are set, and string 101 is shown.
		shop.openItem(8);
		send();
		assertTrue(GameScreen.isPaused);
		assertTrue(treasure.paused);
		assertEquals(400, treasure.spirit);
		assertEquals(300, hero.innerPower);
		assertEquals(text(101), new String(shop.costText));
	}

	@Test
	public void goldPromptOfThePuzzleSkipOffersGoldAndFailsUnpaid() {
		// Sets the puzzle's counter to 1 before starting, so the prompt sequence below is the one
		// that comes up.
		Game.setCounter("\u63a5\u6c34\u7ba1\u6559\u5b66", 1);
		hero.money = 10;
		Game.menu.startPipePuzzle(2);
		for (int i = 0; i < 15; ++i) {
			Engine.top().render(g);
		}
		Engine.top().update(-6);
		for (int i = 0; i < 8; ++i) {
			Engine.top().render(g);
		}
		Engine.top().update(-5);
		for (int i = 0; i < 8; ++i) {
			Engine.top().render(g);
		}
		Engine.top().update(-5);
		assertEquals(1, shop.smsKind);
		assertTrue(shop.multiChoice);
		// Kind 1 is a multiple choice; one row down moves to item 18, and the unpaid send leaves
		// the 10 gold and returns to a ScreenView.
		Engine.top().update(-2);
		assertEquals(18, shop.currentItem);
		Engine.top().update(-6);
		Engine.top().update(-6);
		assertEquals(10, hero.money);
		assertEquals(text(102), new String(shop.costText));
		assertTrue(Engine.top() instanceof ScreenView);
	}
}
