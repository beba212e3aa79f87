package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class ImageSet {
    public void add(Actor a0) {
        
    }
    public void addBuilding(Dialog a0) {
        
    }
    public void addEffect(Actor2 a0) {
        
    }
    public void addUnit(FieldMonster a0) {
        
    }
    public Connection getConnection() {
        return null;
    }
    public void moveTo(Actor a0, int a1, int a2) {
        
    }
    public void onEnter(FieldMonster a0) {
        
    }
    public void place(Actor2 a0, int a1, int a2) {
        
    }
    public void placeAt(Actor2 a0, int a1, int a2) {
        
    }
    public void registerPath(FieldMonster a0) {
        
    }
    public void remove(Actor a0) {
        
    }
}
