package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class Condition {
    public Condition() {
    }
    public Condition(short a0) {
    }
    public Condition(Item a0) {
    }
    public int count;
    public static int count21;
    public static int count30;
    public static int flagG;
    public static int flagH;
    public static boolean hasBasicItem;
    public static Condition instance;
    public Item item;
    public int level;
    public boolean paused;
    public static short savedF;
    public static short sharedStateFirst;
    public static short sharedStateFourth;
    public static short sharedStateSecond;
    public static short sharedStateThird;
    public short slot;
    public short slotValue;
    public int spirit;
    public void activate() {
        
    }
    public void apply() {
        
    }
    public static int colorFor(int a0) {
        return 0;
    }
    public void deactivate() {
        
    }
    public String describe() {
        return null;
    }
    public void equip() {
        
    }
    public short getId() {
        return 0;
    }
    public static boolean hasCondition(short a0) {
        return false;
    }
    public boolean hasLevel() {
        return false;
    }
    public static boolean isCondition(byte a0) {
        return false;
    }
    public boolean isGear() {
        return false;
    }
    public boolean isStackable() {
        return false;
    }
    public static boolean isStackableType(byte a0) {
        return false;
    }
    public void read(DataInputStream a0) {
        
    }
    public void unequip() {
        
    }
    public void use() {
        
    }
    public void write(DataOutputStream a0) {
        
    }
}
