import java.awt.image.BufferedImage;

/**
 * Combat data: the effect sprites the hero and the HUD use (65 shield,
 * 94 monster intro, 80 key-3 hint, 81 potion, 82 the weapon effects of roles 15-17 and 41-43), the
 * monster roles 20 (小妖) and 21 (妖王) with their sprites, actions and AI rules, and
 * setup_combat.dat that places two 小妖 (the bandits 山贼甲, 山贼乙) and one 妖王 in the combat area (tiles x 11-17, y 14-21).
 */
public class Monsters {

	static void write(Ctx ctx) {
		writeEffects(ctx);
		monsterSprite(ctx, 20, 352, 16, 20, 0x40a060);
		monsterSprite(ctx, 21, 353, 20, 28, 0x8040b0);
		// 小妖: STAT_TABLE row 6 (attack 25, defense 6, experience 14), life 145, 30 gold, drops
		// 金疮药 (17) at 30 % and the gold text (80) at 20 %. Its life makes a first hit by a hero of
		// attack 55-75 (天雷珠 on) often leave it at 40 or less, where 天火令 (spirit 400: always)
		// marks it for key 3.
		ctx.addRole(20, role(20, 6, 30, 145, 0, new int[] {17, 0, 30, 80, 0, 20}, new byte[][] {
			rule(1, 20, 0, new int[][] {{3, 0}, {0, 15}}),
			rule(1, 96, 0, new int[][] {{2, 18}}),
			rule(0, 0, 0, new int[][] {{1, 30}, {0, 20}})}));
		// 妖王: row 0 (attack 20, defense 25, experience 500), life 300, 200 gold, drops 真元仙丹 (19)
		// and the 灵石 text (81); its heavy attack knocks the hero down, its chase reaches further.
		ctx.addRole(21, role(21, 0, 200, 300, 0, new int[] {19, 0, 100, 81, 0, 100}, new byte[][] {
			rule(1, 22, 0, new int[][] {{5, 0}, {0, 20}}),
			rule(1, 120, 0, new int[][] {{2, 20}}),
			rule(0, 0, 0, new int[][] {{0, 30}})}));
		Script setup = new Script();
		place(setup, "role20.dat", "山贼甲", 200, 260);
		place(setup, "role20.dat", "山贼乙", 264, 300);
		place(setup, "role21.dat", "妖王", 232, 330);
		// a bandit's death (slot 1) counts toward mission 2's objective 打败山贼 and shows the tracker
		setup.op(22).s("山贼甲").b(1).s("combat_bandit.dat");
		setup.op(22).s("山贼乙").b(1).s("combat_bandit.dat");
		setup.op(14);
		ctx.addScript("setup_combat.dat", setup);
		ctx.addScript("combat_bandit.dat", new Script().op(17).s("打败山贼").i(1).op(23).op(14));
		writeWeaponEffects(ctx);
	}

	/** Opcode 3 (behaviour 1: a monster), 5 (home and place), 6 (onto the field). */
	static void place(Script s, String role, String name, int x, int y) {
		s.op(3).s(role).s(name).b(1);
		s.op(5).s(name).h(x).h(y).z(true);
		s.op(6).s(name).z(true);
	}

	/** An action of a monster sprite: animation firstAnim + direction, step px a tick. */
	static Bin action(int sprite, int firstAnim, boolean perDirection, int step) {
		Bin b = new Bin().h(sprite).b(0).b(1);
		for (int d = 0; d < 4; d++) b.b(firstAnim + (perDirection ? d : 0)).b(step);
		return b;
	}

	/**
	 * A monster role: sprite; actions walk, stand, hurt, die while attacking, die, attack; the combat
	 * area as leash box; drops {id, unused, chance}...; AI rules; keys level, experience (gold),
	 * health, wander probe 16 px and the spawn flags.
	 */
	static Bin role(int sprite, int level, int gold, int health, int flags, int[] drops, byte[][] rules) {
		Bin b = new Bin().h(sprite).s("一");
		b.raw(action(sprite, 0, true, 1));
		b.raw(action(sprite, 0, true, 0));
		b.raw(action(sprite, 8, true, 0));
		b.raw(action(sprite, 12, false, 0));
		b.raw(action(sprite, 12, false, 0));
		b.h(176).h(224).h(112).h(128);
		b.h(0).b(0).h(0).b(0).h(0).b(0).b(0);
		for (int i = 0; i < 6; i++) b.z(false);
		b.raw(action(sprite, 4, true, 0));
		b.h(drops.length / 3);
		for (int v : drops) b.h(v);
		b.h(rules.length);
		for (byte[] r : rules) b.raw(r);
		return b.h(5).h(1).h(level).h(2).h(gold).h(3).h(health).h(4).h(16).h(0).h(flags);
	}

	/** An AI rule: condition, value, cooldown ms, steps {kind, value}..., no status effect. */
	static byte[] rule(int cond, int value, int cooldown, int[][] steps) {
		Bin b = new Bin().b(cond).h(value).h(cooldown).b(steps.length);
		for (int[] s : steps) b.b(s[0]).h(s[1]);
		return b.b(0).bytes();
	}

