/*
 * Sends a reply as a Volley GET whose URL carries the room key, user key, message and login key as
 * query parameters; the response arrives as a string at the given listener.
 */
package app.messenger;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.miraria.globalmessenger.util.Logger2;

import java.net.URLEncoder;
import java.util.Locale;

public class ReplyMessageRequest extends StringRequest {
    public ReplyMessageRequest(
            final String host,
            final String roomkey,
            final String userkey,
            final String replymsg,
            final String loginKey,
            Response.Listener<String> listener,
            Response.ErrorListener errorlisenrt) {
        // 0: GET
        super(0, buildReplyUrl(host, roomkey, userkey, replymsg, loginKey), listener, errorlisenrt);
    }

    private static String buildReplyUrl(
            final String host,
            final String roomkey,
            final String userkey,
            final String replymsg,
            final String loginKey) {
        String replymsgp;
        try {
            // Only the message is URL-encoded, so "a b&c" becomes "a+b%26c", while the host and
            // keys go in as given. If encoding throws, as it does for a null message, the raw
            // value is used.
            replymsgp = URLEncoder.encode(replymsg, "utf-8");
        } catch (Exception e) {
            replymsgp = replymsg;
        }
        String url = String.format(Locale.ENGLISH, "%s%s/winapp/devuser/reply_msg.php?roomkey=%s&userkey=%s&msg=%s&loginkey=%s", "https://", host, roomkey, userkey, replymsgp, loginKey);
        // the login key is left out of the log
        Logger2.log("DKM", url.substring(0, url.indexOf("&loginkey=")));
        return url;
    }
}
