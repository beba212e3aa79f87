/*
 * Reads one stage header from a stream in a fixed order: an Action, an AiBehavior, a flag, a short
 * maximum and a byte interval.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StageHeader {

	public Action action;

	public AiBehavior behavior;

	public boolean openFlag;

	public int monsterMax;

	public int segInterval;

	public final void read(DataInputStream stream) throws IOException {
		this.action = Action.fromStream(stream);
		this.behavior = AiBehavior.fromStream(stream);
		this.openFlag = stream.readBoolean();
		this.monsterMax = stream.readShort();
		// The byte is masked to 0–255 before scaling by 1000, so 0xFF yields 255000 rather than
		// -1000.
		this.segInterval = (stream.readByte() & 255) * 1000;
	}
}
