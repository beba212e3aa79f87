import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The story start: /ts1.dat, the village map /map1.dat, the hero (role1.dat), the village chief
 * (role2.dat, a talker), a chest (role3.dat), their sprites and images, and the scripts they run.
 *
 * Map areas kept for the other parts' setup scripts (tiles of 16 px; map 20 x 24 tiles):
 * items x 2-8, y 2-8 (px 32-143, 32-143); shop x 11-17, y 2-8 (px 176-287, 32-143);
 * combat x 11-17, y 14-21 (px 176-287, 224-351); the story uses x 2-8, y 11-21, its scenes
 * (setup_scenes.dat) x 7-10, y 11-21 with the battle zone on tile (9, 16).
 */
public class Story {
	static final int W = 20, H = 24;

	static void write(Ctx ctx) {
		writeMap(ctx);
		figure(ctx, 300, 0x3060c0);
		figure(ctx, 301, 0x40a040);
		chestSprite(ctx, 3, 302);
		ship(ctx);
		ctx.addRole(1, hero());
		ctx.addRole(2, npc(301));
		ctx.addRole(3, new Bin().h(3));
		ctx.addScript("ts1.dat", start());
		ctx.addScript("talk1.dat", talk());
		ctx.addScript("event1.dat", event());
		ctx.addScript("chest1.dat", chest());
		scenes(ctx);
	}

