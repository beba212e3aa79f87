/*
 * Tests field combat. Some tests call the rules directly: hero and monster hits, experience and
 * levels, Timer AI rules, effects and status actions. Others play a whole new game through the
 * field screen with newGame, tick and key. Every test starts from setUp's hero, built from
 * role1.dat at (100, 100) with full life. Static state that outlives a test is cleared: Timer's
 * cooldown table in setUp and Difficulty.noLevelLimit in tearDown.
 */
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
		FrameCounter.register(Game.menu);
		// The menu timer and the clock start equal, so the elapsed time that Timer.isCoolingDown
		// measures (currentTime - timer) starts at 0.
		Game.menu.timer = Engine.currentTime = System.currentTimeMillis();
		Game.loadRecords();
		hero = new Hero();
		Game.player = hero;
		hero.loadFromFile("role1.dat");
		hero.resetForNewGame();
		// With this counter at 1, level-ups open no tutorial message.
		// firstLevelUpShowsTheSkillTutorialWhileItsCounterIsZero sets it back to 0 to see one.
		Game.setCounter("技能教学", 1);
		hero.life = hero.maxLife;
		hero.x = 100;
		hero.y = 100;
		// Timer keeps its cooldowns in static arrays, so entries left by an earlier test would
		// otherwise make rules look as if they were cooling down.
		Timer.reset();
	}

	@After
	public void tearDown() {
		// The flag is static and levelStopsAt40UnlessTheLimitIsLifted sets it, so it is cleared
		// here for the tests that follow.
		Difficulty.noLevelLimit = false;
	}

	/** A monster with hurt and death actions, life 100, defense 0, experience 20, at (x, y). */
	private FieldMonster monster(int x, int y) {
		MonsterTemplate t = new MonsterTemplate();
		t.actionC = new Action();
		t.actionE = new Action();
		t.actionF = new Action();
		FieldMonster m = new FieldMonster();
		m.template = t;
		m.setHealth(100);
		m.attackPower = 20;
		m.tileY = 30;
		m.hostile = true;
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
		// The bytes go in the order Timer.read takes them: cond byte, value short, cooldown short,
		// step count byte, then a byte and a short per step.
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
		// Timer.read ends with AiBehavior.fromStream, so one more byte is written for it after the
		// steps.
		out.writeByte(0);
		Timer t = new Timer();
		t.read(data(buf.toByteArray()));
		return t;
	}

	// ----- jobs, played on the field screen -----

	private GameScreen screen;

	/** Title entry 0 to the field, past the opening message: setup_combat.dat has run. */
	private void newGame() {
		// The five ticks let the field come up, the select key after eight more ticks closes the
		// opening message, and ten ticks let play settle.
		screen = TestSupport.newGame();
		tick(5);
		key(-5, 8);
		tick(10);
		// The field game runs on its own Hero, so the one built in setUp is replaced here.
		hero = Game.player;
		Game.setCounter("技能教学", 1);
	}

	/** n main-loop ticks: the clock, then update and paint. */
	private void tick(int n) {
		for (int i = 0; i < n; ++i) {
			// The clock moves first, so each update and paint sees a new tick.
			Engine.advance();
			screen.update();
			screen.paint(TestSupport.graphics());
		}
	}

	/** Waits `wait` ticks, then presses and releases the key. */
	private void key(int code, int wait) {
		tick(wait);
		// The key is held for one tick and released before a second one, like a tap on the device.
		screen.onKeyPressed(code);
		tick(1);
		screen.onKeyReleased(code);
		tick(1);
	}

	private static FieldMonster unit(String name) {
		return GameField.getInstance().findUnit(name);
	}

	@Test
	public void aMonsterOnTheMapMovesAndAttacksTheHero() {
		newGame();
		FieldMonster m = unit("山贼甲");
		assertTrue(m.hostile);
		int mx = m.x;
		int my = m.y;
		// The hero stands 48 px to the right of the bandit. The loop ends at the first hit, or
		// after 600 ticks.
		hero.setPosition(m.x + 48, m.y);
		boolean moved = false;
		for (int i = 0; i < 600 && hero.life == hero.maxLife; ++i) {
			tick(1);
			moved |= m.x != mx || m.y != my;
		}
		assertTrue(moved);
		assertTrue(hero.life < hero.maxLife);
	}

	@Test
	public void selectNearAMonsterAttacksThroughTheCombosUntilItDiesAndPays() {
		newGame();
		FieldMonster m = unit("山贼甲");
		// Experience starts 5 short of the next level, so the kill crosses exactly one level, and
		// the 9 asserted below is what carries over.
		hero.expAccum = hero.expToNext - 5;
		int money = hero.money;
		int life = m.life;
		int stage = 0;
		boolean hurt = false;
		for (int i = 0; i < 300 && unit("山贼甲") != null; ++i) {
			// Whenever the hero is not standing, it is put back 18 px above the bandit, facing
			// down (direction 1), so every press lands.
			if (hero.state != 0) {
				hero.setPosition(m.x, m.y - 18);
				hero.direction = 1;
			}
			// Life is refilled each round so the bandit's hits cannot end the test first.
			hero.life = hero.maxLife;
			screen.onKeyPressed(-5);
			tick(1);
			screen.onKeyReleased(-5);
			tick(1);
			// hero.speed is read as the combo stage, and the highest one reached is kept.
			stage = Math.max(stage, hero.speed);
			hurt |= m.life < life;
		}
		assertTrue(hurt);
		assertTrue("combo stage " + stage, stage >= 1);
		assertNull(unit("山贼甲"));
		assertEquals("a bandit's death counts for 山贼之患", 1, Game.getCounter("打败山贼"));
		assertEquals(money + 30, hero.money);
		assertEquals(2, hero.level);
		assertEquals(9, hero.expAccum);
	}

	@Test
	public void key3RunsTheFinishingMoveOnAMarkedEnemy() {
		newGame();
		FieldMonster m = unit("山贼甲");
		// Item 118 is equipped in slot 2. onEnemyNear marks the bandit because its life, set to
		// 30, is at or under 40.
		Condition treasure = new Condition(Game.getItem((short) 118));
		hero.addItem(treasure);
		hero.equippedItems[2] = treasure;
		treasure.equip();
		m.life = 30;
		hero.setPosition(m.x, m.y - 18);
		hero.direction = 1;
		hero.onEnemyNear(m);
		assertTrue("天火令 marks an enemy at 40 life or less", m.engaged);
		assertTrue(GameField.getInstance().specialTrigger);
		tick(1);
		assertTrue("the key-3 hint is drawn over it", GameField.getInstance().hasBlocked);
		hero.innerPower = 20;
		// Key code 51 is '3'. With 20 inner power the move does not start, and message box state 2
		// is shown instead.
		key(51, 0);
		assertEquals(2, screen.messageBox.state);
		screen.messageBox.close();
		// With 100 inner power the move starts and costs 30, leaving 70. Sixty ticks of it kill
		// the bandit.
		hero.innerPower = 100;
		key(51, 0);
		assertEquals(70, hero.innerPower);
		assertTrue(screen.specialActive);
		assertFalse(GameField.getInstance().specialTrigger);
		assertSame(hero.normalMonsterGroups[0], hero.activeAction);
		assertTrue(hero.isStunned);
		tick(60);
		assertTrue(m.life <= 0);
		assertNull("the finishing move kills it", unit("山贼甲"));
	}

	@Test
	public void aWornShieldDrainsItsSpiritAndOffersMoreWhenItRunsOut() {
		newGame();
		// Item 120 is the shield. Once it is worn, hero.isShielded is set after one tick.
		Condition shield = new Condition(Game.getItem((short) 120));
		hero.addItem(shield);
		hero.equippedItems[2] = shield;
		shield.equip();
		tick(1);
		assertTrue(hero.isShielded);
		// Two spirit points are gone within 24 ticks. The shield then drops, and message box style
		// 114 offers more spirit, the same style key 3 shows without spirit.
		shield.spirit = 2;
		tick(24);
		assertEquals(0, shield.spirit);
		assertFalse(hero.isShielded);
		assertEquals(114, screen.messageBox.style);
		assertEquals(3, screen.messageBox.state);
	}

	@Test
	public void key3WithoutSpiritOffersTheSpiritPurchase() {
		newGame();
		Condition treasure = new Condition(Game.getItem((short) 118));
		hero.equippedItems[2] = treasure;
		treasure.spirit = 10;
		GameField.getInstance().specialTrigger = true;
		key(51, 0);
		assertEquals(114, screen.messageBox.style);
		assertEquals(3, screen.messageBox.state);
	}

	@Test
	public void key9RunsTheUltimateWhenDivinePowerIsFull() {
		newGame();
		// Key code 57 is '9'. Without a weapon granting the ultimate, it starts no action.
		key(57, 0);
		assertNull(hero.activeAction);
		Condition weapon = new Condition(Game.getItem((short) 122));
		hero.addItem(weapon);
		hero.equippedItems[3] = weapon;
		weapon.equip();
		hero.refreshEquipEffects();
		assertEquals(0, hero.equipSlotB);
		assertNotNull(screen.frontInfo);
		// completeProgress fills the divine power and sets specialReady. The ultimate then resets
		// progressPercent to 0.
		hero.completeProgress();
		assertTrue(screen.specialReady);
		key(57, 0);
		assertEquals(0, hero.progressPercent);
		assertFalse(screen.specialReady);
		assertSame(hero.bossMonsterGroups[0], hero.activeAction);
		assertTrue(hero.isStunned);
	}

	@Test
	public void theHerosDeathAsksToReviveAndDecliningEndsAtTheTitle() throws Exception {
		newGame();
		// The hero, at life 1, is kept 20 px to the right of this monster until message box style
		// 109, the revive question, appears, or 600 ticks pass.
		FieldMonster m = unit("妖王");
		hero.life = 1;
		for (int i = 0; i < 600 && screen.messageBox.style != 109; ++i) {
			hero.setPosition(m.x + 20, m.y);
			tick(1);
		}
		assertEquals(109, screen.messageBox.style);
		assertEquals(3, screen.messageBox.state);
		// Down then select declines the revive. A further select after eight ticks leaves the game
		// for the title, a TownScene.
		key(-2, 8);
		key(-5, 0);
		assertTrue(screen.messageBox.isActive());
		assertTrue(hero.life < 0);
		key(-5, 8);
		assertTrue(screen() instanceof TownScene);
	}

	// ----- rules -----

	@Test
	public void heroAttackRollDoublesAttackAndFlagsCriticalInTheSignBit() {
		// An attack of 40 rolls 80. A hitRate of 500 forces a critical, which sets the sign bit
		// and keeps the value in the low 24 bits. A hitRate of -100 rules one out, so the plain 80
		// comes back.
		hero.tileY = 40;
		hero.hitRate = 500;
		int roll = hero.rollAttack();
		assertTrue(roll < 0);
		assertEquals(80, roll & 0xFFFFFF);
		hero.hitRate = -100;
		assertEquals(80, hero.rollAttack());
	}

	@Test
	public void randomDrawsInOneMillisecondDifferAndStayInRange() {
		// Each loop takes two draws from 1 to 1000000 straight after each other. Five or more
		// equal pairs in 100 would mean the draws repeat within one clock reading.
		int same = 0;
		for (int i = 0; i < 100; ++i) {
			int a = Game.randomRange(1, 1000000);
			int b = Game.randomRange(1, 1000000);
			assertTrue(a >= 1 && a <= 1000000);
			if (a == b) {
				++same;
			}
		}
		assertTrue(same < 5);
	}

	@Test
	public void heroHitTakesDefenseAndSpreadAndCriticalIsHalfAgainInAttackMode0() {
		// Hero attack 50 against defense 20 must take 81 to 99 of 100 life. A forced critical,
		// half again, must take 121 to 148 of 1000.
		FieldMonster m = monster(110, 100);
		hero.tileY = 50;
		hero.hitRate = -100;
		m.defense = 20;
		m.onEncounter(hero, false);
		int loss = 100 - m.life;
		assertTrue("loss " + loss, loss >= 81 && loss <= 99);
		m.setHealth(1000);
		hero.hitRate = 500;
		m.onEncounter(hero, false);
		loss = 1000 - m.life;
		assertTrue("critical " + loss, loss >= 121 && loss <= 148);
	}

	@Test
	public void levelCurveIsTenLSquaredPlusEightyLPlusSixty() {
		// The curve 10L² + 80L + 60 gives 150 for level 1, 260 for level 2 and 390 for level 3.
		assertEquals(150, hero.expToNext);
		hero.gainExp(149);
		assertEquals(1, hero.level);
		hero.life = 1;
		hero.gainExp(1);
		assertEquals(2, hero.level);
		assertEquals(260, hero.expToNext);
		assertEquals(hero.maxLife, hero.life);
		// From level 2 with nothing gathered, 655 pays 260 to reach 3 and 390 to reach 4, leaving
		// 5.
		hero.gainExp(260 + 390 + 5);
		assertEquals(4, hero.level);
		assertEquals(5, hero.expAccum);
	}

	@Test
	public void anExperienceBonusScalesTheAmountGained() {
		// A 50 percent bonus turns 60 into 90.
		hero.expBonusPct = 50;
		hero.gainExp(60);
		assertEquals(90, hero.expAccum);
	}

	@Test
	public void levelStopsAt40UnlessTheLimitIsLifted() {
		// recalcStats sets expToNext for level 39. Triple that amount at level 40 gains no level;
		// the excess goes into Game.expOverflow and sets endReached.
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

	@Test
	public void aMonsterHitTakesDefenseAndSpreadAndThrowsTheHeroBack() {
		// Monster attack 20 against hero defense 10 must take 18 to 22 life and throw the hero
		// back (state 4). A heavy attack, statusType 5, knocks it down instead (state 5).
		FieldMonster m = monster(110, 100);
		hero.defense = 10;
		hero.dodgeRate = -100;
		hero.state = 2;
		hero.onAttacked(m);
		int loss = hero.maxLife - hero.life;
		assertTrue("loss " + loss, loss >= 18 && loss <= 22);
		assertEquals(4, hero.state);
		m.statusType = 5;
		hero.onAttacked(m);
		assertEquals(5, hero.state);
	}

	@Test
	public void dodgeShieldAndEnrageChangeWhatAHitTakes() {
		FieldMonster m = monster(110, 100);
		// A dodgeRate of 500 makes every hit miss, so life stays full.
		hero.dodgeRate = 500;
		hero.onAttacked(m);
		assertEquals(hero.maxLife, hero.life);
		hero.dodgeRate = -100;
		hero.defense = 0;
		// An enraged attack adds statusBonus percent, here 100, to the monster's attack. With
		// defenseReduction 50 the hit must take 27 to 33.
		m.statusType = 6;
		m.statusBonus = 100;
		hero.defenseReduction = 50;
		hero.onAttacked(m);
		int loss = hero.maxLife - hero.life;
		assertTrue("loss " + loss, loss >= 27 && loss <= 33);
	}

	@Test
	public void aKilledMonsterDiesThenGivesExperienceGoldAndDrops() {
		FieldMonster m = monster(110, 100);
		m.template.experience = 30;
		m.template.tileData = new short[] {80, 0, 100};
		hero.tileY = 100;
		// Hits repeat until the monster reaches state 7. advance makes it defeated, and only then
		// does onArrive pay the experience, gold and drops.
		while (m.state != 7) {
			m.onEncounter(hero, false);
		}
		m.advance();
		assertTrue(m.isDefeated());
		int money = hero.money;
		m.onArrive();
		assertEquals(20, hero.expAccum);
		assertEquals(money + 30, hero.money);
		assertEquals(1, hero.goldDrops);
	}

	@Test
	public void aDefeatedBossHandsEveryQueuedEffectToTheOverlay() {
		// Three queued effects must all be gone from the field once commitMoves runs.
		Game.menu.openField();
		GameField field = GameField.getInstance();
		field.addEffect(new Effect());
		field.addEffect(new Effect());
		field.addEffect(new Effect());
		field.commitMoves();
		assertEquals(0, field.effectCount);
	}

	@Test
	public void aMonsterLevelPastTheStatTableTakesItsLastRow() {
		// Level 99 lies past the stat table, so the row at indices 130 and 136 is used.
		FieldMonster m = monster(100, 100);
		m.template.level = 99;
		m.applyLevelStats();
		assertEquals(FieldMonster.STAT_TABLE[130], m.life);
		assertEquals(FieldMonster.STAT_TABLE[136], m.attackPower);
	}

	@Test
	public void theDoubleMoneyAndDoubleExperiencePurchasesDoubleAKillsReward() {
		FieldMonster m = monster(110, 100);
		m.template.experience = 30;
		m.template.tileData = new short[0];
		hero.tileY = 100;
		while (m.state != 7) {
			m.onEncounter(hero, false);
		}
		m.advance();
		int money = hero.money;
		// With both purchases, the kill pays 40 experience where 20 is paid without them, and 60
		// gold where 30 is. The flags are static, so finally clears them even when onArrive
		// throws.
		Difficulty.hasMoneyPack = Difficulty.hasSkillBook = true;
		try {
			m.onArrive();
		} finally {
			Difficulty.hasMoneyPack = Difficulty.hasSkillBook = false;
		}
		assertEquals(40, hero.expAccum);
		assertEquals(money + 60, hero.money);
	}

	private static Object screen() throws Exception {
		// FrameCounter.screen is private and static, so it is read through reflection to see which
		// screen is shown.
		java.lang.reflect.Field f = FrameCounter.class.getDeclaredField("screen");
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void aMonsterRoleLoadsItsNameStatsFlagsDropsAndRules() {
		// role21.dat's rules land in sprites, its drop table in tileData, and its steps per
		// direction in costs.
		MonsterTemplate t = GameField.getInstance().loadRole("role21.dat");
		assertEquals(21, t.id);
		assertEquals(21, t.info.id);
		assertEquals("一", t.unitName);
		assertEquals(0, t.level);
		assertEquals(200, t.experience);
		assertEquals(300, t.health);
		// Direction 3 is right, and a step that way is 16 px.
		assertEquals(16, t.costs.getCost(3));
		assertFalse(t.npc || t.isBoss || t.usesOverlayPath);
		assertEquals(6, t.tileData.length);
		assertEquals(3, t.sprites.length);
		assertNotNull(t.getAction(3));
		assertNotNull(t.getAction(7));
		assertTrue(GameField.getInstance().loadRole("role2.dat").npc);
	}

	@Test
	public void aProjectileHitsTheHeroOnceUnlessItPierces() {
		// A projectile ItemInfo hurts the hero. After its first hit the effect stops running, so a
		// second call takes nothing.
		ItemInfo info = new ItemInfo();
		info.projectile = true;
		Effect shot = new Effect();
		shot.setItem(info);
		shot.damage = 40;
		shot.start();
		hero.defense = 0;
		hero.dodgeRate = -100;
		hero.addTimedEffect(shot);
		int life = hero.life;
		assertTrue(life < hero.maxLife);
		assertFalse(shot.running);
		hero.addTimedEffect(shot);
		assertEquals(life, hero.life);
		// With piercing set, the same stopped effect hurts the hero again.
		info.piercing = true;
		hero.addTimedEffect(shot);
		assertTrue(hero.life < life);
	}

	@Test
	public void anEffectStrikesTheMonstersItTouchesInOneTickOnly() {
		// Role 41's effect, owned by the hero, gives 100 on every call within one tick.
		Effect blast = new Effect();
		blast.setItem(GameField.getInstance().loadItemById((short) 41));
		blast.start();
		hero.tileY = 50;
		hero.hitRate = -100;
		assertSame(hero, blast.owner);
		assertEquals(100, blast.value());
		assertEquals(100, blast.value());
		// Once Engine.tick moves on, the same effect gives 0.
		Engine.tick++;
		assertEquals(0, blast.value());
	}

	// ----- AI rules -----

	@Test
	public void ruleConditionsTestTheHeroDistanceAndOwnLife() throws Exception {
		// The monster stands 30 px to the right of the hero. Rules for within 40 and for farther
		// than 20 match, and within 20 does not. Condition 3, life under 50 percent, matches only
		// after hpPercent is set to 40.
		FieldMonster m = monster(130, 100);
		assertTrue(rule(1, 40, 0, new int[][] {{0, 1}}).matches(m));
		assertFalse(rule(1, 20, 0, new int[][] {{0, 1}}).matches(m));
		assertTrue(rule(2, 20, 0, new int[][] {{0, 1}}).matches(m));
		assertFalse(rule(3, 50, 0, new int[][] {{0, 1}}).matches(m));
		m.life = 40;
		m.hpPercent = 40;
		assertTrue(rule(3, 50, 0, new int[][] {{0, 1}}).matches(m));
	}

	@Test
	public void aRuleRunsItsStepsThenAttacksFacingTheHero() throws Exception {
		FieldMonster m = monster(130, 100);
		// Steps: stand for 2 ticks, then attack. The first call starts the rule at statusType 0,
		// and the third starts the attack, facing left (direction 2) because the hero's x of 100
		// is less than 130.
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
		// Leaving state 3 ends the attack step, and the rule starts over at step 0.
		m.state = 2;
		m.template.updateSprites(m);
		assertEquals(0, m.frameCounter);
		assertEquals(0, m.statusType);
	}

	@Test
	public void aRuleWithACooldownWaitsBeforeItStartsAgain() throws Exception {
		FieldMonster m = monster(130, 100);
		// The rule has a 5000 ms cooldown, so after it ends it cannot start again at once.
		m.template.hasBackground = true;
		m.template.sprites = new Timer[] {rule(0, 0, 5000, new int[][] {{0, 1}})};
		m.template.updateSprites(m);
		assertTrue(m.finished);
		m.template.updateSprites(m);
		assertFalse(m.finished);
		assertTrue(Timer.isCoolingDown(m, 0));
		// Moving the menu timer back 6000 ms makes the elapsed time pass 5000, and the cooldown
		// entry is dropped.
		Game.menu.timer -= 6000;
		assertFalse(Timer.isCoolingDown(m, 0));
	}

	// ----- status effects -----

	@Test
	public void stunHaltsAMonsterUntilItWearsOff() {
		// Stun (kind 2) halts the monster for 10 ticks. Afterwards the monster moves again, but
		// the action is not marked done.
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
		// Burn (kind 1) takes 30 every 16 ticks: 50 falls to 20, and the next burn stops at 1, not
		// -10. Once its 100 ticks are spent, attachedEffect is cleared.
		AiBehavior burn = new AiBehavior();
		burn.kind = 1;
		burn.ticks = 100;
		burn.value = 30;
		hero.attachedEffect = burn.copy();
		hero.life = 50;
		Engine.tick += 16;
		hero.attachedEffect.update(hero);
		assertEquals(20, hero.life);
		Engine.tick += 16;
		hero.attachedEffect.update(hero);
		assertEquals(1, hero.life);
		Engine.tick += 100;
		hero.attachedEffect.update(hero);
		assertNull(hero.attachedEffect);
	}
}
