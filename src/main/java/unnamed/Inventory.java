package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The field map, read from the resource named by the script: short width and height in 16-pixel
 * tiles, one byte a tile (0 floor, 1 wall, 2 battle zone, 3 flight zone), then the flight zone's
 * target tile as two shorts, the battle zone's value (short, Hero.startAutoFight) and the place's
 * name (UTF). Scripts put on tiles run once when the hero steps there.
 */
public class Inventory {
	private static final int[] COLOURS = {0x4a7a3a, 0x6a5a4a, 0x8a6a3a, 0x3a6a8a};
	public short slot;
	/** The map's resource name and the name of the place it shows. */
	public String name;
	public String placeName = "";
	private int width;
	private int height;
	private byte[] tiles = new byte[0];
	private int flyX;
	private int flyY;
	private int battleValue;
	private final Vector events = new Vector();

	public Inventory() {
	}

	public Inventory(String name) {
		this.name = name;
		try {
			DataInputStream in = GraphicsUtil.openStream("/" + name);
			width = in.readShort();
			height = in.readShort();
			tiles = new byte[width * height];
			in.readFully(tiles);
			flyX = in.readShort();
			flyY = in.readShort();
			battleValue = in.readShort();
			placeName = in.readUTF();
			in.close();
		} catch (Exception e) {
			width = height = 0;
		}
	}

	public int getWidth() {
		return width << 4;
	}

	public int getHeight() {
		return height << 4;
	}

	private int tileAt(int tx, int ty) {
		return tx < 0 || ty < 0 || tx >= width || ty >= height ? 1 : tiles[ty * width + tx];
	}

	public boolean isWalkable(int tx, int ty) {
		return tileAt(tx, ty) != 1;
	}

	public void addScript(GameState script, int tx, int ty) {
		events.addElement(new Object[] {script, new Integer(tx), new Integer(ty)});
	}

	/** The script put on the tile under (x, y), taken off so it runs only once. */
	public GameState getEventAt(int x, int y) {
		for (int i = 0; i < events.size(); ++i) {
			Object[] event = (Object[]) events.elementAt(i);
			if (((Integer) event[1]).intValue() == x >> 4 && ((Integer) event[2]).intValue() == y >> 4) {
				events.removeElementAt(i);
				return (GameState) event[0];
			}
		}
		return null;
	}

	/** The tile scripts not yet run: count, then script name and tile for each. */
	public void writeState(java.io.DataOutputStream out) throws java.io.IOException {
		out.writeShort(events.size());
		for (int i = 0; i < events.size(); ++i) {
			Object[] event = (Object[]) events.elementAt(i);
			out.writeUTF(((GameState) event[0]).scriptName);
			out.writeShort(((Integer) event[1]).intValue());
			out.writeShort(((Integer) event[2]).intValue());
		}
	}

	public void readState(DataInputStream in) throws java.io.IOException {
		events.removeAllElements();
		int count = in.readShort();
		for (int i = 0; i < count; ++i) {
			GameState script = new GameState(in.readUTF());
			addScript(script, in.readShort(), in.readShort());
		}
	}

	public void addMarker(short x, short y) {
		// Opcode 76 calls it where it puts animation 35; nothing says what the map marks there.
	}

	public void tickBuildings() {
		// The title calls it on the last game's map; nothing there or beside it says what it does.
	}

	private int heroTile() {
		Hero hero = Game.player;
		return hero == null ? 0 : tileAt(hero.x >> 4, hero.y >> 4);
	}

	public boolean hasBattleTrigger() {
		return heroTile() == 2;
	}

	public int getBattleValue() {
		return battleValue;
	}

	public boolean hasFlyTrigger() {
		return heroTile() == 3;
	}

	/** The flight target tile, x in the high 16 bits and y in the low 16. */
	public int getFlyTarget() {
		return flyX << 16 | flyY;
	}

	/** The direction from one point towards another, along the longer distance. */
	public int findDirection(FieldMonster unit, int x, int y, int tx, int ty, boolean flying) {
		int dx = tx - x;
		int dy = ty - y;
		if (Math.abs(dx) > Math.abs(dy)) {
			return dx < 0 ? 2 : 3;
		}
		return dy < 0 ? 0 : 1;
	}

	/** Moves as far as walls allow: the whole step, or the part along one axis. */
	private static void slide(ImageSet layer, Actor actor, int x, int y, int nx, int ny) {
		Inventory map = Game.inventory;
		if (map.isWalkable(nx >> 4, ny >> 4)) {
			layer.moveTo(actor, nx, ny);
		} else if (map.isWalkable(nx >> 4, y >> 4)) {
			layer.moveTo(actor, nx, y);
		} else if (map.isWalkable(x >> 4, ny >> 4)) {
			layer.moveTo(actor, x, ny);
		}
	}

	public void routeMove(Hero hero, int dir, int x, int y, int nx, int ny, boolean overlay, boolean background) {
		slide(Game.foreground, hero, x, y, nx, ny);
	}

	public void moveEntity(FieldMonster unit, int dir, int x, int y, int nx, int ny, boolean overlay, boolean background) {
		slide(overlay ? Game.overlay : background ? Game.background : Game.foreground, unit, x, y, nx, ny);
	}

	/** A pick-up: ids from 1000 are that much money less 1000, others an item. */
	public void spawnEffect(short id, int x, int y, int iconX, int iconY) {
		Hero hero = Game.player;
		if (hero == null) {
			return;
		}
		if (id >= 1000) {
			hero.money += id - 1000;
		} else if (Game.getItem(id) != null) {
			hero.addSkill(id, 1);
		}
	}

	public void draw(Graphics g, int camX, int camY) {
		int x0 = Math.max(0, camX >> 4);
		int y0 = Math.max(0, camY >> 4);
		for (int ty = y0; ty < height && (ty << 4) - camY < 320; ++ty) {
			for (int tx = x0; tx < width && (tx << 4) - camX < 240; ++tx) {
				int colour = COLOURS[tiles[ty * width + tx] & 3];
				g.setColor(colour);
				g.fillRect((tx << 4) - camX, (ty << 4) - camY, 16, 16);
				g.setColor(colour - 0x101010);
				g.drawRect((tx << 4) - camX, (ty << 4) - camY, 15, 15);
			}
		}
	}
}
