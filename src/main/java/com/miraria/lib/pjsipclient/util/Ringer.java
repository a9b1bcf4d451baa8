/*
 * Plays a ringtone and vibrates for an incoming call, following the ringer mode. Silent does
 * nothing; vibrate mode or the vibrate-when-ringing setting starts a vibration thread, and a
 * ringtone plays only outside vibrate mode with a nonzero ring volume. Playback runs on a
 * dedicated HandlerThread whose handler re-posts itself until stop sets its stopped flag. isActive
 * reports whether playback or vibration is still in progress.
 */
package com.miraria.lib.pjsipclient.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;

public class Ringer {
	
	Vibrator vibrator;
	VibrationThread vibrationThread;
	HandlerThread handlerThread;
	Context context;
	private RingtoneHandler handler;
	
	public Ringer(Context context) {
		this.context = context;
		this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		this.handlerThread = new HandlerThread("RingerThread"); 
		this.handlerThread.start();
		// The handler is bound to the background looper, so the ringtone calls in handleMessage
		// run off the caller's thread.
		this.handler = new RingtoneHandler(handlerThread.getLooper());
	}

	private void stopVibration() {
		if (vibrationThread != null) {
			vibrationThread.interrupt();
			try {
				// Waits at most 250 ms for the vibration thread to cancel the vibrator, then drops
				// it so a later play can start a new one.
				vibrationThread.join(250);
			} catch (InterruptedException e) { }
			vibrationThread = null;
		}
	}
	
	private void cancelPlayback() {
		handler.requestStop();
	}

	public void stop() {
		synchronized (this) {
			stopVibration();
			cancelPlayback();
		}
	}

	public void play(String ringtoneUri) {
		synchronized (this) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			Ringtone ringtone = getRingtone(ringtoneUri);
			// The ringtone is set before the silent-mode check; setting it stops any previous
			// ringtone and clears the stopped flag.
			handler.setRingtone(ringtone);
			int ringerMode = audioManager.getRingerMode();
			if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
				return;
			}
			if (vibrationThread == null && (isVibrateWhenRinging(context) || ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
				vibrationThread = new VibrationThread();
				vibrationThread.start();
			}
			if (ringerMode != AudioManager.RINGER_MODE_VIBRATE && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
				if (ringtone != null) {
					handler.startPlayback(audioManager);
				}
			}
		}
	}

	private Ringtone getRingtone(String ringtoneUri) {
		Uri uri = Uri.parse(ringtoneUri);
		return RingtoneManager.getRingtone(context, uri);
	}

	private boolean isVibrateWhenRinging(Context context) {
		return 1 == android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
	}

	private class VibrationThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					// vibrate returns at once, and the 2000 ms sleep covers the 1000 ms buzz plus
					// 1000 ms of pause. An interrupt ends the loop, and finally cancels the
					// vibrator.
					vibrator.vibrate(1000);
					Thread.sleep(1000 + 1000);
				}
			} catch (InterruptedException ignore) {
			} finally {
				vibrator.cancel();
			}
		}
	}
	
	private class RingtoneHandler extends Handler {
		private Boolean stopped = false;
		private Ringtone ringtone = null;
		
		public RingtoneHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Idle when a stop was requested or no ringtone is set.
		 */
		public synchronized boolean isIdle() {
			return (stopped || ringtone == null);
		}
		
		public void startPlayback(AudioManager audioManager) {
			if (ringtone != null) {
				Message msg = handler.obtainMessage(0);
				msg.arg1 = 0;
				// Switches the audio mode to ringtone before the first message is queued.
				audioManager.setMode(AudioManager.MODE_RINGTONE);
				handler.sendMessage(msg);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			if (ringtone == null) {
				return;
			}
			// Messages with a nonzero arg1 are ignored; startPlayback sends arg1 as 0.
			if (msg.arg1 != 0) {
				return;
			}
			synchronized (stopped) {
				// On a stop request the ringtone is stopped and cleared here on the handler
				// thread, which ends the re-post loop.
				if (stopped) {
					ringtone.stop();
					ringtone = null;
					return;
				}
			}
			if (!ringtone.isPlaying()) {
				ringtone.play();
			}
			// Re-post every 100 ms so the ringtone keeps looping until a stop is requested
			Message msg1 = handler.obtainMessage(0);
			msg.arg1 = 0;
			handler.sendMessageDelayed(msg1, 100);
		}
		
		public synchronized void setRingtone(Ringtone ringtone) {
			if (this.ringtone != null) {
				this.ringtone.stop();
			}
			this.ringtone = ringtone;
			this.stopped = false;
		}

		public synchronized void requestStop() {
			this.stopped = true;
		}

	}
	
	public boolean isActive(){  
		return !handler.isIdle() || vibrationThread != null;
	}
}
