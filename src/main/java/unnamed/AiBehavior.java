package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class AiBehavior {
    public boolean done;
    public int kind;
    public int power;
    public AiBehavior copy() {
        return null;
    }
    public AiBehavior createAction() {
        return null;
    }
    public void draw(Graphics a0, Hero a1) {
        
    }
    public static AiBehavior fromStream(DataInputStream a0) {
        return null;
    }
    public void onHit(FieldMonster a0) {
        
    }
    public static void read(DataInputStream a0) {
        
    }
    public void render(Graphics a0, FieldMonster a1) {
        
    }
    public void tick(FieldMonster a0) {
        
    }
    public void update(Hero a0) {
        
    }
}
