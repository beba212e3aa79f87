package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class Page {
    public short id;
    public short spriteId;
    public void load(String a0) {
        
    }
}
