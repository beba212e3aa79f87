package unnamed;

import java.io.DataInputStream;

/**
 * An effect or projectile role (roleNNN.dat, read through GameField.loadItemById and Hero's weapon
 * effects): its sprite and how its Effect copies move and hurt.
 */
public class ItemInfo {
	/** The role id, NNN of roleNNN.dat. */
	public short id;
	/** May hit again after its first hit. */
	public boolean piercing;
	/** Damage in percent of the owner's attack. */
	public int power;
	/** True: hurts the hero; false: hurts monsters. */
	public boolean projectile;
	/** The sprite, set to its animation (mode). */
	public Animation resource = new Animation();
	/** Pixels per tick along the effect's direction. */
	public int speed;
	/** Ticks an effect lasts; 0 = until its animation has played through. */
	public int life;

	/** Any failure, a missing role included, is swallowed and leaves the rest at its defaults. */
	public void load(String name) {
		try {
			this.id = GameField.parseRoleId(name);
			DataInputStream in = GameField.getInstance().openResource(name);
			short sprite = in.readShort();
			this.resource.mode = in.readByte();
			ActorRegistry.getInstance().load(sprite, this.resource);
			this.projectile = in.readBoolean();
			this.piercing = in.readBoolean();
			this.power = in.readShort();
			this.speed = in.readShort();
			this.life = in.readShort();
			in.close();
		} catch (Exception e) {
			return;
		}
	}
}
