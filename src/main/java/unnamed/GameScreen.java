package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class GameScreen extends BaseScreen {
    public int actionState;
    public boolean active;
    public boolean autoRun;
    public ItemInfo backInfo;
    public boolean barSlideIn;
    public boolean battleArmed;
    public boolean bossDefeated;
    public boolean busy;
    public GameState callbackHandler;
    public boolean closeWhenDone;
    public Dialog currentDialog;
    public GameItem currentMission;
    public int currentMode;
    public KeyState cursor;
    public boolean cutscene;
    public static int debugStage;

    public boolean directionActive;
    public boolean dirty;
    public boolean endReached;
    public boolean engagedOnly;
    public static boolean equipTutorialDone;
    public String failedSuffix;
    public int[] formationState;
    public int frameIndex;
    public short frameIndex2;
    public ItemInfo frontInfo;
    public int gameState;
    public static boolean guideDone;
    public short healthValue;
    public char[] helpText;
    public boolean hideHud;
    public boolean hintDismissed;
    public Animation hintSprite;
    public boolean hudVisible;
    public boolean inCutscene;
    public boolean inDialog;
    public boolean inScripted;
    public static boolean isPaused;
    public int[] itemCodes;
    public int[] itemValues;
    public KeyState keys;
    public char[] labelChars;
    public int[] lineLengths;
    public boolean locked;
    public boolean lockInput;
    public boolean menuOpen;
    public MessageBox messageBox;
    public char[] optionChars;
    public int pageTotal;
    public boolean paused;
    public boolean pauseFlag;
    public Object pendingAction;
    public boolean questDone;
    public boolean refreshOnUse;
    public boolean returnToMap;
    public Image rightBarImage;
    public boolean running;
    public boolean scrollActive;
    public int scrollOffset;
    public char[] scrollText;
    public Animation shopText;
    public boolean showingTutorial;
    public boolean specialActive;
    public boolean specialReady;
    public boolean suppressHighlight;
    public boolean talking;
    public FieldMonster target;
    public int targetDirection;
    public char[] textRenderer;
    public long timer;
    public int treasureCount;
    public Object treasureData;
    public boolean treasureOpen;
    public static boolean tutorialDone;
    public boolean tutorialPending;
    public boolean tutorialShown;
    public int tutorialStep;
    public int tutorialTicks;
    public boolean waitingForReply;
    public boolean wantsExit;
    public boolean weaponTutorialDone;
    public void activateState() {
        
    }
    public void addSlot(FieldMonster a0, int a1, boolean a2) {
        
    }
    public void addText(char[] a0) {
        
    }
    public void applyEvent(String a0, byte a1) {
        
    }
    public void applyState() {
        
    }
    public void clampScreenX() {
        
    }
    public void endLetterbox() {
        
    }
    public int getChapter() {
        return 0;
    }
    public void handleKey3(int a0) {
        
    }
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
    public void layoutContent() {
        
    }
    public void markItemUsed() {
        
    }
    public void onAccessoryEquipped(short a0) {
        
    }
    public void onArmorEquipped(short a0) {
        
    }
    public void onTreasureStart() {
        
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
    public void openTreasureMenu() {
        
    }
    public void paintMenuOverlay(Graphics a0) {
        
    }
    public void pause() {
        
    }
    public void playAnimation(Animation a0, boolean a1, boolean a2) {
        
    }
    public void refreshEquipment() {
        
    }
    public void refreshHud() {
        
    }
    public void refreshInventory() {
        
    }
    public void refreshPanel() {
        
    }
    public void refreshQuickBar() {
        
    }
    public void refreshSelection() {
        
    }
    public void refreshShield() {
        
    }
    public void refreshStatus() {
        
    }
    public void resetFlags() {
        
    }
    public void resetGame2() {
        
    }
    public void resetParticles() {
        
    }
    public void resetState() {
        
    }
    public void resetState2() {
        
    }
    public void runCommand() {
        
    }
    public void scheduleScript(GameState a0, short a1) {
        
    }
    public void selectIndex(int a0) {
        
    }
    public void setComboStage(int a0) {
        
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
    public void setQuestFlag(short a0, boolean a1) {
        
    }
    public void setScreenImage(Image a0) {
        
    }
    public void setStage(int a0) {
        
    }
    public void setSubtitle(char[] a0) {
        
    }
    public void setTargets(int[] a0, int a1) {
        
    }
    public void setViewTarget(int a0, int a1) {
        
    }
    public void showItems(short[] a0) {
        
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
    public void startZoom(int a0, int a1) {
        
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
}
