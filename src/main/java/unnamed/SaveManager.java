package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class SaveManager {
    public static SaveManager getInstance() {
        return null;
    }
    public void resetAll() {
        
    }
}
