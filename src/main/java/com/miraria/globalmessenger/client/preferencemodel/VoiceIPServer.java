/*
 * Holds SIP voice server settings received as strings and fills in defaults when they are blank.
 */
package com.miraria.globalmessenger.client.preferencemodel;

import android.content.Context;
import android.text.TextUtils;

import com.miraria.globalmessenger.util.SessionUtil;

import app.messenger.ServerAddress;

public class VoiceIPServer {
	private String sipIP = "";
	private String sipPort = "";
	private String sipProtocol = "";
	private int isActiveSip = 0;
	private boolean supportVideoCall = false;

	/**
	 * A blank IP falls back to the host of the session's server address, or to "" when there is
	 * none.
	 */
	public String getSipIP(Context context) {
		if (TextUtils.isEmpty(sipIP)) {
			ServerAddress serverAddress = SessionUtil.getServerInfo(context);
			return serverAddress!=null? serverAddress.getHost():"";
		}
		return sipIP;
	}

	public int getSipPort() {
		if (TextUtils.isEmpty(sipPort)) {
			return 5060;
		} else {
			// A non-numeric port string raises NumberFormatException; a blank one gives 5060.
			return Integer.parseInt(sipPort);
		}
	}

	public boolean isSipEnable() {
		// SIP counts as enabled only when the flag is exactly 1.
		return isActiveSip == 1;
	}

	public boolean isSupportVideoCall() {
		return supportVideoCall;
	}

	public boolean isUDP() {
		// Any non-empty protocol string counts as not UDP, whatever its value.
		return TextUtils.isEmpty(sipProtocol);
	}

	public void setIsActiveSip(int isActiveSip) {
		this.isActiveSip = isActiveSip;
	}

	public void setSipIP(String sipIP) {
		this.sipIP = sipIP;
	}

	public void setSipPort(String sipPort) {
		this.sipPort = sipPort;
	}

	public void setSipProtocol(String sipProtocol) {
		this.sipProtocol = sipProtocol;
	}

	public void setSupportVideoCall(boolean supportVideoCall) {
		this.supportVideoCall = supportVideoCall;
	}
}
