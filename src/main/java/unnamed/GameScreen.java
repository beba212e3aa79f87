package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Host {
    // The field screen: its loop, camera, keys, script replies and cut-scenes.
    /** The view's top-left corner on the map, in pixels. */
    public int cameraX;
    public int cameraY;
    private int panX;
    private int panY;
    private GameState panScript;
    private int letterbox;
    private int letterboxTarget;
    private GameState scheduled;
    private int scheduleTicks;
    private Image screenImage;
    private boolean picking;
    /** Script animations: {Animation, the script to tell when it ends (or null)}. */
    private final java.util.Vector animations = new java.util.Vector();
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
    public void applyEvent(String name, byte value) {
        // Opcode 82 gives a name and a byte; nothing there or beside it says what they do.
    }
    public void applyState() {
        
    }
    /** Opens the letterbox bars back out; the script is told when they are gone. */
    public void endLetterbox() {
        letterboxTarget = 0;
    }
    public void pause() {
        dirty = false;
    }
    /**
     * Plays a script's animation in front of or behind the actors; null clears them all. A
     * waiting script gets 1 when it has played through.
     */
    public void playAnimation(Animation anim, boolean front, boolean wait) {
        if (anim == null) {
            animations.removeAllElements();
            return;
        }
        animations.addElement(new Object[] {anim, wait ? callbackHandler : null});
    }
    /** Clears what a finished game left behind before a new one starts. */
    public void resetFlags() {
        paused = false;
        cutscene = false;
        talking = false;
        inDialog = false;
        animations.removeAllElements();
        screenImage = null;
        letterbox = letterboxTarget = 0;
    }
    public void resetState() {
        // Opcode 33 calls it as it refreshes the missions; nothing says what it resets.
    }
    /** The hero was put somewhere else: the view follows at once. */
    public void recentreCamera() {
        updateCamera();
    }
    /** Tells the script after delay ticks. */
    public void scheduleScript(GameState script, short delay) {
        scheduled = script;
        scheduleTicks = delay;
    }
    public void selectIndex(int index) {
        // Only FieldMonster.syncWithServer calls it, which nothing calls; nothing says what it selects.
    }
    public void setHintState(int state) {
        // Opcodes 46 and 55 call it with 0 as the hero is made to stand; nothing says what it sets.
    }
    public void setLockInput(boolean lock) {
        lockInput = lock;
    }
    public void setMode(boolean enabled, int value) {
        // Opcode 38 gives a flag and a number; nothing there or beside it says what they do.
    }
    public void setMode(int mode) {
        // GameField calls it with 0 as a boss dies and the field is cleared; nothing says what the mode is.
    }
    public void setOption(boolean enabled, byte index, int value) {
        // Opcode 94 gives a flag, an index and a number; nothing there or beside it says what they do.
    }
    public void setPendingHint(boolean enabled, String text) {
        // Opcode 96 gives a flag and a text; nothing there or beside it says what they do.
    }
    /** Waits for the player to press select, then tells the script (opcode 91). */
    public void setPickMode(boolean on) {
        picking = on;
    }
    /** Shows a full-screen picture until a key is pressed; the script is then told. */
    public void setScreenImage(Image image) {
        screenImage = image;
    }
    public void setSubtitle(char[] text) {
        messageBox.showBanner(text);
    }
    public void setTargets(int[] moveTargets, int count) {
        // GameField hands it where the hero's blow touched units; nothing says what the screen does with them.
    }
    public void setViewTarget(int x, int y) {
        panX = x;
        panY = y;
    }
    /** The guide for an item the first time it matters. */
    public void showMessage(short itemId) {
        showGuide(itemId);
    }
    public void showMessage(char[] text) {
        messageBox.show(text);
    }
    /** '|' breaks a line as in BitmapFont's wrapped text; MessageBox breaks at '&'. */
    public void showText(String text) {
        messageBox.show(text.replace('|', '&'));
    }
    /** Text the script waits on; it is told when the box closes. */
    public void showTypedText(char[] text, int start, int end) {
        messageBox.show(text);
    }
    public void snapCamera() {
        panScript = null;
        cameraX = clampCamera(panX - 120, Game.inventory.getWidth() - 240);
        cameraY = clampCamera(panY - 160, Game.inventory.getHeight() - 320);
    }
    /** Emotes over actors; the script is told when the last has played through. */
    public void spawnAnimations(Animation[] anims, GameState script) {
        for (int i = 0; i < anims.length; ++i) {
            animations.addElement(new Object[] {anims[i], i == anims.length - 1 ? script : null});
        }
    }
    /** Closes cinema bars in from the top and bottom; the script is told when they are in. */
    public void startLetterbox() {
        letterboxTarget = 40;
        cutscene = true;
    }
    /** A new game: an empty field, then the story's first script, ts1.dat. */
    public void startNewGameSession() {
        Game.player = null;
        openField();
        Game.script = new GameState("ts1.dat");
    }

    /** Empty drawing layers and units, the field's clock and the HUD; a load calls it first too. */
    public void openField() {
        Game.background = new ImageSet();
        Game.foreground = new ImageSet();
        Game.overlay = new ImageSet();
        GameField.getInstance().reset();
        rightBarImage = ImageBank.getInstance().getImage((short) 199);
        timer = Engine.currentTime;
        hudVisible = true;
    }

    /** After a load: the hero back in its layer and the view on him. */
    public void placeHero() {
        Game.player.active = true;
        Game.foreground.add(Game.player);
        updateCamera();
    }
    /** Slides the view to centre on (x, y), 8 pixels a tick, then tells the script. */
    public void startPan(GameState script, int x, int y) {
        setViewTarget(x, y);
        panScript = script;
    }
    /** Keeps the hero in the middle of the view, inside the map. */
    public void updateCamera() {
        if (panScript != null || Game.player == null) {
            return;
        }
        setViewTarget(Game.player.x, Game.player.y);
        snapCamera();
    }
    public void updateMapOffset() {
        
    }
    public GameScreen() {
        keys = cursor = new KeyState();
        messageBox = new MessageBox();
        messageBox.menuListener = this;
        visible = true;
    }

    /**
     * One tick of play: an open message box or shop takes the keys; otherwise the running event
     * script steps until it waits or ends, then the hero and the field move.
     */
    public void update() {
        if (messageBox.isActive()) {
            messageBox.update();
        } else if (screenImage != null || picking) {
            if (keys.isPressed(14) || keys.isPressed(5)) {
                screenImage = null;
                picking = false;
                keys.clear();
                callbackHandler.onCallback(0, 0, null);
            }
        } else if (!updateItems() && !Game.textBank.isActive() && !menuOpen) {
            tickCutscene();
            GameState script = Game.script;
            if (script != null) {
                script.step();
                if (script.reachedEnd() && Game.script == script) {
                    Game.script = null;
                    talking = false;
                    inDialog = false;
                }
            }
            if (gameOverPending) {
                updateCombat();
            } else if (Game.player != null && !paused) {
                Game.player.onArrive();
                GameField field = GameField.getInstance();
                field.updateUnits();
                field.updateEffects();
                field.computeMoves();
                updateCombat();
            }
        }
        keys.update();
    }

    /** Letterbox, camera pan, a scheduled reply, opcode 55's text and script animations, one tick each. */
    private void tickCutscene() {
        if (letterbox != letterboxTarget) {
            letterbox += letterbox < letterboxTarget ? 4 : -4;
            if (letterbox == letterboxTarget) {
                cutscene = letterbox != 0;
                callbackHandler.onCallback(0, 0, null);
            }
        }
        if (panScript != null) {
            int tx = clampCamera(panX - 120, Game.inventory.getWidth() - 240);
            int ty = clampCamera(panY - 160, Game.inventory.getHeight() - 320);
            cameraX += Math.max(-8, Math.min(8, tx - cameraX));
            cameraY += Math.max(-8, Math.min(8, ty - cameraY));
            if (cameraX == tx && cameraY == ty) {
                GameState script = panScript;
                panScript = null;
                script.onCallback(0, 0, null);
            }
        }
        if (scheduled != null && --scheduleTicks <= 0) {
            GameState script = scheduled;
            scheduled = null;
            script.onCallback(0, 0, null);
        }
        if (scrollActive && (scrollOffset += 2) > 120 + lineLengths.length * 16) {
            scrollActive = false;
            callbackHandler.onCallback(0, 0, null);
        }
        for (int i = animations.size() - 1; i >= 0; --i) {
            Object[] entry = (Object[]) animations.elementAt(i);
            Animation anim = (Animation) entry[0];
            anim.advance();
            if (anim.isDone()) {
                animations.removeElementAt(i);
                if (entry[1] != null) {
                    ((GameState) entry[1]).onCallback(1, 0, null);
                }
            }
        }
    }

    private static int clampCamera(int value, int max) {
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (screenImage != null) {
            g.drawImage(screenImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        } else if (Game.player != null && Game.foreground != null) {
            Game.inventory.draw(g, cameraX, cameraY);
            Game.background.paint(g, cameraX, cameraY);
            Game.foreground.paint(g, cameraX, cameraY);
            Game.overlay.paint(g, cameraX, cameraY);
            for (int i = 0; i < animations.size(); ++i) {
                ((Animation) ((Object[]) animations.elementAt(i))[0]).draw(g, cameraX, cameraY);
            }
            paintCombat(g);
        }
        paintItems(g);
        if (letterbox > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, letterbox);
            g.fillRect(0, 320 - letterbox, 240, letterbox);
        }
        if (scrollActive) {
            paintScroll(g);
        }
        if (Game.textBank.isActive()) {
            Game.textBank.paint(g);
        } else if (menuOpen) {
            paintMenuOverlay(g);
        }
        messageBox.paint(g);
    }

    /**
     * Opcode 55's lines, centred, rising from the bottom edge (scrollOffset -200); the characters
     * of a range (itemCodes: start, length << 16) take its colour (itemValues), the rest are white.
     */
    private void paintScroll(Graphics g) {
        BitmapFont font = BitmapFont.getInstance();
        int start = 0;
        for (int line = 0; line < lineLengths.length; ++line) {
            int x = 120 - (font.measureCharsRange(scrollText, start, lineLengths[line]) >> 1);
            for (int i = start; i < start + lineLengths[line]; ++i) {
                int colour = 0xFFFFFF;
                for (int k = 0; k < itemCodes.length; ++k) {
                    if (i >= (itemCodes[k] & 0xFFFF) && i < (itemCodes[k] & 0xFFFF) + (itemCodes[k] >> 16)) {
                        colour = itemValues[k];
                    }
                }
                font.drawCharShadowed(g, scrollText[i], x, 120 - scrollOffset + line * 16, colour, 0);
                x += font.getCharAdvance(scrollText[i]);
            }
            start += lineLengths[line];
        }
    }

    /**
     * Keys go to the first of: an open message box (which polls them), the SMS shop, the gold
     * shop or treasure menu, the in-game menu (which polls them), the hero.
     */
    public void onKeyPressed(int keyCode) {
        keys.press(keyCode);
        if (messageBox.isActive() || ActionMenu.active || ActionMenu.menuOpen) {
            return;
        }
        if (Game.textBank.isActive()) {
            Game.textBank.handleKey(keyCode);
        } else if (menuOpen) {
            handleOverlayKey(keyCode);
        } else if (Game.player != null) {
            Game.player.onKeyPressed(keyCode);
        }
    }

    public void onKeyReleased(int keyCode) {
        keys.release(keyCode);
        if (!messageBox.isActive() && !Game.textBank.isActive() && !menuOpen && Game.player != null) {
            Game.player.onKeyReleased(keyCode);
        }
    }

    /** The script waiting for the open box's answer. */
    public GameState getEngine() {
        return callbackHandler;
    }

    /**
     * Yes in a choice box: the in-game menu's own questions (styles 40-49) go back to it, a
     * purchase prompt buys, any other question reports 200.
     */
    public void onStart() {
        if (messageBox.style >= 40 && messageBox.style <= 49) {
            menuConfirm(true);
        } else if (!replyPurchase(true) && callbackHandler != null) {
            callbackHandler.onCallback(200, 0, null);
        }
    }

    /** No in a choice box: 400. */
    public void onStop() {
        if (messageBox.style >= 40 && messageBox.style <= 49) {
            menuConfirm(false);
        } else if (!replyPurchase(false) && callbackHandler != null) {
            callbackHandler.onCallback(400, 0, null);
        }
    }

    // The combat HUD and the members the fight code calls.
    /** Effect sprites of the divine weapon (slot 3, frontInfo) and the magic treasure (slot 2, backInfo). */
    public ItemInfo backInfo;
    public ItemInfo frontInfo;
    /** The key-3 hint drawn over an engaged enemy. */
    public Animation hintSprite = combatSprite((short) 80);
    /** The potion effect drawn on the hero after an automatic potion. */
    public Animation potionEffect = combatSprite((short) 81);
    /** The finishing move (key 3) runs; it ends when the hero's action is over. */
    public boolean specialActive;
    /** Divine power is full: key 9 is ready. */
    public boolean specialReady;
    public static boolean tutorialDone;
    /** Combo stage shown on the HUD, 0 for none. */
    public int comboStage;
    private int[] floatX = new int[8];
    private int[] floatY = new int[8];
    private int[] floatAge = new int[8];
    private int[] floatColor = new int[8];
    private char[][] floatText = new char[8][];
    private int floatNext;
    private int flashStatus;
    private int flashShield;
    private int flashPanel;
    private boolean gameOverPending;

    private static Animation combatSprite(short id) {
        Animation anim = new Animation();
        ActorRegistry.getInstance().load(id, anim);
        return anim;
    }

    private void addFloat(int x, int y, char[] text, int color) {
        int i = floatNext;
        floatNext = (floatNext + 1) % floatX.length;
        floatX[i] = x;
        floatY[i] = y;
        floatAge[i] = 1;
        floatColor[i] = color;
        floatText[i] = text;
    }

    /** A damage number rising over the monster, red when critical. */
    public void addDamageNumber(FieldMonster monster, int damage, boolean critical) {
        addFloat(monster.x, monster.y - 24, Integer.toString(damage).toCharArray(), critical ? 0xFF3020 : 0xFFFFFF);
    }

    /** A line rising over the hero (drops). */
    public void addText(char[] text) {
        Hero hero = Game.player;
        addFloat(hero == null ? cameraX + 120 : hero.x, hero == null ? cameraY + 160 : hero.y - 40, text, 0xFFE040);
    }

    public void setComboStage(int stage) {
        comboStage = stage;
    }

    /** Divine power changed: key 9 is ready when it is full. */
    public void refreshHud() {
        specialReady = Game.player != null && Game.player.progressPercent >= 100;
    }

    /** The level changed: the level label flashes. */
    public void refreshPanel() {
        flashPanel = 12;
    }

    /** The magic treasure's spirit changed: its gauge flashes. */
    public void refreshShield() {
        flashShield = 12;
    }

    /** Life or inner power were restored: their bars flash. */
    public void refreshStatus() {
        flashStatus = 12;
    }

    /**
     * Declined revive: the epitaph, then back to the title the way a failed revive purchase goes
     * (Difficulty.remindResult) once the box is closed.
     */
    public void showEpitaph() {
        Engine.clearStack();
        messageBox.style = 0;
        messageBox.show("\u6768\u5c0f\u98ce\u4f24\u91cd\u4e0d\u6cbb\uff0c\u6c5f\u6e56\u4ece\u6b64\u5c11\u4e86\u4e00\u4f4d\u5c11\u5e74\u82f1\u96c4\u2026\u2026".toCharArray());
        gameOverPending = true;
    }

    /** Once per field tick: floats rise, the hint blinks, the trailing life bar catches up, flashes fade. */
    public void updateCombat() {
        if (gameOverPending) {
            if (!messageBox.isActive()) {
                gameOverPending = false;
                Engine.clearStack();
                dropGame();
                Game.script = null;
                paused = false;
                TownScene title = new TownScene();
                title.startGame();
                FrameCounter.register(title);
            }
            return;
        }
        for (int i = 0; i < floatAge.length; i++) {
            if (floatAge[i] > 0 && ++floatAge[i] > 20) {
                floatAge[i] = 0;
            }
        }
        hintSprite.advanceLoop();
        Hero hero = Game.player;
        if (hero == null) {
            return;
        }
        if (hero.prevLife > hero.life) {
            hero.prevLife -= (hero.prevLife - hero.life + 7) >> 3;
        }
        if (specialActive && hero.activeAction == null) {
            specialActive = false;
        }
        if (flashStatus > 0) --flashStatus;
        if (flashShield > 0) --flashShield;
        if (flashPanel > 0) --flashPanel;
    }

    private static void paintBar(Graphics g, int x, int y, int value, int max, int color, boolean flash) {
        g.setColor(flash ? 0xFFFFFF : 0x202020);
        g.drawRect(x - 1, y - 1, 81, 6);
        g.setColor(0x000000);
        g.fillRect(x, y, 80, 5);
        if (max > 0 && value > 0) {
            g.setColor(color);
            g.fillRect(x, y, (value > max ? max : value) * 80 / max, 5);
        }
    }

    /** Damage numbers and the fight HUD (level, life, inner power, experience, divine power, spirit, combo). */
    public void paintCombat(Graphics g) {
        BitmapFont font = BitmapFont.getInstance();
        for (int i = 0; i < floatAge.length; i++) {
            if (floatAge[i] > 0) {
                int w = font.measureChars(floatText[i]);
                font.drawCharsShadowed(g, floatText[i], floatX[i] - cameraX - (w >> 1), floatY[i] - cameraY - floatAge[i], floatColor[i], 0);
            }
        }
        Hero hero = Game.player;
        if (hero == null || hideHud || !hudVisible) {
            return;
        }
        font.drawCharsShadowed(g, StringTable.getInstance().getString((short) 35), 4, 2, flashPanel > 0 ? 0xFFE040 : 0xFFFFFF, 0);
        g.setColor(0xFFFFFF);
        font.drawNumber(g, hero.level, 34, 2);
        paintBar(g, 4, 18, hero.prevLife, hero.maxLife, 0xFFFFFF, false);
        if (hero.life > 0) {
            g.setColor(0xE02020);
            g.fillRect(4, 18, (hero.life > hero.maxLife ? hero.maxLife : hero.life) * 80 / (hero.maxLife > 0 ? hero.maxLife : 1), 5);
        }
        paintBar(g, 4, 26, hero.innerPower, hero.maxInnerPower, 0x3060E0, flashStatus > 0);
        paintBar(g, 4, 34, hero.expAccum, hero.expToNext, 0xE0C020, false);
        if (hero.equipSlotB >= 0) {
            paintBar(g, 156, 18, hero.progressPercent, 100, specialReady ? 0xFFE040 : 0xC06020, specialReady);
            if (frontInfo != null) {
                frontInfo.resource.x = 146;
                frontInfo.resource.y = 20;
                frontInfo.resource.draw(g, 0, 0);
            }
        }
        Condition treasure = hero.equippedItems[2];
        if (treasure != null) {
            g.setColor(flashShield > 0 ? 0xFFFFFF : 0x60E0E0);
            font.drawNumber(g, treasure.spirit, 190, 26);
            if (backInfo != null) {
                backInfo.resource.x = 146;
                backInfo.resource.y = 30;
                backInfo.resource.draw(g, 0, 0);
            }
        }
        if (comboStage > 0) {
            g.setColor(0xFFE040);
            font.drawNumber(g, comboStage, 180, 120);
        }
    }

    // Item prompts, bag, equipment, skills, missions, the in-game menu, load and save.
    public boolean bossDefeated;
    /** The mission the tracker shows: the first one under way. */
    public GameItem currentMission;
    public static boolean equipTutorialDone;
    /** Appended to a failed mission's name (opcode 98). */
    public String failedSuffix = "任务失败";
    /** Divine weapons held, for the selector: 1 = 122, 2 = 123, 3 = 124. */
    public int[] formationState = new int[3];
    /** The save slot to load when gameState is 3. */
    public int loadSlot;
    public int gameState;
    public static boolean guideDone;
    public char[] helpText;
    /** The first magic treasure has been put on. */
    public boolean treasureEquipped;
    /** The level-up tip was shown: the menu opens next on its skill page. */
    public boolean tutorialShown;
    public boolean weaponTutorialDone;
    /** The in-game menu and the item list. */
    public ActionMenu actionMenu = new ActionMenu();
    private int trackerTicks;
    private int lifeGainTicks;
    private int lifeGainFrom;
    private int lifeGainTo;

    /** Item 21 can still raise the maximum life. */
    public boolean canRaiseMaxLife() {
        return Condition.count21 < 3;
    }

    /** An upgrade stone (a material). */
    public boolean isUpgradeStone(short id) {
        Item item = Game.getItem(id);
        return item != null && item.category == 8;
    }

    /** Every armour but the set reward 16 is in the bag, and 16 is not yet. */
    public boolean isAllArmor() {
        return holdsAll(2, (short) 16);
    }

    /** Every sword but the set reward 9 is in the bag, and 9 is not yet. */
    public boolean isAllCollected() {
        return holdsAll(1, (short) 9);
    }

    private static boolean holdsAll(int category, short reward) {
        Hero hero = Game.player;
        if (hero.getItem(reward) != null) {
            return false;
        }
        for (int i = 0; i < Game.itemTable.size; ++i) {
            Item item = (Item) Game.itemTable.valueAt(i);
            if (item.category == category && item.id != reward && hero.getItem(item.id) == null) {
                return false;
            }
        }
        return true;
    }

    public void onAccessoryEquipped(short id) {
        treasureEquipped = true;
        Game.player.recalcStats();
        Game.player.refreshEquipEffects();
    }

    /** The first armour: tells where to put it on. */
    public void onArmorEquipped(short id) {
        equipTutorialDone = true;
        messageBox.show("获得了新防具！按左软键打开菜单，在“装备”中选择它就能穿上。".toCharArray());
    }

    /** The first sword is put on at once; later ones ask. */
    public void onWeaponEquipped(short id) {
        weaponTutorialDone = true;
        StringBuffer sb = new StringBuffer("已自动装备");
        sb.append(Game.getItem(id).name).append("。以后获得的武器可以在菜单的“装备”中更换。");
        messageBox.show(sb.toString().toCharArray());
    }

    /** A consumable went into the bag: the bag opens on it next time. */
    public void openBagItem(short id) {
        actionMenu.newItem = id;
    }

    /** Back to the title, where a slot can be loaded (the game is reset by dropGame). */
    public void openLoadScreen() {
        actionMenu.init();
        Engine.clearStack();
        TownScene title = new TownScene();
        title.startGame();
        FrameCounter.register(title);
    }

    /** Loads the slot loadSlot names when gameState is 3 (continue from the title), else opens the menu. */
    public void openMainMenu() {
        if (gameState != 3) {
            openMenu(0, false);
            return;
        }
        gameState = 0;
        if (!SaveManager.getInstance().load(loadSlot)) {
            openLoadScreen();
            dropGame();
        }
    }

    /** Opens the in-game menu on a page (4 = save); at a save point saving is always allowed. */
    public void openMenu(int page, boolean atSavePoint) {
        if (tutorialShown) {
            tutorialShown = false;
            Game.setCounter("技能教学", 1);
            page = 2;
        }
        actionMenu.open(page, atSavePoint);
    }

    /** Item 125: the spirit of the treasure worn. */
    public void openSpiritInfo() {
        Condition treasure = Game.player.equippedItems[2];
        StringBuffer sb = new StringBuffer("聚灵珠可以在菜单的“物品”中使用，为装备的法宝补充灵气。");
        if (treasure != null) {
            sb.append('&').append(treasure.item.name).append("灵气：").append(treasure.spirit);
        }
        messageBox.show(sb.toString().toCharArray());
    }

    public void refreshEquipment() {
        Game.player.refreshEquipEffects();
    }

    /** The bag changed: the menu's rows are rebuilt. */
    public void refreshInventory() {
        actionMenu.refresh();
    }

    public void refreshQuickBar() {
        actionMenu.refresh();
    }

    /** A divine weapon was put on. */
    public void refreshSelection() {
        Game.player.recalcStats();
        Game.player.refreshEquipEffects();
    }

    /** Drops the game in play (the hero, the field, missions, menu state). */
    public void dropGame() {
        Game.player = null;
        Game.script = null;
        GameField.getInstance().reset();
        SaveManager.getInstance().resetAll();
    }

    /** Picks the mission the tracker shows and shows it for three seconds. */
    public void pickTrackedMission() {
        currentMission = null;
        GameItem[] list = ActionMenu.missions();
        for (int i = 0; i < list.length && currentMission == null; ++i) {
            if (!list[i].completed && !list[i].closed) {
                currentMission = list[i];
            }
        }
        trackerTicks = currentMission == null ? 0 : 50;
    }

    /** Opcode 97: gives (true) or withdraws a mission. */
    public void setQuestFlag(short id, boolean enabled) {
        GameItem mission = MissionManager.getInstance().getMission(id);
        mission.accepted = enabled;
        if (enabled) {
            mission.closed = false;
            mission.update();
            mission.refresh();
        }
        pickTrackedMission();
    }

    public void showItems(short[] ids) {
        actionMenu.showList(ids);
    }

    /** The maximum life went up from from to to: shown over the field for a moment. */
    public void showMaxLifeGain(int from, int to) {
        lifeGainFrom = from;
        lifeGainTo = to;
        lifeGainTicks = 30;
    }

    /** The first upgrade stone. */
    public void showGuide(short id) {
        guideDone = true;
        StringBuffer sb = new StringBuffer("获得");
        sb.append(Game.getItem(id).name).append("，已放入物品栏。");
        messageBox.show(sb.toString().toCharArray());
    }

    /** Yes/no of the menu's questions (message box styles 40-49). */
    public void menuConfirm(boolean yes) {
        actionMenu.confirm(yes);
    }

    /**
     * One tick of the items layer, after the message box: runs the menu or the item list (true: the
     * field waits), the tracker, the skill hint of opcode 34, the save point, and in the idle field
     * the left soft key (menu) and key 7 (next divine weapon).
     */
    public boolean updateItems() {
        if (ActionMenu.active || ActionMenu.menuOpen) {
            if (!messageBox.isActive()) {
                actionMenu.update();
            }
            return true;
        }
        if (lifeGainTicks > 0) {
            --lifeGainTicks;
        }
        if (trackerTicks > 0 && --trackerTicks == 0) {
            GameState script = callbackHandler;
            if (script != null && script.opcode == 23 && currentMission != null) {
                script.onCallback(100, 0, null);
            }
        }
        if (messageBox.isActive() || busy) {
            return false;
        }
        GameState script = callbackHandler;
        if (script != null && script.waiting && script.opcode == 34) {
            messageBox.show("新技能已可使用：终结技在敌人头上出现3键提示时按3键，必杀技在神力满时按9键。".toCharArray());
            return false;
        }
        if (Game.player == null || cutscene || ActionMenu.inSubScript || Game.textBank.isActive()
                || Game.script != null && !Game.script.reachedEnd()) {
            return false;
        }
        if (Game.getCounter("存盘点") > 0) {
            Game.setCounter("存盘点", 0);
            openMenu(4, true);
            return true;
        }
        if (keys.isPressed(17)) {
            keys.consume();
            openMenu(0, false);
            return true;
        }
        if (keys.isPressed(7)) {
            keys.consume();
            nextDivineWeapon();
        }
        return false;
    }

    /** Key 7: puts on the next divine weapon held (122, 123, 124 in turn). */
    public void nextDivineWeapon() {
        Hero hero = Game.player;
        Condition worn = hero.equippedItems[3];
        int from = worn == null ? 121 : worn.getId();
        for (int i = 1; i <= 3; ++i) {
            short id = (short) (122 + (from - 122 + i + 3) % 3);
            Condition weapon = hero.getItem(id);
            if (weapon != null && weapon != worn) {
                if (worn != null) {
                    worn.deactivate();
                }
                hero.equippedItems[3] = weapon;
                weapon.activate();
                refreshSelection();
                return;
            }
        }
    }

    /** Draws the menu or the item list over everything, else the mission tracker and the life zoom. */
    public void paintItems(Graphics g) {
        if (ActionMenu.active || ActionMenu.menuOpen) {
            actionMenu.paint(g);
            return;
        }
        BitmapFont font = BitmapFont.getInstance();
        if (trackerTicks > 0 && currentMission != null) {
            // the box holds the name and every objective line
            g.setColor(0x182848);
            g.fillRect(4, 4, 232, 30 + currentMission.measure(220));
            g.setColor(0xffcc66);
            font.drawCharsAt(g, currentMission.name.toCharArray(), 10, 8);
            g.setColor(0xffffff);
            currentMission.paint(g, 10, 26, 220);
        }
        if (lifeGainTicks > 0) {
            char[] text = ("生命上限 " + lifeGainFrom + " → " + lifeGainTo).toCharArray();
            g.setColor(0x00ff00);
            font.drawCharsCentered(g, text, 120, 120 - (30 - lifeGainTicks));
        }
    }

    /** Clears the menu flags for a new game or a load. */
    public void resetItems() {
        bossDefeated = false;
        weaponTutorialDone = false;
        equipTutorialDone = false;
        guideDone = false;
        treasureEquipped = false;
        tutorialShown = false;
        formationState = new int[3];
        currentMission = null;
        trackerTicks = 0;
        actionMenu.init();
    }

    /** The items part of a save record. */
    public void writeItems(DataOutputStream out) throws IOException {
        out.writeShort(Condition.count21);
        out.writeShort(Condition.count30);
        out.writeBoolean(Condition.hasBasicItem);
        out.writeByte((weaponTutorialDone ? 1 : 0) | (equipTutorialDone ? 2 : 0) | (guideDone ? 4 : 0)
                | (treasureEquipped ? 8 : 0) | (bossDefeated ? 16 : 0));
        for (int i = 0; i < 3; ++i) {
            out.writeByte(formationState[i]);
        }
        out.writeShort(treasureCount);
        for (int i = 0; i < 3; ++i) {
            out.writeShort(treasureData[i]);
        }
    }

    public void readItems(DataInputStream in) throws IOException {
        Condition.count21 = in.readShort();
        Condition.count30 = in.readShort();
        Condition.hasBasicItem = in.readBoolean();
        int flags = in.readByte();
        weaponTutorialDone = (flags & 1) != 0;
        equipTutorialDone = (flags & 2) != 0;
        guideDone = (flags & 4) != 0;
        treasureEquipped = (flags & 8) != 0;
        bossDefeated = (flags & 16) != 0;
        for (int i = 0; i < 3; ++i) {
            formationState[i] = in.readByte();
        }
        treasureCount = in.readShort();
        for (int i = 0; i < 3; ++i) {
            treasureData[i] = in.readShort();
        }
        pickTrackedMission();
    }


    // The gold shop, the way into the SMS shop, purchase prompts, treasure and mini-games.
    /** Opcode 8's gold shop: title, the keeper's words under the list, per entry the item id << 16 | amount, 0x8000 when marked, and the price in gold. */
    public char[] shopTitle;
    public char[] shopKeeperText;
    public int[] itemCodes;
    public int[] itemValues;
    /** Gold-shop rows shown at once (0: five), the entry selected first, and whether the panel slides in from the right. */
    public short shopRowsShown;
    public short shopFirstEntry;
    public boolean shopSlidesIn;
    /** An overlay of this region is up: the gold shop or, over the SMS shop, the treasure menu; paintMenuOverlay draws it and handleOverlayKey takes its keys. */
    public boolean menuOpen;
    /** Set by the SMS shop's item row before showItems: the list sells for gold. */
    public boolean listIsShop;
    /** Set when the wheel was opened from the SMS shop: closing it goes back to the map, not to the shop list. */
    public boolean returnToMap;
    /** Set once 究极补气石 is bought: the magic treasure keeps its spirit and item 125 no longer opens the spirit panel. */
    public static boolean isPaused;
    /** Treasure openings counted by onTreasureStart: all of them, and per treasure kind (0-2). While treasureData is set, openings after the first five cost gold. */
    public int treasureCount;
    public int[] treasureData = new int[3];
    public boolean treasureOpen;
    /** Spirit a magic treasure has when full; 400 and over always passes Hero's finishing-move gate. */
    private static final int FULL_SPIRIT = 400;
    private static final int OVERLAY_SHOP = 1;
    private static final int OVERLAY_TREASURE = 2;
    private int overlayKind;
    private int shopIndex;
    private int shopTop;
    private int shopRows;
    private int shopX;
    /** Result line of the last buy in the gold shop. */
    private char[] shopNote;

    /**
     * Answers a yes/no the purchase prompts raised: 20 opcode 61's product gate, 109 revive, 13 level cap,
     * 114 spirit, 8 gold. Yes opens the product in the SMS shop; no leaves the gate's counter at 0 and
     * resumes its script, ends the game after a death (showEpitaph), and does nothing else. False for other styles.
     */
    public boolean replyPurchase(boolean yes) {
        Difficulty shop = Game.textBank;
        int product;
        switch (messageBox.style) {
        case 20:
            product = shop.smsKind;
            break;
        case 109:
            product = 3;
            break;
        case 13:
            product = 11;
            break;
        case 114:
            product = 8;
            break;
        case 8:
            product = 1;
            break;
        default:
            return false;
        }
        int style = messageBox.style;
        messageBox.style = 0;
        if (yes) {
            shop.openItem(product);
        } else if (style == 20) {
            if (shop.popup != null) {
                shop.popup.onCallback(0, 0, null);
            }
        } else if (style == 109) {
            showEpitaph();
        }
        return true;
    }

    /** Stops the spirit drain of the equipped magic treasure. */
    public void pauseTreasureSpirit() {
        Condition treasure = Game.player.equippedItems[2];
        if (treasure != null) {
            treasure.paused = true;
        }
    }

    /** Fills the equipped magic treasure's spirit. */
    public void fillTreasureSpirit() {
        Condition treasure = Game.player.equippedItems[2];
        if (treasure != null && treasure.spirit < FULL_SPIRIT) {
            treasure.spirit = FULL_SPIRIT;
        }
        refreshShield();
    }

    /** The story's chapter, counter 章节 (0 until a script sets it); treasure prices grow with it. */
    public int getChapter() {
        return Game.getCounter("\u7ae0\u8282");
    }

    /** Counts an opening of the treasure screen on top. */
    public void onTreasureStart() {
        ++treasureCount;
        BaseCanvas top = Engine.top();
        if (top instanceof TreasureScreen) {
            ++treasureData[((TreasureScreen) top).kind];
        }
    }

    /** The SMS shop's treasure row: how many free openings are left, what one costs after them, and the openings so far. */
    public void openTreasureMenu() {
        overlayKind = OVERLAY_TREASURE;
        menuOpen = true;
    }

    /** Opens the gold shop GameState.openShop filled in; its script resumes when the shop closes. */
    public void openGoldShop() {
        shopRows = shopRowsShown > 0 ? shopRowsShown : 5;
        shopIndex = shopFirstEntry >= 0 && shopFirstEntry < itemCodes.length ? shopFirstEntry : 0;
        shopTop = shopIndex >= shopRows ? shopIndex - shopRows + 1 : 0;
        shopX = shopSlidesIn ? 240 : 0;
        shopNote = null;
        overlayKind = OVERLAY_SHOP;
        menuOpen = true;
    }

    public void handleOverlayKey(int key) {
        if (overlayKind != OVERLAY_SHOP) {
            switch (key) {
            case -7:
            case -6:
            case -5:
            case 53:
                menuOpen = false;
                break;
            default:
                break;
            }
            return;
        }
        switch (key) {
        case -1:
        case 50:
            if (shopIndex > 0) {
                --shopIndex;
            }
            break;
        case -2:
        case 56:
            if (shopIndex < itemCodes.length - 1) {
                ++shopIndex;
            }
            break;
        case -6:
        case -5:
        case 53:
            buy(shopIndex);
            return;
        case -7:
            menuOpen = false;
            overlayKind = 0;
            if (callbackHandler != null) {
                callbackHandler.onCallback(0, 0, null);
            }
            return;
        default:
            return;
        }
        shopNote = null;
        if (shopIndex < shopTop) {
            shopTop = shopIndex;
        } else if (shopIndex >= shopTop + shopRows) {
            shopTop = shopIndex - shopRows + 1;
        }
    }

    /** Buys the gold-shop entry; the result line shows under the list. */
    private void buy(int entry) {
        shopNote = buyItem((short) (itemCodes[entry] >> 16), itemCodes[entry] & 0x7fff, itemValues[entry]);
    }

    /** The SMS shop's item list (listIsShop): one of the item at its items.dat price. */
    public char[] buyItem(short id) {
        return buyItem(id, 1, Game.getItem(id).price);
    }

    /**
     * Pays price gold for amount of the item and gives them (a permanent one is applied); too little
     * gold is refused. Returns the line to show.
     */
    public char[] buyItem(short id, int amount, int price) {
        Hero hero = Game.player;
        if (hero.money < price) {
            return "\u91d1\u94b1\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8d2d\u4e70".toCharArray();
        }
        hero.money -= price;
        hero.addSkill(id, amount);
        if (Condition.hasCondition(id)) {
            // a permanent item takes effect at once, as a script's gift does (GameState.applyItem)
            hero.removeItem(id, amount);
            for (int i = 0; i < amount; ++i) {
                Condition.instance.item = Game.getItem(id);
                Condition.instance.apply();
            }
        }
        return new StringBuffer().append("\u83b7\u5f97").append(Game.getItem(id).name).append('x').append(amount).toString().toCharArray();
    }

    public void paintMenuOverlay(Graphics g) {
        BitmapFont font = BitmapFont.getInstance();
        StringTable strings = StringTable.getInstance();
        if (overlayKind == OVERLAY_TREASURE) {
            MessageBox.drawFrame(g, 30, 90, 180, 130);
            g.setColor(0x3a2410);
            font.drawCharsCentered(g, strings.getString((short) 91), 120, 100);
            int free = treasureCount < 5 ? 5 - treasureCount : 0;
            int y = 124;
            font.drawCharsAt(g, "\u514d\u8d39\u6b21\u6570:".toCharArray(), 44, y);
            font.drawNumber(g, free, 124, y);
            y += 20;
            font.drawCharsAt(g, "\u4e4b\u540e\u6bcf\u6b21:".toCharArray(), 44, y);
            font.drawNumber(g, 2000 + getChapter() * 500, 124, y);
            y += 20;
            font.drawCharsAt(g, "\u5df2\u5f00\u542f:".toCharArray(), 44, y);
            for (int kind = 0; kind < 3; ++kind) {
                font.drawNumber(g, treasureData[kind], 124 + kind * 24, y);
            }
            return;
        }
        if (shopX > 0) {
            shopX = shopX > 40 ? shopX - 40 : 0;
        }
        int x = 20 + shopX;
        int height = 88 + shopRows * 20;
        MessageBox.drawFrame(g, x, 30, 200, height);
        g.setColor(0x3a2410);
        font.drawCharsCentered(g, shopTitle, x + 100, 40);
        font.drawCharsAt(g, strings.getString((short) 83), x + 12, 58);
        font.drawNumber(g, Game.player.money, x + 54, 58);
        int y = 78;
        for (int i = shopTop; i < itemCodes.length && i < shopTop + shopRows; ++i) {
            if (i == shopIndex) {
                g.setColor(0x6a4a20);
                g.fillRect(x + 6, y - 2, 188, 18);
            }
            g.setColor(i == shopIndex ? 0xffffff : (itemCodes[i] & 0x8000) != 0 ? 0xb02010 : 0x3a2410);
            Item item = Game.getItem((short) (itemCodes[i] >> 16));
            font.drawCharsAt(g, item.name, x + 12, y);
            font.drawNumber(g, itemCodes[i] & 0x7fff, x + 120, y);
            font.drawNumber(g, itemValues[i], x + 144, y);
            y += 20;
        }
        g.setColor(0x3a2410);
        if (shopNote != null) {
            font.drawCharsAt(g, shopNote, x + 12, y + 4);
        } else if (shopKeeperText != null) {
            font.drawWrappedLines(g, shopKeeperText, x + 12, y + 4, 176);
        }
        font.drawCharsAt(g, strings.getString((short) 27), x + 8, 30 + height - 18);
        font.drawCharsAt(g, strings.getString((short) 28), x + 164, 30 + height - 18);
    }

    /**
     * Opcode 81: pipe puzzle stage 1-13 over the field (board id stage - 1: stage 1 is board 0, the
     * one the first-time tutorial's cells 0, 3, 6 solve); it answers the running script.
     */
    public void startPipePuzzle(int stage) {
        running = true;
        Engine.push(new ScreenView(0, stage - 1));
    }

    /**
     * Opcode 99: the air battle over the field; it answers the waiting script. The boss fight when
     * opcode 93 armed it (battleArmed, used up here), else the kill-15 round.
     */
    public void startAirBattle() {
        running = true;
        int mode = battleArmed ? 0 : 1;
        battleArmed = false;
        Engine.push(new ScreenView(2, mode));
    }
}
