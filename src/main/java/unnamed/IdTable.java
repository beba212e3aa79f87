/*
 * Maps short keys to objects using two parallel arrays that are searched linearly. put replaces
 * the value of a key already present, or appends a new entry and doubles both arrays when they are
 * full. remove shifts later entries down, so indices 0 to size-1 stay packed in insertion order
 * for valueAt.
 */
package unnamed;

/** Objects under short ids, kept in insertion order so valueAt can walk them. */
public final class IdTable {
	public int size;
	private short[] keys;
	private Object[] values;

	public IdTable(int capacity) {
		// A floor of 4 keeps the doubling in put from growing a zero-length array to zero.
		keys = new short[capacity < 4 ? 4 : capacity];
		values = new Object[keys.length];
	}

	private int indexOf(short key) {
		for (int i = 0; i < size; ++i) {
			if (keys[i] == key) {
				return i;
			}
		}
		return -1;
	}

	public Object get(short key) {
		int i = indexOf(key);
		return i < 0 ? null : values[i];
	}

	public void put(short key, Object value) {
		int i = indexOf(key);
		if (i >= 0) {
			values[i] = value;
			return;
		}
		if (size == keys.length) {
			short[] k = new short[size * 2];
			Object[] v = new Object[size * 2];
			System.arraycopy(keys, 0, k, 0, size);
			System.arraycopy(values, 0, v, 0, size);
			keys = k;
			values = v;
		}
		keys[size] = key;
		values[size++] = value;
	}

	public void remove(short key) {
		int i = indexOf(key);
		if (i < 0) {
			return;
		}
		--size;
		System.arraycopy(keys, i + 1, keys, i, size - i);
		System.arraycopy(values, i + 1, values, i, size - i);
		// The vacated last slot is nulled so the table no longer holds the removed object.
		values[size] = null;
	}

	public Object valueAt(int index) {
		return values[index];
	}

	public void clear() {
		for (int i = 0; i < size; ++i) {
			values[i] = null;
		}
		size = 0;
	}
}
