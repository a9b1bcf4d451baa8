/*
 * Contract for background URL downloads: two download overloads take URL, HTTP method, headers,
 * form parameters and target file and report through a DownloadCallback; one also takes a flag for
 * using the server's file name. cancel completes the contract.
 */
package app.messenger;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Fetches a URL into a local file in the background and reports through a DownloadCallback.
 */
public interface Downloader {
    void download(String url, String method, Map<String, String> headers,
                  List<? extends NameValuePair> params, File localFile,
                  boolean includeServerFilename, DownloadCallback callback);

    void download(String url, String method, Map<String, String> headers,
                  List<? extends NameValuePair> params, File localFile,
                  DownloadCallback callback);

    void cancel();
}
