package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class ActionMenu extends BaseScreen {
    public static boolean active;
    public static boolean inSubScript;
    public static boolean menuOpen;
    public void init() {
        
    }
    public void update() {
    }
    public void paint(Graphics a0) {
    }
    public void onKeyPressed(int a0) {
    }
}
