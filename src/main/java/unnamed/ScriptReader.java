/*
 * Holds one byte array and a read position, and reads big-endian bytes, shorts, ints and
 * length-prefixed strings from it in sequence. load must come first. Every read moves pos past
 * what it took. Nothing checks the array's end, so reading past it throws.
 */
package unnamed;

/** Reads big-endian values out of a script or program held in memory. */
public final class ScriptReader {
	private byte[] data;
	private int pos;

	public void load(byte[] bytes) {
		data = bytes;
		pos = 0;
	}

	public void rewind() {
		pos = 0;
	}

	public void skip(int count) {
		pos += count;
	}

	public byte readByte() {
		return data[pos++];
	}

	public byte readSignedByte() {
		return readByte();
	}

	public boolean readBoolean() {
		return readByte() != 0;
	}

	public short readShort() {
		// The first byte is the high one: bytes 0x12 0x34 give 0x1234. Masking with 255 stops a
		// negative byte from filling the upper bits.
		int hi = data[pos++] & 255;
		return (short) (hi << 8 | data[pos++] & 255);
	}

	public char readChar() {
		return (char) readShort();
	}

	public int readInt() {
		// Both halves are masked to 16 bits, so a low half such as 0x8000 adds no sign bits over
		// the high half.
		int hi = readShort() & 0xFFFF;
		return hi << 16 | readShort() & 0xFFFF;
	}

	public int readNumber() {
		return readInt();
	}

	/** A string as DataOutputStream.writeUTF writes it. */
	public String readString() {
		// The length prefix counts bytes, not characters. The loop stops when pos reaches the byte
		// end.
		int length = readShort() & 0xFFFF;
		StringBuffer sb = new StringBuffer(length);
		int end = pos + length;
		while (pos < end) {
			int c = data[pos++] & 255;
			// A three-byte form takes 4 + 6 + 6 bits: 0xE4 0xB8 0x80 gives 0x4E00. Two-byte forms
			// take 5 + 6 bits, and smaller bytes pass through as they are.
			if (c >= 0xE0) {
				c = (c & 0x0F) << 12 | (data[pos++] & 0x3F) << 6 | data[pos++] & 0x3F;
			} else if (c >= 0xC0) {
				c = (c & 0x1F) << 6 | data[pos++] & 0x3F;
			}
			sb.append((char) c);
		}
		return sb.toString();
	}
}