	/** Walls round the edge, a wall across the map with two gaps, a battle zone of value 48. */
	static void writeMap(Ctx ctx) {
		Bin b = new Bin().h(W).h(H);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int t = 0;
				if (x == 0 || y == 0 || x == W - 1 || y == H - 1) t = 1;
				else if (y == 10 && x != 5 && x != 14) t = 1;
				else if (x == 9 && y == 16) t = 2;
				b.b(t);
			}
		}
		ctx.writeFile("/map1.dat", b.h(0).h(0).h(48).s("杨家村").bytes());
	}

	/**
	 * A 16 x 24 figure: image with one region per direction (a lighter band shows the facing),
	 * frames 0-3 standing/walking, 4-7 attacking (with an attack box 16 px ahead), animations
	 * 0-3 walk up/down/left/right, 4-7 attack (one strike), 8-11 the battle zone's leap (5 steps of a tick).
	 */
	static void figure(Ctx ctx, int id, int rgb) {
		BufferedImage im = new BufferedImage(64, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		for (int d = 0; d < 4; d++) {
			g.setColor(new Color(rgb));
			g.fillRect(d * 16 + 2, 0, 12, 24);
			g.setColor(new Color(rgb).brighter().brighter());
			if (d == 0) g.fillRect(d * 16 + 2, 0, 12, 4);
			if (d == 1) g.fillRect(d * 16 + 2, 20, 12, 4);
			if (d == 2) g.fillRect(d * 16 + 2, 0, 4, 24);
			if (d == 3) g.fillRect(d * 16 + 10, 0, 4, 24);
		}
		g.dispose();
		ctx.png(id, im);
		Bin s = new Bin().h(id);
		s.h(4);
		for (int d = 0; d < 4; d++) s.h(d * 16).h(0).h(16).h(24);
		s.h(8);
		int[][] reach = {{-8, -40, 8, -16}, {-8, 0, 8, 24}, {-24, -16, -8, 0}, {8, -16, 24, 0}};
		for (int f = 0; f < 8; f++) {
			s.h(-8).h(-24).h(8).h(0);
			if (f >= 4) {
				int[] r = reach[f - 4];
				s.z(true).h(r[0]).h(r[1]).h(r[2]).h(r[3]);
			} else {
				s.z(false);
			}
			s.z(false);
			s.h(1).h(f & 3).b(0).h(-8).h(-24);
		}
		s.h(12);
		for (int a = 0; a < 8; a++) {
			// an attack winds up on the standing frame and strikes once, on its second step
			s.s(a < 4 ? "walk" : "attack").h(2).b(a < 4 ? 6 : 3).h(a & 3).b(a < 4 ? 6 : 3).h(a);
		}
		for (int a = 0; a < 4; a++) s.s("leap").h(5).b(1).h(a).b(1).h(a).b(1).h(a).b(1).h(a).b(1).h(a);
		ctx.writeFile("/spr/" + id + ".dat", s.bytes());
	}

	/** A 24 x 20 chest: animation 0 closed, 1 open; its sprite id is its role's (GameState.spawnChest). */
	static void chestSprite(Ctx ctx, int id, int imageId) {
		BufferedImage im = new BufferedImage(48, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(0x8a5a2a));
		g.fillRect(0, 0, 24, 20);
		g.fillRect(24, 6, 24, 14);
		g.setColor(new Color(0xe0c040));
		g.fillRect(10, 8, 4, 4);
		g.fillRect(26, 8, 20, 4);
		g.dispose();
		ctx.png(imageId, im);
		Bin s = new Bin().h(imageId).h(2).h(0).h(0).h(24).h(20).h(24).h(0).h(24).h(20);
		s.h(2);
		for (int f = 0; f < 2; f++) {
			s.h(-12).h(-20).h(12).h(0).z(false).z(false).h(1).h(f).b(0).h(-12).h(-20);
		}
		s.h(2).s("closed").h(1).b(10).h(0).s("open").h(1).b(10).h(1);
		ctx.writeFile("/spr/" + id + ".dat", s.bytes());
	}

	/**
	 * Sprite 1, the player's ship in the air battle (FightScene): image 303, 50 animations of one
	 * frame each (FightScene plays animation 49), its body box 20 x 20 above the anchor.
	 */
	static void ship(Ctx ctx) {
		ctx.png(303, 20, 20, 0xf08020);
		Bin s = new Bin().h(303).h(1).h(0).h(0).h(20).h(20);
		s.h(1).h(-10).h(-20).h(10).h(0).z(false).z(false).h(1).h(0).b(0).h(-10).h(-20);
		s.h(50);
		for (int a = 0; a < 50; a++) s.s("ship").h(1).b(4).h(0);
		ctx.writeFile("/spr/1.dat", s.bytes());
	}

	/** An action of a figure sprite: walk animations 0-3 or attack 4-7, step px a tick. */
	static Bin action(int sprite, int firstAnim, int step, int stages) {
		Bin b = new Bin().h(sprite).b(stages).b(2);
		for (int d = 0; d < 4; d++) b.b(firstAnim + d).b(step);
		return b;
	}

	/** A skill record as ItemEffect.read takes it, with its action. */
	static Bin skill(String name, Bin action) {
		return new Bin().b(0).s(name).s("").b(0).b(0).b(0).b(0).h(0).h(0)
				.raw(action).z(false).z(false).z(false).b(0).b(0).b(0).b(0);
	}

	/** role1.dat: no stats (the new game sets them), actions for states 0-9 (6 leaps), one skill a group. */
	static Bin hero() {
		Bin b = new Bin().h(0).h(0).b(0).b(10);
		b.raw(action(300, 4, 0, 3));
		b.raw(action(300, 0, 4, 1));
		for (int state = 2; state < 10; state++) b.raw(action(300, state == 6 ? 8 : 0, 0, 1));
		b.z(false);
		b.b(1).raw(skill("法宝绝技", action(300, 4, 0, 1)));
		b.b(0);
		b.b(1).raw(skill("神器必杀", action(300, 4, 0, 1)));
		b.b(0);
		return b;
	}

	/** A villager role in the monster/NPC layout: standing still, an NPC. */
	static Bin npc(int sprite) {
		Bin b = new Bin().h(sprite).s("一");
		for (int i = 0; i < 5; i++) b.raw(action(sprite, 0, i == 0 ? 1 : 0, 1));
		b.h(0).h(0).h(0).h(0);
		b.h(0).b(0).h(0).b(0).h(0).b(0).b(0);
		for (int i = 0; i < 6; i++) b.z(false);
		b.raw(action(sprite, 4, 0, 1));
		b.h(0).h(0);
		b.h(1).h(0).h(1);
		return b;
	}

	static Script start() {
		Script s = new Script();
		s.op(11).s("map1.dat");
		s.op(2).s("杨小风");
		s.op(5).s("杨小风").h(88).h(300).z(true);
		s.op(6).s("杨小风").z(true);
		s.op(3).s("role2.dat").s("村长").b(0);
		s.op(5).s("村长").h(88).h(200).z(true);
		s.op(6).s("村长").z(true);
		s.op(22).s("村长").b(0).s("talk1.dat");
		s.op(32).s("role3.dat").s("56").s("248").s("chest1.dat").s("").s("宝箱");
		s.op(21).s("event1.dat").b(1).h(88).h(168);
		s.op(48).z(true);
		s.op(45).s("杨小风：妖怪又在村外作乱了，先去找村长问问吧。").z(false);
		s.op(27).s("setup_combat.dat").s("");
		s.op(27).s("setup_items.dat").s("");
		s.op(27).s("setup_shop.dat").s("");
		s.op(27).s("setup_scenes.dat").s("");
		s.op(29);
		return s;
	}

	/**
	 * The chief asks for help; the answer is kept in counter 村长的请求 and changes his reply. The
	 * first yes also gives the magic treasures 天火令 and 玄武镜 and the divine weapon 天雷珠 (counter 村长礼物).
	 */
	static Script talk() {
		Script s = new Script();
		s.op(45).s("村长：小风，村外来了妖怪，你能帮帮我们吗？").z(false);
		s.op(28).s("村长的请求").s("村长的请求").b(2).s("愿意").s("不愿意");
		s.op(12).b(1).s("村长的请求").b(0).b(0).i(0).ref("no");
		s.op(45).s("村长：好孩子！妖怪就在村子东南边。").z(false);
		// once: a magic treasure (key 3) and a divine weapon (key 9), both put on at once, then the
		// shield treasure 玄武镜 (its spirit drains while worn), offered to put on in the treasure's place
		s.op(12).b(1).s("村长礼物").b(0).b(0).i(0).ref("end");
		s.op(45).s("村长：这几件宝物你带在身上防身吧。").z(false);
		s.op(30).z(true).h(118).b(1).b(1);
		s.op(30).z(true).h(122).b(1).b(1);
		s.op(30).z(true).h(120).b(1).b(1);
		s.op(16).s("村长礼物").i(1);
		s.op(75).ref("end");
		s.mark("no");
		s.op(45).s("村长：唉，那只好再想办法了。").z(false);
		s.mark("end");
		return s;
	}

	/** Stepping on the gateway tile: bars close in, the view pans to the gap, then comes back. */
	static Script event() {
		Script s = new Script();
		s.op(46).b(2);
		s.op(78).z(true);
		s.op(18).h(232).h(120).z(false);
		s.op(45).s("北边的村子里传来了嘈杂的声音。").z(false);
		s.op(48).z(false);
		s.op(78).z(false);
		return s;
	}

	static Script chest() {
		Script s = new Script();
		s.op(45).s("打开宝箱，里面有500金钱。").z(false);
		s.op(43).z(true).h(9).h(500);
		return s;
	}

	/**
	 * setup_scenes.dat: 阿牛 leads a hero of attack 40 or more (condition kind 6) to 说书人 (opcode 7),
	 * who tells the village's tale as rising text with coloured names (opcode 55).
	 */
	static void scenes(Ctx ctx) {
		Script s = new Script();
		Items.npc(s, "阿牛", 128, 288, "scene_aniu.dat");
		Items.npc(s, "说书人", 136, 192, "scene_tale.dat");
		s.op(14);
		ctx.addScript("setup_scenes.dat", s);

		Script a = new Script();
		a.op(12).b(6).h(2).i(40).b(0).b(0).i(1).ref("weak");
		a.op(45).s("阿牛：好厉害的身手！跟我来，说书先生正在讲咱们村的故事。").z(false);
		a.op(7).h(2).s("阿牛").h(120).h(216).s("杨小风").h(136).h(216);
		a.op(45).s("阿牛：到了，快听他讲吧。").z(false);
		a.op(75).ref("end");
		a.mark("weak");
		a.op(45).s("阿牛：攻击力不到40，说书先生可不给你讲故事。先找铁匠要把好剑吧。").z(false);
		a.mark("end");
		ctx.addScript("scene_aniu.dat", a);

		String[] lines = {"很久以前，", "杨家村外来了一只妖王，", "手下的小妖常来村里作乱。", "直到一位少年英雄", "手持神器赶走了它们。"};
		Script t = new Script();
		t.op(78).z(true);
		t.op(55).b(lines.length);
		for (String l : lines) t.s(l);
		// A range is the first and last index of a name in the lines joined together, and its colour.
		String all = String.join("", lines);
		Object[][] names = {{"杨家村", 0x40E040}, {"妖王", 0xFF4040}, {"神器", 0xFFE040}};
		t.b(names.length);
		for (Object[] n : names) {
			int at = all.indexOf((String) n[0]);
			t.h(at).h(at + ((String) n[0]).length() - 1).i((Integer) n[1]);
		}
		t.h(0);
		t.op(78).z(false);
		t.op(45).s("说书人：那位少年英雄，说不定就是你呢。").z(false);
		ctx.addScript("scene_tale.dat", t);
	}
}
