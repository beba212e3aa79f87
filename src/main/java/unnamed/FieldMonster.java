/*
 * Runs one monster on the field map, from its stats to its death rewards. applyLevelStats turns
 * the template level and the unit's own level into health and combat values. onArrive is the
 * per-tick update that walks, runs triggers and, once the monster is defeated, pays out rewards.
 * onAttack and onEncounter take damage and switch the integer state: 4 for the hit reaction, 7 or
 * 5 for dying. advance walks the current action path and completes those states. State is shared
 * through the bits of flagBits, the packed home position and the four script slots, and save and
 * load must write and read fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FieldMonster extends Actor
{
	/**
	 * Set by code outside this class; not read in this file.
	 */
	public int slotKey;
	public String caption;
	public MonsterTemplate template;
	public int level;
	public GameState slot0, slot1, slot2, slot3, slot4;
	public boolean hostile;
	public int defense;
	public int attackPower;
	/**
	 * Health as a whole percent of maxLife, kept in step by setHealth, updateHpPercent and
	 * applyLevelStats; the tutorial guard in onEncounter reads it.
	 */
	public int hpPercent = 100;
	public long lastUpdate;
	/**
	 * Home position with x in the high 16 bits and y in the low 16; x=5, y=7 packs to 0x00050007,
	 * and reset unpacks it back into x and y.
	 */
	public int packedPosition;
	public boolean immobile;
	private boolean boosted;
	public boolean disabled;
	public Animation activeEffect;
	public AiBehavior pendingAction, nextAction;
	/**
	 * Bit 0 seen, bit 1 patrolling, bit 2 chasing, bit 4 defeated, bit 5 awake, bit 6 stunned, bit
	 * 7 death handled.
	 */
	public int flagBits;
	public Image indicatorImage;
	public int rank;
	public boolean paused, finished, engaged, playingIntro;
	public int frameCounter, moveIndex;
	public int waitCount, auxCount;
	public int statusType, statusBonus;
	/**
	 * When false, only a hero whose equipped item in slot 2 has the id scriptId can fight this
	 * monster; any other encounter starts fallbackScript.
	 */
	public boolean defaultAi = true;
	public short scriptId;
	public GameState fallbackScript;
	public Animation intro = new Animation();
	/**
	 * When not -1, onAttack only counts effects whose owner has this id, and onEncounter applies
	 * the low-health tutorial guard.
	 */
	public int followId = -1;
	
	public static final int[] STAT_TABLE = {
		2500, 1, 20, 1, 25, 1, 500, 0, 0, 0, 0, 180000, 0, 280, 0, 100, 4000, 0, 0, 0, 0,
		250000, 0, 350, 0, 200, 7000, 0, 0, 0, 0, 600000, 800, 0, 500, 1, 10000, 0, 0, 0, 1000000, 0, 1200, 0, 800,
		1, 20000, 0, 0, 0, 0, 25000, 0, 50, 0, 25, 500, 0, 0, 0, 400, 100, 25, 6, 6, 4, 14, 6, 5, 600, 600, 100, 30,
		10, 4, 6, 22, 8, 5, 600, 1000, 900, 40, 12, 16, 4, 80, 10, 0, 0, 0, 5000, 30, 40, 50, 0, 7, 10, 0, 0, 0,
		200000, 0, 400, 0, 250, 0, 0, 0, 0, 0, 2000, 0, 0, 0, 0, 0, 0, 0, 0, 500, 1200, 250, 0, 18, 3, 20, 7, 8, 0,
		0, 500, 1200, 250, 0, 18, 3, 20, 7, 8, 0, 0	};

	public FieldMonster()
	{
		// Every monster starts with the indicator strip that drawAura slices into four frames, and
		// is marked awake.
		indicatorImage = ImageBank.getInstance().loadImage((short) 201);
		ActorRegistry.getInstance().register((short) 94, intro);
		intro.reset();
		setAwake(true);		
	}

	private void setDeathHandled(boolean flag)
	{
		if (flag)
		{
			flagBits |= 0x80;
			return;
		}
		flagBits &= 0x7f;
	}

	public final void setStunned(boolean flag)
	{
		if (flag)
		{
			flagBits |= 0x40;
			return;
		}
		flagBits &= 0xbf;
	}

	public final boolean isStunned()
	{
		if ((flagBits >> 6 & 1) == 1)
		{
			return true;
		}
		return false;		
	}

	public final void setAwake(boolean flag)
	{
		if (flag)
		{
			flagBits |= 0x20;
			return;
		}
		flagBits &= 0xdf;
	}

	public final boolean isAwake()
	{
		if ((flagBits >> 5 & 1) == 1)
		{
			return true;
		}
		return false;
	}

	private void setDefeated(boolean flag)
	{
		if (flag)
		{
			flagBits |= 0x10;
			return;
		}
		flagBits &= 0xef;
	}

	/**
	 * Reports false while a GameState is suspended, so onArrive skips the death branch until the
	 * suspension ends.
	 */
	public final boolean isDefeated()
	{
		if (GameState.isSuspended()) return false;
		if ((flagBits >> 4 & 1) == 1)
		{
			return true;
		}
		return false;		
	}

	public final void setSeen(boolean flag)
	{
		if (flag)
		{
			flagBits |= 1;
			return;
		}
		flagBits &= 0xfe;
	}

	private boolean isSeen()
	{
		if ((flagBits & 1) == 1)
		{
			return true;
		}
		return false;		
	}

	public final void setPatrolling(boolean flag)
	{
		if (flag)
		{
			flagBits |= 2;
			return;
		}
		flagBits &= 0xfd;
	}

	private boolean isPatrolling()
	{		
		if (GameState.isSuspended()) return false;
		if ((flagBits >> 1 & 1) == 1)
		{
			return true;
		}
		return false;		
	}
	
	public final void setChasing(boolean flag)
	{
		// While a GameState is locked the chasing bit keeps its current value, whichever flag is
		// passed.
		if (GameState.isLocked()) return;
		if (flag)
		{
			flagBits |= 4;
			return;
		}
		flagBits &= 0xfb;
	}

	private boolean isChasing()
	{
		if ((flagBits >> 2 & 1) == 1)
		{
			return true;
		}
		return false;	
	}

	/**
	 * A positive value resets both life and maxLife, so hpPercent comes out as 100; zero or less
	 * only zeroes life and hpPercent and leaves maxLife as it was.
	 */
	public final void setHealth(int health)
	{
		if (health <= 0)
		{
			life = 0;
			hpPercent = 0;
			return;
		}
		life = health;
		maxLife = health;
		hpPercent = (life * 100) / maxLife;
	}

	/**
	 * With life 50 and maxLife 200 this gives 25; negative life is reported as 0 instead of a
	 * negative percent.
	 */
	private void updateHpPercent()
	{
		if (life < 0)
		{
			hpPercent = 0;
			return;
		}
		// Assumes maxLife, the maximum health, is non-zero.
		hpPercent = (life * 100) / maxLife;
	}

	/**
	 * Index 2 also records the current position as the new home that reset returns to; indexes
	 * outside 0 to 3 are ignored.
	 */
	public final void setSlot(GameState screen, int index)
	{
		switch (index)
		{
			case 0:
				slot0 = screen;
				return;
			case 1:
				slot1 = screen;
				return;
			case 2:
				slot2 = screen;
				packedPosition = (x << 16 | y & 0xFFFF);
				return;
			case 3:
				slot3 = screen;
				return;
			default:
				return;
		}
	}

	/**
	 * Only slots 0 to 3 can be read here; any other index gives null.
	 */
	public final GameState getSlot(int index)
	{
		switch (index)
		{
			case 0:
				return slot0;
			case 1:
				return slot1;
			case 2:
				return slot2;
			case 3:
				return slot3;
			default:
				return null;
		}
	}

	public final void setHome(int homeX, int homeY)
	{
		packedPosition = (homeX << 16 | homeY & 0xFFFF);
	}

	/**
	 * The template picks one layer, overlay first, then background, else foreground; reset,
	 * onEnter and moveTowards use the same order so the monster stays on one layer.
	 */
	public final void walkTo(int targetX, int targetY)
	{
		if (template.usesOverlayPath)
		{
			Game.overlay.moveTo(this, targetX, targetY);
			return;
		}
		if (template.usesBackgroundPath)
		{
			Game.background.moveTo(this, targetX, targetY);
			return;
		}
		Game.foreground.moveTo(this, targetX, targetY);
	}

	/**
	 * Must run after state changes so the action matches the new state.
	 */
	public final void loadAction()
	{
		action = template.getAction(state);
	}

	/**
	 * The one-shot effect is painted and advanced before the hidden check, so it finishes even
	 * while the monster is invisible.
	 */
	public final void render(Graphics g, int cx, int cy)
	{
		if (Game.menu.hideHud && hostile && !engaged) return;
		if (activeEffect != null)
		{
			activeEffect.paint(g, cx, cy);
			activeEffect.advance();
			if (activeEffect.isDone())
			{
				activeEffect = null;
			}
		}
		if (hidden) return;
		if (!hasTarget) return;
		boolean flag;
		// While the intro plays it replaces the body; the frame that finishes it restarts it and
		// falls through to a normal draw.
		if (playingIntro)
		{
			intro.x = x;
			intro.y = y;
			intro.draw(g, cx, cy);
			if (!intro.isDone())
			{
				intro.advance();
				return;
			}
			playingIntro = false;
			intro.restart();
		}
		drawBody(g, cx, cy);
		drawAura(g, cx, cy);
		if (pendingAction != null)
		{
			pendingAction.render(g, this);
		}
		// The hint sprite is skipped while the death state 7 plays, while an unfinished script
		// runs, while the HUD is hidden or when not engaged.
		flag = (state == 7) || ((Game.script != null) && (!Game.script.reachedEnd())) || (Game.menu.hideHud) || (!engaged);
		if (!flag)
		{
			if (Game.player.equippedItems[2] == null)
			{
				GameField.getInstance().hasBlocked = false;
			}
			else
			{
				GameField.getInstance().hasBlocked = true;
			}
			// The hint is placed above the top of the hit box, at y minus its height.
			getBounds(hitBox);
			Game.menu.hintSprite.x = x;
			Game.menu.hintSprite.y = y - hitBox.getHeight();
			Game.menu.hintSprite.draw(g, cx, cy);
		}
	}

	/**
	 * The strip holds four frames of equal width: 0 patrolling, 1 seen, 2 chasing, 3 the
	 * template's own indicator. Only the highest-priority one is drawn, centred on x above the
	 * bounds. A 64-pixel strip gives 16-pixel frames, so chasing reads from source x 32.
	 */
	private void drawAura(Graphics graphics, int mapX, int mapY)
	{
		if (hostile)
		{
			return;
		}
		int iconWidth = indicatorImage.getWidth() >> 2;
		int iconHeight = indicatorImage.getHeight();
		Rect bounds = GameField.getInstance().scratchRectB;
		getBounds(bounds);
		int auraX = x - mapX;
		int auraY = y - mapY;
		if (isChasing())
		{
			GraphicsUtil.drawRegion(graphics, indicatorImage, auraX - (iconWidth >> 1), auraY - bounds.getHeight() - iconHeight, iconWidth << 1, 0, iconWidth, iconHeight);
		}
		else
		{
			if (isSeen())
			{
				GraphicsUtil.drawRegion(graphics, indicatorImage, auraX - (iconWidth >> 1), auraY - bounds.getHeight() - iconHeight, iconWidth, 0, iconWidth, iconHeight);
			}
			else
			{
				if (isPatrolling())
				{
					GraphicsUtil.drawRegion(graphics, indicatorImage, auraX - (iconWidth >> 1), auraY - bounds.getHeight() - iconHeight, 0, 0, iconWidth, iconHeight);
				}
				else
				{
					if (template.showsIndicator)
					{
						GraphicsUtil.drawRegion(graphics, indicatorImage, auraX - (iconWidth >> 1), auraY - bounds.getHeight() - iconHeight, iconWidth * 3, 0, iconWidth, iconHeight);
					}
				}
			}
		}
	}

	/**
	 * Revives the monster at its packed home position with full life and idle state 2, clears the
	 * defeat and death-handled bits, then adds it back to the layer its template names.
	 */
	public final void reset()
	{
		pendingAction = null;
		halted = false;
		state = 2;
		life = maxLife;
		engaged = false;
		x = (packedPosition >> 16) & 0xFFFF;
		y = packedPosition & 0xFFFF;
		setDefeated(false);
		setDeathHandled(false);
		restartMove();
		if (template.usesOverlayPath)
		{
			Game.overlay.add(this);
			return;
		}
		if (template.usesBackgroundPath)
		{
			Game.background.add(this);
			return;
		}
		Game.foreground.add(this);
	}

	/**
	 * Rewards are paid when the monster dies. The hero first gains attackPower, doubled with the
	 * skill book; the template experience then spawns the reward effects.
	 */
	private void initStats()
	{		
		Hero hero = Game.player;
		int gain = this.attackPower;
		if (Difficulty.hasSkillBook)
		{
			gain *= 2;
		}
		hero.gainExp(gain);
		int exp = template.experience;
		// The double-money purchase doubles the reward; the boost adds the player's bonus percent on top; with
		// both, 100 exp and a 50 percent bonus give 100 * 250 / 100 = 250.
		if ((!Difficulty.hasMoneyPack) || (!boosted))
		{
			if ((Difficulty.hasMoneyPack) || (!boosted))
			{
				if ((Difficulty.hasMoneyPack) || (boosted))
				{
					if (Difficulty.hasMoneyPack) exp <<= 1;
					else
						if (boosted)
						{
							exp += (exp * Game.player.bonusPercent) / 100;
						}
				}
			}
			else
			{
				exp += (exp * Game.player.bonusPercent) / 100;
			}
		}
		else
		{
			exp = (exp * (Game.player.bonusPercent + 200)) / 100;
		}
		// Paid in chunks of 400, then one effect for the rest: 950 gives two effects with id 1400
		// and one with id 1150.
		for (;exp > 400;exp -= 400)
		{
			Game.inventory.spawnEffect((short) 1400, x, y, 96, 80);
		}
		if (exp > 0)
		{
			Game.inventory.spawnEffect((short) (1000 + exp), x, y, 96, 80);
		}
		short[] drop = template.tileData;
		int count = drop.length;
		// each drop entry is three values: item id, unused, chance in percent
		for (int i = 0; i < count; i += 3)
		{
			int rnd;
			// An entry drops when the roll does not exceed its chance value.
			if ((rnd = Game.randomRange(0, 100)) > drop[i + 2]) continue;
			short itemId;
			// Ids 80 and 81 only raise the hero's counters and show a message; every other id
			// spawns as a pickup with the item's icon position.
			if ((itemId = drop[i]) == 80)
			{
				hero.goldDrops++;
				StringTable st = StringTable.getInstance();
				StringBuffer sb = new StringBuffer();
				sb.append(st.getString((short) 24)).append(st.getString((short) 39)).append(template.unitName).append('\u4e2a');
				Game.menu.addText(sb.toString().toCharArray());
			}
			else if (itemId == 81)
			{
				hero.gemDrops++;
				StringTable st = StringTable.getInstance();
				StringBuffer sb = new StringBuffer();
				sb.append(st.getString((short) 24)).append(st.getString((short) 40)).append(template.unitName).append('\u4e2a');
				Game.menu.addText(sb.toString().toCharArray());
			}
			else
			{
				Item item = Game.getItem(drop[i]);
				Game.inventory.spawnEffect(itemId, x, y, item.iconX, item.iconY);
			}
		}
	}

	/**
	 * Looks for a target only while the field is enabled, the monster is idle and it has no target
	 * yet; disabling the field clears the target.
	 */
	public final void updateTalk()
	{
		if (GameField.enabled)
		{
			if ((target == null) && (state == 2))
			{
				target = GameField.getInstance().findTargetAt(this);
				return;
			}
		}
		if (!GameField.enabled)
		{
			target = null;
		}
	}

	/**
	 * Per-tick update. Input lock, no target, a running animation and the intro each end the tick
	 * early, before the death check.
	 */
	public final void onArrive()
	{
		if (Game.menu.inScripted && Game.menu.lockInput) return;
		if (!hasTarget) return;
		if (animation != null) return;
		if (playingIntro) return;
		// A boss stores its position in the BOSSX and BOSSY counters. Slot 1 runs once as the
		// death script unless the finalscript counter is 1; it becomes the active script only if
		// one step did not already finish it.
		if (isDefeated())
		{
			setDeathHandled(true);
			if (template.isBoss)
			{
				Game.setCounter("BOSSX", x);
				Game.setCounter("BOSSY", y);
				GameField.getInstance().commitMoves();
			}
			boolean flag = Game.getCounter("finalscript") == 1;
			if (slot1 != null && !flag)
			{
				slot1.reset();
				slot1.step();
				if (!slot1.reachedEnd())
				{
					Game.script = slot1;
				}
				initStats();
				return;
			}
			initStats();
			return;
		}		
		// An unfinished action of kind 2 or 3 is dropped here, which also releases the field block
		// and the engaged flag that onEncounter set for it.
		if (pendingAction != null && !pendingAction.done
			&& ((pendingAction.kind == 2) || (pendingAction.kind == 3)))
		{
			pendingAction = null;
			GameField.getInstance().hasBlocked = false;
			engaged = false;
		}
		if (Game.menu.paused) return;
		if (Game.menu.hideHud) return;
		updateTalk();
		runTrigger();
		if (halted) return;
		// Hostile monsters animate only while the menu timer runs, no cutscene is on and they are
		// not in states 3, 4, 5 or 7. Friendly ones animate if they use the background layer or
		// are shown from the start.
		if (Game.menu.timer != 0L && !Game.menu.inCutscene && state != 4 && state != 7 && state != 3 && state != 5 && hostile
				|| !hostile && template.usesBackgroundPath
				|| !hostile && !template.hidesOnStart)
		{
			template.updateSprites(this);
		}

		if (moving)
		{
			moveAlongPath(template.usesOverlayPath, template.usesBackgroundPath);
			return;
		}
		walk();
	}

	/**
	 * When updateFrame changes the path type, the menu selection follows the step index that the
	 * action reports for the new type.
	 */
	public final void syncWithServer()
	{
		byte prevType = pathType;
		updateFrame();
		if (pathType != prevType)
		{
			int index = action.lookupStep(pathIndex, pathType);
			if (index >= 0)
			{
				Game.menu.selectIndex(index);
			}
		}		 
		Connection con = Game.costs.getConnection();
		if (con != null)
		{
			// the condition is always false, so the branch never runs
			if (1 == 0 && !(con instanceof HttpConnection))
			{
				Game.player = null;					
			}
		}
	}

	/**
	 * Handles a hit from an effect. Suspension, the disabled flag, a script-gated monster, the
	 * intro and the death state 7 all ignore it.
	 */
	public final void onAttack(Effect particle)
	{
		boolean flag = GameState.isSuspended();
		if (flag) return;
		if (disabled) return;
		if (!defaultAi) return;
		if (playingIntro) return;
		if (state == 7) return;
		if (!defaultAi)
		{
			Hero hero = Game.player;
			Condition cond = hero.equippedItems[2];
			if (cond != null)
			{
				flag = (cond.getId() == scriptId);
				if (!flag)
				{
					if (fallbackScript != null) Game.script = fallbackScript;
					return;
				}
			}
			else
			{
				if (fallbackScript != null) Game.script = fallbackScript;
				return;
			}
		}
		else
		{
			// With followId set, only the followed owner's effects count, and only while engaged.
			if (followId != -1)
			{
				if (particle.owner.id == followId)
				{
					if (!engaged) return;
				}
				else
				{
					return;
				}
			}
		}
		// Bit 31 of the value flags a critical hit and the low 24 bits hold the raw damage.
		int pv = particle.value();
		if (pv == 0) return;
		boolean crit = (pv >>> 31 & 0x1) == 1;
		pv &= 0xFFFFFF;
		// Half the defense is subtracted, then up to 10 percent either way is added: raw 100 with
		// defense 40 gives 80, and a roll of 25 adds 80*25/500 = 4 for 84.
		pv -= (defense >> 1);
		pv += (pv * Game.randomRange(-50, 50)) / 500;
		if (pv < 0) pv = 1;
		if (crit)
		{
			pv *= 2;
			Game.menu.addDamageNumber(this, pv, true);
		}
		else
		{
			Game.menu.addDamageNumber(this, pv, false);
		}
		life -= pv;
		updateHpPercent();
		if (life <= 0)
		{
			// A kill by skill 76, 84 or 86 sets boosted, which raises the experience initStats
			// later pays.
			boolean isMagic = (particle.owner.skill.id == 76) || (particle.owner.skill.id == 84) || (particle.owner.skill.id == 86);
			if (isMagic)
			{
				boosted = true;
			}
			// Dying from state 3 uses state 5 instead of 7; advance marks the monster defeated at
			// the end of either path.
			if (state == 3)
			{
				state = 5;
				restartMove();
				return;
			}
			state = 7;
			restartMove();
			return;
		}
		// Surviving monsters that can move play the hit reaction, state 4, unless they are already
		// in state 3 or 4 or have no frames for it.
		if (!immobile && !template.usesOverlayPath)
		{
			if ((state != 4) && (state != 3))
			{
				if (template.getAction(4).isEmpty())
				{
					return;
				}
				state = 4;
				finished = false;
				moveIndex = 0;
				restartMove();
				return;
			}
			return;
		}
	}

	/**
	 * Only a living monster drives its pending action, once per tick.
	 */
	private void runTrigger()
	{
		if (life <= 0) return;
		if (pendingAction != null)
		{
			pendingAction.tick(this);
			return;
		}
	}

	/**
	 * A step that would end on or outside the template's view rectangle is cancelled and the
	 * monster goes idle. An all-zero rectangle turns this check off.
	 */
	private void leashToHome()
	{
		if (x == nextX && y == nextY) return;
		if ((template.viewX == 0) && (template.viewY == 0) && (template.viewWidth == 0) && (template.viewHeight == 0)) return;
		if ((nextX <= template.viewX) || (nextX >= (template.viewX + template.viewWidth)) || (nextY <= template.viewY) || (nextY >= (template.viewY + template.viewHeight)))
		{
			nextX = x;
			nextY = y;
			state = 2;
			restartMove();
		}
	}

	/**
	 * Computes the next position from direction and moveStep, keeps the current spot when blocked,
	 * applies the leash, then moves. Flying monsters go straight to their layer; walkers go
	 * through the inventory move only when field collision allows the target.
	 */
	private void walk()
	{
		action.register(this);
		if (moveStep == 0 && !hasPendingMove()) return;
		computeNext(this, direction, moveStep);
		if (blocked)
		{
			nextX = x;
			nextY = y;
		}
		leashToHome();
		if ((template.canFly) || (GameField.getInstance().checkMoveCollision(this, nextX, nextY)))
		{
			if (template.canFly)
			{
				if (template.usesOverlayPath)
				{
					Game.overlay.moveTo(this, nextX, nextY);
					return;
				}
				if (template.usesBackgroundPath)
				{
					Game.background.moveTo(this, nextX, nextY);
					return;
				}
				Game.foreground.moveTo(this, nextX, nextY);
			}
			else
			{
				Game.inventory.moveEntity(this, direction, x, y, nextX, nextY, template.usesOverlayPath, template.usesBackgroundPath);
			}
		}
	}

	public final void onEnter()
	{
		if (template.usesOverlayPath)
		{
			Game.overlay.add(this);
			return;
		}
		if (template.usesBackgroundPath)
		{
			Game.background.add(this);
			return;
		}
		Game.foreground.add(this);
	}

	/**
	 * Tries the current direction, then random untried ones. If direction 1 fails, the untried set
	 * is 0, 2 and 3, and a roll of 2 picks 2. The first direction that works starts walking state
	 * 1.
	 */
	public final void pickDirection()
	{
		int mask = 0;
		int count = 4;
		int dir = direction;
		int cnt = 0;
		for (int i = 0; i < 4; i++)
		{
			if (canMoveTo(dir))
			{
				direction = dir;
				state = 1;
				restartMove();
				return;
			}
			mask |= 1 << dir;
			// The number of untried directions drops by one with each attempt, so the random pick
			// always finds an untried direction; after the fourth none is left.
			if (--count == 0) return;
			int random = Game.randomRange(1, count);
			cnt = 0;
			// take the random-th direction not tried yet
			for (int j = 0; j < 4; j++)
			{
				if ((mask & 1 << j) == 0)
				{
					++cnt;
					if (cnt == random)
					{
						dir = j;
					}
				}
			}
		}
	}

	/**
	 * computeNext leaves its result in nextX and nextY even when the direction is rejected. A zero
	 * cost marks a direction this template cannot take, and tiles are checked at 16 pixels each.
	 */
	private boolean canMoveTo(int dir)
	{
		int cost = template.costs.getCost(dir);
		if (cost == 0) return false;
		computeNext(this, dir, cost);
		boolean flag = Game.inventory.isWalkable(nextX >> 4, nextY >> 4);
		if (!flag) return false;
		if (template.canFly)
		{
			return true;
		}
		else
		{
			return GameField.getInstance().checkMoveCollision(this, nextX, nextY);
		}
	}

	/**
	 * Moves to the next node while the path lasts. At the end, states 7 and 5 set the defeated
	 * flag that onArrive acts on, state 4 returns to idle, and other states resync.
	 */
	public final void advance()
	{
		if (pathIndex < action.pathLength - 1)
		{
			pathIndex++;
			currentNode = action.nodeAt(direction, pathIndex);
			syncState();
			action.register(this);
			return;
		}
		action.register(this);
		if (state == 7 || state == 5)
		{
			setDefeated(true);
			finished = false;
			return;
		}
		if (state == 4)
		{
			state = 2;
			restartMove();
			return;
		}
		syncState();
	}

	public final void applyLevelStats()
	{
		int movePenalty = 0;
		// Number of complete rows in STAT_TABLE; a template level outside 0..level-1 falls back to
		// the last row.
		int level = STAT_TABLE.length / 10;
		if (template.level >= STAT_TABLE.length / 10 || template.level < 0)
		{
			movePenalty = level - 1;
		}
		else
		{
			movePenalty = template.level;
		}
		// ten values per row: health, attack, defense, reward, each base and per level, then the level and per-level bonus for extra health
		int statIndex = movePenalty * 10;
		// Template level 0 and field level 3 read row 0 and give life 2500+3*1 = 2503, tileY 23,
		// defense 28 and attackPower 500. Entry 8 is 0, so the per-level extra of 0*3 is added.
		maxLife = life = STAT_TABLE[statIndex + 0] + this.level * STAT_TABLE[statIndex + 1];
		tileY = STAT_TABLE[statIndex + 2] + STAT_TABLE[statIndex + 3] * this.level;
		defense = STAT_TABLE[statIndex + 4] + STAT_TABLE[statIndex + 5] * this.level;
		attackPower = STAT_TABLE[statIndex + 6] + STAT_TABLE[statIndex + 7] * this.level;
		if (this.level - STAT_TABLE[statIndex + 8] >= 0)
		{
			maxLife = life += STAT_TABLE[statIndex + 9] * this.level;
		}
		hpPercent = 100;
	}

	/**
	 * When findDirection returns 10 no direction is found and the monster keeps its current state.
	 */
	public final void routeTo(int targetX, int targetY)
	{
		int dir;
		if ((dir = Game.inventory.findDirection(this, x >> 4, y >> 4, targetX >> 4, targetY >> 4, template.canFly)) != 10)
		{
			direction = dir;
			state = 1;
			restartMove();
			return;
		}
	}

	/**
	 * Does nothing while a GameState is suspended; otherwise it uses the same layer order as
	 * walkTo.
	 */
	public final void moveTowards(int targetX, int targetY)
	{
		boolean flag = GameState.isSuspended();
		if (flag) return;
		if (template.usesOverlayPath)
		{
			Game.overlay.moveTo(this, targetX, targetY);
			return;
		}
		if (template.usesBackgroundPath)
		{
			Game.background.moveTo(this, targetX, targetY);
			return;
		}
		Game.foreground.moveTo(this, targetX, targetY);
	}

	/**
	 * Within one step of the target on an axis, the monster snaps to the target on that axis: at x
	 * 100, target 103 and moveStep 4 it moves to 103. Facing is then set horizontally first: 3 for
	 * right, 2 for left, 1 for down, 0 for up.
	 */
	public final void followPoint(int targetX, int targetY)
	{
		int dx = targetX - x;
		int dy = targetY - y;
		if (dx == 0 && dy == 0)
		{
			if (state != 2)
			{
				state = 2;
				restartMove();
			}
			return;
		}
		if (Math.abs(dx) < moveStep && dx != 0)
		{
			nextX = targetX;
			nextY = y;
			moveTowards(nextX, nextY);
		}
		if (Math.abs(dy) < moveStep && dy != 0)
		{
			nextY = targetY;
			nextX = x;
			moveTowards(nextX, nextY);
		}
		int desiredDir = 0;
		if (dx != 0)
		{
			if (x < targetX) desiredDir = 3; else desiredDir = 2;
			if (desiredDir != direction)
			{
				direction = desiredDir;
				updateFacing();
			}
		}
		else if (dy != 0)
		{
			if (y < targetY) desiredDir = 1; else desiredDir = 0;
			if (desiredDir != direction)
			{
				direction = desiredDir;
				updateFacing();
			}
		}
	}

	/**
	 * Swaps 0 and 1, or 2 and 3, giving the reverse of the actor's facing.
	 */
	private void faceOpposite(Actor actor)
	{
		if (actor.direction != 0 && actor.direction != 2)
		{
			direction = (actor.direction - 1);
		}
		else
		{
			direction = (actor.direction + 1);
		}
	}

	/**
	 * Handles a hit from the hero. isHeal true deals a fixed 20; otherwise the hero's roll is
	 * scaled like onAttack, but a critical hit gives 1.5 times in attack mode 0 and double
	 * otherwise. Example: 84 becomes 126 in mode 0.
	 */
	public final void onEncounter(Hero hero, boolean isHeal)
	{
		if (disabled) return;
		if (playingIntro) return;
		if ((state == 7) || (state == 5)) return;
		GameScreen menu = Game.menu;		
		if (!defaultAi)
		{
			Condition cond = hero.equippedItems[2];
			if (cond == null || cond.getId() != scriptId)
			{
				if (fallbackScript != null) Game.script = fallbackScript;
				return;
			}
		}
		else
		{
			if (followId != -1)
			{
				// Before the tutorial is done, a followed monster under 30 percent health shows
				// the hint once and engages instead of taking damage.
				boolean flag = hpPercent < 30;
				boolean hint = !GameScreen.tutorialDone;
				if (hint && flag)
				{
					if (!menu.autoRun)
					{
						menu.autoRun = true;
						char[] text = StringTable.getInstance().getString((short) 171);
						int[] ts = { 51, 4, 4 };
						int[] tc = { 16777215, 16711680, 16777215 };
						menu.messageBox.showLines(text, ts, tc);
					}
					GameField.getInstance().hasBlocked = true;
					engaged = true;
					return;
				}
			}
		}
		int dmg;
		if (isHeal)
		{
			dmg = 20;
			Game.menu.addDamageNumber(this, dmg, false);
			life -= dmg;
		}
		else
		{
			dmg = hero.rollAttack();
			if (dmg == 0)
			{
				return;
			}
			boolean _boss = !template.isBoss;
			if (_boss)
			{
				// A non-boss with a state-3 action takes a pending action from the hero's target
				// monster; kinds 2 and 3 block the field until onArrive or the action ends.
				if (hero.targetMonster != null)
				{
					if (template.getAction(3) != null)
					{
						pendingAction = hero.targetMonster.createAction();
						if (pendingAction != null && ((pendingAction.kind == 2) || (pendingAction.kind == 3)))
						{
							GameField.getInstance().hasBlocked = true;
							engaged = true;
						}
					}
				}
			}
			boolean crit = (dmg >>> 31 & 0x1) == 1;
			dmg &= 0xFFFFFF;
			dmg -= (defense >> 1);
			dmg += (dmg * Game.randomRange(-50, 50)) / 500;
			if (dmg < 0) dmg = 1;
			if (crit)
			{
				if (hero.attackMode == 0)
				{
					dmg = (dmg * 3) >> 1;
				}
				else
				{
					dmg *= 2;
				}
				Game.menu.addDamageNumber(this, dmg, true);
			}
			else
			{
				Game.menu.addDamageNumber(this, dmg, false);
			}
			life -= dmg;
		}
		// && binds tighter than ||, so this is autoRun, or a followed default-AI monster before
		// the tutorial is done. Either case keeps negative life at 1, though exactly 0 still
		// kills.
		boolean flag = (menu.autoRun || (defaultAi && (followId != -1)) && (!GameScreen.tutorialDone));
		if ((flag) && (life < 0))
		{
			life = 1;
		}
		updateHpPercent();
		if (!engaged && !Game.menu.hideHud)
		{
			Game.player.onEnemyNear(this);
		}
		if (life <= 0)
		{
			boosted = false;
			// Without a dying action the monster stays alive at 1 life.
			if (template.getAction(7) == null)
			{
				life = 1;
				return;
			}
			if (state == 3)
			{
				state = 5;
				restartMove();
				return;
			}
			state = 7;
			restartMove();
			return;
		}
		if (!immobile && !template.usesOverlayPath)
		{
			if ((state == 4) || (state == 5) || (state == 3))
			{
				return;
			}
			if ((template.getAction(4) != null && (template.getAction(4).isEmpty())))
			{
				return;
			}
			if (template.getAction(4) == null)
			{
				return;
			}
			state = 4;
			faceOpposite(hero);
			finished = false;
			moveIndex = 0;
			restartMove();
			return;
		}
	}

	/**
	 * tileY plus the status-6 percent bonus: 23 with a 50 percent bonus gives 23 + 11 = 34.
	 */
	public final int getEffectiveLevel()
	{
		int level = tileY;
		if (statusType == 6 && statusBonus > 0)
		{
			level += (level * statusBonus) / 100;
		}
		return level;
	}

	/**
	 * Fields go out in the exact order load reads them. A friendly monster that is shown from the
	 * start and has sprites saves its home position, so it respawns there; others save where they
	 * stand. followId -1 round-trips through writeShort and readShort.
	 */
	public final void save(DataOutputStream dataOutputStream) throws IOException
	{
		dataOutputStream.writeShort(template.id);
		dataOutputStream.writeByte(level);
		if (!hostile && !template.hidesOnStart && template.sprites != null && template.sprites.length != 0)
		{
			dataOutputStream.writeShort((packedPosition >> 16) & 0xFFFF);
			dataOutputStream.writeShort(packedPosition & 0xFFFF);
		}
		else
		{
			dataOutputStream.writeShort(x);
			dataOutputStream.writeShort(y);
		}
		dataOutputStream.writeByte(direction);
		dataOutputStream.writeUTF(label);
		dataOutputStream.writeBoolean(hostile);
		dataOutputStream.writeBoolean(hidden);
		dataOutputStream.writeBoolean(isAwake());
		GameField.writeHint(dataOutputStream, slot0);
		GameField.writeHint(dataOutputStream, slot1);
		GameField.writeHint(dataOutputStream, slot2);
		GameField.writeHint(dataOutputStream, slot3);
		dataOutputStream.writeBoolean(defaultAi);
		if (!defaultAi)
		{
			dataOutputStream.writeShort(scriptId);
			GameField.writeHint(dataOutputStream, fallbackScript);
		}
		dataOutputStream.writeShort(followId);
		dataOutputStream.writeBoolean(engaged);
	}

	/**
	 * The template must be resolved before activate and applyLevelStats run. The saved position
	 * becomes the new home, and the fallback script is read only when defaultAi is false,
	 * mirroring save.
	 */
	public final void load(DataInputStream dataInputStream) throws IOException
	{
		short roleId = dataInputStream.readShort();
		template = GameField.getInstance().loadRoleById(roleId);
		level = dataInputStream.readByte();
		x = dataInputStream.readShort();
		y = dataInputStream.readShort();
		direction = dataInputStream.readByte();
		label = dataInputStream.readUTF();
		hostile = dataInputStream.readBoolean();
		hidden = dataInputStream.readBoolean();
		setAwake(dataInputStream.readBoolean());
		activate();
		state = 2;
		restartMove();
		applyLevelStats();
		packedPosition = (x << 16 | y & 0xFFFF);
		slot0 = GameField.readHint(dataInputStream);
		slot1 = GameField.readHint(dataInputStream);
		slot2 = GameField.readHint(dataInputStream);
		slot3 = GameField.readHint(dataInputStream);
		defaultAi = dataInputStream.readBoolean();
		if (!defaultAi)
		{
			scriptId = dataInputStream.readShort();
			fallbackScript = GameField.readHint(dataInputStream);
		}
		followId = dataInputStream.readShort();
		engaged = dataInputStream.readBoolean();
	}

	/**
	 * Frees the template's shared resources unless another unit's template uses the same resource
	 * kind, in which case only this unit drops its template. Templates with cost type 1 keep
	 * theirs.
	 */
	public final void dispose()
	{
		if (template == null) return;
		if (template.costs.type == 1) return;

		GameField field = GameField.getInstance();
		int rows = field.unitsByName.size();
		for (int row = 0; row < rows; row++)
		{
			FieldMonster monster = field.units[row];
			if (monster != this)
			{
				if (monster.template != null)
				{
					Stats lhs = (Stats) ActorRegistry.getInstance().store.get(monster.template.info.id);
					Stats rhs = (Stats) ActorRegistry.getInstance().store.get(template.info.id);
					// another unit still uses the same resources
					if (lhs.kind == rhs.kind)
					{
						template = null;
						return;
					}
				}
			}
		}
		ActorRegistry.getInstance().unload((int) template.info.id);
		template = null;
		if (animation != null)
		{
			ActorRegistry.getInstance().releaseAnimation(animation);
			ActorRegistry.getInstance().releaseFrames(frameSet);
		}
	}
}
