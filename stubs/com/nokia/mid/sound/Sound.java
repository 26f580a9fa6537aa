/*
 * Stand-in for Nokia's Sound, which no registry serves: the WAV bytes are played through the
 * JDK's javax.sound.sampled where a sound device exists. State 1 means ready, 0 playing.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class Sound {

	private final byte[] data;
	private volatile int state = 1;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		final Clip clip;
		try {
			clip = AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
		} catch (Exception e) {
			// no sound device here: nothing to play
			return;
		}
		state = 0;
		clip.addLineListener(new LineListener() {
			public void update(LineEvent event) {
				if (event.getType() == LineEvent.Type.STOP) {
					clip.close();
					state = 1;
				}
			}
		});
		clip.loop(loop > 0 ? loop - 1 : Clip.LOOP_CONTINUOUSLY);
	}

	public int getState() {
		return state;
	}
}
