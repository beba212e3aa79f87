package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class MissionManager {
    public static GameItem createMission(int a0) {
        return null;
    }
    public static MissionManager getInstance() {
        return null;
    }
    public GameItem getMission(short a0) {
        return null;
    }
    public void updateAll() {
        
    }
}
