/*
 * Runs an in-game shop that charges by SMS. It shows a ten-row menu, a detail or two-option panel
 * for each purchase, a send prompt, a wait animation, reminder and result popups, and it grants
 * the reward once a charge succeeds. loadResources must run first. It parses the sms.fs payload
 * into parallel sender arrays that smsFlags indexes, restores entitlement flags from one record
 * store and per-item send counters from another. Keys enter through handleKey and drawing through
 * paint; both are chosen by the same set of visibility flags. The billing object Game.costs drives
 * the flow through cost, continueCost and flashSmsData, and calls back through remindProcess,
 * remindResult and changeSmsData, which switch popups, advance and persist counters, and apply
 * rewards.
 */
package unnamed;

import cost.CostListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * SMS purchase shop menu.
 *
 * <p>Manages the in-game SMS purchase list, selected item details, cost
 * confirmation, paid-state persistence, and post-purchase reward handling.
 */
public final class Difficulty implements CostListener {

    // region fields

    // flow state
    /** Whether the menu itself is visible or currently navigable. */
    public boolean shown;
    /** Whether the details/choice panel is active. */
    public boolean choosing;
    /** Whether the purchase status message is displayed. */
    public boolean showingCost;
    /** Status slot; not read in this class. */
    public int status;

    // shared panel and scroll state
    /** Height of the shared details panel. */
    public int panelHeight = 110;
    /** Number of scrollable text rows visible in the detail panel. */
    public int rowStep = (panelHeight - 10) / BitmapFont.font.getHeight();
    /** Current scroll offset for the active detail text. */
    public int scrollOffset;

    // parent popup
    /** Parent state waiting for the final purchase result. */
    public GameState popup;

    // shop data
    /** Main shop entries shown to the player. */
    public char[][] menuItems;
    /** Maps visible shop slots to internal purchase ids. */
    public final int[] menuActions = {0, 1, 2, 4, 5, 6, 7, 8, 11, 12};
    /** Currently selected shop slot. */
    public int selectedIndex;

    // cost popup text
    /** Left soft-key label of the menu. */
    public char[] confirmText;
    /** Right soft-key label of the menu. */
    public char[] backText;
    /** Left soft-key label for sending the request. */
    public char[] sendLeftText;
    /** Right soft-key label for sending the request. */
    public char[] sendRightText;
    /** Left soft-key label for the result dialog. */
    public char[] confirmLeftText;
    /** Right soft-key label for the result dialog. */
    public char[] confirmRightText;
    // renderer and prompt text
    /** Detail text of the selected purchase. */
    public char[] currentText;
    /** Status message shown after a purchase attempt. */
    public char[] costText;
    /** Shared bitmap-font renderer used by the panel. */
    public BitmapFont renderer;
    /** Number of purchase entries in the SMS payload. */
    public int recordCount;
    /** Description text per purchase entry. */
    public char[][] smsTexts;
    /** Sender index per entry; bit 16 marks a second sender. */
    public int[] smsFlags;

    // sms sender configuration
    /** Maximum number of SMS purchases allowed by the current carrier payload. */
    public int sendLimit;
    /** SMS destination addresses derived from the loaded payload. */
    public char[][] smsAddresses;
    /** SMS command/code strings derived from the loaded payload. */
    public char[][] smsCodes;
    /** SMS price values derived from the loaded payload. */
    public int[] smsPrices;
    /** SMS item-count values derived from the loaded payload. */
    public int[] smsCounts;

    // persisted purchase progress
    /** Per-purchase progress counters for the SMS flow. */
    public int[] smsSent;
    /** Total number of SMS purchases accepted so far. */
    public int totalSent;

    // selected purchase item
    /** Index of the currently relevant purchase item. */
    public int currentItem;

    // ownership flags restored by readState()
    /** Purchased-entitlement flags, persisted in the record store. */
    public static boolean hasMoneyPack;
    /**
     * These statics, together with hasMoneyPack, are read without an instance of this class.
     * saveState writes them and readState reads them back in one fixed byte order, so adding or
     * reordering a flag means changing both methods.
     */
    public static boolean hasSkillBook;
    public static boolean hasRevivePack;
    public static boolean hasGemPack;
    public static boolean hasStonePack;
    public static boolean hasCrystalPack;
    public static boolean hasLevelPack;
    /**
     * When true, both openItem and grantItemReward skip their level-40 cap checks, and
     * confirmSelection refuses to sell this item again.
     */
    public static boolean noLevelLimit;
    /**
     * Set by the kind-0 reward. After that, openItem kind 0 sends nothing: it only sets the
     * counter and reports result 0 to any active popup.
     */
    public static boolean storyUnlocked;

    // rms persistence
    /** Existing record id in the purchase-state record store. */
    public int recordId = -1;

    // cost wait popup
    /** Whether the running-cost wait popup is visible. */
    public boolean costActive;
    /** Progress title shown during a cost flow. */
    public char[] progressText;
    /** Animation frame for the wait popup ellipsis. */
    public int animFrame = 0;

    // confirmation popup
    /** Whether the send confirmation reminder is visible. */
    public boolean remindVisible;
    /** Formatted purchase summary used by the reminder popup. */
    public char[] remindText;
    /** Confirmation prompt text used by the SMS-send dialog. */
    public char[] confirmSmsText;
    /** Positive-action label in the send confirmation dialog. */
    public char[] yesText;
    /** Cancel label in the send confirmation dialog. */
    public char[] noText;

    // result popup
    /** Whether the in-game result popup is visible. */
    public boolean resultVisible;
    /** Message text delivered with the purchase result. */
    public char[] resultText;

    // runtime purchase-progress globals used by gameplay/save code
    /** Upgrade stage used by the level-pack purchase chain. */
    public static int upgradeStage;
    /** Whether saving anywhere has been purchased. */
    public static boolean canSaveAnywhere;

    // choice panel data
    /** Whether the current panel should show a two-entry choice list. */
    public boolean multiChoice;
    /** Display labels for the active choice list. */
    public char[][] choiceTexts;
    /** Detailed descriptions paired with {@link #choiceTexts}. */
    public char[][] choiceDetails;
    /** Animation frame for the menu-row highlight. */
    public int highlightPhase;
    /** Currently highlighted choice row. */
    public int choiceIndex;

    // strengthen-stone pool granted by paid upgrades
    /** Strengthen-stone ids granted by the paid upgrade branches. */
    public final short[] enhanceStoneIds = new short[] {
        34, 35, 36, 38
    };

    /** Whether the send confirmation dialog is visible. */
    public boolean sendConfirmShown;
    /** Active SMS-purchase category. */
    public int smsKind;

    // shared shop graphics
    /** Corner decoration for the shared popup frame. */
    public Image cornerImage;
    /** Header art used by the shop window. */
    public Image headerImage;
    /** Repeating background tile used by the shop list. */
    public Image tileImage;
    /** Small cursor used to mark the current shop selection. */
    public Image cursorImage;
    /**
     * Added to the computed send count in startCost. It is set only through changeSmsData, so it
     * stays 0 until the billing side calls that method.
     */
    private int baseIndex;
    /**
     * Formatted detail text last delivered through changeSmsData. selectItem, refreshChoiceText
     * and remindProcess read it back right after calling flashSmsData, so the text shown is
     * whatever that call left here.
     */
    private String smsContent;
    /**
     * When non-zero, it replaces the sender's item count as the per-send step in startCost and
     * advanceProgress; zero means the sender's own count is used.
     */
    private int overrideCount;
    /** Dialog/stage slot used by the local purchase flow. */
    public int dialogState = 0;
    // endregion

    /** Clears the paid upgrade-stage counters used by the local purchase flow. */
    public static void resetProgress() {
        // Zeroing upgradeStage sends the level-pack chain back to its first tier, which grants 2
        // levels. Zeroing the two Condition counters lets openSkillMenu list three each of items
        // 21 and 30 again.
        upgradeStage = 0;
        Condition.count21 = 0;
        Condition.count30 = 0;
        Condition.savedF = 0;
        Condition.flagG = 0;
        Condition.flagH = 0;
    }

