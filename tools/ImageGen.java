// Writes flat-coloured placeholder PNGs src/main/resources/img/<id>.png for the image ids the code loads; run from the project root: java tools/ImageGen.java
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/*
 * id  size     why (call sites in src/main/java/unnamed)
 * 51  60x24    button/caption plate drawn whole: TownScene.drawLabels at (7,235), label 14 px in at
 *              y+5; PipePuzzle.drawCaptions at (7,250). Width free, read via getWidth().
 * 52  80x105   SMS shop list tile, drawn 2x2 into the 160x209 clip at (42,55) (Difficulty.paintMenu).
 * 56  240x10   PipePuzzle banner, drawn full width below the top bar (y 30, flipped) and above the
 *              bottom bar (y 290, BOTTOM|LEFT); ScreenView only requests it.
 * 59  10x10    cursor/option icon: Difficulty.paintMenu at (159,y+8); TownScene iconImage.
 * 64  22x22    PipePuzzle item slot plate; 16x16 item icons drawn at +3,+3.
 * 71  40x12    PipePuzzle panel ornament: a plain and a mirrored copy meet at x 120, top and bottom.
 * 113 158x24   SMS shop header at (42,29) over a 158-wide bar; the list starts at y 55 (<= 26 high).
 * 145 26x52    pipe start/goal: regions (0,0,26,26) and (0,26,26,26) (PipeTile.draw).
 * 147 168x56   pipe strip: 28x28 cells, x = 28*(type-1) for types 1..6, row 0 lit, row 28 dry;
 *              each cell shows a bar from its centre to each opening (PipeTile: 1 S+W, 2 N+S,
 *              3 E+S, 4 E+N, 5 N+W, 6 E+W), blue when lit, brown when dry.
 * 149 28x28    empty pipe cell, drawn whole on the 28 px grid.
 * 194 160x160  fight sky: centre strip drawn at x 120 HCENTER, tiled by its height; the scroll
 *              offsets wrap at 160, so the height divides 160.
 * 195 80x160   fight ground: halves of width getWidth()/2 form the left and right side strips,
 *              tiled at the sky height, so height = sky height; 40+160+40 = 240.
 * 196 24x40    fight cloud, drawn at each side strip's outer edge (plain left, mirrored right).
 * 197 6x10     bullet (TOP|HCENTER at the bullet point; hits use points only).
 * 199 10x10    corner piece (Game.menu.rightBarImage): drawn with transforms 5/3/2 at panel
 *              corners, so square; panels need height >= 2*h; main-menu strip is 8+14 high.
 * 201 48x12    monster indicators: 4 icons of getWidth()/4 side by side (width divisible by 4).
 * 207 10x10    boss bullet.
 * 210 21x34    menu arrow: regions (0,0,21,29) and (2,29,10,5); getWidth() places the arrows.
 * 213 240x320  title background, drawn BOTTOM|LEFT at (0,320).
 * 215 17x24    title particles: regions (0,0,5,5), (5,0,7,7), (0,7,17,17).
 * 218 120x84   main-menu labels: 6 rows of 14 (84/7 = 12 in desktop mode); strip + 2 corners
 *              + 2 arrows must fit 240.
 * 234 12x12    SMS shop corner, drawn with transforms 2/7/1 placed by getWidth/getHeight: square.
 * 238 12x12    HP icon, TOP|RIGHT at (20,13) beside the bar at (20,20).
 * 252 24x8     hero aura, BOTTOM|HCENTER under the hero (Hero.paint), passed to convert().
 * 110 211 212 214 216 217  16x16  only released in TownScene.releaseResources (loaded, if at
 *              all, by code not written yet); size is a guess.
 * Not made: ids chosen at run time (script opcode 24, equipment ids in Hero.loadEquipIds,
 * sprite images), and Item.icon's sheet (its id is not in the code; PipePuzzle reads
 * (96,80,16,16) from it, so it must be >= 112x96).
 */
public class ImageGen {