	/**
	 * A w x h monster: one region per direction (a light band shows the facing); frames 0-3 body,
	 * 4-7 striking (attack box 16 px ahead), 8 nothing; animations 0-3 walk/stand, 4-7 attack
	 * (wind-up, strike, recover), 8-11 hurt (blink), 12 death (blink out).
	 */
	static void monsterSprite(Ctx ctx, int id, int imageId, int w, int h, int rgb) {
		BufferedImage im = new BufferedImage(w * 4, h, BufferedImage.TYPE_INT_ARGB);
		int light = 0xff000000 | (rgb + ((0xffffff - rgb) >> 1 & 0x7f7f7f));
		for (int d = 0; d < 4; d++)
			for (int y = 0; y < h; y++)
				for (int x = 1; x < w - 1; x++) {
					boolean band = d == 0 ? y < 4 : d == 1 ? y >= h - 4 : d == 2 ? x < 5 : x >= w - 5;
					im.setRGB(d * w + x, y, band ? light : 0xff000000 | rgb);
				}
		ctx.png(imageId, im);
		int[][] regions = new int[4][];
		for (int d = 0; d < 4; d++) regions[d] = new int[] {d * w, 0, w, h};
		int hw = w / 2;
		int[] body = {-hw, -h, hw, 0};
		int[][] reach = {{-hw, -h - 16, hw, -h}, {-hw, 0, hw, 16}, {-hw - 16, -h, -hw, 0}, {hw, -h, hw + 16, 0}};
		int[][][] frames = new int[9][][];
		for (int f = 0; f < 8; f++) frames[f] = new int[][] {body, {f & 3, -hw, -h}, f < 4 ? null : reach[f - 4]};
		frames[8] = new int[][] {body, {0, 255, 255}, null};
		int[][][] anims = new int[13][][];
		for (int d = 0; d < 4; d++) {
			anims[d] = new int[][] {{6, d}, {6, d}};
			anims[4 + d] = new int[][] {{6, d}, {4, 4 + d}, {4, d}};
			anims[8 + d] = new int[][] {{3, d}, {3, 8}, {3, d}};
		}
		anims[12] = new int[][] {{3, 1}, {3, 8}, {3, 1}, {3, 8}, {3, 1}, {3, 8}};
		ctx.writeFile("/spr/" + id + ".dat", sprite(imageId, regions, frames, anims));
	}

	/** A filled ellipse ring (alpha 0 elsewhere) as a placeholder for round effects. */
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

	/** 65 shield (mode 0 barrier, mode 1 shield whose first step hits), 94 intro puff, 80 hint, 81 potion. */
	static void writeEffects(Ctx ctx) {
		ctx.png(356, ring(40, 40, 0x60e0ff, 3));
		ctx.png(357, ring(24, 24, 0xffffff, 12));
		ctx.png(350, 12, 12, 0xffe040);
		ctx.png(351, ring(16, 16, 0x40ff60, 8));
		int[] body = {-20, -30, 20, 10};
		ctx.writeFile("/spr/65.dat", sprite(356, new int[][] {{0, 0, 40, 40}},
				new int[][][] {{body, {0, -20, -30}, null}, {body, {0, -20, -30}, {-24, -34, 24, 14}}},
				new int[][][] {{{8, 0}}, {{4, 1}, {4, 0}}}));
		ctx.writeFile("/spr/94.dat", sprite(357, new int[][] {{0, 0, 24, 24}}, blink(-12, -24, 12, 0),
				new int[][][] {{{2, 0}, {2, 1}, {2, 0}, {2, 1}}}));
		ctx.writeFile("/spr/80.dat", sprite(350, new int[][] {{0, 0, 12, 12}}, blink(-6, -12, 6, 0),
				new int[][][] {{{6, 0}, {4, 1}}}));
		ctx.writeFile("/spr/81.dat", sprite(351, new int[][] {{0, 0, 16, 16}}, blink(-8, -24, 8, -8),
				new int[][][] {{{3, 0}, {3, 1}, {3, 0}, {3, 1}}}));
	}

	/** Frame 0 draws region 0 at the box's top-left, frame 1 draws nothing. */
	static int[][][] blink(int x1, int y1, int x2, int y2) {
		int[] box = {x1, y1, x2, y2};
		return new int[][][] {{box, {0, x1, y1}, null}, {box, {0, 255, 255}, null}};
	}

	/**
	 * Roles 15, 17, 16 (divine weapons 122, 123, 124) and 41, 42, 43 (magic treasures 118, 119, 121)
	 * that Hero.refreshEquipEffects loads: sprite 82 (image 358, one 12 x 12 cell each), animation = cell,
	 * drawn by the HUD next to divine power and spirit.
	 */
	static void writeWeaponEffects(Ctx ctx) {
		int[] colors = {0xffe040, 0x40c0ff, 0xff4040, 0xff8020, 0x80e0ff, 0xc080ff};
		BufferedImage im = new BufferedImage(72, 12, BufferedImage.TYPE_INT_ARGB);
		int[][] regions = new int[6][];
		int[][][] frames = new int[6][][];
		int[][][] anims = new int[6][][];
		for (int c = 0; c < 6; c++) {
			for (int y = 1; y < 11; y++)
				for (int x = 1; x < 11; x++) im.setRGB(c * 12 + x, y, 0xff000000 | colors[c]);
			regions[c] = new int[] {c * 12, 0, 12, 12};
			frames[c] = new int[][] {{0, 0, 12, 12}, {c, 0, 0}, null};
			anims[c] = new int[][] {{10, c}};
		}
		ctx.png(358, im);
		ctx.writeFile("/spr/82.dat", sprite(358, regions, frames, anims));
		int[] roles = {15, 17, 16, 41, 42, 43};
		for (int i = 0; i < 6; i++) {
			ctx.addRole(roles[i], new Bin().h(82).b(i).z(false).z(false).h(100).h(0).h(0));
		}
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
