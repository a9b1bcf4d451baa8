/*
 * Starts and stops ringing through a single Ringer, holding the controller's lock for each call.
 * startRinging rings only while the phone's call state is idle, so an ongoing telephony call
 * suppresses it, and it uses the system default ringtone. Each method acts only when the ringer is
 * not already in the requested state.
 */
package com.miraria.lib.pjsipclient.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class RingtoneController {
	
	private Context context;
	private Ringer ringer;
	private StubChecker stubChecker;
	
	public RingtoneController(Context context) {
		this.context = context;
		ringer = new Ringer(context);
	}
	
	public void stopRinging() {
		synchronized (this) {
			if (ringer != null) {
				if (ringer.isActive()) {
					ringer.stop();
				}
			} else if (stubChecker != null) {
				stubChecker.stop();
				throw new IllegalMonitorStateException();
			}
		}
	}
	
	public void startRinging() {
		synchronized (this) {
			boolean ringHere = true;
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			ringHere &= telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
			if (ringHere) {
				if (ringer != null) {
					if (!ringer.isActive()) {
						ringer.play(Settings.System.DEFAULT_RINGTONE_URI.toString());
					}
				} else if (stubChecker != null) {
					stubChecker.stop();
					throw new IllegalMonitorStateException();
				}
			}
		}
	}
	
}
