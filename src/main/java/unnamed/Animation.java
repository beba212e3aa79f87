package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One playing copy of a sprite: the definition (effectBank) and image come from ActorRegistry;
 * mode picks the animation, currentFrame the step within it, and each step lasts as many ticks as
 * the definition gives it. A finished animation stays on its last step.
 */
public class Animation extends Actor {
	public boolean directDraw;
	public int[] frameInfo;
	public Image image;
	public Image[] images;
	public TileMap effectBank;
	/** The animation that init and prepare start. */
	public short frame;
	public int mode;
	public int offsetX;
	public int offsetY;
	private int ticks;
	private boolean done;

	/** Starts the animation given by frame. */
	public void init() {
		mode = frame;
		restart();
	}

	public void prepare() {
		init();
	}

	/** Starts the animation given by mode. */
	public void load() {
		restart();
	}

	public void restart() {
		currentFrame = 0;
		ticks = 0;
		done = false;
		frameCount = effectBank == null ? 0 : effectBank.getLayerSize(mode);
	}

	public void reset() {
		restart();
	}

	/** One tick: moves to the next step when the current one has lasted its time. */
	public void advance() {
		if (done || frameCount == 0) {
			done = true;
			return;
		}
		int duration = effectBank.tileIndex[effectBank.layerOffsets[mode] + currentFrame] & 255;
		if (++ticks < duration) {
			return;
		}
		ticks = 0;
		if (currentFrame + 1 < frameCount) {
			++currentFrame;
		} else {
			done = true;
		}
	}

	public void update() {
		advance();
	}

	/** Advances, starting over once the animation has played through. */
	public void advanceLoop() {
		advance();
		if (done) {
			restart();
		}
	}

	/** True on the first tick of the current step. */
	public boolean isStepStart() {
		return ticks == 0 && !done;
	}

	public boolean isDone() {
		return done;
	}

	public boolean isFinished() {
		return done;
	}

	/** Draws the current step with the view's top-left corner at (camX, camY). */
	public void draw(Graphics g, int camX, int camY) {
		if (effectBank == null || frameCount == 0) {
			return;
		}
		effectBank.drawTile(g, mode, currentFrame, x - camX + offsetX, y - camY + offsetY, this);
	}

	public void drawFrame(Graphics g, int camX, int camY) {
		draw(g, camX, camY);
	}

	public void paint(Graphics g, int camX, int camY) {
		draw(g, camX, camY);
	}

	/** The current step's body box, relative to the sprite's position. */
	public void alignTo(Rect box) {
		if (effectBank == null || frameCount == 0) {
			box.clear();
			return;
		}
		effectBank.fillColorC(mode, currentFrame, box);
	}

	public void release() {
		effectBank = null;
		image = null;
		images = null;
		frameCount = 0;
	}
}
