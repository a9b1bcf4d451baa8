/*
 * Builds a POST request that saves a room's patient-transfer setting and expects a
 * PatientResultResponse in reply. The constructor only stores the values, and getBody copies them
 * into form fields. getHeaders and getURL read the login key and the last domain from the session
 * each time they are called, so both reflect the session at send time rather than at construction.
 */
package com.miraria.globalmessenger.client.fire119.patient;

import android.content.Context;
import android.text.TextUtils;

import app.messenger.BaseJsonRequest;
import app.messenger.HttpHeaders;

import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PatientSaveUserSettingRequest extends BaseJsonRequest<PatientResultResponse> {
    private static final String TAG = "PatientSaveUserSettingRequest";
    /**
     * Each value is sent unchanged under a snake_case key; only id is normalised, in getBody.
     */
    private String id, roomKey, dsrSeq, fireStation, safety, area;
    /**
     * Kept only so the session can be read later; getHeaders and getURL both query SessionUtil
     * through it.
     */
    private Context mContext;


    public PatientSaveUserSettingRequest (Context context, String id, String roomKey, String dsrSeq,
                                          String fireStation, String safety, String area) {
        super(PatientResultResponse.class);
        this.mContext = context;
        this.id = id;
        this.roomKey = roomKey;
        this.dsrSeq = dsrSeq;
        this.fireStation = fireStation;
        this.safety = safety;
        this.area = area;
    }

    @Override
    public Map<String, String> getBody() {
        Map<String, String> body = new HashMap<>();
        body.put("room_key", roomKey);
        body.put("dsr_seq", dsrSeq);
        body.put("fire_station", fireStation);
        body.put("safety", safety);
        body.put("area", area);
        // A null or empty id is sent as an empty string, so the id key always carries a string,
        // while the other fields may be sent as null.
        body.put("id", TextUtils.isEmpty(id) ? "" : id);
        Logger2.logDebug(TAG, "body = " + body.toString());
        return body;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = HttpHeaders.defaultHeaders();
        // The login key is read fresh from the session on every call and added on top of the
        // default headers.
        headers.put("login_key", SessionUtil.getLoginKey(mContext));
        return headers;
    }

    @Override
    public String getURL() {
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/fireman/patient_new/patient_transfer_setting", "https://", SessionUtil.getLastDomain(mContext));
        Logger2.logDebug(TAG, url);
        return url;
    }

    @Override
    public boolean isPost() {
        // Makes the base request send the map from getBody as a POST.
        return true;
    }
}
