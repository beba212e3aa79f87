/*
 * Runs the in-game menu and its item list: open sets menuOpen and rebuilds the bag rows, update
 * turns one pressed key per tick into a key code, and onKeyPressed either moves between pages and
 * rows or acts on the chosen row. While listIds is set, list mode takes over both keys and
 * painting, and closeList hands a waiting script its reply. State is shared through the static
 * flags and through Game.menu (keys, message box, callback handler, shop flag) and Game.player,
 * which must be set for the bag, equipment and skill pages.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu of the left soft key: pages 物品 (use a potion), 装备, 技能 (the hero's skill
 * tree, paid in gold), 任务, 存盘 and 商城 (the SMS shop); and the item list of opcode 50 and the item
 * shop. GameScreen runs it while menuOpen or active.
 */
public class ActionMenu extends BaseScreen {
    /** The item list (showItems) is up. */
    public static boolean active;
    /** A sub-script (opcode 27) runs; the menu stays shut. */
    public static boolean inSubScript;
    /** The menu is up. */
    public static boolean menuOpen;

    /**
     * The page index follows this order in every switch (rowCount, act, paintRow, detail), and six
     * tabs 39 pixels apart fit the 240-pixel width.
     */
    private static final String[] PAGES = { "物品", "装备", "技能", "任务", "存盘", "商城" };
    /**
     * Indexed like hero.equippedItems, the slot being the item category minus 1.
     */
    private static final String[] SLOTS = { "武器", "防具", "法宝", "神器" };
    /**
     * Visible rows on a page; the equipment page shows ROWS - 3 = 6 because the slot grid takes
     * its top.
     */
    private static final int ROWS = 9;

    public int page;
    /**
     * The selected row of each page, kept while paging back and forth; it is not clamped when a
     * page's list shrinks, so every use checks it against rowCount.
     */
    public int[] rows = new int[6];
    /**
     * First visible row, recomputed while painting so the selection stays in view.
     */
    private int top;
    /** Opened at a save point: saving is allowed whatever was bought. */
    public boolean atSavePoint;
    /** Item to select when the bag opens next (a consumable just gained). */
    public short newItem = -1;
    /**
     * Non-null means list mode, which takes precedence over the pages in both onKeyPressed and
     * paint.
     */
    public short[] listIds;
    public int listRow;
    /** The answer of the last purchase in the item shop. */
    public char[] listNote;
    /**
     * The bag entries of the current page (gear on page 1, everything else otherwise), rebuilt by
     * refresh.
     */
    private Condition[] entries;
    /**
     * Holds the slot between the overwrite question and confirm.
     */
    private int slotAsked;

    public void init() {
        menuOpen = false;
        active = false;
        page = 0;
        rows = new int[6];
        listIds = null;
        newItem = -1;
    }

    /** Opens the menu on a page; the waiting-script reply target is cleared, no script runs now. */
    public void open(int page, boolean atSavePoint) {
        menuOpen = true;
        this.page = page;
        this.atSavePoint = atSavePoint;
        Game.menu.callbackHandler = null;
        // Rebuilt first because entries depends on the page just set, and the newItem search below
        // reads it.
        refresh();
        // Only the bag page picks the new item; if several entries match, the last wins, and
        // newItem is cleared even when none matches.
        if (page == 0 && newItem >= 0) {
            for (int i = 0; i < entries.length; ++i) {
                if (entries[i].getId() == newItem) {
                    rows[0] = i;
                }
            }
            newItem = -1;
        }
    }

    public void close() {
        menuOpen = false;
        atSavePoint = false;
        Game.menu.keys.clear();
    }

    /** The item list: up/down choose, the right soft key closes it. */
    public void showList(short[] ids) {
        listIds = ids;
        listRow = 0;
        listNote = null;
        active = true;
        // the select that opened the list does not also pick its first row
        Game.menu.keys.clear();
    }

    /** Rebuilds the rows of the bag and equipment pages from the hero's bag. */
    public void refresh() {
        Hero hero = Game.player;
        if (hero == null) {
            // With no hero the bag and equipment pages are empty instead of failing on the bag.
            entries = new Condition[0];
            return;
        }
        int n = 0;
        // Sized to the whole bag as an upper bound, then trimmed to the n entries kept.
        Condition[] all = new Condition[hero.itemBag.size];
        for (int i = 0; i < hero.itemBag.size; ++i) {
            Condition c = (Condition) hero.itemBag.valueAt(i);
            // isGear() == (page == 1) keeps gear for page 1 and non-gear for every other page;
            // only pages 0 and 1 read entries.
            if (c.item != null && c.isGear() == (page == 1)) {
                all[n++] = c;
            }
        }
        entries = new Condition[n];
        System.arraycopy(all, 0, entries, 0, n);
    }

