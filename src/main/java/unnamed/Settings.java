package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound manager: one looping MIDI tune at a time, at a volume of barCount steps out of five.
 * The title's volume panel turns it up and down with volumeUp and volumeDown.
 */
public final class Settings {
	private static Settings instance;
	public int barCount = 3;
	private Player player;
	private String current;

	public static Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
		}
		return instance;
	}

	public void playMusic(String name) {
		stopMusic();
		current = name;
		try {
			InputStream in = Settings.class.getResourceAsStream("/" + name);
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.setLoopCount(-1);
			applyVolume();
			player.start();
		} catch (Exception e) {
			release();
		}
	}

	public void stopMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	public void release() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/** One bar louder. */
	public void volumeUp() {
		if (barCount < 5) {
			++barCount;
			applyVolume();
		}
	}

	/** One bar quieter; at zero the music is silent. */
	public void volumeDown() {
		if (barCount > 0) {
			--barCount;
			applyVolume();
		}
	}

	private void applyVolume() {
		if (player == null) {
			return;
		}
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		if (volume != null) {
			volume.setLevel(barCount * 20);
		}
	}
}
