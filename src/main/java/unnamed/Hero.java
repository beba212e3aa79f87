/*
 * Runs the player character: its stats, bag of items, four equipment slots, skill levels, input
 * handling, combat and save data. onArrive is the per-frame entry point. It applies regeneration,
 * auto-uses potions, reads keys, plays the current action, moves the hero and starts any map event
 * under it. recalcStats derives the combat values from base values, per-level growth, percentage
 * bonuses and the bonuses that applySkillBonuses collects from skill levels. saveState and
 * loadState write and read the same fields in the same order, so the two must always be changed
 * together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Actor {

	/**
	 * Set while an auto-fight walk (state 6) or a flight (state 9) runs; moveAndAttack then moves
	 * by moveWithOffset and places the hero directly instead of routing.
	 */
	public boolean isPathMoving;

	/**
	 * Set by moveAndAttack when a battle trigger is under the hero and there is no target;
	 * handleInput then starts the auto-fight.
	 */
	public boolean canAttack;

	/**
	 * Set from the fly trigger in moveAndAttack; it is cleared there when the 御剑飞天 counter is 0,
	 * and cleared in onAnimationEnd when the flight lands.
	 */
	public boolean hasSkillTarget;

	/** Tile target of the flight, x in the high 16 bits and y in the low 16 bits. */
	public int targetPosition;

	/**
	 * Set by useLifePotion each time a life potion is used.
	 */
	public boolean isHealing;

	/**
	 * Receives the skill value of any skill whose flags include bit 12.
	 */
	public int skillRange;

	/**
	 * Consumed once by renderPendingEffects, which sets it to null afterwards.
	 */
	public short[] pendingEffectIds;

	/**
	 * Screen position where renderPendingEffects spawns its effects.
	 */
	public int drawX;

	public int drawY;

	/**
	 * Set by skill flag bits 13 to 15, and only while the matching item (122, 123 or 124) is in
	 * slot 3.
	 */
	public int bonusSkillValue;

	/**
	 * Raised by one on each level-up that is below the level cap; saved and loaded with the hero.
	 */
	public int roundCount;

	/**
	 * Counts frames spent in state 1; setAction resets it when the hero enters state 1 from
	 * another state.
	 */
	public int idleTicks;

	/**
	 * Step length per stage of an auto-fight walk, indexed by facing in onArrive.
	 */
	public int[] actionTimes;

	/**
	 * Counted down by one on every computeTurnOffset call; totalSteps keeps the starting value.
	 */
	public byte remainingSteps;

	public byte totalSteps;

	/**
	 * Extra offset passed to moveWithOffset during an auto-fight walk; computeTurnOffset
	 * recalculates it each step.
	 */
	public int moveOffset;

	/**
	 * Subtracted from every incoming hit before variance and defenseReduction are applied.
	 */
	public int defense;

	public int innerPower;

	public int maxInnerPower;

	public int baseAttack;

	/**
	 * Drives the critical chance in rollAttack: hitRate / 5 + 10 percent.
	 */
	public int hitRate;

	/**
	 * Drives the dodge chance in onAttacked and addTimedEffect: dodgeRate / 5 + 10 percent.
	 */
	public int dodgeRate;

	/**
	 * Capped at 40 by levelUp unless Difficulty.noLevelLimit is set.
	 */
	public int level = 1;

	/**
	 * Experience gathered toward the next level; gainExp subtracts expToNext from it on each
	 * level-up.
	 */
	public int expAccum;

	public int expToNext = 150;

	/**
	 * Percent taken off damage after defense is applied; autoUseInnerPotion sets 30 while item 120
	 * in slot 2 has spirit, and 0 when spirit or inner power runs out.
	 */
	public int defenseReduction;

	/**
	 * One action per state value; onEnter picks actions[state], so it needs an entry for every
	 * state this class enters.
	 */
	public Action[] actions;

	/**
	 * Read from the hero file; entry 0 drives the special attack in handleInput. Only the enabled
	 * flags are saved.
	 */
	public ItemEffect[] normalMonsterGroups;

	/**
	 * Entry 0 drives the attack started by startBossFight.
	 */
	public ItemEffect[] bossMonsterGroups;

	/**
	 * Base values added to the growth values in recalcStats.
	 */
	public int baseLife;

	public int baseInnerPower;

	public int baseAtk;

	public int baseDef;

	public int baseHit;

	public int baseDodge;

	public int baseCrit;

	public int baseBlock;

	/**
	 * Growth values added to the base values in recalcStats; levelUp raises the attack, defense,
	 * hit and crit growth.
	 */
	public int maxLifeBase = 400;

	public int maxInnerBase = 200;

	public int attackGrowth = 300;

	public int defenseGrowth = 5;

	public int hitGrowth = 10;

	public int dodgeGrowth = 20;

	public int critGrowth = 10;

	/**
	 * Mission ids that resetForNewGame resets. Each id must resolve to a mission, because the
	 * result is used without a null check.
	 */
	public short[] learnedSkillIds;

	/**
	 * Life and inner power restored every 16th tick by onArrive.
	 */
	public int lifeRegen;

	public int innerRegen;

	/**
	 * Set on pressing the fire key; onKeyReleased turns it into advanceRequested unless a dialog
	 * opened in between.
	 */
	public boolean isAutoFighting;

	/**
	 * Asks for the next combo step; onAnimationEnd and handleInput consume it.
	 */
	public boolean advanceRequested;

	/**
	 * Set by startCooldown and cleared by updateCooldown. While set, onAttacked and addTimedEffect
	 * ignore hits, and addInnerPower ignores drains.
	 */
	public boolean isStunned;

	public int stunStartTick;

	public int stunDuration;

	/**
	 * Bag keyed by item id and created with capacity 60; each entry is a Condition.
	 */
	public IdTable itemBag;

	/**
	 * Slot 2 holds items 118 to 121 and slot 3 holds items 122 to 124; refreshEquipEffects maps
	 * these ids to equipSlotA and equipSlotB.
	 */
	public Condition[] equippedItems = new Condition[4];

	/**
	 * Index 0 to 2 chosen from slot 2 (items 118, 119, 121), or -1; refreshEquipEffects uses it to
	 * pick the back info file.
	 */
	public int equipSlotA = -1;

	/**
	 * Index 0 to 2 chosen from slot 3 (items 122, 123, 124), or -1; it must be at least 0 for the
	 * boss-attack key to work.
	 */
	public int equipSlotB = -1;

	/**
	 * Drawn and looped by drawEffect whenever it is non-null.
	 */
	private Animation statusEffect;

	/**
	 * Monster group whose apply replaced the current action; it is reverted when the combo ends or
	 * the hero is hit.
	 */
	public ItemEffect activeAction;

	public int attackPct;

	public int hitBonus;

	public int dodgeBonus;

	public int blockBonus;

	/**
	 * Blocks key handling in onKeyPressed and onKeyReleased, and the per-frame handleInput in
	 * onArrive.
	 */
	public boolean frozen;

	/**
	 * Copied from an attacking monster's pending behavior; it is updated each frame by
	 * updateSkillAura and drawn in render.
	 */
	public AiBehavior attachedEffect;

	/**
	 * Notified of each monster hit; its power comes from skill bits 9 to 11, and tickSkillEffect
	 * clears it while item 120 drains spirit.
	 */
	public AiBehavior targetMonster;

	/**
	 * Percent added to max life in recalcStats.
	 */
	private int maxLifePctBase;

	/**
	 * Percent added to defense in recalcStats.
	 */
	private int defensePctBase;

	/**
	 * Second attack percent, applied after attackPct so the two compound.
	 */
	private int attackEquipPct;

	public int expBonusPct;

	public int lifeRegenBonus;

	/**
	 * Saved and loaded only; the default -1 is restored by resetForNewGame.
	 */
	private int lastEffectId = -1;

	public int money = 0;

	public int spiritStones = 0;

	public int unusedCount = 0;

	/**
	 * Quick-use potions chosen by refreshQuickSlots and used automatically when life, inner power
	 * or progress run low.
	 */
	public Condition lifePotion;

	public Condition innerPotion;

	public Condition spiritPotion;

	public GameField mapManager = null;

	public ActorRegistry resourceManager;

	public ImageBank screenManager;

	public Image auraImage;

	/**
	 * True while the slot 2 shield reduction is active; render then draws the shield and barrier
	 * animations.
	 */
	public boolean isShielded;

	public Animation shieldEffect;

	public Animation barrierEffect;

	/**
	 * Ranges 0 to 100; at 100 the boss-attack key becomes available, and using it resets the value
	 * to 0.
	 */
	public int progressPercent = 0;

	/**
	 * Set when a potion is used; render plays Game.menu.potionEffect once and then clears it.
	 */
	private boolean showPotionEffect;

	/**
	 * Life before the latest hit or recalculation, kept alongside life for display.
	 */
	public int prevLife;

	/**
	 * Skill-derived percent bonuses, rebuilt from zero by applySkillBonuses on each recalcStats.
	 */
	public int skillAtkBonus;

	public int skillHitBonus;

	public int skillDodgeBonus;

	public int skillCritBonus;

	public int skillDefBonus;

	public int skillBlockBonus;

	public int skillAuraBonus;

	/** High byte: requirement kind (1 skill, 2 item, 3 story); low byte: required skill or item. */
	private short[] skillCanLearn = { 
			0, 256, 259, 257, 0, 0,
			631, 630, 633, 0,
			264, 263, 262, 0,
			634, 635, 636 };

	/**
	 * One name per skill; the array length also sizes skillLevels, so all per-skill arrays must
	 * have the same length.
	 */
	public static final String[] skillNames = { 
			"剑技", "气力", "神力",
			"防护", "御剑飞天", "掠夺",
			"冰封咒", "火云箭", "天灵诀",
			"步法", "内劲", "天火", "寒冰", "法宝增效", "天雷破", "碧水咒", "破魔手"
			};
	
	/**
	 * One description per skill level, stored skill after skill with skillMaxLevels[i] entries
	 * each; getSkillDesc finds a row by summing the earlier maxima.
	 */
	public static final String[] skillDescriptions = {
			"提高连续技2%的攻击力","提高连续技4%的攻击力","提高连续技6%的攻击力",
			"提高连续技8%的攻击力","提高连续技10%的攻击力","提高1%暴击几率，1%闪避几率。",
			"提高2%暴击几率，2%闪避几率。","提高3%暴击几率，3%闪避几率。","提高4%暴击几率，4%闪避几率。",
			"提高5%暴击几率，5%闪避几率。","提高获得的神力的数值1点。","提高获得的神力的数值2点。",
			"提高获得的神力的数值3点。","提高获得的神力的数值4点。","提高获得的神力的数值5点。",
			"提高从装备获得的防御值1%。","提高从装备获得的防御值2%。","提高从装备获得的防御值3%。",
			"提高从装备获得的防御值4%。","提高从装备获得的防御值5%。",
			"御剑之术，可脚踏飞剑在空中飞行。",
			"使用终结技杀死怪物后获得金钱增加30%。","使用终结技杀死怪物后获得金钱增加60%。",
			"使用终结技杀死怪物后获得金钱增加100%。",
			"冰柱从天而降，攻击敌人。","火箭在敌人身上攻击。","飞剑从天而降，攻击敌人。",
			"增加1点移动速度，需配合玄武镜使用。","增加2点移动速度，需配合玄武镜使用。",
			"增加敌人1%的眩晕几率，需配合天灵盘使用。","增加敌人2%的眩晕几率，需配合天灵盘使用。",
			"增加敌人3%的眩晕几率，需配合天灵盘使用。","增加敌人4%的眩晕几率，需配合天灵盘使用。",
			"增加敌人1%的眩晕几率，需配合天灵盘使用。","增加敌人1%的燃烧几率，需配合天火令使用。",
			"增加敌人2%的燃烧几率，需配合天火令使用。","增加敌人3%的燃烧几率，需配合天火令使用。",
			"增加敌人4%的燃烧几率，需配合天火令使用。","增加敌人5%的燃烧几率，需配合天火令使用。",
			"增加敌人1%的冰冻几率，需配合寒冰古玉使用。","增加敌人2%的冰冻几率，需配合寒冰古玉使用。",
			"增加敌人3%的冰冻几率，需配合寒冰古玉使用。","增加敌人4%的冰冻几率，需配合寒冰古玉使用。",
			"增加敌人5%的冰冻几率，需配合寒冰古玉使用。","提高每次补气石增加的灵气10点。","提高每次补气石增加的灵气20点。",
			"提高每次补气石增加的灵气30点。","提高天雷破攻击力10%。","提高天雷破攻击力20%。",
			"提高天雷破攻击力30%。","提高碧水咒攻击力10%。","提高碧水咒攻击力20%。",
			"提高碧水咒攻击力30%。","提高破魔手攻击力10%。","提高破魔手攻击力20%。",
			"提高破魔手攻击力30%。"
	}; 
	
	/**
	 * Bits select which bonuses a skill sets in applySkillBonuses. For example, 0x0006 sets bits 1
	 * and 2, so skill 1 sets both the hit and the dodge bonus.
	 */
	private int[] skillBitFlags = new int[] { 
		0x0001, 0x0006, 0x0008, 0x0010, 0x0020, 0x0040, 0x0080, 0x0080, 0x0080, 0x0100,
		0x0200, 0x0400, 0x0800, 0x1000, 0x2000, 0x4000, 0x8000
		};

	/**
	 * Current level of each skill; 0 means the skill has not been learned. Saved as shorts.
	 */
	public int[] skillLevels = new int[skillNames.length];

	/**
	 * Highest level of each skill; it is also the block width of each skill in skillDescriptions
	 * and skillValueTable.
	 */
	public int[] skillMaxLevels = new int[] { 5, 5, 5, 5, 1, 3, 1, 1, 1, 2, 5, 5, 5, 3, 3,3, 3 };

	/**
	 * Bonus values laid out like skillDescriptions. For example, skill 1 at level 3 starts after
	 * skill 0's 5 entries, so the lookup is index 5 + 2 = 7, which gives 3.
	 */
	private int[] skillValueTable = new int[] { 
			2, 4, 6, 8, 10,
			1, 2, 3, 4, 5,
			1, 2, 3, 4, 5,
			1, 2, 3, 4, 5,
			1,
			30, 60, 100,
			1,
			1,
			1,
			1, 2,
			1, 2, 3, 4, 5,
			1, 2, 3, 4, 5,
			1, 2, 3, 4, 5,
			10, 20, 30, 
			10, 15, 20, 
			10, 15, 20, 
			10, 15, 20
			};

	/**
	 * Gets the shared singletons, creates the 60-entry bag, and loads resource 65 into the shield
	 * animation (mode 1) and the barrier animation (mode 0).
	 */
	public Hero() {
		screenManager = ImageBank.getInstance();
		mapManager = GameField.getInstance();
		resourceManager = ActorRegistry.getInstance();
		itemBag = new IdTable(60);
		shieldEffect = new Animation();
		resourceManager.load((short) 65, shieldEffect);
		shieldEffect.mode = 1;
		shieldEffect.restart();
		barrierEffect = new Animation();
		resourceManager.load((short) 65, barrierEffect);
		barrierEffect.mode = 0;
		barrierEffect.restart();
		auraImage = screenManager.getImage((short) 252);
		// The image is released from the bank right after it is fetched; auraImage keeps the
		// converted copy.
		screenManager.release((short) 252);
		auraImage = GraphicsUtil.convert(auraImage, 0);
	}

	private int getItemCount() {
		return itemBag.size;
	}

	/**
	 * Forces count level-ups without experience; the overflow counter is reset first, so it only
	 * counts the levels capped during this call.
	 */
	public final void advanceTurns(int count) {
		Game.expOverflow.count = 0;
		for (int i = 0; i < count; i++) {
			levelUp();
		}
	}

	/**
	 * For each pending id that names an item, spawns that item's icon. For any other entry, spawns
	 * effect 1400 and adds 50 while the value is negative; for example, -120 becomes -70, then
	 * -20, then 30, giving three spawns. The array must be non-null.
	 */
	public final void renderPendingEffects() {
		Inventory inv = Game.inventory;
		int len = pendingEffectIds.length;
		for (int i = 0; i < len; i++) {
			Item item;
			if ((item = Game.getItem(pendingEffectIds[i])) == null) {
				while (pendingEffectIds[i] < 0) {
					inv.spawnEffect((short) 1400, drawX, drawY, 96, 80);
					pendingEffectIds[i] += 50;
				}
			} else
				inv.spawnEffect(item.id, drawX, drawY, item.iconX, item.iconY);
		}
		pendingEffectIds = null;
	}

	/**
	 * Clamps at 100, and refreshes the HUD only when the value reaches 100.
	 */
	public final void addProgress(int amount) {
		progressPercent += amount;
		if (progressPercent >= 100) {
			progressPercent = 100;
			Game.menu.refreshHud();
		}
	}

	public final void completeProgress() {
		progressPercent = 100;
		Game.menu.refreshHud();
	}

	/**
	 * Called by loadState before the stats are recalculated, so bonuses from the previous session
	 * do not carry over.
	 */
	private void resetState() {
		equipSlotA = -1;
		hitBonus = 0;
		dodgeBonus = 0;
		blockBonus = 0;
	}

	/**
	 * The field order here is the save format, and loadState reads it back in exactly this order.
	 * The flag counts depend on the lengths of the monster group arrays, so loading needs arrays
	 * of the same length.
	 */
	public final void saveState(DataOutputStream out) throws Exception {

		int c;
		int i = 0;
		for (c = normalMonsterGroups.length; i < c; i++)
			out.writeBoolean(normalMonsterGroups[i].enabled);
		i = 0;
		for (c = bossMonsterGroups.length; i < c; i++)
			out.writeBoolean(bossMonsterGroups[i].enabled);

		out.writeUTF(label);
		// Shorts keep only 16 bits, so every value written with writeShort must fit in -32768 to
		// 32767 to be restored unchanged.
		out.writeShort(posX);
		out.writeShort(posY);
		out.writeByte(direction);
		out.writeShort(roundCount);
		out.writeShort(equipSlotB);
		out.writeShort(actions[1].getValue(0));
		out.writeShort(skillAuraBonus);
		out.writeShort(attackEquipPct);
		out.writeShort(lifeRegenBonus);
		out.writeShort(expBonusPct);
		out.writeShort(lastEffectId);

		out.writeShort(super.life);
		out.writeInt(defense);
		out.writeShort(defenseReduction);
		out.writeInt(innerPower);
		out.writeInt(maxInnerPower);
	    out.writeShort(baseAttack);
		out.writeShort(hitRate);
		out.writeShort(dodgeRate);
		out.writeShort(level);
		out.writeShort(expAccum);
		out.writeShort(baseLife);
		out.writeShort(baseInnerPower);
		out.writeShort(baseAtk);
		out.writeShort(baseDef);
		out.writeShort(baseHit);
		out.writeShort(baseDodge);
		out.writeShort(baseCrit);
		out.writeShort(baseBlock);
		out.writeShort(maxLifeBase);
		out.writeShort(maxInnerBase);
		out.writeShort(attackGrowth);
		out.writeShort(defenseGrowth);
		out.writeShort(hitGrowth);
		out.writeShort(dodgeGrowth);
		out.writeShort(critGrowth);
		out.writeShort(lifeRegen);
		out.writeShort(innerRegen);
		out.writeInt(money);
		// Stat image ids, then the bag with the equipped slots, then the skill levels; these
		// follow the scalar fields.
		saveEquipIds(out);
		saveSkills(out);
		saveSkillLevels(out);
		out.writeShort(Condition.sharedStateFirst);
		out.writeShort(Condition.sharedStateSecond);
		out.writeShort(Condition.sharedStateThird);
		out.writeShort(Condition.sharedStateFourth);
	}

	/**
	 * 99 puts a new item 118 into slot 2, adds it to the bag and refreshes the visuals. 1 removes
	 * one item 118 from the bag and unequips whatever is in slot 2. Any other value does nothing.
	 */
	public final void toggleShield(int v) {
		if (v == 99) {
			equippedItems[2] = new Condition(Game.getItem((short) 118));
			equippedItems[2].equip();
			addItem(equippedItems[2]);
			refreshEquipEffects();
		}
        if (v == 1) {
			removeOne((short) 118);
			if (equippedItems[2] == null)
				return;
			equippedItems[2].unequip();
			equippedItems[2] = null;
		}
	}

	/**
	 * Fills progress to 100 by spending one spirit potion. This needs progress below 100, a spirit
	 * potion held and an item in slot 3; the potion is removed from the bag when its count reaches
	 * 0.
	 */
	private void autoRestoreSpirit() {
		if (progressPercent == 100)
			return;
		if (spiritPotion == null)
			return;
		if (equippedItems[3] == null)
			return;
		completeProgress();
		spiritPotion.count--;
		StringBuffer sb;
		(sb = new StringBuffer()).append("自动使用");
		sb.append(spiritPotion.item.name);
		sb.append("恢复神力");
		Game.menu.showMessage(sb.toString().toCharArray());
		if (spiritPotion.count == 0) {
			itemBag.remove(spiritPotion.getId());
			spiritPotion = null;
		}
	}

	/**
	 * Runs on every 8th tick, and only while no script is running. With item 120 in slot 2, not
	 * stunned and not paused, it clears targetMonster and drains one spirit per run.
	 */
	private void tickSkillEffect() {
		if ((Engine.tick & 0x7) != 0)
			return;
		if (Game.script != null && !Game.script.reachedEnd())
			return;
		Condition anyShield;
		if ((anyShield = equippedItems[2]) != null
				&& anyShield.getId() == 120) {
			if (isStunned)
				return;
			if (anyShield.paused)
				return;
			targetMonster = null;
			if (anyShield.spirit > 0) {
				anyShield.spirit -= 1;
				Game.menu.refreshShield();
			}
		}
	}

	/**
	 * Writes every stat image id; loadEquipIds reads back the same count.
	 */
	private void saveEquipIds(DataOutputStream out) throws Exception {
        short[] ids = ((Stats) ActorRegistry.getInstance().table.get(ResourceKeys.STATS)).statValues;
		for (short id : ids) {
			out.writeShort(id);
		}
	}

	/**
	 * For example, 100 exp with a 20 percent bonus adds 120. The loop can pass several levels, and
	 * each level-up resets expToNext before the next test.
	 */
	public final void gainExp(int amount) {
		// The bonus percent scales the amount just gained.
		expAccum += amount * expBonusPct / 100;
		expAccum += amount;
		Game.expOverflow.count = 0;
		while (expAccum >= expToNext) {
			expAccum -= expToNext;
			levelUp();
		}
	}

	/**
	 * At the cap, the level is held at 40, the overflow counter is raised and the menu's end flag
	 * is set, with no growth applied.
	 */
	private void levelUp() {
		level += 1;
		if (!Difficulty.noLevelLimit) {
			if (level > 40) {
				Game.expOverflow.count += 1;
				level = 40;
				Game.menu.endReached = true;
				return;
			}
		}
		roundCount += 1;
		int maxTutorial =  Game.getCounter("技能教学");
		// Shows string 191 only while the 技能教学 counter is 0.
		switch (maxTutorial) {
		default:
			break;
		case 0:
			Game.menu.tutorialShown = true;
			Game.menu.messageBox.show(StringTable.getInstance().getString((short) 191));
		}
		attackGrowth += 5;
		defenseGrowth += 2;
		// Below level 10, hit and crit growth rise every level. Later they rise only while both
		// are under 40, and only when level % m == m - 1 with m = 1 + level / 10. For example,
		// level 15 gives m 2 and remainder 1, so they grow; level 16 does not.
		if (level < 10) {
			hitGrowth += 1;
			critGrowth += 1;
		} else if ((hitGrowth < 40) && (critGrowth < 40)) {
			int m = 1 + level / 10;
			if (level % m == m - 1) {
				hitGrowth += 1;
				critGrowth += 1;
			}
		}
		// recalcStats below replaces this with 10·L² + 80·L + 60; for example, level 2 gives 260.
		expToNext = (100 * level * level);
		Game.menu.refreshPanel();
		recalcStats();
		// After recalcStats a level-up fully restores life, and inner power is refilled on the next line.
		super.life = super.maxLife;
		innerPower = maxInnerPower;
		prevLife = super.life;
	}

	/**
	 * Restores the starting values, resets the missions of learned skills, clears all script
	 * counters and recalculates the stats. Equipment and the bag are left untouched.
	 */
	public final void resetForNewGame() {
		level = 1;
		equipSlotB = -1;
		maxLifePctBase = 0;
		defensePctBase = 0;
		attackEquipPct = 0;
		lifeRegenBonus = 0;
		expBonusPct = 0;
		lastEffectId = -1;
		defense = 0;
		innerPower = 8;
		maxInnerPower = 300;
		baseAttack = 0;
		hitRate = 0;
		dodgeRate = 0;
		expAccum = 0;
		expToNext = 150;
		baseLife = 0;
		baseInnerPower = 0;
		baseAtk = 0;
		baseDef = 0;
		baseHit = 0;
		baseDodge = 0;
		baseCrit = 0;
		hitGrowth = 0;
		dodgeGrowth = 0;
		critGrowth = 0;
		maxLifeBase = 300;
		maxInnerBase = 300;
		attackGrowth = 25;
		defenseGrowth = 10;
		hitGrowth = 12;
		dodgeGrowth = 20;
		critGrowth = 12;
		equipSlotA = -1;
		targetMonster = null;
		activeAction = null;
		if (learnedSkillIds != null) {
			int i = 0;
			for (int len = learnedSkillIds.length; i < len; i++) {
				GameItem g = MissionManager.getInstance().getMission(
						learnedSkillIds[i]);
				g.reset();
			}
		}
		Game.counters = new Hashtable<>();
		recalcStats();
	}

	/**
	 * Reads fields in the order saveState writes them. The monster groups and actions must already
	 * be loaded by loadFromFile. After reading, bonuses are cleared, the stats rebuilt, the
	 * equipped slots re-applied and the visuals reloaded.
	 */
	public final void loadState(DataInputStream in) throws Exception {

		int c;
		isStunned = false;
		targetMonster = null;
		int i = 0;
		for (c = normalMonsterGroups.length; i < c; i++)
			normalMonsterGroups[i].enabled = in.readBoolean();
		i = 0;
		for (c = bossMonsterGroups.length; i < c; i++)
			bossMonsterGroups[i].enabled = in.readBoolean();
		label = in.readUTF();
		// Java evaluates arguments left to right, so x is read before y, matching the write order.
		moveTo(in.readShort(), in.readShort());
		direction = in.readByte();
		roundCount = in.readShort();
		equipSlotB = in.readShort();
		actions[1].setValue(in.readShort());
		skillAuraBonus = in.readShort();
		attackEquipPct = in.readShort();
		lifeRegenBonus = in.readShort();
		expBonusPct = in.readShort();
		lastEffectId = in.readShort();

		super.life = in.readShort();
		defense = in.readInt();
		defenseReduction = in.readShort();
		innerPower = in.readInt();
		maxInnerPower = in.readInt();
		baseAttack = in.readShort();
		hitRate = in.readShort();
		dodgeRate = in.readShort();
		level = in.readShort();
		expAccum = in.readShort();
		baseLife = in.readShort();
		baseInnerPower = in.readShort();
		baseAtk = in.readShort();
		baseDef = in.readShort();
		baseHit = in.readShort();
		baseDodge = in.readShort();
		baseCrit = in.readShort();
		baseBlock = in.readShort();
		maxLifeBase = in.readShort();
		maxInnerBase = in.readShort();
		attackGrowth = in.readShort();
		defenseGrowth = in.readShort();
		hitGrowth = in.readShort();
		dodgeGrowth = in.readShort();
		critGrowth = in.readShort();
		lifeRegen = in.readShort();
		innerRegen = in.readShort();
		money = in.readInt();
		loadEquipIds(in);
		loadSkills(in);
		loadSkillLevels(in);
		Condition.sharedStateFirst = in.readShort();
		Condition.sharedStateSecond = in.readShort();
		Condition.sharedStateThird = in.readShort();
		Condition.sharedStateFourth = in.readShort();
		// The order matters: resetState clears the bonuses before recalcStats rebuilds the stats.
		resetState();
		recalcStatsHelper();
		recalcStats();
		Condition c3;
		// Unequip followed by equip applies the slot 2 and slot 3 effects once to the rebuilt
		// stats.
		if ((c3 = equippedItems[2]) != null) {
			c3.unequip();
			c3.equip();
		}
		Condition c2;
		if ((c2 = equippedItems[3]) != null) {
			c2.unequip();
			c2.equip();
		}
		action.apply(Game.player);
		// Both slot indexes are forced to -1 so that refreshEquipEffects sees them as changed and
		// reloads the info files.
		equipSlotA = -1;
		equipSlotB = -1;
		refreshEquipEffects();
	}

	/**
	 * For each id that differs from the current one, releases the old image and fetches the new
	 * one into the inherited images array; ids that match are left alone.
	 */
	private void loadEquipIds(DataInputStream in) throws Exception {
        short[] ids = ((Stats) ActorRegistry.getInstance().table.get(ResourceKeys.STATS)).statValues;
		int i = 0;
		int len = ids.length;
		while (i < len) {
			short tmp;
			if ((tmp = in.readShort()) != ids[i]) {
				ImageBank.getInstance().release(ids[i]);
				images[i] = ImageBank.getInstance().getImage((short) tmp);
				ids[i] = tmp;
			}
			i++;
		}
	}

	/**
	 * Writes the bag size, then each bag entry, then a presence flag per equipment slot with the
	 * item id.
	 */
	private void saveSkills(DataOutputStream out) throws Exception {
		int i = 0;
		int c = getItemCount();
		out.writeShort(c);
		while (i < c) {
			Condition inv;
			(inv = (Condition) itemBag.valueAt(i)).write(out);
			i++;
		}
		i = 0;
		for (c = equippedItems.length; i < c; i++) {
			if (equippedItems[i] == null) {
				out.writeBoolean(false);
			} else {
				out.writeBoolean(true);
				out.writeShort(equippedItems[i].getId());
			}
		}
	}

	/**
	 * Rebuilds the bag from the stream. Each equipped slot is then looked up in the bag by id, so
	 * a saved id missing from the bag leaves that slot null.
	 */
	private void loadSkills(DataInputStream in) throws Exception {
		itemBag.clear();
		short c = in.readShort();
		int i = 0;
		while (i < c) {
			Condition inv;
			(inv = new Condition()).read(in);
			itemBag.put(inv.getId(), inv);
			i++;
		}
		i = 0;
		for (int len = equippedItems.length; i < len; i++) {
			equippedItems[i] = null;
			if (in.readBoolean()) {
				short index = in.readShort();
				equippedItems[i] = getItem(index);
			}
		}
	}

	/**
	 * Kind 9 adjusts money and kind 10 adjusts spiritStones, using the ids of getAttrName; other
	 * kinds are ignored.
	 */
	public final void onStatChange(int kind, int delta) {
		switch (kind) {
		case 9:
			money += delta;
			return;
		case 10:
			spiritStones += delta;
			break;
		default:
			break;
		}
	}

	/**
	 * Display name for a stat kind; kind 4 and unknown kinds fall through to the default label.
	 */
	public static String getAttrName(int kind) {
		String ret;
		switch (kind) {
		case 0:
			ret = "生命";
			break;
		case 1:
			ret = "防御力";
			break;
		case 2:
			ret = "攻击力";
			break;
		case 3:
			ret = "怒气";
			break;
		case 5:
			ret = "暴击";
			break;
		case 6:
			ret = "命中";
			break;
		case 7:
			ret = "闪避";
			break;
		case 8:
			ret = "经验";
			break;
		case 9:
			ret = "金钱";
			break;
		case 10:
			ret = "精铁";
			break;
		case 11:
			ret = "新技能";
			break;
		default:
			ret = "不知道";
		}
		return ret;
	}

	/** The stat a script condition (kind 6) names, by the ids of getAttrName; others are 0. */
	public final int getStat(short stat) {
		// The index is the stat kind; index 4 is always 0, and the attack value comes from the
		// inherited tileY. A negative stat would fail the array lookup, so it must be 0 or more.
		int[] stats = { super.life, defense, super.tileY, innerPower, 0, hitRate, baseAttack, dodgeRate,
				expAccum, money, spiritStones };
		return stat < stats.length ? stats[stat] : 0;
	}

	/**
	 * Rebuilds the skill bonuses first, because the values below read them. Integer division
	 * truncates each percent step. For example, an attack of 100 with attackPct 10 and
	 * attackEquipPct 20 becomes 110 and then 132.
	 */
	public final void recalcStats() {
		applySkillBonuses();
		expToNext = (10 * level * level + 80 * level + 60);
		// Max life: base plus growth, then raised by maxLifePctBase percent.
		super.maxLife = (baseLife + maxLifeBase);
		maxInnerPower = (baseInnerPower + maxInnerBase);
		super.maxLife += super.maxLife * maxLifePctBase / 100;
		// Life and inner power are clamped to the new maxima, and prevLife follows life.
		prevLife = super.life = (super.life > super.maxLife ? super.maxLife
				: super.life);
		innerPower = (innerPower > maxInnerPower ? maxInnerPower : innerPower);
		super.tileY = (baseAtk + attackGrowth);
		super.tileY += super.tileY * attackPct / 100;
		defense = (baseDef + defenseGrowth);
		// Defense also gains skillDefBonus percent of baseAtk before the defense percent is
		// applied.
		defense += baseAtk * skillDefBonus / 100;
		defense += defense * defensePctBase / 100;
		super.tileY += super.tileY * attackEquipPct / 100;
		hitRate = (baseHit + hitGrowth + hitBonus);
		dodgeRate = (baseCrit + critGrowth + dodgeBonus);
		dodgeRate += dodgeRate * skillDodgeBonus / 100;
		hitRate += hitRate * skillHitBonus / 100;
	}

	/**
	 * Reads a skipped short, then the stat pairs, the action table, the monster groups and a
	 * string table. Any exception ends the load with no report, and fields read before the failure
	 * keep their new values.
	 */
	public final void loadFromFile(String fileName) {
		DataInputStream dis = null;
		try {
			dis = mapManager.openResource(fileName);
			dis.readShort();
			loadStatPairs(dis);
			loadLayers(dis);
			direction = 1;
			// onEnter needs actions, so it runs only after loadLayers.
			onEnter();
			loadMonsters(dis);
			readStrings(dis);
			dis.close();
			recalcStats();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Skips one byte, reads an unsigned count of actions, then reads one optional extra action and
	 * does not store it.
	 */
	private void loadLayers(DataInputStream in) throws IOException {
		in.read();
		int n = in.read() & 0xff;
		actions = new Action[n];
		for (int i = 0; i < n; i++) {
			Action layer = Action.read(in);
			actions[i] = layer;
		}
		boolean hasExtra;
		if (hasExtra = in.readBoolean()) {
			Action.read(in);
		}
	}

	/**
	 * A short count followed by that many stat ids, each handled by loadStat.
	 */
	private void loadStatPairs(DataInputStream in) throws IOException {
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			int statIndex = in.readShort();
			loadStat(in, statIndex);
		}
	}

	/**
	 * Ids 0, 1, 2, 3, 5, 6 and 7 read one short each. Life and inner power also set their maxima,
	 * and any other id reads nothing.
	 */
	private void loadStat(DataInputStream in, int id) throws IOException {
		switch (id) {
		case 0:
			super.life = in.readShort();
			super.maxLife = super.life;
			break;
		case 1:
			defense = in.readShort();
			break;
		case 2:
			super.tileY = in.readShort();
			break;
		case 3:
			innerPower = in.readShort();
			maxInnerPower = innerPower;
			break;
		case 5:
			hitRate = in.readShort();
			break;
		case 6:
			baseAttack = in.readShort();
			break;
		case 7:
			dodgeRate = in.readShort();
			break;
		default:
			break;
		}
	}

	/**
	 * One byte between the two groups is read and skipped.
	 */
	private void loadMonsters(DataInputStream in) throws IOException {
		normalMonsterGroups = readMonsterGroup(in);
		in.readByte();
		bossMonsterGroups = readMonsterGroup(in);
	}

	private static ItemEffect[] readMonsterGroup(DataInputStream in)
			throws IOException {
		// The count is an unsigned byte, so a group holds at most 255 entries.
		int c = in.readByte() & 0xff;
		ItemEffect[] list = new ItemEffect[c];
		for (int i = 0; i < c; i++) {
			ItemEffect cfg = new ItemEffect();
			cfg.read(in);
			list[i] = cfg;
		}
		return list;
	}

	/**
	 * Advances the stream past a count-prefixed list of UTF strings; the strings are not stored.
	 */
	private static void readStrings(DataInputStream in) throws IOException {
		int c = in.readByte() & 0xff;
		String[] arr = new String[c];
		for (int i = 0; i < c; i++) {
			arr[i] = in.readUTF();
		}
	}

	public final void heal(int amount) {
		super.life += amount;
		if (super.life >= super.maxLife)
			super.life = super.maxLife;
	}

	/**
	 * Below half of max inner power, uses one inner potion and then calls itself again. Several
	 * potions can therefore be used in one call, until inner power reaches half or the potions run
	 * out. Otherwise it updates the slot 2 shield reduction on Game.player.
	 */
	private void autoUseInnerPotion() {
		if (innerPower < maxInnerPower >> 1
				&& innerPotion != null
				&& innerPotion.count > 0) {
			innerPotion.use();
			innerPotion.count--;
			StringBuffer sb;
			(sb = new StringBuffer()).append("自动使用");
			sb.append(innerPotion.item.name);
			sb.append("恢复内力");
			Game.menu.showMessage(sb.toString().toCharArray());
			if (innerPotion.count == 0) {
				itemBag.remove(innerPotion.getId());
				innerPotion = null;
				refreshQuickSlots();
			}
			showPotionEffect = true;
			autoUseInnerPotion();
			Game.menu.refreshStatus();
			MissionManager.getInstance().updateAll();
			return;
		} else {
			Condition c;
			if ((c = equippedItems[2]) != null) {
				if (Game.player.defenseReduction < 0)
					;
				else {
					// When inner power or slot 2 spirit is used up, the reduction and the shield
					// are switched off; the purchase prompt appears only if a reduction was
					// active.
					if ((innerPower <= 0)
							|| (c.spirit <= 0)) {
						if (Game.player.defenseReduction != 0) {
							Game.menu.messageBox.style = 114;
							Game.menu.messageBox.showChoice("法宝灵气不足,是否购买无限灵气？".toCharArray());
						}
						Game.player.defenseReduction = 0;
						isShielded = false;
					}
				}
			}
			// Only item 120 with spirit left turns the 30 percent reduction and the shield on.
			if (innerPower > 0 && c != null) {
				if (c.getId() == 120)
					if (c.spirit > 0) {
						Game.player.defenseReduction = 30;
						isShielded=true;
					}
			}
		}
	}

	/**
	 * Drains are ignored while stunned, but gains still apply. Only the upper bound is clamped.
	 */
	public final void addInnerPower(int delta) {
		if (delta < 0 && isStunned)
			return;
		innerPower += delta;
		if (innerPower >= maxInnerPower)
			innerPower = maxInnerPower;
	}

	public final void restoreLifeFull() {
		super.life = super.maxLife;
	}

	public final void restoreInnerFull() {
		innerPower = maxInnerPower;
	}

	/**
	 * While the field is enabled, looks up a target only when there is none; when the field is
	 * disabled, the target is cleared.
	 */
	public final void refreshSession() {
		if (GameField.enabled && (target == null)) {
			target = mapManager.findTargetAt(this);
			return;
		}
		if (!GameField.enabled)
			target = null;
	}

	public final void onEnter() {
		action = actions[(state)];
	}

	/**
	 * Per-frame update. Regeneration, potions and auras run before the pause check, and input,
	 * movement and events run after it.
	 */
	public final void onArrive() {
		Object localObject = null;
		if (GameState.isLocked())
			return;
		if (state == 1)
			idleTicks += 1;
		// Regeneration applies once every 16 ticks.
		if ((Engine.tick & 0xF) == 0) {
			heal(lifeRegen);
			addInnerPower(innerRegen);
		}
		tickSkillEffect();
		useLifePotion();
		autoUseInnerPotion();
		autoRestoreSpirit();
		updateSkillAura();
		if (Game.menu.paused)
			return;
		refreshEquipEffects();
		if ((!Game.menu.cutscene) && !frozen)
			handleInput();
		// State 6 skips the action's animation and moves along the auto-fight step schedule.
		if ((action != null) && (state != 6))
			try {
				action.apply(this);
			} catch (Exception e) {
			}
		else {
			moveStep = 0;
			computeTurnOffset();
			if (facing < actionTimes.length)
				moveStep = actionTimes[facing];
		}
		refreshSession();
		if (moving) {
			moveAlongPath(false, false);
			Game.menu.updateCamera();
		} else
			moveAndAttack();
		// The target stays highlighted only during this frame's update, and it is unhighlighted
		// below before events are checked.
		if (hasTarget()) {
			if (!Game.menu.suppressHighlight)
				((Actor) target).highlighted = true;
		}
		updateCooldown();
		// When no script is running, looks for an event at the target's position, or at the hero's
		// own if there is no target. The event is started and stepped once, and it is dropped
		// right away if it has already finished.
		if ((Game.script == null) || (Game.script.reachedEnd())) {
			if (hasTarget())
				((Actor) target).highlighted = false;
			int x = posX;
			int y = posY;
			if (hasTarget()) {
				x = target.posX;
				y = target.posY;
			}
			GameState gs;
			if ((gs = Game.inventory.getEventAt(x, y)) != null) {
				gs.reset();
				Game.script = gs;
				gs.step();
				if (Game.script.reachedEnd())
					Game.script = null;
			}
		}
	}

	/**
	 * Updates facing and, when facing changes and the action has a stage for it, sets the menu
	 * combo stage.
	 */
	public final void refreshConnection() {
		byte prev = facing;
		updateFacing();
		int offset;
		if ((prev != facing) && ((offset = action.stageFor(speed, facing)) >= 0))
			Game.menu.setComboStage(offset);
		Connection conn;
		if ((conn = Game.costs.getConnection()) != null) {
			Connection connection = conn;
			Object localObject = null;
			int check = 0;
			if (1 == 0 && (!(conn instanceof HttpConnection))) {
				Game.player = null;
			}
		}
	}

	/**
	 * Advances the behavior copied from a monster, unless the game is suspended.
	 */
	private void updateSkillAura() {
		Object localObject = null;
		if (GameState.isSuspended())
			return;
		if (attachedEffect != null)
			attachedEffect.update(this);
	}

	/**
	 * Does nothing with no step and no target. In path mode it moves by offset and places the hero
	 * directly; otherwise it steps and then either places the hero or routes it. The battle and
	 * fly triggers are checked only on the routed and path branches, because the direct branch
	 * returns first.
	 */
	private void moveAndAttack() {
		if ((moveStep == 0) && !hasTarget())
			return;
		if (isPathMoving)
			moveWithOffset(direction, moveStep, moveOffset);
		else
			stepActor(this, direction, moveStep);
		if (!isPathMoving) {
			if (!mapManager.needsRoute(this, nextX, nextY)) {
				if ((posX == nextX) && (posY == nextY))
					return;
				Game.foreground.moveTo(this, nextX, nextY);
				return;
			} else
				Game.inventory.routeMove(this, direction,  posX, posY, nextX, nextY,
						false, false);
		} else
			Game.foreground.moveTo(this, nextX, nextY);
		canAttack = (Game.inventory.hasBattleTrigger() && !hasTarget());
		hasSkillTarget = Game.inventory.hasFlyTrigger();
		int k = Game.getCounter("技能教学");
		// Without the 御剑飞天 counter, the flight is cancelled: keys are cleared, the hero goes idle
		// and string 183 is shown.
		if (hasSkillTarget && (Game.getCounter("御剑飞天") == 0)) {
			hasSkillTarget = false;
			KeyState ks;
			(ks = Game.menu.keys).clear();
			state = 2;
			onEnter();
			Game.menu.messageBox.show(StringTable.getInstance().getString((short) 183));
			if (k < 1) {
				Game.menu.tutorialShown = true;
			}
		}
		Game.menu.updateCamera();
	}

	/**
	 * Hit states 4, 5 and 6 return to state 2 when their animation ends. State 0 is the combo, and
	 * speed holds the current step in it.
	 */
	public final void onAnimationEnd() {
		if ((state == 4) || (state == 5) || (state == 6)) {
			state = 2;
			onEnter();
			isPathMoving = (this.canAttack = false);
			return;
		}
		if (state == 9) {
			// Flight keeps looping until the tile matches; for example, targetPosition 0x00050003
			// lands when posX >> 4 is 5 and posY >> 4 is 3.
			if (((posX >> 4 != (targetPosition >> 16 & 0xFFFF)) || 
					(posY >> 4 != (targetPosition & 0xFFFF)))) {
				resetAnimation();
			} else {
				state = 2;
				onEnter();
				isPathMoving = (this.hasSkillTarget = false);
			}
			return;
		}
		if (state != 0) {
			resetAnimation();
			return;
		}
		// A combo step ends the combo unless a fire-key release asked to continue, and the combo
		// also ends after action.stepCount steps.
		if (!advanceRequested) {
			finishAction();
			return;
		}
		advanceRequested = false;
		speed += 1;
		if (speed >= action.stepCount) {
			finishAction();
			return;
		}
		currentFrame = action.frameFor(direction, speed);
		resetAnimation();
		action.apply(this);
	}

	/**
	 * Reverts any monster-group action, resets the combo counters and returns to state 2.
	 */
	private void finishAction() {
		if (activeAction != null) {
			activeAction.revert();
			activeAction = null;
		}
		speed = 0;
		Game.menu.setComboStage(0);
		state = 2;
		onEnter();
	}

	/**
	 * Counts live, visible monsters in four strips up to 48 pixels long. Left (2) and right (3)
	 * are tested first, then negative dy (0) and positive dy (1). The hero keeps its direction if
	 * that strip holds a monster; otherwise it turns to the strip with the most monsters, and a
	 * tie goes to the lower index.
	 */
	private void chooseBestDirection() {
		Object localObject = null;
		if (GameState.isSuspended())
			return;
		byte[] counts = new byte[4];
		boolean found = false;
		int n = mapManager.unitsByName.size();
		for (int i = 0; i < n; i++) {
			FieldMonster m;
			if ((!(m = mapManager.units[i]).alive) || (!m.visible)
					|| (m.dying))
				continue;
			int dx = m.posX - posX;
			int dy = m.posY - posY;
			boolean xClose = Math.abs(dx) <= 16;
			boolean yClose = Math.abs(dy) <= 16;
			if ((dx <= 0) && (dx >= -48) && (yClose)) {
				counts[2]++;
				found = true;
			} else if ((dx >= 0) && (dx <= 48) && (yClose)) {
				counts[3]++;
				found = true;
			} else if ((dy <= 0) && (dy >= -48) && (xClose)) {
				counts[0]++;
				found = true;
			} else if ((dy >= 0) && (dy <= 48) && (xClose)) {
				counts[1]++;
				found = true;
			}
		}
		if ((counts[direction] != 0) || (!found))
			return;
		int best = -1;
		int bestCount = 0;
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] <= bestCount)
				continue;
			bestCount = counts[i];
			best = i;
		}
		if (best == direction)
			return;
		direction = best;
		recalcStatsHelper();
	}

	/**
	 * Limit is half of totalSteps, minus one if odd, and at most 3. For example, totalSteps 7
	 * gives limit 2, so the first two steps use -5 and -10 and the last two use 10 and then 5.
	 * Offsets apply only when the player faces 2 or 3.
	 */
	private void computeTurnOffset() {
		int[] startOffsets = { -5, -10, -20 };
		int[] endOffsets = { 5, 10, 20 };
		int half = totalSteps >> 1;
		if ((totalSteps & 0x1) == 1)
			half--;
		int limit = half >= startOffsets.length ? startOffsets.length : half;
		int done = totalSteps - remainingSteps;
		moveOffset = 0;
		int type;
		if (((type = Game.player.direction) == 2) || (type == 3)) {
			if (done < limit)
				moveOffset = startOffsets[done];
			else if ((remainingSteps < limit) && (remainingSteps >= 0)) {
				// remainingSteps is below limit here, so it is at most 2 and indexes endOffsets
				// safely.
				moveOffset = endOffsets[remainingSteps];
			}
		}
		if (facing == 3) {
			if (remainingSteps >= 3)
				facing = 1;
			else if (remainingSteps == 2)
				facing = 2;
			else if (remainingSteps == 1)
				facing = 3;
		}
		remainingSteps = ((byte) (remainingSteps - 1));
	}

	/**
	 * Splits the battle value into steps of 10. For example, 47 gives 4 steps and actionTimes {10,
	 * 10, 10, 10, 7}. frameCount must be at least 5.
	 */
	private void startAutoFight() {
		int amount = Game.inventory.getBattleValue();
		state = 6;
		onEnter();
		setLooping(true);
		onEnter();
		action.apply(this);
		remainingSteps = ((byte) (amount / 10));
		totalSteps = remainingSteps;
		actionTimes = new int[frameCount];
		actionTimes[0] = 10;
		actionTimes[1] = 10;
		actionTimes[2] = 10;
		actionTimes[3] = 10;
		actionTimes[4] = (amount % 10);
		moveStep = actionTimes[0];
		isPathMoving = (true);
	}

	/**
	 * Checks in priority order: special attack, boss attack, pending combo start, hit states,
	 * auto-fight, flight, and then the direction keys. The first case that applies returns.
	 */
	private void handleInput() {
		if ((state == 6) || (state == 9))
			return;
		KeyState key = Game.menu.keys;
		// The special attack needs the field trigger, an item in slot 2 with at least 15 spirit,
		// and 30 inner power. It costs the inner power and starts a 30-tick cooldown, during which
		// hits are ignored.
		if (!Game.menu.busy && (mapManager.specialTrigger) && (key.isPressed(3))
				&& ((state == 0) || (state == 4) || (state == 1) || (state == 2))) {
			if (equippedItems[2].spirit < 15) {
				Game.menu.messageBox.style = 114;
				Game.menu.messageBox.showChoice("法宝灵气不足,是否购买无限灵气？".toCharArray());
				return;
			}
			if (innerPower < 30) {
				Game.menu.messageBox.showBanner("内力不足".toCharArray());
				return;
			}
			innerPower -= 30;
			if (innerPower < 0)
				innerPower = 0;
			mapManager.specialTrigger = false;
			Game.menu.specialActive = true;
			activeAction = normalMonsterGroups[0];
			state = 0;
			activeAction.apply();
			action = activeAction.action;
			setLooping(true);
			action.apply(this);
			key.clear();
			startCooldown(30);
			return;
		}
		if (!Game.menu.busy
				 && !Game.menu.specialActive
				 && (key.isPressed(9)) && (equipSlotB >= 0)
				&& (progressPercent == 100)
				&& ((state == 0) || (state == 4) || (state == 1) || (state == 2))) {
			if (Game.menu.locked)
				return;
			progressPercent = 0;
			Game.menu.specialReady = false;
			startBossFight();
			key.clear();
			return;
		}
		if (advanceRequested && (state != 0) && (!Game.menu.busy)) {
			state = 0;
			onEnter();
			chooseBestDirection();
			advanceRequested = false;
			return;
		}
		if ((state == 0) || (state == 4)) {
			return;
		}
		if ((state != 6) && (canAttack)) {
			startAutoFight();
			return;
		}
		if ((state != 9) && (hasSkillTarget)) {
			targetPosition = Game.inventory.getFlyTarget();
			state = 9;
			onEnter();
			setLooping(true);
			onEnter();
			action.apply(this);
			isPathMoving = true;
			return;
		}
		// Each key pair maps to one walking direction 0 to 3 in state 1; with no direction key
		// held, the hero returns to state 2.
		if ((key.isPressed(11)) || (key.isPressed(2))) {
			setAction(1, 0);
		} else if ((key.isPressed(13)) || (key.isPressed(8))) {
			setAction(1, 1);
		} else if ((key.isPressed(10)) || (key.isPressed(4))) {
			setAction(1, 2);
		} else if ((key.isPressed(12)) || (key.isPressed(6))) {
			setAction(1, 3);
		} else {
			if (state == 2) {
				key.clear();
				return;
			}
			if ((key.isPressed(11)) || (key.isPressed(2)) || (key.isPressed(13))
					|| (key.isPressed(8)) || (key.isPressed(10))
					|| (key.isPressed(4)) || (key.isPressed(12))
					|| (key.isPressed(6)))
				return;
			state = 2;
			onEnter();
			key.clear();
		}
	}

	/**
	 * Plays bossMonsterGroups[0] as a combo and starts a 15-tick cooldown.
	 */
	public final void startBossFight() {
		Object localObject = null;
		if (GameState.isSuspended())
			return;
		activeAction = bossMonsterGroups[0];
		state = 0;
		activeAction.apply();
		action = activeAction.action;
		setLooping(true);
		action.apply(this);
		startCooldown(15);
	}

	/**
	 * Maps slot 2 items 118, 119 and 121 to equipSlotA 0 to 2, and slot 3 items 122 to 124 to
	 * equipSlotB 0 to 2. Info files are loaded and resources acquired only for changed indexes.
	 * When both slots are empty, both info files are released.
	 */
	public final void refreshEquipEffects() {
		Condition val = equippedItems[2];
		Condition armor = equippedItems[3];
		if ((armor == null) && (val == null)) {
			equipSlotA = -1;
			equipSlotB = -1;
			if (Game.menu.frontInfo != null) {
				resourceManager.release((int) Game.menu.frontInfo.resource.id);
				Game.menu.frontInfo = null;
			}
			if (Game.menu.backInfo != null) {
				resourceManager.release((int) Game.menu.backInfo.resource.id);
				Game.menu.backInfo = null;
			}
			return;
		}
		boolean frontChanged = false;
		boolean backChanged = false;
		if (val != null) {
			if ((val.getId() == 118) && (equipSlotA != 0)) {
				equipSlotA = 0;
				frontChanged = true;
			}
			if ((val.getId() == 119) && (equipSlotA != 1)) {
				equipSlotA = 1;
				frontChanged = true;
			}
			if ((val.getId() == 121) && (equipSlotA != 2)) {
				equipSlotA = 2;
				frontChanged = true;
			}
		}
		if (armor != null) {
			if ((armor.getId() == 122) && (equipSlotB != 0)) {
				equipSlotB = 0;
				backChanged = true;
			}
			if ((armor.getId() == 123) && (equipSlotB != 1)) {
				equipSlotB = 1;
				backChanged = true;
			}
			if ((armor.getId() == 124) && (equipSlotB != 2)) {
				equipSlotB = 2;
				backChanged = true;
			}
		}
		if ((Game.menu.frontInfo != null) && (backChanged))
			resourceManager.release((int) Game.menu.frontInfo.resource.id);
		if ((Game.menu.backInfo != null) && (frontChanged))
			resourceManager.release((int) Game.menu.backInfo.resource.id);
		
		String[] frontInfoFiles = { "role15.dat", "role17.dat", "role16.dat" };
		String[] backInfoFiles = { "role41.dat", "role42.dat", "role43.dat" };
		// The back slot index selects from frontInfoFiles and the front slot from backInfoFiles, so
		// each index must stay within 0 to 2.
		if ((equipSlotB >= 0) && (backChanged)) {
			Game.menu.frontInfo = new ItemInfo();
			Game.menu.frontInfo.load(frontInfoFiles[equipSlotB]);
			resourceManager
					.acquire(Game.menu.frontInfo.resource.id);
		}
		if ((equipSlotA >= 0) && (frontChanged)) {
			Game.menu.backInfo = new ItemInfo();
			Game.menu.backInfo.load(backInfoFiles[equipSlotA]);
			resourceManager
					.acquire(Game.menu.backInfo.resource.id);
		}
	}

	/**
	 * Does nothing if both the state and the direction are unchanged.
	 */
	private void setAction(int newState, int direction) {
		if ((state == newState) && (this.direction == direction))
			return;
		if ((state != 1) && (newState == 1))
			idleTicks = 0;
		state = newState;
		this.direction = direction;
		onEnter();
	}

	public final void moveTo(int px, int py) {
		Game.foreground.moveTo(this, px, py);
	}

	/**
	 * Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the aura sits centred three pixels below
	 * the hero's position.
	 */
	private void drawAura(Graphics g, int camX, int camY) {
		if ((state == 2) || (state == 4) || (state == 0) || (state == 1))
			g.drawImage(auraImage, posX - camX, posY - camY + 3,33);
	}

	/**
	 * Draws in layers: aura, shield, body, status effect, attached behavior, barrier, and then the
	 * one-shot potion effect.
	 */
	public final void render(Graphics g, int camX, int camY) {
		drawAura(g, camX, camY);
		if (!Game.menu.cutscene && isShielded) {
			shieldEffect.x = posX;
			shieldEffect.y = posY;
			shieldEffect.draw(g, camX, camY);
			shieldEffect.advanceLoop();
		}
		drawBody(g, camX, camY);
		drawEffect(g, camX, camY);
		if (attachedEffect != null)
			attachedEffect.draw(g, this);
		if (!Game.menu.cutscene)
			if (isShielded || isStunned) {
				barrierEffect.x = posX;
				barrierEffect.y = posY;
				barrierEffect.draw(g, camX, camY);
				barrierEffect.advanceLoop();
			}
		if (showPotionEffect) {
			Game.menu.potionEffect.x = posX;
			Game.menu.potionEffect.y = posY;
			Game.menu.potionEffect.drawFrame(g, camX, camY);
			// When the potion effect finishes, it is rewound and hidden, so it plays once per
			// potion use.
			if (Game.menu.potionEffect.isFinished()) {
				showPotionEffect = false;
				Game.menu.potionEffect.restart();
				return;
			}
			Game.menu.potionEffect.advance();
		}
	}

	private void drawEffect(Graphics g, int camX, int camY) {
		if (statusEffect == null)
			return;
		statusEffect.x = posX;
		statusEffect.y = posY;
		statusEffect.draw(g, camX, camY);
		statusEffect.advance();
		if (statusEffect.isFinished())
			statusEffect.restart();
	}

	/**
	 * Key 53 is KEY_NUM5. A press arms isAutoFighting and tries to interact; if that opens a
	 * dialog, the flag is dropped so the release requests nothing.
	 */
	public final void onKeyPressed(int key) {
		if (frozen)
			return;
		switch (key) {
		case -5:
		case 53:
			isAutoFighting = true;
			tryInteract();
			break;
		default:
			break;
		}
		if ((Game.menu.talking) || (Game.menu.inDialog))
			isAutoFighting = false;
	}

	/**
	 * A push target takes precedence over a nearby building. Nothing starts while a dialog or
	 * script is active.
	 */
	private void tryInteract() {
		if ((Game.menu.talking) || (Game.menu.inDialog))
			return;
		if ((Game.script != null) && (!Game.script.reachedEnd()))
			return;
		GameState gs;
		if ((gs = mapManager.findPushTarget()) != null) {
			Game.menu.talking = true;
			Game.script = gs;
			return;
		}
		Dialog d;
		GameState event;
		if (((d = mapManager.findBuildingNear()) != null)
				&& ((event = d.getEvent()) != null)) {
			Game.menu.inDialog = true;
			event.reset();
			Game.script = event;
			Game.menu.currentDialog = d;
		}
	}

	/**
	 * Releasing the fire key after an unconsumed press requests the next combo step.
	 */
	public final void onKeyReleased(int key) {
		if (frozen)
			return;
		if ((Game.menu.talking) || (Game.menu.inDialog)) {
			isAutoFighting = false;
			return;
		}
		switch (key) {
		case -5:
		case 53:
			if (isAutoFighting) {
				advanceRequested = true;
				isAutoFighting = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A damage roll of 0 sets life to 0 at once. Otherwise the dodge roll is made, then defense is
	 * subtracted, ±10 percent variance is added and defenseReduction is applied. For example, 200
	 * - 50 = 150, variance +20 gives 156, and 30 percent reduction gives 110.
	 */
	public final void onAttacked(FieldMonster enemy) {
		if (isStunned)
			return;
		if (enemy.pendingBehavior != null) {
			attachedEffect = enemy.pendingBehavior.copy();
			enemy.pendingBehavior = null;
		}
		if (targetMonster != null) {
			targetMonster.onHit(enemy);
		}
		if (state != 0) {
			// The hero turns to the partner of the enemy's direction: 0 and 1 swap, and 2 and 3
			// swap.
			if ((enemy.direction == 0) || (enemy.direction == 2))
				direction = (enemy.direction + 1);
			else {
				direction = (enemy.direction - 1);
			}
		}
		int packed;
		if ((packed = enemy.rollDamage()) == 0) {
			super.life = 0;
			return;
		}
		if (dodgeRate / 5 + 10 > Game.randomRange(0, 100))
			return;
		packed = packed - defense;
		packed = packed + packed * Game.randomRange(-50, 50) / 500;
		packed -= packed * defenseReduction / 100;
		if (packed < 0)
			packed = 1;
		packed &= 16777215;
		prevLife = super.life;
		super.life -= packed;
		useLifePotion();
		// onDeath runs only when life goes below 0, not when it reaches exactly 0.
		if (super.life < 0) {
			onDeath();
			return;
		}
		if (activeAction != null) {
			activeAction.revert();
			activeAction = null;
		}
		Game.menu.setComboStage(0);
		if (enemy.isHeavyHit()) {
			state = 5;
			onEnter();
			return;
		}
		state = 4;
		onEnter();
	}

	/**
	 * Uses one potion per call and calls itself again, so several potions can be used in a row
	 * until life is at least half of max or no potion is left.
	 */
	private void useLifePotion() {
		if (lifePotion == null)
			return;
		// Potions are used only while life is below half of max life (maxLife >> 1); for example, a
		// max of 400 triggers below 200.
		if (super.life >= super.maxLife >> 1)
			return;
		isHealing = true;
		lifePotion.use();
		lifePotion.count--;
		if (prevLife < super.life)
			prevLife = super.life;
		StringBuffer sb;
		(sb = new StringBuffer()).append("自动使用");
		sb.append(lifePotion.item.name);
		sb.append("恢复生命");
		Game.menu.showMessage(sb.toString().toCharArray());
		if (lifePotion.count == 0) {
			itemBag.remove(lifePotion.getId());
			lifePotion = null;
			refreshQuickSlots();
		}
		showPotionEffect = true;
		useLifePotion();
		Game.menu.refreshStatus();
		MissionManager.getInstance().updateAll();
	}

	/**
	 * Picks the first held life potion from 17 and 19, the first inner potion from 18 and 20, and
	 * item 127 as the spirit potion.
	 */
	public final void refreshQuickSlots() {
		lifePotion = null;
		innerPotion = null;
		spiritPotion = null;
		short[] lifeItems;
		int ln = (lifeItems = new short[] { 17, 19 }).length;
		for (int i = 0; i < ln; i++) {
			Condition c;
			if ((c = getItem(lifeItems[i])) != null) {
				lifePotion = c;
				Game.menu.refreshQuickBar();
				break;
			}
		}
		short[] innerItems = new short[] { 18, 20 };
		for (int i = 0; i < ln; i++) {
			Condition c;
			if ((c = getItem(innerItems[i])) != null) {
				innerPotion = c;
				Game.menu.refreshQuickBar();
				break;
			}
		}
		spiritPotion = getItem((short) 127);
	}

	/**
	 * Each effect hits the hero only once, unless its template is piercing. The damage steps match
	 * onAttacked, but every hit here leads to state 4.
	 */
	public final void addTimedEffect(Effect target) {
		if (target.hasHit) {
			if (!target.template.piercing)
				return;
		}
		target.hasHit = true;
		if (isStunned)
			return;
		target.onHit();
		if (state != 0) {
			if ((target.direction == 0) || (target.direction == 2))
				direction = (target.direction + 1);
			else {
				direction = (target.direction - 1);
			}
		}
		int damage;
		if ((damage = target.getDamage()) == 0) {
			super.life = 0;
			return;
		}
		if (dodgeRate / 5 + 10 > Game.randomRange(0, 100))
			return;
		damage = damage - defense;
		int variance = Game.randomRange(-50, 50);
		damage = damage + damage * variance / 500;
		damage -= damage * defenseReduction / 100;
		if (damage < 0)
			damage = 1;
		damage &= 16777215;
		prevLife = super.life;
		super.life -= damage;
		useLifePotion();
		if (super.life < 0) {
			onDeath();
			return;
		}
		if (activeAction != null) {
			activeAction.revert();
			activeAction = null;
		}
		Game.menu.setComboStage(0);
		state = 4;
		onEnter();
	}

	private static void onDeath() {
		Game.script = null;
		Game.menu.pendingAction = null;
		Game.menu.messageBox.style = 109;
		Game.menu.messageBox.showChoice(StringTable.getInstance().getString((short) 132));
	}

	/**
	 * Ends the stun once stunDuration ticks have passed since stunStartTick.
	 */
	private void updateCooldown() {
		Object localObject = null;
		if (GameState.isLocked())
			return;
		if (!isStunned)
			return;
		if (Engine.tick - stunStartTick >= stunDuration) {
			isStunned = false;
			stunStartTick = (this.stunDuration = 0);
		}
	}

	public final void startCooldown(int ticks) {
		isStunned = true;
		stunStartTick = Engine.tick;
		stunDuration = ticks;
	}

	/**
	 * A non-stackable item replaces any entry with the same id. A stackable item already held
	 * gains exactly 1, whatever the incoming count is, and only a new stack refreshes the quick
	 * slots.
	 */
	public final void addItem(Condition item) {
		if (!item.isStackable()) {
			itemBag.put(item.getId(), item);
			return;
		}
		Condition old;
		if ((old = (Condition) itemBag.get(item.getId())) != null) {
			old.count++;
			return;
		}
		itemBag.put(item.getId(), item);
		refreshQuickSlots();
	}

	/**
	 * Items 118, 119 and 121 also unlock skills 7, 6 and 8 at level 1.
	 */
	public final void learnSkill(short itemId) {
		if (itemId == 118)
			skillLevels[7] = 1;
		if (itemId == 119)
			skillLevels[6] = 1;
		if (itemId == 121)
			skillLevels[8] = 1;
		addSkill(itemId, 1);
	}

	/**
	 * The item id must resolve to item data. Stackable kinds add amount to the stack; other kinds
	 * are added only if not already held.
	 */
	public final void addSkill(short itemId, int amount) {
		Item meta = Game.getItem(itemId);
		
		Condition old = (Condition) itemBag.get(itemId);
		if (Condition.isStackableType(meta.category)) {
			if (old == null) {
				Condition c;
				(c = new Condition(itemId)).count = amount;
				itemBag.put(itemId, c);
				refreshQuickSlots();
			} else {
				
				old.count += amount;
			}
			return;
		}
		if (old != null)
			return;
		itemBag.put(itemId, new Condition(meta));
	}

	/**
	 * The first slot holding the item decides. Items without levels always pass, and items with
	 * levels pass only at minValue or above.
	 */
	public final boolean hasEquippedEffect(Item item, int minValue) {
		if (item == null)
			return false;
		Object localObject = null;
		int i = 0;
		int len = equippedItems.length;
		while (i < len) {
			Condition c;
			if (((c = equippedItems[i]) != null) && (c.item.id == item.id)) {
				boolean has;
				if ((has = c.hasLevel()) && (c.level >= minValue)) {
					return true;
				}
				if (!has)
					return true;
				return false;
			}
			i++;
		}
		return false;
	}

	public final void onEnemyNear(FieldMonster monster) {
		if (monster.template.immune)
			return;
		if (monster.engaged)
			return;
		int dx = Math.abs(monster.posX - posX);
		int dy = Math.abs(monster.posY - posY);
		// Only monsters within 240 by 320 pixels are considered, and item 118 needs the spirit
		// roll and a monster at 40 life or below.
		if ((dx < 240) && (dy < 320)) {
			if (monster.life <= 0)
				return;
			Condition weapon;
			if ((weapon = equippedItems[2]) == null)
				return;
			short itemId;
			if ((itemId = weapon.item.id) == 119) {
				// Items 119 and 121 trigger only on an active boss and return before the spirit
				// roll.
				if ((monster.bossInfo != null)
						&& (monster.bossInfo.active)) {
					mapManager.specialTrigger = true;
					monster.engaged = true;
				}
				return;
			}
			if (itemId == 121) {
				if ((monster.bossInfo != null)
						&& (monster.bossInfo.active)) {
					mapManager.specialTrigger = true;
					monster.engaged = true;
				}
				return;
			}
			int r = Game.randomRange(0, 100);
			if (weapon.spirit == 0)
				return;
			// Spirit of 400 or more always passes this gate; 200 to 399 passes when r is at most
			// 50, and 1 to 199 when r is at most 30.
			if (weapon.spirit < 400) {
				if (weapon.spirit >= 200) {
					if (r > 50)
						return;
				} else if (weapon.spirit >= 1) {
					if (r > 30)
						return;
				}
			}
			if (itemId == 118) { if (monster.life <= 40) {

					mapManager.specialTrigger = true;
					monster.engaged = true;
				}
				return;
			}
			if (itemId == 119) {
				if ((monster.life <= 30)
						|| ((monster.bossInfo != null) && (monster.bossInfo.active))) {
					mapManager.specialTrigger = true;
					monster.engaged = true;
				}
				return;
			}
			if (itemId == 121) {
				if ((monster.life <= 50)
						|| ((monster.bossInfo != null) && (monster.bossInfo.active))) {
					mapManager.specialTrigger = true;
					monster.engaged = true;
				}
				return;
			}
		}
	}

	public final Condition getItem(short id) {
		return (Condition) itemBag.get(id);
	}

	/**
	 * Returns 0 while locked or when the item is not held.
	 */
	public final int getItemCountById(short itemId) {
		Object localObject = null;
		if (GameState.isLocked())
			return 0;
		Condition c;
		if ((c = (Condition) itemBag
				.get(itemId)) == null)
			return 0;
		return c.count;
	}

	/**
	 * Counts the stackable entries first, then fills an exact-size array; it returns null when
	 * there are none or the game is suspended.
	 */
	public final Condition[] getUsableItems() {
		Object localObject = null;
		if (GameState.isSuspended())
			return null;
		int i = 0;
		int c;
		int n = c = getItemCount();
		int count = 0;
		while (i < c) {
			Condition it;
			if ((it = (Condition) itemBag.valueAt(i)).isStackable())
				count++;
			i++;
		}
		if (count == 0)
			return null;
		Condition[] array = new Condition[count];
		int k = 0;
		i = 0;
		while (i < n) {
			Condition it;
			if ((it = (Condition) itemBag.valueAt(i)).isStackable()) {
				array[k] = it;
				k++;
			}
			i++;
		}
		return array;
	}

	/**
	 * Same two-pass scheme as getUsableItems, for gear entries.
	 */
	public final Condition[] getFullItems() {
		int n = getItemCount();
		int count = 0;
		int i = 0;
		for (int len = n; i < len; i++) {
			Condition it;
			if ((it = (Condition) itemBag.valueAt(i)).isGear()) {
				count++;
			}
		}
		if (count == 0)
			return null;
		Condition[] arr = new Condition[count];
		int k = 0;
		i = 0;
		for (int len = n; i < len; i++) {
			Condition it;
			if ((it = (Condition) itemBag.valueAt(i)).isGear()) {
				arr[k] = it;
				k++;
			}
		}
		return arr;
	}

	/**
	 * Stackable items lose amount and are removed at 0 or below; other items are removed whole.
	 */
	public final void removeItem(short itemId, int amount) {
		Condition item;
		if ((item = (Condition) itemBag.get(itemId)) == null)
			return;
		if (item.isStackable()) {
			item.count -= amount;
			if (item.count <= 0)
				itemBag.remove(itemId);
			return;
		}
		itemBag.remove(itemId);
	}

	/** Attack value doubled; the sign bit marks a critical hit. */
	public final int rollAttack() {
		// For example, tileY 100 with skillAtkBonus 10 gives 110, shifted to 220. The critical
		// chance is hitRate / 5 + 10 percent.
		int packed = (super.tileY + super.tileY * skillAtkBonus / 100) << 1;
		if (Game.randomRange(0, 100) < hitRate / 5 + 10)
			packed |= -2147483648;
		return packed;
	}

	public final void removeOne(short itemId) {
		removeItem(itemId, 1);
	}

	private void resetBonuses() {
		bonusSkillValue = 0;
		skillAtkBonus = 0;
		skillHitBonus = 0;
		skillDodgeBonus = 0;
		skillCritBonus = 0;
		skillDefBonus = 0;
		skillBlockBonus = 0;
	}

	/**
	 * An entry of 0 or a skill already learned allows learning. Kind 1 needs the named skill, kind
	 * 2 needs the named item held, kind 3 never allows it, and other kinds allow it. For example,
	 * 259 is kind 1 with skill 3.
	 */
	public final boolean canLearn(int index) {
		if (skillCanLearn[index] == 0)
			return true;
		if (skillLevels[index] != 0)
			return true;
		int type = skillCanLearn[index] >> 8 & 0xFF;
		int req = skillCanLearn[index] & 0xFF;
		if (type == 1) {
			if (skillLevels[req] > 0)
				return true;
			return false;
		}
		if (type == 2) {
			if (getItemCountById((short) req) > 0)
				return true;

			return false;
		} else if (type == 3) {
			return false;
		}
		return true;
	}

	/**
	 * Returns -1 unless the requirement is another skill, and 0 while locked.
	 */
	public final int getRequiredSkill(int index) {
		Object localObject = null;
		if (GameState.isLocked()) {
			return 0;
		}
		if ((skillCanLearn[index] >> 8 & 0xFF) != 1) {
			return -1;
		}
		return skillCanLearn[index] & 0xFF;
	}

	/**
	 * Returns null when nothing blocks learning; otherwise it returns the reason, which is checked
	 * starting with the max-level case.
	 */
	public final String getLearnHint(int index) {
		StringBuffer sb;
		sb = new StringBuffer();
		if (skillLevels[index] >= skillMaxLevels[index]) {
			return sb.append("已经达到最高级了").toString();
		}
		
		if (skillCanLearn[index] == 0)
			return null;
		int type = skillCanLearn[index] >> 8 & 0xFF;
		int req = skillCanLearn[index] & 0xFF;
		if (type == 1) {
			if (skillLevels[req] > 0) {
				return null;
			}
			return sb.append("需要习得").append(skillNames[req]).toString();
		}
		if (type == 2) {
			if (getItemCountById((short) req) > 0)
				return null;
			return sb.append("需要通过剧情才可习得").toString();
		}
		if (type == 3) {
			return sb.append("需要通过剧情才可习得").toString();
		}
		return null;
	}

	/**
	 * For each learned skill, the value at its current level goes to every bonus its flag bits
	 * select, so a later skill overwrites an earlier one on the same bit. Bit 7 has no case, so
	 * skills 6 to 8 set nothing here.
	 */
	private void applySkillBonuses() {
		resetBonuses();
		Condition c = equippedItems[3];
		int len = skillLevels.length;
		for (int i = 0; i < len; i++) {
			int lv;
			if ((lv = skillLevels[i] - 1) >= 0) {
				int flags = skillBitFlags[i];
				int value = getSkillValue(i, lv);
				for (int bf = 0; bf < 16; bf++) {
					if ((flags >> bf & 1) != 1)
						continue;
					switch (bf) {
					case 0:
						skillAtkBonus = value;
						break;
					case 1:
						skillHitBonus = value;
						break;
					case 2:
						skillDodgeBonus = value;
						break;
					case 3:
						skillCritBonus = value;
						break;
					case 4:
						skillDefBonus = value;
						break;
					case 5:
						Game.setCounter("御剑飞天", 1);
						break;
					case 6:
						skillBlockBonus = value;
						break;
					case 8:
						// Re-equipping item 120 around the assignment makes its equip step use the
						// new aura value.
						if ((equippedItems[2] != null)
								&& (equippedItems[2].getId() == 120)) {
							equippedItems[2]
									.unequip();
							skillAuraBonus = value;
							equippedItems[2]
									.equip();
							Game.menu.refreshShield();
						} else {
							skillAuraBonus = 0;
						}
						break;
					case 9:
					case 10:
					case 11:
						if (targetMonster != null) {
							targetMonster.power = value;
						}
						break;
					case 12:
						skillRange = value;
						break;
					case 13:
						if ((c != null)
								&& (c.getId() == 122)) {
							bonusSkillValue = value;
						}
						break;
					case 14:
						if ((c != null)
								&& (c.getId() == 123)) {
							bonusSkillValue = value;
						}
						break;
					case 15:
						if ((c != null)
								&& (c.getId() == 124)) {
							bonusSkillValue = value;
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * For example, a skill at level 2 costs 200 + 1000 = 1200.
	 */
	public final int getSkillCost(int index) {
		return 200 + skillLevels[index] * 500;
	}

	/**
	 * The argument is a skill index passed to getSkillCost; money is reduced by that cost.
	 */
	public final void spendSpirit(int amount) {
		money -= getSkillCost(amount);
	}

	private void saveSkillLevels(DataOutputStream out) throws Exception {
		int i = 0;
		for (int c = skillLevels.length; i < c; i++)
			out.writeShort(skillLevels[i]);
	}

	private void loadSkillLevels(DataInputStream in) throws Exception {
		int i = 0;
		for (int c = skillLevels.length; i < c; i++)
			skillLevels[i] = in.readShort();
	}

	/**
	 * Levels 0 and 1 both show the first row. For example, skill 2 at level 3 starts after 10
	 * rows, so it reads row 12.
	 */
	public final String getSkillDesc(int index) {
		int i = 0;
		if ((i = skillLevels[index]) > 0)
			i--;
		int n = 0;
		for (int c = 0; c < index; c++)
			n += skillMaxLevels[c];
		return skillDescriptions[(n + i)];
	}

	/**
	 * The level is zero-based; the offset is the sum of the maxima of all earlier skills.
	 */
	private int getSkillValue(int index, int level) {
		int n = 0;
		for (int i = 0; i < index; i++)
			n += skillMaxLevels[i];
		return skillValueTable[(n + level)];
	}
}
