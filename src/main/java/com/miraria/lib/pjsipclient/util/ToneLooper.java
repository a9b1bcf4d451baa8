/*
 * Repeats a generated tone on the voice-call stream at volume 100 until stopped: a timer fires at
 * once and then every 3000 ms, each time starting tone 35 for 1000 ms. The playing flag makes
 * repeated startTone and stopTone calls do nothing, and stopTone releases the generator.
 */
package com.miraria.lib.pjsipclient.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

import java.util.Timer;
import java.util.TimerTask;

public class ToneLooper {
	
	private Timer timer;
	private ToneGenerator toneGenerator;
	private boolean playing;
	
	public synchronized void stopTone() {
		if (playing) {
			playing = false;
			if (timer != null) {
				timer.purge();
				timer.cancel();
			}
			if (toneGenerator != null) {
				toneGenerator.stopTone();
				toneGenerator.release();
				toneGenerator = null;
			}
		}
	}

	public synchronized void startTone() {
		if (!playing) {
			playing = true;
			toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
			TimerTask toneTask = new TimerTask() {
				@Override
				public void run() {
					// Taking the looper's lock means a tick racing stopTone sees the generator
					// either present or already set to null, never released but still set.
					synchronized (ToneLooper.this) {
						if (toneGenerator != null) {
							toneGenerator.startTone(35, 1000);
						}
					}
				}};
			timer = new Timer("Tone-Generator");
			timer.schedule(toneTask, 0, 3000);
		}
	}
	
}
