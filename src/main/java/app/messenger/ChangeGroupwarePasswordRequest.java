/*
 * Builds a BaseRequest that sends the current and new password to the domain's user password path,
 * decodes the reply as ChangeGroupwarePasswordResponse and hands it to the given listeners. The
 * URL, cookie headers and parameter map are all computed by static helpers, because nothing on the
 * instance can be used before the superclass constructor returns.
 */
package app.messenger;

import com.android.volley.Response;

import com.miraria.globalmessenger.model.change_password.ChangeGroupwarePasswordResponse;

import java.util.HashMap;
import java.util.Locale;

public class ChangeGroupwarePasswordRequest extends BaseRequest<ChangeGroupwarePasswordResponse> {

    public ChangeGroupwarePasswordRequest(
            final String domain,
            final String userId,
            final String userKey,
            final String password,
            final String newPassword,
            Response.Listener<ChangeGroupwarePasswordResponse> responseListener,
            Response.ErrorListener errorListener)
    {
        super(1,
                buildUrl(domain),
                ChangeGroupwarePasswordResponse.class,
                HttpHeaders.cookieHeaders(userId, userKey),
                buildParam(password, newPassword),
                responseListener,
                errorListener);

        // Response caching is turned off because each call changes server state, so its reply must
        // not be reused.
        setShouldCache(false);
    }

    private static String buildUrl(final String domain) {
        // The domain must be a bare host without scheme or trailing slash, since the https scheme
        // is prefixed and the fixed path is appended directly.
        return String.format(Locale.ENGLISH,
                "%s%s/ngw/org/user/passwd",
                "https://",
                domain);
    }

    private static HashMap<String, String> buildParam(String password, String newPassword) {
        HashMap<String, String> param = new HashMap<>();
        param.put("cpasswd", password);
        param.put("npasswd", newPassword);
        return param;
    }


}
