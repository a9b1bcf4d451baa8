/*
 * Builds a GET for one patient record. The id and room key are stored at construction, while the
 * login key and server domain are read from the session each time the headers or the URL are
 * requested.
 */
package com.miraria.globalmessenger.client.fire119.patient;

import android.content.Context;

import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;
import java.util.Map;

import app.messenger.BaseJsonRequest;
import app.messenger.HttpHeaders;

public class PatientDetailRequest extends BaseJsonRequest<PatientDetailResponse>
{
  private final static String TAG = "PatientGetListRequest";
  private String id;
  private String roomkey;

  private Context mContext;

  public PatientDetailRequest (Context ctx, String id, String roomkey)
  {
    super(PatientDetailResponse.class);
    this.mContext = ctx;
    this.id = id;
    this.roomkey = roomkey;
  }

  /**
   * Leaves id and roomkey null, and String.format then writes each null as the text null in the
   * query.
   */
  public PatientDetailRequest (Context ctx)
  {
    super(PatientDetailResponse.class);
    this.mContext = ctx;
  }

  @Override
  public Map<String, String> getHeaders ()
  {
    Map<String, String> headers = HttpHeaders.defaultHeaders();
    headers.put("login_key", SessionUtil.getLoginKey(mContext));
    return headers;
  }

  @Override
  public Map<String, String> getBody ()
  {
    return null;
  }

  @Override
  public String getURL ()
  {
    String serverName = SessionUtil.getLastDomain(mContext);
    // id and roomkey are placed in the query without URL encoding.
    String url = String.format(Locale.ENGLISH, "%s%s/ngw/fireman/patient_new/patient?id=%s&room_key=%s", "https://", serverName, id, roomkey);
    Logger2.logVerbose(TAG, url);
    return url;
  }

  @Override
  public boolean isPost ()
  {
    // false together with a null body makes this a plain GET.
    return false;
  }

}
