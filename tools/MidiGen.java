// Writes silent placeholder music src/main/resources/main.mid and fight.mid (format 0, 2 s); run from the project root: java tools/MidiGen.java
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

public class MidiGen {

	public static void main(String[] args) throws Exception {
		byte[] track = {
			0x00, (byte) 0xff, 0x51, 0x03, 0x07, (byte) 0xa1, 0x20, // tempo 500000 us/quarter (120 bpm)
			0x00, (byte) 0xc0, 0x00,                                  // program change, channel 0
			0x00, (byte) 0x90, 0x3c, 0x00,                            // note-on with velocity 0 (silent)
			(byte) 0x83, 0x00, (byte) 0xff, 0x2f, 0x00,               // 384 ticks (2 s) later: end of track
		};
		byte[] head = {
			'M', 'T', 'h', 'd', 0, 0, 0, 6,
			0, 0,  // format 0
			0, 1,  // one track
			0, 96, // 96 ticks per quarter note
			'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length,
		};
		byte[] file = new byte[head.length + track.length];
		System.arraycopy(head, 0, file, 0, head.length);
		System.arraycopy(track, 0, file, head.length, track.length);
		for (String name : new String[] {"main.mid", "fight.mid"}) {
			File f = Paths.get("src/main/resources", name).toFile();
			Files.write(f.toPath(), file);
			Sequence s = MidiSystem.getSequence(f);
			System.out.println(f + " " + file.length + " bytes, " + s.getMicrosecondLength() / 1000 + " ms, "
					+ s.getTracks().length + " track");
		}
	}
}
