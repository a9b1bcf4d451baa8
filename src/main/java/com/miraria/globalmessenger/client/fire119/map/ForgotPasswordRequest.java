/*
 * Builds the POST that asks the server to send a password-recovery message. The URL comes from the
 * server name and the body map from the two caller values, and Volley hands the parsed
 * ForgotPasswordResponse or the error to the given listeners.
 */
package com.miraria.globalmessenger.client.fire119.map;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.messenger.BaseRequest;
import app.messenger.HttpHeaders;
import com.android.volley.Response;
import com.miraria.globalmessenger.util.Logger2;

public class ForgotPasswordRequest extends BaseRequest<ForgotPasswordResponse>
{

  public ForgotPasswordRequest (String serverName, String id, String bio_number, Response.Listener<ForgotPasswordResponse> listener, Response.ErrorListener errorListener)
  {
    // 1: POST request method
    super(1, buildURL(serverName), ForgotPasswordResponse.class, HttpHeaders.defaultHeaders(), buildBody(id,bio_number), listener, errorListener);
  }

  /**
   * The second argument is sent under the key name, not type, and the type key is always the
   * literal sms.
   */
  private static Map<String, String> buildBody (String id, String type)
  {
    Map<String, String> body = new HashMap<>();
    body.put("id", id);
    body.put("name", type);
    body.put("type", "sms");
    Logger2.debug("ForgotPasswordRequest", body.toString());
    return body;
  }

  private static String buildURL (String domain)
  {
    String url = String.format(Locale.ENGLISH, "%s%s/ngw/account/recover_password/send", "https://", domain);
    Logger2.debug("ForgotPasswordRequest", url);
    return url;
  }
}
