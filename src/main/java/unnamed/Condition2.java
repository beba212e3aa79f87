package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class Condition2 {
    public int pathLength;
    public int stepCount;
    public void apply(Hero a0) {
        
    }
    public int frameFor(int a0, int a1) {
        return 0;
    }
    public static Condition2 fromStream(DataInputStream a0) {
        return null;
    }
    public int getValue(int a0) {
        return 0;
    }
    public boolean isReady() {
        return false;
    }
    public int lookupStep(int a0, byte a1) {
        return 0;
    }
    public int nodeAt(int a0, int a1) {
        return 0;
    }
    public static Condition2 read(DataInputStream a0) {
        return null;
    }
    public void register(FieldMonster a0) {
        
    }
    public void setValue(short a0) {
        
    }
    public int stageFor(int a0, byte a1) {
        return 0;
    }
}
