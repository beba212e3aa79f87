package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The missions of /mission.dat, by id, and their saved state. */
public class MissionManager {
    private static MissionManager instance;
    public GameItem[] missions = new GameItem[0];

    /** A new mission object for a type id: 1 a group, otherwise a single objective. */
    public static GameItem createMission(int typeId) {
        GameItem item = typeId == 1 ? new WidgetGroup() : new GameItem();
        item.kind = typeId;
        return item;
    }

    public static MissionManager getInstance() {
        if (instance == null) {
            instance = new MissionManager();
            instance.load();
        }
        return instance;
    }

    /** Forgets every mission's state (a new game or a load reads them afresh). */
    public static void resetAll() {
        instance = null;
    }

    private void load() {
        try {
            DataInputStream in = GraphicsUtil.openStream("/mission.dat");
            int n = in.readShort();
            GameItem[] list = new GameItem[n];
            for (int i = 0; i < n; ++i) {
                GameItem item = createMission(in.readShort());
                item.read(in);
                list[i] = item;
            }
            in.close();
            missions = list;
        } catch (Exception e) {
            return;
        }
    }

    /** The mission with this id; an unknown id gets an empty one, so callers never see null. */
    public GameItem getMission(short id) {
        for (int i = 0; i < missions.length; ++i) {
            if (missions[i].id == id) {
                return missions[i];
            }
        }
        GameItem item = new GameItem();
        item.id = id;
        item.name = "";
        item.text = "";
        item.kind = -1;
        GameItem[] list = new GameItem[missions.length + 1];
        System.arraycopy(missions, 0, list, 0, missions.length);
        list[missions.length] = item;
        missions = list;
        return item;
    }

    /** Checks the objectives of the missions under way. */
    public void updateAll() {
        for (int i = 0; i < missions.length; ++i) {
            GameItem m = missions[i];
            if (m.accepted && !m.completed && !m.closed) {
                m.update();
                m.refresh();
            }
        }
    }

    public void writeState(DataOutputStream out) throws IOException {
        out.writeShort(missions.length);
        for (int i = 0; i < missions.length; ++i) {
            GameItem m = missions[i];
            out.writeShort(m.id);
            out.writeByte((m.accepted ? 1 : 0) | (m.completed ? 2 : 0) | (m.closed ? 4 : 0)
                    | (m.marked ? 8 : 0) | (m.done ? 16 : 0));
        }
    }

    public void readState(DataInputStream in) throws IOException {
        int n = in.readShort();
        for (int i = 0; i < n; ++i) {
            GameItem m = getMission(in.readShort());
            int flags = in.readByte();
            m.accepted = (flags & 1) != 0;
            m.completed = (flags & 2) != 0;
            m.closed = (flags & 4) != 0;
            m.marked = (flags & 8) != 0;
            m.done = (flags & 16) != 0;
            m.refresh();
        }
    }
}
