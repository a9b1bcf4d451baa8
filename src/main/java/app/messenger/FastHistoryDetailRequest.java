/*
 * Builds an uncached request for a room's message history around a given time. The URL is
 * assembled in buildUrl, and the response is parsed into FastHistoryDetailModel.
 */
package app.messenger;

import com.miraria.globalmessenger.model.fasthistory.FastHistoryDetailModel;
import com.android.volley.Response;
import com.miraria.globalmessenger.util.Logger2;

import java.util.Locale;

public class FastHistoryDetailRequest extends BaseRequest<FastHistoryDetailModel> {

    public FastHistoryDetailRequest(String server, String roomKey, String loginKey, String messageTime, int downCount, int upCount,
                                    Response.Listener<FastHistoryDetailModel> listener,
                                    Response.ErrorListener errorListener) {
        // Method 0 is Volley's GET, and the request body and headers are passed as null.
        super(0, buildUrl(server, roomKey, loginKey, messageTime, downCount, upCount), FastHistoryDetailModel.class, null, null, listener,
                errorListener);
        setShouldCache(false);

    }

    private static String buildUrl(String server, String roomKey, String loginKey, String messageTime, int downCount, int upCount) {
        // Locale.ENGLISH keeps the %d digits ASCII. hide_standard_msg is 1 when either count is 0:
        // for example, down 20 and up 0 give 1, while 20 and 20 give 0.
        String url =
                String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger/new_info?loginkey=%s&format=json&roomkey=%s&message_time=%s&down_count=%d&up_count=%d&hide_standard_msg=%d",
                        "https://", server, loginKey, roomKey, messageTime, downCount, upCount, (downCount == 0 || upCount == 0 ? 1 : 0));
        Logger2.logDebug("FastHistoryDetailRequest",url);
        return url;
    }


}
