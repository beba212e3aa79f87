import java.awt.image.BufferedImage;

/**
 * Shop data: /sms.fs (the SMS shop's products, Difficulty.loadSmsData), the treasure chests and the
 * air battle's sprites and images, and setup_shop.dat with the talkers that open the gold shop, the
 * full-story gate, a treasure, the pipe puzzle and the air battle.
 */
public class Shop {

	static void write(Ctx ctx) {
		writeSms(ctx);
		writeImages(ctx);
		writeSprites(ctx);
		writeScripts(ctx);
	}

	/** Talkers in the shop's area (Story: tiles x 11-17, y 2-8): name, px x, px y, script. */
	static final Object[][] TALKERS = {
		{"杂货商", 184, 40, "shop_gold.dat"},
		{"守关人", 216, 40, "shop_story.dat"},
		{"宝箱仙人", 248, 40, "shop_treasure.dat"},
		{"机关师", 184, 104, "shop_pipe.dat"},
		{"飞行师", 216, 104, "shop_fight.dat"},
		{"妖仙", 280, 104, "shop_boss.dat"},
	};

	/** setup_shop.dat places the talkers (role 70, a villager standing still); each talks through its slot-0 script. */
	static void writeScripts(Ctx ctx) {
		ctx.addRole(70, Story.npc(301));
		Script setup = new Script();
		for (Object[] t : TALKERS) {
			setup.op(3).s("role70.dat").s((String) t[0]).b(0);
			setup.op(5).s((String) t[0]).h((Integer) t[1]).h((Integer) t[2]).z(true);
			setup.op(6).s((String) t[0]).z(true);
			setup.op(22).s((String) t[0]).b(0).s((String) t[3]);
		}
		// A sub-script must end on a command that does not wait.
		setup.op(14);
		ctx.addScript("setup_shop.dat", setup);
		ctx.addScript("shop_gold.dat", gold());
		ctx.addScript("shop_story.dat", storyGate());
		ctx.addScript("shop_treasure.dat", passed(new Script().op(86).b(0).b(3), 1000, "宝箱没有打开。"));
		Script pipe = new Script();
		pipe.op(16).s("游戏通过").i(0);
		pipe.op(81).b(1);
		ctx.addScript("shop_pipe.dat", passed(pipe, 500, "机关没有破解。"));
		// The air battle waits for a hero with attack (stat 2) 100 and defense (stat 1) 60: gold buys
		// 力量灵石 and 守护灵石 in the SMS shop's item store. Winning it (counter 空战胜利) opens the boss.
		Script fight = new Script();
		fight.op(12).b(6).h(2).i(100).b(0).b(0).i(1).ref("weak");
		fight.op(12).b(6).h(1).i(60).b(0).b(0).i(1).ref("weak");
		fight.op(75).ref("go");
		fight.mark("weak");
		fight.op(45).s("飞行师：空中的妖物很凶猛，等你攻击力到100、防御力到60再来吧。").z(false);
		fight.op(75).ref("end");
		fight.mark("go");
		fight.op(45).s("飞行师：御剑迎敌，击落十五个妖物就算你赢！").z(false);
		fight.op(16).s("游戏通过").i(0);
		fight.op(99).b(0);
		fight.op(12).b(1).s("游戏通过").b(0).b(0).i(1).ref("failed");
		fight.op(16).s("空战胜利").i(1);
		ctx.addScript("shop_fight.dat", passed(fight, 800, ""));
		Script boss = new Script();
		boss.op(12).b(1).s("空战胜利").b(0).b(0).i(1).ref("weak");
		boss.op(75).ref("go");
		boss.mark("weak");
		boss.op(45).s("妖仙：先去飞行师那里赢了空战，再来见我。").z(false);
		boss.op(75).ref("end");
		boss.mark("go");
		boss.op(45).s("妖仙：凡人，竟敢闯到这里来！").z(false);
		boss.op(16).s("游戏通过").i(0);
		boss.op(93);
		boss.op(99).b(0);
		ctx.addScript("shop_boss.dat", passed(boss, 5000, ""));
	}

