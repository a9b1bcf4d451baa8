/*
 * Volley calls getParams to build the form body, then calls parseNetworkResponse on a network
 * thread. That takes the bytes from parseResponse and decodes them under a lock shared by all
 * instances. A Bitmap is wrapped with a cache entry from the reply headers, while a failed decode
 * or an OutOfMemoryError becomes a ParseError. deliverResponse then passes the Bitmap to the
 * listener.
 */
package com.garteno.lib.httpclient.toolbox.postimageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * An image request sent as a POST: the file path is the address of the image, and the login id
 * and upload directory go in the form body. The reply bytes come from parseResponse, which
 * subclasses override when the image is wrapped in another format, and are decoded to a Bitmap
 * no larger than maxWidth x maxHeight (0 means no limit).
 */
public class PostImageRequest extends Request<Bitmap> {
    /**
     * Static, so only one decode runs at a time across all requests, which bounds the memory that
     * decoding takes at once.
     */
    private static final Object DECODE_LOCK = new Object();

    private final Response.Listener<Bitmap> listener;
    private final String loginId;
    private final String uploadDir;
    private final int maxWidth;
    private final int maxHeight;
    private final ImageView.ScaleType scaleType;
    private final Bitmap.Config decodeConfig;

    public PostImageRequest(String filePath, String loginId, String uploadDir,
                            Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                            ImageView.ScaleType scaleType, Bitmap.Config decodeConfig,
                            Response.ErrorListener errorListener) {
        super(Method.POST, filePath, errorListener);
        // DefaultRetryPolicy: 1000 ms initial timeout, at most 2 retries, and the timeout doubles
        // on each retry.
        setRetryPolicy(new DefaultRetryPolicy(1000, 2, 2f));
        this.listener = listener;
        this.loginId = loginId;
        this.uploadDir = uploadDir;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.scaleType = scaleType;
        this.decodeConfig = decodeConfig;
    }

    @Override
    public Priority getPriority() {
        // LOW priority puts these requests behind normal-priority requests in the queue.
        return Priority.LOW;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // Null values are sent as empty strings, so both keys are always in the body.
        params.put("login_id", loginId != null ? loginId : "");
        params.put("upload_dir", uploadDir != null ? uploadDir : "");
        return params;
    }

    /** The image bytes of the reply; by default the whole body. */
    protected byte[] parseResponse(NetworkResponse response) {
        return response.data;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        synchronized (DECODE_LOCK) {
            try {
                byte[] data = parseResponse(response);
                // A subclass returning null from parseResponse ends as a ParseError, the same as
                // an undecodable image.
                Bitmap bitmap = data != null ? decode(data) : null;
                if (bitmap == null) {
                    return Response.error(new ParseError(response));
                }
                return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
            } catch (OutOfMemoryError e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    private Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = decodeConfig;
        // With neither bound positive, the image is decoded at full size.
        if (maxWidth <= 0 && maxHeight <= 0) {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        options.inJustDecodeBounds = true;
        // This pass only reads the header into outWidth/outHeight without allocating pixels. An
        // unreadable header leaves them non-positive, and decode returns null.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        // A missing bound is derived from the aspect ratio: 4000x3000 with maxWidth 0 and
        // maxHeight 600 gives targetW 4000*600/3000 = 800.
        int targetW = maxWidth > 0 ? maxWidth : width * maxHeight / height;
        int targetH = maxHeight > 0 ? maxHeight : height * maxWidth / width;
        boolean crop = scaleType == ImageView.ScaleType.CENTER_CROP;
        // Fit inside the box, or cover it when the image is to be cropped.
        float ratio = crop ? Math.max((float) targetW / width, (float) targetH / height)
                : Math.min((float) targetW / width, (float) targetH / height);
        // Capped at 1 so small images are never enlarged. For 4000x3000 in an 800x800 box, fitting
        // gives min(0.2, 0.267) = 0.2, while CENTER_CROP gives max = 0.267.
        if (ratio > 1f) ratio = 1f;
        int sample = 1;
        // Doubles the power-of-two sample while the halved size still reaches the target. For
        // 4000x3000 at ratio 0.2 (800x600), 2000 and 1000 pass but 500 < 800 stops it, so sample
        // is 4.
        while (width / (sample * 2) >= width * ratio && height / (sample * 2) >= height * ratio) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (decoded == null) {
            return null;
        }
        // Exact target size, at least 1 pixel per side. The sampled 1000x750 from the example is
        // then scaled down to 800x600.
        int w = Math.max(1, Math.round(width * ratio));
        int h = Math.max(1, Math.round(height * ratio));
        if (decoded.getWidth() > w || decoded.getHeight() > h) {
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, w, h, true);
            // createScaledBitmap can return the same object when the size already matches, so the
            // source is recycled only when a new bitmap was made.
            if (scaled != decoded) decoded.recycle();
            decoded = scaled;
        }
        return decoded;
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
