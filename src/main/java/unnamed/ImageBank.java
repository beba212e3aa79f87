/*
 * Caches images by short id in a lazily created singleton. loadImage reads /img/<id>.png on first
 * request, and a failed read returns null without caching, so later calls retry. Entries can be
 * dropped by id or by the image instance.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Images by short id, read from /img/<id>.png and kept until released. */
public final class ImageBank {
	private static ImageBank instance;
	private final Hashtable images = new Hashtable();

	public static ImageBank getInstance() {
		if (instance == null) {
			instance = new ImageBank();
		}
		return instance;
	}

	public Image loadImage(short id) {
		// Hashtable needs object keys; for id 7 the key is Integer 7 and the path is "/img/7.png".
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		if (image == null) {
			try {
				image = Image.createImage("/img/" + id + ".png");
				images.put(key, image);
			} catch (Exception e) {
				return null;
			}
		}
		return image;
	}

	public Image getImage(short id) {
		return loadImage(id);
	}

	public void release(short id) {
		images.remove(new Integer(id));
	}

	public void release(Image image) {
		java.util.Enumeration keys = images.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (images.get(key) == image) {
				images.remove(key);
			}
		}
	}
}
