/*
 * Runs one HTTP request described by a subclass and uses Gson to turn a successful response body
 * into an object of the class given to the constructor. The subclass supplies the URL, headers,
 * method and form fields. requestWithCallBack assembles them into a Request2, enqueues it on the
 * Client from HttpClientProvider and reports the outcome through a ResponseCallback. The pending
 * HttpCall is kept so that abort can cancel it.
 */
package app.messenger;

import com.google.gson.Gson;
import com.miraria.globalmessenger.util.Logger2;

import java.io.IOException;
import java.util.Map;

public abstract class BaseJsonRequest<T> {
    private Class<T> clazz;
    public BaseJsonRequest(Class<T> c) {
        clazz = c;
    }
    public abstract String getURL();
    public abstract Map<String,String> getHeaders();
    public abstract boolean isPost();
    public abstract Map<String,String> getBody();
    public interface ResponseCallback<T> {
        void onSuccess(T response);
        void onError(Exception error);
    }

    /**
     * Holds the call from the latest requestWithCallBack; a second request replaces it, so abort
     * then cancels only the newer one.
     */
    private HttpCall call;

    public void abort() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    public final void requestWithCallBack(final ResponseCallback<T> callback, String tag) {
        Client http = HttpClientProvider.getClient();
        Request2.Builder builder = new Request2.Builder()
                .setTag((Object) tag)
                .setUrl(getURL());
        Map<String,String> headers = getHeaders();
        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                // A null header value is sent as an empty string; form fields below follow the
                // same rule.
                builder.addHeader(key, value != null ? value : "");
            }
        }
        if (isPost()) {
            FormBody.FormBodyBuilder formBody = new FormBody.FormBodyBuilder();
            Map<String,String> body = getBody();
            if (body != null) {
                for (String key : body.keySet()) {
                    String value = body.get(key);
                    formBody.add(key, value != null ? value : "");
                }
            }
            builder.setBody(formBody.build());
        } else {
            builder.get();
        }
        Request2 request = builder.build();
        call = http.newCall(request);
        call.enqueue(new HttpCallback() {
            @Override
            public void onFailure(HttpCall call, IOException e) {
                e.printStackTrace();
                // With a null callback, both failures and responses are dropped without notice.
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResponse(HttpCall call, Node response) {
                if (callback != null) {
                    if (response.isSuccessful()) {
                        try {
                            // A missing body is parsed as an empty string, for which Gson returns
                            // null, so onSuccess can receive null; errors while reading the body
                            // or parsing the JSON go to onError instead.
                            String res = response.body() != null ? response.body().string() : "";
                            Logger2.logDebug("GSONOkHttpRequest", res);
                            Gson gson = new Gson();
                            T result = gson.fromJson(res, clazz);
                            callback.onSuccess(result);
                        } catch (Exception e) {
                            callback.onError(e);
                        }
                    } else {
                        // Every non-successful status is reported with the same generic exception,
                        // so the status code does not reach the callback.
                        callback.onError(new Exception("error processing"));
                    }
                }
            }
        });
    }
}
