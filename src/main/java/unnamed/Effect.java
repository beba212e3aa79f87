package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An effect or projectile on the field (GameField.effects, drawn by the layer it is placed in): a
 * copy of an ItemInfo that moves along its direction, hurts the hero (projectile) or the monsters it
 * touches, and ends. running holds while it runs; GameField hands it back to the layer when it clears.
 */
public class Effect {
	/** Who made it; a hit that kills a monster reads owner.skill for the kill bonus. */
	public Actor owner;
	public int ownerId;
	/** Damage given by the owner (SpriteFrames); 0 for the hero's own effects, which roll his attack. */
	public int damage;
	public int direction;
	public int frame;
	public boolean hasHit;
	public boolean running;
	public ItemInfo item;
	public int startFrame;
	public ItemInfo template;
	public int x;
	public int y;
	public Animation anim = new Animation();
	private int count = 1;
	private int startTick;
	private int hitTick;

	/**
	 * Packed damage for a monster it touches, as Hero.rollAttack packs it (sign bit = critical): the
	 * owner's damage, or the hero's attack roll times template.power percent. Only the tick of its first
	 * hit deals damage, so every monster touched in that tick is hit once.
	 */
	public int value() {
		if (hasHit && hitTick != Engine.tick) {
			return 0;
		}
		hasHit = true;
		hitTick = Engine.tick;
		if (damage != 0 || !(owner instanceof Hero)) {
			return damage;
		}
		int roll = ((Hero) owner).rollAttack();
		return roll & 0x80000000 | (roll & 0xFFFFFF) * template.power / 100;
	}

	/** Damage to the hero. */
	public int getDamage() {
		return damage;
	}

	/** Its current hit box on the map (the attack box of its sprite's step). */
	public void getPathBounds(Rect box) {
		anim.x = x;
		anim.y = y;
		anim.computeReach(box);
	}

	/** One tick: moves, plays, and clears running when its life or its plays are over. */
	public void onArrive() {
		if (!running) {
			return;
		}
		int step = template.speed;
		switch (direction) {
			case 0:
				y -= step;
				break;
			case 1:
				y += step;
				break;
			case 2:
				x -= step;
				break;
			case 3:
				x += step;
				break;
		}
		anim.advance();
		if (template.life > 0) {
			if (Engine.tick - startTick >= template.life) {
				running = false;
			}
		} else if (anim.isDone()) {
			if (--count > 0) {
				anim.restart();
			} else {
				running = false;
			}
		}
	}

	/** It hit the hero: unless piercing it is over. */
	public void onHit() {
		if (!template.piercing) {
			running = false;
		}
	}

	/** Takes its sprite again (after the field dropped the sprites). */
	public void refresh() {
		ActorRegistry.getInstance().load(template.resource.id, anim);
	}

	/** How many times its animation plays when its role gives no life. */
	public void setCount(int n) {
		count = n;
	}

	/** Its role; it starts where the hero stands, facing his way. */
	public void setItem(ItemInfo info) {
		item = template = info;
		anim.mode = info.resource.mode;
		ActorRegistry.getInstance().load(info.resource.id, anim);
		Hero hero = Game.player;
		if (hero != null) {
			x = hero.x;
			y = hero.y;
			direction = hero.direction;
		}
	}

	/** A monster's effect starts where the monster stands, facing its way. */
	public void setOwner(FieldMonster monster) {
		owner = monster;
		x = monster.x;
		y = monster.y;
		direction = monster.direction;
	}

	public void setOwnerId(int id) {
		ownerId = id;
	}

	/** Sets it running; without an owner it is the hero's, and his skill is its role. */
	public void start() {
		if (owner == null && Game.player != null) {
			owner = Game.player;
			owner.skill = template;
		}
		running = true;
		hasHit = false;
		startTick = Engine.tick;
		anim.restart();
	}

	public void draw(Graphics g, int camX, int camY) {
		anim.x = x;
		anim.y = y;
		anim.draw(g, camX, camY);
	}
}