	/** id, width, height, colour, then optional outlined regions as x, y, w, h quadruples. */
	static final int[][] IMAGES = {
		{51, 60, 24, 0x3a6ea5},
		{52, 80, 105, 0x5a3a1a},
		{56, 240, 10, 0x806040},
		{59, 10, 10, 0xf0e040},
		{64, 22, 22, 0x607080},
		{71, 40, 12, 0xa08050},
		{113, 158, 24, 0x8a2020},
		{145, 26, 52, 0x40a040, 0, 0, 26, 26, 0, 26, 26, 26},
		{147, 168, 56, 0x303030, 0, 0, 28, 28, 28, 0, 28, 28, 56, 0, 28, 28, 84, 0, 28, 28,
			112, 0, 28, 28, 140, 0, 28, 28, 0, 28, 28, 28, 28, 28, 28, 28, 56, 28, 28, 28,
			84, 28, 28, 28, 112, 28, 28, 28, 140, 28, 28, 28},
		{149, 28, 28, 0x303030},
		{194, 160, 160, 0x70a0e0},
		{195, 80, 160, 0x508030, 0, 0, 40, 160, 40, 0, 40, 160},
		{196, 24, 40, 0xe0e8f0},
		{197, 6, 10, 0xffe060},
		{199, 10, 10, 0xc09040},
		{201, 48, 12, 0xe04040, 0, 0, 12, 12, 12, 0, 12, 12, 24, 0, 12, 12, 36, 0, 12, 12},
		{207, 10, 10, 0xff40a0},
		{210, 21, 34, 0xe0c060, 0, 0, 21, 29, 2, 29, 10, 5},
		{213, 240, 320, 0x203050},
		{215, 17, 24, 0xfff0a0, 0, 0, 5, 5, 5, 0, 7, 7, 0, 7, 17, 17},
		{218, 120, 84, 0x705090, 0, 0, 120, 14, 0, 14, 120, 14, 0, 28, 120, 14, 0, 42, 120, 14,
			0, 56, 120, 14, 0, 70, 120, 14},
		{234, 12, 12, 0xd0a030},
		{238, 12, 12, 0xe02020},
		{252, 24, 8, 0x404040},
		{110, 16, 16, 0x909090},
		{211, 16, 16, 0x909090},
		{212, 16, 16, 0x909090},
		{214, 16, 16, 0x909090},
		{216, 16, 16, 0x909090},
		{217, 16, 16, 0x909090},
		// 106: the title's backdrop sprite (/spr/106.dat below), a figure drawn above (78,248).
		{106, 84, 120, 0x4a6a9a},
	};

	public static void main(String[] args) throws Exception {
		Path dir = Paths.get("src/main/resources/img");
		Files.createDirectories(dir);
		for (int[] e : IMAGES) {
			int id = e[0], w = e[1], h = e[2];
			Color fill = new Color(e[3]);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(fill);
			g.fillRect(0, 0, w, h);
			g.setColor(fill.darker().darker());
			if (w > 2 && h > 2) {
				g.drawRect(0, 0, w - 1, h - 1);
			}
			for (int i = 4; i + 3 < e.length; i += 4) {
				g.drawRect(e[i], e[i + 1], e[i + 2] - 1, e[i + 3] - 1);
			}
			if (id == 147) {
				drawPipes(g);
			}
			g.dispose();
			File f = dir.resolve(id + ".png").toFile();
			ImageIO.write(img, "png", f);
			System.out.println(f + " " + w + "x" + h);
		}
		System.out.println(IMAGES.length + " images");
		writeTitleSprite();
	}

	/** The openings (north, south, west, east) of pipe types 1..6, drawn lit in row 0 and dry in row 28. */
	static void drawPipes(Graphics2D g) {
		String[] openings = {"SW", "NS", "ES", "EN", "NW", "EW"};
		for (int row = 0; row < 2; row++) {
			g.setColor(new Color(row == 0 ? 0x40c0ff : 0x8a6a3a));
			for (int t = 0; t < 6; t++) {
				int x = 28 * t, y = 28 * row;
				g.fillRect(x + 11, y + 11, 6, 6);
				for (char side : openings[t].toCharArray()) {
					if (side == 'N') g.fillRect(x + 11, y, 6, 14);
					if (side == 'S') g.fillRect(x + 11, y + 14, 6, 14);
					if (side == 'W') g.fillRect(x, y + 11, 14, 6);
					if (side == 'E') g.fillRect(x + 14, y + 11, 14, 6);
				}
			}
		}
	}

	/**
	 * /spr/106.dat: image id 106, then a TileMap with one region (the whole image), one frame
	 * drawing it with its bottom-left corner at the sprite's position, and one animation of two
	 * steps of 8 ticks each.
	 */
	static void writeTitleSprite() throws Exception {
		Files.createDirectories(Paths.get("src/main/resources/spr"));
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeShort(106);
		out.writeShort(1);
		out.writeShort(0); out.writeShort(0); out.writeShort(84); out.writeShort(120);
		out.writeShort(1);
		out.writeShort(0); out.writeShort(-120); out.writeShort(84); out.writeShort(0);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeShort(1);
		out.writeShort(0); out.writeByte(0); out.writeShort(0); out.writeShort(-120);
		out.writeShort(1);
		out.writeUTF("title");
		out.writeShort(2);
		out.writeByte(8); out.writeShort(0);
		out.writeByte(8); out.writeShort(0);
		Files.write(Paths.get("src/main/resources/spr/106.dat"), bytes.toByteArray());
	}
}
