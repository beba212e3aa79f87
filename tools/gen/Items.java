import java.awt.image.BufferedImage;

/**
 * Item data: /items.dat (Game.loadItems, Item.readFrom), the icon sheet /img/400.png, /mission.dat
 * (MissionManager) and setup_items.dat with the talkers that give items, teach a skill, give, complete
 * and fail missions, and the save point.
 */
public class Items {

	/** id, category, name, required level, price, description, then effect pairs {stat, value}. */
	static final Object[][] ITEMS = {
		{0, 1, "木剑", 1, 50, "初学剑法时用的木剑。", new int[] {2, 10}},
		{1, 1, "青锋剑", 1, 600, "锋利的青钢长剑。", new int[] {2, 25}},
		{2, 1, "玄铁剑", 8, 3000, "玄铁铸成的重剑。", new int[] {2, 60, 5, 5}},
		{9, 1, "沐天神剑", 1, 0, "上古神剑，收集所有飞剑后获得。", new int[] {2, 150, 5, 15}},
		{10, 2, "布衣", 1, 50, "粗布缝制的衣服。", new int[] {1, 3, 0, 20}},
		{11, 2, "皮甲", 1, 600, "兽皮制成的护甲。", new int[] {1, 10, 0, 60}},
		{12, 2, "玄铁甲", 8, 3000, "玄铁打造的铠甲。", new int[] {1, 25, 0, 150}},
		{16, 2, "太古玄明甲", 1, 0, "上古神甲，收集所有仙甲后获得。", new int[] {1, 50, 0, 300}},
		{17, 5, "金疮药", 1, 50, "恢复150点生命。", new int[] {0, 150}},
		{18, 5, "回气丹", 1, 50, "恢复100点内力。", new int[] {3, 100}},
		{19, 5, "真元仙丹", 1, 300, "恢复600点生命。", new int[] {0, 600}},
		{20, 5, "大还丹", 1, 300, "恢复300点内力。", new int[] {3, 300}},
		{21, 6, "培元丹", 1, 1000, "永久提高生命上限50点，最多服用3颗。", new int[] {0, 50}},
		{30, 6, "凝神丹", 1, 1000, "永久提高内力上限30点，最多服用3颗。", new int[] {3, 30}},
		{32, 6, "力量灵石", 1, 500, "永久提高攻击力5点。", new int[] {2, 5}},
		{33, 6, "守护灵石", 1, 500, "永久提高防御力3点。", new int[] {1, 3}},
		{34, 8, "初级强化石", 1, 200, "强化武器和装备的材料。", new int[] {}},
		{35, 8, "中级强化石", 1, 500, "强化武器和装备的材料。", new int[] {}},
		{36, 8, "高级强化石", 1, 1000, "强化武器和装备的材料。", new int[] {}},
		{38, 8, "完美强化石", 1, 3000, "强化武器和装备的材料。", new int[] {}},
		{40, 7, "剑谱", 1, 0, "记载剑技心法的秘籍。", new int[] {}},
		{81, 8, "强化神石", 1, 0, "上等的强化材料。", new int[] {}},
		{115, 5, "护心丹", 1, 2000, "恢复全部生命和内力，只能购买一次。", new int[] {0, 9999, 3, 9999}},
		{118, 3, "天火令", 1, 0, "火焰之力凝成的令牌。", new int[] {12, 400}},
		{119, 3, "寒冰古玉", 1, 0, "寒气逼人的古玉。", new int[] {12, 300}},
		{120, 3, "玄武镜", 1, 0, "护身宝镜，灵气充足时减少受到的伤害。", new int[] {12, 300, 1, 10}},
		{121, 3, "天灵盘", 1, 0, "能震慑敌人的罗盘。", new int[] {12, 300}},
		{122, 4, "天雷珠", 1, 0, "蕴含天雷之力。", new int[] {2, 20}},
		{123, 4, "碧水珠", 1, 0, "蕴含碧水之力。", new int[] {2, 30}},
		{124, 4, "破魔珠", 1, 0, "蕴含破魔之力。", new int[] {2, 40}},
		{125, 5, "聚灵珠", 1, 1000, "为装备的法宝补充200点灵气。", new int[] {12, 200}},
		{127, 5, "补神丹", 1, 500, "神力恢复满。", new int[] {13, 100}},
	};

