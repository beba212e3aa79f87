package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One AI rule of a role (MonsterTemplate.sprites): a condition on the hero and the monster, then a
 * sequence of steps that MonsterTemplate.updateSprites runs one after another. The step kind is kept
 * in FieldMonster.statusType and its value in statusBonus while it runs; waitCount counts its ticks.
 */
public class Timer {
	/** Cooldown of the rule that begin just started (ms), 0 for none. */
	public static int lastResult;
	private static Actor[] waitActors = new Actor[32];
	private static int[] waitRules = new int[32];
	private static int[] waitUntil = new int[32];
	private static int waitCount;

	/** Steps, each short[] {kind, value}. */
	public Object[] steps;
	public int cond;
	public int value;
	public int cooldown;
	/** Armed on the monster by attack steps; it passes to the hero the monster hits. */
	public AiBehavior behavior;

	public void read(DataInputStream in) throws IOException {
		cond = in.readByte();
		value = in.readShort();
		cooldown = in.readShort();
		int n = in.readUnsignedByte();
		steps = new Object[n];
		for (int i = 0; i < n; i++) {
			steps[i] = new short[] { in.readByte(), in.readShort() };
		}
		behavior = AiBehavior.fromStream(in);
	}

	/** Forgets every cooldown. */
	public static void reset() {
		for (int i = 0; i < waitCount; i++) {
			waitActors[i] = null;
		}
		waitCount = 0;
	}

	/** Rule `rule` of actor may start again `cooldown` ms after `elapsed` (time since Game.menu.timer). */
	public static void schedule(Actor actor, int rule, int elapsed, int cooldown) {
		int i = find(actor, rule);
		if (i < 0) {
			if (waitCount == waitActors.length) {
				return;
			}
			i = waitCount++;
			waitActors[i] = actor;
			waitRules[i] = rule;
		}
		waitUntil[i] = elapsed + cooldown;
	}

	/** True while rule `rule` of actor is cooling down. */
	public static boolean isCoolingDown(Actor actor, int rule) {
		int i = find(actor, rule);
		if (i < 0) {
			return false;
		}
		if (Engine.currentTime - Game.menu.timer < waitUntil[i]) {
			return true;
		}
		--waitCount;
		waitActors[i] = waitActors[waitCount];
		waitRules[i] = waitRules[waitCount];
		waitUntil[i] = waitUntil[waitCount];
		waitActors[waitCount] = null;
		return false;
	}

	private static int find(Actor actor, int rule) {
		for (int i = 0; i < waitCount; i++) {
			if (waitActors[i] == actor && waitRules[i] == rule) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Conditions: 0 always, 1 hero within value px, 2 hero farther than value px (the larger of the
	 * two axis distances), 3 own life under value percent, 4 a roll under value percent.
	 */
	public boolean matches(Actor actor) {
		FieldMonster m = (FieldMonster) actor;
		Hero hero = Game.player;
		switch (cond) {
			case 0:
				return true;
			case 1:
				return hero != null && distance(m, hero.x, hero.y) <= value;
			case 2:
				return hero != null && distance(m, hero.x, hero.y) > value;
			case 3:
				return m.hpPercent < value;
			case 4:
				return Game.randomRange(0, 99) < value;
			default:
				return false;
		}
	}

	private static int distance(Actor a, int x, int y) {
		int dx = Math.abs(a.x - x);
		int dy = Math.abs(a.y - y);
		return dx > dy ? dx : dy;
	}

	/**
	 * Starts the step at frameCounter. Kinds: 0 stand, 1 wander, 2 chase the hero, 3 attack,
	 * 4 walk home, 5 heavy attack (knocks the hero down), 6 enraged attack (attack + value %).
	 */
	public void begin(Actor actor) {
		FieldMonster m = (FieldMonster) actor;
		short[] step = (short[]) steps[m.frameCounter];
		if (m.frameCounter == 0) {
			lastResult = cooldown;
		}
		m.statusType = step[0];
		m.statusBonus = step[1];
		m.waitCount = 0;
		Hero hero = Game.player;
		switch (step[0]) {
			case 0:
				if (m.state != 2) {
					m.state = 2;
					m.restartMove();
				}
				return;
			case 1:
				m.pickDirection();
				return;
			case 2:
				m.routeTo(hero.x, hero.y);
				return;
			case 3:
			case 5:
			case 6:
				int dx = hero.x - m.x;
				int dy = hero.y - m.y;
				if (Math.abs(dx) >= Math.abs(dy)) {
					m.direction = dx < 0 ? 2 : 3;
				} else {
					m.direction = dy < 0 ? 0 : 1;
				}
				if (behavior != null) {
					m.pendingBehavior = behavior;
				}
				m.state = 3;
				m.restartMove();
				return;
			case 4:
				m.routeTo(m.packedPosition >> 16 & 0xFFFF, m.packedPosition & 0xFFFF);
				return;
			default:
				return;
		}
	}

	/** True when the running step is over; counts its ticks. */
	public boolean checkStep(Actor actor) {
		FieldMonster m = (FieldMonster) actor;
		int limit = m.statusBonus;
		++m.waitCount;
		switch (m.statusType) {
			case 2:
				return m.waitCount >= 60 || distance(m, Game.player.x, Game.player.y) <= limit;
			case 3:
			case 5:
			case 6:
				return m.state != 3;
			case 4:
				return m.waitCount >= 60 || distance(m, m.packedPosition >> 16 & 0xFFFF, m.packedPosition & 0xFFFF) < 8;
			default:
				return m.waitCount >= limit;
		}
	}

	/** The step goes on: a wanderer that stopped picks a new way, chasing and homing re-aim every 8 ticks. */
	public void onMismatch(Actor actor) {
		FieldMonster m = (FieldMonster) actor;
		switch (m.statusType) {
			case 1:
				if (m.state != 1) {
					m.pickDirection();
				}
				return;
			case 2:
				if ((m.waitCount & 7) == 0) {
					m.routeTo(Game.player.x, Game.player.y);
				}
				return;
			case 4:
				if ((m.waitCount & 7) == 0) {
					m.routeTo(m.packedPosition >> 16 & 0xFFFF, m.packedPosition & 0xFFFF);
				}
				return;
			default:
				return;
		}
	}

	/** Ends the step: a walking monster stands. */
	public void onComplete(Actor actor) {
		FieldMonster m = (FieldMonster) actor;
		if (m.state == 1) {
			m.state = 2;
			m.restartMove();
		}
	}
}
