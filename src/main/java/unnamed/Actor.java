package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class Actor {
    public boolean active;
    public boolean alive;
    public Object animation;
    public int attack;
    public int attackMode;
    public short behavior;
    public boolean blocked;
    public int bonusPercent;
    public Actor bossInfo;
    public int currentFrame;
    public int currentNode;
    public int direction;
    public boolean dying;
    public int experience;
    public byte facing;
    public boolean finished;
    public int frameCount;
    public int frameCounter;
    public Object frameSet;
    public int gemDrops;
    public int gold;
    public int goldDrops;
    public boolean halted;
    public boolean hasTarget;
    public int health;
    public boolean hidden;
    public boolean highlighted;
    public Rect hitBox;
    public int hp;
    public short id;
    public long idleTime;
    public Image[] images;
    public String label;
    public boolean locked;
    public int mana;
    public Condition2 map;
    public boolean marked;
    public int maxHp;
    public int maxMp;
    public int moveIndex;
    public int moveStep;
    public boolean moving;
    public int mp;
    public String name;
    public int nextX;
    public int nextY;
    public GameState owner;
    public int ownerId;
    public int pathIndex;
    public byte pathType;
    public AiBehavior pendingBehavior;
    public int posX;
    public int posY;
    public short priority;
    public boolean returnFlag;
    public boolean savedFlag;
    public Object script;
    public ItemInfo skill;

    public short[] slotItems;
    public boolean solid;
    public int speed;
    public int state;
    public int statusType;
    public boolean stopped;
    public int strength;
    public Actor target;
    public int tileX;
    public int tileY;
    public int tileZ;
    public boolean visible;
    public int x;
    public int y;
    public void activate() {
        
    }
    public void addItem(short a0) {
        
    }
    public void addScript(GameState a0, byte a1) {
        
    }
    public void applyBehavior() {
        
    }
    public void applyReach(Rect a0) {
        
    }
    public void computeNext(FieldMonster a0, int a1, int a2) {
        
    }
    public void computeReach(Rect a0) {
        
    }
    public void drawBody(Graphics a0, int a1, int a2) {
        
    }
    public void fillBounds(Rect a0) {
        
    }
    public void getBounds(Rect a0) {
        
    }
    public void getPathBounds(Rect a0) {
        
    }
    public int getStat(short a0) {
        return 0;
    }
    public void halt() {
        
    }
    public void haltMovement(boolean a0, boolean a1) {
        
    }
    public boolean hasPendingMove() {
        return false;
    }
    public boolean hasTarget() {
        return false;
    }
    public boolean isHeavyHit() {
        return false;
    }
    public void load(String a0) {
        
    }
    public void moveAlongPath(boolean a0, boolean a1) {
        
    }
    public void moveWithOffset(int a0, int a1, int a2) {
        
    }
    public void onAttacked(Actor2 a0) {
        
    }
    public void onEnterState() {
        
    }
    public void onHit(FieldMonster a0) {
        
    }
    public void recalcStatsHelper() {
        
    }
    public void recalcStatsHelper2() {
        
    }
    public void refresh() {
        
    }
    public void refreshPosition() {
        
    }
    public void renderStatus(Graphics a0, int a1, int a2) {
        
    }
    public void resetAnimation() {
        
    }
    public void restartMove() {
        
    }
    public int rollDamage() {
        return 0;
    }
    public void setHomePosition(short a0, short a1) {
        
    }
    public void setLooping(boolean a0) {
        
    }
    public void setPosition(int a0, int a1) {
        
    }
    public void start() {
        
    }
    public void startMove(GameState a0, int a1, int a2) {
        
    }
    public void stepActor(Hero a0, int a1, int a2) {
        
    }
    public void stopMoving() {
        
    }
    public void syncState() {
        
    }
    public void unregister() {
        
    }
    public void updateBounds(Rect a0) {
        
    }
    public void updateFacing() {
        
    }
    public void updateFrame() {
        
    }
}