	/** Opcode 8: potions for gold (补神丹 fills divine power for key 9); the five-pack is marked. */
	static Script gold() {
		Script s = new Script();
		String words = "客官，要买点什么？";
		s.op(8).s("杂货铺").h(words.length());
		for (char c : words.toCharArray()) s.c(c);
		int[][] entries = {{17, 1, 50}, {18, 1, 50}, {19, 1, 300}, {20, 1, 300}, {17, 5, 220}, {127, 1, 500}};
		s.h(entries.length);
		for (int[] e : entries) s.h(e[0]).h(e[1]).i(e[2]).z(e[1] > 1);
		s.b(0).b(0).z(true);
		return s;
	}

	/** Opcode 61 product 0: counter 购买结果 is 1 when bought or already owned; otherwise the way stays shut. */
	static Script storyGate() {
		Script s = new Script();
		s.op(45).s("守关人：后面的剧情需要开启全部剧情才能继续。").z(false);
		s.op(61).b(0);
		s.op(12).b(1).s("购买结果").b(0).b(0).i(1).ref("unpaid");
		s.op(16).s("全部剧情").i(1);
		s.op(45).s("守关人：全部剧情已经开启，请继续前进！").z(false);
		s.op(75).ref("end");
		s.mark("unpaid");
		s.op(16).s("全部剧情").i(0);
		s.op(45).s("守关人：没有开启全部剧情，暂时不能通过这里。").z(false);
		s.mark("end");
		return s;
	}

	/** After a game: gold when counter 游戏通过 is 1, else the failure line (none when empty). */
	static Script passed(Script s, int gold, String failed) {
		s.op(12).b(1).s("游戏通过").b(0).b(0).i(1).ref("failed");
		s.op(43).z(true).h(9).h(gold);
		s.op(75).ref("end");
		s.mark("failed");
		if (failed.length() > 0) s.op(45).s(failed).z(false);
		s.mark("end");
		return s;
	}

	/**
	 * One entry per purchase id 0-18 (Difficulty.openItem / refreshChoiceText): text, address, code,
	 * price, count, no second sender. Nothing is sent (the billing stand-in answers unpaid), so the
	 * addresses stay empty.
	 */
	static final String[][] SMS = {
		{"开启全部剧情，获得20000金、5个力量灵石、5个守护灵石、3个真元仙丹和3个强化神石。资费4元", "4"},
		{"购买金钱，请选择数额：", "2"},
		{"等级礼包：连升等级，并获得强化石和金钱。资费2元", "2"},
		{"原地复活，请选择：", "2"},
		{"双倍金钱：打败敌人得到的金钱加倍。资费4元", "4"},
		{"双倍经验：打败敌人得到的经验加倍。资费4元", "4"},
		{"神水十瓶：获得10个神水。资费2元", "2"},
		{"强化神石：获得5个强化神石。资费2元", "2"},
		{"究极补气石：法宝灵气补满，从此不再消耗。资费2元", "2"},
		{"8级龙吟宝剑。资费2元", "2"},
		{"聚灵珠。资费2元", "2"},
		{"解除等级上限，并获得10000金。资费4元", "4"},
		{"随时存盘：除了竹筏和boss场景外可以随时存盘。资费2元", "2"},
		{"原地复活并连升3级，获得1个神水或10000金。资费2元", "2"},
		{"8级天衍之峰。资费2元", "2"},
		{"8级七星龙渊剑。资费2元", "2"},
		{"8级上古赤霄剑。资费2元", "2"},
		{"2元获得3万金钱", "2"},
		{"4元获得10万金钱", "4"},
	};

