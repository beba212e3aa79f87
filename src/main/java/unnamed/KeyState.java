package unnamed;

/**
 * Polled key state: index 0-9 are the digit keys, 10 left, 11 up, 12 right, 13 down, 14 fire,
 * 17 the left soft key and 18 the right one. A key counts as pressed while it is held and, after
 * a quick tap, until the tick that saw it ends.
 */
public final class KeyState {
	private int down;
	private int tapped;

	public static int indexOf(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57) {
			return keyCode - 48;
		}
		switch (keyCode) {
		case -3: return 10;
		case -1: return 11;
		case -4: return 12;
		case -2: return 13;
		case -5: return 14;
		case -6: return 17;
		case -7: return 18;
		default: return -1;
		}
	}

	public void press(int keyCode) {
		int index = indexOf(keyCode);
		if (index >= 0) {
			down |= 1 << index;
			tapped |= 1 << index;
		}
	}

	public void release(int keyCode) {
		int index = indexOf(keyCode);
		if (index >= 0) {
			down &= ~(1 << index);
		}
	}

	public boolean isPressed(int index) {
		return ((down | tapped) & 1 << index) != 0;
	}

	/** Ends the tick: taps already seen no longer count. */
	public void update() {
		tapped = 0;
	}

	/** Forgets every key, so a key must be pressed again to count. */
	public void clear() {
		down = 0;
		tapped = 0;
	}

	public void consume() {
		clear();
	}
}
