/*
 * Loads a bitmap font once, on the first getInstance call, from a resource stream holding a header
 * and then glyph records. It keeps the sorted code points, all glyph bitmaps (1 bit per pixel) in
 * one byte array, and each glyph's offset into that array. drawChar finds a glyph by binary search
 * and draws runs of set pixels as horizontal lines in the current Graphics colour. Code points
 * missing from the font are drawn with the Graphics' own font. The layout methods step x by
 * wideCharWidth+2 for chars above 127 and by narrowCharWidth+2 otherwise. They break lines on '&',
 * on '|' or at maxWidth, 14px apart. Scrollable text uses the static system font instead and
 * stores pageCount and arrowBlink between frames.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

	/** 系统字体，用于可滚动文本的渲染 */
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Shadow offsets */
	public final int[] shadowDx = {1, 1, -1, -1};
	/**
	 * Paired with shadowDx, the four entries give the diagonal offsets (±1, ±1). Each shadowed
	 * draw renders the text once per pair in the shadow colour before drawing it unshifted.
	 */
	public final int[] shadowDy = {1, -1, 1, -1};

	/** 字形数量 */
	public int glyphCount;

	/** 全角字符宽度（像素） */
	public int wideCharWidth;

	/** 全角字符高度（scanline行数） */
	public int wideCharRows;

	/** 全角字符总像素数（宽×高） */
	public int wideCharPixels;

	/** 全角字符每个字形的数据字节数 */
	public int wideGlyphBytes;

	/** 半角字符宽度（像素） */
	public int narrowCharWidth;

	/** 半角字符高度（scanline行数） */
	public int narrowCharRows;

	/** 半角字符总像素数 */
	public int narrowCharPixels;

	/** 半角字符每个字形的数据字节数 */
	public int narrowGlyphBytes;

	/** 每个字符对应的 Unicode 码点（排序后，用于二分查找） */
	public char[] glyphChars;

	/** 所有字形的位图数据拼接（每字形 MSB-first，1bit/像素） */
	public byte[] glyphBitmaps;

	/** 每个字形在 glyphBitmaps 中的起始偏移 */
	public short[] glyphOffsets;

	/**
	 * Created lazily by getInstance, so the font resource is read on the first call and the same
	 * object is returned afterwards.
	 */
	private static BitmapFont instance;

	public static BitmapFont getInstance() {
		if (instance == null) {
			instance = new BitmapFont();
		}
		return instance;
	}

	private BitmapFont() {
		load("/font.dat");
	}

	/**
	 * Horizontal step for a wide glyph including 2px spacing, the same value getCharAdvance and
	 * drawCharsWrapped use for chars above 127.
	 */
	public final int getWideAdvance() {
		return wideCharWidth + 2;
	}

	/** 翻页箭头闪烁开关 */
	public boolean arrowBlink;

	/** 文本超出可见区域时的可滚动页数 */
	public int pageCount;

	/**
	 * 从 font.dat 加载字体数据
	 */
	private void load(String res) {
		// Any exception while reading is caught and ignored, so after a failure the fields hold
		// whatever had been assigned up to that point.
		try {
			DataInputStream decompressed = GraphicsUtil.openStream(res);

			// 1. 读取头部信息
			this.glyphCount = decompressed.readShort();
			this.glyphChars = new char[this.glyphCount];
			this.glyphOffsets = new short[this.glyphCount];
			// Widths and row counts are single unsigned bytes read with read(). The pixel totals
			// derived from them later tell drawChar where a glyph's meaningful bits end inside its
			// last byte.
			this.wideCharWidth = decompressed.read();
			this.wideCharRows = decompressed.read();
			this.wideCharPixels = this.wideCharWidth * this.wideCharRows;
			this.wideGlyphBytes = decompressed.readShort();
			this.narrowCharWidth = decompressed.read();
			this.narrowCharRows = decompressed.read();
			this.narrowCharPixels = this.narrowCharWidth * this.narrowCharRows;
			this.narrowGlyphBytes = decompressed.readShort();

			// 2. 读取原始位图数据到临时缓冲区
			final byte[] rawBitmaps = new byte[this.glyphCount * this.wideGlyphBytes];
			decompressed.readInt(); // 跳过，不使用

			// Each record is a 2-byte code point followed by wide or narrow bitmap bytes, chosen
			// by that code point. The scratch buffer is sized as if every glyph were wide. Offsets
			// accumulate, e.g. narrowGlyphBytes 8 and wideGlyphBytes 24 with glyphs 'A' and a CJK
			// char give offsets 0 and 8 and a total of 32.
			short bitmapOffset = 0;
			for (int i = 0; i < this.glyphCount; i++) {
				this.glyphChars[i] = (char) decompressed.readShort();
				// 按全角/半角读取对应字节数
				int byteCount = this.narrowGlyphBytes;
				if (isWideChar(this.glyphChars[i])) {
					byteCount = this.wideGlyphBytes;
				}
				decompressed.readFully(rawBitmaps, bitmapOffset, byteCount);
				this.glyphOffsets[i] = bitmapOffset;
				bitmapOffset += byteCount;
			}

			// 3. 关闭流
			try { decompressed.close(); } catch (Exception ignored) {}

			// 4. 拷贝到精确大小的 glyphBitmaps
			this.glyphBitmaps = new byte[bitmapOffset];
			// Trims the scratch buffer to exactly the bytes read.
			System.arraycopy(rawBitmaps, 0, this.glyphBitmaps, 0, bitmapOffset);

		} catch (Exception ignored) {}
	}

	/**
	 * 判断字符是否使用全角字宽（所有 >127 字符）
	 */
	private static boolean isWideChar(char ch) {
		// The same above-127 split picks advance, metrics and bitmap size everywhere in this
		// class.
		if (ch > (char) 127) {
			return true;
		}
		return false;
	}

	// =====================================================================
	// Drawing Methods
	// =====================================================================

	/** Draw chars from array with start/count */
	public final void drawCharsWrapped(Graphics graphics, char[] chars, int start, int count, int x, int y) {
		// No line breaking happens here: count chars from chars[start] are drawn on one baseline.
		// Digits step a fixed 6px, e.g. with narrowCharWidth 6, 'A7' puts 'A' at x, '7' at x+8 and
		// the next char at x+14.
		int curX = x;
		for (int i = 0; i < count; i++) {
			char ch = chars[i + start];
			drawChar(graphics, ch, curX, y);
			// 0-9 advance by 6, other chars by their font width + 2
			if (ch >= '0' && ch <= '9') {
				curX += 6;
			} else {
				if (isWideChar(ch)) {
					curX += wideCharWidth + 2;
				} else {
					curX += narrowCharWidth + 2;
				}
			}
		}
	}

	/** Draw all chars from array */
	public final void drawCharsAt(Graphics graphics, char[] chars, int x, int y) {
		drawCharsWrapped(graphics, chars, 0, chars.length, x, y);
	}

	/** Draw chars centered horizontally */
	public final void drawCharsCenteredWrapped(Graphics graphics, char[] chars, int start, int count, int centerX, int y) {
		int measuredWidth = measureCharsRange(chars, start, count);
		// Half of the measureCharsRange width is taken from centerX, e.g. 4 narrow chars with
		// narrowCharWidth 6 measure 32, so drawing starts at centerX-16.
		drawCharsWrapped(graphics, chars, start, count, centerX - (measuredWidth >> 1), y);
	}

	/** Draw all chars centered */
	public final void drawCharsCentered(Graphics graphics, char[] chars, int centerX, int y) {
		int totalWidth = measureChars(chars);
		drawCharsWrapped(graphics, chars, 0, chars.length, centerX - (totalWidth >> 1), y);
	}

	/**
	 * Measure text lines (newline counting)
	 */
	public final int measureWrapped(char[] chars, int maxWidth) {
		// Returns the height drawWrappedLines would use. Each '&' or '|' starts a new 14px line,
		// and a char whose advance would push the row past maxWidth starts a new line before it.
		// The last line adds 14, so an empty array measures 14 and "ab|c" measures 28.
		int rowWidth = 0;
		int totalHeight = 0;
		for (int i = 0; i < chars.length; i++) {
			char ch;
			if ((ch = chars[i]) == '&' || ch == '|') {
				rowWidth = 0;
				totalHeight += 14;
			} else {
				int charWidth = getCharAdvance(ch);
				if (rowWidth + charWidth > maxWidth) {
					rowWidth = 0;
					totalHeight += 14;
				}
				rowWidth += charWidth;
			}
		}
		return totalHeight + 14;
	}

	/**
	 * Draw wrapped text lines
	 */
	public final int drawWrappedLines(Graphics graphics, char[] chars, int x, int y, int maxWidth) {
		// Same breaking rules as measureWrapped, drawing each glyph with drawChar and stepping by
		// getCharAdvance. Returns the height used below y, so an empty array returns 14.
		int rowWidth = 0;
		int startX = x;
		int curY = y;
		for (int i = 0; i < chars.length; i++) {
			char ch;
			if ((ch = chars[i]) == '&' || ch == '|') {
				rowWidth = 0;
				startX = x;
				curY += 14;
			} else {
				int charWidth = getCharAdvance(ch);
				if (rowWidth + charWidth > maxWidth) {
					rowWidth = 0;
					curY += 14;
					startX = x;
				}
				drawChar(graphics, ch, startX, curY);
				rowWidth += charWidth;
				startX += charWidth;
			}
		}
		return curY + 14 - y;
	}

	/**
	 * Draw wrapped text lines with the system font
	 */
	public static int drawWrappedLinesSized(Graphics graphics, char[] chars, int x, int y, int maxWidth) {
		// Same breaking rules, but widths and line height come from the static font and chars go
		// through Graphics.drawChar with anchor 0.
		int rowWidth = 0;
		int startX = x;
		int curY = y;
		for (int i = 0; i < chars.length; i++) {
			char ch;
			if ((ch = chars[i]) == '&' || ch == '|') {
				rowWidth = 0;
				startX = x;
				curY += font.getHeight();
			} else {
				int charWidth = font.charWidth(ch);
				if (rowWidth + charWidth > maxWidth) {
					rowWidth = 0;
					curY += font.getHeight();
					startX = x;
				}
				graphics.drawChar(ch, startX, curY, 0);
				rowWidth += charWidth;
				startX += charWidth;
			}
		}
		return curY + font.getHeight() - y;
	}

	/**
	 * 滚动文本渲染
	 * 渲染文本到带滚动条的裁剪区域
	 *
	 * @return 总文本高度（像素）
	 */
	public final int drawScrollableText(Graphics graphics, char[] chars, int x, int y, int clipHeight, int scrollY, int maxWidth, int textColor, int shadowColor, boolean scrollBarLeft) {
		// Reserves 20px of width for the scroll bar or arrows. With arrows the text also moves 5px
		// right to clear the left arrow.
		maxWidth -= 20;
		if (!scrollBarLeft) {
			x += 5;
		}

		// Rounds the clip height down to whole lines, e.g. clipHeight 100 with a 16px line gives
		// 96.
		int visibleHeight = clipHeight / font.getHeight() * font.getHeight();

		// 1. Set clip area
		graphics.setClip(0, y, 240, visibleHeight);

		final int startX = x;
		int rowWidth = 0;
		int curX = x;
		// scrollY is the absolute y of the first text line. Lines outside the clip are still laid
		// out and drawn, then clipped away.
		int curY = scrollY;

		for (int i = 0; i < chars.length; i++) {
			char ch;
			if ((ch = chars[i]) == '&' || ch == '|') {
				rowWidth = 0;
				curX = startX;
				curY += font.getHeight();
			} else {
				int charWidth = font.charWidth(ch);
				if (rowWidth + charWidth > maxWidth) {
					rowWidth = 0;
					curY += font.getHeight();
					curX = startX;
				}
				drawCharShadowedRaw(graphics, ch, curX, curY, textColor, shadowColor);
				rowWidth += charWidth;
				curX += charWidth;
			}
		}

		// 2. Reset clip
		graphics.setClip(0, 0, 240, 320);

		int totalHeight;
		if ((totalHeight = curY + font.getHeight() - scrollY) > visibleHeight) {
			this.pageCount = (totalHeight - visibleHeight) / font.getHeight() + 1;
			if (this.pageCount * font.getHeight() < totalHeight - visibleHeight) {
				++this.pageCount;
			}

			if (scrollBarLeft) {
				// The bar sits at x 220 inside the 240px-wide area the clip uses, inset 10px at
				// top and bottom.
				drawScrollBar(graphics, 220, y + 10, visibleHeight - 20, (y - scrollY) / font.getHeight(), this.pageCount);
			} else {
				drawPageArrows(graphics, x, y, visibleHeight, maxWidth, (y - scrollY) / font.getHeight(), this.pageCount);
			}
		}

		return totalHeight;
	}

	/**
	 * 滚动条绘制
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int height, int currentPage, int totalPages) {
		// The track starts 9px below y, leaving room for the 7px top arrow plus a 2px gap, and is
		// 18px shorter so the bottom arrow fits.
		int cursorY = y + 7 + 2;
		int cursorHeight = height - 14 - 4;
		final int cursorX = x + 1;
		int cursor;

		if (totalPages == 1) {
			return; // 不需要滚动条
		}

		if (totalPages <= 1) {
			cursor = 0;
		} else {
			// The 5px cursor moves linearly down the track as currentPage goes from 0 to
			// totalPages-1. E.g. y 10, height 100, page 2 of 5 gives cursorY 19, cursorHeight 82
			// and cursor = 19+1+75*2/4 = 57.
			cursor = cursorY + 1 + (cursorHeight - 5 - 2) * currentPage / (totalPages - 1);
		}

		// Endpoints of two outlined triangles, one at the top of the bar and one at its bottom.
		int[] points = {x + 3, y, x, y + 7, x + 7, y + 7, x + 3, y + height - 2, x, y - 7 + height, x + 7, y - 7 + height};

		g.setColor(0);
		g.fillRect(x, cursorY, 7, cursorHeight);
		g.drawLine(points[0], points[1], points[2], points[3]);
		g.drawLine(points[0], points[1], points[4], points[5]);
		g.drawLine(points[2], points[3], points[4], points[5]);
		g.drawLine(points[6], points[7], points[8], points[9]);
		g.drawLine(points[6], points[7], points[10], points[11]);
		g.drawLine(points[8], points[9], points[10], points[11]);

		g.setColor(11261628);
		g.fillRect(x + 1, cursorY + 1, 5, cursorHeight - 2);

		g.setColor(15791766);
		g.fillRect(cursorX, cursor, 5, 5);
	}

	/**
	 * 绘制翻页箭头
	 */
	private void drawPageArrows(Graphics g, int x, int y, int height, int width, int currentPage, int totalPages) {
		if (totalPages == 1) {
			return;
		}

		int offsetLeft = x - 10;
		int offsetRight = x + width + 10;

		// The flag flips on every call, so on alternate frames both arrows are drawn 2px further
		// out.
		if (this.arrowBlink) {
			offsetRight += 2;
			offsetLeft -= 2;
			this.arrowBlink = false;
		} else {
			this.arrowBlink = true;
		}

		g.setColor(0);

		// Left arrow only when an earlier position exists, right arrow only when a later one
		// remains. Both are centred vertically on the visible area.
		if (currentPage > 0) {
			g.drawLine(offsetLeft, y + (height >> 1), offsetLeft + 9, y + (height >> 1) - 9);
			g.drawLine(offsetLeft, y + (height >> 1), offsetLeft + 9, y + (height >> 1) + 9);
			g.drawLine(offsetLeft + 9, y + (height >> 1) - 9, offsetLeft + 9, y + (height >> 1) + 9);
		}

		if (currentPage < totalPages - 1) {
			g.drawLine(offsetRight, y + (height >> 1) - 9, offsetRight + 9, y + (height >> 1));
			g.drawLine(offsetRight, y + (height >> 1) + 9, offsetRight + 9, y + (height >> 1));
			g.drawLine(offsetRight, y + (height >> 1) - 9, offsetRight, y + (height >> 1) + 9);
		}
	}

	/** Draw with shadow (skipped when GameState.skipShadowedText() is true) */
	public final void drawCharsShadowed(Graphics graphics, char[] chars, int x, int y, int textColor, int shadowColor) {
		// When this returns true nothing at all is drawn, neither shadow nor text.
		if (GameState.skipShadowedText()) {
			return;
		}
		int shadowCount = this.shadowDx.length;
		graphics.setColor(shadowColor);
		for (int i = 0; i < shadowCount; i++) {
			// Shadow passes come first so the final pass in textColor lies on top of them.
			drawCharsWrapped(graphics, chars, 0, chars.length, x + this.shadowDx[i], y + this.shadowDy[i]);
		}
		graphics.setColor(textColor);
		drawCharsWrapped(graphics, chars, 0, chars.length, x, y);
	}

	/** Draw single char with shadow */
	public final void drawCharShadowed(Graphics graphics, char ch, int x, int y, int textColor, int shadowColor) {
		int shadowCount = this.shadowDx.length;
		graphics.setColor(shadowColor);
		for (int i = 0; i < shadowCount; i++) {
			drawChar(graphics, ch, x + this.shadowDx[i], y + this.shadowDy[i]);
		}
		graphics.setColor(textColor);
		drawChar(graphics, ch, x, y);
	}

	/**
	 * 使用系统字体绘制带阴影的单字符
	 */
	private void drawCharShadowedRaw(Graphics graphics, char ch, int x, int y, int textColor, int shadowColor) {
		int shadowCount = this.shadowDx.length;
		graphics.setColor(shadowColor);
		for (int i = 0; i < shadowCount; i++) {
			graphics.drawChar(ch, x + this.shadowDx[i], y + this.shadowDy[i], 0);
		}
		graphics.setColor(textColor);
		graphics.drawChar(ch, x, y, 0);
	}

	/** Draw single character */
	public final void drawChar(Graphics g, char ch, int x, int y) {
		short bitmapOffset;
		// A negative result means the code point is not in the font.
		if ((bitmapOffset = this.findGlyphOffset(ch)) < 0) {
			// 字符不在字体文件中：使用系统字体兜底渲染
			g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}

		int currentY = y;
		int charWidth = this.narrowCharWidth;
		int pixelCount = this.narrowCharPixels;
		int glyphBytes = this.narrowGlyphBytes;
		// The bitmap is read as rows of charWidth pixels packed continuously across bytes, with no
		// padding at row ends.
		if (isWideChar(ch)) {
			charWidth = this.wideCharWidth;
			pixelCount = this.wideCharPixels;
			glyphBytes = this.wideGlyphBytes;
		}
		int runSpan = 0;
		int currentX = 0;
		int runStartX = 0;
		boolean hasBitPattern = false;
		int bitIndex = 0;

		// 逐 bit 扫描：把连续的置位像素合并为水平线段绘制
		for (int i = 0; i < glyphBytes; ++i) {
			// Each byte holds 8 consecutive pixels, not necessarily one row. currentX counts
			// pixels used in the current row and wraps to 0 with currentY+1 at charWidth. An open
			// run is drawn as one line from runStartX to runStartX+runSpan inclusive.
			int rowByte = this.glyphBitmaps[bitmapOffset + i] & 255;
			if (rowByte == 0) {
				// 空字节快速路径
				if (hasBitPattern) {
					hasBitPattern = false;
					g.drawLine(runStartX + x, currentY, runStartX + runSpan + x, currentY);
					runSpan = 0;
				}
				// Skipping 8 blank pixels can cross row ends, e.g. width 5 at column 3: 3+8 = 11
				// wraps twice to row+2, column 1.
				currentX += 8;
				bitIndex += 8;
				while (currentX >= charWidth) {
					currentX -= charWidth;
					++currentY;
				}
			} else {
				// 逐 bit MSB-first 扫描
				int bitPos = 7;
				while (true) {
					if (bitPos < 0) {
						break;
					}
					// Bits past pixelCount are padding in the glyph's last byte, so decoding stops
					// there after flushing any open run.
					if (++bitIndex > pixelCount) {
						// 已处理完全部像素：补画未结束的线段后结束
						if (hasBitPattern) {
							g.drawLine(runStartX + x, currentY, runStartX + runSpan + x, currentY);
						}
						return;
					}
					++currentX;
					if (((rowByte >> bitPos) & 1) != 0) {
						if (hasBitPattern) {
							++runSpan;
							int pixelRight = runStartX + runSpan;
							// A run reaching the row's last column is drawn at once, so runs never
							// continue onto the next row.
							if (currentX == charWidth) {
								hasBitPattern = false;
								g.drawLine(runStartX + x, currentY, pixelRight + x, currentY);
								runStartX = 0;
								runSpan = 0;
								++currentY;
								currentX = 0;
							}
						} else {
							hasBitPattern = true;
							// With width 5 and byte 0b11100000, bit 7 opens a run at column 0 and
							// bits 6 and 5 raise runSpan to 2. Bit 4 then draws x..x+2, bit 3 ends
							// the row, and bits 2 to 0 start the next row.
							runStartX = currentX - 1;
							runSpan = 0;
							if (currentX == charWidth) {
								g.drawLine(runStartX + x, currentY, runStartX + x, currentY);
								hasBitPattern = false;
								++currentY;
								currentX = 0;
							}
						}
					} else {
						if (hasBitPattern) {
							hasBitPattern = false;
							g.drawLine(runStartX + x, currentY, runStartX + runSpan + x, currentY);
							runSpan = 0;
						}
						if (currentX == charWidth) {
							++currentY;
							currentX = 0;
						}
					}
					--bitPos;
				}
			}
		}
	}

	/**
	 * 字幅（含字符间距）
	 * '+' 与 '\\' 推进 6px，其余按全角/半角字宽加 2。
	 */
	public final int getCharAdvance(char ch) {
		// Used by measureWrapped and drawWrappedLines. Here digits get the narrow advance, not the
		// 6px step drawCharsWrapped uses.
		if (isWideChar(ch)) {
			return wideCharWidth + 2;
		}
		switch (ch) {
		case '+': // 0x2B
		case '\\': // 0x5C
			return 6;
		default:
			return narrowCharWidth + 2;
		}
	}

	/** Draw string with anchor */
	public final void drawString(Graphics graphics, String str, int x, int y, int anchor) {
		char[] chars = str.toCharArray();
		// Width uses measureCharsRange, with the 6px digit advance drawCharsWrapped uses.
		int totalWidth = measureCharsRange(str.toCharArray(), 0, chars.length);
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= '0' && chars[i] <= '9') {
				totalWidth += 6 - (narrowCharWidth + 2);
			}
		}
		// Only the listed anchors move the origin, and bottom anchors lift y by one 14px line. Any
		// other anchor, TOP|LEFT included, draws at x, y unchanged.
		switch (anchor) {
		case Graphics.TOP | Graphics.HCENTER: // 17
			x -= totalWidth >> 1;
			break;
		case Graphics.TOP | Graphics.RIGHT: // 24
			x -= totalWidth;
			break;
		case Graphics.BOTTOM | Graphics.HCENTER: // 33
			x -= totalWidth >> 1;
			y -= getLineHeight();
			break;
		case Graphics.BOTTOM | Graphics.LEFT: // 36
			y -= getLineHeight();
			break;
		case Graphics.BOTTOM | Graphics.RIGHT: // 40
			x -= totalWidth;
			y -= getLineHeight();
			break;
		default:
			break;
		}
		drawCharsWrapped(graphics, chars, 0, chars.length, x, y);
	}

	// =====================================================================
	// Measurement
	// =====================================================================

	public final int measureChars(char[] chars) {
		return measureCharsRange(chars, 0, chars.length);
	}

	public final int measureCharsRange(char[] chars, int start, int count) {
		// Sums the advances of chars[start..start+count) with no special case for digits, '+' or
		// '\\'.
		int totalWidth = 0;
		for (int i = 0; i < count; i++) {
			char ch;
			int fontWidth;
			if ((ch = chars[i + start]) > 127) {
				fontWidth = 2 + wideCharWidth;
			} else {
				fontWidth = 2 + narrowCharWidth;
			}
			totalWidth += fontWidth;
		}
		return totalWidth;
	}

	// =====================================================================
	// Internal
	// =====================================================================

	/** Binary search for glyph by Unicode char */
	private short findGlyphOffset(char target) {
		// Requires glyphChars sorted in ascending order. Each pass checks both ends and the
		// midpoint, then halves the range and also drops the opposite end, which is already known
		// not to match. Returns the byte offset, or -1 when the char is absent.
		int low = 0;
		int high = this.glyphCount - 1;
		while (low <= high) {
			if (this.glyphChars[low] == target) {
				return this.glyphOffsets[low];
			}
			if (this.glyphChars[high] == target) {
				return this.glyphOffsets[high];
			}
			int mid = low + high >> 1;
			if (this.glyphChars[mid] == target) {
				return this.glyphOffsets[mid];
			}
			if (this.glyphChars[mid] > target) {
				++low;
				high = mid - 1;
			} else {
				low = mid + 1;
				--high;
			}
		}
		return -1;
	}

	/** Get line height */
	public static int getLineHeight() {
		return 14;
	}

	public final void drawNumber(Graphics g, int num, int x, int y) {
		if (GameState.skipNumbers()) {
			return;
		}
		// x is the left edge. GraphicsUtil.digitCount(num) times the 6px digit step gives the
		// right edge that drawDigits works back from.
		drawDigits(g, num, x + GraphicsUtil.digitCount(num) * 6, y);
	}

	/**
	 * 右对齐绘制数字
	 */
	private void drawDigits(Graphics g, int num, int x, int y) {
		// Digits come out least significant first, so drawing starts at the rightmost slot and
		// moves 6px left. E.g. 305 with right edge 28 and narrowCharWidth 5 puts '5' at 23, '0' at
		// 17 and '3' at 11.
		final int startX = x - narrowCharWidth;
		int currentX = startX;

		if (num == 0) {
			drawChar(g, '0', currentX, y);
			return;
		}
		int remaining = num;
		do {
			int digit = remaining % 10;
			drawChar(g, (char)('0' + digit), currentX, y);
			remaining /= 10;
			currentX -= 6;
		} while (remaining != 0);
	}
}
