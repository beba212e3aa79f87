package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Writes the game into a save slot of arpg3.fs and restores it from one. */
public class SaveManager {
    private static SaveManager instance;

    public static SaveManager getInstance() {
        if (instance == null) {
            instance = new SaveManager();
        }
        return instance;
    }

    /** Clears what a new or a loaded game must not inherit from the last one. */
    public void resetAll() {
        MissionManager.resetAll();
        Condition.count21 = 0;
        Condition.count30 = 0;
        Condition.hasBasicItem = false;
        Condition.sharedStateFirst = 0;
        Condition.sharedStateSecond = 0;
        Condition.sharedStateThird = 0;
        Condition.sharedStateFourth = 0;
        if (Game.menu != null) {
            Game.menu.resetItems();
        }
    }

    /**
     * Saving is open at a save point, or, with the "save anywhere" purchase, anywhere but on the raft
     * (counter 竹筏) and while a boss is alive.
     */
    public boolean canSave(boolean atSavePoint) {
        if (atSavePoint) {
            return true;
        }
        return Difficulty.canSaveAnywhere && !isBossScene() && Game.getCounter("竹筏") <= 0;
    }

    public static boolean isBossScene() {
        GameField field = GameField.getInstance();
        for (int i = 0; i < field.getUnitCount(); ++i) {
            FieldMonster unit = field.units[i];
            if (unit != null && unit.active && unit.template != null && unit.template.isBoss && !unit.isDefeated()) {
                return true;
            }
        }
        return false;
    }

    /** Hero.saveState/loadState read the equipment layer ids under ResourceKeys.STATS: none yet, none saved. */
    private static void ensureLayers() {
        IdTable table = ActorRegistry.getInstance().table;
        if (table.get(ResourceKeys.STATS) == null) {
            Stats layers = new Stats();
            layers.statValues = new short[0];
            table.put(ResourceKeys.STATS, layers);
        }
    }

    /** The record of the game as it stands. */
    public byte[] write() throws Exception {
        ensureLayers();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Hero hero = Game.player;
        out.writeShort(hero.level);
        out.writeInt(hero.money);
        out.writeUTF(Game.inventory.placeName);
        out.writeUTF(Game.inventory.name);
        Game.saveCounters(out);
        hero.saveState(out);
        GameField.getInstance().writeState(out);
        Game.inventory.writeState(out);
        MissionManager.getInstance().writeState(out);
        Game.menu.writeItems(out);
        out.close();
        return bytes.toByteArray();
    }

    /** Saves into slot 0-2; false when the record could not be built or stored. */
    public boolean save(int slot) {
        try {
            Game.saveRecord(slot, write());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Restores slot 0-2 into Game.*; false when it is empty or unreadable. */
    public boolean load(int slot) {
        byte[] data = Game.records[slot];
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readShort();
            in.readInt();
            in.readUTF();
            String map = in.readUTF();
            resetAll();
            Game.menu.openField();
            Game.inventory = new Inventory(map);
            Game.loadCounters(in);
            Game.player = null;
            Hero hero = new Hero();
            Game.player = hero;
            hero.loadFromFile("role1.dat");
            ensureLayers();
            hero.loadState(in);
            GameField.getInstance().readState(in);
            Game.inventory.readState(in);
            MissionManager.getInstance().readState(in);
            Game.menu.readItems(in);
            hero.refreshQuickSlots();
            Game.menu.placeHero();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
