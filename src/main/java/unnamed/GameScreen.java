package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class GameScreen extends BaseScreen {
    // ===== BEGIN FIELD: the field screen, its loop, camera, keys, script replies and cut-scenes (issue 3) =====
    /** The view's top-left corner on the map, in pixels. */
    public int cameraX;
    public int cameraY;
    public int actionState;
    public boolean active;
    public boolean autoRun;
    public boolean battleArmed;
    public boolean busy;
    public GameState callbackHandler;
    public boolean closeWhenDone;
    public Dialog currentDialog;
    public int currentMode;
    public KeyState cursor;
    public boolean cutscene;
    public static int debugStage;
    public boolean directionActive;
    public boolean dirty;
    public boolean endReached;
    public boolean engagedOnly;
    public boolean hideHud;
    public boolean hintDismissed;
    public boolean hudVisible;
    public boolean inCutscene;
    public boolean inDialog;
    public boolean inScripted;
    public KeyState keys;
    public char[] labelChars;
    public int[] lineLengths;
    public boolean locked;
    public boolean lockInput;
    public MessageBox messageBox;
    public int pageTotal;
    public boolean paused;
    public boolean pauseFlag;
    public Object pendingAction;
    public Image rightBarImage;
    public boolean running;
    public boolean scrollActive;
    public int scrollOffset;
    public char[] scrollText;
    public boolean showingTutorial;
    public boolean suppressHighlight;
    public boolean talking;
    public FieldMonster target;
    public int targetDirection;
    public long timer;
    public boolean tutorialPending;
    public int tutorialStep;
    public int tutorialTicks;
    public boolean waitingForReply;
    public boolean wantsExit;
    public void activateState() {
        
    }
    public void applyEvent(String a0, byte a1) {
        
    }
    public void applyState() {
        
    }
    public void endLetterbox() {
        
    }
    public void pause() {
        
    }
    public void playAnimation(Animation a0, boolean a1, boolean a2) {
        
    }
    public void resetFlags() {
        
    }
    public void resetState() {
        
    }
    public void resetState2() {
        
    }
    public void scheduleScript(GameState a0, short a1) {
        
    }
    public void selectIndex(int a0) {
        
    }
    public void setHintState(int a0) {
        
    }
    public void setLockInput(boolean a0) {
        
    }
    public void setMode(boolean a0, int a1) {
        
    }
    public void setMode(int a0) {
        
    }
    public void setOption(boolean a0, byte a1, int a2) {
        
    }
    public void setPendingHint(boolean a0, String a1) {
        
    }
    public void setPickMode(boolean a0) {
        
    }
    public void setScreenImage(Image a0) {
        
    }
    public void setSubtitle(char[] a0) {
        
    }
    public void setTargets(int[] a0, int a1) {
        
    }
    public void setViewTarget(int a0, int a1) {
        
    }
    public void showMessage(short a0) {
        
    }
    public void showMessage(char[] a0) {
        
    }
    public void showText(String a0) {
        
    }
    public void showTypedText(char[] a0, int a1, int a2) {
        
    }
    public void snapCamera() {
        
    }
    public void spawnAnimations(Animation[] a0, GameState a1) {
        
    }
    public void startLetterbox() {
        
    }
    public void startNewGameSession() {
        
    }
    public void startPan(GameState a0, int a1, int a2) {
        
    }
    public void updateCamera() {
        
    }
    public void updateMapOffset() {
        
    }
    public void update() {
    }
    public void paint(Graphics a0) {
    }
    public void onKeyPressed(int a0) {
    }
    // ===== END FIELD =====

    // ===== BEGIN COMBAT: HUD and combat members the fight code calls (issue 4) =====
    public ItemInfo backInfo;
    public ItemInfo frontInfo;
    public Animation hintSprite;
    public Animation shopText;
    public boolean specialActive;
    public boolean specialReady;
    public static boolean tutorialDone;
    public void addSlot(FieldMonster a0, int a1, boolean a2) {
        
    }
    public void addText(char[] a0) {
        
    }
    public void refreshHud() {
        
    }
    public void refreshPanel() {
        
    }
    public void refreshShield() {
        
    }
    public void refreshStatus() {
        
    }
    public void setComboStage(int a0) {
        
    }
    // ===== END COMBAT =====

    // ===== BEGIN ITEMS, MISSIONS, SAVE: item prompts, bag, equipment, skills, missions, in-game menu, load and save (issues 5-7) =====
    public boolean bossDefeated;
    public GameItem currentMission;
    public static boolean equipTutorialDone;
    public String failedSuffix;
    public int[] formationState;
    public int frameIndex;
    public int gameState;
    public static boolean guideDone;
    public char[] helpText;
    public boolean questDone;
    public boolean tutorialShown;
    public boolean weaponTutorialDone;
    public boolean hasUpgradeSkill() {
        return false;
    }
    public boolean hasUpgradeSkill2(short a0) {
        return false;
    }
    public boolean isAllArmor() {
        return false;
    }
    public boolean isAllCollected() {
        return false;
    }
    public void onAccessoryEquipped(short a0) {
        
    }
    public void onArmorEquipped(short a0) {
        
    }
    public void onWeaponEquipped(short a0) {
        
    }
    public void openBagItem(short a0) {
        
    }
    public void openLoadScreen() {
        
    }
    public void openMainMenu() {
        
    }
    public void openSpiritInfo() {
        
    }
    public void refreshEquipment() {
        
    }
    public void refreshInventory() {
        
    }
    public void refreshQuickBar() {
        
    }
    public void refreshSelection() {
        
    }
    public void resetGame2() {
        
    }
    public void resetParticles() {
        
    }
    public void setQuestFlag(short a0, boolean a1) {
        
    }
    public void showItems(short[] a0) {
        
    }
    public void startZoom(int a0, int a1) {
        
    }
    // ===== END ITEMS =====

    // ===== BEGIN SHOPS AND MINI-GAMES: gold shop, SMS shop way in, purchase prompts, treasure, mini-games (issues 8-9) =====
    public boolean barSlideIn;
    public short frameIndex2;
    public short healthValue;
    public static boolean isPaused;
    public int[] itemCodes;
    public int[] itemValues;
    public boolean menuOpen;
    public char[] optionChars;
    public boolean refreshOnUse;
    public boolean returnToMap;
    public char[] textRenderer;
    public int treasureCount;
    public Object treasureData;
    public boolean treasureOpen;
    public void clampScreenX() {
        
    }
    public int getChapter() {
        return 0;
    }
    public void handleKey3(int a0) {
        
    }
    public void layoutContent() {
        
    }
    public void markItemUsed() {
        
    }
    public void onTreasureStart() {
        
    }
    public void openTreasureMenu() {
        
    }
    public void paintMenuOverlay(Graphics a0) {
        
    }
    public void runCommand() {
        
    }
    public void setStage(int a0) {
        
    }
    // ===== END SHOP =====
}
