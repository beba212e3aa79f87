package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class Actor2 {
    public Actor owner;
    public int value() {
        return 0;
    }
    public int damage;
    public int direction;
    public int frame;
    public boolean hasHit;
    public boolean hidden2;
    public ItemInfo item;
    public int startFrame;
    public ItemInfo template;
    public int x;
    public int y;
    public int getDamage() {
        return 0;
    }
    public void getPathBounds(Rect a0) {
        
    }
    public void onArrive() {
        
    }
    public void onHit() {
        
    }
    public void refresh() {
        
    }
    public void setCount(int a0) {
        
    }
    public void setItem(ItemInfo a0) {
        
    }
    public void setOwner(FieldMonster a0) {
        
    }
    public void setOwnerId(int a0) {
        
    }
    public void start() {
        
    }
}
