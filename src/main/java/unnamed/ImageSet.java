package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One drawing layer of the field (Game.background, foreground and overlay): the actors and
 * effects in it, drawn lowest on the screen last.
 */
public class ImageSet {
	private final Vector members = new Vector();

	public void add(Actor actor) {
		if (!members.contains(actor)) {
			members.addElement(actor);
		}
		actor.refresh();
	}

	public void remove(Actor actor) {
		members.removeElement(actor);
	}

	/** A finished effect handed back by the field leaves the layer. */
	public void remove(Effect effect) {
		members.removeElement(effect);
	}

	public void place(Effect effect, int x, int y) {
		effect.x = x;
		effect.y = y;
		if (!members.contains(effect)) {
			members.addElement(effect);
		}
	}

	/** Moves the actor to (x, y) unless a wall is there. */
	public void moveTo(Actor actor, int x, int y) {
		if (Game.inventory.isWalkable(x >> 4, y >> 4)) {
			actor.setPosition(x, y);
		} else {
			actor.nextX = actor.x;
			actor.nextY = actor.y;
		}
	}

	private static int bottom(Object member) {
		return member instanceof Actor ? ((Actor) member).y : ((Effect) member).y;
	}

	public void paint(Graphics g, int camX, int camY) {
		Object[] list = new Object[members.size()];
		members.copyInto(list);
		for (int i = 1; i < list.length; ++i) {
			Object m = list[i];
			int j = i - 1;
			for (; j >= 0 && bottom(list[j]) > bottom(m); --j) {
				list[j + 1] = list[j];
			}
			list[j + 1] = m;
		}
		for (int i = 0; i < list.length; ++i) {
			Object m = list[i];
			if (m instanceof Hero) {
				((Hero) m).render(g, camX, camY);
			} else if (m instanceof FieldMonster) {
				FieldMonster unit = (FieldMonster) m;
				if (unit.active) {
					unit.render(g, camX, camY);
				}
			} else if (m instanceof Animation) {
				Animation anim = (Animation) m;
				anim.draw(g, camX, camY);
				anim.advance();
			} else if (m instanceof Actor) {
				Actor actor = (Actor) m;
				if (actor.active) {
					actor.drawBody(g, camX, camY);
				}
			} else {
				((Effect) m).draw(g, camX, camY);
			}
		}
	}
}
