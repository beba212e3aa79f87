package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class Timer {
    public static int lastResult;
    public Object[] steps;
    public void begin(Actor a0) {
        
    }
    public boolean checkStep(Actor a0) {
        return false;
    }
    public static boolean isReady(Actor a0, int a1) {
        return false;
    }
    public boolean matches(Actor a0) {
        return false;
    }
    public void onComplete(Actor a0) {
        
    }
    public void onMismatch(Actor a0) {
        
    }
    public void read(DataInputStream a0) {
        
    }
    public static void reset() {
        
    }
    public static void schedule(Actor a0, int a1, int a2, int a3) {
        
    }
}
