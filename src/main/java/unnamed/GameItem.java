package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class GameItem {
    public boolean accepted;
    public GameItem cache;
    public boolean closed;
    public boolean completed;
    public boolean done;
    public boolean marked;
    public String name;
    public boolean checkComplete() {
        return false;
    }
    public String[] getStrings() {
        return null;
    }
    public boolean isFinished() {
        return false;
    }
    public void onCompleted() {
        
    }
    public int paint(Graphics a0, int a1, int a2, int a3) {
        return 0;
    }
    public void read(DataInputStream a0) throws IOException {
        
    }
    public void refresh() {
        
    }
    public void reset() {
        
    }
    public void update() {
        
    }
}
