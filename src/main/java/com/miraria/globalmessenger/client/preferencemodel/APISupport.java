/*
 * Holds the API feature names a server reports and answers whether one of them is supported.
 */
package com.miraria.globalmessenger.client.preferencemodel;

import java.util.Vector;

public class APISupport {

	public static final String EMOTION_CHAT      = "EMOTICON";
	public static final String HTTP_THUMBNAIL    = "HTTPTHUMBNAILONE";
	public static final String REPLY             = "REPLY";
	public static final String SEND_FILE_CLIENT_KEY    = "SENDFILE_CLIENT_KEY";
	public static final String SIP_KEY_CHECK     = "SIPCHECK";
	public static final String SPLIT_USER_LIST   = "SPLIT";
	public static final String MY_ROOM_ID        = "MYROOM";
	
	private Vector<String> apiSupportList = new Vector<String>();

	/**
	 * Keeps a reference to the given vector rather than a copy.
	 */
	public APISupport(Vector<String> apiSupportList){
		this.apiSupportList = apiSupportList;
	}
	
	public APISupport(){
		
	}
	
	/**
	 * SPLIT and PUREUSERLIST always report false, even when listed; other names need an exact,
	 * case-sensitive match.
	 */
	public boolean hasSupportAPI(String api){
		if (SPLIT_USER_LIST.equals(api)) {
			return false;
		}else if("PUREUSERLIST".equals(api)){
			return false;
		}
		return apiSupportList.contains(api);
	}
}
