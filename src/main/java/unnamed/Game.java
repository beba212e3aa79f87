/*
 * Holds the program's shared static state and the helpers that load and save it. These include a
 * clock-seeded random range, a table of named integer counters, the item table read from a
 * resource, and three save slots kept in a record store. Counters are serialized as a short count
 * followed by key/value pairs. loadRecords first passes midlet, display, textBank and world to
 * costs.init, so those fields are read at that moment. It then caches each slot's bytes and record
 * id and builds two summary lines per slot in locationTexts. saveRecord writes one slot back and
 * rebuilds that slot's summary.
 */
package unnamed;

import com.fs.arpg.GameMidlet;

import cost.Cost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Game {
    public static GameMidlet midlet;
    public static FrameCounter world;
    public static Display display;
    public static String siteName;
    public static String siteUrl;
    public static Hero player;
    public static ImageSet background;
    public static ImageSet foreground;
    public static ImageSet overlay;
    public static Cost costs = new Cost();
    private static Random rng = null;
    public static GameState script;
    /** Counts level-ups lost to the level cap since the last experience gain. */
    public static Condition expOverflow = new Condition();
    public static Inventory inventory = new Inventory();
    public static GameScreen menu;
    public static Hashtable counters = new Hashtable();
    public static IdTable itemTable;
    /**
     * Raw bytes of each save slot, indexed like recordIds; an empty slot record reads back as
     * null.
     */
    public static byte[][] records = new byte[3][];
    /**
     * Record store ids of the three slots, in the order the record enumeration returned them.
     */
    public static int[] recordIds = new int[3];
    /**
     * Two lines per slot: entry 2*i is the place line and 2*i+1 the level/gold line for slot i,
     * both null for an empty slot.
     */
    public static char[][] locationTexts = new char[6][];
    public static Difficulty textBank = null;
    public static char[] infoText = null;
    public static char[] infoTail = null;

    /**
     * Seeds from the clock on the first call. The range is inclusive: min 1 and max 6 gives 6
     * possible values.
     */
    public static int randomRange(int min, int max) {
        if (rng == null) {
            rng = new Random(System.currentTimeMillis());
        }
        // The remainder keeps the sign of nextInt, so abs maps it into 0..max-min; with min 1 and
        // max 6 a draw of -9 gives -9 % 6 = -3, abs 3, result 4.
        return min + Math.abs(rng.nextInt() % (max - min + 1));
    }

    public static void setCounter(String key, int value) {
        counters.put(key, new Integer(value));
    }

    public static int getCounter(String key) {
        Integer val = (Integer) counters.get(key);
        // A key that was never set reads as 0, so addCounter on a new key starts from zero.
        return val == null ? 0: val.intValue();
    }

    public static void addCounter(String key, int delta) {
        setCounter(key, getCounter(key) + delta);
    }

    // Only counters with a positive value are written.
    public static void saveCounters(DataOutputStream stream) throws IOException {
        Enumeration values = counters.elements();
        // Positives are counted in a first pass because the count is written before the pairs and
        // must equal the number of pairs the second pass writes.
        int realCount = 0;

        while(values.hasMoreElements()) {
            int i = ((Integer) values.nextElement()).intValue();
            if (i > 0) {
                ++realCount;
            }
        }

        stream.writeShort(realCount);
        Enumeration keys = counters.keys();

        while(keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int value = ((Integer) counters.get(key)).intValue();
            if (value > 0) {
                stream.writeUTF(key);
                stream.writeInt(value);
            }
        }

    }

    public static void loadCounters(DataInputStream stream) throws IOException {
        // Clearing first means keys absent from the stream read as 0 afterwards; a key repeated in
        // the stream keeps its last value.
        counters.clear();
        short count = stream.readShort();

        for (int i = 0; i < count; ++i) {
            String key = stream.readUTF();
            int value = stream.readInt();
            counters.put(key, new Integer(value));
        }

    }

    public static void loadItems() {
        try {
            // Each entry is a short type followed by the item's own data; any read error stops the
            // load silently, leaving only the items put so far.
            DataInputStream dis = GraphicsUtil.openStream("/items.dat");
            int count = dis.readShort();
            itemTable = new IdTable(count);

            for (int i = 0; i < count; ++i) {
                int type = dis.readShort();
                Item item = createItem(type);
                item.readFrom(dis);
                itemTable.put(item.id, item);
            }
            dis.close();
        } catch (Exception ex) {
            return;
        }
    }

    public static Item getItem(short id) {
        return (Item) itemTable.get(id);
    }

    private static Item createItem(int type) {
        Item item = new Item();
        item.category = (byte) type;
        return item;
    }

    public static void loadRecords() {
        costs.init(midlet, display, textBank, world, 0, 0, 0, 0, null, null, null, null);

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("arpg3.fs", true);
            int count = rs.getNumRecords();
            int i;
            // A new store gets three empty records so each slot has an id to enumerate now and
            // overwrite with setRecord later.
            if (count == 0) {
                for(i = 0; i < 3; ++i) {
                    rs.addRecord(null, 0, 0);
                }
            }

            // Slot numbers follow the enumeration order of the ids.
            RecordEnumeration renum = rs.enumerateRecords(null, null, false);

            for(i = 0; renum.hasNextElement(); ++i) {
                recordIds[i] = renum.nextRecordId();
            }

            for(i = 0; i < 3; ++i) {
                byte[] data = rs.getRecord(recordIds[i]);
                records[i] = data;
                buildLocation(i, data);
            }

            rs.closeRecordStore();
        } catch (Exception ex) {
            closeStore(rs);
            return;
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Builds the two summary lines shown for a save slot.
    private static void buildLocation(int index, byte[] data) throws IOException {
        // Slot i owns two summary entries, e.g. slot 2 uses entries 4 and 5.
        int base = index << 1;
        if (data == null) {
            locationTexts[base] = null;
            locationTexts[base + 1] = null;
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // A slot record starts with the level as a short, gold as an int and the place name as
            // a UTF string; only these leading fields are read here.
            short level = dis.readShort();
            int gold = dis.readInt();
            String name = dis.readUTF();
            StringBuffer placeLine = new StringBuffer();
            StringTable table = StringTable.getInstance();
            placeLine.append("\u5730\u70b9:");
            placeLine.append(name);
            locationTexts[base] = placeLine.toString().toCharArray();
            StringBuffer statusLine = new StringBuffer();
            // The second line is label:level, a space, then label:gold, with both labels taken
            // from the string table.
            table.appendString((short)35, statusLine);
            statusLine.append(':');
            statusLine.append(level);
            statusLine.append(' ');
            table.appendString((short)83, statusLine);
            statusLine.append(':');
            statusLine.append(gold);
            locationTexts[base + 1] = statusLine.toString().toCharArray();
            dis.close();
            bais.close();
        }
    }

    /** A failed store write is thrown on, and the in-memory copy keeps the slot's old record. */
    public static void saveRecord(int index, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("arpg3.fs", true);
            rs.setRecord(recordIds[index], data, 0, data.length);
            records[index] = data;
            rs.closeRecordStore();
            buildLocation(index, data);
        } catch (Exception ex) {
            closeStore(rs);
            throw new RuntimeException(ex.toString());
        }
    }

    public static void loadInfo() {
        // The string-table text is the default; when /info.fs exists, its text must contain '&',
        // since without one substring(0, -1) throws. The part before the '&' is prefixed to the
        // default and the part after becomes infoTail.
        infoText = StringTable.getInstance().getString((short)72);
        String info = GraphicsUtil.readText("/info.fs");
        if (info != null) {
            int sep = info.indexOf('&');
            String head = info.substring(0, sep);
            String tail = info.substring(sep + 1);
            StringBuffer sb = new StringBuffer();
            sb.append(head);
            sb.append(infoText);
            infoText = sb.toString().toCharArray();
            infoTail = tail.toCharArray();
        }

    }
}
