package unnamed;

import java.io.DataInputStream;

/** A chest's template role file: the id of the sprite the chest is drawn with. */
public class Page {
	public short id;
	public short spriteId;

	public void load(String name) {
		try {
			DataInputStream in = GameField.getInstance().openResource(name);
			spriteId = in.readShort();
			in.close();
		} catch (Exception e) {
			spriteId = id;
		}
	}
}
