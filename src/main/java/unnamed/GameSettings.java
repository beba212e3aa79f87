package unnamed;

/** Reward modes read when a monster dies (FieldMonster.initStats): double experience, double money. */
public class GameSettings {
	public static boolean expertMode;
	public static boolean hardMode;
}
