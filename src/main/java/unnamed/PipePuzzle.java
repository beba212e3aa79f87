/*
 * Runs a sliding pipe puzzle on a 240×320 screen: a grid of PipeTile pieces with one empty cell, a
 * cursor, and a limited number of moves. Key presses move the cursor or slide the tile under it
 * into the neighbouring empty cell, and each slide calls updateTiles, which follows the water from
 * the start tile through PipeTile.advance and lights the goal when it is reached. render first
 * plays a bar-and-shake intro, then draws the board, the blinking tutorial and highlight frames
 * and any open message boxes, and ends the puzzle a few frames after the goal lights. On a first
 * visit a five-step tutorial filters keys through processKey.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PipePuzzle
implements Host {

	/**
	 * Set once the water trace reaches the goal and never cleared here; render then counts frames
	 * before ending the puzzle.
	 */
	private boolean reachedGoal;

	/**
	 * Screen position of the grid's top-left cell; the constructor centres it, and drawIntro
	 * shifts boardY only while drawing shake frames.
	 */
	public int boardX = 100;

	public int boardY = 100;

	/**
	 * One 120×160 block of ARGB pixels (19200 entries) that drawBackdrop stamps four times to
	 * shade the whole screen.
	 */
	private int[] overlayPixels;

	/**
	 * Pipe images in 28-pixel columns, one per pipe type, with the lit row on top and the unlit
	 * row below; read by PipeTile.draw.
	 */
	private Image tileStrip;

	public Image buttonImage;

	private Image captionImage;

	/**
	 * Holds the start and goal graphics as 26-pixel regions used by PipeTile.draw.
	 */
	private Image startImage;

	private Image panelImage;

	private Image emptyImage;

	private Image bannerImage;

	/**
	 * Frame counter shared by the intro (ticks 0–5 bars, 6–12 shake) and, afterwards, the delay
	 * before finishing once the goal is reached.
	 */
	private int animationTick;

	/**
	 * Vertical offsets added to boardY, one per shake frame of the intro after the bars finish.
	 */
	public final int[] shakeOffsets = {-100, -20, 10, -15, -5, -10, -5};

	private char[] guideText;

	/**
	 * While true, drawHighlight blinks the cell the guided solution slides next; a slide off that
	 * path clears it.
	 */
	private boolean highlightActive;

	private int captionWidth;

	public MessageBox messageBox = new MessageBox();

	/**
	 * True from loadTutorial until enableHighlight; hides the captions and routes keys through
	 * processKey.
	 */
	public boolean tutorialActive;

	public char[] warningText;

	/**
	 * Tutorial stage from 0 to 5, advanced only by processKey; drawTutorialMarker picks its
	 * blinking frame from it.
	 */
	public int tutorialStep;

	/**
	 * Incremented once per drawn frame after the intro; its low bit makes the tutorial and
	 * highlight frames blink every other frame.
	 */
	public int frameCounter;

	public char[] titleText;

	/**
	 * Steps label whose last character is the remaining move count as a single character.
	 */
	public char[] stepsText;

	public int stepsTextWidth;

	public char[] hintText;

	public char[] tutorialText;

	public char[] moveText;

	public char[] successText;

	/**
	 * render draws only the intro until drawIntro clears this, and onKeyPressed ignores keys
	 * meanwhile.
	 */
	private boolean introPlaying = true;

	public int panelWidth;

	public int panelHeight;

	/**
	 * Decremented by each successful slide; reaching 0 without the goal ends the puzzle in
	 * updateTiles.
	 */
	private int movesLeft;

	/**
	 * Move budget at the start; initialMoves - movesLeft gives the number of slides made, which
	 * indexes the highlight path.
	 */
	private int initialMoves;

	private int rows;

	/**
	 * The start and goal tiles live outside the tiles array with their own column and row;
	 * PipeTile reaches the goal by matching those coordinates.
	 */
	private PipeTile goalTile;

	private PipeTile startTile;

	/**
	 * Row-major grid of columns × rows; a null entry is an empty cell.
	 */
	private PipeTile[] tiles;

	/**
	 * Selected cell index in tiles, starting at 0; a slide always takes the tile at this index.
	 */
	private int cursor;

	private int columns;

	public final GameState getEngine() {
		return null;
	}

	/**
	 * Releases the images fetched in the constructor except buttonImage and captionImage.
	 */
	private void releaseImages() {
		ImageBank.getInstance().release(this.tileStrip);
		ImageBank.getInstance().release(this.startImage);
		ImageBank.getInstance().release(this.panelImage);
		ImageBank.getInstance().release(this.emptyImage);
		ImageBank.getInstance().release(this.bannerImage);
	}

	/**
	 * Turns on the move-by-move highlight and ends the tutorial captions, so drawTutorialMarker and
	 * processKey stop steering input.
	 */
	public final void enableHighlight() {
		this.highlightActive = true;
		this.tutorialActive = false;
	}

	private void drawHighlight(Graphics g) {
		int stride;
		int step;
		if (!this.highlightActive) {
			return;
		}
		// cells to move, in order, while the guided highlight is shown
		int[] highlightCells = new int[]{0, 3, 4, 7};
		g.setColor(16711680);
		// step counts the slides made so far; e.g. with 3 columns and one slide made, cell 3 is
		// outlined at column 0, row 1, on odd frames only and only until the four-cell path is
		// used up.
		if ((step = this.initialMoves - this.movesLeft) < highlightCells.length && (this.frameCounter & 1) == 1) {
			stride = this.columns;
			g.drawRect(highlightCells[step] % stride * 28 + this.boardX, highlightCells[step] / stride * 28 + this.boardY, 28, 28);
		}
	}

	/**
	 * Called by moveTile before movesLeft drops, so step is the index of the slide being made;
	 * sliding any cell other than the expected one turns the highlight off, and only
	 * enableHighlight turns it back on.
	 */
	private void clearHighlightIfWrong() {
		if (!this.highlightActive) {
			return;
		}
		int[] highlightCells = new int[]{0, 3, 4, 7};
		int step = this.initialMoves - this.movesLeft;
		if (step < highlightCells.length && highlightCells[step] != this.cursor) {
			this.highlightActive = false;
		}
	}

	/**
	 * Shows the tutorial only while the counter read here is 0; a win or running out of moves sets
	 * it to 1, so later puzzles skip the tutorial.
	 */
	private void loadTutorial() {
		if (Game.getCounter("\u63a5\u6c34\u7ba1\u6559\u5b66") != 0) {
			return;
		}
		this.tutorialActive = true;
		this.warningText = StringTable.getInstance().getString((short)176);
		this.tutorialText = StringTable.getInstance().getString((short)177);
		this.moveText = StringTable.getInstance().getString((short)178);
		this.successText = StringTable.getInstance().getString((short)179);
		this.guideText = StringTable.getInstance().getString((short)193);
		this.messageBox.show(this.tutorialText);
	}

	/**
	 * pieceIds holds columns × rows piece types in row-major order (0 for an empty cell), followed
	 * by start column, start row, goal column and goal row, so it needs columns × rows + 4
	 * entries.
	 */
	public PipePuzzle(int[] pieceIds, int columns, int rows, int moves) {
		this.buttonImage = ImageBank.getInstance().getImage((short)64);
		this.messageBox.menuListener = this;
		this.stepsText = "\u5269\u4f59\u6b65\u6570:1".toCharArray();
		// Writes the move count as '0' + moves, e.g. moves 7 gives the character 7.
		this.stepsText[this.stepsText.length - 1] = (char)(48 + moves);
		this.stepsTextWidth = BitmapFont.getInstance().getWideAdvance() * this.stepsText.length;
		// columns must be set before the tiles are built, since the PipeTile constructor divides
		// the index by it.
		this.columns = columns;
		this.rows = rows;
		this.movesLeft = moves;
		this.initialMoves = this.movesLeft;
		this.tiles = new PipeTile[columns * rows];
		for (int i = 0; i < this.tiles.length; ++i) {
			int pieceId;
			if ((pieceId = pieceIds[i]) == 0) continue;
			this.tiles[i] = new PipeTile(this, pieceId, i);
		}
		// the four values after the grid give the start and goal positions
		this.startTile = new PipeTile(this, true, pieceIds[this.tiles.length], pieceIds[this.tiles.length + 1]);
		this.goalTile = new PipeTile(this, false, pieceIds[this.tiles.length + 2], pieceIds[this.tiles.length + 3]);
		this.overlayPixels = new int[160 * 120];
		// semi-transparent black
		int shade = -1308622848;
		int length = this.overlayPixels.length;
		for (int i = 0; i < length; ++i) {
			this.overlayPixels[i] = shade;
		}
		this.tileStrip = ImageBank.getInstance().getImage((short)147);
		this.startImage = ImageBank.getInstance().getImage((short)145);
		this.panelImage = ImageBank.getInstance().getImage((short)71);
		this.emptyImage = ImageBank.getInstance().getImage((short)149);
		this.bannerImage = ImageBank.getInstance().getImage((short)56);
		// The panel frames the grid with one tile of margin on each side, plus 40 extra pixels of
		// height.
		this.panelWidth = (columns + 2) * 28;
		this.panelHeight = (rows + 2) * 28 + 40;
		// Centres the grid horizontally and 20 pixels above vertical centre; e.g. a 3 × 3 grid
		// gives boardX (240 - 84) >> 1 = 78 and boardY 118 - 20 = 98.
		this.boardX = 240 - columns * 28 >> 1;
		this.boardY = (320 - rows * 28 >> 1) - 20;
		// Lights the initial water path; it needs startTile and goalTile built above, and with
		// moves 0 on an unsolved layout it already ends the puzzle.
		this.updateTiles();
		this.loadTutorial();
		this.captionImage = ImageBank.getInstance().getImage((short)51);
		this.captionWidth = this.captionImage.getWidth();
		this.hintText = StringTable.getInstance().getString((short)28);
		this.titleText = "\u79d8\u7c4d".toCharArray();
	}

	/**
	 * Stamps the shaded block onto each 120×160 quarter of the screen, so one 19200-entry buffer
	 * covers all 76800 pixels.
	 */
	private void drawBackdrop(Graphics g) {
		GraphicsUtil.drawPixelBlock(g, this.overlayPixels, 0, 120, 0, 0, 120, 160, true);
		GraphicsUtil.drawPixelBlock(g, this.overlayPixels, 0, 120, 0, 160, 120, 160, true);
		GraphicsUtil.drawPixelBlock(g, this.overlayPixels, 0, 120, 120, 0, 120, 160, true);
		GraphicsUtil.drawPixelBlock(g, this.overlayPixels, 0, 120, 120, 160, 120, 160, true);
	}

	private void drawBoard(Graphics g) {
		int top;
		// top is the panel's upper edge, one tile above the grid, and bottom its lower edge.
		int bottom = (top = this.boardY - 28) + this.panelHeight;
		int panelW = this.panelImage.getWidth();
		int panelH = this.panelImage.getHeight();
		int gridWidth = this.columns * 28;
		int gridHeight = this.rows * 28;
		g.setColor(6906687);
		g.fillRect(this.boardX - 28, this.boardY - 28, this.panelWidth, this.panelHeight);
		g.setColor(11511708);
		g.fillRect(this.boardX - 28, this.boardY - 28, 2, this.panelHeight);
		g.setColor(0);
		g.fillRect(this.boardX - 2, this.boardY - 2, gridWidth + 4, gridHeight + 4);
		g.setColor(3813977);
		g.fillRect(this.boardX - 28, this.boardY - 28, this.panelWidth, 2);
		// The panel image is drawn four times, mirrored about x = 120, to frame the top and bottom
		// of the panel symmetrically.
		g.drawImage(this.panelImage, 120, top + 7, Graphics.BOTTOM | Graphics.RIGHT);
		GraphicsUtil.drawTransformedRegion(g, this.panelImage, 0, 0, panelW, panelH, Sprite.TRANS_MIRROR, 120, top + 7, Graphics.BOTTOM | Graphics.LEFT);
		GraphicsUtil.drawTransformedRegion(g, this.panelImage, 0, 0, panelW, panelH, Sprite.TRANS_MIRROR_ROT180, 120, bottom - 7, Graphics.TOP | Graphics.RIGHT);
		GraphicsUtil.drawTransformedRegion(g, this.panelImage, 0, 0, panelW, panelH, Sprite.TRANS_ROT180, 120, bottom - 7, 0);
		g.setColor(0);
		// Black 30-pixel bars at top and bottom with the banner along their inner edges, matching
		// the intro's final bar frame.
		g.fillRect(0, 0, 240, 30);
		g.fillRect(0, 290, 240, 30);
		GraphicsUtil.drawTransformedRegion(g, this.bannerImage, 0, 0, this.bannerImage.getWidth(), this.bannerImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, 0, 30, 0);
		g.drawImage(this.bannerImage, 0, 290, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(15458265);
		// Steps label centred on x = 120, 10 pixels below the panel top.
		BitmapFont.getInstance().drawCharsAt(g, this.stepsText, 120 - (this.stepsTextWidth >> 1), top + 10);
		for (int i = 0; i < this.tiles.length; ++i) {
			if (this.tiles[i] == null) {
				// Cell position comes from the row-major index, e.g. index 5 with 3 columns is
				// drawn at column 2, row 1.
				g.drawImage(this.emptyImage, this.boardX + i % this.columns * 28, this.boardY + i / this.columns * 28, 0);
				continue;
			}
			this.tiles[i].draw(g, this.boardX + i % this.columns * 28, this.boardY + i / this.columns * 28);
		}
		// Start and goal are drawn from their own coordinates, which may lie outside the grid.
		this.startTile.draw(g, PipeTile.getColumn(this.startTile) * 28 + this.boardX, PipeTile.getRow(this.startTile) * 28 + this.boardY);
		this.goalTile.draw(g, PipeTile.getColumn(this.goalTile) * 28 + this.boardX, PipeTile.getRow(this.goalTile) * 28 + this.boardY);
		g.setColor(0);
		// One-pixel lines along the top and left of each row and column; the black border drawn
		// earlier closes the other sides.
		for (int i = 0; i < this.rows; ++i) {
			g.fillRect(this.boardX, this.boardY + i * 28, gridWidth, 1);
		}
		for (int i = 0; i < this.columns; ++i) {
			g.fillRect(this.boardX + i * 28, this.boardY, 1, gridHeight);
		}
		// Two rows of four slot frames centred on x = 120: slotsX is 120 minus two slot widths.
		int slotsX = 120 - (this.buttonImage.getWidth() + 2 << 1);
		int slotsY = this.boardY + gridHeight + 5;
		int slotStepY = this.buttonImage.getHeight() + 2;
		int slotStepX = this.buttonImage.getWidth() + 2;
		for (int i = 0; i < 4; ++i) {
			g.drawImage(this.buttonImage, slotsX + i * slotStepX, slotsY, 0);
			g.drawImage(this.buttonImage, slotsX + i * slotStepX, slotsY + slotStepY, 0);
		}
		if (Game.player.slotItems == null) {
			return;
		}
		// Slot items 0–3 go in the top row and later ones in the bottom row at i - 4; an id with
		// no Item draws a fixed 16×16 region of Item.icon instead.
		int count = Game.player.slotItems.length;
		for (int i = 0; i < count; ++i) {
			Item item;
			if ((item = Game.getItem(Game.player.slotItems[i])) == null) {
				if (i < 4) {
					GraphicsUtil.drawImageRegion(g, Item.icon, slotsX + i * slotStepX + 3, slotsY + 3, 96, 80, 16, 16);
					continue;
				}
				GraphicsUtil.drawImageRegion(g, Item.icon, slotsX + (i - 4) * slotStepX + 3, slotsY + slotStepY + 3, 96, 80, 16, 16);
				continue;
			}
			if (i < 4) {
				item.draw(g, slotsX + i * slotStepX + 3, slotsY + 3);
				continue;
			}
			item.draw(g, slotsX + (i - 4) * slotStepX + 3, slotsY + slotStepY + 3);
		}
	}

	private void drawScene(Graphics g) {
		this.drawBackdrop(g);
		this.drawBoard(g);
		g.setColor(12580351);
		// Cursor outline in a fixed colour, drawn every frame unlike the blinking frames.
		g.drawRect(this.cursor % this.columns * 28 + this.boardX, this.cursor / this.columns * 28 + this.boardY, 28, 28);
		this.drawCaptions(g, this.titleText, this.hintText);
	}

	/**
	 * Skipped during the tutorial; the left caption sits at x = 7 and the right one 7 pixels from
	 * the right edge, each with its text inset 14 pixels.
	 */
	private final void drawCaptions(Graphics g, char[] leftText, char[] rightText) {
		if (this.tutorialActive) {
			return;
		}
		if (leftText != null) {
			GraphicsUtil.drawImageRegion(g, this.captionImage, 7, 250, 0, 0, this.captionWidth, this.captionImage.getHeight());
			BitmapFont.getInstance().drawCharsShadowed(g, leftText, 21, 255, 15919813, 0);
		}
		if (rightText != null) {
			GraphicsUtil.drawImageRegion(g, this.captionImage, 240 - this.captionWidth - 7, 250, 0, 0, this.captionWidth, this.captionImage.getHeight());
			BitmapFont.getInstance().drawCharsShadowed(g, rightText, 240 - this.captionWidth - 7 + 14, 255, 15919813, 0);
		}
	}

	public final void render(Graphics g) {
		if (this.introPlaying) {
			this.drawIntro(g);
			return;
		}
		this.drawScene(g);
		// drawHighlight tests frameCounter before drawTutorialMarker increments it, so the two
		// blink on alternate frames.
		this.drawHighlight(g);
		this.drawTutorialMarker(g);
		if (this.messageBox.isActive()) {
			this.messageBox.update();
			this.messageBox.paint(g);
		}
		// While the text bank is open, the menu's box is drawn over it below instead.
		if (Game.menu.messageBox.isActive() && !Game.textBank.isActive()) {
			Game.menu.messageBox.update();
			Game.menu.messageBox.paint(g);
		}
		// While the text bank is open the rest of render is skipped, which also pauses the goal
		// delay below.
		if (Game.textBank.isActive()) {
			Game.textBank.paint(g);
			if (Game.menu.messageBox.isActive()) {
				Game.menu.messageBox.update();
				Game.menu.messageBox.paint(g);
			}
			return;
		}
		// drawIntro leaves animationTick at 1, so after the goal lights the puzzle ends on the
		// ninth rendered frame, setting both counters to 1.
		if (this.reachedGoal && ++this.animationTick >= 10) {
			Game.setCounter("\u63a5\u6c34\u7ba1\u6559\u5b66", 1);
			Game.setCounter("\u6e38\u620f\u901a\u8fc7", 1);
			this.finishGame();
		}
	}

	private void drawTutorialMarker(Graphics g) {
		// Counted before the tutorial check, so it also drives drawHighlight's blinking after the
		// tutorial.
		++this.frameCounter;
		if (!this.tutorialActive) {
			return;
		}
		g.setColor(16711680);
		// Each step blinks on odd frames: step 0 a fixed screen area, step 1 cell 0, step 2 a
		// strip over the steps label above the grid, steps 3 and 4 the first cells of rows 1 and
		// 2.
		if (this.tutorialStep == 0) {
			if ((this.frameCounter & 1) == 1) {
				g.drawRect(66, 186, 107, 50);
				return;
			}
		} else if (this.tutorialStep == 1) {
			if ((this.frameCounter & 1) == 1) {
				g.drawRect(this.boardX, this.boardY, 28, 28);
				return;
			}
		} else {
			if (this.tutorialStep == 2) {
				int y = this.boardY - 25;
				if ((this.frameCounter & 1) == 1) {
					g.drawRect(this.boardX, y, 84, 23);
				}
				return;
			}
			if (this.tutorialStep == 3) {
				if ((this.frameCounter & 1) == 1) {
					g.drawRect(this.boardX, this.boardY + 28, 28, 28);
					return;
				}
			} else if (this.tutorialStep == 4 && (this.frameCounter & 1) == 1) {
				g.drawRect(this.boardX, this.boardY + 56, 28, 28);
			}
		}
	}

	/**
	 * Filters a key during the tutorial, returning the key to act on or 0 to swallow it; 53 and -5
	 * both confirm, and the steps advance only here.
	 */
	private int processKey(int key) {
		if (!this.tutorialActive) {
			return key;
		}
		if (this.tutorialStep == 0) {
			if (key == 53 || key == -5) {
				++this.tutorialStep;
				this.messageBox.show(this.guideText);
			}
			return 0;
		}
		if (this.tutorialStep == 1) {
			// Step 1 swallows every key except confirm on cell 0, so the cursor cannot leave cell
			// 0; that confirm reaches the increment at the end and is returned, so onKeyPressed
			// performs the slide.
			if (this.cursor != 0 && (key == 53 || key == -5)) {
				this.messageBox.show(this.warningText);
				return 0;
			}
			if (this.cursor != 0 || key != 53 && key != -5) {
				return 0;
			}
			this.messageBox.show(this.moveText);
		} else if (this.tutorialStep == 2) {
			// Step 2 passes cursor keys through but swallows confirm, using it only to show the
			// next message and reach step 3.
			if (key != 53 && key != -5) {
				return key;
			}
			key = 0;
			this.messageBox.show(this.successText);
		} else {
			if (this.tutorialStep == 3) {
				// Steps 3 and 4 require confirm on cells 3 and 6, the cells below cell 0 in a
				// three-column grid; a correct confirm advances the step and is still returned, so
				// the slide happens.
				if (this.cursor != 3 && (key == 53 || key == -5)) {
					this.messageBox.show(this.warningText);
					return 0;
				}
				if (this.cursor == 3 && (key == 53 || key == -5)) {
					++this.tutorialStep;
				}
				return key;
			}
			// From step 5 on, keys pass unchanged, though tutorialActive stays true until
			// enableHighlight.
			if (this.tutorialStep != 4) {
				return key;
			}
			if (this.cursor != 6 && (key == 53 || key == -5)) {
				this.messageBox.show(this.warningText);
				return 0;
			}
			if (this.cursor != 6 || key != 53 && key != -5) {
				return key;
			}
		}
		++this.tutorialStep;
		return key;
	}

	/**
	 * Ticks 0–5 grow black bars 5 pixels per tick from the top and bottom; ticks 6–12 draw the
	 * shaken board; the next tick ends the intro and renders the normal scene in the same frame.
	 */
	private void drawIntro(Graphics g) {
		int shakeLength = this.shakeOffsets.length;
		if (this.animationTick < 6) {
			int reveal = this.animationTick * 5;
			g.setColor(0);
			g.fillRect(0, 0, 240, reveal);
			g.fillRect(0, 320 - reveal, 240, reveal);
			GraphicsUtil.drawTransformedRegion(g, this.bannerImage, 0, 0, this.bannerImage.getWidth(), this.bannerImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, 0, reveal, 0);
			g.drawImage(this.bannerImage, 0, 320 - reveal, Graphics.BOTTOM | Graphics.LEFT);
		} else if (this.animationTick - 6 < shakeLength) {
			this.drawBackdrop(g);
			// boardY is restored right after drawing, so the centred value used by all other
			// layout stays intact.
			this.boardY += this.shakeOffsets[this.animationTick - 6];
			this.drawBoard(g);
			this.boardY -= this.shakeOffsets[this.animationTick - 6];
			g.setColor(0);
			g.fillRect(0, 0, 240, 30);
			g.fillRect(0, 290, 240, 30);
			GraphicsUtil.drawTransformedRegion(g, this.bannerImage, 0, 0, this.bannerImage.getWidth(), this.bannerImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, 0, 30, 0);
			g.drawImage(this.bannerImage, 0, 290, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			this.introPlaying = false;
			this.render(g);
			// Reset after the nested render and then incremented below, so later frames count from
			// 1 for the goal delay.
			this.animationTick = 0;
		}
		++this.animationTick;
	}

	/**
	 * Ends the puzzle: resets the engine, sets the menu's GameScreen running flag to false,
	 * releases the board images and calls the script callback when a script exists. It runs on a
	 * win, on running out of moves, on key -7 and after a paid skip.
	 */
	private void finishGame() {
		Engine.reset();
		((GameScreen)Game.menu).running = false;
		this.releaseImages();
		if (Game.script != null) {
			Game.script.onCallback(0, 0, null);
		}
	}

	/**
	 * Routes a key: ignored during the intro, then offered to the puzzle's own box, the menu's
	 * box, the text bank, keys -7 and -6, and finally the tutorial filter and the cursor and slide
	 * actions.
	 */
	public final void onKeyPressed(int key) {
		if (this.introPlaying) {
			return;
		}
		if (this.messageBox.isActive()) {
			this.messageBox.onKey(key);
			// While the puzzle's own box is open, during tutorial steps 0–2 the key still goes on
			// to processKey, so one press can both close a message and advance the tutorial;
			// otherwise it is consumed.
			if (this.tutorialStep > 2) {
				key = 0;
			}
			if (!this.tutorialActive) {
				key = 0;
			}
		}
		if (Game.menu.messageBox.isActive()) {
			Game.menu.messageBox.onKey(key);
			return;
		}
		if (Game.textBank != null && Game.textBank.isActive()) {
			Game.textBank.handleKey(key);
			return;
		}
		// Quits without setting either counter.
		if (!this.tutorialActive && key == -7) {
			this.finishGame();
			return;
		}
		if (!this.tutorialActive && key == -6) {
			// Style 100 marks the paid skip offer, which onStart handles when the player confirms.
			this.messageBox.style = 100;
			this.messageBox.showChoice("\u7834\u9664\u673a\u5173\uff0c\u76f4\u63a5\u83b7\u5f97\u5b9d\u7bb1\u4e2d\u7684\u5b9d\u7269\u3002\u82b1\u8d395000\u91d1".toCharArray());
			this.messageBox.menuListener = this;
			return;
		}
		// Each action accepts a negative key code and a digit key code: 6 right, 4 left, 8 down, 2
		// up, 5 slide.
		switch (key = this.processKey(key)) {
			case -5: 
			case 53: {
				this.moveTile();
				break;
			}
			case -4: 
			case 54: {
				this.moveRight();
				break;
			}
			case -3: 
			case 52: {
				this.moveLeft();
				break;
			}
			case -2: 
			case 56: {
				this.moveDown();
				break;
			}
			case -1: 
			case 50: {
				this.moveUp();
			}
		}
	}

	/**
	 * Stays put on the bottom row, whose indices start at columns × (rows - 1).
	 */
	private void moveDown() {
		if (this.cursor < this.columns * (this.rows - 1)) {
			this.cursor += this.columns;
		}
	}

	/**
	 * Returns the first null cell, or 0 when the grid has none.
	 */
	private int findEmptySlot() {
		for (int i = 0; i < this.tiles.length; ++i) {
			if (this.tiles[i] != null) continue;
			return i;
		}
		return 0;
	}

	/**
	 * Clears every lit flag except the start's, then chains advance from the start until it
	 * returns null or the goal; the start leaves eastward since its fromDir is west. Running out
	 * of moves without the goal finishes the puzzle, setting only the tutorial counter.
	 */
	private void updateTiles() {
		for (int i = 0; i < this.tiles.length; ++i) {
			if (this.tiles[i] == null) continue;
			PipeTile.setLit(this.tiles[i], false);
		}
		PipeTile.setLit(this.goalTile, false);
		// follow the water from the start tile through connected pipes
		PipeTile current = this.startTile.advance();
		while (current != null) {
			if (current == this.goalTile) {
				this.reachedGoal = true;
				PipeTile.setLit(this.goalTile, true);
				break;
			}
			current = current.advance();
		}
		if (this.movesLeft <= 0 && !this.reachedGoal) {
			Game.setCounter("\u63a5\u6c34\u7ba1\u6559\u5b66", 1);
			this.finishGame();
		}
	}

	/**
	 * Slides the tile at the cursor into the empty cell when they are neighbours; the cursor stays
	 * on the cell just vacated.
	 */
	private void moveTile() {
		if (this.movesLeft == 0) {
			return;
		}
		int emptyAt = this.findEmptySlot();
		// A difference of 1 across a row end is not a neighbour, e.g. with 3 columns cursor 3 and
		// empty cell 2 differ by 1 but sit on different rows, so both edge cases are rejected
		// first.
		if (this.cursor % this.columns == 0 && this.cursor - emptyAt == 1) {
			return;
		}
		if (this.cursor % this.columns == this.columns - 1 && emptyAt - this.cursor == 1) {
			return;
		}
		if (Math.abs(emptyAt - this.cursor) == 1 || Math.abs(emptyAt - this.cursor) == this.columns) {
			this.clearHighlightIfWrong();
			this.tiles[emptyAt] = this.tiles[this.cursor];
			this.tiles[this.cursor] = null;
			--this.movesLeft;
			// The label is updated before updateTiles, which may end the puzzle when this was the
			// last move.
			this.stepsText[this.stepsText.length - 1] = (char)(48 + this.movesLeft);
			this.tiles[emptyAt].setIndex(emptyAt);
			this.updateTiles();
		}
	}

	/**
	 * Moving left from a row's first cell goes to the previous row's last cell; only cell 0 stops
	 * it.
	 */
	private void moveLeft() {
		if (this.cursor > 0) {
			--this.cursor;
		}
	}

	/**
	 * Likewise wraps to the next row's first cell and stops at the last cell.
	 */
	private void moveRight() {
		if (this.cursor < this.rows * this.columns - 1) {
			++this.cursor;
		}
	}

	private void moveUp() {
		if (this.cursor >= this.columns) {
			this.cursor -= this.columns;
		}
	}

	/**
	 * Runs when the message box is confirmed. For style 100, the skip costs 5000 gold and wins at
	 * once. With less gold, it asks in the menu box (style 8) whether to buy gold instead.
	 */
	public final void onStart() {
		StringBuffer prompt = null;
		if (GameState.isBusy()) {
			return;
		}
		switch (this.messageBox.style) {
			case 100: {
				if (Game.player.money >= 5000) {
					Game.player.money -= 5000;
					Game.setCounter("\u6e38\u620f\u901a\u8fc7", 1);
					this.finishGame();
					return;
				}
				prompt = new StringBuffer();
				prompt.append("\u60a8\u7684\u91d1\u94b1\u53ea\u6709");
				prompt.append(Game.player.money);
				prompt.append(",\u4e0d\u8db3\u4ee5\u652f\u4ed8\u672c\u6b21\u64cd\u4f5c\u8d39\u7528");
				prompt.append(5000);
				prompt.append("\u91d1\u94b1,\u662f\u5426\u8d2d\u4e70\u91d1\u94b1");
				Game.menu.messageBox.style = 8;
				Game.menu.messageBox.showChoice(prompt.toString().toCharArray());
			}
		}
	}

	public final void onStop() {
	}

	/**
	 * Static accessors through which PipeTile reads this puzzle's images, grid size, goal and
	 * tiles.
	 */
	public static Image getStartImage(PipePuzzle pipePuzzle) {
		return pipePuzzle.startImage;
	}

	/**
	 * Returns the pipe tile strip, not captionImage.
	 */
	public static Image getTileStrip(PipePuzzle pipePuzzle) {
		return pipePuzzle.tileStrip;
	}

	public static int getColumns(PipePuzzle pipePuzzle) {
		return pipePuzzle.columns;
	}

	public static int getRows(PipePuzzle pipePuzzle) {
		return pipePuzzle.rows;
	}

	public static PipeTile getGoalTile(PipePuzzle pipePuzzle) {
		return pipePuzzle.goalTile;
	}

	public static PipeTile[] getTiles(PipePuzzle pipePuzzle) {
		return pipePuzzle.tiles;
	}
}
