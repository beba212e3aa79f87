package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen laid over the registered one through Engine's stack. It runs its own logic inside
 * render; update gets key presses and, when keyReleaseEnabled is set, reset gets releases.
 */
public abstract class BaseCanvas {
	public boolean keyReleaseEnabled;

	public abstract void onEnter();

	public abstract void render(Graphics g);

	public abstract void update(int keyCode);

	public abstract void reset(int keyCode);
}
