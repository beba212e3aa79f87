/*
 * Models one pipe piece and traces water through it. Each tile knows its column and row, which
 * sides are open, and the side the water entered. advance picks another open side, finds the
 * neighbour there that opens back toward it, lights it and returns it, so PipePuzzle.updateTiles
 * can chain calls from the start tile to the goal or a dead end. Grid tiles are looked up in the
 * owner's row-major array, while the goal is matched by coordinates outside the grid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// Directions: 0 north, 1 south, 2 west, 3 east. Type 7 is the start, type 8 the goal.
public final class PipeTile {

	private int column;

	private int row;

	/**
	 * Chooses the lit or unlit image in draw; set by advance and cleared through setLit.
	 */
	private boolean lit;

	public boolean openNorth;

	public boolean openSouth;

	public boolean openWest;

	public boolean openEast;

	/**
	 * Side the water last entered by, recorded by canConnect; -1 until first reached, west for the
	 * start.
	 */
	private int fromDir;

	private int pipeType;

	private final PipePuzzle owner;

	/**
	 * Start and goal use 26-pixel regions of the start image, the lit goal being the start's
	 * region mirrored; pipe types 1–6 use column 28 × (type - 1) of the strip, top row when lit,
	 * e.g. type 3 unlit is the region at (56, 28).
	 */
	public final void draw(Graphics g, int x, int y) {
		if (this.pipeType == 7) {
			GraphicsUtil.drawImageRegion(g, PipePuzzle.getStartImage(this.owner), x, y, 0, 26, 26, 26);
			return;
		}
		if (this.pipeType == 8) {
			if (!this.lit) {
				GraphicsUtil.drawImageRegion(g, PipePuzzle.getStartImage(this.owner), x, y, 0, 0, 26, 26);
				return;
			}
			GraphicsUtil.drawTransformedRegion(g, PipePuzzle.getStartImage(this.owner), 0, 26, 26, 26, Sprite.TRANS_MIRROR, x, y, 0);
			return;
		}
		if (this.lit) {
			GraphicsUtil.drawImageRegion(g, PipePuzzle.getTileStrip(this.owner), x, y, 28 * (this.pipeType - 1), 0, 28, 28);
			return;
		}
		GraphicsUtil.drawImageRegion(g, PipePuzzle.getTileStrip(this.owner), x, y, 28 * (this.pipeType - 1), 28, 28, 28);
	}

	/**
	 * Accepts water entering through the given side if that side is open, and records it as
	 * fromDir so pickOpenDirection leaves by another side.
	 */
	private boolean canConnect(int fromDir) {
		if (fromDir == 0 && this.openNorth) {
			this.fromDir = 0;
			return true;
		}
		if (fromDir == 1 && this.openSouth) {
			this.fromDir = 1;
			return true;
		}
		if (fromDir == 2 && this.openWest) {
			this.fromDir = 2;
			return true;
		}
		if (fromDir == 3 && this.openEast) {
			this.fromDir = 3;
			return true;
		}
		return false;
	}

	/**
	 * Start and goal both open west and east; only the start gets a preset fromDir of west, so its
	 * water leaves east.
	 */
	public PipeTile(PipePuzzle owner, boolean isStart, int column, int row) {
		this.owner = owner;
		this.fromDir = -1;
		if (isStart) {
			this.fromDir = 2;
			this.openWest = true;
			this.openEast = true;
			this.pipeType = 7;
		} else {
			this.openWest = true;
			this.openEast = true;
			this.pipeType = 8;
		}
		this.column = column;
		this.row = row;
	}

	/**
	 * Types 1–6 open two sides each and other types open none; index is row-major, e.g. index 5
	 * with 3 columns gives column 2, row 1.
	 */
	public PipeTile(PipePuzzle owner, int pipeType, int index) {
		this.owner = owner;
		this.fromDir = -1;
		this.pipeType = pipeType;
		switch (pipeType) {
			case 1: {
				this.openSouth = true;
				this.openWest = true;
				break;
			}
			case 2: {
				this.openSouth = true;
				this.openNorth = true;
				break;
			}
			case 3: {
				this.openEast = true;
				this.openSouth = true;
				break;
			}
			case 4: {
				this.openEast = true;
				this.openNorth = true;
				break;
			}
			case 5: {
				this.openNorth = true;
				this.openWest = true;
				break;
			}
			case 6: {
				this.openEast = true;
				this.openWest = true;
			}
		}
		this.column = index % PipePuzzle.getColumns(owner);
		this.row = index / PipePuzzle.getColumns(owner);
	}

	public final void setIndex(int index) {
		this.column = index % PipePuzzle.getColumns(this.owner);
		this.row = index / PipePuzzle.getColumns(this.owner);
	}

	/**
	 * Returns the first open side, in the order north, south, west, that is not fromDir, else
	 * east; e.g. type 1 (south and west) entered from the west leaves south.
	 */
	private int pickOpenDirection() {
		if (this.openNorth && this.fromDir != 0) {
			return 0;
		}
		if (this.openSouth && this.fromDir != 1) {
			return 1;
		}
		if (this.openWest && this.fromDir != 2) {
			return 2;
		}
		return 3;
	}

	/**
	 * Off the grid only the goal counts, matched by coordinates without an opening check, so a
	 * goal placed inside the grid is never reached; on the grid the neighbour must open on the
	 * facing side, e.g. leaving north needs its south side open.
	 */
	private PipeTile findNeighbor(int direction) {
		PipeTile neighbor = null;
		int neighborColumn = this.column;
		int neighborRow = this.row;
		switch (direction) {
			case 0: {
				neighborRow = this.row - 1;
				break;
			}
			case 1: {
				neighborRow = this.row + 1;
				break;
			}
			case 2: {
				neighborColumn = this.column - 1;
				break;
			}
			case 3: {
				neighborColumn = this.column + 1;
			}
		}
		if (neighborColumn < 0 || neighborRow >= PipePuzzle.getRows(this.owner) || neighborColumn >= PipePuzzle.getColumns(this.owner) || neighborRow < 0) {
			// outside the grid only the goal can be reached
			if (PipePuzzle.getGoalTile(this.owner).column == neighborColumn && PipePuzzle.getGoalTile(this.owner).row == neighborRow) {
				neighbor = PipePuzzle.getGoalTile(this.owner);
			}
		} else {
			if (PipePuzzle.getColumns(this.owner) * neighborRow + neighborColumn < PipePuzzle.getTiles(this.owner).length && PipePuzzle.getTiles(this.owner)[PipePuzzle.getColumns(this.owner) * neighborRow + neighborColumn] != null) {
				switch (direction) {
					case 0: {
						if (PipePuzzle.getTiles(this.owner)[PipePuzzle.getColumns(this.owner) * neighborRow + neighborColumn].canConnect(1)) {
							neighbor = PipePuzzle.getTiles(this.owner)[PipePuzzle.getColumns(this.owner) * neighborRow + neighborColumn];
						}
						break;
					}
					case 1: {
						if (PipePuzzle.getTiles(this.owner)[PipePuzzle.getColumns(this.owner) * neighborRow + neighborColumn].canConnect(0)) {
							neighbor = PipePuzzle.getTiles(this.owner)[PipePuzzle.getColumns(this.owner) * neighborRow + neighborColumn];
						}
						break;
					}
					case 2: {
						if (PipePuzzle.getTiles(this.owner)[PipePuzzle.getColumns(this.owner) * neighborRow + neighborColumn].canConnect(3)) {
							neighbor = PipePuzzle.getTiles(this.owner)[PipePuzzle.getColumns(this.owner) * neighborRow + neighborColumn];
						}
						break;
					}
					case 3: {
						if (PipePuzzle.getTiles(this.owner)[PipePuzzle.getColumns(this.owner) * neighborRow + neighborColumn].canConnect(2)) {
							neighbor = PipePuzzle.getTiles(this.owner)[PipePuzzle.getColumns(this.owner) * neighborRow + neighborColumn];
						}
					}
				}
			}
		}
		return neighbor;
	}

	/**
	 * Returns the next tile on the water path and lights it, or null at a dead end.
	 */
	public final PipeTile advance() {
		PipeTile neighbor = null;
		if ((neighbor = this.findNeighbor(this.pickOpenDirection())) != null) {
			neighbor.lit = true;
		}
		return neighbor;
	}

	public static int getColumn(PipeTile pipeTile) {
		return pipeTile.column;
	}

	public static int getRow(PipeTile pipeTile) {
		return pipeTile.row;
	}

	/**
	 * Returns the value it stores.
	 */
	public static boolean setLit(PipeTile pipeTile, boolean lit) {
		pipeTile.lit = lit;
		return lit;
	}
}