    /** Opens the cost/detail panel for one SMS entry. */
    public final void openItem(int kind) {
        // smsKind must be set before selectItem runs, because refreshChoiceText and later
        // grantItemReward and remindResult branch on it. multiChoice is cleared so single-item
        // kinds never inherit a previous two-option layout.
        this.smsKind = kind;
        this.multiChoice = false;
        // The billing data is initialised on every open, before selectItem asks Game.costs to
        // format the detail text.
        Game.costs.initSmsData();
        // dialogState 1 marks an open purchase. checkConnection compares this field with -1 when
        // deciding whether to clear the player.
        this.dialogState = 1;
        // The key comes from string-table entry 113. Several rewards, and the already-owned story
        // path, call Game.setCounter with it and the value 1.
        String counterKey = new String(StringTable.getInstance().getString((short)113));
        // SMS category used by the flow
        switch(kind) {
            case 0:
                // Once the story bundle is owned, nothing is charged. The counter is set and a
                // waiting popup gets the same result 0 that a finished purchase would give it.
                if(storyUnlocked) {
                    Game.setCounter(counterKey, 1);
                    if(this.popup != null && this.popup.waiting) {
                        this.popup.onCallback(0, 0, null);
                    }

                    return;
                } else {
                    this.currentItem = 0; // selected SMS index in sms.fs
                    this.selectItem(this.currentItem);
                    return;
                }
            // Two-option gold purchase. currentItem 1 only supplies the top text.
            // refreshChoiceText, called from selectItem because multiChoice is true, then switches
            // currentItem to entry 17 for option 0 or entry 18 for option 1, and the cost is
            // computed from that entry.
            case 1: {
                this.choiceIndex = 0;
                this.currentItem = 1; // selected SMS index in sms.fs
                this.choiceTexts = new char[2][];
                this.choiceTexts[0] = "2\u5143\u83b7\u5f97 3\u4e07\u91d1\u94b1".toCharArray(); // 2 元获得 3 万金钱
                this.choiceTexts[1] = "4\u5143\u83b7\u5f9710\u4e07\u91d1\u94b1".toCharArray(); // 4 元获得 10 万金钱
                this.choiceDetails = new char[2][];
                // The raw texts of entries 17 and 18 seed the two detail slots. refreshChoiceText
                // later replaces the selected slot with the text formatted by the billing side.
                String detail = new String(this.smsTexts[17]);
                this.choiceDetails[0] = detail.toCharArray();
                detail = new String(this.smsTexts[18]);
                this.choiceDetails[1] = detail.toCharArray();
                this.multiChoice = true;
                this.selectItem(this.currentItem);
                return;
            }
            case 2: {
                // The tier mirrors grantItemReward, which increments upgradeStage before granting.
                // At stage 0 the next purchase gives 2 levels, at stage 1 it gives 4, and from
                // stage 2 on it gives 6.
                int levels = 6;
                if(upgradeStage == 0) {
                    levels = 2;
                } else if(upgradeStage == 1) {
                    levels = 4;
                }

                // Example: at level 39 and stage 0, 39 + 2 = 41 is over 40. A confirm box with
                // action 13 then appears instead of the purchase panel. Owning noLevelLimit skips
                // this check.
                if(!noLevelLimit && Game.player.level + levels > 40) {
                    Game.menu.messageBox.style = 13;
                    Game.menu.messageBox.showChoice("\u5f53\u524d\u7b49\u7ea7\u52a0\u4e0a\u8d2d\u4e70\u7684\u7b49\u7ea7\u5c06\u4f1a\u8d85\u8fc7\u7b49\u7ea7\u4e0a\u9650\uff0c\u662f\u5426\u8d2d\u4e70\u63d0\u5347\u7b49\u7ea7\u4e0a\u9650\uff1f".toCharArray()); // the purchased levels would exceed the level cap; buy a cap increase?
                    return;
                }

                this.currentItem = 2; // selected SMS index in sms.fs
                this.selectItem(this.currentItem);
                return;
            }
            case 3: {
                this.choiceIndex = 0;
                this.currentItem = 3; // selected SMS index in sms.fs
                this.choiceTexts = new char[2][];
                // The labels follow the same test grantItemReward uses. When three more levels
                // would pass level 40, only the item or gold part is offered and no levels are
                // granted.
                if(!noLevelLimit && Game.player.level + 3 > 40) {
                    this.choiceTexts[0] = "\u539f\u5730\u590d\u6d3b,\u5e76\u8d60\u90011\u4e2a\u795e\u6c34".toCharArray(); // resurrect in place and grant one 神水
                    this.choiceTexts[1] = "\u539f\u5730\u590d\u6d3b,\u5e76\u8d60\u900110000\u91d1".toCharArray(); // resurrect in place and grant 10000 gold
                } else {
                    this.choiceTexts[0] = "\u8fde\u5347 3\u7ea7\uff0c\u5e76\u8d60\u90011\u4e2a\u795e\u6c34".toCharArray(); // level up 3 times and grant one 神水
                    this.choiceTexts[1] = "\u8fde\u5347 3\u7ea7\uff0c\u5e76\u8d60\u900110000\u91d1".toCharArray(); // level up 3 times and grant 10000 gold
                }

                this.multiChoice = true;
                this.choiceDetails = new char[2][];
                String detail = new String(this.smsTexts[13]);
                this.choiceDetails[0] = detail.toCharArray();
                // Both options share the detail text of entry 13. refreshChoiceText also maps
                // either option of kind 3 to entry 13, so the price and sender are the same for
                // both.
                this.choiceDetails[1] = this.choiceDetails[0];
                this.selectItem(this.currentItem);
                return;
            }
            // From here on the kind number is used directly as the sms entry index. Kind 13 has no
            // case, so openItem does nothing for it.
            case 4:
                this.currentItem = 4; // selected SMS index in sms.fs
                this.selectItem(this.currentItem);
                return;
            case 5:
                this.currentItem = 5; // selected SMS index in sms.fs
                this.selectItem(this.currentItem);
                return;
            case 6:
                this.currentItem = 6; // selected SMS index in sms.fs
                this.selectItem(this.currentItem);
                return;
            case 7:
                this.currentItem = 7; // selected SMS index in sms.fs
                this.selectItem(this.currentItem);
                return;
            case 8:
                this.currentItem = 8; // selected SMS index in sms.fs
                this.selectItem(this.currentItem);
                return;
            case 9:
                this.currentItem = 9; // selected SMS index in sms.fs
                this.selectItem(this.currentItem);
                return;
            case 10:
                this.currentItem = 10; // selected SMS index in sms.fs
                this.selectItem(this.currentItem);
                return;
            case 11:
                this.currentItem = 11; // selected SMS index in sms.fs
                this.selectItem(this.currentItem);
                return;
            case 12:
                this.currentItem = 12; // selected SMS index in sms.fs
                this.selectItem(this.currentItem);
                return;
            case 14:
                this.currentItem = 14; // selected SMS index in sms.fs
                this.selectItem(this.currentItem);
                return;
            case 15:
                this.currentItem = 15; // selected SMS index in sms.fs
                this.selectItem(this.currentItem);
                return;
            case 16:
                this.currentItem = 16; // selected SMS index in sms.fs
                this.selectItem(this.currentItem);
                break;
            default:
                break;
        }
    }

