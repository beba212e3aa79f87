import java.awt.image.BufferedImage;

/**
 * Combat data: the effect sprites the hero and the HUD use (65 shield, 94 monster intro, 350 key-3
 * hint, 351 potion), the monster roles with their sprites, actions and AI rules, and setup_combat.dat
 * that places the monsters. Layouts: FORMATS.md (combat).
 */
public class Monsters {

	static void write(Ctx ctx) {
		writeEffects(ctx);
	}

	/** A filled ellipse ring (alpha 0 outside) as a placeholder for round effects. */
	static BufferedImage ring(int w, int h, int rgb, int thick) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		double rx = w / 2.0, ry = h / 2.0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double dx = (x + 0.5 - rx) / rx, dy = (y + 0.5 - ry) / ry, d = Math.sqrt(dx * dx + dy * dy);
				if (d <= 1 && d >= 1 - thick / rx) im.setRGB(x, y, 0xff000000 | rgb);
			}
		return im;
	}

	/** 65 shield (mode 0 barrier, mode 1 shield whose steps hit), 94 intro puff, 350 hint, 351 potion. */
	static void writeEffects(Ctx ctx) {
		ctx.png(356, ring(40, 40, 0x60e0ff, 3));
		ctx.png(357, ring(24, 24, 0xffffff, 12));
		ctx.png(350, 12, 12, 0xffe040);
		ctx.png(351, ring(16, 16, 0x40ff60, 8));
		int[] body = {-20, -30, 20, 10};
		ctx.writeFile("/spr/65.dat", sprite(356, new int[][] {{0, 0, 40, 40}},
				new int[][][] {{body, {0, -20, -30}, null}, {body, {0, -20, -30}, {-24, -34, 24, 14}}},
				new int[][][] {{{8, 0}}, {{4, 1}, {4, 0}}}));
		ctx.writeFile("/spr/94.dat", sprite(357, new int[][] {{0, 0, 24, 24}},
				new int[][][] {{{-12, -24, 12, 0}, {0, -12, -24}, null}, {{-12, -24, 12, 0}, {0, 255, 255}, null}},
				new int[][][] {{{2, 0}, {2, 1}, {2, 0}, {2, 1}}}));
		ctx.writeFile("/spr/350.dat", sprite(350, new int[][] {{0, 0, 12, 12}},
				new int[][][] {{{-6, -12, 6, 0}, {0, -6, -12}, null}, {{-6, -12, 6, 0}, {0, 255, 255}, null}},
				new int[][][] {{{6, 0}, {4, 1}}}));
		ctx.writeFile("/spr/351.dat", sprite(351, new int[][] {{0, 0, 16, 16}},
				new int[][][] {{{-8, -24, 8, -8}, {0, -8, -24}, null}, {{-8, -24, 8, -8}, {0, 255, 255}, null}},
				new int[][][] {{{3, 0}, {3, 1}, {3, 0}, {3, 1}}}));
	}

	/**
	 * /spr file: short image id + TileMap. frames[i] = {body box x1 y1 x2 y2 (fillColorC), draw
	 * command {region, dx, dy} (255 = not drawn), attack box or null (fillColorA)}; anims[a] = steps
	 * {ticks, frame}.
	 */
	static byte[] sprite(int imageId, int[][] regions, int[][][] frames, int[][][] anims) {
		Bin b = new Bin().h(imageId).h(regions.length);
		for (int[] r : regions) b.h(r[0]).h(r[1]).h(r[2]).h(r[3]);
		b.h(frames.length);
		for (int[][] f : frames) {
			b.h(f[0][0]).h(f[0][1]).h(f[0][2]).h(f[0][3]);
			b.z(f[2] != null);
			if (f[2] != null) b.h(f[2][0]).h(f[2][1]).h(f[2][2]).h(f[2][3]);
			b.z(false);
			b.h(1).h(f[1][0]).b(0).h(f[1][1]).h(f[1][2]);
		}
		b.h(anims.length);
		for (int[][] a : anims) {
			b.s("").h(a.length);
			for (int[] s : a) b.b(s[0]).h(s[1]);
		}
		return b.bytes();
	}
}
