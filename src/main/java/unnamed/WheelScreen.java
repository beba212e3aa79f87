package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The wheel of the shop's last row, shown through ScreenView type 1. Select spins it and it slows
 * to a stop; the sector under the pointer is won and nothing is paid. The right soft key closes it:
 * back to the map when the game screen's returnToMap is set, else back to the shop list.
 */
public final class WheelScreen {
	/** Eight sectors, drawn in turn in these colours. */
	private static final int[] SECTOR_COLORS = {0xd83c2a, 0xf2c641, 0x3d8fd8, 0x53b04a};
	/** What each sector gives, counted as the field's pick-ups are: from 1000 that much gold less 1000, else one of that item. */
	private static final short[] PRIZES = {1100, 17, 1300, 18, 1500, 20, 2000, 17};

	/** The id ScreenView passes on; the shop passes -1. */
	public int id;
	/** Wheel turn in degrees, 0-359. */
	public int angle;
	/** Degrees turned per frame; 0 when the wheel stands. */
	public int speed;
	private final Image bannerImage;
	private final char[] backText;
	/** The line telling what the last spin won; null before the first stop. */
	public char[] resultText;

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
			if (this.speed == 0) {
				this.award();
			}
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
		g.setColor(0);
		for (int i = 0; i < 8; ++i) {
			double middle = Math.toRadians(this.angle + i * 45 + 22.5);
			BitmapFont.getInstance().drawCharsCentered(g, this.label(PRIZES[i]), 120 + (int) (60 * Math.cos(middle)), 153 - (int) (60 * Math.sin(middle)));
		}
		g.setColor(0xffffff);
		g.drawArc(30, 70, 180, 180, 0, 360);
		g.fillArc(108, 148, 24, 24, 0, 360);
		// The pointer above the wheel.
		g.setColor(0xffe080);
		g.fillTriangle(112, 58, 128, 58, 120, 78);
		BitmapFont.getInstance().drawCharsShadowed(g, this.backText, 200, 300, 0xffffff, 0);
		if (this.resultText != null) {
			g.setColor(0xffffff);
			BitmapFont.getInstance().drawCharsCentered(g, this.resultText, 120, 262);
		}
	}

	private char[] label(short prize) {
		return prize >= 1000 ? String.valueOf(prize - 1000).toCharArray() : Game.getItem(prize).name;
	}

	/** Gives the prize of the sector under the pointer, which stands at 90 degrees, as a pick-up is given. */
	private void award() {
		short prize = PRIZES[(450 - this.angle) % 360 / 45];
		Game.inventory.spawnEffect(prize, 0, 0, 0, 0);
		this.resultText = new StringBuffer().append("\u83b7\u5f97").append(this.label(prize))
				.append(prize >= 1000 ? "\u91d1\u94b1" : "x1").toString().toCharArray();
	}

	public void handleKey(int key) {
		switch (key) {
		case -5:
		case 53:
			if (this.speed == 0) {
				this.speed = 20 + Game.randomRange(0, 15);
				this.resultText = null;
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
