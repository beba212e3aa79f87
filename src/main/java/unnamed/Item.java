package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class Item {
    public byte category;
    public char[] description;
    public static Image icon;
    public int iconX;
    public int iconY;
    public short id;
    public char[] name;
    public int rarity;
    public void draw(Graphics a0, int a1, int a2) {
        
    }
    public void readFrom(DataInputStream a0) {
        
    }
}
