package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class Inventory {
    public Inventory() {
    }
    public Inventory(String a0) {
    }
    public short slot;
    public void addMarker(short a0, short a1) {
        
    }
    public void addScript(GameState a0, int a1, int a2) {
        
    }
    public int findDirection(FieldMonster a0, int a1, int a2, int a3, int a4, boolean a5) {
        return 0;
    }
    public int getBattleValue() {
        return 0;
    }
    public GameState getEventAt(int a0, int a1) {
        return null;
    }
    public int getFlyTarget() {
        return 0;
    }
    public boolean hasBattleTrigger() {
        return false;
    }
    public boolean hasFlyTrigger() {
        return false;
    }
    public boolean isWalkable(int a0, int a1) {
        return false;
    }
    public void moveEntity(FieldMonster a0, int a1, int a2, int a3, int a4, int a5, boolean a6, boolean a7) {
        
    }
    public void routeMove(Hero a0, int a1, int a2, int a3, int a4, int a5, boolean a6, boolean a7) {
        
    }
    public void spawnEffect(short a0, int a1, int a2, int a3, int a4) {
        
    }
    public void tickBuildings() {
        
    }
}
