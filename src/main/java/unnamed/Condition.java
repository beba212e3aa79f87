package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An item the hero holds: the Item, how many, its quality (slotValue) and upgrade level, and for a
 * magic treasure its spirit. Equipping adds the item's stats to the hero's base stats; apply() is
 * the effect of using one.
 */
public class Condition {
    /** The shared object GameState and MessageBox set an item on before apply() or describe(). */
    public static Condition instance = new Condition();
    /** Items 21 and 30 used so far (each raises a maximum, at most 3 times). */
    public static int count21;
    public static int count30;
    public static int flagG;
    public static int flagH;
    /** Set once the hero holds item 115; the item shop then stops listing it. */
    public static boolean hasBasicItem;
    public static short savedF;
    public static short sharedStateFirst;
    public static short sharedStateSecond;
    public static short sharedStateThird;
    public static short sharedStateFourth;

    public int count;
    public Item item;
    /** Upgrade level, 0 = not upgraded. */
    public int level;
    /** While true an equipped item 120 keeps its spirit. */
    public boolean paused;
    /** Quality describe() and colorFor use (MessageBox sets it on instance). */
    public short slot;
    /** Quality of the held item, from opcode 30's slot byte. */
    public short slotValue = 1;
    /** Spirit (灵气) of a magic treasure. */
    public int spirit;

    public Condition() {
        count = 1;
    }

    public Condition(short id) {
        this(Game.getItem(id));
    }

    public Condition(Item item) {
        this.item = item;
        count = 1;
        if (item != null) {
            if (item.category == 3) {
                spirit = item.getStat(12);
            }
            if (item.id == 115) {
                hasBasicItem = true;
            }
        }
    }

    public short getId() {
        return item.id;
    }

    /**
     * Adds the item's stats to the hero's base stats; the caller recalculates the hero. A magic
     * treasure put on after 究极补气石 was bought (GameScreen.isPaused) keeps its spirit.
     */
    public void equip() {
        addStats(1);
        if (item != null && item.category == 3 && GameScreen.isPaused) {
            paused = true;
        }
    }

    public void unequip() {
        addStats(-1);
    }

    /** Puts the item into its slot's effect (GameState's equip prompts). */
    public void activate() {
        equip();
    }

    public void deactivate() {
        unequip();
    }

    private void addStats(int sign) {
        Hero hero = Game.player;
        if (hero == null || item == null) {
            return;
        }
        for (int i = 0; i < item.statKinds.length; ++i) {
            addBase(hero, item.statKinds[i], sign * scaled(item.statValues[i], slotValue));
        }
    }

    private static void addBase(Hero hero, int kind, int value) {
        switch (kind) {
        case 0:
            hero.baseLife += value;
            break;
        case 1:
            hero.baseDef += value;
            break;
        case 2:
            hero.baseAtk += value;
            break;
        case 3:
            hero.baseInnerPower += value;
            break;
        case 5:
            hero.baseHit += value;
            break;
        case 7:
            hero.baseCrit += value;
            break;
        default:
            break;
        }
    }

    /** A stat at quality q: q 1 (or less) is the value itself, each step above adds a tenth. */
    private static int scaled(int value, int q) {
        return value * (9 + (q < 1 ? 1 : q)) / 10;
    }

    /** The effect of one unit of item on the hero. */
    public void apply() {
        Hero hero = Game.player;
        if (hero == null || item == null) {
            return;
        }
        if (item.category == 6) {
            if (item.id == 21 || item.id == 30) {
                if ((item.id == 21 ? count21 : count30) >= 3) {
                    return;
                }
                if (item.id == 21) {
                    ++count21;
                } else {
                    ++count30;
                }
            }
            for (int i = 0; i < item.statKinds.length; ++i) {
                addBase(hero, item.statKinds[i], item.statValues[i]);
            }
            hero.recalcStats();
            return;
        }
        for (int i = 0; i < item.statKinds.length; ++i) {
            int value = item.statValues[i];
            switch (item.statKinds[i]) {
            case 0:
                hero.heal(value);
                break;
            case 3:
                hero.addInnerPower(value);
                break;
            case 8:
                hero.gainExp(value);
                break;
            case 9:
                hero.money += value;
                break;
            case 12:
                if (hero.equippedItems[2] != null) {
                    hero.equippedItems[2].spirit += value + hero.skillAuraBonus;
                }
                break;
            case 13:
                hero.addProgress(value);
                break;
            default:
                break;
            }
        }
    }

    /** Uses one unit (the caller takes it off the stack). */
    public void use() {
        apply();
    }

    /** Colour of an item name at quality q. */
    public static int colorFor(int q) {
        switch (q) {
        case 2:
            return 0x00ff00;
        case 3:
            return 0x3399ff;
        case 4:
            return 0xcc66ff;
        default:
            return q > 4 ? 0xff9900 : 0xffffff;
        }
    }

    /** The stat line of item at quality slot, e.g. "攻击力+25 防御力+5". */
    public String describe() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < item.statKinds.length; ++i) {
            int kind = item.statKinds[i];
            if (kind == 12) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Hero.getAttrName(kind)).append('+').append(scaled(item.statValues[i], slot));
        }
        return sb.toString();
    }

    /** True for an item used at once when gained (category 6). */
    public static boolean hasCondition(short id) {
        Item item = Game.getItem(id);
        return item != null && item.category == 6;
    }

    public boolean hasLevel() {
        return level > 0;
    }

    /** Categories that are not equipment: consumables and materials. */
    public static boolean isCondition(byte category) {
        return isStackableType(category);
    }

    public boolean isGear() {
        return item.category >= 1 && item.category <= 4;
    }

    public boolean isStackable() {
        return isStackableType(item.category);
    }

    public static boolean isStackableType(byte category) {
        return category == 5 || category == 6 || category == 8;
    }

    public void read(DataInputStream in) throws IOException {
        item = Game.getItem(in.readShort());
        count = in.readShort();
        slotValue = in.readShort();
        level = in.readShort();
        spirit = in.readShort();
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeShort(item.id);
        out.writeShort(count);
        out.writeShort(slotValue);
        out.writeShort(level);
        out.writeShort(spirit);
    }
}
