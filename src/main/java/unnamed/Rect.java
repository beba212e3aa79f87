package unnamed;

/**
 * An axis-aligned box given by two corners; right and bottom are exclusive. An empty box has no
 * area.
 */
public final class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	/** The box between two corners, in either order. */
	public void set(int x1, int y1, int x2, int y2) {
		left = Math.min(x1, x2);
		top = Math.min(y1, y2);
		right = Math.max(x1, x2);
		bottom = Math.max(y1, y2);
	}

	public void clear() {
		left = top = right = bottom = 0;
	}

	public boolean isEmpty() {
		return right <= left || bottom <= top;
	}

	public int width() {
		return right - left;
	}

	public int height() {
		return bottom - top;
	}

	public int getHeight() {
		return height();
	}

	public void moveTo(int x, int y) {
		right += x - left;
		bottom += y - top;
		left = x;
		top = y;
	}

	public boolean contains(int x, int y) {
		return x >= left && x < right && y >= top && y < bottom;
	}

	/** Grows the box to take in the point; an empty box becomes that point. */
	public void include(int x, int y) {
		if (isEmpty()) {
			set(x, y, x + 1, y + 1);
			return;
		}
		if (x < left) left = x;
		if (y < top) top = y;
		if (x >= right) right = x + 1;
		if (y >= bottom) bottom = y + 1;
	}

	public boolean intersects(Rect other) {
		return !isEmpty() && !other.isEmpty() && left < other.right && other.left < right
				&& top < other.bottom && other.top < bottom;
	}

	public int overlapWidth(Rect other) {
		int w = Math.min(right, other.right) - Math.max(left, other.left);
		return w > 0 ? w : 0;
	}

	public int overlapHeight(Rect other) {
		int h = Math.min(bottom, other.bottom) - Math.max(top, other.top);
		return h > 0 ? h : 0;
	}
}
