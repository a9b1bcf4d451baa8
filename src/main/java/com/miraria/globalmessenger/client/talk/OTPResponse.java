/*
 * Reply of the sign-in call, filled by Gson, with fields named after the JSON keys. The boolean
 * helpers sort the outcome into signed in with a full session, OTP required, or OTP not yet
 * registered. They read success with code, or the session fields. The menu list, when present,
 * shows by entry name which features are offered.
 */
package com.miraria.globalmessenger.client.talk;

import android.text.TextUtils;

import java.util.List;

public class OTPResponse {
	private boolean success;
	private String code;
	private String hmail_key;
	private String u_no;
	private String u_cn;
	private String msg;
	private String cookie;
	private String lang;
	private List<MenuItem> menu;

	/**
	 * True only when success is set and cookie, hmail_key, u_no and u_cn are all non-empty.
	 */
	public boolean isNotNeedOTP() {
		return success && !TextUtils.isEmpty(cookie)
				&& !TextUtils.isEmpty(hmail_key) && !TextUtils.isEmpty(u_no)
				&& !TextUtils.isEmpty(u_cn);
	}

	public String getCookie() {
		return cookie;
	}

	public String getHmail_key() {
		return hmail_key;
	}

	public String getU_no() {
		return u_no;
	}

	/**
	 * Failure with code "otp" means a one-time code has to be sent in a second call.
	 */
	public boolean isRequireOTP() {
		return !success && "otp".equals(code);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getU_cn() {
		return u_cn;
	}

	public String getLang() {
		return lang;
	}

	public boolean isOTPNotRegisterYet() {
		return !success && "force".equals(code);
	}
	
	// 1 = supported, 0 = not supported, -1 = no menu received
	public int isCloudDiskSupport() {
		
		if(menu != null) {
			for (MenuItem item : menu) {
				if("disk".equals(item.name)) {
					return 1;
				}
			}
			return 0;
		}else{
			return -1;
		}
	}
	
	/**
	 * Same three-way result as isCloudDiskSupport, keyed on the "postit" entry.
	 */
	public int isWhisperSupport() {
		if(menu != null) {
			for (MenuItem item : menu) {
				if("postit".equals(item.name)) {
					return 1;
				}
			}
			
			return 0;
			
		}else{
			return -1;
		}
	}
	
	private static class MenuItem {
		private String title;
		private String name;
		private String order;
	}
	

}
