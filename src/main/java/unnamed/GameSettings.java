package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class GameSettings {
    public static boolean expertMode;
    public static boolean hardMode;
}
