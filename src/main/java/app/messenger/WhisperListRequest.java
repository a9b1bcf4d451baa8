/*
 * Volley request for one page of whisper conversations. The public convenience constructor builds
 * the URL from the host, cookie headers from email and token, and form parameters from the paging
 * and search options, then disables caching. The second constructor passes everything straight to
 * BaseRequest.
 */
package app.messenger;

import com.android.volley.Response;

import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperListModel;
import com.miraria.globalmessenger.util.Logger2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WhisperListRequest extends BaseRequest<WhisperListModel>
{
     public WhisperListRequest(String host, String email, String token, int page, String searchText, int searchType, boolean ascending, Response.Listener<WhisperListModel> listener, Response.ErrorListener errorListener) {
    // Method 1 is Volley's POST, so the parameters travel as the request body.
    this(1, buildUrl(host), WhisperListModel.class, HttpHeaders.cookieHeaders(email, token), buildParams(page, searchText, searchType, ascending), listener, errorListener);

     // Turning off caching makes every call fetch a fresh list instead of reusing a cached
     // response.
     setShouldCache(false);
   }

   public WhisperListRequest(int method, String url, Class<WhisperListModel> clazz, Map<String, String> headers, Map<String, String> params, Response.Listener<WhisperListModel> listener, Response.ErrorListener errorListener) {
       super(method, url, clazz, headers, params, listener, errorListener);
   }

   private static Map<String, String> buildParams(int page, String searchText, int searchType, boolean ascending)
   {
     String s = null;
     // Maps the numeric search type to the server's keyword; any value other than 1, 2 or 3,
     // including 0, searches "all".
     if (searchType == 1)
       s= "to";
     else if (searchType == 2)
       s = "sender";
     else if (searchType == 3)
        s = "whisper";
     else
       s = "all";


       Map<String, String> params = new HashMap();
       params.put("type", "conversation");
       params.put("page", page + "");
       // Pages are fixed at 20 items sorted by date. ascending picks "ASC" and otherwise "DESC".
       params.put("limit", "20");
       params.put("sortby", "date");
       params.put("sorttype", ascending ? "ASC" : "DESC");
       // searchText is stored unchanged, so a null here is put into the map as null.
       params.put("searchtext", searchText);
       params.put("searchtype", s);
       params.put("device", "app");
       params.put("bigdata_enabled", "true");
       Logger2.logDebug("GWWhisperListRequest", params.toString());

       return params;
    }

   private static String buildUrl(String host)
   {
     String url=String.format(Locale.ENGLISH,"%s%s/ngw/whisper/main/list","https://",host);

     Logger2.logDebug("GWWhisperListRequest", url);


     return url;
   }

}
