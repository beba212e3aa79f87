package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class WheelScreen {
    public WheelScreen(int a0) {
    }
    public void handleKey(int a0) {
        
    }
    public void paint(Graphics a0) {
        
    }
}