    /** Applies the UI/runtime gameplay effect after a successful purchase. */
    private void grantItemReward() {
        Hero hero = Game.player;
        GameScreen screen = Game.menu;
        Object unused = null;
        // Same string-table key as in openItem. The story, revive, level, gem, stone and crystal
        // rewards mark it with value 1.
        String counterKey = new String(StringTable.getInstance().getString((short)113));
        // active SMS category
        switch(this.smsKind) {
            // The story bundle gives 20000 gold, five each of items 32 and 33 applied at once
            // through Condition, and three each of skills 19 and 81 through addSkill.
            case 0: { // story unlock bundle
                Game.setCounter(counterKey, 1);
                storyUnlocked = true;
                hero.money = hero.money + 20000;
                // Each Condition is built and applied on the spot rather than handed to the player
                // to keep, so all ten items take effect inside this call.
                for(int i = 0; i < 5; ++i) {
                    new Condition(Game.getItem((short)32)).apply();
                    new Condition(Game.getItem((short)33)).apply();
                }
                hero.addSkill((short)19, 3);
                hero.addSkill((short)81, 3);
                StringBuffer text = new StringBuffer();
                text.append("\u5f00\u542f\u5168\u90e8\u5267\u60c5\uff0c\u83b7\u5f9720000\u91d1\uff0c5\u4e2a\u529b\u91cf\u7075\u77f3\uff0c5\u4e2a\u5b88\u62a4\u7075\u77f3\uff0c3\u4e2a\u771f\u5143\u4ed9\u4e39\uff0c3\u4e2a\u5f3a\u5316\u795e\u77f3,\u529b\u91cf\u7075\u77f3\u548c\u5b88\u62a4\u7075\u77f3\u5df2\u7ecf\u81ea\u52a8\u4f7f\u7528\u4e86");
                screen.messageBox.show(text.toString().toCharArray());
                return;
            }
            // choiceIndex still holds the option chosen in the panel: 0 gives 30000 gold and 1
            // gives 100000. Either way, a registered callbackHandler then receives code 200.
            case 1:
                if(this.choiceIndex == 0) {
                    hero.money = hero.money + 30000;
                    screen.messageBox.show("\u83b7\u5f9730000\u91d1".toCharArray());
                } else {
                    hero.money = hero.money + 100000;
                    screen.messageBox.show("\u83b7\u5f97100000\u91d1".toCharArray());
                }

                if(Game.menu.callbackHandler != null) {
                    Game.menu.callbackHandler.onCallback(200, 0, null);
                }

                return;
            case 2: {
                // upgradeStage is incremented before the switch. The first purchase (stage 0 to 1)
                // gives 3 stones, 2000 gold and 2 levels, the second gives 4, 3000 and 4, and
                // every later one gives 5, 5000 and 6. This matches the level check in openItem.
                ++upgradeStage;
                int stones;
                int goldBonus;
                int levels;
                switch(upgradeStage) {
                    case 1:
                        stones = 3;
                        goldBonus = 2000;
                        levels = 2;
                        break;
                    case 2:
                        stones = 4;
                        goldBonus = 3000;
                        levels = 4;
                        break;
                    default:
                        stones = 5;
                        goldBonus = 5000;
                        levels = 6;
                        break;
                }

                // advanceTurns gets the tier's level count and recalcStats runs after it, so the
                // stats reflect the new values before the gold and stones are added.
                hero.advanceTurns(levels);
                hero.recalcStats();
                hero.money += goldBonus;
                for(int i = 0; i < stones; ++i) {
                    // Each stone is drawn independently from enhanceStoneIds using randomRange
                    // with bounds 0 and 3, so repeated ids are possible across the draws.
                    int pick = Game.randomRange(0, this.enhanceStoneIds.length - 1);
                    hero.addSkill(this.enhanceStoneIds[pick], 1);
                }

                StringBuffer text;
                (text = new StringBuffer()).append("\u8fde\u5347");
                text.append(levels);
                text.append("\u7ea7,");
                text.append("\u83b7\u5f97");
                text.append(stones);
                text.append("\u4e2a\u5f3a\u5316\u77f3,");
                text.append(goldBonus);
                text.append("\u91d1");
                screen.messageBox.show(text.toString().toCharArray());
                return;
            }
            case 3: { // resurrect
                StringBuffer text = new StringBuffer();
                // This is the same level-cap test openItem used to choose the labels, so the panel
                // text and the grant agree.
                if(noLevelLimit || Game.player.level + 3 <= 40) {
                    hero.advanceTurns(3);
                    hero.recalcStats();
                    text.append("\u8fde\u53473\u7ea7,");
                }

                if(this.choiceIndex == 0) {
                    text.append("\u83b7\u5f971\u4e2a\u795e\u6c34");
                    hero.addSkill((short)127, 1);
                } else {
                    text.append("\u83b7\u5f9710000\u91d1");
                    hero.money = hero.money + 10000;
                }

                // After the reward, returnFlag is restored from savedFlag and the player starts a
                // cooldown of 80.
                hero.returnFlag = hero.savedFlag;
                Game.player.startCooldown(80);
                screen.messageBox.show(text.toString().toCharArray());
                return;
            }
            // Kinds 4, 5, 9, 10 and 14–16 only set their ownership flag, some also the counter,
            // and show no message box. The status line comes from remindResult's showCost(101)
            // after this returns.
            case 4:
                hasMoneyPack = true;
                return;
            case 5:
                hasSkillBook = true;
                return;
            case 6:
                hero.addSkill((short)127, 10);
                screen.messageBox.show("\u83b7\u5f9710\u4e2a\u795e\u6c34".toCharArray());
                return;
            case 7:
                hero.addSkill((short)81, 5);
                screen.messageBox.show("\u83b7\u5f975\u4e2a\u5f3a\u5316\u795e\u77f3".toCharArray());
                return;
            case 8:
                // Kind 8 sets GameScreen.isPaused, stops the equipped treasure's spirit drain, fills
                // its spirit, and then refills innerPower to maxInnerPower.
                GameScreen.isPaused = true;
                screen.pauseTreasureSpirit();
                screen.fillTreasureSpirit();
                screen.messageBox.show("\u7a76\u6781\u8865\u6c14\u77f3\u5df2\u8d2d\u4e70\u5e76\u4f7f\u7528");
                hero.innerPower = hero.maxInnerPower;
                return;
            case 9:
                hasRevivePack = true;
                Game.setCounter(counterKey, 1);
                return;
            case 10:
                hasLevelPack = true;
                Game.setCounter(counterKey, 1);
                return;
            case 11:
                noLevelLimit = true;
                hero.money = hero.money + 10000;
                screen.messageBox.show("\u73b0\u5728\u5df2\u7ecf\u6ca1\u6709\u7b49\u7ea7\u9650\u5236\u4e86,\u5e76\u83b7\u5f9710000\u91d1\u94b1".toCharArray());
                return;
            case 12:
                canSaveAnywhere = true;
                screen.messageBox.show("\u9664\u4e86\u7af9\u7b4f\u548cboss\u573a\u666f\u5916\u53ef\u4ee5\u968f\u65f6\u5b58\u76d8\u4e86".toCharArray());
                return;
            case 14:
                hasGemPack = true;
                Game.setCounter(counterKey, 1);
                return;
            case 15:
                hasStonePack = true;
                Game.setCounter(counterKey, 1);
                return;
            case 16:
                hasCrystalPack = true;
                Game.setCounter(counterKey, 1);
                return;
            default:
                return;
        }
    }

