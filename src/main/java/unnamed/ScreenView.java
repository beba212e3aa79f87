/*
 * Builds one sub-screen in the constructor and routes each canvas callback to it by mode. render
 * resets the clip to the full 240×320 area before delegating, update forwards key codes, and reset
 * only reaches the fight scene. Image 56 is loaded through ImageBank before any sub-screen is
 * created.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 屏幕视图包装器
 * 持有 PipePuzzle / WheelScreen / FightScene 三者之一，提供按键转发和渲染。
 */
public final class ScreenView extends BaseCanvas {

	/** 类型 0：PipePuzzle  类型 1：WheelScreen  类型 2：FightScene */
	private int mode;

	private PipePuzzle layout;
	private WheelScreen wheelView;
	private FightScene fightView;

	public ScreenView(int type, int id) {
		ImageBank.getInstance().loadImage((short) 56);
		this.mode = type;
		if (type == 2) {
			// Only the fight scene turns on the inherited keyReleaseEnabled flag, and it is also
			// the only mode reset acts on.
			keyReleaseEnabled = true;
			this.fightView = new FightScene(id);
		} else if (type == 1) {
			this.wheelView = new WheelScreen(id);
		} else if (type == 0) {
			// In every layout, the values before -1 number exactly the product of the second and
			// third arguments (9 for 3,3; 12 for 4,3; 16 for 4,4), and three more values follow
			// the -1. Ids 11 and 12 share one layout, and only id 1 enables highlighting.
			switch (id) {
			case 0:
				this.layout = new PipePuzzle(new int[]{3, 0, 1, 5, 1, 4, 6, 4, 6, -1, 1, 3, 2}, 3, 3, 3);
				break;
			case 1:
				this.layout = new PipePuzzle(new int[]{1, 0, 1, 3, 5, 1, 1, 4, 4, -1, 1, 3, 2}, 3, 3, 4);
				this.layout.enableHighlight();
				break;
			case 2:
				this.layout = new PipePuzzle(new int[]{1, 1, 0, 4, 6, 2, 4, 1, 4, -1, 0, 3, 2}, 3, 3, 5);
				break;
			case 3:
				this.layout = new PipePuzzle(new int[]{6, 0, 1, 6, 1, 2, 3, 2, 4, 4, 5, 5, -1, 1, 4, 0}, 4, 3, 5);
				break;
			case 4:
				this.layout = new PipePuzzle(new int[]{6, 0, 1, 5, 1, 1, 1, 4, 6, -1, 1, 3, 2}, 3, 3, 6);
				break;
			case 5:
				this.layout = new PipePuzzle(new int[]{3, 3, 1, 1, 6, 2, 6, 0, 4, 5, 2, 4, -1, 1, 4, 2}, 4, 3, 6);
				break;
			case 6:
				this.layout = new PipePuzzle(new int[]{6, 3, 1, 6, 0, 3, 1, 6, 6, 4, 5, 6, -1, 1, 4, 1}, 4, 3, 6);
				break;
			case 7:
				this.layout = new PipePuzzle(new int[]{3, 1, 3, 1, 2, 2, 2, 2, 5, 6, 1, 4, 0, 4, 5, 3, -1, 2, 4, 2}, 4, 4, 5);
				break;
			case 8:
				this.layout = new PipePuzzle(new int[]{3, 0, 1, 3, 5, 1, 2, 6, 4, 5, 4, 5, -1, 1, 4, 1}, 4, 3, 5);
				break;
			case 9:
				this.layout = new PipePuzzle(new int[]{3, 6, 1, 0, 1, 6, 6, 2, 4, 1, 3, 4, 5, 5, 4, 5, -1, 1, 4, 2}, 4, 4, 5);
				break;
			case 10:
				this.layout = new PipePuzzle(new int[]{2, 3, 1, 6, 2, 4, 4, 6, 6, 1, 5, 2, 6, 4, 0, 2, -1, 2, 4, 1}, 4, 4, 6);
				break;
			case 11:
			case 12:
				this.layout = new PipePuzzle(new int[]{5, 3, 5, 6, 3, 5, 5, 2, 2, 6, 0, 6, 5, 2, 2, 5, -1, 3, 4, 0}, 4, 4, 5);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public final void onEnter() {
	}

	@Override
	public final void render(Graphics g) {
		g.setClip(0, 0, 240, 320);
		switch (this.mode) {
		case 0: // PipePuzzle 渲染
			this.layout.render(g);
			break;
		case 1: // WheelScreen 渲染
			this.wheelView.paint(g);
			break;
		case 2: // FightScene 渲染
			this.fightView.render(g);
			break;
		default:
			break;
		}
	}

	@Override
	public final void update(int keyCode) {
		switch (this.mode) {
		case 0: // PipePuzzle 按键处理
			this.layout.onKeyPressed(keyCode);
			break;
		case 1: // WheelScreen 按键转发
			this.wheelView.handleKey(keyCode);
			break;
		case 2: // FightScene 按键转发
			this.fightView.setAction(keyCode);
			break;
		default:
			break;
		}
	}

	@Override
	public final void reset(int keyCode) {
		switch (this.mode) {
		case 2: // FightScene 清除动作
			this.fightView.clearAction();
			break;
		default:
			break;
		}
	}
}
