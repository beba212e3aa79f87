package unnamed;

import javax.microedition.lcdui.Graphics;

/** A full screen that the main loop updates and paints every tick while it is registered. */
public abstract class BaseScreen {
	public boolean visible;

	public abstract void update();

	public abstract void paint(Graphics g);

	public abstract void onKeyPressed(int keyCode);

	public void onKeyReleased(int keyCode) {
	}
}
