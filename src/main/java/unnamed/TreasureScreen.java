package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class TreasureScreen extends BaseCanvas {
    public TreasureScreen(int a0, int a1) {
    }
    public void onEnter() {
        
    }
    public void render(Graphics a0) {
        
    }
    public void reset(int a0) {
        
    }
    public void update(int a0) {
        
    }
}
