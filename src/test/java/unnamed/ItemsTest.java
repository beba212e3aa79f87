/*
 * Checks items, equipment and skills by building script commands as bytes and running them through
 * GameState, and by calling the in-game menu directly. script() encodes the commands, loads them
 * into a ScriptReader and steps once, so the first command runs before it returns. Tests then
 * close Game.menu's message box and answer its choices with answer(). Each test reads the results
 * from the hero's bag, equippedItems, tileY and money, and from counters and static flags on
 * GameScreen, ActionMenu and Condition.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** Items, equipment and skills: opcodes 30, 34 and 50, and the in-game menu. */
public class ItemsTest {
	private GameScreen screen;
	private Hero hero;

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
		hero = TestSupport.newHero();
		// The screen is Game.menu, so the message box the scripts open is the one these tests
		// close and answer.
		screen = Game.menu;
	}

	/** A script of commands, each {opcode, operands...}: Boolean, Byte, Short, Integer or String. */
	static GameState script(Object[]... cmds) throws Exception {
		// The stream is a short command count, then each command as a short byte length and its
		// bytes: an opcode byte and its operands. For example, give(1, 1) is opcode 30, true,
		// short 1, byte 1 and byte 1, which is six bytes, so the whole stream is 00 01 00 06 1E 01
		// 00 01 01 01.
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(all);
		out.writeShort(cmds.length);
		for (Object[] cmd : cmds) {
			ByteArrayOutputStream one = new ByteArrayOutputStream();
			DataOutputStream c = new DataOutputStream(one);
			c.writeByte((Integer) cmd[0]);
			for (int i = 1; i < cmd.length; i++) {
				Object v = cmd[i];
				// A Boolean and a Byte take one byte each, a Short two and an Integer four; any
				// other value is cast to String and written with writeUTF.
				if (v instanceof Boolean) c.writeBoolean((Boolean) v);
				else if (v instanceof Byte) c.writeByte((Byte) v);
				else if (v instanceof Short) c.writeShort((Short) v);
				else if (v instanceof Integer) c.writeInt((Integer) v);
				else c.writeUTF((String) v);
			}
			// Each command is first written to its own buffer, because its length prefix must be
			// known before its bytes.
			out.writeShort(one.size());
			out.write(one.toByteArray());
		}
		GameState s = new GameState();
		s.scriptBytes = all.toByteArray();
		s.reader = new ScriptReader();
		s.reader.load(s.scriptBytes);
		// The first short read back is the command count written above, kept as codeEnd; step then
		// runs the first command.
		s.codeEnd = s.reader.readShort();
		s.step();
		return s;
	}

	/**
	 * Builds an opcode-30 command for an item id and amount; the id is written as a short and the
	 * amount as a single byte, so the amount must fit a byte.
	 */
	static Object[] give(int id, int amount) {
		return new Object[] {30, true, (short) id, (byte) amount, (byte) 1};
	}

	/** Answers the open choice box: yes or no. */
	private void answer(boolean yes) {
		// Clearing animating and setting confirmYes directly lets one -5 key settle the choice
		// without cursor keys.
		screen.messageBox.animating = false;
		screen.messageBox.confirmYes = yes;
		screen.messageBox.onKey(-5);
	}

	private String text() {
		return new String(screen.messageBox.text);
	}

	@Test
	public void theChiefsFirstYesGivesAMagicTreasureAndADivineWeaponPutOnAtOnce() throws Exception {
		screen.rightBarImage = ImageBank.getInstance().loadImage((short) 199);
		Game.script = new GameState("talk1.dat");
		screen.update();
		boolean asked = false;
		// Up to ten boxes are handled: the choice that offers the third treasure is answered no,
		// and every other box is closed.
		for (int i = 0; i < 10 && screen.messageBox.isActive(); ++i) {
			if (screen.messageBox.state == 3 && text().contains("玄武镜")) {
				asked = true;
				answer(false);
				screen.update();
			} else {
				TestSupport.closeMessage();
			}
		}
		assertTrue("the third treasure, 玄武镜, is offered in the first one's place", asked);
		assertNotNull(hero.getItem((short) 120));
		assertEquals(118, hero.equippedItems[2].getId());
		assertEquals(122, hero.equippedItems[3].getId());
		assertEquals(1, Game.getCounter("村长礼物"));
	}

	@Test
	public void gettingAWeaponAsksAndYesEquipsIt() throws Exception {
		// With the weapon tutorial marked done, a gained weapon is offered with a choice instead
		// of being put on at once.
		screen.weaponTutorialDone = true;
		int attack = hero.tileY;
		GameState s = script(give(1, 1));
		assertTrue(s.waiting);
		assertTrue(text().startsWith("获得 1 青锋剑"));
		screen.messageBox.close();
		assertEquals(3, screen.messageBox.state);
		answer(true);
		assertEquals(1, hero.equippedItems[0].getId());
		// Item 1 raises tileY by 15 when equipped.
		assertEquals(attack + 15, hero.tileY);
		assertFalse(s.waiting);
	}

	@Test
	public void noKeepsTheOldWeapon() throws Exception {
		screen.weaponTutorialDone = true;
		script(give(1, 1));
		screen.messageBox.close();
		answer(false);
		assertEquals(0, hero.equippedItems[0].getId());
		assertNotNull(hero.getItem((short) 1));
	}

	@Test
	public void aSecondWeaponInTheSameScriptIsAskedAboutToo() throws Exception {
		screen.weaponTutorialDone = true;
		// Level 10 is enough for item 2, which the default hero's level refuses in the next test.
		hero.level = 10;
		GameState s = script(give(1, 1), give(2, 1));
		screen.messageBox.close();
		answer(false);
		// The second give runs only on this explicit step, after the first command's choice is
		// answered.
		s.step();
		assertTrue(text().startsWith("获得 1 "));
		screen.messageBox.close();
		assertEquals(3, screen.messageBox.state);
		answer(true);
		assertEquals(2, hero.equippedItems[0].getId());
	}

	@Test
	public void aWeaponAboveTheHerosLevelIsRefused() throws Exception {
		screen.weaponTutorialDone = true;
		script(give(2, 1));
		screen.messageBox.close();
		answer(true);
		assertEquals(0, hero.equippedItems[0].getId());
		assertEquals("等级不足，无法装备。", text());
	}

	@Test
	public void theFirstWeaponIsPutOnAtOnceAndTheFirstArmourIsExplained() throws Exception {
		int attack = hero.tileY;
		// Without the tutorial flag the first weapon goes straight on with no choice; the first
		// armour then gets an explanation and stays unequipped.
		script(give(1, 1));
		screen.messageBox.close();
		assertEquals(1, hero.equippedItems[0].getId());
		assertEquals(attack + 15, hero.tileY);
		assertTrue(screen.weaponTutorialDone);
		script(give(10, 1));
		screen.messageBox.close();
		// equipTutorialDone is read through the class, so it is static and outlives the screen,
		// unlike weaponTutorialDone.
		assertTrue(GameScreen.equipTutorialDone);
		assertNull(hero.equippedItems[1]);
		assertTrue(text().contains("装备"));
	}

	@Test
	public void collectingEverySwordGivesTheSetSword() throws Exception {
		screen.weaponTutorialDone = true;
		hero.level = 10;
		script(give(1, 1));
		screen.messageBox.close();
		// Declining both swords keeps items 1 and 2 in the bag, and holding both is what yields
		// item 9.
		answer(false);
		GameState s = script(give(2, 1));
		screen.messageBox.close();
		answer(false);
		assertNotNull(hero.getItem((short) 9));
		assertTrue(text().contains("沐天神剑"));
		// The script stays waiting until the extra message about the new item is closed.
		assertTrue(s.waiting);
		screen.messageBox.close();
		assertFalse(s.waiting);
	}

	@Test
	public void usingAPotionRestoresLife() {
		// addSkill puts two of item 17 in the bag; using one takes life from 10 to 160, a gain of
		// 150, and leaves one.
		hero.addSkill((short) 17, 2);
		hero.life = 10;
		screen.openMenu(0, false);
		screen.actionMenu.useItem(hero.getItem((short) 17));
		assertEquals(160, hero.life);
		assertEquals(1, hero.getItemCountById((short) 17));
	}

	@Test
	public void aGainedPotionGoesToTheBag() throws Exception {
		GameState s = script(give(17, 3));
		screen.messageBox.close();
		assertEquals(3, hero.getItemCountById((short) 17));
		assertFalse(s.waiting);
		assertEquals(17, screen.actionMenu.newItem);
	}

	@Test
	public void autoUsedItemsApplyAtOnceAndTheMaxLifePillOnlyThreeTimes() throws Exception {
		int attack = hero.tileY;
		// Two of item 32 are used on arrival: none stay in the bag and tileY rises by 10 in all.
		script(give(32, 2));
		screen.messageBox.close();
		assertEquals(attack + 10, hero.tileY);
		assertEquals(0, hero.getItemCountById((short) 32));
		int life = hero.maxLife;
		// Four pills are given, but count21 stops at 3, so maxLife rises by 150 over three uses,
		// 50 each, and the fourth adds nothing.
		for (int i = 0; i < 4; i++) {
			script(give(21, 1));
			screen.messageBox.close();
		}
		assertEquals(life + 150, hero.maxLife);
		assertEquals(3, Condition.count21);
	}

	@Test
	public void learningASkillShowsItsNameAndEnablesIt() throws Exception {
		ItemEffect skill = new ItemEffect();
		skill.name = "御剑术".toCharArray();
		// The hero's list is replaced so the named skill sits at index 1 and its enabled flag can
		// be checked.
		hero.normalMonsterGroups = new ItemEffect[] {new ItemEffect(), skill};
		GameState s = script(new Object[] {34, true, (short) 0, (short) 1});
		assertEquals("获得技能：御剑术", text());
		assertTrue(skill.enabled);
		screen.messageBox.close();
		assertTrue(s.waiting);
		// The script stays waiting until updateItems shows a further box and that box is closed.
		screen.updateItems();
		assertTrue(screen.messageBox.isActive());
		screen.messageBox.close();
		assertFalse(s.waiting);
	}

	@Test
	public void aSkillsStatProgramIsAddedAndTakenBackWhole() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The record is a byte, the name, an empty string, three zero bytes, then a command count
		// of 3 and the command bytes.
		out.writeByte(0);
		out.writeUTF("御剑术");
		out.writeUTF("");
		out.write(new byte[3]);
		// commands 1 (short, byte), 13 (short) and 9 (experience +7)
		out.writeByte(3);
		out.write(new byte[] {1, 0, 5, 3, 13, 0, 5, 9, 0, 7});
		ItemEffect skill = new ItemEffect();
		skill.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// apply runs the program and adds 7 experience; revert takes the same 7 back, leaving
		// expAccum at 0.
		skill.apply();
		assertEquals(7, hero.expAccum);
		skill.revert();
		assertEquals(0, hero.expAccum);
	}

	@Test
	public void theSkillTreeCostsGoldAndNeedsItsRequirement() {
		screen.openMenu(2, false);
		hero.money = 150;
		// With 150 gold the first skill is refused for money; the second is refused because it
		// needs the first.
		screen.actionMenu.learn(0);
		assertEquals(0, hero.skillLevels[0]);
		assertEquals("金钱不足", text());
		screen.actionMenu.learn(1);
		assertEquals("需要习得剑技", text());
		hero.money = 1000;
		// With 1000 gold the first level costs 200, leaving 800, and the next costs 700, leaving
		// 100.
		screen.actionMenu.learn(0);
		assertEquals(1, hero.skillLevels[0]);
		assertEquals(800, hero.money);
		screen.actionMenu.learn(0);
		assertEquals(100, hero.money);
	}

	@Test
	public void theItemListShowsItsIdsLess81And127AndClosesWith100() throws Exception {
		// Opcode 50 takes a short count, here 4, then that many ids; 81 and 127 are left out of
		// the list, which keeps 17 and 18.
		GameState s = script(new Object[] {50, (short) 4, (short) 17, (short) 81, (short) 18, (short) 127});
		assertTrue(ActionMenu.active);
		assertArrayEquals(new short[] {17, 18}, screen.actionMenu.listIds);
		screen.actionMenu.paint(TestSupport.graphics());
		screen.actionMenu.onKeyPressed(-2);
		assertEquals(1, screen.actionMenu.listRow);
		assertTrue(s.waiting);
		// Key -7 closes the list, and the waiting script is released at the same time.
		screen.actionMenu.onKeyPressed(-7);
		assertFalse(ActionMenu.active);
		assertFalse(s.waiting);
	}

	@Test
	public void theLeftSoftKeyOpensTheMenuWithBagEquipmentAndSkills() {
		hero.addSkill((short) 17, 1);
		hero.addSkill((short) 10, 1);
		// A -6 press is read by updateItems, which opens the menu; -4 turns to page 1, where -2
		// then -5 equips item 10 into slot 1.
		screen.keys.press(-6);
		assertTrue(screen.updateItems());
		assertTrue(ActionMenu.menuOpen);
		screen.paintItems(TestSupport.graphics());
		screen.actionMenu.onKeyPressed(-4);
		assertEquals(1, screen.actionMenu.page);
		screen.paintItems(TestSupport.graphics());
		screen.actionMenu.onKeyPressed(-2);
		screen.actionMenu.onKeyPressed(-5);
		assertEquals(10, hero.equippedItems[1].getId());
		screen.actionMenu.onKeyPressed(-4);
		screen.paintItems(TestSupport.graphics());
		screen.actionMenu.onKeyPressed(-7);
		assertFalse(ActionMenu.menuOpen);
	}

	@Test
	public void theMenuStaysShutWhileAScriptRuns() throws Exception {
		Game.script = script(new Object[] {45, "你好", false});
		screen.messageBox.close();
		screen.keys.press(-6);
		// With a script waiting, updateItems returns false and the menu stays shut despite the
		// key.
		Game.script.waiting = true;
		assertFalse(screen.updateItems());
		assertFalse(ActionMenu.menuOpen);
	}

	@Test
	public void key7SwitchesDivineWeapons() {
		hero.addSkill((short) 122, 1);
		hero.addSkill((short) 124, 1);
		int attack = hero.tileY;
		// Each call moves slot 3 to the next divine weapon held: first 122, then 124, which leaves
		// tileY 40 above its start.
		screen.nextDivineWeapon();
		assertEquals(122, hero.equippedItems[3].getId());
		screen.nextDivineWeapon();
		assertEquals(124, hero.equippedItems[3].getId());
		assertEquals(attack + 40, hero.tileY);
	}

	@Test
	public void theSmithsScriptGivesItemsTeachesAndLists() {
		// The archive is made ready before the hero and the smith's script are loaded from their
		// files.
		GameState.ensureArchive();
		hero.loadFromFile("role1.dat");
		GameState s = new GameState("items_smith.dat");
		// Each pass handles one thing, in this order: it answers a choice yes, closes a list,
		// closes a message, or else updates and steps. Forty passes are the limit, and the failure
		// message shows where the script stopped.
		for (int i = 0; i < 40 && !s.reachedEnd(); i++) {
			if (screen.messageBox.state == 3) {
				answer(true);
			} else if (ActionMenu.active) {
				screen.actionMenu.onKeyPressed(-7);
			} else if (screen.messageBox.isActive()) {
				screen.messageBox.close();
			} else {
				screen.updateItems();
				s.step();
			}
		}
		assertTrue("pc " + s.pc + " op " + s.opcode + " w " + s.waiting, s.reachedEnd());
		assertEquals(1, hero.equippedItems[0].getId());
		assertNotNull(hero.getItem((short) 10));
		assertEquals(3, hero.getItemCountById((short) 17));
		assertNotNull(hero.getItem((short) 40));
		assertEquals(1, Game.getCounter("铁匠礼物"));
	}

	@Test
	public void qualityRaisesTheStatsAndColoursTheName() {
		// Condition describes item 1 in slot 3 as attack +30; quality 1 is white, and quality 3
		// gets another colour.
		Condition.instance.item = Game.getItem((short) 1);
		Condition.instance.slot = 3;
		assertEquals("攻击力+30", Condition.instance.describe());
		assertEquals(0xffffff, Condition.colorFor(1));
		assertTrue(Condition.colorFor(3) != Condition.colorFor(1));
	}
}
