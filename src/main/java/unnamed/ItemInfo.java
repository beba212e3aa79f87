package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class ItemInfo {
    public short id;
    public boolean piercing;
    public int power;
    public boolean projectile;
    public Animation resource;
    public void load(String a0) {
        
    }
}
