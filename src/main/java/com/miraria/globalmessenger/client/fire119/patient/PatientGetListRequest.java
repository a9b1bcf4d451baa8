/*
 * Builds a GET for a filtered, sorted and paged patient list in one room. The constructor stores
 * the search, ordering and paging values, getURL joins them into a query string against the
 * session's current domain, and getHeaders adds the session login key. Both session reads happen
 * when Volley asks for them, not at construction.
 */
package com.miraria.globalmessenger.client.fire119.patient;

import android.content.Context;
import android.net.Uri;

import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;
import java.util.Map;

import app.messenger.BaseJsonRequest;
import app.messenger.HttpHeaders;

public class PatientGetListRequest extends BaseJsonRequest<PatientReportListResponse>
{
  private String search_keyword;
  private String search_field;
  private String order_by;
  private String sort_by;
  /**
   * limit and page are kept as text because they are only ever formatted into the URL.
   */
  private String limit;
  private String page;
  private String roomKey;

  private final static String TAG = "PatientGetListRequest";

  private Context mContext;

  public PatientGetListRequest (Context ctx, String search_keyword, String search_field, String order_by, String sort_by, int limit, int page, String roomKey)
  {
    super(PatientReportListResponse.class);

    this.mContext = ctx;
    this.search_keyword = search_keyword;
    this.search_field = search_field;
    this.order_by = order_by;
    this.sort_by = sort_by;
    // For example, limit 20 and page 3 become "20" and "3", which gives &limit=20&page=3 in the
    // query.
    this.limit = String.valueOf(limit);
    this.page = String.valueOf(page);
    this.roomKey = roomKey;
  }

  /**
   * Leaves every query value null, and String.format then writes the fields other than
   * search_keyword as the text null.
   */
  public PatientGetListRequest (Context ctx)
  {
    super(PatientReportListResponse.class);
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
  public boolean isPost ()
  {
    // No body and false here make this a GET with all of its input in the query.
    return false;
  }

  @Override
  public String getURL ()
  {
    // Read at each call, so a domain change in the session applies to the next URL built.
    String serverName = SessionUtil.getLastDomain(mContext);
    // search_keyword is URL-encoded; the other parameters are formatted in as they are.
    String url = String.format(Locale.ENGLISH, "%s%s/ngw/fireman/patient_new/patient_list?search_keyword=%s" +
                                               "&search_field=%s" +
                                               "&order_by=%s" +
                                               "&sort_by=%s" +
                                               "&limit=%s" +
                                               "&page=%s" +
                                               "&room_key=%s",

        "https://",
        serverName,
        Uri.encode(search_keyword),
        search_field,
        order_by,
        sort_by,
        limit,
        page,
        roomKey);
    Logger2.logVerbose(TAG, url);
    return url;
  }
}
