package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One entry of /items.dat: what an item is, its icon and its effects. */
public class Item {
    public byte category;
    public char[] description;
    /** The icon sheet, 16x16 cells; loaded with the first item read. */
    public static Image icon;
    public int iconX;
    public int iconY;
    public short id;
    public char[] name;
    /** Hero level needed to equip it. */
    public int rarity;
    /** Price in gold. */
    public int price;
    /** Effect kinds (Hero.getAttrName numbering) and their values, side by side. */
    public byte[] statKinds;
    public short[] statValues;

    /** Draws the item's icon with its top-left corner at x, y. */
    public void draw(Graphics g, int x, int y) {
        if (icon != null) {
            GraphicsUtil.drawImageRegion(g, icon, x, y, iconX, iconY, 16, 16);
        }
    }

    /** Value of effect kind, or 0 when the item has none. */
    public int getStat(int kind) {
        for (int i = 0; i < statKinds.length; ++i) {
            if (statKinds[i] == kind) {
                return statValues[i];
            }
        }
        return 0;
    }

    public void readFrom(DataInputStream in) throws IOException {
        id = in.readShort();
        name = in.readUTF().toCharArray();
        description = in.readUTF().toCharArray();
        rarity = in.readShort();
        iconX = in.readShort();
        iconY = in.readShort();
        price = in.readInt();
        int n = in.readByte();
        statKinds = new byte[n];
        statValues = new short[n];
        for (int i = 0; i < n; ++i) {
            statKinds[i] = in.readByte();
            statValues[i] = in.readShort();
        }
        if (icon == null) {
            icon = ImageBank.getInstance().getImage((short) 400);
        }
    }
}
