package unnamed;

/**
 * A chest (or any still thing) on the field. Opening it runs hint, its first script, and shows the
 * opened look (mode 1); afterwards altHint, when given, runs instead.
 */
public class Dialog extends Actor {
	public GameState hint;
	public GameState altHint;
	public byte kind;
	public byte mode;
	public Page page;
	public Page template;

	public Dialog(String name, int x, int y) {
		this.label = name;
		this.active = true;
		setPosition(x, y);
	}

	public void setScripts(GameState first, GameState second) {
		hint = first;
		altHint = second;
	}

	/** The script to run if the chest is used now. */
	public GameState getPayload() {
		return mode == 0 ? hint : altHint;
	}

	public boolean isDone() {
		return getPayload() == null;
	}

	/** Opens the chest and hands back the script to run, restarted. */
	public GameState getEvent() {
		GameState event = getPayload();
		if (mode == 0) {
			mode = 1;
			syncState();
		}
		if (event != null) {
			event.reset();
		}
		return event;
	}

	public void getTouchBounds(Rect box) {
		box.set(x - 12, y - 20, x + 12, y + 4);
	}

	public void init() {
		syncState();
	}

	/** Shows animation mode (0 closed, 1 opened) of the chest's sprite. */
	public void syncState() {
		if (template != null && page == null) {
			page = template;
		}
		showAnimation(page == null ? id : page.spriteId, mode);
	}

	public void onArrive() {
	}

	public void dispose() {
		active = false;
		Game.foreground.remove(this);
	}
}
