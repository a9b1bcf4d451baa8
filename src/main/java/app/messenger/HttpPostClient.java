/*
 * Sends a multipart POST of headers and file parts to a URL and reports the result to a
 * DownloadListener3: the body text on status 200, the status and reason phrase for any other
 * status, and -1 with the exception on I/O failure. execute stores its arguments in fields,
 * buildRequest reads them to assemble the request, and sendRequest lazily creates one HttpClient
 * that later calls reuse. cancel can be called from another thread; it sets a flag that silences
 * I/O error reports and aborts the current request.
 */
package app.messenger;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class HttpPostClient implements HttpRequest2 {
    private HttpClient httpClient;
    private HttpRequestBase request;
    private boolean cancelled = false;
    private Map<String, String> headers;
    private Map<String, WritableContent> files;
    private DownloadListener3 listener;
    private Context context;

    public HttpPostClient(Context context) {
        this.context = context;
    }

    /**
     * The abort runs on a new thread so the caller does not wait for it. Called before execute
     * assigns request, nothing is aborted, but the flag is never reset, so later I/O errors on
     * this instance still go unreported.
     */
    public synchronized void cancel() {
        cancelled = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (request != null) {
                    request.abort();
                    request = null;
                }
            }
        }).start();
    }

    /**
     * Blocks the calling thread until the response is read. The arguments are stored before
     * buildRequest runs because it reads headers, files and listener from these fields.
     */
    public void execute(String url, Map<String, String> headers, Map<String, WritableContent> files, DownloadListener3 listener) {
        this.headers = headers;
        this.files = files;
        this.listener = listener;
        try {
            request = buildRequest(url);
            HttpResponse response = sendRequest(request);
            int status = response.getStatusLine().getStatusCode();

            // Any status other than 200, including other 2xx codes, is reported as an error; the
            // entity is consumed first so its connection is released back to the manager.
            if (status != HttpStatus.SC_OK) {
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                if (listener != null) {
                    listener.onError(status, new HttpException(response.getStatusLine().getReasonPhrase()));
                }
            } else {
                if (listener != null) {
                    // The whole body is read into one string; an IOException while reading it is
                    // reported through the catch below like a transport failure.
                    listener.onFinished(this, EntityUtils.toString(response.getEntity()));
                }
            }
        } catch (IOException e) {
            // After cancel, the IOException caused by the abort is dropped, so an aborted request
            // reports neither onFinished nor onError.
            if (listener != null && !cancelled) {
                listener.onError(-1, e);
            }
        }
    }

    private HttpResponse sendRequest(HttpRequestBase request) throws IOException {
        try {
            // Created once per instance and reused; the thread-safe connection manager lets the
            // one client serve more than one request.
            if (httpClient == null) {
                SchemeRegistry registry = new SchemeRegistry();

                try {
                    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                } catch (Exception e) {
                    throw new IOException("unable to create keystore");
                }

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

                // With Expect: 100-continue off, the body is sent straight after the headers
                // without waiting for the server to accept them.
                HttpProtocolParams.setUseExpectContinue(params, false);
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
                httpClient = new DefaultHttpClient(ccm, params);
            }

            return httpClient.execute(request);
        } catch (ClientProtocolException ex) {
            // Protocol errors become IOException so execute handles every failure in its single
            // catch.
            throw new IOException("client protocol error");
        }
    }

    private HttpRequestBase buildRequest(String url) {
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // setHeader replaces any earlier value with the same name, so each header is sent
                // once.
                post.setHeader(header.getKey(), header.getValue());
            }
        }

        // The entity gets this client and the listener stored by execute; with a null files map it
        // is sent with no parts.
        MultipartEntity multipartEntity = new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, this, listener);
        if (files != null) {
            for (Map.Entry<String, WritableContent> file : files.entrySet()) {
                multipartEntity.addPart(file.getKey(), file.getValue());
            }
        }

        post.setEntity(multipartEntity);

        return post;
    }
}
