package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class Animation extends Actor {
    public boolean directDraw;
    public int[] frameInfo;
    public Image image;
    public Image[] images;
    public TileMap effectBank;
    public short frame;
    public int mode;
    public int offsetX;
    public int offsetY;
    public void advance() {
        
    }
    public void advanceLoop() {
        
    }
    public void alignTo(Rect a0) {
        
    }
    public void draw(Graphics a0, int a1, int a2) {
        
    }
    public void drawFrame(Graphics a0, int a1, int a2) {
        
    }
    public void init() {
        
    }
    public boolean isDone() {
        return false;
    }
    public boolean isFinished() {
        return false;
    }
    public void load() {
        
    }
    public void paint(Graphics a0, int a1, int a2) {
        
    }
    public void prepare() {
        
    }
    public void release() {
        
    }
    public void reset() {
        
    }
    public void restart() {
        
    }
    public void update() {
        
    }
}
