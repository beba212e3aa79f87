package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class ActorRegistry {
    public IdTable store;
    public IdTable table;
    public void acquire(short a0) {
        
    }
    public static ActorRegistry getInstance() {
        return null;
    }
    public void load(short a0, Animation a1) {
        
    }
    public void register(short a0, Actor a1) {
        
    }
    public void release(int a0) {
        
    }
    public void releaseAnimation(Object a0) {
        
    }
    public void releaseFrames(Object a0) {
        
    }
    public void unload(int a0) {
        
    }
}
