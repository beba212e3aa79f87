package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The wheel of the shop's last row, shown through ScreenView type 1. Select spins it and it slows
 * to a stop; nothing is won or paid. The right soft key closes it: back to the map when the game
 * screen's returnToMap is set, else back to the shop list.
 */
public final class WheelScreen {
	/** Eight sectors, drawn in turn in these colours. */
	private static final int[] SECTOR_COLORS = {0xd83c2a, 0xf2c641, 0x3d8fd8, 0x53b04a};

	/** The id ScreenView passes on; the shop passes -1. */
	public int id;
	/** Wheel turn in degrees, 0-359. */
	public int angle;
	/** Degrees turned per frame; 0 when the wheel stands. */
	public int speed;
	private final Image bannerImage;
	private final char[] backText;

	public WheelScreen(int id) {
		this.id = id;
		this.bannerImage = ImageBank.getInstance().getImage((short) 56);
		this.backText = StringTable.getInstance().getString((short) 28);
	}

	public void paint(Graphics g) {
		// The turn runs here, once a frame, as the other screens of ScreenView do.
		if (this.speed > 0) {
			this.angle = (this.angle + this.speed) % 360;
			--this.speed;
		}
		g.setColor(0x2a1a0e);
		g.fillRect(0, 0, 240, 320);
		if (this.bannerImage != null) {
			g.drawImage(this.bannerImage, 120, 10, Graphics.TOP | Graphics.HCENTER);
		}
		for (int i = 0; i < 8; ++i) {
			g.setColor(SECTOR_COLORS[i & 3]);
			g.fillArc(30, 70, 180, 180, this.angle + i * 45, 45);
		}
		g.setColor(0xffffff);
		g.drawArc(30, 70, 180, 180, 0, 360);
		g.fillArc(108, 148, 24, 24, 0, 360);
		// The pointer above the wheel.
		g.setColor(0xffe080);
		g.fillTriangle(112, 58, 128, 58, 120, 78);
		BitmapFont.getInstance().drawCharsShadowed(g, this.backText, 200, 300, 0xffffff, 0);
	}

	public void handleKey(int key) {
		switch (key) {
		case -5:
		case 53:
			if (this.speed == 0) {
				this.speed = 20 + Game.randomRange(0, 15);
			}
			break;
		case -7:
			Engine.stop();
			if (Game.menu.returnToMap) {
				Game.menu.returnToMap = false;
			} else {
				Game.textBank.show();
			}
			break;
		default:
			break;
		}
	}
}
