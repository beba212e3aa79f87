package unnamed;

/**
 * A small record of shorts: a role's step per direction (MonsterTemplate.costs), a sprite's image ids
 * (ActorRegistry), with the sprite's image group (kind) and whether it stays loaded (type 1).
 */
public class Stats {
	public int kind;
	public short[] statValues;
	public int type;

	/** Step in px towards dir (0 up, 1 down, 2 left, 3 right); 0 closes that direction. */
	public int getCost(int dir) {
		return statValues == null || dir < 0 || dir >= statValues.length ? 0 : statValues[dir];
	}
}
