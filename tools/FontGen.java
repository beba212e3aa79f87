// Builds src/main/resources/font.dat (BitmapFont's 1-bit glyph file) from the texts in the sources; run from the project root: java tools/FontGen.java [font.ttf|font.ttc ...]
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

/*
 * Layout written (read by BitmapFont.load): short glyphCount, ubyte wideW, ubyte wideH,
 * short wideBytes, ubyte narrowW, ubyte narrowH, short narrowBytes, int 0, then per glyph in
 * ascending char order: short char + bitmap (1 bit/pixel, MSB first, row-major, rows packed
 * without padding). Chars > 127 use the wide cell, the rest the narrow one.
 *
 * Cells: wide 12x12 (advance 14, line height 14), narrow 6x12 (advance 8; digits advance 6 in
 * drawCharsWrapped, so digit ink must stay within 5 columns, which the 12 px bitmap strike does).
 * 12x12 = 18 bytes and 6x12 = 9 bytes, both whole bytes, so no padding bits.
 *
 * Glyph set: printable ASCII, plus every char in string/char literals of src/main/java and
 * tools/gen (after
 * \\uXXXX translation), plus every char of the UTF-8 text files under src/main/resources.
 *
 * Rendering: "WenQuanYi Zen Hei Sharp" (Debian fonts-wqy-zenhei) at 12 px with antialiasing off,
 * which uses the font's embedded 12 px bitmaps. Narrow glyphs whose ink is wider than the cell
 * fall back to a monospaced font at 10 px. The baseline row is picked to clip the least ink.
 */
public class FontGen {

	static final int WIDE_W = 12, WIDE_H = 12, NARROW_W = 6, NARROW_H = 12;
	static final int PAD = 8; // margin of the scratch canvas around a cell

	static final String[] FONT_FILES = {
		"/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc",
		"/usr/share/fonts/truetype/arphic/uming.ttc",
		"/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf",
	};
	static final String PREFERRED = "WenQuanYi Zen Hei Sharp";
	static final String[] MONO_FILES = {
		"/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf",
		"/usr/share/fonts/truetype/noto/NotoSansMono-Regular.ttf",
	};

