package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A mission (/mission.dat): its name, objective line and state. kind 0 counts a game counter, kind
 * 2 the items the hero holds; kind 1 is a WidgetGroup of child missions.
 */
public class GameItem {
    public short id;
    public int kind;
    public boolean accepted;
    /** Shown instead of this mission once its objective is met (the doneText line). */
    public GameItem cache;
    /** Failed (opcode 98). */
    public boolean closed;
    public boolean completed;
    /** The objective is met. */
    public boolean done;
    /** The objective was met at least once (ConditionOperand kind 8). */
    public boolean marked;
    public String name;
    public String text;
    /** Gold given when the mission is completed. */
    public int reward;
    public String counter;
    public short itemId;
    public int target;
    /** The lines paint draws, rebuilt by refresh. */
    public String[] lines;

    /** Marks the mission once its objective is met; true when it needs no more tracking. */
    public boolean checkComplete() {
        if (done) {
            marked = true;
        }
        return completed || closed;
    }

    public String[] getStrings() {
        if (lines == null) {
            refresh();
        }
        return lines;
    }

    /** True once there is nothing left to do before reporting back. */
    public boolean isFinished() {
        return done || completed || closed;
    }

    /** Opcode 25: the reward. */
    public void onCompleted() {
        done = true;
        marked = true;
        if (Game.player != null) {
            Game.player.money += reward;
        }
    }

    /** Draws the lines from y down; returns the height used. */
    public int paint(Graphics g, int x, int y, int width) {
        if (done && cache != null) {
            return cache.paint(g, x, y, width);
        }
        String[] s = getStrings();
        BitmapFont font = BitmapFont.getInstance();
        int h = 0;
        for (int i = 0; i < s.length; ++i) {
            h += font.drawWrappedLines(g, s[i].toCharArray(), x, y + h, width);
        }
        return h;
    }

    /** The height paint uses for the lines at this width (BitmapFont.measureWrapped). */
    public int measure(int width) {
        if (done && cache != null) {
            return cache.measure(width);
        }
        String[] s = getStrings();
        BitmapFont font = BitmapFont.getInstance();
        int h = 0;
        for (int i = 0; i < s.length; ++i) {
            h += font.measureWrapped(s[i].toCharArray(), width);
        }
        return h;
    }

    public void read(DataInputStream in) throws IOException {
        id = in.readShort();
        name = in.readUTF();
        text = in.readUTF();
        String doneText = in.readUTF();
        if (doneText.length() > 0) {
            cache = new GameItem();
            cache.text = doneText;
            cache.kind = -1;
        }
        reward = in.readInt();
        if (kind == 0) {
            counter = in.readUTF();
            target = in.readShort();
        } else if (kind == 2) {
            itemId = in.readShort();
            target = in.readShort();
        }
    }

    /** Rebuilds the objective line with the progress, e.g. "打败3只妖怪 (1/3)". */
    public void refresh() {
        int have = progress();
        if (have < 0 || target <= 1) {
            lines = new String[] { text };
        } else {
            lines = new String[] { text + " (" + (have < target ? have : target) + "/" + target + ")" };
        }
    }

    private int progress() {
        if (kind == 0) {
            return Game.getCounter(counter);
        }
        if (kind == 2) {
            return Game.player == null ? 0 : Game.player.getItemCountById(itemId);
        }
        return -1;
    }

    public void reset() {
        accepted = false;
        completed = false;
        closed = false;
        marked = false;
        done = false;
        lines = null;
    }

    /** Checks the objective again. */
    public void update() {
        if (!checkComplete()) {
            int have = progress();
            done = have >= 0 && have >= target;
            checkComplete();
        }
    }
}
