/*
 * Runs the game's compiled event scripts and also serves as the start-up logo canvas. A script
 * instance loads its bytes, reads a leading command count, and in step() executes length-prefixed
 * commands one after another until one of them pauses. A command that needs the player, an actor
 * or a screen to finish registers this instance as Game.menu.callbackHandler and pauses; the reply
 * later arrives at onCallback, which dispatches on the opcode still stored from that command and
 * usually resumes. A sub-script started by opcode 27 runs in place of its parent until it ends.
 * The constructor taking a MIDlet instead decrypts a bundled resource into strings and a logo
 * image, shows the logo for a fixed time on its own thread, then raises the static activeLevel and
 * restarts the midlet.
 */
package unnamed;

import com.fs.arpg.GameMidlet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {

	/**
	 * Shared by every instance and created lazily by ensureArchive; loadScriptFile reads every
	 * script except ts1.dat from it.
	 */
	public static PackArchive archive = null;

	/**
	 * Opcode of the command executed last. When a command pauses the script, onCallback switches
	 * on this value to route the reply, so an instance can wait on only one command at a time.
	 */
	public int opcode;
	/**
	 * True while the script waits for a callback; step stops after the command that set it and
	 * does not run commands again until resume clears it.
	 */
	public boolean waiting;
	/**
	 * Index of the current command, not a byte offset; step advances it by one after each command,
	 * and skipTo moves it by whole commands.
	 */
	public int pc;
	/**
	 * Number of commands in the script, read from its first short; pc reaching it means the script
	 * has ended.
	 */
	public int codeEnd;
	public String scriptName;
	public byte[] scriptBytes;
	public ScriptReader reader;
	/**
	 * Nested script started by opcode 27; while it exists, isIdle, resume and step act on it
	 * before this script.
	 */
	public GameState subScript;

	/**
	 * counter, limit, cost, phase and flag are scratch values that different commands reuse with
	 * different meanings: counter holds the image id in showImage, the packed item id and amount
	 * in giveItem and the arrival count in playActorAnimations, and phase is the step of the
	 * treasure and equipment dialogs.
	 */
	public int counter;
	public int limit;
	public int cost;
	public int phase;
	public boolean flag;
	/**
	 * Name of the game counter that showChoice resets to 0 and onChoiceMade later sets to the
	 * chosen index.
	 */
	public String pendingLabel;
	/**
	 * Counts spawnChest calls across all instances, so chests without a name get distinct default
	 * names.
	 */
	private static int chestCount;

	/**
	 * Twenty decimal strings built from the decrypted resource in loadAssets; paint passes one per
	 * frame through decodeName, and the checkGuard methods hash entries 5, 11 and 12.
	 */
	private static String[] strings = new String[20];
	/**
	 * Filled from the /_bb resource by the static block, replaced by its decrypted form in
	 * loadAssets, and released once the logo image is built.
	 */
	private static byte[] blob = new byte[5185];
	/**
	 * Index of the entry of strings that paint decodes next; it stops at 20.
	 */
	private int logoIndex = 0;
	private int frameInterval;
	/**
	 * Total logo time in milliseconds; at 64 ms per frame, 2048 gives 32 frames.
	 */
	private long frameLimit;
	/**
	 * Milliseconds the logo loop has counted; it grows by frameInterval for every shown frame,
	 * even one that took longer, and the checkGuard methods subtract it.
	 */
	private static long elapsedTicks;
	private static MIDlet midlet;
	private Image logoImage;
	/**
	 * First byte decryptData requires in its input; any other value is rejected.
	 */
	private byte headerTag = 2;
	/**
	 * RC4 state table and its two indices, set by initRc4 and advanced by rc4Transform so that
	 * consecutive calls continue one key stream.
	 */
	private final byte[] rc4S = new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * SHA-1 chaining words, running bit count, 64-byte block buffer and 80-word schedule; initHash
	 * resets them and finishHash drops the buffer and schedule.
	 */
	private int hashA;
	private int hashB;
	private int hashC;
	private int hashD;
	private int hashE;
	private long hashBytes;
	private int hashBufLen;
	private byte[] hashBuf;
	private int[] hashW;
	/**
	 * Stays 0 until the logo loop ends and calls markActive; currentTime, openResource,
	 * currentDisplayable and paint all branch on it.
	 */
	private static int activeLevel = 0;

	/**
	 * checkGuard0, checkGuard1 and checkGuard2 compare against guard11, guard5 and guard12
	 * respectively.
	 */
	private static int guard0 = -106482985;
	private static long guard1 = -779149751;
	private static int guard2 = -1882539868;
	private static long guard3 = 1333439271;
	private static int guard4 = 1630500684;
	private static long guard5 = -531976851;
	private static int guard6 = 1258650288;
	private static long guard7 = 19526L;
	private static int guard8 = 456141970;
	private static long guard9 = 19546L;
	private static int guard10 = -2052029573;
	private static long guard11 = 456141970;
	private static int guard12 = -106482985;
	private static long guard13 = 19546L;
	private static int guard14 = 19526;
	private static long guard15 = 2080603819;
	private static int guard16 = 466668252;
	private static long guard17 = -302363362;
	private static int guard18 = -1357843586;
	private static long guard19 = 1402502940;

	static {
		Object unusedRef = null;
		byte[] unusedBuffer = new byte[5185];
		try {
			// Reads the bundled resource into the fixed 5185-byte array with a single read call; a
			// failure here, including a missing resource, is caught and leaves blob as allocated.
			InputStream in = "".getClass().getResourceAsStream("/_bb");
			in.read(blob);
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Must run before any script other than ts1.dat is loaded, because loadScriptFile reads the
	 * rest from archive; later calls keep the archive already created.
	 */
	public static void ensureArchive() {
		if (archive == null) {
			archive = new PackArchive("/out.idx", "/out.pkg");
		}
	}

	public GameState() {
		opcode = 0;
	}

	/**
	 * Loads the named script, wraps it in a fresh ScriptReader and reads the command count,
	 * leaving the reader at the first command so step can start with pc at 0.
	 */
	public GameState(String fileName) {
		opcode = 0;
		loadScriptFile(fileName);
		reader = new ScriptReader();
		reader.load(scriptBytes);
		codeEnd = reader.readShort();
	}

	/**
	 * True when step has work to do now: the sub-script's answer when one exists, otherwise
	 * whether commands remain and no callback is awaited.
	 */
	public final boolean isIdle() {
		if (subScript != null) {
			return subScript.isIdle();
		}
		if (!reachedEnd() && !waiting) {
			return true;
		}
		return false;
	}

	/**
	 * Puts the script back at its first command: rewinds, clears any wait and skips the two-byte
	 * command count so the reader lines up with pc 0.
	 */
	public final void reset() {
		reader.rewind();
		waiting = false;
		pc = 0;
		reader.skip(2);
	}

	/**
	 * ts1.dat is read directly as a resource. Every other name comes from the shared archive, so
	 * ensureArchive must have run first. A failure is thrown on with the script's name.
	 */
	private void loadScriptFile(String scriptName) {
		this.scriptName = scriptName;
		try {
			if (this.scriptName.equals("ts1.dat")) {
				scriptBytes = GraphicsUtil.readResource(new StringBuffer().append("/").append(this.scriptName).toString());
				return;
			}
			scriptBytes = archive.readEntry(this.scriptName);
			return;
		} catch (Exception e) {
			// The script name is prefixed so a failing load can be told apart; the original
			// exception survives only as text.
			throw new RuntimeException(scriptName + ": " + e);
		}
	}

	/**
	 * step returns right after the command that called this, and the reply later comes through
	 * onCallback.
	 */
	public final void pause() {
		waiting = true;
	}

	/**
	 * With a runnable sub-script the call is passed down to it and this script's waiting flag is
	 * left as it is; otherwise this script can run again on the next step.
	 */
	public final void resume() {
		if (subScript != null && subScript.isIdle()) {
			subScript.resume();
			return;
		}
		waiting = false;
	}

	/**
	 * Nothing happens unless isIdle holds. A runnable sub-script takes the step instead; when that
	 * step brings it to its end, onCallback runs with this script's opcode, which is 27 from
	 * startSubScript, so stopSub drops the sub-script and resumes. Otherwise commands run back to
	 * back until the end or until one pauses.
	 */
	public final void step() {
		if (!isIdle()) {
			return;
		}
		if (subScript != null && subScript.isIdle()) {
			subScript.step();
			if (subScript.reachedEnd()) {
				onCallback(0, 0, null);
			}
			return;
		}
		while (pc < codeEnd) {
			try {
				// An exception from a command is caught and dropped here, and pc still moves on to
				// the next command index.
				executeOpcode();
			} catch (Exception e) {
			}
			// pc moves on even after a command that paused, so the step after resume starts with
			// the following command.
			pc++;
			if (waiting) {
				return;
			}
		}
	}

	/**
	 * The end counts only once no callback is awaited, so a last command that paused is not yet
	 * finished.
	 */
	public final boolean reachedEnd() {
		if (pc >= codeEnd && !waiting) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the target command index and skips forward to it; the jump is logged to standard
	 * output.
	 */
	private void doJump() {
		short target = reader.readShort();
		skipTo(target);
		System.out.println(new StringBuffer().append("Jump ").append(target).toString());
	}

	/**
	 * Stores a position and a length-prefixed list of effect ids on the player; runWaitCommand
	 * later either drops these ids or shows them.
	 */
	private void setPlayerPosition() {
		short x = reader.readShort();
		short y = reader.readShort();
		byte count;
		short[] effectIds = new short[count = reader.readByte()];
		for (int i = 0; i < count; i++) {
			effectIds[i] = reader.readShort();
		}
		Game.player.pendingEffectIds = effectIds;
		Game.player.drawX = x;
		Game.player.drawY = y;
	}

	private void applyMenuOption() {
		boolean enabled = reader.readBoolean();
		byte index = reader.readByte();
		int value = reader.readInt();
		Game.menu.setOption(enabled, index, value);
	}

	private void showScriptText() {
		String text = reader.readString();
		Game.menu.showText(text);
	}

	// false clears the pending effects, true waits until they have been shown
	private void runWaitCommand() {
		boolean enabled;
		if (!(enabled = reader.readBoolean())) {
			Game.player.pendingEffectIds = null;
			return;
		}
		// The screen gets this instance before the pause, so its reply reaches onCallback with
		// opcode 101 and resumeOnEvent resumes.
		Game.menu.callbackHandler = this;
		pause();
		Game.player.renderPendingEffects();
	}

	private void resumeOnEvent() {
		resume();
	}

	private void runPendingHint() {
		boolean enabled = reader.readBoolean();
		String text = reader.readString();
		Game.menu.setPendingHint(enabled, text);
	}

	/**
	 * Every command is a two-byte length, an opcode byte and its arguments. The length is
	 * discarded here, so each handler must read exactly its own arguments: the next command is
	 * read from wherever the reader stops. Opcodes without a handler, and 14, 15, 63, 66 and 90,
	 * read nothing past the opcode.
	 */
	private void executeOpcode() {
		reader.readShort();
		opcode = reader.readByte();
		switch (opcode) {
		case 2:
			createHero();
			break;
		case 3:
			createActor();
			break;
		case 4:
			setActorDirection();
			break;
		case 5:
			moveActor();
			break;
		case 6:
			setActorActive();
			break;
		case 7:
			moveActors();
			break;
		case 8:
			openShop();
			break;
		case 9:
			setExitFlags();
			break;
		case 10:
			setHudVisible();
			break;
		case 11:
			loadInventory();
			break;
		case 12:
			checkCondition();
			break;
		case 13:
			runCondition();
			break;
		case 14:
		case 15:
			break;
		case 16:
			setCounter();
			break;
		case 17:
			addCounter();
			break;
		case 18:
			panCameraCommand();
			break;
		case 19:
			setActorHidden();
			break;
		case 20:
			playActorAnimations();
			break;
		case 21:
			addMapScripts();
			break;
		case 22:
			addUnitScript();
			break;
		case 23:
			showMissions();
			break;
		case 24:
			showImage();
			break;
		case 25:
			completeMission();
			break;
		case 27:
			startSubScript();
			break;
		case 28:
			showChoice();
			break;
		case 29:
			// Ends the script: pc becomes codeEnd here and step adds one, so the loop stops and
			// reachedEnd holds.
			pc = codeEnd;
			break;
		case 30:
			giveItem();
			break;
		case 32:
			spawnChest();
			break;
		case 33:
			setMissionState();
			break;
		case 34:
			learnSkill();
			break;
		case 36:
			setLockInput();
			break;
		case 37:
			loadMusic();
			break;
		case 38:
			setMode();
			break;
		case 39:
			restoreAnimations();
			break;
		case 42:
			scheduleScript();
			break;
		case 43:
			changeStat();
			break;
		case 45:
			showMessage();
			break;
		case 46:
			setPlayerState();
			break;
		case 48:
			panToPlayer();
			break;
		case 49:
			setChasing();
			break;
		case 50:
			showItems();
			break;
		case 51:
			playAnimation();
			break;
		case 52:
			clearAnimation();
			break;
		case 53:
			spawnLabels();
			break;
		case 55:
			setScrollText();
			break;
		case 57:
			toggleUnits();
			break;
		case 60:
			toggleShield();
			break;
		case 61:
			confirmPurchase();
			break;
		case 63:
			break;
		case 64:
			spawnItems();
			break;
		case 66:
			break;
		case 67:
			setUnitsPaused();
			break;
		case 75:
			doJump();
			break;
		case 76:
			spawnAnimation();
			break;
		case 78:
			setLetterbox();
			break;
		case 79:
			showTextLines();
			break;
		case 80:
			removeActor();
			break;
		case 81:
			setStageCommand();
			break;
		case 82:
			applyEventCommand();
			break;
		case 83:
			setHintFlag();
			break;
		case 84:
			runWaitReply();
			break;
		case 85:
			setInventorySlot();
			break;
		case 86:
			openTreasure();
			break;
		case 87:
			setActorScript();
			break;
		case 88:
			setActorLevel();
			break;
		case 89:
			setNpcBehavior();
			break;
		case 90:
			break;
		case 91:
			startPick();
			break;
		case 92:
			showScriptText();
			break;
		case 93:
			activateBattle();
			break;
		case 94:
			applyMenuOption();
			break;
		case 95:
			showSubtitle();
			break;
		case 96:
			runPendingHint();
			break;
		case 97:
			setQuestState();
			break;
		case 98:
			updateMission();
			break;
		case 99:
			runDisplayCommand();
			break;
		case 100:
			setPlayerPosition();
			break;
		case 101:
			runWaitCommand();
			break;
		default:
			break;
		}
	}

	/**
	 * Only command 0 acts: it starts the air battle and waits, and the screen's reply resumes
	 * through resumeOnTick; other values are read and ignored.
	 */
	private void runDisplayCommand() {
		byte command;
		switch (command = reader.readByte()) {
		case 0:
			Game.menu.callbackHandler = this;
			Game.menu.startAirBattle();
			pause();
			break;
		default:
			break;
		}
	}

	private void resumeOnTick() {
		resume();
	}

	/**
	 * Action 0 marks the mission failed and closed, shows its name with the screen's failure
	 * suffix and refreshes mission tracking; other actions do nothing. Both shorts are read first,
	 * so the reader stays aligned either way.
	 */
	private void updateMission() {
		short missionId = reader.readShort();
		short action = reader.readShort();
		GameItem mission = MissionManager.getInstance().getMission(missionId);
		switch (action) {
		case 0:
			mission.completed = false;
			mission.closed = true;
			Game.menu.messageBox.show(new StringBuffer().append(mission.name).append(" ").append(Game.menu.failedSuffix).toString()
					.toCharArray());
			Game.menu.pickTrackedMission();
			MissionManager.getInstance().updateAll();
			break;
		default:
			break;
		}
	}

	private void setQuestState() {
		boolean enabled = reader.readBoolean();
		short questId = reader.readShort();
		Game.menu.setQuestFlag(questId, enabled);
	}

	private final void showSubtitle() {
		String text = reader.readString();
		GameScreen screen;
		(screen = Game.menu).setSubtitle(text.toCharArray());
	}

	/**
	 * Waits until the treasure flow ends. counter takes the treasure kind and limit a second value
	 * passed to TreasureScreen. Kind 1, or a screen without treasure data, opens the treasure at
	 * once. Otherwise it opens for free while screen.treasureCount is below 5, and from then on
	 * the player is asked to pay 2000 plus 500 per chapter: in chapter 3 that is 3500, kept in
	 * cost for onTreasureReply.
	 */
	private void openTreasure() {
		pause();
		counter = reader.readByte();
		limit = reader.readByte();
		GameScreen screen;
		(screen = Game.menu).callbackHandler = this;
		// The named game counter is reset to 0 each time a treasure command starts.
		Game.setCounter("\u6e38\u620f\u901a\u8fc7", 0);
		phase = 0;
		if (screen.treasureData != null && counter != 1) {
			if (screen.treasureCount < 5) {
				startTreasure();
				Game.menu.onTreasureStart();
				return;
			}
			screen.messageBox.style = 110;
			int price = 2000 + screen.getChapter() * 500;
			cost = price;
			StringBuffer buffer;
			(buffer = new StringBuffer()).append("\u514d\u8d39\u6b21\u6570\u5df2\u8fc7\uff0c\u9700\u8981\u82b1\u8d39");
			buffer.append(price);
			buffer.append("\u5f00\u542f\uff0c\u662f\u5426\u5f00\u542f");
			screen.messageBox.showChoice(buffer.toString().toCharArray());
			phase = 1;
			return;
		}
		startTreasure();
	}

	/**
	 * Phase 6 tells onTreasureReply that a treasure is open. Kinds 0 to 2 each show a
	 * TreasureScreen with that kind; any other kind shows nothing, though phase still becomes 6.
	 */
	private void startTreasure() {
		phase = 6;
		switch (counter) {
		case 0:
			Engine.setScreen(new TreasureScreen(0, limit));
			Game.menu.treasureOpen = true;
			return;
		case 1:
			Engine.setScreen(new TreasureScreen(1, limit));
			Game.menu.treasureOpen = true;
			return;
		case 2:
			Engine.setScreen(new TreasureScreen(2, limit));
			Game.menu.treasureOpen = true;
			break;
		default:
			break;
		}
	}

	// 200 confirms, 400 declines
	private void onTreasureReply(int key) {
		// Replies are ignored while the text bank is active. In phase 6 or 7 the treasure screen
		// or closing message has ended, so the handler is released, the script resumes and phase
		// returns to 0. In phase 1 a confirm charges cost when the player has at least that much
		// money; otherwise, or on a decline, a message is shown and phase 7 waits for it. Phase 2
		// turns a confirm into phase 3, and phase 3 charges only when money is strictly greater
		// than cost.
		if (Game.textBank.isActive()) {
			return;
		}
		if (phase != 6 && phase != 7) {
			GameScreen screen = Game.menu;
			Hero player = Game.player;
			switch (phase) {
			case 1:
				if (key == 200) {
					if (player.money < cost) {
						screen.messageBox.show("金钱不足，无法购买");
						phase = 7;
						return;
					}
					player.money -= cost;
					startTreasure();
					Game.menu.onTreasureStart();
					return;
				}
				if (key == 400) {
					screen.messageBox.show("太遗憾了，您与宝物擦肩而过".toCharArray());
					phase = 7;
					return;
				}
				break;
			case 2:
				if (key == 400) {
					screen.messageBox.show("太遗憾了，您与宝物擦肩而过".toCharArray());
					phase = 7;
					return;
				}
				if (key == 200) {
					phase = 3;
					return;
				}
				break;
			case 3:
				if (player.money > cost) {
					player.money -= cost;
					startTreasure();
					Game.menu.onTreasureStart();
					return;
				}
				screen.messageBox.show("太遗憾了，您与宝物擦肩而过".toCharArray());
				phase = 7;
				break;
			default:
				break;
			}
			return;
		}
		Game.menu.callbackHandler = null;
		resume();
		phase = 0;
	}

	/**
	 * Pick mode stays on until the screen replies; endPick turns it off and resumes.
	 */
	private void startPick() {
		pause();
		Game.menu.callbackHandler = this;
		Game.menu.setPickMode(true);
	}

	private void endPick() {
		Game.menu.setPickMode(false);
		resume();
	}

	private void toggleShield() {
		short shieldId = reader.readShort();
		Game.player.toggleShield(shieldId);
	}

	private void setInventorySlot() {
		short slot = reader.readShort();
		Game.inventory.slot = slot;
		Game.menu.refreshInventory();
	}

	/**
	 * The image id is kept in counter so onImageClosed releases the same image that was loaded
	 * here.
	 */
	private void showImage() {
		pause();
		Game.menu.callbackHandler = this;
		counter = reader.readShort();
		Image image = ImageBank.getInstance().loadImage((short) counter);
		Game.menu.setScreenImage(image);
	}

	public final void onImageClosed() {
		ImageBank.getInstance().release((short) counter);
		resume();
	}

	private static void activateBattle() {
		Game.menu.battleArmed = true;
		Game.menu.active = true;
	}

	/**
	 * Kinds 0 to 9 are read and ignored. Any other kind marks the screen as waiting for a reply,
	 * clears its page total and registers this instance; no pause happens here, so the script
	 * keeps running.
	 */
	private void runWaitReply() {
		byte kind;
		switch (kind = reader.readByte()) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		case 9:
			break;
		default:
			Game.menu.waitingForReply = true;
			Game.menu.pageTotal = 0;
			Game.menu.callbackHandler = this;
			break;
		}
	}

	private void resumeFromReply() {
		resume();
	}

	private void setHintFlag() {
		boolean dismissed = reader.readBoolean();
		Game.menu.hintDismissed = dismissed;
	}

	private void applyEventCommand() {
		String name = reader.readString();
		byte value = reader.readByte();
		Game.menu.applyEvent(name, value);
	}

	/**
	 * Registers the new animation with id 35, places it at the given point on the background layer
	 * and adds a marker at the same point to the inventory; the third argument byte is read only
	 * to keep the reader aligned.
	 */
	private void spawnAnimation() {
		ActorRegistry registry = ActorRegistry.getInstance();
		short x = reader.readShort();
		short y = reader.readShort();
		reader.readByte();
		Animation anim = new Animation();
		registry.register((short) 35, anim);
		anim.frame = 0;
		anim.x = x;
		anim.y = y;
		anim.init();
		Game.background.add(anim);
		Game.inventory.addMarker(x, y);
	}

	// a stage of 0 picks a random one from 1 to 8
	private void setStageCommand() {
		pause();
		int stage = reader.readSignedByte();
		Game.menu.callbackHandler = this;
		if (stage == 0) {
			stage = Game.randomRange(1, 8);
		}
		Game.menu.startPipePuzzle(stage);
	}

	private void resumeFromStage() {
		resume();
	}

	/**
	 * The two ints and the text go to showTypedText, and the screen's reply resumes through
	 * resumeFromTypedText.
	 */
	private void showTextLines() {
		pause();
		int start = reader.readInt();
		int end = reader.readInt();
		char[] text = reader.readString().toCharArray();
		GameScreen screen;
		(screen = Game.menu).callbackHandler = this;
		screen.showTypedText(text, start, end);
	}

	private void resumeFromTypedText() {
		resume();
	}

	/**
	 * Both directions pause and register this instance, so the script waits for the screen's reply
	 * after starting or ending the letterbox.
	 */
	private void setLetterbox() {
		pause();
		boolean show = reader.readBoolean();
		Game.menu.callbackHandler = this;
		if (show) {
			Game.menu.startLetterbox();
			return;
		}
		Game.menu.endLetterbox();
	}

	private void resumeFromLetterbox() {
		resume();
	}

	/**
	 * The screen receives this instance and the delay, and its callback resumes through
	 * resumeFromSchedule.
	 */
	private void scheduleScript() {
		pause();
		short delay = reader.readShort();
		Game.menu.scheduleScript(this, delay);
	}

	private void resumeFromSchedule() {
		resume();
	}

	private void toggleUnits() {
		boolean flush = reader.readBoolean();
		GameField field = GameField.getInstance();
		if (flush) {
			field.flushTimedUnits();
			return;
		}
		field.clearAllUnits();
	}

	private static void clearAnimation() {
		Game.menu.playAnimation(null, true, false);
	}

	/**
	 * Reads an id, frame, position, a front flag and a wait flag. Only with the wait flag does the
	 * script pause, and then onAnimationReply resumes it when the screen replies with key 1.
	 */
	private void playAnimation() {
		short animId = reader.readShort();
		short frame = reader.readShort();
		short x = reader.readShort();
		short y = reader.readShort();
		boolean front = reader.readBoolean();
		flag = reader.readBoolean();
		if (flag) {
			pause();
		}
		Animation anim = new Animation();
		ActorRegistry.getInstance().register(animId, anim);
		anim.frame = frame;
		anim.x = x;
		anim.y = y;
		anim.prepare();
		Game.menu.callbackHandler = this;
		Game.menu.playAnimation(anim, front, flag);
	}

	/**
	 * Key 1 resumes only while the paused command is opcode 51; key 0 asks the screen to close the
	 * animation when done and leaves the script paused.
	 */
	public final void onAnimationReply(int key) {
		if (key == 1 && opcode == 51) {
			resume();
			return;
		}
		if (key == 0) {
			Game.menu.closeWhenDone = true;
		}
	}

	/**
	 * Undoes playActorAnimations for each named actor, or the player when the name is not found,
	 * that still holds a saved script: the saved script and priority come back, the saved copy is
	 * cleared and the actor is unlocked. Actors with nothing saved are left alone.
	 */
	private void restoreAnimations() {
		short count = reader.readShort();
		Object unusedRef = null;
		GameField field = GameField.getInstance();
		for (int i = 0; i < count; i++) {
			Actor actor;
			if ((actor = field.findUnit(reader.readString())) == null) {
				actor = Game.player;
			}
			if (actor.animation != null) {
				actor.script = actor.animation;
				actor.priority = actor.id;
				actor.refresh();
				actor.animation = null;
				actor.refresh();
				actor.locked = false;
			}
		}
	}

	private void setLockInput() {
		boolean locked = reader.readBoolean();
		Game.menu.setLockInput(locked);
	}

	// skips whole commands until the command index reaches target
	private void skipTo(int target) {
		// pc is raised before the test, so the command after the current one is the first
		// candidate, and each non-target command has its length read and body skipped. The loop
		// stops at the target with the reader at its length field, or at the end; the final
		// decrement offsets the increment step makes. Example: from command 3 to target 6,
		// commands 4 and 5 are skipped, pc stops at 6, drops to 5, and step raises it to 6 before
		// running it. A target at or below the current command is never matched, so skipping runs
		// to the end.
		while (true) {
			pc++;
			if (pc == target || pc >= codeEnd) {
				break;
			}
			short length = reader.readShort();
			reader.skip(length);
		}
		pc--;
	}

	/**
	 * Entry point for replies from the screen, actors and sub-scripts. It switches on opcode,
	 * which still holds the command that paused the script, not on the caller; opcodes 64 and 66
	 * are accepted and ignored.
	 */
	public final void onCallback(int key, int value, Object source) {
		switch (opcode) {
		case 7:
			onMoveFinished();
			break;
		case 8:
			resumeFromShop();
			break;
		case 18:
			resumeFromCamera();
			break;
		case 20:
			onActorArrived(source);
			break;
		case 23:
			onMissionsClosed();
			break;
		case 24:
			onImageClosed();
			break;
		case 25:
			onMissionClosed();
			break;
		case 27:
			stopSub();
			break;
		case 28:
			onChoiceMade(key);
			break;
		case 30:
			onItemConfirm(key);
			break;
		case 33:
			resumeFromMission();
			break;
		case 34:
			onSkillMessageClosed();
			break;
		case 42:
			resumeFromSchedule();
			break;
		case 43:
			onStatMessageClosed();
			break;
		case 45:
			resumeFromMessage();
			break;
		case 48:
			resumeFromPan();
			break;
		case 50:
			onItemsClosed(key);
			break;
		case 51:
			onAnimationReply(key);
			break;
		case 53:
			resumeFromLabels();
			break;
		case 55:
			resumeScroll();
			break;
		case 61:
			clearPendingShop();
			break;
		case 64:
			break;
		case 66:
			break;
		case 78:
			resumeFromLetterbox();
			break;
		case 79:
			resumeFromTypedText();
			break;
		case 81:
			resumeFromStage();
			break;
		case 84:
			resumeFromReply();
			break;
		case 86:
			onTreasureReply(key);
			break;
		case 91:
			endPick();
			break;
		case 99:
			resumeOnTick();
			break;
		case 101:
			resumeOnEvent();
			break;
		default:
			break;
		}
	}

	/**
	 * Opcodes 12 and 13 behave the same.
	 */
	private void runCondition() {
		checkCondition();
	}

	// jumps to the target command when the condition does not hold
	private void checkCondition() {
		ConditionCheck check;
		(check = new ConditionCheck()).read(reader);
		short target = reader.readShort();
		// A nonzero result means the condition holds and the next command runs; zero skips to the
		// target.
		if (check.evaluate() != 0) {
			return;
		}
		skipTo(target);
	}

	/**
	 * Sets up scrolling text with item rewards and waits. The player is put in state 2 and the
	 * hint state cleared first. Lines are joined into one char array with their lengths kept so
	 * the screen can split them again, and the text starts at scroll offset -200. A final short is
	 * read and discarded to keep the reader aligned.
	 */
	private void setScrollText() {
		pause();
		Game.player.state = 2;
		Game.player.refresh();
		Game.menu.setHintState(0);
		byte lineCount = reader.readByte();
		StringBuffer buffer = new StringBuffer();
		GameScreen screen = Game.menu;
		int[] lengths = new int[lineCount];
		for (int i = 0; i < lineCount; i++) {
			String line = reader.readString();
			lengths[i] = line.length();
			buffer.append(line);
		}
		screen.scrollActive = true;
		screen.lineLengths = lengths;
		screen.scrollOffset = -200;
		screen.scrollText = buffer.toString().toCharArray();
		byte rangeCount;
		int[] ranges = new int[rangeCount = reader.readByte()];
		int[] values = new int[rangeCount];
		for (int i = 0; i < rangeCount; i++) {
			short start = reader.readShort();
			short end;
			// low 16 bits: start, high 16 bits: length
			ranges[i] = start | (end = reader.readShort()) - start + 1 << 16;
			values[i] = reader.readInt();
		}
		screen.itemCodes = ranges;
		screen.itemValues = values;
		screen.callbackHandler = this;
		reader.readShort();
		pause();
	}

	private void resumeScroll() {
		resume();
	}

	/**
	 * Creates one label animation per named actor, or the player when not found, each registered
	 * with id 44 and placed at the actor's x and one bounds height above its y. A single Rect is
	 * reused for every bounds query. The screen gets the whole array and this instance, and
	 * replies through resumeFromLabels.
	 */
	private void spawnLabels() {
		pause();
		byte count;
		Animation[] anims = new Animation[count = reader.readByte()];
		ActorRegistry registry = ActorRegistry.getInstance();
		GameField field = GameField.getInstance();
		Rect bounds = new Rect();
		for (int i = 0; i < count; i++) {
			String name = reader.readString();
			short frame = (short) reader.readByte();
			Actor actor;
			if ((actor = field.findUnit(name)) == null) {
				actor = Game.player;
			}
			Animation anim = new Animation();
			anims[i] = anim;
			registry.register((short) 44, anim);
			anim.frame = frame;
			anim.prepare();
			anim.x = actor.x;
			actor.getBounds(bounds);
			anims[i].y = actor.y - bounds.height();
		}
		Game.menu.spawnAnimations(anims, this);
	}

	private void resumeFromLabels() {
		resume();
	}

	// items 81 and 127 are never listed
	private void showItems() {
		pause();
		short count;
		short[] itemIds = new short[count = reader.readShort()];
		for (int i = 0; i < count; i++) {
			itemIds[i] = reader.readShort();
		}
		// Example: ids 5, 81 and 7 keep 5 and 7; kept has room for three, but only the two kept
		// ids are copied into the array the screen gets.
		short[] kept = new short[count];
		int keptCount = 0;
		int length = kept.length;
		for (int j = 0; j < length; j++) {
			if (itemIds[j] != 81 && itemIds[j] != 127) {
				kept[keptCount] = itemIds[j];
				keptCount++;
			}
		}
		short[] filtered = new short[keptCount];
		System.arraycopy(kept, 0, filtered, 0, keptCount);
		Game.menu.callbackHandler = this;
		Game.menu.showItems(filtered);
	}

	/**
	 * Only key 100 resumes; other replies leave the script waiting.
	 */
	private void onItemsClosed(int key) {
		if (key != 100) {
			return;
		}
		resume();
	}

	/**
	 * An unknown name is ignored, but both arguments are read first so the reader stays aligned.
	 */
	private void setChasing() {
		String name = reader.readString();
		boolean chasing = reader.readBoolean();
		FieldMonster monster;
		if ((monster = GameField.getInstance().findUnit(name)) == null) {
			return;
		}
		monster.setChasing(chasing);
	}

	private void panToPlayer() {
		pause();
		boolean immediate = reader.readBoolean();
		panCamera(Game.player.x, Game.player.y, immediate);
	}

	private void resumeFromPan() {
		resume();
	}

	/**
	 * State 2 also clears the hint state. The player is always unfrozen and refreshed, and the
	 * cursor updated.
	 */
	private void setPlayerState() {
		byte state;
		if ((state = reader.readByte()) == 2) {
			Game.menu.setHintState(0);
		}
		Game.player.frozen = false;
		Game.player.state = state;
		Game.player.refresh();
		Game.menu.cursor.update();
	}

	/**
	 * With the style flag a style byte follows and is read as 0 to 255; the box's reply resumes
	 * through resumeFromMessage.
	 */
	private void showMessage() {
		pause();
		String text = reader.readString();
		boolean hasStyle = reader.readBoolean();
		int unusedValue = 0;
		Game.menu.callbackHandler = this;
		if (hasStyle) {
			int style = reader.readByte() & 0xff;
			Game.menu.messageBox.showColored(text.toCharArray(), style);
			return;
		}
		Game.menu.messageBox.show(text.toCharArray());
	}

	private void resumeFromMessage() {
		resume();
	}

	/**
	 * Attribute 11 is read but changes nothing and resumes at once. Otherwise the player gets
	 * amount, negated on a decrease so decreasing by 5 sends -5, a message built from string 24 or
	 * 25, the attribute name and the amount is shown, and the attribute is kept in counter for
	 * onStatMessageClosed.
	 */
	private void changeStat() {
		pause();
		boolean increase = reader.readBoolean();
		short attr = reader.readShort();
		short amount = reader.readShort();
		StringBuffer buffer = new StringBuffer();
		if (attr == 11) {
			resume();
			return;
		}
		if (increase) {
			buffer.append(StringTable.getInstance().getString((short) 24));
		} else {
			buffer.append(StringTable.getInstance().getString((short) 25));
		}
		Game.player.onStatChange((int) attr, increase ? (int) amount : -amount);
		Game.menu.callbackHandler = this;
		buffer.append(Hero.getAttrName(attr)).append(amount);
		Game.menu.messageBox.show(buffer.toString().toCharArray());
		counter = attr;
	}

	/**
	 * Replies while the screen is busy are ignored. After a change to attribute 10, the first
	 * reply while the string-116 counter is still 0 sets it to 1 and keeps waiting, so the script
	 * resumes on a later reply; every other case resumes.
	 */
	private void onStatMessageClosed() {
		if (Game.menu.busy) {
			return;
		}
		String key;
		if (Game.getCounter(key = new String(StringTable.getInstance().getString((short) 116))) == 0 && !Game.menu.busy
				&& counter == 10) {
			Game.setCounter(key, 1);
			return;
		}
		resume();
	}

	private void setMode() {
		boolean enabled = reader.readBoolean();
		int value = reader.readInt();
		Game.menu.setMode(enabled, value);
	}

	/**
	 * The leading boolean is read only to keep the reader aligned; the music name is logged to
	 * standard output.
	 */
	private void loadMusic() {
		reader.readBoolean();
		String name = reader.readString();
		Settings.getInstance().playMusic(name);
		System.out.println(new StringBuffer().append("LoadMusic ").append(name).toString());
	}

	/**
	 * Groups 0 and 2 pick from different skill arrays, and group 2 also records the index in
	 * equipSlotB. Forgetting disables the skill and resumes at once. Learning enables a disabled
	 * skill, except group 0 index 0, which gets kind 0 instead. The message reply resumes through
	 * onSkillMessageClosed.
	 */
	private void learnSkill() {
		pause();
		boolean learn = reader.readBoolean();
		short group = reader.readShort();
		short index = reader.readShort();
		ItemEffect skill = null;
		switch (group) {
		case 0:
			skill = Game.player.normalMonsterGroups[index];
			break;
		case 2:
			skill = Game.player.bossMonsterGroups[index];
			Game.player.equipSlotB = index;
			break;
		default:
			// Only groups 0 and 2 hold skills; any other group changes nothing.
			resume();
			return;
		}
		if (!learn) {
			skill.enabled = false;
			resume();
			return;
		}
		if (!skill.enabled) {
			if (group == 0 && index == 0) {
				skill.kind = 0;
			} else {
				skill.enabled = true;
			}
		}
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("获得技能：");
		buffer.append(skill.name);
		Game.menu.callbackHandler = this;
		Game.player.refreshEquipEffects();
		Game.menu.messageBox.show(buffer.toString().toCharArray());
	}

	/**
	 * As with stats, the first reply while the string-118 counter is 0 sets it to 1 and keeps
	 * waiting; later replies resume.
	 */
	private void onSkillMessageClosed() {
		if (Game.menu.busy) {
			return;
		}
		String key;
		if (Game.getCounter(key = new String(StringTable.getInstance().getString((short) 118))) == 0) {
			Game.setCounter(key, 1);
			return;
		}
		resume();
	}

	/**
	 * Enabled resets the screen and refreshes mission tracking, and waits only when help text is
	 * set, which startSubScript provides. Disabled stops the music and, unless the screen is
	 * dirty, opens the load screen and drops the current game, without pausing.
	 */
	private void setMissionState() {
		boolean enabled = reader.readBoolean();
		GameScreen screen = Game.menu;
		if (enabled) {
			ActionMenu.active = false;
			if (screen.dirty) {
				screen.pause();
			}
			screen.resetState();
			Game.menu.pickTrackedMission();
			MissionManager.getInstance().updateAll();
			if (screen.helpText != null && screen.helpText.length != 0) {
				screen.callbackHandler = this;
				screen.messageBox.show(screen.helpText);
				pause();
				return;
			}
			return;
		}
		Settings.getInstance().stopMusic();
		if (screen.dirty) {
			return;
		}
		screen.openLoadScreen();
		screen.dropGame();
	}

	private void resumeFromMission() {
		resume();
	}

	private void giveItem() {
		// flag true gives the item, false removes it first. A given item of category 7 goes
		// straight to addSkill and resumes; any other item shows a message box whose reply comes
		// to onItemConfirm.
		pause();
		// Each gift's equipment dialog starts at its first step.
		phase = 0;
		flag = reader.readBoolean();
		short itemId = reader.readShort();
		byte amount = reader.readSignedByte();
		byte slotValue = reader.readSignedByte();
		if (!flag) {
			Game.player.removeItem(itemId, amount);
		}
		Game.menu.callbackHandler = this;
		if (Game.getItem(itemId).category != 7) {
			Game.menu.messageBox.showItem(flag, Game.getItem(itemId), slotValue, amount);
		} else if (Game.getItem(itemId).category == 7 && flag) {
			Game.player.addSkill(itemId, amount);
			resume();
		}
		// high 16 bits: item id, low 16 bits: amount
		counter = itemId << 16 | amount & 0xffff;
		limit = slotValue;
		cost = 0;
	}

	/**
	 * The item is added and the script resumed first, then at most one follow-up runs: item 125
	 * opens the spirit info unless the screen is paused; item 21 consumes one and is applied while
	 * maxLife can still rise; upgrade stones before the guide is done show a message; items with a
	 * condition are consumed and applied once per unit; before the boss is defeated the bag item
	 * opens; after it, an upgrade stone offers an immediate upgrade. flag is cleared so a later
	 * reply only resumes.
	 */
	private void applyItem(short itemId, int amount) {
		Hero player = Game.player;
		GameScreen screen = Game.menu;
		player.addSkill(itemId, amount);
		resume();
		flag = false;
		if (itemId == 125 && !GameScreen.isPaused) {
			screen.openSpiritInfo();
			return;
		}
		if (itemId == 21 && Game.menu.canRaiseMaxLife()) {
			player.removeItem(itemId, 1);
			// maxLife is saved before applying so the change can be shown as old and new values.
			int oldMaxHp = player.maxLife;
			Condition.instance.item = Game.getItem(itemId);
			Condition.instance.apply();
			player.recalcStats();
			if (player.maxLife != oldMaxHp) {
				screen.showMaxLifeGain(oldMaxHp, player.maxLife);
			}
			flag = false;
			return;
		}
		if (!GameScreen.guideDone && screen.isUpgradeStone(itemId)) {
			screen.showMessage(itemId);
			flag = false;
			return;
		}
		if (Condition.hasCondition(itemId)) {
			player.removeItem(itemId, amount);
			for (int i = 0; i < amount; i++) {
				Condition.instance.item = Game.getItem(itemId);
				Condition.instance.apply();
			}
			return;
		}
		if (!screen.bossDefeated) {
			screen.openBagItem(itemId);
			flag = false;
			return;
		}
		if (screen.isUpgradeStone(itemId)) {
			screen.messageBox.style = 111;
			screen.messageBox.showChoice("获得强化石，是否立即强化武器和装备？".toCharArray());
			flag = false;
		}
	}

	// weapon slot 0
	private void handleItemSlot(short itemId, short slotValue, int key) {
		// The item is learned first if the player lacks it, and phase carries the dialog across
		// replies. Phase 0 equips at once while the weapon tutorial is not done, otherwise asks
		// and moves to 2. In phase 2 a confirm equips, unless the item's rarity exceeds the
		// player's level, which shows a message and moves to 3. Phase 3 and a non-confirm in phase
		// 2 go on to the all-swords check, which when met shows its message and waits in phase 4;
		// phase 4 resumes.
		Hero player = Game.player;
		GameScreen screen = Game.menu;
		Condition[] equipped = player.equippedItems;
		if (player.getItem(itemId) == null) {
			player.learnSkill(itemId);
		}
		Condition condition;
		(condition = player.getItem(itemId)).slotValue = slotValue;
		switch (phase) {
		case 0: {
			if (!screen.weaponTutorialDone) {
				if (equipped[0] != null) {
					equipped[0].deactivate();
				}
				equipped[0] = condition;
				condition.activate();
				player.recalcStats();
				flag = false;
				screen.onWeaponEquipped(itemId);
				resume();
				phase = 1;
				return;
			}
			StringTable table = StringTable.getInstance();
			StringBuffer buffer = new StringBuffer();
			table.appendString((short) 24, buffer);
			buffer.append(condition.item.name);
			table.appendString((short) 114, buffer);
			screen.messageBox.style = 7;
			screen.callbackHandler = this;
			screen.messageBox.showChoice(buffer.toString().toCharArray());
			phase = 2;
			return;
		}
		case 2:
			if (key == 200) {
				screen.callbackHandler = this;
				Game.textBank.popup = this;
				if (condition.item.rarity > Game.player.level) {
					screen.messageBox.show(StringTable.getInstance().getString((short) 34));
					phase = 3;
					return;
				}
				Condition previous;
				if ((previous = equipped[0]) != null) {
					previous.deactivate();
				}
				player.equippedItems[0] = condition;
				condition.activate();
				player.recalcStats();
			}
			if (checkAllSwords()) {
				phase = 4;
				return;
			}
			flag = false;
			resume();
			return;
		case 3:
			if (checkAllSwords()) {
				phase = 4;
				return;
			}
			flag = false;
			resume();
			return;
		case 4:
			flag = false;
			resume();
			return;
		default:
			return;
		}
	}

	// armor slot 1
	private void handleEquipSlot(short itemId, short slotValue, int key) {
		// Same dialog as handleItemSlot for slot 1, with two differences: while the equipment
		// tutorial is not done, slot 1 is emptied and the item handed to onArmorEquipped instead
		// of being equipped, and the completion check is checkAllArmor.
		Hero player = Game.player;
		GameScreen screen = Game.menu;
		Condition[] equipped = player.equippedItems;
		if (player.getItem(itemId) == null) {
			player.learnSkill(itemId);
		}
		Condition condition;
		(condition = player.getItem(itemId)).slotValue = slotValue;
		switch (phase) {
		case 0: {
			if (!GameScreen.equipTutorialDone) {
				player.equippedItems[1] = null;
				screen.onArmorEquipped(itemId);
				flag = false;
				resume();
				return;
			}
			StringTable table = StringTable.getInstance();
			StringBuffer buffer = new StringBuffer();
			table.appendString((short) 24, buffer);
			buffer.append(condition.item.name);
			table.appendString((short) 114, buffer);
			screen.messageBox.style = 7;
			screen.callbackHandler = this;
			screen.messageBox.showChoice(buffer.toString().toCharArray());
			phase = 2;
			return;
		}
		case 2:
			if (key == 200) {
				screen.callbackHandler = this;
				if (condition.item.rarity > Game.player.level) {
					screen.messageBox.show(StringTable.getInstance().getString((short) 34));
					phase = 3;
					return;
				}
				Condition previous;
				if ((previous = equipped[1]) != null) {
					previous.deactivate();
				}
				player.equippedItems[1] = condition;
				condition.activate();
				player.recalcStats();
			}
			if (checkAllArmor()) {
				phase = 4;
				return;
			}
			flag = false;
			resume();
			return;
		case 3:
			if (checkAllArmor()) {
				phase = 4;
				return;
			}
			flag = false;
			resume();
			return;
		case 4:
			flag = false;
			resume();
			return;
		default:
			return;
		}
	}

	// accessory slot 2
	private void handleLearnItem(short itemId, int key) {
		// Items 118, 119 and 121 each set one skillLevels entry to 1 first. Without
		// treasureEquipped the item is placed in slot 2 and activated at once. Item 121 otherwise
		// always replaces slot 2 directly. Anything else asks, and in phase 1 a confirm swaps it
		// in; any reply then resumes.
		Hero player = Game.player;
		GameScreen screen = Game.menu;
		Condition[] equipped = player.equippedItems;
		if (player.getItem(itemId) == null) {
			player.learnSkill(itemId);
		}
		Condition condition = player.getItem(itemId);
		switch (phase) {
		case 0: {
			if (itemId == 118) {
				Game.player.skillLevels[7] = 1;
			}
			if (itemId == 119) {
				Game.player.skillLevels[6] = 1;
			}
			if (itemId == 121) {
				Game.player.skillLevels[8] = 1;
			}
			if (!screen.treasureEquipped) {
				equipped[2] = condition;
				condition.activate();
				screen.onAccessoryEquipped(itemId);
				flag = false;
				resume();
				return;
			}
			if (itemId == 121) {
				if (player.equippedItems[2] != null) {
					player.equippedItems[2].deactivate();
				}
				player.equippedItems[2] = condition;
				condition.activate();
				player.recalcStats();
				flag = false;
				resume();
				return;
			}
			StringTable table = StringTable.getInstance();
			StringBuffer buffer = new StringBuffer();
			table.appendString((short) 24, buffer);
			buffer.append(condition.item.name);
			table.appendString((short) 114, buffer);
			screen.messageBox.style = 7;
			screen.callbackHandler = this;
			screen.messageBox.showChoice(buffer.toString().toCharArray());
			phase = 1;
			return;
		}
		case 1:
			if (key == 200) {
				Condition previous;
				if ((previous = player.equippedItems[2]) != null) {
					previous.deactivate();
				}
				player.equippedItems[2] = condition;
				condition.activate();
				player.recalcStats();
			}
			flag = false;
			resume();
			return;
		default:
			return;
		}
	}

	// formation slot 3
	private void handleBuildSlot(short itemId, int key) {
		// Item 122 sets formation entry 2 to 1; 123 sets entries 1 and 2 to 1 and 2; 124 sets
		// entries 0 to 2 to 1, 2 and 3. Item 122 is placed in slot 3 at once; the others ask
		// first, and in phase 1 a confirm swaps them in.
		Hero player = Game.player;
		GameScreen screen = Game.menu;
		Condition[] equipped = player.equippedItems;
		if (player.getItem(itemId) == null) {
			player.learnSkill(itemId);
		}
		Condition condition = player.getItem(itemId);
		switch (phase) {
		case 0: {
			switch (itemId) {
			case 122: {
				screen.formationState[2] = 1;
				break;
			}
			case 123: {
				screen.formationState[1] = 1;
				screen.formationState[2] = 2;
				break;
			}
			case 124: {
				screen.formationState[0] = 1;
				screen.formationState[1] = 2;
				screen.formationState[2] = 3;
				break;
			}
			default:
				break;
			}
			if (itemId == 122) {
				equipped[3] = condition;
				condition.activate();
				screen.refreshSelection();
				flag = false;
				resume();
				return;
			}
			StringTable table = StringTable.getInstance();
			StringBuffer buffer = new StringBuffer();
			table.appendString((short) 24, buffer);
			buffer.append(condition.item.name);
			table.appendString((short) 114, buffer);
			screen.messageBox.style = 7;
			screen.callbackHandler = this;
			screen.messageBox.showChoice(buffer.toString().toCharArray());
			phase = 1;
			return;
		}
		case 1:
			if (key == 200) {
				Condition previous;
				if ((previous = player.equippedItems[3]) != null) {
					previous.deactivate();
				}
				player.equippedItems[3] = condition;
				condition.activate();
				player.recalcStats();
			}
			flag = false;
			resume();
			return;
		default:
			return;
		}
	}

	/**
	 * When every sword is collected the player gets learnSkill(9) and a message passed to
	 * showLines with the int pairs and the colours white (0xFFFFFF) and red (0xFF0000); phase 4
	 * makes the next reply resume.
	 */
	private boolean checkAllSwords() {
		Hero player = Game.player;
		GameScreen screen;
		if ((screen = Game.menu).isAllCollected()) {
			player.learnSkill((short) 9);
			int[] ranges = { 22, 4 };
			int[] colors = { 16777215, 16711680 };
			screen.messageBox.showLines("恭喜您收集到所有的飞剑，并自动获得上古神剑：沐天神剑".toCharArray(), ranges, colors);
			phase = 4;
			return true;
		}
		return false;
	}

	/**
	 * Armor counterpart using learnSkill(16); the caller sets phase 4 itself.
	 */
	private static boolean checkAllArmor() {
		Hero player = Game.player;
		GameScreen screen;
		if ((screen = Game.menu).isAllArmor()) {
			player.learnSkill((short) 16);
			int[] ranges = { 22, 5 };
			int[] colors = { 16777215, 16711680 };
			screen.messageBox.showLines("恭喜您收集到所有的仙甲，并自动获得上古神甲：太古玄明甲".toCharArray(), ranges, colors);
			return true;
		}
		return false;
	}

	/**
	 * Handles replies to giveItem's message. Without flag, after a removal or an item already
	 * handled, it only resumes. Otherwise the item id and amount are unpacked from counter and the
	 * slot value taken from limit, raised to at least 1. Items whose category
	 * Condition.isCondition accepts go to applyItem; categories 1 to 4 go to the slot 0 to slot 3
	 * handlers, with the equipment view refreshed after category 3.
	 */
	private void onItemConfirm(int key) {
		if (!flag) {
			resume();
			return;
		}
		short itemId = (short) (counter >> 16 & 0xffff);
		int amount = counter & 0xffff;
		int slotValue;
		if ((slotValue = limit) < 1) {
			slotValue = 1;
		}
		Item item;
		byte category;
		if (Condition.isCondition(category = (item = Game.getItem(itemId)).category)) {
			applyItem(itemId, amount);
			return;
		}
		switch (category) {
		case 1:
			handleItemSlot(itemId, (short) slotValue, key);
			return;
		case 2:
			handleEquipSlot(itemId, (short) slotValue, key);
			return;
		case 3:
			handleLearnItem(itemId, key);
			Game.menu.refreshEquipment();
			return;
		case 4:
			handleBuildSlot(itemId, key);
			break;
		default:
			break;
		}
	}

	/**
	 * The option texts are joined and their lengths passed so the box can split them; the chosen
	 * index is later written to pendingLabel's counter by onChoiceMade, which resumes.
	 */
	private void showChoice() {
		pause();
		String title = reader.readString();
		pendingLabel = reader.readString();
		Game.setCounter(pendingLabel, 0);
		byte optionCount = reader.readSignedByte();
		StringBuffer buffer = new StringBuffer();
		int[] lengths = new int[optionCount];
		for (int i = 0; i < optionCount; i++) {
			String option = reader.readString();
			buffer.append(option);
			lengths[i] = option.length();
		}
		Game.menu.callbackHandler = this;
		Game.menu.messageBox.showTitled(buffer.toString().toCharArray(), title.toCharArray(), lengths);
	}

	private void onChoiceMade(int choice) {
		Game.setCounter(pendingLabel, choice);
		resume();
	}

	/**
	 * Pauses this script and starts the named script as its sub-script; ActionMenu.inSubScript
	 * stays true until stopSub. A non-empty help text is kept on the screen for setMissionState to
	 * show, and an empty one clears it.
	 */
	private void startSubScript() {
		pause();
		ActionMenu.inSubScript = true;
		Game.menu.pauseFlag = false;
		String script = reader.readString();
		String help;
		if ((help = reader.readString()) != null && help.length() > 0) {
			Game.menu.helpText = help.toCharArray();
		} else {
			Game.menu.helpText = null;
		}
		subScript = new GameState(script);
	}

	private void stopSub() {
		ActionMenu.inSubScript = false;
		subScript = null;
		resume();
	}

	private void completeMission() {
		pause();
		short missionId = reader.readShort();
		MissionManager missions;
		GameItem mission;
		// A mission that is already completed lets the script go on with no message shown.
		if ((mission = (missions = MissionManager.getInstance()).getMission(missionId)).completed) {
			resume();
			return;
		}
		mission.completed = true;
		mission.onCompleted();
		// The message is string 23, a colon and the mission name; its reply goes to
		// onMissionClosed, which resumes and refreshes mission tracking.
		StringBuffer buffer = new StringBuffer();
		StringTable table;
		(table = StringTable.getInstance()).appendString((short) 23, buffer);
		buffer.append(":");
		buffer.append(mission.name);
		Game.menu.callbackHandler = this;
		Game.menu.messageBox.show(buffer.toString().toCharArray());
	}

	private void onMissionClosed() {
		resume();
		Game.menu.pickTrackedMission();
		MissionManager.getInstance().updateAll();
		Game.menu.treasureOpen = false;
	}

	/**
	 * Each actor, looked up as unit, then building, then player, gets a new script from animId and
	 * a new priority. The first takeover saves its current script and priority in animation and
	 * id, so repeated takeovers keep the original. With the wait flag, and only when the screen is
	 * not dirty, the script pauses and onActorArrived counts arrivals up to limit.
	 */
	private void playActorAnimations() {
		flag = reader.readBoolean();
		limit = reader.readShort();
		if (flag && !Game.menu.dirty) {
			counter = 0;
			pause();
		}
		Object unusedRef = null;
		int unusedX = 0;
		int unusedY = 0;
		GameField field = GameField.getInstance();
		ActorRegistry registry = ActorRegistry.getInstance();
		for (int i = 0; i < limit; i++) {
			String name = reader.readString();
			short animId = reader.readShort();
			short priority = reader.readShort();
			Actor actor;
			if ((actor = field.findUnit(name)) == null) {
				actor = field.findBuilding(name);
			}
			if (actor == null) {
				actor = Game.player;
			}
			if (actor.animation == null) {
				actor.animation = actor.script;
				actor.id = actor.priority;
			}
			actor.locked = true;
			actor.stopped = false;
			registry.register(animId, actor);
			actor.priority = priority;
			actor.owner = this;
			actor.visible = flag;
			actor.refresh();
		}
	}

	/**
	 * counter is raised before the null check, so a null source still counts. Actors moved without
	 * the wait flag get their saved script back as soon as they arrive; waited actors keep the new
	 * one until restoreAnimations. With the wait flag the script resumes once counter reaches
	 * limit: with 3 actors, on the third arrival.
	 */
	public final void onActorArrived(Object source) {
		counter++;
		Actor actor = (Actor) source;
		if (source == null) {
			return;
		}
		actor.owner = null;
		boolean waitForAll;
		if (!(waitForAll = actor.visible) && actor.animation != null) {
			Actor original = (Actor) source;
			actor.script = original.animation;
			actor.priority = original.id;
			actor.animation = null;
			actor.locked = false;
			actor.refresh();
		}
		if (counter >= limit && waitForAll) {
			resume();
			counter = 0;
		}
	}

	/**
	 * No pause happens here; the handler is set so that replies reach onMissionsClosed.
	 */
	private void showMissions() {
		Game.menu.callbackHandler = this;
		Game.menu.pickTrackedMission();
		MissionManager.getInstance().updateAll();
	}

	/**
	 * Resumes and releases the handler only when the screen's current mission is finished;
	 * otherwise the reply is ignored.
	 */
	private void onMissionsClosed() {
		GameItem mission;
		if ((mission = Game.menu.currentMission).isFinished()) {
			resume();
			Game.menu.callbackHandler = null;
		}
	}

	/**
	 * One script instance is shared by every listed position, and positions are shifted right by
	 * 4, so 100 becomes 6 and -1 stays -1.
	 */
	private void addMapScripts() {
		String fileName = reader.readString();
		GameState script = new GameState(fileName);
		byte count = reader.readByte();
		for (int i = 0; i < count; i++) {
			short x = reader.readShort();
			short y = reader.readShort();
			Game.inventory.addScript(script, x >> 4, y >> 4);
		}
	}

	private void addUnitScript() {
		String name = reader.readString();
		byte slot = reader.readSignedByte();
		String fileName = reader.readString();
		GameField field;
		(field = GameField.getInstance()).findUnit(name).setSlot(new GameState(fileName), slot);
	}

	/**
	 * The fixed all-NPC name applies the behavior to units 0 up to the size of unitsByName; any
	 * other unknown name is ignored.
	 */
	private final void setNpcBehavior() {
		short count = reader.readShort();
		for (int i = 0; i < count; i++) {
			String name = reader.readString();
			short behavior = reader.readShort();
			GameField field;
			FieldMonster monster;
			if ((monster = (field = GameField.getInstance()).findUnit(name)) == null) {
				if (name.equals("所有NPC")) {
					int size = field.unitsByName.size();
					for (int j = 0; j < size; j++) {
						FieldMonster other;
						(other = field.units[j]).behavior = behavior;
						other.applyBehavior();
					}
				}
			} else {
				monster.behavior = behavior;
				monster.applyBehavior();
			}
		}
	}

	/**
	 * The trailing string is read only to keep the reader aligned.
	 */
	private final void setActorLevel() {
		String name = reader.readString();
		short level = reader.readShort();
		reader.readString();
		GameField field;
		FieldMonster monster;
		if ((monster = (field = GameField.getInstance()).findUnit(name)) == null) {
			return;
		}
		monster.level = level;
	}

	/**
	 * An empty file name leaves fallbackScript null.
	 */
	private final void setActorScript() {
		String name = reader.readString();
		boolean defaultAi = reader.readBoolean();
		short scriptId = reader.readShort();
		String fileName = reader.readString();
		GameField field;
		FieldMonster monster;
		if ((monster = (field = GameField.getInstance()).findUnit(name)) == null) {
			return;
		}
		GameState script = null;
		if (fileName != null && fileName.length() != 0) {
			script = new GameState(fileName);
		}
		monster.defaultAi = defaultAi;
		monster.scriptId = scriptId;
		monster.fallbackScript = script;
	}

	private final void setActorHidden() {
		String name = reader.readString();
		boolean hidden = reader.readBoolean();
		GameField field;
		FieldMonster monster;
		(monster = (field = GameField.getInstance()).findUnit(name)).hidden = hidden;
	}

	// immediate snaps and resumes, otherwise the screen calls back when the pan ends
	private void panCamera(int x, int y, boolean immediate) {
		if (immediate) {
			Game.menu.setViewTarget(x, y);
			Game.menu.snapCamera();
			resume();
			return;
		}
		Game.menu.startPan(this, x, y);
	}

	/**
	 * Java evaluates arguments left to right, so x, y and the immediate flag are read in that
	 * order; pausing first lets an immediate pan resume at once.
	 */
	private void panCameraCommand() {
		pause();
		panCamera(reader.readShort(), reader.readShort(), reader.readBoolean());
	}

	private void resumeFromCamera() {
		resume();
	}

	private void addCounter() {
		// The name is read before the value because arguments are evaluated left to right.
		Game.addCounter(reader.readString(), reader.readInt());
	}

	private void setCounter() {
		Game.setCounter(reader.readString(), reader.readInt());
	}

	/**
	 * Replaces the whole inventory with one loaded from the named file.
	 */
	private void loadInventory() {
		String fileName = reader.readString();
		Game.inventory = new Inventory(fileName);
	}

	private void setHudVisible() {
		boolean visible = reader.readBoolean();
		Game.menu.hudVisible = visible;
	}

	/**
	 * Clearing paused also clears wantsExit; setting it leaves wantsExit unchanged.
	 */
	private void setExitFlags() {
		boolean paused;
		if (!(paused = reader.readBoolean())) {
			Game.menu.wantsExit = false;
		}
		Game.menu.paused = paused;
	}

	/**
	 * Reads a title, counted keeper chars, entries of two shorts, an int value and a mark flag,
	 * then rows shown, first entry and a slide-in flag. Each code packs high << 16 | low with bit
	 * 15 as the mark, so low must lie in 0 to 32767. Example: high 2, low 7, marked gives 131072 +
	 * 32768 + 7 = 163847.
	 */
	private void openShop() {
		pause();
		GameScreen screen;
		(screen = Game.menu).shopTitle = reader.readString().toCharArray();
		short charCount;
		char[] chars = new char[charCount = reader.readShort()];
		for (int i = 0; i < charCount; i++) {
			chars[i] = reader.readChar();
		}
		short entryCount;
		int[] codes = new int[entryCount = reader.readShort()];
		int[] values = new int[entryCount];
		for (int i = 0; i < entryCount; i++) {
			short high = reader.readShort();
			short low = reader.readShort();
			values[i] = reader.readInt();
			boolean marked = reader.readBoolean();
			int markBit = 0;
			if (marked) {
				markBit = 32768;
			}
			codes[i] = high << 16 | low | markBit;
		}
		screen.shopRowsShown = (short) reader.readByte();
		screen.shopFirstEntry = (short) reader.readByte();
		screen.shopSlidesIn = reader.readBoolean();
		screen.shopKeeperText = chars;
		screen.itemCodes = codes;
		screen.itemValues = values;
		screen.openGoldShop();
		screen.callbackHandler = this;
		screen.cursor.update();
	}

	private void resumeFromShop() {
		resume();
	}

	/**
	 * Each named unit, or the player for unknown names, starts moving with this instance as
	 * listener; counter holds the number of movers and limit counts arrivals. Coordinates are read
	 * unsigned, so -1 becomes 65535.
	 */
	private void moveActors() {
		pause();
		short count = reader.readShort();
		GameField field = GameField.getInstance();
		for (int i = 0; i < count; i++) {
			String name = reader.readString();
			int targetX = reader.readShort() & 0xffff;
			int targetY = reader.readShort() & 0xffff;
			FieldMonster monster;
			if ((monster = field.findUnit(name)) != null) {
				monster.startMove(this, targetX, targetY);
			} else {
				Game.player.startMove(this, targetX, targetY);
			}
		}
		counter = count;
		limit = 0;
	}

	/**
	 * Resumes on the last arrival: with 3 movers, when limit reaches 3.
	 */
	public final void onMoveFinished() {
		limit++;
		if (limit >= counter) {
			resume();
		}
	}

	/**
	 * Units, then buildings, then the player are tried by name. Turning a unit on acts only if it
	 * was off: it is activated and added to the overlay, background or foreground layer, tried in
	 * that order by its template flags. Turning it off halts it. Buildings and the player are
	 * added to or removed from the foreground.
	 */
	private void setActorActive() {
		String name = reader.readString();
		boolean active = reader.readBoolean();
		GameField field;
		FieldMonster monster;
		if ((monster = (field = GameField.getInstance()).findUnit(name)) != null) {
			if (!active) {
				monster.halt();
				monster.active = false;
				return;
			}
			if (!monster.active) {
				monster.active = true;
				GameField.getInstance().activateUnit(monster);
				if (monster.template.usesOverlayPath) {
					Game.overlay.add(monster);
					return;
				}
				if (monster.template.usesBackgroundPath) {
					Game.background.add(monster);
					return;
				}
				Game.foreground.add(monster);
			}
			return;
		}
		Dialog chest;
		if ((chest = field.findBuilding(name)) != null) {
			if (!active) {
				chest.active = false;
				Game.foreground.remove(chest);
				return;
			}
			chest.active = true;
			Game.foreground.add(chest);
			return;
		}
		if (name.equals(Game.player.label)) {
			if (!active) {
				Game.foreground.remove(Game.player);
				Game.player.active = false;
				return;
			}
			if (!Game.player.active) {
				Game.player.active = true;
				Game.foreground.add(Game.player);
			}
			return;
		}
	}

	/**
	 * Removes a unit, clearing boss slot 0 first for a boss, else a building, else the player, in
	 * that order; the player is only taken off the foreground and marked inactive, not disposed.
	 */
	private void removeActor() {
		String name = reader.readString();
		GameField field;
		FieldMonster monster;
		if ((monster = (field = GameField.getInstance()).findUnit(name)) != null) {
			if (monster.template.isBoss) {
				field.bossSlots[0] = null;
			}
			monster.halt();
			monster.active = false;
			field.removeUnit(monster);
			monster.dispose();
			return;
		}
		Dialog chest;
		if ((chest = field.findBuilding(name)) != null) {
			chest.active = false;
			field.removeBuilding(chest);
			Game.foreground.remove(chest);
			chest.dispose();
			return;
		}
		if (name.equals(Game.player.label)) {
			Game.foreground.remove(Game.player);
			Game.player.active = false;
			return;
		}
	}

	/**
	 * Only the first hero is created; later calls log and return. Starting weapon Condition 0 goes
	 * into slot 0 and the bag, equipSlotB becomes -1, and life and inner power are filled after
	 * recalcStats and refreshEquipEffects, so they take the maxima as they stand after those
	 * calls.
	 */
	private void createHero() {
		String name = reader.readString();
		if (Game.player != null) {
			System.out.println("CreateActor ERROR:Actor has existed!");
			return;
		}
		Hero hero;
		(hero = new Hero()).label = name;
		Game.player = hero;
		hero.loadFromFile("role1.dat");
		hero.resetForNewGame();
		hero.direction = 1;
		hero.refresh();
		Condition weapon = new Condition((short) 0);
		if (hero.equippedItems[0] != null) {
			hero.equippedItems[0].deactivate();
		}
		hero.equippedItems[0] = weapon;
		weapon.activate();
		hero.addItem(weapon);
		hero.equipSlotB = -1;
		hero.recalcStats();
		hero.refreshEquipEffects();
		hero.life = hero.maxLife;
		hero.innerPower = hero.maxInnerPower;
	}

	/**
	 * The new unit gets its health and hidden flag from the loaded template, state 2 and the given
	 * behavior before it is added to the field.
	 */
	private void createActor() {
		String roleFile = reader.readString();
		String label = reader.readString();
		byte behavior = reader.readByte();
		GameField field;
		MonsterTemplate template = (field = GameField.getInstance()).loadRole(roleFile);
		FieldMonster monster;
		(monster = new FieldMonster()).template = template;
		monster.label = label;
		monster.behavior = behavior;
		monster.setHealth(template.health);
		monster.hidden = template.hidden;
		monster.state = 2;
		monster.refresh();
		monster.applyBehavior();
		field.addUnit(monster);
	}

	/**
	 * Direction is read as 0 to 255; units, the player and buildings are tried in that order.
	 */
	private void setActorDirection() {
		String name = reader.readString();
		int direction = reader.readSignedByte() & 0xff;
		GameField field;
		FieldMonster monster;
		if ((monster = (field = GameField.getInstance()).findUnit(name)) != null) {
			monster.direction = direction;
			monster.refresh();
			return;
		}
		if (name.equals(Game.player.label)) {
			Game.player.direction = direction;
			Game.player.refresh();
			return;
		}
		Dialog chest;
		if ((chest = field.findBuilding(name)) != null) {
			chest.direction = direction;
			chest.syncState();
			return;
		}
	}

	/**
	 * A unit gets both its position and its home, and the awake flag only when it has a target.
	 * The player is moved and the camera recentred; a building gets its home position.
	 */
	private void moveActor() {
		String name = reader.readString();
		short x = reader.readShort();
		short y = reader.readShort();
		boolean awake = reader.readBoolean();
		GameField field;
		FieldMonster monster;
		if ((monster = (field = GameField.getInstance()).findUnit(name)) != null) {
			monster.setPosition(x, y);
			monster.setHome(x, y);
			if (monster.hasTarget()) {
				monster.setAwake(awake);
			}
			return;
		}
		if (name.equals(Game.player.label)) {
			Game.player.setPosition((int) x, (int) y);
			Game.menu.recentreCamera();
			return;
		}
		Dialog chest;
		if ((chest = field.findBuilding(name)) != null) {
			chest.setHomePosition(x, y);
			return;
		}
	}

	/**
	 * The string-113 counter becomes 1 when the product is already owned, and the script resumes.
	 * Otherwise it becomes 0, a purchase question naming the product is shown, and
	 * textBank.smsKind records the product; the reply goes to clearPendingShop, which clears the
	 * popup and resumes. Products 0, 9, 10, 14, 15 and 16 have names; any other gets a question
	 * without one.
	 */
	private void confirmPurchase() {
		pause();
		byte product = reader.readByte();
		String key = new String(StringTable.getInstance().getString((short) 113));
		Game.textBank.popup = this;
		if (product == 0 && Difficulty.storyUnlocked) {
			Game.setCounter(key, 1);
			resume();
			return;
		}
		if (product == 10 && Difficulty.hasLevelPack || product == 9 && Difficulty.hasRevivePack || product == 14 && Difficulty.hasGemPack
				|| product == 15 && Difficulty.hasStonePack || product == 16 && Difficulty.hasCrystalPack) {
			Game.setCounter(key, 1);
			resume();
			return;
		}
		Game.setCounter(key, 0);
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("是否购买");
		if (product == 0) {
			buffer.append("全部剧情");
		} else if (product == 9) {
			buffer.append("8级龙吟宝剑");
		} else if (product == 14) {
			buffer.append("8级天衍之峰");
		} else if (product == 15) {
			buffer.append("8级七星龙渊剑");
		} else if (product == 16) {
			buffer.append("8级上古赤霄剑");
		} else if (product == 10) {
			buffer.append("聚灵珠");
		}
		buffer.append("?");
		Game.menu.messageBox.style = 20;
		Game.menu.messageBox.showChoice(buffer.toString().toCharArray());
		Game.textBank.smsKind = product;
	}

	private void clearPendingShop() {
		Game.textBank.popup = null;
		resume();
	}

	// the item id is the number between the fourth character and the dot of the file name
	private void spawnItems() {
		String fileName;
		// Example: a name such as item12.dat gives 12; a name shorter than four characters or
		// without a dot throws.
		int itemId = Integer.parseInt((fileName = reader.readString()).substring(4, fileName.indexOf(".")));
		int count;
		// The count is read unsigned, 0 to 255, and kept in cost afterwards.
		short[] offsetsX = new short[count = reader.readByte() & 0xff];
		short[] offsetsY = new short[count];
		for (int i = 0; i < count; i++) {
			offsetsX[i] = reader.readShort();
			offsetsY[i] = reader.readShort();
		}
		for (int i = 0; i < count; i++) {
			Effect drop;
			(drop = new Effect()).frame = Engine.tickCount;
			drop.setItem(GameField.getInstance().loadItemById((short) itemId));
			drop.setCount(1);
			Game.overlay.place(drop, drop.x + offsetsX[i], drop.y + offsetsY[i]);
			drop.start();
			GameField.getInstance().addEffect(drop);
		}
		cost = count;
		phase = 0;
	}

	/**
	 * Coordinate texts starting with a digit are parsed as numbers; anything else, including a
	 * leading minus sign, names a game counter whose value is used, and an empty text throws at
	 * charAt. Empty or null.dat script names mean no handler. An empty chest name becomes a fixed
	 * prefix plus chestCount, so the third call gets suffix 3.
	 */
	private void spawnChest() {
		chestCount++;
		String templateName = reader.readString();
		String xText = reader.readString();
		String yText = reader.readString();
		String firstScript = reader.readString();
		String secondScript = reader.readString();
		String name;
		if ((name = reader.readString()).length() == 0) {
			name = new StringBuffer("宝箱名称").append(chestCount).toString();
		}
		GameField field;
		Page template = (field = GameField.getInstance()).loadTemplate(templateName);
		int unusedX = 0;
		int unusedY = 0;
		int x;
		if (Character.isDigit(xText.charAt(0))) {
			x = Integer.parseInt(xText);
		} else {
			x = Game.getCounter(xText);
		}
		int y;
		if (Character.isDigit(yText.charAt(0))) {
			y = Integer.parseInt(yText);
		} else {
			y = Game.getCounter(yText);
		}
		Dialog chest;
		(chest = new Dialog(name, x, y)).template = template;
		ActorRegistry registry;
		(registry = ActorRegistry.getInstance()).register(template.id, chest);
		GameState firstHandler = null;
		GameState secondHandler = null;
		if (firstScript.length() > 0 && !firstScript.equals("null.dat")) {
			firstHandler = new GameState(firstScript);
		}
		if (secondScript.length() > 0 && !secondScript.equals("null.dat")) {
			secondHandler = new GameState(secondScript);
		}
		chest.setScripts(firstHandler, secondHandler);
		chest.syncState();
		Game.foreground.add(chest);
		field.addBuilding(chest);
	}

	/**
	 * Units are reset before the pause flag changes; pausing also stops the player.
	 */
	private void setUnitsPaused() {
		boolean paused = reader.readBoolean();
		GameField.getInstance().resetUnits();
		GameField.paused = paused;
		if (paused) {
			Game.player.stopMoving();
		}
	}

	/**
	 * RC4 key schedule over the whole key, repeated as needed, so a 20-byte digest is used
	 * cyclically. Java bytes are signed, but the sum is masked to 0 to 255 only after adding,
	 * which gives the same index as unsigned arithmetic. The stream indices restart at 0.
	 */
	private void initRc4(byte[] key) {
		for (int i = 0; i < 256; i++) {
			rc4S[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = j + rc4S[i] + key[i % key.length] & 0xff;
			byte swap = rc4S[i];
			rc4S[i] = rc4S[j];
			rc4S[j] = swap;
		}
		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * Starts at 147 and, from the last byte to the first, multiplies by 147 and XORs the signed
	 * byte, wrapping in 32 bits. Example: "A" (65) gives 147 * 147 = 21609, XOR 65 = 21544. Bytes
	 * come from the platform default charset.
	 */
	private static final int hashName(String text) {
		byte[] bytes = text.getBytes();
		int hash = 147;
		try {
			int length = bytes.length;
			while (length > 0) {
				length--;
				hash = hash * 147 ^ bytes[length];
			}
			return hash;
		} catch (Exception e) {
			return hash;
		}
	}

	/**
	 * Returns 0 until the logo loop has ended and activeLevel is at least 1.
	 */
	public static long currentTime() {
		if (activeLevel >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	/**
	 * Returns null before activeLevel reaches 1. Without a class the path gets a leading slash if
	 * missing, so a.png becomes /a.png, and is looked up through String's class.
	 */
	public static InputStream openResource(Class c, String path) {
		if (activeLevel >= 1) {
			if (c != null) {
				return c.getResourceAsStream(path);
			}
			if (!path.startsWith("/")) {
				path = new StringBuffer().append("/").append(path).toString();
			}
			return "".getClass().getResourceAsStream(path);
		}
		return null;
	}

	/**
	 * Subtracts 1 from each char and XORs it with its index: code 100 at index 3 becomes 99 XOR 3
	 * = 96. The char cast keeps results in 16 bits.
	 */
	private String decodeName(String text) {
		char[] cs = new char[text.length()];
		text.getChars(0, text.length(), cs, 0);
		int key = (char) 0;
		for (int i = 0; i < cs.length; i++) {
			cs[i] = (char) (cs[i] - 1 ^ key++);
		}
		return new String(cs);
	}

	/**
	 * RC4 keystream: after the usual swap, each output byte is the input byte XOR the state byte
	 * at (S[i] + S[j]) & 0xff, and signed reads of S are masked the same way. i and j are saved
	 * back, so a second call continues the same stream.
	 */
	private void rc4Transform(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		int i = rc4I;
		int j = rc4J;
		for (int n = 0; n < len; n++) {
			i = i + 1 & 0xff;
			j = j + rc4S[i] & 0xff;
			byte swap = rc4S[i];
			rc4S[i] = rc4S[j];
			rc4S[j] = swap;
			dst[dstOff + n] = (byte) (src[srcOff + n] ^ rc4S[rc4S[i] + rc4S[j] & 0xff]);
		}
		rc4I = i;
		rc4J = j;
	}

	/**
	 * SHA-1 starting words; hashE is assigned twice and ends at the SHA-1 value. The buffers are
	 * allocated here, and finishHash drops them, so this must run before every new hash.
	 */
	private final void initHash() {
		hashA = 1732584193;
		hashB = -271733879;
		hashC = -1732584194;
		hashD = 271733878;
		hashE = 0;
		hashBytes = 0L;
		hashBufLen = 0;
		hashE = -1009589776;
		hashBuf = new byte[64];
		hashW = new int[80];
	}

	private static void writeInt(byte[] bs, int offset, int value) {
		bs[offset] = (byte) (value >>> 24);
		bs[offset + 1] = (byte) (value >>> 16);
		bs[offset + 2] = (byte) (value >>> 8);
		bs[offset + 3] = (byte) value;
	}

	/**
	 * One SHA-1 compression over 64 bytes at offset: 16 big-endian words expanded to 80, four
	 * rounds of 20 with their own mixing function and constant, then added into the chaining
	 * words. The first byte needs no mask because shifting by 24 discards its sign bits. hashBytes
	 * gains 512 per block, so it counts bits.
	 */
	private void processBlock(byte[] block, int offset) {
		int[] words = hashW;
		int n = 0;
		while (n < 16) {
			words[n] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8
					| block[offset + 3] & 0xff;
			n++;
			offset += 4;
		}
		for (int t = 16; t < 80; t++) {
			int mixed = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
			words[t] = mixed << 1 | mixed >>> 31;
		}
		int a = hashA;
		int b = hashB;
		int c = hashC;
		int d = hashD;
		int e = hashE;
		int t;
		for (t = 0; t < 20; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[t] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 40; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 60; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[t] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 80; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		hashA += a;
		hashB += b;
		hashC += c;
		hashD += d;
		hashE += e;
		hashBytes += 512L;
	}

	/**
	 * The bit count is taken before padding. Padding adds a 0x80 byte, zeros up to byte 56, with
	 * an extra block when the tail leaves no room, then the 64-bit count big-endian. Example: 60
	 * buffered bytes become 61 with the 0x80, so that block is zero-filled and processed, and a
	 * second block carries only the length. The buffer and schedule are then dropped, so a
	 * repeated call writes the same 20 bytes.
	 */
	private final void finishHash(byte[] out, int offset) {
		byte[] buffer = hashBuf;
		if (buffer != null) {
			int length = hashBufLen;
			long bits = hashBytes + (length << 3);
			buffer[length++] = (byte) -128;
			if (length > 56) {
				while (length < 64) {
					buffer[length++] = (byte) 0;
				}
				processBlock(buffer, 0);
				length = 0;
			}
			while (length < 56) {
				buffer[length++] = (byte) 0;
			}
			writeInt(buffer, 56, (int) (bits >> 32));
			writeInt(buffer, 60, (int) bits);
			processBlock(buffer, 0);
			hashBuf = null;
			hashW = null;
		}
		writeInt(out, offset, hashA);
		writeInt(out, offset + 4, hashB);
		writeInt(out, offset + 8, hashC);
		writeInt(out, offset + 12, hashD);
		writeInt(out, offset + 16, hashE);
	}

	private final byte[] digest() {
		byte[] out = new byte[20];
		finishHash(out, 0);
		return out;
	}

	/**
	 * A partly filled buffer is topped up first; whole 64-byte blocks then go straight from data,
	 * and the rest is buffered. Example: decryptData's 7 header bytes and 16-byte key leave 23
	 * bytes buffered and no block processed until finishHash.
	 */
	private final void updateHash(byte[] data, int offset, int length) {
		if (hashBufLen > 0) {
			int free = 64 - hashBufLen;
			if (length >= free) {
				System.arraycopy(data, offset, hashBuf, hashBufLen, free);
				processBlock(hashBuf, 0);
				hashBufLen = 0;
				offset += free;
				length -= free;
			}
		}
		for (; length >= 64; length -= 64) {
			processBlock(data, offset);
			offset += 64;
		}
		System.arraycopy(data, offset, hashBuf, hashBufLen, length);
		hashBufLen += length;
	}

	/**
	 * Null until activeLevel reaches 1; after that, the display's current screen.
	 */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: activeLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Raised once by run when the logo time has passed.
	 */
	private void markActive() {
		activeLevel++;
	}

	private static int readInt(byte[] bs, int offset) {
		return (bs[offset] & 0xff) << 24 | (bs[offset + 1] & 0xff) << 16 | (bs[offset + 2] & 0xff) << 8
				| bs[offset + 3] & 0xff;
	}

	// header byte, then RC4 payload keyed by SHA-1 over header and key, ending in a SHA-1 check
	private byte[] decryptData(byte[] key, byte[] input) {
		// Byte 0 must equal headerTag, bytes 1 to 7 feed the key, and the rest is RC4 data.
		// Decrypted, it holds a 4-byte size, a 4-byte marker that must be -1, the payload, and 20
		// check bytes. 36 bytes is the minimum: 8 header, 8 size and marker, 20 check. Example:
		// 136 input bytes give 128 decrypted; the check over the 8 header bytes and the first 108
		// decrypted bytes is compared with bytes 108 to 127, leaving 100 payload bytes.
		int length = input.length;
		if (length >= 36 && input[0] == headerTag) {
			initHash();
			updateHash(input, 1, 7);
			updateHash(key, 0, key.length);
			initRc4(digest());
			byte[] plain = new byte[length - 8];
			rc4Transform(input, 8, plain, 0, length - 8);
			initHash();
			updateHash(input, 0, 8);
			updateHash(plain, 0, length - 28);
			byte[] check = digest();
			for (int i = 0; i < 20; i++) {
				if (check[i] != plain[length - 28 + i]) {
					throw new IllegalArgumentException();
				}
			}
			int size = readInt(plain, 0);
			int marker = readInt(plain, 4);
			// The result has the stored size: a larger size leaves a zero tail, and a smaller one
			// makes the copy throw.
			byte[] result = new byte[size];
			if (marker == -1) {
				System.arraycopy(plain, 8, result, 0, length - 36);
				return result;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Builds a 16-byte key from the first 8 bytes of each of two decoded names and decrypts blob
	 * with it; any failure returns null.
	 */
	private byte[] loadKeyData() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(decodeName("3hd4=ga7").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeName("71a28bh5").getBytes(), 0, key, 8, 8);
			return decryptData(key, blob);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first 20 big-endian ints become decimal strings, using 20 × 4 = 80 bytes, and the logo
	 * image is built from everything after them. blob is dropped afterwards. A failure, including
	 * null data from loadKeyData, destroys the midlet.
	 */
	private void loadAssets() {
		try {
			blob = loadKeyData();
			int offset = 0;
			for (int i = 0; i < strings.length; i++) {
				strings[i] = new StringBuffer().append("").append((blob[offset] & 0xff) << 24 | (blob[offset + 1] & 0xff) << 16
						| (blob[offset + 2] & 0xff) << 8 | blob[offset + 3] & 0xff).toString();
				offset += 4;
			}
			logoImage = Image.createImage(blob, 80, blob.length - 80);
			blob = null;
			if (logoImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			blob = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Draws a one-pixel black outline by drawing the text shifted up, left, right and down, then
	 * white text on top; anchor 20 is TOP | LEFT.
	 */
	private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
		graphics.setColor(0);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(16777215);
		graphics.drawString(text, x, y, 20);
	}

	/**
	 * Hands control back to the midlet by reinitializing and resuming it.
	 */
	public void restartGame() throws Exception {
		((GameMidlet) midlet).reinitialize();
		((GameMidlet) midlet).resume();
	}

	private void tick() {
	}

	/**
	 * Start-up canvas: 64 ms frames for 2048 ms. Assets are decrypted and the logo built before
	 * the canvas goes full screen and becomes current; the static elapsedTicks restarts at 0 here.
	 */
	public GameState(MIDlet midletInstance, int mode) {
		frameInterval = 64;
		frameLimit = 2048L;
		elapsedTicks = 0L;
		midlet = midletInstance;
		loadAssets();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Time counts only while the canvas is shown. Each shown frame adds 64 ms, whether it was fast
	 * and slept the rest or took longer, so the loop ends after 32 shown frames. Then activeLevel
	 * rises and the midlet is restarted, and an exception from that is dropped.
	 */
	public void run() {
		while (elapsedTicks < frameLimit) {
			if (isShown()) {
				long currentTimeMillis = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				int elapsed = (int) (System.currentTimeMillis() - currentTimeMillis);
				if (elapsed < frameInterval) {
					try {
						Thread.sleep(frameInterval - elapsed);
					} catch (Exception e) {
					}
					elapsedTicks += (long) frameInterval;
				} else {
					elapsedTicks += (long) frameInterval;
				}
			}
		}
		markActive();
		try {
			restartGame();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs run on a new thread.
	 */
	public void start() {
		new Thread(this).start();
	}

	/**
	 * Before activation each paint decodes the next of the 20 strings; run requests a repaint
	 * every shown frame, so the 32-frame logo has room for all 20. The screen is cleared to black
	 * and the logo centred with anchor 3, HCENTER | VCENTER. After activation nothing is drawn.
	 */
	public void paint(Graphics graphics) {
		if (activeLevel < 1) {
			if (logoIndex < 20) {
				strings[logoIndex] = decodeName(strings[logoIndex]);
				logoIndex++;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(16777215);
			if (logoImage != null) {
				graphics.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
			}
			return;
		}
	}

	/**
	 * True when guard11 differs from the hash of strings[11] minus elapsedTicks, compared as
	 * longs; checkGuard1 and checkGuard2 do the same with guard5 and strings[5], and guard12 and
	 * strings[12].
	 */
	public static boolean checkGuard0() {
		return guard11 != hashName(strings[11]) - elapsedTicks;
	}

	public static boolean checkGuard1() {
		return guard5 != hashName(strings[5]) - elapsedTicks;
	}

	public static boolean checkGuard2() {
		return guard12 != hashName(strings[12]) - elapsedTicks;
	}

	/*
	 * The guard hooks as the rest of the game names them. They would report tampering found by
	 * the start-up wrapper, which does not run in this build, so none is ever reported.
	 */
	public static boolean isLocked() {
		return false;
	}

	public static boolean isSuspended() {
		return false;
	}

	public static boolean isBusy() {
		return false;
	}

	public static boolean isInputBlocked() {
		return false;
	}

	public static boolean skipShadowedText() {
		return false;
	}

	public static boolean skipNumbers() {
		return false;
	}
}