    private int rowCount() {
        switch (page) {
        case 0:
        case 1:
            return entries.length;
        case 2:
            return Hero.skillNames.length;
        case 3:
            return missions().length;
        case 4:
            // Three save slots; the default, the shop page, has a single row.
            return 3;
        default:
            return 1;
        }
    }

    /** The missions given so far. */
    public static GameItem[] missions() {
        GameItem[] all = MissionManager.getInstance().missions;
        // Two passes, counting and then filling, keep the missions in their original order.
        int n = 0;
        for (int i = 0; i < all.length; ++i) {
            if (all[i].accepted) {
                ++n;
            }
        }
        GameItem[] list = new GameItem[n];
        n = 0;
        for (int i = 0; i < all.length; ++i) {
            if (all[i].accepted) {
                list[n++] = all[i];
            }
        }
        return list;
    }

    /** Polls the shared key state, one key per tick. */
    public void update() {
        KeyState keys = Game.menu.keys;
        // index and code are parallel: a key-state index maps to the key code at the same
        // position; 50 to 56 are the character codes of the digits '2' to '8'. The order sets
        // priority when several keys are down.
        int[] index = { 14, 17, 18, 10, 12, 11, 13, 5, 2, 8, 4, 6 };
        int[] code = { -5, -6, -7, -3, -4, -1, -2, 53, 50, 56, 52, 54 };
        for (int i = 0; i < index.length; ++i) {
            if (keys.isPressed(index[i])) {
                // Consumed before dispatch, so a held key acts once and only one key is handled
                // per tick.
                keys.consume();
                onKeyPressed(code[i]);
                return;
            }
        }
    }

    public void onKeyPressed(int key) {
        if (listIds != null) {
            onListKey(key);
            return;
        }
        int n = rowCount();
        int row = rows[page];
        switch (key) {
        case -7:
            close();
            return;
        case -3:
        case 52:
            // Adding 5 modulo 6 steps back with wrap-around: from page 0 it goes to page 5.
            page = (page + 5) % 6;
            refresh();
            return;
        case -4:
        case 54:
            // Forward with wrap-around: from page 5 it goes to page 0.
            page = (page + 1) % 6;
            refresh();
            return;
        case -1:
        case 50:
            rows[page] = row > 0 ? row - 1 : 0;
            return;
        case -2:
        case 56:
            // Stops at the last row; with n = 0 the row stays where it was.
            rows[page] = row < n - 1 ? row + 1 : row;
            return;
        case -5:
        case -6:
        case 53:
            // Guards empty pages and a stale row left beyond a list that has shrunk.
            if (row < n) {
                act(row);
            }
            return;
        default:
            return;
        }
    }

    private void onListKey(int key) {
        switch (key) {
        case -7:
            closeList();
            return;
        case -1:
        case 50:
            if (listRow > 0) {
                --listRow;
            }
            return;
        case -2:
        case 56:
            if (listRow < listIds.length - 1) {
                ++listRow;
            }
            return;
        case -5:
        case -6:
        case 53:
            // Selecting buys only in a shop list; other lists just browse. The bag is rebuilt
            // because the purchase can change it.
            if (Game.menu.listIsShop && listIds.length > 0) {
                listNote = Game.menu.buyItem(listIds[listRow]);
                refresh();
            }
            return;
        default:
            return;
        }
    }

    /** Closes the item list; a script waiting on opcode 50 gets 100. */
    public void closeList() {
        listIds = null;
        active = false;
        GameScreen screen = Game.menu;
        // Read before clearing, so the decision below uses the flag the list was opened with; shop
        // lists never notify the script.
        boolean shop = screen.listIsShop;
        screen.listIsShop = false;
        if (!shop && screen.callbackHandler != null) {
            screen.callbackHandler.onCallback(100, 0, null);
        }
    }