	static void writeSms(Ctx ctx) {
		Bin b = new Bin().h(SMS.length).h(0);
		for (int i = 0; i < SMS.length; i++) {
			b.s(SMS[i][0]).s("").s("ARPG" + i).h(Integer.parseInt(SMS[i][1])).h(1).z(false);
		}
		ctx.writeFile("/sms.fs", b.bytes());
	}

	/** 450-452 treasure chests by kind; 454 boss, 455 effect cells (sprites 105, 16/42). */
	static void writeImages(Ctx ctx) {
		ctx.png(450, 48, 36, 0x8a5a2a);
		ctx.png(451, 48, 36, 0xb8c0c8);
		ctx.png(452, 48, 36, 0xe8c040);
		ctx.png(454, 60, 60, 0x9040b0);
		BufferedImage cells = new BufferedImage(64, 16, BufferedImage.TYPE_INT_ARGB);
		int[] colors = {0xffe040, 0xff8020, 0xff3020, 0xffffff};
		for (int c = 0; c < 4; c++)
			for (int y = 2; y < 14; y++)
				for (int x = 2; x < 14; x++)
					cells.setRGB(c * 16 + x, y, 0xff000000 | colors[c]);
		ctx.png(455, cells);
	}

	/**
	 * /spr/<id>.dat = short image id + TileMap, for FightScene (field writes
	 * sprite 1, the hero, whose animation 49 is the ship): 105 the boss (0 idle, 2 hit, 3 beam of 17 steps: step 16 fires), 42 the boss's
	 * hit effect (animation 1), 16 the mini-game's targets (0 and 1: four steps, 13 hit: two, 17 burst:
	 * fifteen).
	 */
	static void writeSprites(Ctx ctx) {
		ctx.writeFile("/spr/105.dat", sprite(454, new int[][] {{0, 0, 60, 60}}, new int[][] {{-30, -30, 30, 30, 0}},
				anims(4, new int[][] {{0, 0, 4}, {2, 0, 6}, {3, 0, 17}})));
		int[][] cells = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}};
		int[][] frames = {{-8, -8, 8, 8, 0}, {-8, -8, 8, 8, 1}, {-8, -8, 8, 8, 2}, {-8, -8, 8, 8, 3}};
		ctx.writeFile("/spr/42.dat", sprite(455, cells, frames, anims(2, new int[][] {{1, 2, 4}})));
		ctx.writeFile("/spr/16.dat", sprite(455, cells, frames,
				anims(18, new int[][] {{0, 0, 4}, {1, 0, 4}, {13, 2, 2}, {17, 1, 15}})));
	}

	/** Per animation index: {index, first frame, steps}; steps cycle through the four frames from the first (frames mod the frame count). */
	static int[][] anims(int count, int[][] used) {
		int[][] a = new int[count][];
		for (int[] u : used) a[u[0]] = new int[] {u[1], u[2]};
		return a;
	}

	/**
	 * regions {x, y, w, h}; frames {body box x1, y1, x2, y2, region} drawn with their top-left at the
	 * box's top-left; anims[i] = {first frame, steps} or null for an empty animation. Each step lasts
	 * 2 ticks.
	 */
	static byte[] sprite(int imageId, int[][] regions, int[][] frames, int[][] anims) {
		Bin b = new Bin().h(imageId).h(regions.length);
		for (int[] r : regions) b.h(r[0]).h(r[1]).h(r[2]).h(r[3]);
		b.h(frames.length);
		for (int[] f : frames) b.h(f[0]).h(f[1]).h(f[2]).h(f[3]).z(false).z(false).h(1).h(f[4]).b(0).h(f[0]).h(f[1]);
		b.h(anims.length);
		for (int[] a : anims) {
			b.s("");
			if (a == null) {
				b.h(0);
				continue;
			}
			b.h(a[1]);
			for (int s = 0; s < a[1]; s++) b.b(2).h((a[0] + s) % frames.length);
		}
		return b.bytes();
	}
}
