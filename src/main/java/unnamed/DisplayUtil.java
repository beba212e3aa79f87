package unnamed;

import java.io.InputStream;

/**
 * The start-up wrapper's hooks as the title screen and the pack reader name them. The wrapper
 * in GameState does not run in this build, so nothing is ever skipped and resources open at once.
 */
public final class DisplayUtil {

	public static InputStream openResourceStream(Class owner, String name) {
		return owner.getResourceAsStream(name);
	}

	public static boolean shouldSkipDraw() {
		return false;
	}

	public static boolean shouldSkipLoad() {
		return false;
	}
}
