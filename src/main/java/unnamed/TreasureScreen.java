package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The treasure lock of script opcode 86, laid over the field by Engine.setScreen. A marker sweeps
 * along the lock bar; select stops it, and the lock opens when the marker is inside the gap. The
 * kind (0-2) picks the chest and narrows the gap; limit is the number of tries (at least one).
 * On success counter 游戏通过 is 1. Either way the screen closes and the waiting script resumes.
 */
public final class TreasureScreen extends BaseCanvas {
	/** Gap width on the 200 px bar, per kind. */
	private static final int[] GAP_WIDTHS = {60, 40, 24};
	private static final int BAR_X = 20;
	private static final int BAR_Y = 230;
	private static final int BAR_WIDTH = 200;

	public final int kind;
	/** Tries left. */
	public int triesLeft;
	/** Marker position on the bar, 0 to BAR_WIDTH. */
	public int marker;
	public int gapStart;
	public final int gapWidth;
	private int step = 8;
	/** Frames still shown after the lock opened or the last try failed; 0 while playing. */
	private int closing;
	private boolean opened;
	private Image chestImage;
	private Image bannerImage;
	private final char[] triesText;
	private final char[] backText;

	public TreasureScreen(int kind, int limit) {
		this.kind = kind < 0 || kind > 2 ? 0 : kind;
		this.triesLeft = limit > 0 ? limit : 1;
		this.gapWidth = GAP_WIDTHS[this.kind];
		this.gapStart = Game.randomRange(0, BAR_WIDTH - this.gapWidth);
		this.triesText = "\u5269\u4f59\u6b21\u6570:".toCharArray();
		this.backText = StringTable.getInstance().getString((short) 28);
	}

	public void onEnter() {
		ImageBank images = ImageBank.getInstance();
		this.chestImage = images.loadImage((short) (450 + this.kind));
		this.bannerImage = images.loadImage((short) 56);
	}

	public void render(Graphics g) {
		if (this.closing > 0) {
			if (--this.closing == 0) {
				this.finish();
				return;
			}
		} else {
			this.marker += this.step;
			if (this.marker <= 0 || this.marker >= BAR_WIDTH) {
				this.marker = this.marker <= 0 ? 0 : BAR_WIDTH;
				this.step = -this.step;
			}
		}
		g.setColor(0x1c1410);
		g.fillRect(0, 0, 240, 320);
		if (this.bannerImage != null) {
			g.drawImage(this.bannerImage, 120, 20, Graphics.TOP | Graphics.HCENTER);
		}
		if (this.chestImage != null) {
			g.drawImage(this.chestImage, 120, this.opened ? 110 : 120, Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(0x5a4630);
		g.fillRect(BAR_X, BAR_Y, BAR_WIDTH, 12);
		g.setColor(0xf0d060);
		g.fillRect(BAR_X + this.gapStart, BAR_Y, this.gapWidth, 12);
		g.setColor(0xffffff);
		g.fillRect(BAR_X + this.marker - 1, BAR_Y - 4, 3, 20);
		BitmapFont font = BitmapFont.getInstance();
		font.drawCharsShadowed(g, this.triesText, BAR_X, BAR_Y + 24, 0xffffff, 0);
		font.drawNumber(g, this.triesLeft, BAR_X + font.measureChars(this.triesText), BAR_Y + 24);
		font.drawCharsShadowed(g, this.backText, 200, 300, 0xffffff, 0);
	}

	public void update(int key) {
		if (this.closing > 0) {
			return;
		}
		switch (key) {
		case -5:
		case 53:
			if (this.marker >= this.gapStart && this.marker <= this.gapStart + this.gapWidth) {
				this.opened = true;
				Game.setCounter("\u6e38\u620f\u901a\u8fc7", 1);
				this.closing = 10;
			} else if (--this.triesLeft <= 0) {
				this.closing = 10;
			}
			break;
		case -7:
			this.finish();
			break;
		default:
			break;
		}
	}

	public void reset(int key) {
	}

	/** Hands the display back and resumes the script that opened the treasure. */
	private void finish() {
		Engine.stop();
		Game.menu.treasureOpen = false;
		ImageBank.getInstance().release((short) (450 + this.kind));
		if (Game.menu.callbackHandler != null) {
			Game.menu.callbackHandler.onCallback(0, 0, null);
		}
	}
}
