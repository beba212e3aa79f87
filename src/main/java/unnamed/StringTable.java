/*
 * Reads /text.txt once, on first use, and splits it at each '\n' into char arrays indexed by text
 * id. Every lookup after that serves those arrays.
 */
package unnamed;

/** The game's fixed texts, line n of /text.txt being text id n. */
public final class StringTable {
	private static StringTable instance;
	private char[][] texts;

	public static StringTable getInstance() {
		if (instance == null) {
			instance = new StringTable();
		}
		return instance;
	}

	private StringTable() {
		String all = GraphicsUtil.readText("/text.txt");
		java.util.Vector lines = new java.util.Vector();
		int start = 0;
		// With start <= length, text ending in '\n' adds a final empty line. A null text leaves
		// the table with no lines.
		while (all != null && start <= all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			lines.addElement(all.substring(start, end));
			start = end + 1;
		}
		texts = new char[lines.size()][];
		for (int i = 0; i < texts.length; ++i) {
			texts[i] = ((String) lines.elementAt(i)).toCharArray();
		}
	}

	public char[] getString(short id) {
		// An id outside the table, negative ones included, gives an empty array rather than null.
		return id >= 0 && id < texts.length ? texts[id] : new char[0];
	}

	public void appendString(short id, StringBuffer buffer) {
		buffer.append(getString(id));
	}
}
