package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A status effect: burn (kind 1), stun (2) or freeze (3). A template (Hero.targetMonster, a Timer's
 * behaviour, FieldMonster.pendingBehavior) is copied onto whom it takes; the copy holds for ticks
 * Engine ticks and `done` stays true while it holds.
 */
public class AiBehavior {
	public boolean done;
	public int kind;
	/** Chance in percent that createAction or onHit takes. */
	public int power;
	public int ticks;
	/** Burn: life lost every 16 ticks. */
	public int value;
	public short sprite = -1;
	private int startTick;
	private Animation anim;

	/** Kind 0 is no effect and gives null. */
	public static AiBehavior fromStream(DataInputStream in) throws IOException {
		int kind = in.readUnsignedByte();
		if (kind == 0) {
			return null;
		}
		AiBehavior b = new AiBehavior();
		b.kind = kind;
		b.power = in.readShort();
		b.ticks = in.readShort();
		b.value = in.readShort();
		b.sprite = in.readShort();
		return b;
	}

	/** Skips a behaviour (the tail of an ItemEffect record). */
	public static void read(DataInputStream in) throws IOException {
		fromStream(in);
	}

	/** A running copy, started now. */
	public AiBehavior copy() {
		AiBehavior b = new AiBehavior();
		b.kind = kind;
		b.power = power;
		b.ticks = ticks;
		b.value = value;
		b.sprite = sprite;
		b.done = true;
		b.startTick = Engine.tick;
		if (sprite >= 0) {
			b.anim = new Animation();
			ActorRegistry.getInstance().load(sprite, b.anim);
			b.anim.restart();
		}
		return b;
	}

	/** A running copy when the roll is under power, else null. */
	public AiBehavior createAction() {
		if (Game.randomRange(0, 99) < power) {
			return copy();
		}
		return null;
	}

	/** The hero was hit by monster while holding this: the monster may catch the effect. */
	public void onHit(FieldMonster monster) {
		if (monster.pendingAction != null) {
			return;
		}
		AiBehavior b = createAction();
		if (b == null) {
			return;
		}
		monster.pendingAction = b;
		if (kind == 2 || kind == 3) {
			GameField.getInstance().hasBlocked = true;
			monster.engaged = true;
		}
	}

	/** Runs the effect on a monster: burn takes life (never below 1), stun and freeze halt it. */
	public void tick(FieldMonster monster) {
		if (!done) {
			return;
		}
		int age = Engine.tick - startTick;
		if (age >= ticks) {
			done = false;
			if (kind != 1) {
				monster.halted = false;
			}
			return;
		}
		if (kind != 1) {
			monster.halted = true;
		} else if (age > 0 && (age & 0xF) == 0 && monster.life > 1) {
			int loss = value < monster.life ? value : monster.life - 1;
			monster.life -= loss;
			monster.hpPercent = monster.life * 100 / monster.maxLife;
			Game.menu.addDamageNumber(monster, loss, false);
		}
	}

	/** Runs the effect on the hero: burn takes life (never below 1), stun and freeze freeze him. */
	public void update(Hero hero) {
		int age = Engine.tick - startTick;
		if (!done || age >= ticks) {
			done = false;
			hero.frozen = false;
			hero.attachedEffect = null;
			return;
		}
		if (kind != 1) {
			hero.frozen = true;
		} else if (age > 0 && (age & 0xF) == 0 && hero.life > 1) {
			hero.prevLife = hero.life;
			hero.life -= value < hero.life ? value : hero.life - 1;
		}
	}

	public void render(Graphics g, FieldMonster monster) {
		paint(g, monster);
	}

	public void draw(Graphics g, Hero hero) {
		paint(g, hero);
	}

	private void paint(Graphics g, Actor holder) {
		if (!done || anim == null) {
			return;
		}
		anim.x = holder.x;
		anim.y = holder.y;
		anim.draw(g, Game.menu.cameraX, Game.menu.cameraY);
		anim.advanceLoop();
	}
}
