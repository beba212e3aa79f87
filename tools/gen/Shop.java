/** Writes this owner's scripts, roles and files through the shared Ctx (see Main.java). */
public class Shop {

	static void write(Ctx ctx) {
	}
}
