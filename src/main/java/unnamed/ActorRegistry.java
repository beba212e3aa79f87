package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Sprite definitions by id: resource /spr/<id>.dat holds the id of the sprite's image followed by
 * a TileMap (regions of that image, frames, and animations of frames). Definitions are read once
 * and shared by every Animation that uses them.
 */
public final class ActorRegistry {
	private static ActorRegistry instance;
	/** The image group (Stats.kind = image id) of each loaded sprite, by sprite id. */
	public IdTable store = new IdTable(16);
	public IdTable table = new IdTable(4);
	private final IdTable definitions = new IdTable(16);

	public static ActorRegistry getInstance() {
		if (instance == null) {
			instance = new ActorRegistry();
		}
		return instance;
	}

	/** Reads the sprite's definition and image unless they are already held. */
	public void acquire(short id) {
		if (definitions.get(id) != null) {
			return;
		}
		try {
			DataInputStream in = GraphicsUtil.openStream("/spr/" + id + ".dat");
			short imageId = in.readShort();
			definitions.put(id, new TileMap(in));
			Stats stats = new Stats();
			stats.kind = imageId;
			store.put(id, stats);
		} catch (Exception e) {
			return;
		}
	}

	/** Gives the animation the sprite's definition and image, and starts its current animation. */
	public void load(short id, Animation animation) {
		register(id, animation);
	}

	public void register(short id, Actor actor) {
		acquire(id);
		actor.id = id;
		if (!(actor instanceof Animation)) {
			actor.showAnimation(id, 0);
			return;
		}
		Animation animation = (Animation) actor;
		animation.effectBank = (TileMap) definitions.get(id);
		Stats stats = (Stats) store.get(id);
		animation.image = stats == null ? null : ImageBank.getInstance().loadImage((short) stats.kind);
		animation.directDraw = true;
		animation.restart();
	}

	/** Drops the sprite's definition; Animations holding it keep drawing it. */
	public void release(int id) {
		unload(id);
	}

	public void unload(int id) {
		definitions.remove((short) id);
		store.remove((short) id);
	}

	public void releaseAnimation(Object animation) {
		if (animation instanceof Animation) {
			((Animation) animation).release();
		}
	}

	public void releaseFrames(Object frames) {
		if (frames instanceof Image) {
			ImageBank.getInstance().release((Image) frames);
		}
	}
}
