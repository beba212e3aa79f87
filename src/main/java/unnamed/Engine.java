package unnamed;

import java.util.Vector;

/**
 * The clock the main loop advances once a tick, and the stack of screens laid over the
 * registered one (mini-games, treasure). While the stack holds a screen, only its top is drawn
 * and gets keys.
 */
public final class Engine {
	public static long currentTime;
	public static int tick;
	public static int frame;
	public static int frameCount;
	public static int tickCount;
	private static final Vector stack = new Vector();

	public static void push(BaseCanvas screen) {
		stack.addElement(screen);
		screen.onEnter();
	}

	public static void setScreen(BaseCanvas screen) {
		clearStack();
		push(screen);
	}

	/** Removes the top screen, handing the display back to what is below it. */
	public static void stop() {
		if (!stack.isEmpty()) {
			stack.removeElementAt(stack.size() - 1);
		}
	}

	public static void reset() {
		stop();
	}

	public static void clearStack() {
		stack.removeAllElements();
	}

	public static BaseCanvas top() {
		return stack.isEmpty() ? null : (BaseCanvas) stack.lastElement();
	}

	/** One tick of the clock. */
	static void advance() {
		currentTime = System.currentTimeMillis();
		++tick;
		++tickCount;
		++frame;
		++frameCount;
	}
}
