package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An action: the sprite an actor shows while doing it and, for each direction (0 up, 1 down,
 * 2 left, 3 right), the animation of that sprite and the pixels it moves per tick. Layout: short
 * sprite id (-1 none), ubyte stage count (combo stages of an attack), ubyte path length (steps a
 * unit takes through it), then per direction ubyte animation and signed byte step.
 */
public final class Action {
	public int sprite;
	public int stepCount;
	public int pathLength;
	private final int[] anims = new int[4];
	private final int[] steps = new int[4];
	private short value;

	public static Action read(DataInputStream in) throws IOException {
		Action action = new Action();
		action.sprite = in.readShort();
		action.stepCount = in.readUnsignedByte();
		action.pathLength = in.readUnsignedByte();
		for (int i = 0; i < 4; ++i) {
			action.anims[i] = in.readUnsignedByte();
			action.steps[i] = in.readByte();
		}
		return action;
	}

	public static Action fromStream(DataInputStream in) throws IOException {
		return read(in);
	}

	/** Sets the actor's step and body animation for its direction. */
	public void apply(Actor actor) {
		int dir = actor.direction & 3;
		actor.moveStep = steps[dir];
		actor.showAnimation(sprite, anims[dir]);
	}

	public void register(FieldMonster monster) {
		apply(monster);
	}

	/** The combo stage to show for an attack advanced to the given stage. */
	public int frameFor(int direction, int stage) {
		return stage;
	}

	/** The combo stage Hero.refreshConnection (which nothing calls) would show; the layout has none. */
	public int stageFor(int speed, byte facing) {
		return -1;
	}

	public int nodeAt(int direction, int index) {
		return index;
	}

	/** The index FieldMonster.syncWithServer (which nothing calls) would select; the layout has none. */
	public int lookupStep(int index, byte type) {
		return -1;
	}

	/** True when the action has nothing to show, so a unit skips it (a hurt action, say). */
	public boolean isEmpty() {
		return sprite < 0;
	}

	public int getValue(int index) {
		return value;
	}

	public void setValue(short v) {
		value = v;
	}
}
