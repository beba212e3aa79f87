package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class Stats {
    public int kind;
    public short[] statValues;
    public int type;
    public int getCost(int a0) {
        return 0;
    }
}