    /**
     * Loads the first non-null record of the purchase-state store into the static flags. It
     * remembers that record's id so saveState overwrites the record instead of adding another.
     */
    private void loadRecord() {
        Object unused = null;
        // When GameState.isLocked() is true nothing is read, recordId stays -1, and the next save
        // adds a new record.
        if(GameState.isLocked()) {
            return;
        }
        try {
            RecordStore store;
            // The store is opened with create=true, so a missing store is created. An empty store
            // leaves all flags at their defaults.
            if((store = RecordStore.openRecordStore("fishflyarpg3", true)).getNumRecords() == 0) {
                return;
            }

            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while(records.hasNextElement()) {
                int id = records.nextRecordId();
                // recordId is updated for every id the enumeration visits, before the null check.
                // If every record is null, the last id visited is kept.
                this.recordId = id;
                byte[] data;
                if((data = store.getRecord(id)) != null) {
                    readState(data);
                    break;
                }
            }

            // Any exception is swallowed. Because readState assigns in order, flags read before a
            // failure keep their new values and the later ones keep their old values.
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Handles keys while the result popup is visible.
     */
    private void handleResultKey(int key) {
        // In the result popup, -7 continues the pending cost with true and brings back the wait
        // box, and -6 gives the cost up. Other keys are ignored.
        switch(key) {
            case -7:
                Game.costs.continueCost(true);
                this.costActive = true;
                return;
            case -6:
                Game.costs.giveUpCost();
                break;
            default:
        }
    }

    /**
     * The byte layout must match saveState exactly: eight booleans, two shorts (upgradeStage and
     * Condition.savedF), then two booleans. A shorter record makes readBoolean or readShort throw
     * an IOException back to loadRecord.
     */
    private static void readState(byte[] data) throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in;
        hasMoneyPack = (in = new DataInputStream(bytes)).readBoolean();
        hasSkillBook = in.readBoolean();
        hasRevivePack = in.readBoolean();
        hasGemPack = in.readBoolean();
        hasStonePack = in.readBoolean();
        hasCrystalPack = in.readBoolean();
        storyUnlocked = in.readBoolean();
        noLevelLimit = in.readBoolean();
        upgradeStage = in.readShort();
        Condition.savedF = in.readShort();
        canSaveAnywhere = in.readBoolean();
        hasLevelPack = in.readBoolean();
        in.close();
        bytes.close();
    }

    /**
     * The first save adds a record and stores its id. Later saves overwrite that id with
     * setRecord. Any exception is swallowed, so a failed save leaves the previous record as it
     * was.
     */
    public final void saveState() {
        try {
            RecordStore store = RecordStore.openRecordStore("fishflyarpg3", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeBoolean(hasMoneyPack);
            out.writeBoolean(hasSkillBook);
            out.writeBoolean(hasRevivePack);
            out.writeBoolean(hasGemPack);
            out.writeBoolean(hasStonePack);
            out.writeBoolean(hasCrystalPack);
            out.writeBoolean(storyUnlocked);
            out.writeBoolean(noLevelLimit);
            // writeShort keeps only the low 16 bits, so upgradeStage and Condition.savedF
            // round-trip correctly only within the short range.
            out.writeShort(upgradeStage);
            out.writeShort(Condition.savedF);
            out.writeBoolean(canSaveAnywhere);
            out.writeBoolean(hasLevelPack);
            byte[] data = bytes.toByteArray();
            // A negative id means no record is known yet. That covers the initial -1, a skipped
            // load, and a store that was empty at load time.
            if(this.recordId < 0) {
                this.recordId = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(this.recordId, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Advances the per-item progress after a successful purchase send.
     */
    private void advanceProgress(int index) {
        // smsSent tracks the position within one cycle of price × count. Example: count 1 and
        // price 4 give 1, 2, 3, then 4, which wraps to 0. With overrideCount 2 the steps are 2,
        // then 4, which wraps to 0.
        this.smsSent[index] += this.overrideCount == 0 ? this.getItemCount(index) : this.overrideCount;
        if(this.smsSent[index] >= this.getItemPrice(index) * this.getItemCount(index)) {
            this.smsSent[index] = 0;
        }

        // totalSent is never wrapped. checkConnection compares it with sendLimit, and
        // saveSmsCounts persists it with the per-item values.
        this.totalSent += this.overrideCount == 0 ? this.getItemCount(index) : this.overrideCount;
    }

    /**
     * Record layout: a short holding the array length, one short per item, then a short for
     * totalSent. loadSmsCounts reads the same order back.
     */
    private void saveSmsCounts() {
        Object unused = null;
        if(GameState.isLocked()) {
            return;
        }
        try {
            RecordStore store;
            // An empty store first gets a 2-byte placeholder record. RMS numbers records from 1,
            // so setRecord(1, …) below always finds a record to overwrite.
            if((store = RecordStore.openRecordStore("smsCount", true)).getNumRecords() == 0) {
                byte[] empty = new byte[2];
                store.addRecord(empty, 0, empty.length);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(this.smsSent.length);
            int length = this.smsSent.length;

            for(int i = 0; i < length; ++i) {
                // Each counter is written as a short, so values above 32767 do not round-trip.
                out.writeShort(this.smsSent[i]);
            }

            out.writeShort(this.totalSent);
            byte[] data = bytes.toByteArray();
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * When a record exists, smsSent is replaced by an array sized from the stored length. When the
     * store is empty, smsSent keeps the zeroed array loadSmsData allocated, because loadResources
     * calls loadSmsData first.
     */
    private void loadSmsCounts() {
        try {
            RecordStore store;
            if((store = RecordStore.openRecordStore("smsCount", true)).getNumRecords() == 0) {
                return;
            }

            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            this.smsSent = new int[in.readShort()];
            int length = this.smsSent.length;

            for(int i = 0; i < length; ++i) {
                this.smsSent[i] = in.readShort();
            }

            this.totalSent = in.readShort();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Loads text, SMS, and cached UI resources for the shop menu.
     */
    public final void loadResources() {
        StringTable strings = StringTable.getInstance();
        // Rows 1–9 take string-table entries 85–93. Row 9 is then overwritten by entry 95, so
        // entry 93 is read but not kept. Row 0 is entry 94.
        this.menuItems = new char[10][];

        for(int i = 0; i < 9; ++i) {
            this.menuItems[i + 1] = strings.getString((short)(85 + i));
        }

        this.menuItems[0] = strings.getString((short)94);
        this.menuItems[9] = strings.getString((short)95);
        this.confirmText = strings.getString((short)27);
        this.backText = strings.getString((short)28);
        this.renderer = BitmapFont.getInstance();
        strings.getString((short)100);
        this.progressText = strings.getString((short)107);
        strings.getString((short)1);
        strings.getString((short)2);
        this.confirmSmsText = "\u662f\u5426\u53d1\u9001\u77ed\u4fe1".toCharArray();
        this.yesText = strings.getString((short)108);
        this.noText = strings.getString((short)109);

        try {
            // The four soft-key labels are decoded from UTF-8 byte constants in CostListener. If
            // decoding throws, the labels stay null and paintSoftKey draws nothing for them.
            this.sendLeftText = new String(CostListener.sendLeftSoftKey, "UTF-8").toCharArray();
            this.sendRightText = new String(CostListener.sendRightSoftKey, "UTF-8").toCharArray();
            this.confirmLeftText = new String(CostListener.confirmLeftSoftKey, "UTF-8").toCharArray();
            this.confirmRightText = new String(CostListener.confirmRightSoftKey, "UTF-8").toCharArray();
        } catch (Exception e) {
        }

        // Order matters here. loadSmsData allocates smsSent sized to the payload, loadSmsCounts
        // then replaces it when a saved record exists, and loadRecord fills the ownership flags
        // that confirmSelection and openItem check.
        this.loadImages();
        this.loadSmsData();
        this.loadRecord();
        this.loadSmsCounts();
    }

    /** Caches bitmap resources used by the shop panel. */
    private final void loadImages() {
        ImageBank images = ImageBank.getInstance();
        this.cornerImage = images.loadImage((short)234);
        this.headerImage = images.loadImage((short)113);
        this.tileImage = images.loadImage((short)52);
        this.cursorImage = images.loadImage((short)59);
    }

    private final void loadSmsData() {
        try {
            Object unused = null;
            // The resource is unpacked by GraphicsUtil before parsing. The header is two shorts:
            // the entry count, then the send limit.
            byte[] data = GraphicsUtil.unpack(GraphicsUtil.readResource("/sms.fs"));
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            this.recordCount = in.readShort();
            this.sendLimit = in.readShort();
            // Each entry carries one or two senders, so twice the entry count is enough room for
            // all of them before the arrays are trimmed.
            int capacity = this.recordCount << 1;
            this.smsTexts = new char[this.recordCount][];
            this.smsFlags = new int[this.recordCount];
            char[][] addresses = new char[capacity][];
            char[][] codes = new char[capacity][];
            int[] prices = new int[capacity];
            int[] counts = new int[capacity];
            int senderCount = 0;

            for(int entry = 0; entry < this.recordCount; ++entry) {
                this.smsTexts[entry] = in.readUTF().toCharArray();
                addresses[senderCount] = in.readUTF().toCharArray();
                codes[senderCount] = in.readUTF().toCharArray();
                prices[senderCount] = in.readShort();
                counts[senderCount] = in.readShort();
                // The low 16 bits of smsFlags hold the index of the entry's first sender, and bit
                // 16 (65536) marks that a second sender follows at the next index. Example: entry
                // 0 with one sender and entry 1 with two give flags 0 and 1|65536, with senders at
                // indices 0, 1 and 2.
                this.smsFlags[entry] = senderCount;
                ++senderCount;
                // an optional second sender follows when the flag is set
                if(in.readBoolean()) {
                    addresses[senderCount] = in.readUTF().toCharArray();
                    codes[senderCount] = in.readUTF().toCharArray();
                    prices[senderCount] = in.readShort();
                    counts[senderCount] = in.readShort();
                    this.smsFlags[entry] |= 65536;
                    ++senderCount;
                }
            }

            // smsSent gets one zeroed counter per entry. The sender arrays are copied down to
            // senderCount, so they are indexed by sender, not by entry.
            this.smsSent = new int[this.recordCount];
            this.smsAddresses = new char[senderCount][];
            System.arraycopy(addresses, 0, this.smsAddresses, 0, senderCount);
            this.smsCodes = new char[senderCount][];
            System.arraycopy(codes, 0, this.smsCodes, 0, senderCount);
            this.smsPrices = new int[senderCount];
            System.arraycopy(prices, 0, this.smsPrices, 0, senderCount);
            this.smsCounts = new int[senderCount];
            System.arraycopy(counts, 0, this.smsCounts, 0, senderCount);
        } catch (Exception e) {
        }
    }

    public final void show() {
        // The selection goes back to the top row on every show.
        this.shown = true;
        this.selectedIndex = 0;
    }

    /**
     * Layers are drawn in a fixed order, each later one on top: the menu (plus the game-menu
     * overlay when it is open), the result popup, the detail or status panel, the reminder, and
     * last the wait box.
     */
    public final void paint(Graphics g) {
        if(this.shown) {
            this.paintMenu(g);
            if(Game.menu.menuOpen) {
                Game.menu.paintMenuOverlay(g);
            }
        }

        if(this.resultVisible) {
            this.paintResult(g);
        }

        if(this.choosing || this.showingCost) {
            this.paintChoices(g);
        }

        if(this.remindVisible) {
            this.paintRemind(g);
        }

        if(this.costActive) {
            this.paintWait(g);
        }
    }

    /** Draws the SMS-buy menu list. */
    private final void paintMenu(Graphics g) {
        // All coordinates assume a 240×320 screen, the same size the clip is reset to below.
        g.setColor(0);
        g.drawRect(33, 22, 176, 278);
        g.drawRect(34, 23, 174, 276);
        g.setColor(16375634);
        g.drawRect(35, 24, 172, 274);
        g.setColor(8394752);
        g.fillRect(36, 25, 171, 273);
        g.setColor(0);
        g.fillRect(42, 29, 158, this.headerImage.getHeight());
        g.drawImage(this.headerImage, 42, 29, 0);
        // The clip keeps the four background tiles inside the 160×209 list area. It is then reset
        // to the full screen before the footer is drawn.
        g.setClip(42, 55, 160, 209);
        g.drawImage(this.tileImage, 42, 55, 0);
        g.drawImage(this.tileImage, 42, 55 + this.tileImage.getHeight(), 0);
        g.drawImage(this.tileImage, 42 + this.tileImage.getWidth(), 55, 0);
        g.drawImage(this.tileImage, 42 + this.tileImage.getWidth(), 55 + this.tileImage.getHeight(), 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(42, 266, 158, this.headerImage.getHeight());
        // The header image is drawn a second time at y 266 through drawImageRegion with transform
        // code 1.
        GraphicsUtil.drawImageRegion(g, this.headerImage, 0, 0, this.headerImage.getWidth(), this.headerImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, 42, 266, 0);
        this.paintCorners(g, 33, 22, 176, 278);
        this.paintButtonBar(g, 33, 22, 176, 278, this.confirmText, this.backText);
        int y = 60;

        // Ten rows are spaced 21 pixels apart starting at y 60. The selected row gets a 14-pixel
        // bar whose colour comes from highlightPhase, plus the cursor image.
        for(int row = 0; row < 10; ++row) {
            if(row == this.selectedIndex) {
                int color = 0;
                switch(this.highlightPhase) {
                    case 0:
                        color = 3114459;
                        break;
                    case 1:
                        color = 14149625;
                        break;
                    case 2:
                        color = 3114459;
                        break;
                    case 3:
                        color = 1511950;
                        break;
                    case 4:
                        color = 4231;
                        break;
                    case 5:
                        color = 17061;
                        break;
                    default:
                        break;
                }

                g.setColor(color);
                g.fillRect(37, y - 1, 169, 14);
                g.setColor(16777215);
            } else {
                g.setColor(16374580);
            }

            this.renderer.drawCharsCentered(g, this.menuItems[row], 120, y);
            if(row == this.selectedIndex) {
                g.drawImage(this.cursorImage, 159, y + 8, 0);
            }

            y += 21;
        }

        // The phase advances once per paint and wraps from 5 back to 0, so the highlight colour
        // cycles every six frames.
        this.highlightPhase++;
        if(this.highlightPhase >= 6) {
            this.highlightPhase = 0;
        }
    }

    /**
     * One corner image is drawn at all four corners, inset 2 pixels. The top-right, bottom-right
     * and bottom-left copies use drawImageRegion transform codes 2, 7 and 1.
     */
    private final void paintCorners(Graphics g, int x, int y, int width, int height) {
        g.drawImage(this.cornerImage, x + 2, y + 2, 0);
        GraphicsUtil.drawImageRegion(g, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), Sprite.TRANS_MIRROR, x + width - this.cornerImage.getWidth() - 2, y + 2, 0);
        GraphicsUtil.drawImageRegion(g, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), Sprite.TRANS_MIRROR_ROT90, x + width - this.cornerImage.getWidth() - 2, y + height - this.cornerImage.getHeight() - 2, 0);
        GraphicsUtil.drawImageRegion(g, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, x + 2, y + height - this.cornerImage.getHeight() - 2, 0);
    }

    private final void paintButtonBar(Graphics g, int x, int y, int width, int height, char[] leftLabel, char[] rightLabel) {
        g.setColor(16777215);
        // Both soft keys sit 30 pixels above the frame's bottom edge. The right key is placed so
        // its 37-pixel width ends 6 pixels from the right edge.
        int keyY = y + height - 30;
        this.paintSoftKey(g, leftLabel, x + 6, keyY);
        this.paintSoftKey(g, rightLabel, x + width - 6 - 37, keyY);
    }

    private final void paintSoftKey(Graphics g, char[] label, int x, int y) {
        if(label == null) {
            return;
        } else {
            g.setColor(16641679);
            g.drawRect(x, y, 37, 19);
            g.setColor(0);
            g.drawRect(x + 1, y + 1, 35, 17);
            g.setColor(15113249);
            g.fillRect(x + 2, y + 2, 34, 16);
            int labelWidth = this.renderer.measureChars(label);
            // The label is centred within the 37-pixel key. Example: a 21-pixel label starts at x
            // + ((37 − 21) >> 1) = x + 8.
            this.renderer.drawCharsShadowed(g, label, x + (37 - labelWidth >> 1), y + 5, 16379310, 0);
        }
    }

    private final void paintBanner(Graphics g, int top, int height) {
        Object unused = null;
        // Nothing is drawn while GameState.isSuspended() is true. Otherwise a full-width band is
        // drawn: a trim at the top, a body fill, and a mirrored trim from top + height − 9 that
        // overdraws the lower rows of the fill.
        if(!GameState.isSuspended()) {
            int y = top;
            g.setColor(0);
            g.fillRect(0, top, 240, 2);
            y += 2;
            g.setColor(16310097);
            g.drawLine(0, y, 240, y);
            g.setColor(8394752);
            ++y;
            g.fillRect(0, y, 240, 5);
            g.setColor(0);
            y += 5;
            g.drawLine(0, y, 240, y);
            g.setColor(9064193);
            ++y;
            g.drawLine(0, y, 240, y);
            ++y;
            g.setColor(14600081);
            g.fillRect(0, y, 240, height - 10);
            int bottom = top + height - 9;
            g.setColor(9064193);
            g.drawLine(0, bottom, 240, bottom);
            ++bottom;
            g.setColor(0);
            g.drawLine(0, bottom, 240, bottom);
            ++bottom;
            g.setColor(8394752);
            g.fillRect(0, bottom, 240, 5);
            bottom += 5;
            g.setColor(16310097);
            g.drawLine(0, bottom, 240, bottom);
            g.setColor(0);
            ++bottom;
            g.fillRect(0, bottom, 240, 2);
            this.paintCorners(g, -2, top, 244, height + 1);
        }
    }

    private final void paintChoices(Graphics g) {
        // The detail and status panel uses a 247-pixel band starting at y 37. The same band
        // position is passed to paintButtonBar below.
        this.paintBanner(g, 37, 247);
        if(this.showingCost) {
            g.setColor(6970711);
            // Each scroll step lifts the text by one font height. Example: with a 12-pixel font,
            // scrollOffset 2 starts the text at 57 − 24 = 33, while the clip stays at 57.
            this.renderer.drawScrollableText(g, this.costText, 10, 57, 192, 57 - this.scrollOffset * BitmapFont.font.getHeight(), 220, 6970711, 16777215, true);
            this.paintSoftKey(g, this.confirmText, 102, 254);
        } else {
            if(this.multiChoice) {
                // In two-option mode the top text is never scrolled, because scrollOffset drives
                // the details area instead.
                this.renderer.drawScrollableText(g, this.currentText, 15, 57, 192, 57, 220, 6970711, 16777215, true);
            } else {
                this.renderer.drawScrollableText(g, this.currentText, 15, 57, 192, 57 - this.scrollOffset * BitmapFont.font.getHeight(), 220, 6970711, 16777215, true);
            }

            if(this.multiChoice) {
                int y = 110;
                int count = this.choiceTexts.length;

                for(int row = 0; row < count; ++row) {
                    int textWidth = this.renderer.measureChars(this.choiceTexts[row]);
                    if(row == this.choiceIndex) {
                        g.setColor(11762916);
                        g.fillRect(40, y - 1, 160, 14);
                        g.setColor(7594741);
                    } else {
                        g.setColor(4208709);
                    }

                    // Each option label is centred on the 240-pixel width, and rows are 16 pixels
                    // apart from y 110.
                    this.renderer.drawCharsShadowed(g, this.choiceTexts[row], 240 - textWidth >> 1, y, 6970711, 16777215);
                    y += 16;
                }

                g.setColor(15384409);
                // The details box is panelHeight pixels tall starting at y 142. Its text is
                // scrolled by scrollOffset, which handleChoiceNav moves rowStep rows at a time.
                g.fillRect(2, 142, 236, this.panelHeight);
                this.renderer.drawScrollableText(g, this.choiceDetails[this.choiceIndex], 10, 147, this.panelHeight - 10, 147 - this.scrollOffset * BitmapFont.font.getHeight(), 220, 6970711, 16777215, false);
            }

            // The send-confirmation overlay is drawn last, so it sits on top of the panel and its
            // soft keys.
            this.paintButtonBar(g, 0, 37, 240, 247, this.sendLeftText, this.sendRightText);
            if(this.sendConfirmShown) {
                this.paintSendConfirm(g);
            }
        }
    }

    private final void paintResult(Graphics g) {
        g.setColor(0);
        g.drawRect(0, 37, 240, 240);
        g.setColor(4100866);
        g.drawRect(1, 38, 238, 238);
        g.drawRect(2, 39, 236, 236);
        g.setColor(2370090);
        g.fillRect(3, 40, 234, 234);
        g.setColor(9554832);
        BitmapFont.drawWrappedLinesSized(g, this.resultText, 5, 42, 230);
        this.paintButtonBar(g, 0, 37, 240, 240, this.confirmLeftText, this.confirmRightText);
    }

    /** Draws the reminder popup shown after a send. */
    private final void paintRemind(Graphics g) {
        Object unused = null;
        // Nothing is drawn while GameState.isLocked() is true. The reminder otherwise reuses the
        // send soft-key labels.
        if(!GameState.isLocked()) {
            this.paintBanner(g, 50, 200);
            this.renderer.drawScrollableText(g, this.remindText, 10, 70, 145, 70 - this.scrollOffset * BitmapFont.font.getHeight(), 220, 6970711, 16777215, true);
            this.paintButtonBar(g, 0, 50, 240, 200, this.sendLeftText, this.sendRightText);
        }
    }

    /** Draws the wait popup shown while an SMS send is in progress. */
    private final void paintWait(Graphics g) {
        if(this.costActive) {
            g.setColor(16777215);
            g.fillRect(68, 158, 104, 15);
            g.setColor(3943975);
            g.fillRect(70, 160, 100, 11);
            g.setColor(16777215);
            // The length passed is the text length minus 3 plus animFrame, so 0 to 2 of the last
            // three characters are shown and one more appears each frame. progressText must be at
            // least three characters long.
            this.renderer.drawCharsCenteredWrapped(g, this.progressText, 0, this.progressText.length - 3 + this.animFrame, 120, 160);
            ++this.animFrame;
            if(this.animFrame >= 3) {
                this.animFrame = 0;
            }
        }
    }

    // region key handling
    /**
     * Routes a key press to the active popup.
     */
    public final void handleKey(int key) {
        // Nothing responds while the wait box is up. Otherwise the first visible flag in this
        // order takes the key: reminder, status, choice panel, result, menu.
        if(!this.costActive) {
            if(this.remindVisible) {
                this.handleRemindKey(key);
            } else if(this.showingCost) {
                this.handleStatusKey(key);
            } else if(this.choosing) {
                this.handleChoiceKey(key);
            } else if(this.resultVisible) {
                this.handleResultKey(key);
            } else if(this.shown) {
                this.handleMenuKey(key);
            }
        }
    }

    /**
     * Handles keys while the reminder popup is shown.
     */
    private final void handleRemindKey(int key) {
        // In the reminder, -7 continues the cost with false and -6 continues with true and brings
        // back the wait box. Keys -2/56 and -1/50 scroll the text.
        switch(key) {
            case -7:
                Game.costs.continueCost(false);
                break;
            case -6:
                Game.costs.continueCost(true);
                this.costActive = true;
                break;
            case -2:
            case 56:
                // This class resets pageCount to 0 whenever new text is shown, and while it is 0
                // scroll keys are ignored. The offset then stays between 0 and pageCount − 1.
                if(this.renderer.pageCount != 0 && this.scrollOffset < this.renderer.pageCount - 1) {
                    ++this.scrollOffset;
                }
                break;
            case -1:
            case 50:
                if(this.renderer.pageCount != 0 && this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
                break;
            default:
                break;
        }
    }

    private final void handleMenuKey(int key) {
        // An open message box takes keys first, then an open game menu. Only when neither is
        // showing does the shop list react.
        if(Game.menu.messageBox.isActive()) {
            Game.menu.messageBox.onKey(key);
        } else if(Game.menu.menuOpen) {
            Game.menu.handleOverlayKey(key);
        } else {
            switch(key) {
                case -7:
                    this.shown = false;
                    break;
                case -6:
                case -5:
                case 53:
                    this.confirmSelection();
                    break;
                case -2:
                case 56:
                    // Selection wraps around the ten rows: down from row 9 goes to 0, and up from
                    // row 0 goes to 9.
                    if(this.selectedIndex < 9) {
                        ++this.selectedIndex;
                    } else {
                        this.selectedIndex = 0;
                    }
                    break;
                case -1:
                case 50:
                    if(this.selectedIndex > 0) {
                        --this.selectedIndex;
                    } else {
                        this.selectedIndex = 9;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private final void confirmSelection() {
        // Rows 0, 7 and 9 are handled here and never reach openItem. Rows 3, 4 and 8 are refused
        // with a message once their flag is owned. Every other row is mapped through menuActions.
        switch(this.selectedIndex) {
            case 0:
                openSkillMenu();
                this.shown = false;
                return;
            case 3:
                if(hasMoneyPack) {
                    Game.menu.messageBox.show("\u5df2\u7ecf\u8d2d\u4e70\u4e86");
                    return;
                }
                break;
            case 4:
                if(hasSkillBook) {
                    Game.menu.messageBox.show("\u5df2\u7ecf\u8d2d\u4e70\u4e86");
                    return;
                }
                break;
            case 7:
                Game.menu.openTreasureMenu();
                return;
            case 8:
                if(noLevelLimit) {
                    Game.menu.messageBox.show("\u5df2\u7ecf\u8d2d\u4e70\u4e86");
                    return;
                }
                break;
            case 9:
                // Row 9 pushes ScreenView(1, -1), sets returnToMap on the game screen, and closes
                // the shop.
                Engine.push(new ScreenView(1, -1));
                Game.menu.returnToMap = true;
                this.shown = false;
                return;
            default:
                break;
        }

        // Example: row 5 maps to menuActions[5] = 6, so openItem(6) selects sms entry 6.
        this.openItem(this.menuActions[this.selectedIndex]);
    }

    public static void openSkillMenu() {
        GameScreen screen;
        (screen = Game.menu).listIsShop = true;
        short[] items = new short[20];
        int count = 0;

        // Up to three 21s and three 30s are listed, fewer as Condition.count21 and count30 grow.
        // Example: count21 = 1, count30 = 3 and hasBasicItem false give 2 + 0 + 3 + 1 + 4 + 4 = 14
        // ids.
        for(int i = Condition.count21; i < 3; ++i) {
            items[count] = 21;
            ++count;
        }

        for(int i = Condition.count30; i < 3; ++i) {
            items[count] = 30;
            ++count;
        }

        items[count] = 125;
        ++count;
        items[count] = 32;
        ++count;
        items[count] = 33;
        ++count;
        if(!Condition.hasBasicItem) {
            items[count] = 115;
            ++count;
        }

        items[count] = 34;
        ++count;
        items[count] = 35;
        ++count;
        items[count] = 36;
        ++count;
        items[count] = 38;
        ++count;
        items[count] = 17;
        ++count;
        items[count] = 18;
        ++count;
        items[count] = 19;
        ++count;
        items[count] = 20;
        ++count;
        // The 20-slot buffer is copied into an array of exactly count ids before it is passed to
        // showItems.
        short[] trimmed = new short[count];
        System.arraycopy(items, 0, trimmed, 0, count);
        screen.showItems(trimmed);
    }

    /** Handles input while the purchase status message is visible. */
    private final void handleStatusKey(int key) {
        // Keys -6, -5 and 53 close the status message. The popup is notified with 0 and then
        // cleared, so closing again never reports twice.
        switch(key) {
            case -6:
            case -5:
            case 53:
                this.showingCost = false;
                if(this.popup != null) {
                    this.popup.onCallback(0, 0, null);
                    this.popup = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The page count and scroll offset are reset so the new text starts at its top and scroll keys
     * wait for fresh pagination.
     */
    private final void showCost(char[] text) {
        this.costText = text;
        this.showingCost = true;
        this.renderer.pageCount = 0;
        this.scrollOffset = 0;
    }

    /**
     * Handles navigation and confirmation inside the choice panel.
     */
    private final void handleChoiceKey(int key) {
        Object unused = null;
        if(GameState.isSuspended()) {
            return;
        }
        if(this.costActive) {
            return;
        }
        // While the send-confirmation overlay is up, only -7 (dismiss) and -6 (send through
        // commitChoice) act. Every other key is swallowed.
        if(this.sendConfirmShown) {
            switch(key) {
                case -7:
                    this.sendConfirmShown = false;
                    return;
                case -6:
                    this.commitChoice();
                    this.sendConfirmShown = false;
                    return;
                default:
                    return;
            }
        }

        // In two-option mode, navigation keys go to handleChoiceNav first. That makes -2/56 change
        // the option there instead of scrolling below.
        if(this.multiChoice && this.handleChoiceNav(key)) {
            return;
        }

        switch(key) {
            // Cancelling clears the option state and reports 0 to any waiting popup, once. For
            // kind 3, Game.menu.showText is then called with a fixed text.
            case -7:
                this.choosing = false;
                this.multiChoice = false;
                this.choiceTexts = null;
                this.choiceIndex = 0;
                if(this.popup != null) {
                    this.popup.onCallback(0, 0, null);
                    this.popup = null;
                }

                if(this.smsKind == 3) {
                    Game.menu.showText("\u4e00\u4ee3\u82f1\u6770|\u9b42\u98de\u4e5d\u5929|\u82f1\u5bb9\u72b9\u5728|\u97ec\u97ec\u4e0d\u5f52\uff01|\u6768\u5c0f\u98ce\u6218\u6b7b\u4e8e\u4fee\u4ed9\u754c\u7684\u8fd9\u573a\u5f02\u53d8\u4e4b\u4e2d\uff01|\u6b63\u53ef\u8c13\uff1a\u5929\u5730\u82f1\u96c4\uff01|\u751f\u4e8e\u5927\u5730\uff0c\u6b7b\u540e\u878d\u4e8e\u65e0\u57a0\u82cd\u7a79\uff01");
                }
                break;
            case -6:
                // -6 opens the send-confirmation overlay and resets paging. The actual charge
                // starts only when -6 is pressed again in that overlay.
                this.sendConfirmShown = true;
                this.renderer.pageCount = 0;
                this.scrollOffset = 0;
                break;
            case -2:
            case 56:
                if(this.renderer.pageCount != 0 && this.scrollOffset < this.renderer.pageCount - 1) {
                    ++this.scrollOffset;
                }
                break;
            case -1:
            case 50:
                if(this.renderer.pageCount != 0 && this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
                break;
            default:
                break;
        }
    }

    private final void paintSendConfirm(Graphics g) {
        int textWidth = this.renderer.measureChars(this.confirmSmsText);
        this.paintBanner(g, 135, 50);
        g.setColor(0);
        this.renderer.drawCharsAt(g, this.confirmSmsText, 240 - textWidth >> 1, 148);
        this.renderer.drawCharsAt(g, this.yesText, 3, 160);
        this.renderer.drawCharsAt(g, this.noText, 213, 160);
    }

    private final void commitChoice() {
        // active SMS category
        switch(this.smsKind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
                this.startCost();
                break;
            default:
                break;
        }
    }

    private final boolean handleChoiceNav(int key) {
        Object unused = null;
        // Returns false while locked, so every key falls through to the plain handling in
        // handleChoiceKey.
        if(GameState.isLocked()) {
            return false;
        }
        switch(key) {
            case -4:
            case 54:
                if(this.renderer.pageCount != 0 && this.scrollOffset < this.renderer.pageCount - 1) {
                    // Left/right page the details by rowStep rows. Example: panelHeight 110 with a
                    // 12-pixel font gives rowStep (110 − 10) / 12 = 8.
                    this.scrollOffset += this.rowStep;
                }

                return true;
            case -3:
            case 52:
                // Paging back stops at 0 rather than going negative when fewer than rowStep rows
                // remain above.
                if(this.renderer.pageCount != 0 && this.scrollOffset - this.rowStep >= 0) {
                    this.scrollOffset -= this.rowStep;
                } else if(this.renderer.pageCount != 0) {
                    this.scrollOffset = 0;
                }

                return true;
            case -2:
            case 56:
                // Changing option resets paging and calls refreshChoiceText, which also repoints
                // currentItem to the entry that will be charged.
                if(this.choiceIndex < this.choiceTexts.length - 1) {
                    ++this.choiceIndex;
                    this.renderer.pageCount = 0;
                    this.scrollOffset = 0;
                    this.refreshChoiceText();
                }

                return true;
            case -1:
            case 50:
                if(this.choiceIndex > 0) {
                    --this.choiceIndex;
                    this.renderer.pageCount = 0;
                    this.scrollOffset = 0;
                    this.refreshChoiceText();
                }

                return true;
            default:
                return false;
        }
    }

    private final void refreshChoiceText() {
        // Maps the option to its sms entry: for kind 1, option 0 gives 17 and option 1 gives 18;
        // kind 3 gives 13 for both. Other kinds return without changing anything.
        if(this.smsKind == 1 && this.choiceIndex == 0) {
            this.currentItem = 17;
        } else if(this.smsKind == 1 && this.choiceIndex == 1) {
            this.currentItem = 18;
        } else {
            if(this.smsKind != 3) {
                return;
            }

            this.currentItem = 13;
        }

        this.choiceDetails[this.choiceIndex] = new String(this.smsTexts[this.currentItem]).toCharArray();
        StringBuffer text = new StringBuffer().append(this.choiceDetails[this.choiceIndex]);
        // The billing side is given the raw text, the entry index, the cycle total (count ×
        // price), the progress so far and the sender's count. The slot is then overwritten from
        // smsContent.
        Game.costs.flashSmsData(text, this.currentItem, this.getItemCount(this.currentItem) * this.getItemPrice(this.currentItem), this.smsSent[this.currentItem], this.smsCounts[this.currentItem]);
        this.choiceDetails[this.choiceIndex] = this.smsContent.toCharArray();
    }

    /** Starts the final carrier-side cost flow for the selected purchase. */
    private final void startCost() {
        // Shows the wait box, then passes a per-send count and the number of sends left to
        // Game.costs.cost. Example: count 1, price 4, smsSent 1 and baseIndex 0 give remaining 3
        // and sendCount 3.
        this.costActive = true;
        this.animFrame = 0;
        int count = this.getItemCount(this.currentItem);
        if(this.overrideCount != 0) {
            count = this.overrideCount;
        }

        // The total always uses the sender's own count, even when overrideCount changes the
        // per-send step.
        int total = this.getItemCount(this.currentItem) * this.getItemPrice(this.currentItem);
        int remaining = total - this.smsSent[this.currentItem];
        int sendCount = remaining / count + this.baseIndex;
        Game.costs.cost(count, sendCount, this.currentItem, this.totalSent, this.sendLimit, this.getSmsCode(this.currentItem), new String(this.getSmsAddress(this.currentItem)));
    }

    private void resetAndApply() {
        // checkConnection runs first and may clear Game.player before grantItemReward reads it.
        this.checkConnection();
        this.grantItemReward();
    }

    /**
     * Clears the player when the purchase came without a connection or with
     * dialog state -1 while the send limit has not been reached.
     */
    private void checkConnection() {
        // Both branches apply only when sendLimit is 0 or totalSent is below it. Example: with
        // sendLimit 5 and totalSent 5 neither branch runs; with totalSent 4 either one can.
        if(Game.costs.getConnection() == null && (this.sendLimit == 0 || this.sendLimit != 0 && this.totalSent < this.sendLimit)) {
            Game.player = null;
            return;
        } else if(this.dialogState == -1 && (this.sendLimit == 0 || this.sendLimit != 0 && this.totalSent < this.sendLimit)) {
            Game.player = null;
            return;
        }
    }

    /** Selects one shop item and prepares the details popup. */
    private void selectItem(int index) {
        // In two-option mode currentText stays the raw top text, and refreshChoiceText then moves
        // currentItem to the option's entry. In single mode the formatted text from smsContent is
        // shown.
        this.currentItem = index;
        if(!this.multiChoice) {
            StringBuffer text = new StringBuffer().append(this.smsTexts[index]);
            Game.costs.flashSmsData(text, index, this.getItemCount(index) * this.getItemPrice(index), this.smsSent[index], this.smsCounts[index]);
            this.currentText = this.smsContent.toCharArray();
        } else {
            this.currentText = this.smsTexts[index];
            this.refreshChoiceText();
        }

        // The panel becomes visible with paging reset, so handleKey routes to handleChoiceKey from
        // now on.
        this.choosing = true;
        this.renderer.pageCount = 0;
        this.scrollOffset = 0;
    }

    private int getItemCount(int index) {
        Object unused = null;
        // Returns 0 while GameState.isSuspended() is true. Every product of count × price computed
        // from it is then 0 as well.
        if(GameState.isSuspended()) {
            return 0;
        } else {
            // Masking with 0xffff drops the bit-16 marker, so these getters always resolve to the
            // entry's first sender.
            int sender = this.smsFlags[index] & 0xffff;
            return this.smsCounts[sender];
        }
    }

    private int getItemPrice(int index) {
        int sender = this.smsFlags[index] & 0xffff;
        return this.smsPrices[sender];
    }

    /** Returns the destination address string for the requested purchase item. */
    private String getSmsAddress(int index) {
        int sender = this.smsFlags[index] & 0xffff;
        // The sender address is prefixed with the sms URL scheme used for messaging connections.
        return new StringBuffer("sms://").append(this.smsAddresses[sender]).toString();
    }

    /** Returns the SMS command/code string for the requested purchase item. */
    private String getSmsCode(int index) {
        int sender = this.smsFlags[index] & 0xffff;
        return new String(this.smsCodes[sender]);
    }

    /** Closes the wait and detail popups and shows a status message. */
    private void resetDialog() {
        // Both the wait box and the panel are closed and string-table entry 102 is shown as the
        // status text.
        this.costActive = false;
        this.choosing = false;
        this.showCost(StringTable.getInstance().getString((short)102));
    }
    // endregion

    // region CostListener callbacks
    public final boolean isActive() {
        // The wait box alone does not count as active. Only the menu, the panel, the status, the
        // reminder or the result do.
        return this.shown || this.choosing || this.showingCost || this.remindVisible || this.resultVisible;
    }

    public final void remindProcess(int type, int sent, int total) {
        // The counters are advanced and saved before the reminder text is formatted, so the
        // reminder shows the progress including this send.
        this.advanceProgress(this.currentItem);
        this.saveSmsCounts();
        StringBuffer text = new StringBuffer().append(this.smsTexts[this.currentItem]);
        Game.costs.flashSmsData(text, this.currentItem, this.getItemCount(this.currentItem) * this.getItemPrice(this.currentItem), this.smsSent[this.currentItem], this.smsCounts[this.currentItem]);
        this.remindText = this.smsContent.toCharArray();
        this.costActive = false;
        this.choosing = false;
        this.resultVisible = false;
        this.remindVisible = true;
        this.renderer.pageCount = 0;
        this.scrollOffset = 0;
    }

    public final void remindResult(int result, String message) {
        Object unused = null;
        if(GameState.isLocked()) {
            return;
        }
        // Result 0 grants the reward and shows entry 101. Codes 1, 2 and 4 branch on the item.
        // Code 3 shows the given message in the result popup. Any other code is ignored.
        switch(result) {
            case 0:
                this.costActive = false;
                this.remindVisible = false;
                this.choosing = false;
                this.resultVisible = false;
                // The reward is applied before saveState, so newly set flags and upgradeStage are
                // written in the same save.
                this.resetAndApply();
                this.saveState();
                this.saveSmsCounts();
                this.showCost(StringTable.getInstance().getString((short)101));
                return;
            case 1:
            case 2:
            case 4:
                if(this.smsKind == 3) {
                    this.costActive = false;
                    this.remindVisible = false;
                    this.choosing = false;
                    this.resultVisible = false;
                    // An unpaid revive ends the game: the screen stack is cleared, the game is
                    // reset and unpaused, and the title screen starts again.
                    Engine.clearStack();
                    Game.menu.dropGame();
                    Game.script = null;
                    Game.menu.paused = false;
                    TownScene newGame;
                    (newGame = new TownScene()).startGame();
                    FrameCounter.register(newGame);
                    return;
                }
                // For the story kind no status message is shown. Any waiting popup is told 0 and
                // the dialogs simply close.
                if(this.smsKind == 0) {
                    this.costActive = false;
                    this.remindVisible = false;
                    this.choosing = false;
                    this.resultVisible = false;
                    if(this.popup != null) {
                        this.popup.onCallback(0, 0, null);
                    }
                    return;
                }
                this.costActive = false;
                this.remindVisible = false;
                this.choosing = false;
                this.resultVisible = false;
                // Every other kind under codes 1, 2 and 4 closes the popups and shows status entry
                // 102.
                this.resetDialog();
                return;
            case 3:
                this.costActive = false;
                this.remindVisible = false;
                this.choosing = false;
                this.resultVisible = true;
                // The message becomes the result text, and paging is reset so it is drawn from the
                // top.
                this.resultText = message.toCharArray();
                this.renderer.pageCount = 0;
                this.scrollOffset = 0;
                return;
            default:
                return;
        }
    }
    // endregion

    // region external configuration hooks
    public final void changeSmsData(int baseIndex, String smsContent, int overrideCount) {
        // The three values persist until the next call. baseIndex and overrideCount affect every
        // later startCost and advanceProgress, and smsContent is read back as formatted text after
        // each flashSmsData call.
        this.baseIndex = baseIndex;
        this.smsContent = smsContent;
        this.overrideCount = overrideCount;
    }
    // endregion
}
