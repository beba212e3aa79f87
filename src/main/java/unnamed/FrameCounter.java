package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main loop and the canvas it draws on (Game.world). Each tick it advances Engine's clock,
 * hands queued key events to the top screen, updates the registered screen and repaints. When
 * active turns false the loop ends and the MIDlet is destroyed.
 */
public final class FrameCounter extends Canvas implements Runnable {
	private static final int TICK_MS = 60;
	private static BaseScreen screen;
	/**
	 * False until the registered screen has had its first update, which its painting needs; the
	 * title is not painted until its intro has loaded it.
	 */
	private static boolean updated;
	public boolean active = true;
	private Thread thread;
	private final int[] keyQueue = new int[32];
	private int keyCount;

	public FrameCounter() {
		setFullScreenMode(true);
	}

	/** Makes the screen the one the loop updates, paints and gives keys to. */
	public static void register(BaseScreen next) {
		updated = false;
		screen = next;
		next.visible = true;
	}

	/** Restarts the clock after a load, so the next tick does not count the time it took. */
	public static void start() {
		Engine.currentTime = System.currentTimeMillis();
	}

	/** Drops key events that arrived while a screen was changing. */
	public static void reset() {
		if (Game.world != null) {
			synchronized (Game.world.keyQueue) {
				Game.world.keyCount = 0;
			}
		}
	}

	public void startLoop() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void run() {
		while (active) {
			long begin = System.currentTimeMillis();
			try {
				Engine.advance();
				dispatchKeys();
				if (Engine.top() == null && screen != null) {
					screen.update();
					updated = true;
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			long wait = TICK_MS - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (InterruptedException e) {
			}
		}
		Game.midlet.notifyDestroyed();
	}

	// A positive entry is a press and a negative one (key code + 1000, negated) a release.
	private void dispatchKeys() {
		int[] keys;
		int count;
		synchronized (keyQueue) {
			count = keyCount;
			keys = new int[count];
			System.arraycopy(keyQueue, 0, keys, 0, count);
			keyCount = 0;
		}
		for (int i = 0; i < count; ++i) {
			boolean pressed = keys[i] > 0;
			int keyCode = pressed ? keys[i] - 1000 : -keys[i] - 1000;
			BaseCanvas top = Engine.top();
			if (top != null) {
				if (pressed) {
					top.update(keyCode);
				} else if (top.keyReleaseEnabled) {
					top.reset(keyCode);
				}
			} else if (screen != null) {
				if (pressed) {
					screen.onKeyPressed(keyCode);
				} else {
					screen.onKeyReleased(keyCode);
				}
			}
		}
	}

	private void queue(int entry) {
		synchronized (keyQueue) {
			if (keyCount < keyQueue.length) {
				keyQueue[keyCount++] = entry;
			}
		}
	}

	protected void keyPressed(int keyCode) {
		queue(keyCode + 1000);
	}

	protected void keyReleased(int keyCode) {
		queue(-(keyCode + 1000));
	}

	protected void paint(Graphics g) {
		try {
			BaseCanvas top = Engine.top();
			if (top != null) {
				top.render(g);
			} else if (screen != null && screen.visible && updated
					&& !(screen instanceof TownScene && ((TownScene) screen).inIntro)) {
				screen.paint(g);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
