// Data generator: writes the packs, scripts, roles and placeholder images into src/main/resources.
// Run from the project root: rm -rf /tmp/gen-out && javac -d /tmp/gen-out tools/gen/*.java && java -cp /tmp/gen-out Main
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Main {

	public static void main(String[] args) throws Exception {
		Ctx ctx = new Ctx(args.length > 0 ? args[0] : "src/main/resources");
		Story.write(ctx);
		Monsters.write(ctx);
		Items.write(ctx);
		Shop.write(ctx);
		// A sub-script ends only by running a command that does not wait (GameState.step), so a
		// setup script its owner has not written yet holds one no-op (opcode 14).
		for (String n : new String[] {"setup_combat.dat", "setup_items.dat", "setup_shop.dat"}) {
			if (!ctx.scripts.containsKey(n)) ctx.addScript(n, new Script().op(14));
		}
		ctx.finish();
	}
}

/** Shared writer: collects pack entries and writes plain files under the resource root. */
class Ctx {
	final String root;
	final Map<String, byte[]> scripts = new LinkedHashMap<>();
	final Map<Integer, byte[]> roles = new LinkedHashMap<>();

	Ctx(String root) {
		this.root = root;
	}

	/** A script in /out.pkg under name ("xxx.dat"); "ts1.dat" is written as the plain /ts1.dat. */
	void addScript(String name, byte[] bytes) {
		if (scripts.containsKey(name)) throw new IllegalStateException("script twice: " + name);
		scripts.put(name, bytes);
	}

	void addScript(String name, Script s) {
		addScript(name, s.bytes());
	}

	/** roleNNN.dat in /role.pkg. */
	void addRole(int id, byte[] bytes) {
		if (roles.containsKey(id)) throw new IllegalStateException("role twice: " + id);
		roles.put(id, bytes);
	}

	void addRole(int id, Bin b) {
		addRole(id, b.bytes());
	}

	/** A plain resource, path from the jar root, e.g. "/items.dat". */
	void writeFile(String path, byte[] bytes) {
		try {
			File f = new File(root, path.startsWith("/") ? path.substring(1) : path);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Flat-coloured placeholder /img/<id>.png, with a 1 px darker frame. */
	void png(int id, int w, int h, int rgb) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int dark = 0xff000000 | ((rgb >> 1) & 0x7f7f7f);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				im.setRGB(x, y, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? dark : 0xff000000 | rgb);
		png(id, im);
	}

	/** Any image as /img/<id>.png (ARGB; alpha 0 = transparent). */
	void png(int id, BufferedImage im) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(im, "png", out);
			writeFile("/img/" + id + ".png", out.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	void finish() {
		List<String> names = new ArrayList<>();
		Map<String, byte[]> out = new HashMap<>();
		for (Map.Entry<String, byte[]> e : scripts.entrySet()) {
			if (e.getKey().equals("ts1.dat")) {
				writeFile("/ts1.dat", e.getValue());
			} else {
				names.add(e.getKey());
				out.put(e.getKey(), e.getValue());
			}
		}
		pack("out", names, out);
		names = new ArrayList<>();
		out = new HashMap<>();
		for (Map.Entry<Integer, byte[]> e : roles.entrySet()) {
			String n = "role" + e.getKey() + ".dat";
			names.add(n);
			out.put(n, e.getValue());
		}
		pack("role", names, out);
	}

	/** Index: short count, count x {UTF name, u16 size, int offset}; pack: the entries back to back. */
	private void pack(String base, List<String> names, Map<String, byte[]> data) {
		Bin idx = new Bin();
		ByteArrayOutputStream pkg = new ByteArrayOutputStream();
		idx.h(names.size());
		for (String n : names) {
			byte[] b = data.get(n);
			if (b.length > 65535) throw new IllegalStateException("entry too big: " + n);
			idx.s(n).h(b.length).i(pkg.size());
			pkg.write(b, 0, b.length);
		}
		writeFile("/" + base + ".idx", idx.bytes());
		writeFile("/" + base + ".pkg", pkg.toByteArray());
	}
}

/** Big-endian writer in the readers' terms (DataOutputStream); every call returns this. */
class Bin {
	final ByteArrayOutputStream buf = new ByteArrayOutputStream();
	final DataOutputStream out = new DataOutputStream(buf);

	Bin b(int v) { try { out.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
	Bin z(boolean v) { return b(v ? 1 : 0); }
	Bin h(int v) { try { out.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
	Bin i(int v) { try { out.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
	Bin c(char v) { return h(v); }
	/** readUTF string. */
	Bin s(String v) { try { out.writeUTF(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
	Bin raw(byte[] v) { buf.write(v, 0, v.length); return this; }
	Bin raw(Bin v) { return raw(v.bytes()); }
	int size() { return buf.size(); }
	byte[] bytes() { return buf.toByteArray(); }
}

/**
 * Script assembler. op(n) starts a command; the operand calls that follow append to it. Jump targets
 * are command indices: mark("x") names the index of the next command, ref("x") writes it as a short
 * (resolved in bytes()). Example: s.op(45).s("你好").z(false); s.op(75).ref("end"); ... s.mark("end");
 */
class Script {
	private final List<Bin> cmds = new ArrayList<>();
	private final Map<String, Integer> marks = new HashMap<>();
	private final List<Object[]> refs = new ArrayList<>();
	private Bin cur;

	Script op(int opcode) {
		cur = new Bin();
		cmds.add(cur);
		cur.b(opcode);
		return this;
	}

	/** Index of the next command. */
	int pc() { return cmds.size(); }
	Script mark(String label) { marks.put(label, cmds.size()); return this; }
	Script ref(String label) { refs.add(new Object[] {cur, cur.size(), label}); return h(0); }
	Script b(int v) { cur.b(v); return this; }
	Script z(boolean v) { cur.z(v); return this; }
	Script h(int v) { cur.h(v); return this; }
	Script i(int v) { cur.i(v); return this; }
	Script c(char v) { cur.c(v); return this; }
	Script s(String v) { cur.s(v); return this; }
	Script raw(byte[] v) { cur.raw(v); return this; }

	/** short count, then per command: short len (= 1 + operand bytes), byte opcode, operands. */
	byte[] bytes() {
		Bin all = new Bin();
		all.h(cmds.size());
		for (Bin c : cmds) {
			byte[] b = c.bytes();
			for (Object[] r : refs) {
				if (r[0] == c) {
					Integer t = marks.get(r[2]);
					if (t == null) throw new IllegalStateException("no mark " + r[2]);
					int at = (Integer) r[1];
					b[at] = (byte) (t >> 8);
					b[at + 1] = (byte) (int) t;
				}
			}
			all.h(b.length).raw(b);
		}
		return all.bytes();
	}
}
