/*
 * Wraps OkHttp request and response bodies in progress-reporting bodies tied to a FileTransfer
 * listener. Both methods check their arguments up front and throw IllegalArgumentException naming
 * the null one, rather than failing later while data is transferred.
 */
package app.messenger;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class ProgressBodies {
    public static RequestBody wrapRequestBody(RequestBody requestBody,final FileTransfer progressListener) {
        if (requestBody == null) throw new IllegalArgumentException("requestBody == null");
        if (progressListener == null) throw new IllegalArgumentException("progressListener == null");

        return new ProgressRequestBody(requestBody, progressListener);
    }

    public static ResponseBody wrapResponseBody(ResponseBody responseBody, FileTransfer progressListener) {
        if (responseBody == null) throw new IllegalArgumentException("responseBody == null");
        if (progressListener == null) throw new IllegalArgumentException("progressListener == null");

        return new ProgressResponseBody(responseBody, progressListener);
    }
}
