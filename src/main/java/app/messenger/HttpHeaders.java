/*
 * Header builders for the messenger's HTTP requests. The map methods all start from defaultHeaders
 * and add an auth key, a file key, cookies or upload fields, while the LazyHeaders methods build
 * their own set. Many names are sent twice, once with an underscore and once with a hyphen, with
 * the same value.
 */
package app.messenger;

import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.miraria.globalmessenger.util.Logger2;

import java.util.HashMap;

/**
 * Builds the request headers shared by the messenger's HTTP calls, either as plain maps or through
 * Glide's LazyHeaders.Builder.
 */
public final class HttpHeaders {

    /**
     * Adds the api_key Authorization value and the file key under both spellings to the six
     * default entries, giving nine entries.
     */
    public static HashMap<String, String> fileKeyHeaders(String apiKey, String fileKey) {
        HashMap<String, String> headers = defaultHeaders();
        headers.put("Authorization", "api_key=" + apiKey);
        headers.put("MIRARIA_FILEKEY", fileKey);
        headers.put("MIRARIA-FILEKEY", fileKey);

        return headers;
    }

    /**
     * Returns a new map on each call, so callers can add entries without affecting each other; the
     * six entries carry the product, user agent, device and app type.
     */
    public static HashMap<String, String> defaultHeaders() {
        HashMap<String, String> defaultHTTPHeaders = new HashMap<String, String>();

        String product = "exampletalk";
        String useragent = "Android APP_EXAMPLE_2.0.0.2";
        String device = "phone";
        String apptype = "messenger";

        defaultHTTPHeaders.put("PRODUCT", product);
        defaultHTTPHeaders.put("User-Agent", useragent);
        defaultHTTPHeaders.put("User_Agent", useragent);
        defaultHTTPHeaders.put("device", device);
        defaultHTTPHeaders.put("APP_TYPE", apptype);
        defaultHTTPHeaders.put("APP-TYPE", apptype);

        return defaultHTTPHeaders;
    }

    /**
     * Carries no default headers, only the user key, the auth key and a query-style file info
     * string, each under both spellings. For example, timestamp T, count 3 and room R give
     * timestamp=T&number=3&roomkey=R, with values joined as given.
     */
    public static Headers fileInfoHeaders(String authKey, String userKey, String externalTimeStamp, String count, String roomKey) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("HTTP_MIRARIA_USERKEY", userKey);
        builder.addHeader("HTTP-MIRARIA-USERKEY", userKey);

        builder.addHeader("HTTP_MIRARIA_AUTHKEY", authKey);
        builder.addHeader("HTTP-MIRARIA-AUTHKEY", authKey);

        String fileInfo = "timestamp=" + externalTimeStamp + "&number=" + count + "&roomkey=" + roomKey;
        builder.addHeader("HTTP_MIRARIA_FILEINFO", fileInfo);
        builder.addHeader("HTTP-MIRARIA-FILEINFO", fileInfo);

        return builder.build();
    }

    /**
     * Repeats the defaultHeaders values by hand, so changing them there does not change this
     * builder; the Authorization and file key entries match fileKeyHeaders.
     */
    public static Headers apiKeyFileRequest(String apiKey, String fileKey){
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("PRODUCT", "exampletalk");
        builder.addHeader("User_Agent", "Android APP_EXAMPLE_2.0.0.2");
        builder.addHeader("User-Agent", "Android APP_EXAMPLE_2.0.0.2");
        builder.addHeader("device", "phone");
        builder.addHeader("APP_TYPE", "messenger");
        builder.addHeader("APP-TYPE", "messenger");
        builder.addHeader("Authorization", "api_key=" + apiKey);
        builder.addHeader("MIRARIA_FILEKEY", fileKey);
        builder.addHeader("MIRARIA-FILEKEY", fileKey);

        return builder.build();
    }

    /**
     * Only header names, not values, go to the log.
     */
    public static HashMap<String, String> keyXmlHeaders(String keyValue) {
        HashMap<String, String> headers = defaultHeaders();
        headers.put("Authorization", "api_key=" + keyValue);
        headers.put("Content-Type", "application/xml");

        Logger2.log("Cookies", headers.keySet().toString());

        return headers;
    }

    /**
     * The Cookie value holds the mail key and the gateway key, each followed by ;path=/, and it
     * starts with a semicolon.
     */
    public static HashMap<String, String> cookieHeaders(String gatewayKey, String mailKey) {
        HashMap<String, String> headers = defaultHeaders();
        headers.put("Cookie", ";hmail_key=" + mailKey + ";path=/; MIRARIA_GW=" + gatewayKey + ";path=/");

        Logger2.log("Cookies", headers.keySet().toString());

        return headers;
    }

    /**
     * The LazyHeaders form of cookieHeaders, with the default values written out here rather than
     * taken from defaultHeaders.
     */
    public static Headers cookieRequest(String gatewayKey, String mailKey) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        String product = "exampletalk";
        String useragent = "Android APP_EXAMPLE_2.0.0.2";
        String device = "phone";
        String apptype = "messenger";

        builder.addHeader("PRODUCT", product);
        builder.addHeader("User_Agent", useragent);
        builder.addHeader("User-Agent", useragent);
        builder.addHeader("device", device);
        builder.addHeader("APP_TYPE", apptype);
        builder.addHeader("APP-TYPE", apptype);
        builder.addHeader("Cookie", ";hmail_key=" + mailKey + ";path=/; MIRARIA_GW=" + gatewayKey + ";path=/");

        return builder.build();
    }

    /**
     * File-Thumbnail is sent as YES or NO from the flag; Data-Type is passed through unchanged.
     */
    public static HashMap<String, String> uploadHeaders(String keyValue, String dataType, boolean fileThumbnail) {
        HashMap<String, String> headers = defaultHeaders();
        headers.put("Authorization", "api_key=" + keyValue);
        headers.put("Content-Type", "application/xml");
        headers.put("Data-Type", dataType);
        headers.put("File-Thumbnail", (fileThumbnail ? "YES" : "NO"));

        Logger2.log("Cookies", headers.keySet().toString());

        return headers;
    }

    /**
     * Same as keyXmlHeaders without the Content-Type entry.
     */
    public static HashMap<String, String> keyHeaders(String keyValue) {
        HashMap<String, String> headers = defaultHeaders();
        headers.put("Authorization", "api_key=" + keyValue);

        Logger2.log("Cookies", headers.keySet().toString());

        return headers;
    }
}
