package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Field combat: the hero's and the monsters' rules, their AI, rewards, levels and death. */
public class CombatTest {
	private Hero hero;

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
		Game.menu = new GameScreen();
		Game.menu.timer = Engine.currentTime = System.currentTimeMillis();
		hero = new Hero();
		Game.player = hero;
		hero.resetForNewGame();
		Game.setCounter("技能教学", 1);
		hero.tileX = hero.tileZ;
		hero.x = 100;
		hero.y = 100;
		Timer.reset();
	}

	@After
	public void tearDown() {
		Difficulty.noLevelLimit = false;
	}

	/** A monster with hurt and death actions, life 100, defense 0, experience 20, at (x, y). */
	private FieldMonster monster(int x, int y) {
		MonsterTemplate t = new MonsterTemplate();
		t.layerC = new Condition2();
		t.layerE = new Condition2();
		t.layerF = new Condition2();
		FieldMonster m = new FieldMonster();
		m.template = t;
		m.setHealth(100);
		m.attackPower = 20;
		m.tileY = 30;
		m.hidden2 = true;
		m.hasTarget = true;
		m.active = true;
		m.state = 2;
		m.x = x;
		m.y = y;
		m.setHome(x, y);
		return m;
	}

	private static DataInputStream data(byte[] bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	/** A Timer: cond, value, cooldown, steps {kind, value}..., no behaviour. */
	private static Timer rule(int cond, int value, int cooldown, int[][] steps) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeByte(cond);
		out.writeShort(value);
		out.writeShort(cooldown);
		out.writeByte(steps.length);
		for (int[] s : steps) {
			out.writeByte(s[0]);
			out.writeShort(s[1]);
		}
		out.writeByte(0);
		Timer t = new Timer();
		t.read(data(buf.toByteArray()));
		return t;
	}

	// ----- rules -----

	@Test
	public void heroAttackRollDoublesAttackAndFlagsCriticalInTheSignBit() {
		hero.tileY = 40;
		hero.hitRate = 500;
		int roll = hero.rollAttack();
		assertTrue(roll < 0);
		assertEquals(80, roll & 0xFFFFFF);
		hero.hitRate = -100;
		assertEquals(80, hero.rollAttack());
	}

	@Test
	public void heroHitTakesDefenseAndSpreadAndCriticalIsHalfAgainInAttackMode0() {
		FieldMonster m = monster(110, 100);
		hero.tileY = 50;
		hero.hitRate = -100;
		m.defense = 20;
		m.onEncounter(hero, false);
		int loss = 100 - m.tileX;
		assertTrue("loss " + loss, loss >= 81 && loss <= 99);
		m.setHealth(1000);
		hero.hitRate = 500;
		m.onEncounter(hero, false);
		loss = 1000 - m.tileX;
		assertTrue("critical " + loss, loss >= 121 && loss <= 148);
	}

	@Test
	public void levelCurveIsTenLSquaredPlusEightyLPlusSixty() {
		assertEquals(150, hero.expToNext);
		hero.gainExp(149);
		assertEquals(1, hero.level);
		hero.tileX = 1;
		hero.gainExp(1);
		assertEquals(2, hero.level);
		assertEquals(260, hero.expToNext);
		assertEquals(hero.tileZ, hero.tileX);
		hero.gainExp(260 + 390 + 5);
		assertEquals(4, hero.level);
		assertEquals(5, hero.expAccum);
	}

	@Test
	public void levelStopsAt40UnlessTheLimitIsLifted() {
		hero.level = 39;
		hero.recalcStats();
		hero.gainExp(hero.expToNext);
		assertEquals(40, hero.level);
		hero.gainExp(hero.expToNext * 3);
		assertEquals(40, hero.level);
		assertTrue(Game.expOverflow.count > 0);
		assertTrue(Game.menu.endReached);
		Difficulty.noLevelLimit = true;
		hero.gainExp(hero.expToNext);
		assertEquals(41, hero.level);
	}

	@Test
	public void firstLevelUpShowsTheSkillTutorialWhileItsCounterIsZero() {
		Game.setCounter("技能教学", 0);
		hero.gainExp(150);
		assertTrue(Game.menu.tutorialShown);
		assertTrue(Game.menu.messageBox.isActive());
	}

	// ----- AI rules -----

	@Test
	public void ruleConditionsTestTheHeroDistanceAndOwnLife() throws Exception {
		FieldMonster m = monster(130, 100);
		assertTrue(rule(1, 40, 0, new int[][] {{0, 1}}).matches(m));
		assertFalse(rule(1, 20, 0, new int[][] {{0, 1}}).matches(m));
		assertTrue(rule(2, 20, 0, new int[][] {{0, 1}}).matches(m));
		assertFalse(rule(3, 50, 0, new int[][] {{0, 1}}).matches(m));
		m.tileX = 40;
		m.hpPercent = 40;
		assertTrue(rule(3, 50, 0, new int[][] {{0, 1}}).matches(m));
	}

	@Test
	public void aRuleRunsItsStepsThenAttacksFacingTheHero() throws Exception {
		FieldMonster m = monster(130, 100);
		m.template.sprites = new Timer[] {rule(0, 0, 0, new int[][] {{0, 2}, {3, 0}})};
		m.template.updateSprites(m);
		assertTrue(m.finished);
		assertEquals(0, m.statusType);
		m.template.updateSprites(m);
		assertEquals(2, m.state);
		m.template.updateSprites(m);
		assertEquals(3, m.state);
		assertEquals(3, m.statusType);
		assertEquals(2, m.direction);
		m.state = 2;
		m.template.updateSprites(m);
		assertEquals(0, m.frameCounter);
		assertEquals(0, m.statusType);
	}

	@Test
	public void aRuleWithACooldownWaitsBeforeItStartsAgain() throws Exception {
		FieldMonster m = monster(130, 100);
		m.template.hasBackground = true;
		m.template.sprites = new Timer[] {rule(0, 0, 5000, new int[][] {{0, 1}})};
		m.template.updateSprites(m);
		assertTrue(m.finished);
		m.template.updateSprites(m);
		assertFalse(m.finished);
		assertTrue(Timer.isReady(m, 0));
		Game.menu.timer -= 6000;
		assertFalse(Timer.isReady(m, 0));
	}

	// ----- status effects -----

	@Test
	public void stunHaltsAMonsterUntilItWearsOff() {
		FieldMonster m = monster(130, 100);
		AiBehavior stun = new AiBehavior();
		stun.kind = 2;
		stun.ticks = 10;
		stun.power = 100;
		m.pendingAction = stun.createAction();
		m.pendingAction.tick(m);
		assertTrue(m.halted);
		Engine.tick += 10;
		m.pendingAction.tick(m);
		assertFalse(m.halted);
		assertFalse(m.pendingAction.done);
	}

	@Test
	public void burnTakesLifeEverySixteenTicksButNeverKills() {
		AiBehavior burn = new AiBehavior();
		burn.kind = 1;
		burn.ticks = 100;
		burn.value = 30;
		hero.attachedEffect = burn.copy();
		hero.tileX = 50;
		Engine.tick += 16;
		hero.attachedEffect.update(hero);
		assertEquals(20, hero.tileX);
		Engine.tick += 16;
		hero.attachedEffect.update(hero);
		assertEquals(1, hero.tileX);
		Engine.tick += 100;
		hero.attachedEffect.update(hero);
		assertNull(hero.attachedEffect);
	}
}
