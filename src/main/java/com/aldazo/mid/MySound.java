/*
 * Loads a Nokia Sound from a resource once, in the constructor. A static enabled flag shared by
 * all instances gates play, and toggle flips that flag.
 */
package com.aldazo.mid;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public class MySound {

	public static int volume = 120;
	public static int soundId;
	int defaultSize = 1000;

	static boolean enabled = true;

	public static final void toggle() {
		enabled = !enabled;
	}

	public static final boolean isEnabled() {
		return enabled;
	}
	Sound sound;

	/**
	 * Reads up to byteCount bytes from the resource into the sound buffer.
	 */
	public MySound(String music, int byteCount, int version) {
		InputStream stream = getClass().getResourceAsStream(music);
		// The buffer is always byteCount long, even when the resource supplies fewer bytes.
		byte[] data = new byte[byteCount];
		try {
			stream.read(data, 0, data.length);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The Sound is built even when reading failed and the buffer is still zeros.
		sound = new Sound(data, 5);
	}

	public final void play(int loopCount) {
		// While sound is disabled, play returns without touching the Sound.
		if (!enabled) {
			return;
		}
		try {
			sound.play(loopCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int getState() {
		return sound.getState();
	}
}
