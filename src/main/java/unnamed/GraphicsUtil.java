package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Resource reading and the drawing helpers shared by every screen. Transform codes and anchors
 * are the MIDP ones that Graphics.drawRegion takes.
 */
public final class GraphicsUtil {

	public static DataInputStream openStream(String name) throws IOException {
		InputStream in = GraphicsUtil.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		return new DataInputStream(in);
	}

	public static byte[] readResource(String name) throws IOException {
		DataInputStream in = openStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** The resource as UTF-8 text, or null when it is absent. */
	public static String readText(String name) {
		try {
			return new String(readResource(name), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/** Resources are stored plainly, so there is nothing to undo. */
	public static byte[] unpack(byte[] data) {
		return data;
	}

	public static int digitCount(int value) {
		int count = 1;
		while ((value /= 10) != 0) {
			++count;
		}
		return count;
	}

	/** A copy of the image at half opacity. */
	public static Image convert(Image image, int mode) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; ++i) {
			if ((rgb[i] >>> 24) != 0) {
				rgb[i] = rgb[i] & 0xFFFFFF | 0x7F000000;
			}
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	/** Draws the region (sx, sy, w, h) of the image with its top-left corner at (x, y). */
	public static void drawImageRegion(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h) {
		drawRegion(g, image, x, y, sx, sy, w, h);
	}

	public static void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		drawRegion(g, image, sx, sy, w, h, transform, x, y, anchor);
	}

	public static void drawRegion(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h) {
		drawRegion(g, image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		if (image == null || w <= 0 || h <= 0) {
			return;
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
	}

	public static void drawTransformed(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		drawRegion(g, image, sx, sy, w, h, transform, x, y, anchor);
	}

	public static void drawTransformedRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		drawRegion(g, image, sx, sy, w, h, transform, x, y, anchor);
	}

	/** Graphics.drawRGB, cut to the clip first as a phone does. */
	public static void drawRgb(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		int left = Math.max(x, g.getClipX());
		int top = Math.max(y, g.getClipY());
		int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
		int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
		if (right <= left || bottom <= top) {
			return;
		}
		g.drawRGB(rgb, offset + (top - y) * scan + (left - x), scan, left, top, right - left, bottom - top, alpha);
	}

	public static void drawPixelBlock(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		drawRgb(g, rgb, offset, scan, x, y, w, h, alpha);
	}
}
