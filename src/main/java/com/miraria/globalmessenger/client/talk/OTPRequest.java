/*
 * Performs one sign-in call that may carry an OTP code and returns an OTPResponse. The id and
 * password are RSA-encrypted and posted as a form together with device details, and the JSON reply
 * is decoded with Gson. request runs the call synchronously and returns only after the reply.
 * close can cancel it from another thread while the call field is set. A failed call, a
 * non-success status or an empty body gives a default OTPResponse rather than an exception.
 */
package com.miraria.globalmessenger.client.talk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.miraria.core.util.DeviceIdUtils;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.RsaEncryptor;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;

import app.messenger.HttpCall;
import app.messenger.Client;
import app.messenger.FormBody;
import app.messenger.HttpClientProvider;
import app.messenger.Node;
import app.messenger.Request2;

public class OTPRequest {

	private static final String TAG = "OTPRequest";
	private String userId;
	private String password;
	private String otp;
	/**
	 * Set only while request is executing, so close has a call to cancel; reset to null
	 * afterwards.
	 */
	private HttpCall call;

	public OTPRequest(String userId, String password, String otp) {
		this.userId = userId;
		this.password = password;
		this.otp = otp;
	}

	private static String buildURL(Context mContext, String otp) {
		String formatter = "%s%s/ngw/sign/auth";
		// A non-empty otp adds step=2&is_checking_otp=1, while null or empty uses the plain auth
		// path.
		if (!TextUtils.isEmpty(otp)) {
			formatter = "%s%s/ngw/sign/auth" + "?step=2&is_checking_otp=1";
		}
		String mUrl = String.format(Locale.ENGLISH, formatter,
                "https://",
				SessionUtil.getLastDomain(mContext));
		Logger2.debug(TAG, mUrl);
		return mUrl;
	}

	/**
	 * Upper-cases only the first character: "abc" gives "Abc", an already capitalised string is
	 * returned as is, and null or empty gives "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	private static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// A model that already starts with the manufacturer is used alone, so "acme" with "acme
		// X1" gives "Acme X1", and "acme" with "X1" gives "Acme X1" too.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	public void close() {
		// Works on a local copy, so the field being set to null between the check and cancel does
		// not matter.
		HttpCall call = this.call;
		if (call != null) {
			call.cancel();
		}
	}

	public OTPResponse request(Context mContext) {
		String uuid = DeviceIdUtils.getDeviceUuid(mContext);
		String deviceToken = SessionUtil.getPushToken(mContext);
		if(TextUtils.isEmpty(deviceToken))
			deviceToken = "virtual_token";
		OTPResponse response = new OTPResponse();
		Client client = HttpClientProvider.getClient();
		Request2.RequestBuilder rq = new Request2.RequestBuilder();
		rq.url(buildURL(mContext,otp));
		rq.addHeader("Content-Type", "application/x-www-form-urlencoded");
		rq.addHeader("PRODUCT", "hanbirotalk");
		rq.addHeader("User-Agent", "Android APP_MIRARIA_2.0.0.2");
		rq.addHeader("User_Agent", "Android APP_MIRARIA_2.0.0.2");
		rq.addHeader("device", "phone");
		rq.addHeader("APP_TYPE", "messenger");
		rq.addHeader("APP-TYPE", "messenger");
		FormBody.FormBodyBuilder formBuilder = new FormBody.FormBodyBuilder();
		formBuilder.add("gw_id", RsaEncryptor.getInstance().encrypt(userId));
		formBuilder.add("gw_pass",
				RsaEncryptor.getInstance().encrypt(password));
		formBuilder.add("device_id", uuid);
		formBuilder.add("model", getDeviceName());
		formBuilder.add("token", deviceToken);
		formBuilder.add("method", "messenger/android");
		formBuilder.add("usb", "");
		formBuilder.add("mac", "");
		formBuilder.add("code", otp);
		formBuilder.add("ver", "1");
		formBuilder.add("auto_save_id", "0");
		formBuilder.add("dont_ask", "0");
		rq.body(formBuilder.build());
		Request2 request = rq.build();
		try {
			call = client.newCall(request);
			Node resp = call.execute();
			if (resp.isSuccessful() && resp.getBody() != null) {
				String json = resp.getBody().string();
				Gson gson = new Gson();
				OTPResponse parsed = gson.fromJson(json, OTPResponse.class);
				// Gson returns null for an empty body; the default response is then kept.
				if (parsed != null) {
					response = parsed;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared whether the call succeeded or threw, so a later close does nothing.
		call = null;
		return response;
	}

}
