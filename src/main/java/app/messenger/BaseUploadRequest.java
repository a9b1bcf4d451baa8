/*
 * Subclasses supply the URL and headers, and override one method of each delegating pair. getParts
 * falls back to getFileParts, which returns an empty map by default. getContentLength falls back
 * to getFileSize, which returns 0 by default. The upload client reads these, and ResponseCallback
 * reports either the parsed reply or the failure.
 */
package app.messenger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A multipart upload sent by {@link HttpPostClient}: its URL, its headers and its named parts
 * (text fields and files). Subclasses give the parts either through getParts or getFileParts, and
 * the size of what they send through getContentLength or getFileSize.
 */
public abstract class BaseUploadRequest {

    /** Result of an upload that answers with a parsed response. */
    public interface ResponseCallback<T> {
        void onSuccess(T response);

        void onError(Exception e);
    }

    public abstract String getUrl();

    public abstract Map<String, String> getHeaders();

    public Map<String, WritableContent> getParts() {
        return getFileParts();
    }

    public Map<String, WritableContent> getFileParts() {
        return new HashMap<String, WritableContent>();
    }

    /** Bytes of file content the request sends, for progress. */
    public long getContentLength() {
        return getFileSize();
    }

    public long getFileSize() {
        return 0;
    }

    /** A file name safe for a multipart header: URL-encoded UTF-8, spaces as %20. */
    protected static String toSafeFileName(String fileName) {
        // A null name becomes an empty string instead of throwing.
        if (fileName == null) return "";
        try {
            // URLEncoder turns spaces into '+', so the replace makes them %20; for example "my
            // file.txt" becomes "my%20file.txt".
            return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this unencoded fallback is
            // not expected to run.
            return fileName;
        }
    }

    /**
     * An alias that gives exactly the same result as toSafeFileName.
     */
    protected static String encodeFileName(String fileName) {
        return toSafeFileName(fileName);
    }
}
