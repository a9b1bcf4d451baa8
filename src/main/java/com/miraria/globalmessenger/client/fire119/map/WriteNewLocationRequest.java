/*
 * Posts a location upload. The URL is built from the server name, the body carries the login key
 * and one data string, and the parsed WriteNewLocationResponse goes to the listener.
 */
package com.miraria.globalmessenger.client.fire119.map;

import java.util.HashMap;
import java.util.Locale;

import app.messenger.BaseRequest;
import com.android.volley.Response;

public class WriteNewLocationRequest extends BaseRequest<WriteNewLocationResponse>
{
  public WriteNewLocationRequest (String serverName, String loginKey, String data, Response.Listener<WriteNewLocationResponse> listener, Response.ErrorListener errorListener)
  {
    // 1: POST request method
    super(1, buildURL(serverName), WriteNewLocationResponse.class, null, buildParam(loginKey, data), listener, errorListener);
  }

  private static String buildURL(String serverName)
  {
    return String.format(Locale.ENGLISH, "%s%s/ngw/fireman/write/new/", "https://", serverName);
  }

  /**
   * The login key travels in the body rather than a header, because the constructor passes null
   * headers to the base request.
   */
  private static HashMap<String, String> buildParam(String loginKey, String data)
  {
    HashMap<String, String> param = new HashMap<>();
    param.put("data", data);
    param.put("login_key", loginKey);

    return param;
  }

}
