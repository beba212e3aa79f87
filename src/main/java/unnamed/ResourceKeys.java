package unnamed;

/** Keys of ActorRegistry.table. */
public class ResourceKeys {
	/** The hero's sprite: its Stats hold the image ids of the equipment layers (saved with the game). */
	public static final short STATS = 1;
}