	public static void main(String[] args) throws Exception {
		Path root = Paths.get(".");
		Path javaDir = root.resolve("src/main/java");
		Path resDir = root.resolve("src/main/resources");
		Path out = resDir.resolve("font.dat");

		TreeSet<Character> chars = new TreeSet<>();
		for (char c = 0x20; c < 0x7f; c++) {
			chars.add(c);
		}
		int javaFiles = 0, textFiles = 0;
		List<Path> sources = new ArrayList<>(listFiles(javaDir));
		// The data generator's literals end up in binary resources (items, missions, scripts).
		sources.addAll(listFiles(root.resolve("tools/gen")));
		for (Path p : sources) {
			if (p.toString().endsWith(".java")) {
				addLiterals(translateEscapes(Files.readString(p, StandardCharsets.UTF_8)), chars);
				javaFiles++;
			}
		}
		for (Path p : listFiles(resDir)) {
			String name = p.getFileName().toString().toLowerCase();
			if (name.equals("font.dat") || name.endsWith(".png") || name.endsWith(".mid")) {
				continue;
			}
			String text = readUtf8Text(p);
			if (text != null) {
				addText(text, chars);
				textFiles++;
			}
		}

		List<Font> fonts = new ArrayList<>();
		for (String a : args) {
			fonts.addAll(loadFonts(a, null));
		}
		for (String f : FONT_FILES) {
			fonts.addAll(loadFonts(f, PREFERRED));
		}
		List<Font> monos = new ArrayList<>();
		for (String f : MONO_FILES) {
			monos.addAll(loadFonts(f, null));
		}
		if (fonts.isEmpty()) {
			throw new IllegalStateException("no CJK font found; apt-get install fonts-wqy-zenhei");
		}
		Font main = fonts.get(0).deriveFont(12f);

		// Render every glyph onto a scratch canvas with the baseline at row PAD + 12.
		List<Character> list = new ArrayList<>(chars);
		List<boolean[][]> inks = new ArrayList<>();
		List<String> missing = new ArrayList<>();
		for (char c : list) {
			boolean wide = c > 127;
			int w = wide ? WIDE_W : NARROW_W;
			Font f = null;
			for (Font cand : fonts) {
				if (cand.canDisplay(c)) {
					f = cand.deriveFont(12f);
					break;
				}
			}
			boolean[][] ink = null;
			if (f != null) {
				ink = render(f, c, w);
				if (!wide && inkWidth(ink) > w && !monos.isEmpty()) {
					ink = render(monos.get(0).deriveFont(10f), c, w);
				}
			} else {
				missing.add(String.format("U+%04X", (int) c));
			}
			inks.add(ink);
		}

		int wideBase = bestTop(list, inks, true, WIDE_H);
		int narrowBase = bestTop(list, inks, false, NARROW_H);

		int wideBytes = (WIDE_W * WIDE_H + 7) / 8;
		int narrowBytes = (NARROW_W * NARROW_H + 7) / 8;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(buf);
		dos.writeShort(list.size());
		dos.writeByte(WIDE_W);
		dos.writeByte(WIDE_H);
		dos.writeShort(wideBytes);
		dos.writeByte(NARROW_W);
		dos.writeByte(NARROW_H);
		dos.writeShort(narrowBytes);
		dos.writeInt(0);
		int glyphBytes = 0;
		List<Character> clipped = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			char c = list.get(i);
			boolean wide = c > 127;
			int w = wide ? WIDE_W : NARROW_W;
			int h = wide ? WIDE_H : NARROW_H;
			int top = wide ? wideBase : narrowBase;
			boolean[][] ink = inks.get(i);
			byte[] bits = new byte[wide ? wideBytes : narrowBytes];
			int lost = 0;
			if (ink != null) {
				for (int y = 0; y < ink.length; y++) {
					for (int x = 0; x < ink[y].length; x++) {
						if (!ink[y][x]) {
							continue;
						}
						int cx = x - PAD, cy = y - top;
						if (cx < 0 || cx >= w || cy < 0 || cy >= h) {
							lost++;
							continue;
						}
						int k = cy * w + cx;
						bits[k >> 3] |= (byte) (0x80 >> (k & 7));
					}
				}
			}
			if (lost > 0) {
				clipped.add(c);
			}
			dos.writeShort(c);
			dos.write(bits);
			glyphBytes += bits.length;
		}
		dos.flush();
		if (glyphBytes >= 32768) {
			System.err.println("glyph bytes " + glyphBytes + " >= 32768: BitmapFont's short offsets would wrap; not written");
			System.exit(1);
		}
		Files.write(out, buf.toByteArray());
		System.out.println("font: " + main.getFontName() + " 12px, wide " + WIDE_W + "x" + WIDE_H + ", narrow " + NARROW_W + "x" + NARROW_H);
		System.out.println("sources: " + javaFiles + " java files, " + textFiles + " text resources");
		System.out.println("glyphs: " + list.size() + " (" + (list.size() - countNarrow(list)) + " wide, " + countNarrow(list) + " narrow)");
		System.out.println("glyph bytes: " + glyphBytes + " of 32767, file " + buf.size() + " bytes -> " + out);
		if (!clipped.isEmpty()) {
			System.out.println("glyphs with ink clipped by the cell: " + clipped);
		}
		if (!missing.isEmpty()) {
			System.out.println("no font has (left blank): " + missing);
		}
	}

	static int countNarrow(List<Character> list) {
		int n = 0;
		for (char c : list) {
			if (c <= 127) {
				n++;
			}
		}
		return n;
	}

	/** Renders c left-aligned (centred if its advance is smaller than w) with the baseline at PAD + 12. */
	static boolean[][] render(Font f, char c, int w) {
		int cw = w + 2 * PAD, ch = 12 + 2 * PAD + 8;
		BufferedImage img = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, cw, ch);
		g.setColor(Color.BLACK);
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		int adv = fm.charWidth(c);
		int x = adv < w ? (w - adv) / 2 : 0;
		g.drawString(String.valueOf(c), PAD + x, PAD + 12);
		g.dispose();
		boolean[][] ink = new boolean[ch][cw];
		int minX = cw, maxX = -1;
		for (int y = 0; y < ch; y++) {
			for (int xx = 0; xx < cw; xx++) {
				ink[y][xx] = (img.getRGB(xx, y) & 0xff) < 128;
				if (ink[y][xx]) {
					minX = Math.min(minX, xx);
					maxX = Math.max(maxX, xx);
				}
			}
		}
		// Shift ink that sticks out of the cell back in when it fits.
		int shift = 0;
		if (maxX >= 0 && maxX - minX < w) {
			if (maxX >= PAD + w) {
				shift = PAD + w - 1 - maxX;
			} else if (minX < PAD) {
				shift = PAD - minX;
			}
		}
		if (shift != 0) {
			boolean[][] moved = new boolean[ch][cw];
			for (int y = 0; y < ch; y++) {
				for (int xx = 0; xx < cw; xx++) {
					if (ink[y][xx]) {
						moved[y][xx + shift] = true;
					}
				}
			}
			ink = moved;
		}
		return ink;
	}

	static int inkWidth(boolean[][] ink) {
		int minX = Integer.MAX_VALUE, maxX = -1;
		for (boolean[] row : ink) {
			for (int x = 0; x < row.length; x++) {
				if (row[x]) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
				}
			}
		}
		return maxX < 0 ? 0 : maxX - minX + 1;
	}

	/** Canvas row that becomes cell row 0: the one that clips the fewest ink pixels (ties: lowest). */
	static int bestTop(List<Character> list, List<boolean[][]> inks, boolean wide, int h) {
		int best = PAD, bestLost = Integer.MAX_VALUE;
		for (int top = PAD - 4; top <= PAD + 4; top++) {
			int lost = 0;
			for (int i = 0; i < list.size(); i++) {
				boolean[][] ink = inks.get(i);
				if ((list.get(i) > 127) != wide || ink == null) {
					continue;
				}
				for (int y = 0; y < ink.length; y++) {
					if (y >= top && y < top + h) {
						continue;
					}
					for (boolean b : ink[y]) {
						if (b) {
							lost++;
						}
					}
				}
			}
			if (lost < bestLost) {
				bestLost = lost;
				best = top;
			}
		}
		return best;
	}

	static List<Font> loadFonts(String file, String preferred) {
		List<Font> result = new ArrayList<>();
		File f = new File(file);
		if (!f.isFile()) {
			return result;
		}
		try {
			for (Font font : Font.createFonts(f)) {
				if (preferred != null && font.getFontName().equals(preferred)) {
					result.add(0, font);
				} else {
					result.add(font);
				}
			}
		} catch (Exception e) {
			System.err.println("cannot load " + file + ": " + e);
		}
		return result;
	}

	static List<Path> listFiles(Path dir) throws IOException {
		List<Path> result = new ArrayList<>();
		if (Files.isDirectory(dir)) {
			try (Stream<Path> s = Files.walk(dir)) {
				s.filter(Files::isRegularFile).sorted().forEach(result::add);
			}
		}
		return result;
	}

	/** The file as text if it is valid UTF-8 without NUL bytes, else null (binary). */
	static String readUtf8Text(Path p) throws IOException {
		byte[] data = Files.readAllBytes(p);
		for (byte b : data) {
			if (b == 0) {
				return null;
			}
		}
		try {
			return StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	static void addText(String s, TreeSet<Character> chars) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 0x20 && c != 0x7f && c != 0xfeff && !Character.isSurrogate(c)
					&& !(c >= 0x80 && c < 0xa0) && c < 0xfffe) {
				chars.add(c);
			}
		}
	}

	/** Replaces \\uXXXX escapes as javac does (only where the backslash is not itself escaped). */
	static String translateEscapes(String src) {
		StringBuilder sb = new StringBuilder(src.length());
		int i = 0;
		while (i < src.length()) {
			char c = src.charAt(i);
			if (c == '\\') {
				int j = i + 1;
				if (j < src.length() && src.charAt(j) == 'u') {
					while (j < src.length() && src.charAt(j) == 'u') {
						j++;
					}
					if (j + 4 <= src.length()) {
						try {
							sb.append((char) Integer.parseInt(src.substring(j, j + 4), 16));
							i = j + 4;
							continue;
						} catch (NumberFormatException ignored) {
							// not an escape
						}
					}
				}
				// Keep an escaped backslash pair together so "\\u0041" stays literal.
				sb.append(c);
				if (i + 1 < src.length() && src.charAt(i + 1) == '\\') {
					sb.append('\\');
					i += 2;
					continue;
				}
				i++;
				continue;
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/** Adds the chars of every string and char literal, skipping comments. */
	static void addLiterals(String src, TreeSet<Character> chars) {
		int i = 0, n = src.length();
		while (i < n) {
			char c = src.charAt(i);
			if (c == '/' && i + 1 < n && src.charAt(i + 1) == '/') {
				while (i < n && src.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '/' && i + 1 < n && src.charAt(i + 1) == '*') {
				int end = src.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
			} else if (c == '"' || c == '\'') {
				StringBuilder lit = new StringBuilder();
				i++;
				while (i < n && src.charAt(i) != c && src.charAt(i) != '\n') {
					char d = src.charAt(i);
					if (d == '\\' && i + 1 < n) {
						char e = src.charAt(i + 1);
						i += 2;
						switch (e) {
						case 'n': lit.append('\n'); break;
						case 't': lit.append('\t'); break;
						case 'r': lit.append('\r'); break;
						case 'b': lit.append('\b'); break;
						case 'f': lit.append('\f'); break;
						default:
							if (e >= '0' && e <= '7') {
								int v = e - '0';
								for (int k = 0; k < 2 && i < n && src.charAt(i) >= '0' && src.charAt(i) <= '7'; k++) {
									v = v * 8 + (src.charAt(i++) - '0');
								}
								lit.append((char) v);
							} else {
								lit.append(e);
							}
						}
					} else {
						lit.append(d);
						i++;
					}
				}
				i++;
				addText(lit.toString(), chars);
			} else {
				i++;
			}
		}
	}
}
