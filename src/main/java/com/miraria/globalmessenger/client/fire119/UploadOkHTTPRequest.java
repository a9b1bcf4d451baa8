/*
 * Builds the whole multipart body in memory before sending: buildBody reads the file and reports
 * the first half of the progress. startUpload then posts the bytes through HttpCall and, on a
 * response, reports full progress and completion before passing the answer on. The call is kept in
 * a field so abort can cancel it.
 */
package com.miraria.globalmessenger.client.fire119;

import android.content.Context;

import com.miraria.globalmessenger.util.SessionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.messenger.HttpCall;
import app.messenger.HttpCallback;
import app.messenger.ProgressReporter;
import app.messenger.Request2;

/**
 * Uploads one file (the app's log file) as multipart/form-data to the company server of the
 * current session. The answer is JSON read into {@link UploadResponse}. abort() cancels a call in
 * flight.
 */
public class UploadOkHTTPRequest {
    /**
     * Marks the part edges in the body and is repeated in the Content-Type header; both uses must
     * stay the same string.
     */
    private static final String BOUNDARY = "----UploadBoundary7MA4YWxkTrZu0gW";

    /**
     * Holds only the most recent call; starting a second upload replaces it, so abort then cancels
     * only the newer one.
     */
    private HttpCall call;

    /** The JSON answer of the upload: {"success":true,"msg":"..."}. */
    public static class UploadResponse {
        private boolean success;
        private String msg;

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }
    }

    private static String buildUrl(Context context) {
        // The scheme is fixed to https and the host is the domain SessionUtil last stored,
        // followed by the fixed upload path.
        return String.format(Locale.ENGLISH, "%s%s/ngw/messenger/log/upload", "https://", SessionUtil.getLastDomain(context));
    }

    /**
     * Reads the file, reports its size to the reporter, posts it and reports completion. A missing
     * file is reported to the callback as a failure.
     */
    public void startUpload(Context context, final File file, final HttpCallback callback, final ProgressReporter reporter) {
        final byte[] content;
        try {
            content = buildBody(file, reporter);
        } catch (final IOException e) {
            // No call exists yet, so the failure carries a null HttpCall; the reporter gets no
            // completion in this case.
            if (callback != null) callback.onFailure(null, e);
            return;
        }
        Request2 request = new Request2.Builder()
                .setUrl(buildUrl(context))
                .post()
                .setBody(new Request2.Body() {
                    @Override
                    public String contentType() {
                        return "multipart/form-data; boundary=" + BOUNDARY;
                    }

                    @Override
                    public byte[] toBytes() {
                        return content;
                    }
                })
                .build();
        call = new HttpCall(request);
        call.enqueue(new HttpCallback() {
            @Override
            public void onFailure(HttpCall c, IOException e) {
                if (callback != null) callback.onFailure(c, e);
            }

            @Override
            public void onResponse(HttpCall c, app.messenger.Node response) {
                if (reporter != null) {
                    // The whole body counts as done only once the server has answered; a failure
                    // leaves the reporter at the last reading progress.
                    reporter.postProgress(content.length, content.length, 1.0f, 0f);
                    reporter.postComplete();
                }
                if (callback != null) callback.onResponse(c, response);
            }
        });
    }

    private static byte[] buildBody(File file, ProgressReporter reporter) throws IOException {
        // A null or missing file becomes an IOException, which startUpload reports as a failure.
        if (file == null || !file.exists()) {
            throw new IOException("No log file to upload");
        }
        long total = file.length();
        if (reporter != null) reporter.postTotal(total);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String head = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        InputStream in = new FileInputStream(file);
        try {
            byte[] chunk = new byte[8192];
            long read = 0;
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
                read += n;
                // Reading is the first half of the work; the post is the second.
                if (reporter != null && total > 0) {
                    // For example, a 20000-byte file reports 0.5 * 8192 / 20000 ≈ 0.205 after its
                    // first 8192 bytes; the total > 0 test avoids dividing by zero, so an empty
                    // file gets no per-chunk progress.
                    reporter.postProgress(read, total, 0.5f * read / total, 0f);
                }
            }
        } finally {
            in.close();
        }
        // The boundary followed by two dashes is the multipart close delimiter, marking that no
        // part follows.
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    public void abort() {
        // Before startUpload has built a call, abort does nothing.
        if (call != null) {
            call.cancel();
        }
    }
}
