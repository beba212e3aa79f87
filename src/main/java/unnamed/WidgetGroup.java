/*
 * Groups child items read from a stream, each created by MissionManager from a short id, and
 * forwards reset, refresh, paint and update to all of them. paint stacks the children vertically
 * and returns their total height, or defers to cache once the group is done. update marks the
 * group done only when every child reports done after its own update.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class WidgetGroup extends GameItem {
    public GameItem[] children;

    public final void read(DataInputStream stream) throws IOException {
        super.read(stream);
        int count = stream.readShort();
        this.children = new GameItem[count];

        for (int i = 0; i < count; ++i) {
            int itemId = stream.readShort();
            GameItem child = MissionManager.createMission(itemId);
            child.read(stream);
            this.children[i] = child;
        }

    }

    public final void reset() {
        int len = this.children.length;

        for (int i = 0; i < len; ++i) {
            this.children[i].reset();
        }

    }

    public final String[] getStrings() {
        // Strings are buffered in a fixed array of 20, then copied into an array sized to the
        // actual count.
        String[] temp = new String[20];
        int count = 0;
        int len = this.children.length;

        for (int i = 0; i < len; ++i) {
            String[] partial = this.children[i].getStrings();
            if (partial != null) {
                System.arraycopy(partial, 0, temp, count, partial.length);
                count += partial.length;
            }
        }

        String[] result = new String[count];
        System.arraycopy(temp, 0, result, 0, count);
        return result;
    }

    public final void refresh() {
        super.refresh();
        int len = this.children.length;

        for (int i = 0; i < len; ++i) {
            this.children[i].refresh();
        }

    }

    public final int paint(Graphics g, int x, int y, int width) {
        if (this.done && this.cache != null) {
            return this.cache.paint(g, x, y, width);
        } else {
            int curY = y;
            int len = this.children.length;

            for (int i = 0; i < len; ++i) {
                // Each child's returned height moves the next one down: heights 10 and 14 from y =
                // 5 place the second child at 15 and return 24.
                curY += this.children[i].paint(g, x, curY, width);
            }

            return curY - y;
        }
    }

    public final void update() {
        // checkComplete runs before and after the children update, and the children are updated
        // only while the first call returns false.
        if (!this.checkComplete()) {
            this.done = true;
            int len = this.children.length;

            for (int i = 0; i < len; ++i) {
                this.children[i].update();
                if (!this.children[i].done) {
                    this.done = false;
                }
            }

            this.checkComplete();
        }
    }
}
