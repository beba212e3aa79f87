/*
 * Drives the mission system through script opcodes that ItemsTest.script runs, then checks mission
 * flags, hero money, message box text and painting. Each case starts with TestSupport.start, which
 * clears Game counters, and with a new hero from newHero. Progress comes from Game counters and
 * hero items, and MissionManager.updateAll must run after changing them before marked or done
 * reflect it. A mission is reported back either by opcode 25 or by talking to the quest giver
 * through items_quest.dat.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Missions: given by opcode 97, shown by 23, completed by 25, failed by 98. */
public class MissionsTest {
	private GameScreen screen;
	private Hero hero;

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
		hero = TestSupport.newHero();
		// Read after newHero, because newHero replaces Game.menu with a new GameScreen.
		screen = Game.menu;
	}

	/**
	 * Looks the mission up in the MissionManager singleton, so repeated calls give the object the
	 * screen holds, as assertSame relies on.
	 */
	private static GameItem mission(int id) {
		return MissionManager.getInstance().getMission((short) id);
	}

	/**
	 * Packs one command as its opcode followed by its operands, in the form ItemsTest.script
	 * takes.
	 */
	private static Object[] op(Object... cmd) {
		return cmd;
	}

	@Test
	public void aTalkerGivesAMissionAndTheListShowsIt() throws Exception {
		ItemsTest.script(op(97, true, (short) 1), op(23));
		assertTrue(mission(1).accepted);
		assertSame(mission(1), screen.currentMission);
		assertEquals(1, ActionMenu.missions().length);
		assertEquals("在村东找到王大娘丢失的玉佩", mission(1).getStrings()[0]);
		screen.paintItems(TestSupport.graphics());
		// Paints once more with menu page 3 open, so the list is drawn from the menu as well.
		screen.openMenu(3, false);
		screen.paintItems(TestSupport.graphics());
	}

	@Test
	public void meetingTheObjectiveAndReportingBackCompletesIt() throws Exception {
		ItemsTest.script(op(97, true, (short) 1));
		Game.setCounter("找到玉佩", 1);
		// Without updateAll the counter change is not seen and marked stays false.
		MissionManager.getInstance().updateAll();
		assertTrue(mission(1).marked);
		int money = hero.money;
		// The reward is checked against the money read before the report: 500 more.
		GameState s = ItemsTest.script(op(25, (short) 1));
		assertEquals("完成任务:寻找玉佩", new String(screen.messageBox.text));
		assertTrue(mission(1).completed);
		assertEquals(money + 500, hero.money);
		// Closing the box is what releases the script's wait and clears the tracked mission.
		screen.messageBox.close();
		assertFalse(s.waiting);
		assertNull(screen.currentMission);
	}

	@Test
	public void aFailedMissionShowsItsNameWithTheSuffix() throws Exception {
		ItemsTest.script(op(97, true, (short) 2), op(98, (short) 2, (short) 0));
		assertTrue(mission(2).closed);
		assertEquals("山贼之患 任务失败", new String(screen.messageBox.text));
	}

	@Test
	public void aGroupIsDoneOnlyWhenEveryObjectiveIs() throws Exception {
		ItemsTest.script(op(97, true, (short) 2));
		GameItem group = mission(2);
		assertEquals(2, group.getStrings().length);
		// Three of item 17 fill the first objective, shown as (3/3), but the group stays not done
		// while the second counter is 0.
		hero.addSkill((short) 17, 3);
		MissionManager.getInstance().updateAll();
		assertFalse(group.done);
		assertEquals("收集金疮药 (3/3)", group.getStrings()[0]);
		// A counter of 2 meets the second objective, so the next updateAll sets both done and
		// marked.
		Game.setCounter("打败山贼", 2);
		MissionManager.getInstance().updateAll();
		assertTrue(group.done);
		assertTrue(group.marked);
	}

	/** Talks to 王大娘 (items_quest.dat) once 寻找玉佩 is done, answering a choice with the first option. */
	private GameState talkToTheQuestGiver() {
		// Marks mission 1 completed so that items_quest.dat takes its branch for mission 2; a
		// message box left open is closed so the script can go on.
		mission(1).completed = true;
		screen.rightBarImage = ImageBank.getInstance().loadImage((short) 199);
		GameState s = new GameState("items_quest.dat");
		Game.script = s;
		screen.update();
		if (screen.messageBox.isActive()) {
			TestSupport.closeMessage();
		}
		return s;
	}

	@Test
	public void theBanditsMissionIsReportedWhenBothObjectivesAreMet() throws Exception {
		ItemsTest.script(op(97, true, (short) 2));
		hero.addSkill((short) 17, 3);
		Game.setCounter("打败山贼", 2);
		int money = hero.money;
		talkToTheQuestGiver();
		assertTrue(mission(2).completed);
		assertEquals(money + 1000, hero.money);
	}

	@Test
	public void aFailedMissionIsNotOfferedAgain() throws Exception {
		ItemsTest.script(op(97, true, (short) 2));
		// With neither objective met, talking to the giver fails mission 2, and a second talk
		// opens no box at all.
		talkToTheQuestGiver();
		assertTrue(mission(2).closed);
		screen.messageBox.close();
		talkToTheQuestGiver();
		assertFalse(screen.messageBox.isActive());
	}

	@Test
	public void theTrackerBoxHoldsBothObjectivesOfAGroup() throws Exception {
		ItemsTest.script(op(97, true, (short) 2), op(23));
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		screen.paintItems(image.getGraphics());
		int[] pixel = new int[1];
		// Samples pixel (5, 60); the box colour there means the box spans both objective lines.
		image.getRGB(pixel, 0, 1, 5, 60, 1, 1);
		assertEquals("the box reaches below the second line (y 40-54)", 0x182848, pixel[0] & 0xffffff);
	}

	@Test
	public void scriptConditionsSeeTheMissionState() {
		// As the assertions show, kind 5 reads whether mission targetId was given and kind 8
		// whether its objectives are met, each evaluating to 0 or 1.
		ConditionOperand given = new ConditionOperand(5);
		ConditionOperand met = new ConditionOperand(8);
		given.targetId = 1;
		met.targetId = 1;
		assertEquals(0, given.evaluate());
		screen.setQuestFlag((short) 1, true);
		assertEquals(1, given.evaluate());
		assertEquals(0, met.evaluate());
		Game.setCounter("找到玉佩", 1);
		MissionManager.getInstance().updateAll();
		assertEquals(1, met.evaluate());
	}

	@Test
	public void theTrackerRepliesToOpcode23OnceTheMissionIsFinished() throws Exception {
		GameState s = ItemsTest.script(op(97, true, (short) 1), op(23));
		// Sets the script as waiting on opcode 23; the 50 updateItems ticks give the tracker time
		// to reply once the objective is met.
		s.waiting = true;
		Game.setCounter("找到玉佩", 1);
		MissionManager.getInstance().updateAll();
		for (int i = 0; i < 50; i++) {
			screen.updateItems();
		}
		assertFalse(s.waiting);
	}
}