	/** Icon colours by category 0-8. */
	static final int[] COLORS = {0x808080, 0xc0c8e0, 0x8a6a3a, 0xe0a020, 0xa040e0, 0xe04040, 0x40c060, 0x4080e0, 0x909090};

	static void write(Ctx ctx) {
		writeItems(ctx);
		writeMissions(ctx);
		writeScripts(ctx);
	}

	/** Jumps to label unless mission m's ConditionOperand kind equals v (ConditionCheck). */
	static void unlessMission(Script s, int kind, int m, int v, String label) {
		s.op(12).b(kind).h(m).b(0).b(0).i(v).ref(label);
	}

	/**
	 * setup_items.dat (items area, tiles 2-8): the smith gives a sword, an armour, potions and a skill
	 * book, teaches a skill and lists the potions; 王大娘 gives, completes and lets the player give up
	 * missions; 土地公 is the save point (counter 存盘点); the jade lies on tile (7, 7).
	 */
	static void writeScripts(Ctx ctx) {
		Script s = new Script();
		npc(s, "铁匠", 56, 56, "items_smith.dat");
		npc(s, "王大娘", 120, 56, "items_quest.dat");
		npc(s, "土地公", 56, 120, "items_save.dat");
		s.op(21).s("items_jade.dat").b(1).h(120).h(120);
		s.op(14);
		ctx.addScript("setup_items.dat", s);

		Script t = new Script();
		t.op(12).b(1).s("铁匠礼物").b(0).b(0).i(0).ref("again");
		t.op(45).s("铁匠：年轻人，这些东西送给你，路上用得着。").z(false);
		t.op(30).z(true).h(10).b(1).b(1);
		t.op(30).z(true).h(1).b(1).b(1);
		t.op(30).z(true).h(17).b(3).b(1);
		t.op(30).z(true).h(40).b(1).b(1);
		t.op(34).z(true).h(0).h(0);
		t.op(16).s("铁匠礼物").i(1);
		t.mark("again");
		t.op(45).s("铁匠：我这里的药，你可以看看。").z(false);
		t.op(50).h(4).h(17).h(18).h(19).h(20);
		t.op(14);
		ctx.addScript("items_smith.dat", t);

		Script q = new Script();
		// opcode 23 brings the missions' objectives up to date (and shows the tracker) before the checks
		q.op(23);
		unlessMission(q, 3, 1, 1, "a");
		// a failed mission is not offered again
		q.op(12).b(1).s("山贼失败").b(0).b(0).i(0).ref("end");
		unlessMission(q, 5, 2, 1, "new2");
		unlessMission(q, 8, 2, 1, "ask2");
		q.op(25).h(2);
		q.op(75).ref("end");
		q.mark("ask2");
		q.op(28).s("放弃山贼之患？").s("放弃").b(2).s("是").s("否");
		q.op(12).b(1).s("放弃").b(0).b(0).i(0).ref("end");
		q.op(98).h(2).h(0);
		q.op(16).s("山贼失败").i(1);
		q.op(75).ref("end");
		q.mark("new2");
		unlessMission(q, 3, 2, 0, "end");
		q.op(45).s("王大娘：山贼常来抢药，帮我收集3个金疮药，再打败两个山贼吧。").z(false);
		q.op(97).z(true).h(2);
		q.op(23);
		q.op(75).ref("end");
		q.mark("a");
		unlessMission(q, 8, 1, 1, "b");
		q.op(25).h(1);
		q.op(75).ref("end");
		q.mark("b");
		unlessMission(q, 5, 1, 1, "c");
		q.op(45).s("王大娘：玉佩好像掉在村东边了。").z(false);
		q.op(75).ref("end");
		q.mark("c");
		q.op(45).s("王大娘：我的玉佩丢了，能帮我找找吗？").z(false);
		q.op(97).z(true).h(1);
		q.op(23);
		q.mark("end");
		q.op(14);
		ctx.addScript("items_quest.dat", q);

		Script v = new Script();
		v.op(45).s("土地公：在这里可以存盘。").z(false);
		v.op(16).s("存盘点").i(1);
		v.op(14);
		ctx.addScript("items_save.dat", v);

		Script j = new Script();
		j.op(46).b(2);
		j.op(45).s("找到了一块玉佩。").z(false);
		j.op(16).s("找到玉佩").i(1);
		j.op(23);
		j.op(14);
		ctx.addScript("items_jade.dat", j);
	}

