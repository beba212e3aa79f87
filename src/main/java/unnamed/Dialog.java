package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class Dialog extends Actor {
    public Dialog(String a0, int a1, int a2) {
    }
    public GameState altHint;
    public GameState hint;
    public byte kind;
    public byte mode;
    public Page page;
    public Page template;
    public void dispose() {
        
    }
    public GameState getEvent() {
        return null;
    }
    public GameState getPayload() {
        return null;
    }
    public void getTouchBounds(Rect a0) {
        
    }
    public void init() {
        
    }
    public boolean isDone() {
        return false;
    }
    public void onArrive() {
        
    }
    public void setScripts(GameState a0, GameState a1) {
        
    }
}
