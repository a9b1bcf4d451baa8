/*
 * Sends a GET request for a room's patient-transfer setting and parses the reply into
 * PatientUserSettingResponse. The room key travels in the query string, and the headers and URL
 * read the login key and domain from the session when called.
 */
package com.miraria.globalmessenger.client.fire119.patient;

import android.content.Context;

import app.messenger.BaseJsonRequest;
import app.messenger.HttpHeaders;

import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;
import java.util.Map;

public class PatientUserSettingRequest extends BaseJsonRequest<PatientUserSettingResponse> {
    private String roomKey;
    private Context mContext;
    private static final String TAG = "PatientUserSettingRequest";

    public PatientUserSettingRequest(Context context, String roomKey) {
        super(PatientUserSettingResponse.class);
        this.roomKey = roomKey;
        this.mContext = context;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = HttpHeaders.defaultHeaders();
        headers.put("login_key", SessionUtil.getLoginKey(mContext));
        return headers;
    }

    @Override
    public String getURL() {
        // The room key is placed after "room_key=" exactly as given by %s.
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/fireman/patient_new/user_setting?room_key=%s", "https://", SessionUtil.getLastDomain(mContext), roomKey);
        Logger2.logDebug(TAG, url);
        return url;
    }

    @Override
    public Map<String, String> getBody() {
        // There is no body; the only parameter is already in the URL.
        return null;
    }

    @Override
    public boolean isPost() {
        // false makes the base request send a GET.
        return false;
    }
}
