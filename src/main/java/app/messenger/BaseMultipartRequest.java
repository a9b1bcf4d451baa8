/*
 * The subclass supplies the parts, headers and URL. requestWithCallBack builds the whole multipart
 * body in memory, enqueues the call and keeps it in a field so abort() can cancel it. A success
 * reaches the callback as a parsed object; HTTP errors, transport failures and JSON errors reach
 * it through onError. Progress is not streamed: the listener gets the size before sending and one
 * full report once a response arrives.
 */
package app.messenger;

import com.google.gson.Gson;
import com.miraria.globalmessenger.util.Logger2;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * A multipart/form-data POST of file parts through the shared {@link HttpClientProvider} client;
 * a 2xx answer is parsed as JSON into the given class.
 */
public abstract class BaseMultipartRequest<T> {
    private final Class<T> clazz;
    /**
     * The latest enqueued call; a new request replaces it, and abort() clears it after cancelling.
     */
    private HttpCall call;

    public BaseMultipartRequest(Class<T> clazz) {
        this.clazz = clazz;
    }

    public abstract Vector<FilePart> getBody();

    public abstract Map<String, String> getHeaders();

    public abstract String getURL();

    /** Cancels the call in flight, if any. */
    public void abort() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    /** Sends the parts asynchronously under the tag; the callback may be null. */
    public final void requestWithCallBack(final BaseUploadRequest.ResponseCallback<T> callback, String tag) {
        requestWithCallBack(callback, null, tag);
    }

    /**
     * As above, telling progress the size of the body before it is sent and its whole length as
     * sent once the server has answered.
     */
    public final void requestWithCallBack(final BaseUploadRequest.ResponseCallback<T> callback,
                                          final FileTransfer progress, String tag) {
        final Request2.Body body;
        try {
            // Building the body can fail with IOException before any call exists; the error then
            // reaches the callback on the caller's thread, and nothing is sent.
            body = buildBody(getBody());
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(e);
            }
            return;
        }
        Request2.Builder builder = new Request2.Builder().setTag((Object) tag).setUrl(getURL());
        Map<String, String> headers = getHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue() != null ? header.getValue() : "");
            }
        }
        builder.setBody(body);
        // The length of the built bytes; for example, a 2048-byte body reports a total of 2048,
        // and later 2048 of 2048.
        final long total = body.toBytes().length;
        if (progress != null) {
            progress.postTotal(total);
        }
        call = HttpClientProvider.getClient().newCall(builder.build());
        call.enqueue(new HttpCallback() {
            @Override
            public void onFailure(HttpCall call, IOException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResponse(HttpCall call, Node response) {
                if (progress != null) {
                    // Posted for any response, even one with a failing status, and also when there
                    // is no callback.
                    progress.postProgress(total, total, 1f, 0f);
                    progress.postComplete();
                }
                if (callback == null) {
                    return;
                }
                if (!response.isSuccessful()) {
                    // A non-success response gives the callback no detail, and its body is not
                    // read.
                    callback.onError(new Exception("error processing"));
                    return;
                }
                try {
                    String res = response.body() != null ? response.body().string() : "";
                    Logger2.logDebug("MultipartRequest", res);
                    // An exception thrown while reading or parsing the body, or from onSuccess
                    // itself, is caught below and passed to onError.
                    callback.onSuccess(new Gson().fromJson(res, clazz));
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        });
    }

    private static Request2.Body buildBody(Vector<FilePart> parts) throws IOException {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        if (parts != null) {
            for (FilePart part : parts) {
                // addPart takes a ContentBody, so each FilePart serves as its own content, under
                // the name the part gives.
                entityBuilder.addPart(part.getPartName(), part);
            }
        }
        HttpEntity entity = entityBuilder.build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        final byte[] bytes = out.toByteArray();
        // Taken from the built entity, so it carries the multipart boundary used in the bytes.
        final String contentType = entity.getContentType().getValue();
        // toBytes returns the same array each time, so the length measured earlier matches these
        // bytes.
        return new Request2.Body() {
            @Override
            public String contentType() {
                return contentType;
            }

            @Override
            public byte[] toBytes() {
                return bytes;
            }
        };
    }
}