    private void act(int row) {
        switch (page) {
        case 0:
            useItem(entries[row]);
            return;
        case 1:
            equipItem(entries[row]);
            return;
        case 2:
            learn(row);
            return;
        case 3: {
            GameItem mission = missions()[row];
            // Mission name and lines joined with the same '&' separator the other messages use.
            say(mission.name + "&" + join(mission.getStrings()));
            return;
        }
        case 4:
            askSave(row);
            return;
        default:
            // The last page closes the menu before handing over to the text bank.
            close();
            Game.textBank.show();
            return;
        }
    }

    private void say(String text) {
        Game.menu.messageBox.show(text.toCharArray());
    }

    private static String join(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            if (i > 0) {
                sb.append('&');
            }
            sb.append(lines[i]);
        }
        return sb.toString();
    }

    /** Uses a consumable from the bag; other items only show what they are. */
    public void useItem(Condition c) {
        Hero hero = Game.player;
        Item item = c.item;
        // Only category 5 is consumed; any other item just shows its name and description.
        if (item.category != 5) {
            say(new String(item.name) + "&" + new String(item.description));
            return;
        }
        // An item with a nonzero stat 12 needs something in slot 2, the 法宝 slot.
        if (item.getStat(12) != 0 && hero.equippedItems[2] == null) {
            say("没有装备法宝");
            return;
        }
        c.use();
        // After use one unit leaves the bag; if that empties the last row, the selection steps up:
        // 3 entries with row 2 become 2 entries, so row 2 >= 2 moves it to 1.
        hero.removeOne(item.id);
        hero.refreshQuickSlots();
        refresh();
        if (rows[0] >= entries.length && rows[0] > 0) {
            --rows[0];
        }
        // Mission progress is rechecked since the bag counts changed.
        MissionManager.getInstance().updateAll();
        say("使用了" + new String(item.name));
    }

    /** Puts a piece of gear into its slot (category 1-4 = slot 0-3), refused above the hero's level. */
    public void equipItem(Condition c) {
        Hero hero = Game.player;
        int slot = c.item.category - 1;
        if (hero.equippedItems[slot] == c) {
            say("已经装备了");
            return;
        }
        // rarity works as the required level; detail shows it after 需要.
        if (c.item.rarity > hero.level) {
            Game.menu.messageBox.show(StringTable.getInstance().getString((short) 34));
            return;
        }
        if (hero.equippedItems[slot] != null) {
            // The old piece is deactivated before the new one is activated and stats are
            // recalculated, so only the worn piece counts.
            hero.equippedItems[slot].deactivate();
        }
        hero.equippedItems[slot] = c;
        c.activate();
        hero.recalcStats();
        hero.refreshEquipEffects();
        say("装备了" + new String(c.item.name));
    }

    /** Raises a skill of the tree one level, paid in gold. */
    public void learn(int i) {
        Hero hero = Game.player;
        if (hero.skillLevels[i] >= hero.skillMaxLevels[i] || !hero.canLearn(i)) {
            say(hero.getLearnHint(i));
            return;
        }
        // Checked before spendSpirit, so a refusal changes nothing.
        if (hero.money < hero.getSkillCost(i)) {
            say("金钱不足");
            return;
        }
        hero.spendSpirit(i);
        hero.skillLevels[i]++;
        hero.recalcStats();
        say("学会了" + Hero.skillNames[i] + " " + hero.skillLevels[i] + "级");
    }

    private void askSave(int slot) {
        // The refusal text depends on whether the difficulty allows saving anywhere.
        if (!SaveManager.getInstance().canSave(atSavePoint)) {
            say(Difficulty.canSaveAnywhere ? "这里不能存盘"
                    : "只有在存盘点才能存盘");
            return;
        }
        // An occupied slot asks first; the answer returns through confirm with slotAsked.
        if (Game.records[slot] != null) {
            slotAsked = slot;
            Game.menu.messageBox.style = 40;
            Game.menu.messageBox.showChoice("是否覆盖这个存档？".toCharArray());
            return;
        }
        save(slot);
    }

    /** The answer to the overwrite question. */
    public void confirm(boolean yes) {
        if (yes) {
            save(slotAsked);
        }
    }

    private void save(int slot) {
        say(SaveManager.getInstance().save(slot) ? "存盘成功" : "存盘失败");
    }

    public void paint(Graphics g) {
        BitmapFont font = BitmapFont.getInstance();
        if (listIds != null) {
            paintList(g, font);
            return;
        }
        paintPanel(g, 0, 0, 240, 320);
        // Tabs are 39 pixels apart; each label is centered at 21 + i * 39, the middle of its
        // 38-pixel tab.
        for (int i = 0; i < 6; ++i) {
            g.setColor(i == page ? 0xc08030 : 0x304060);
            g.fillRect(2 + i * 39, 4, 38, 18);
            g.setColor(0xffffff);
            font.drawCharsCentered(g, PAGES[i].toCharArray(), 21 + i * 39, 7);
        }
        int n = rowCount();
        int row = rows[page];
        // These two checks scroll the window of ROWS rows so that the selected row stays visible.
        if (row < top) {
            top = row;
        }
        if (row >= top + ROWS) {
            top = row - ROWS + 1;
        }
        if (page == 1) {
            paintSlots(g, font);
        }
        // Page 1 starts below the two 22-pixel rows of the slot grid and shows fewer rows, so top
        // is adjusted again: at row 7 with top 0, 7 >= 0 + 6 gives top 2.
        int y0 = page == 1 ? 78 : 28;
        int rowsShown = page == 1 ? ROWS - 3 : ROWS;
        if (row >= top + rowsShown) {
            top = row - rowsShown + 1;
        }
        for (int i = top; i < n && i < top + rowsShown; ++i) {
            int y = y0 + (i - top) * 20;
            if (i == row) {
                g.setColor(0x506890);
                g.fillRect(4, y - 2, 232, 19);
            }
            g.setColor(0xffffff);
            paintRow(g, font, i, y);
        }
        g.setColor(0x8090b0);
        g.drawLine(4, 212, 236, 212);
        g.setColor(0xffffff);
        // Detail only for an existing row; an empty bag or equipment page shows 空 instead.
        if (row < n) {
            font.drawWrappedLines(g, detail(row).toCharArray(), 8, 218, 224);
        } else if (page <= 1) {
            font.drawCharsAt(g, "空".toCharArray(), 8, 218);
        }
        paintMoney(g, font);
        font.drawCharsAt(g, StringTable.getInstance().getString((short) 27), 4, 304);
        // The back label is right-aligned at x 236; string 27 sits at the left of the same bottom
        // line.
        char[] back = StringTable.getInstance().getString((short) 28);
        font.drawCharsAt(g, back, 236 - font.measureChars(back), 304);
    }

    private void paintMoney(Graphics g, BitmapFont font) {
        char[] money = ("金钱:" + Game.player.money).toCharArray();
        // Centered on x 120, half the screen width.
        font.drawCharsAt(g, money, 120 - (font.measureChars(money) >> 1), 304);
    }

    private static void paintPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x182848);
        g.fillRect(x, y, w, h);
        g.setColor(0x8f5d3a);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    private void paintSlots(Graphics g, BitmapFont font) {
        Hero hero = Game.player;
        for (int i = 0; i < 4; ++i) {
            // A 2-by-2 grid: i & 1 picks the column 116 pixels apart, i >> 1 the row 22 pixels
            // apart, so slot 3 sits at (122, 50).
            int x = 6 + (i & 1) * 116;
            int y = 28 + (i >> 1) * 22;
            g.setColor(0xc0c0c0);
            font.drawCharsAt(g, (SLOTS[i] + ":").toCharArray(), x, y);
            Condition c = hero.equippedItems[i];
            if (c != null && c.item != null) {
                c.item.draw(g, x + 40, y - 2);
                g.setColor(Condition.colorFor(c.slotValue));
                font.drawCharsAt(g, c.item.name, x + 58, y);
            }
        }
    }

    private void paintRow(Graphics g, BitmapFont font, int i, int y) {
        Hero hero = Game.player;
        switch (page) {
        case 0:
        case 1: {
            Condition c = entries[i];
            c.item.draw(g, 8, y);
            g.setColor(Condition.colorFor(c.slotValue));
            font.drawCharsAt(g, c.item.name, 28, y + 2);
            g.setColor(0xffffff);
            // Gear reads 已装备 when its slot holds this very entry; stackable items show their count
            // instead.
            boolean worn = page == 1 && hero.equippedItems[c.item.category - 1] == c;
            String right = worn ? "已装备" : (c.isStackable() ? "x" + c.count : "");
            font.drawCharsAt(g, right.toCharArray(), 232 - font.measureChars(right.toCharArray()), y + 2);
            return;
        }
        case 2: {
            g.setColor(hero.skillLevels[i] > 0 ? 0xffffff : 0xa0a0a0);
            font.drawCharsAt(g, Hero.skillNames[i].toCharArray(), 10, y + 2);
            String lv = hero.skillLevels[i] + "/" + hero.skillMaxLevels[i];
            font.drawCharsAt(g, lv.toCharArray(), 232 - font.measureChars(lv.toCharArray()), y + 2);
            return;
        }
        case 3: {
            GameItem mission = missions()[i];
            font.drawCharsAt(g, mission.name.toCharArray(), 10, y + 2);
            // Checked in order: failed, then completed, then ready to hand in, else in progress.
            String state = mission.closed ? "失败" : mission.completed ? "完成" : mission.marked ? "可交付" : "进行中";
            font.drawCharsAt(g, state.toCharArray(), 232 - font.measureChars(state.toCharArray()), y + 2);
            return;
        }
        case 5:
            font.drawCharsAt(g, StringTable.getInstance().getString((short) 100), 10, y + 2);
            return;
        default: {
            // Two texts per save slot: the even one is the place (string 66 when empty), the odd
            // one the detail text.
            char[] place = Game.locationTexts[i << 1];
            font.drawCharsAt(g, (i + 1 + ". ").toCharArray(), 10, y + 2);
            font.drawCharsAt(g, place == null ? StringTable.getInstance().getString((short) 66) : place, 34, y + 2);
            return;
        }
        }
    }

    /** The text under the list for the selected row. */
    private String detail(int row) {
        Hero hero = Game.player;
        switch (page) {
        case 0:
            return new String(entries[row].item.description);
        case 1: {
            Condition c = entries[row];
            // Condition.instance is a shared scratch object; its item and slot are overwritten
            // before describe.
            Condition.instance.item = c.item;
            Condition.instance.slot = c.slotValue;
            return Condition.instance.describe() + "&" + new String(c.item.description) + "&需要"
                    + new String(StringTable.getInstance().getString((short) 35)) + c.item.rarity;
        }
        case 2: {
            String hint = hero.getLearnHint(row);
            StringBuffer sb = new StringBuffer(hero.getSkillDesc(row));
            if (hint != null) {
                sb.append('&').append(hint);
            } else {
                sb.append("&学习需要").append(hero.getSkillCost(row)).append("金钱");
            }
            return sb.toString();
        }
        case 3:
            return join(missions()[row].getStrings());
        case 5:
            return "";
        default: {
            char[] second = Game.locationTexts[(row << 1) + 1];
            return second == null ? "" : new String(second);
        }
        }
    }

    private void paintList(Graphics g, BitmapFont font) {
        paintPanel(g, 10, 30, 220, 260);
        int n = listIds.length;
        // Eight rows show; first keeps the selection on the last visible line: listRow 10 gives
        // first 3, showing rows 3 to 10.
        int first = listRow < 8 ? 0 : listRow - 7;
        for (int i = first; i < n && i < first + 8; ++i) {
            Item item = Game.getItem(listIds[i]);
            int y = 40 + (i - first) * 20;
            if (i == listRow) {
                g.setColor(0x506890);
                g.fillRect(14, y - 2, 212, 19);
            }
            // The highlight is drawn before this check, so a row with an unknown id can still be
            // selected.
            if (item == null) {
                continue;
            }
            item.draw(g, 18, y);
            g.setColor(0xffffff);
            font.drawCharsAt(g, item.name, 38, y + 2);
            String price = item.price + "金";
            font.drawCharsAt(g, price.toCharArray(), 222 - font.measureChars(price.toCharArray()), y + 2);
        }
        g.setColor(0x8090b0);
        g.drawLine(14, 204, 226, 204);
        // An empty list has no row to describe.
        Item item = n > 0 ? Game.getItem(listIds[listRow]) : null;
        g.setColor(0xffffff);
        if (item != null) {
            font.drawWrappedLines(g, item.description, 18, 210, 204);
        }
        // The answer of the last purchase, drawn in a distinct colour above the back label.
        if (listNote != null) {
            g.setColor(0xffcc66);
            font.drawCharsAt(g, listNote, 18, 254);
        }
        char[] back = StringTable.getInstance().getString((short) 28);
        font.drawCharsAt(g, back, 222 - font.measureChars(back), 272);
    }
}
