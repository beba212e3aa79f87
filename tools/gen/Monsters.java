/** Writes this owner's scripts, roles and files through the shared Ctx (see Main.java). */
public class Monsters {

	static void write(Ctx ctx) {
	}
}
