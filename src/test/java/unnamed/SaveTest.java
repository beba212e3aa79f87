/*
 * Saves through SaveManager into the in-memory record store arpg3.fs, then checks the slot texts,
 * a full reload into a new GameScreen, and when saving is allowed. setUp loads the records, builds
 * a hero, opens the field for map1.dat and places the hero. tearDown deletes the store and empties
 * Game.records and Game.locationTexts, because these are static and would carry over to the next
 * case. Difficulty.canSaveAnywhere is static too, so it is set to false at setup.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Saving into a slot of arpg3.fs and continuing from it. */
public class SaveTest {
	private GameScreen screen;
	private Hero hero;

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
		Game.loadRecords();
		hero = TestSupport.newHero();
		screen = Game.menu;
		screen.openField();
		Game.inventory = new Inventory("map1.dat");
		// The Inventory for map1.dat is set before placeHero runs.
		screen.placeHero();
		Difficulty.canSaveAnywhere = false;
	}

	@After
	public void tearDown() throws Exception {
		javax.microedition.rms.RecordStore.deleteRecordStore("arpg3.fs");
		java.util.Arrays.fill(Game.records, null);
		java.util.Arrays.fill(Game.locationTexts, null);
	}

	@Test
	public void aSavedSlotShowsPlaceLevelAndGold() {
		hero.level = 5;
		hero.money = 1234;
		assertTrue(SaveManager.getInstance().save(1));
		// Saving to slot 1 writes entries 2 and 3: the place line and the level and gold line (5
		// and 1234 here).
		assertEquals("地点:" + Game.inventory.placeName, new String(Game.locationTexts[2]));
		assertEquals("等级:5 金钱:1234", new String(Game.locationTexts[3]));
	}

	@Test
	public void continuingRestoresHeroItemsCountersAndMissions() throws Exception {
		hero.setPosition(40, 56);
		hero.money = 777;
		hero.addSkill((short) 17, 3);
		Game.setCounter("找到玉佩", 1);
		screen.setQuestFlag((short) 1, true);
		// tileY is read before setup_items.dat runs, and the reloaded hero must come back with the
		// same value.
		int attack = hero.tileY;
		new GameState("setup_items.dat").step();
		assertTrue(SaveManager.getInstance().save(0));

		// A second start rebuilds the game from scratch, and loadRecords reads back the slot just
		// written.
		TestSupport.start();
		Game.loadRecords();
		GameScreen loaded = new GameScreen();
		loaded.loadSlot = 0;
		// loadSlot 0 with gameState 3 makes openMainMenu continue from slot 0 and put a new Hero
		// in Game.player.
		loaded.gameState = 3;
		Game.menu = loaded;
		loaded.openMainMenu();
		Hero back = Game.player;
		assertNotSame(hero, back);
		assertEquals(777, back.money);
		assertEquals(3, back.getItemCountById((short) 17));
		assertEquals(0, back.equippedItems[0].getId());
		assertEquals(attack, back.tileY);
		assertEquals(40, back.posX);
		assertEquals(56, back.posY);
		assertEquals(1, Game.getCounter("找到玉佩"));
		assertTrue(MissionManager.getInstance().getMission((short) 1).accepted);
		assertEquals("map1.dat", Game.inventory.name);
		// The smith unit's active flag and its first slot are restored from the save as well.
		FieldMonster smith = GameField.getInstance().findUnit("铁匠");
		assertTrue(smith.active);
		assertNotNull(smith.getSlot(0));
		loaded.messageBox.show("存盘成功".toCharArray());
		loaded.paint(TestSupport.graphics());
	}

	@Test
	public void withoutThePurchaseOnlyASavePointSaves() {
		Game.records[0] = null;
		screen.openMenu(4, false);
		// Select on menu page 4 tries to save; it is refused off a save point, so slot 0 stays
		// null.
		screen.actionMenu.onKeyPressed(-5);
		assertNull(Game.records[0]);
		assertEquals("只有在存盘点才能存盘", new String(screen.messageBox.text));
		screen.actionMenu.close();
		screen.messageBox.close();
		Game.setCounter("存盘点", 1);
		// Once the save point counter is 1, updateItems returns true with page 4 open, and select
		// then fills slot 0.
		assertTrue(screen.updateItems());
		assertEquals(4, screen.actionMenu.page);
		screen.actionMenu.onKeyPressed(-5);
		assertNotNull(Game.records[0]);
	}

	@Test
	public void boughtSavingWorksAnywhereButOnTheRaft() {
		Difficulty.canSaveAnywhere = true;
		assertTrue(SaveManager.getInstance().canSave(false));
		// The raft counter blocks canSave(false), while canSave(true) still passes.
		Game.setCounter("竹筏", 1);
		assertFalse(SaveManager.getInstance().canSave(false));
		assertTrue(SaveManager.getInstance().canSave(true));
		Difficulty.canSaveAnywhere = false;
	}
}