	/** A talker (role2.dat, an NPC) at (x, y) px with its talk script in slot 0. */
	static void npc(Script s, String name, int x, int y, String talk) {
		s.op(3).s("role2.dat").s(name).b(0);
		s.op(5).s(name).h(x).h(y).z(true);
		s.op(6).s(name).z(true);
		s.op(22).s(name).b(0).s(talk);
	}

	static void writeItems(Ctx ctx) {
		Bin b = new Bin().h(ITEMS.length);
		BufferedImage sheet = new BufferedImage(128, 96, BufferedImage.TYPE_INT_ARGB);
		for (int n = 0; n < ITEMS.length; n++) {
			Object[] it = ITEMS[n];
			int cat = (Integer) it[1];
			int ix = n % 8 * 16, iy = n / 8 * 16;
			int[] fx = (int[]) it[6];
			b.h(cat).h((Integer) it[0]).s((String) it[2]).s((String) it[5]).h((Integer) it[3]).h(ix).h(iy)
					.i((Integer) it[4]).b(fx.length / 2);
			for (int k = 0; k < fx.length; k += 2) b.b(fx[k]).h(fx[k + 1]);
			icon(sheet, ix, iy, COLORS[cat], cat);
		}
		icon(sheet, 96, 80, 0xf0d040, 5);
		ctx.writeFile("/items.dat", b.bytes());
		ctx.png(400, sheet);
	}

	/** A 16x16 placeholder: a blade for weapons, a square for armour, a round shape for the rest. */
	static void icon(BufferedImage im, int x0, int y0, int rgb, int cat) {
		int dark = 0xff000000 | ((rgb >> 1) & 0x7f7f7f);
		for (int y = 1; y < 15; y++)
			for (int x = 1; x < 15; x++) {
				boolean in;
				if (cat == 1) in = Math.abs(x - (15 - y)) <= 1 || (y == 11 && x >= 2 && x <= 6);
				else if (cat == 2) in = x >= 3 && x <= 12 && y >= 2 && y <= 13;
				else in = (x - 7.5) * (x - 7.5) + (y - 7.5) * (y - 7.5) <= 36;
				if (in) im.setRGB(x0 + x, y0 + y, x == 1 || y == 1 || x == 14 || y == 14 ? dark : 0xff000000 | rgb);
			}
	}

	/**
	 * Mission 1: a counter mission (find the jade, counter 找到玉佩); mission 2: a group of two objectives
	 * (collect 3 金疮药, defeat the two bandits: counter 打败山贼, counted by their death script), which the
	 * player can give up (failed, counter 山贼失败; then it is not offered again).
	 */
	static void writeMissions(Ctx ctx) {
		Bin b = new Bin().h(2);
		b.h(0).h(1).s("寻找玉佩").s("在村东找到王大娘丢失的玉佩").s("把玉佩交给王大娘").i(500).s("找到玉佩").h(1);
		b.h(1).h(2).s("山贼之患").s("").s("回去向王大娘交付任务").i(1000).h(2);
		b.h(2).h(0).s("").s("收集金疮药").s("").i(0).h(17).h(3);
		b.h(0).h(0).s("").s("打败山贼").s("").i(0).s("打败山贼").h(2);
		ctx.writeFile("/mission.dat", b.bytes());
	}
}
