/*
 * Downloads one URL over Apache HttpClient and writes a 200 response body to a local file,
 * reporting failures through a DownloadCallback. download stores its settings in fields,
 * createRequest turns them into a GET or POST, and execute sends it on a client built on first use
 * and then reused. ProgressHttpEntity wraps the body while it is written, so the callback sees
 * progress. cancel aborts the current request and sets a flag that silences the resulting error.
 */
package app.messenger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpDownloader implements Downloader {
	
	private HttpClient client;
	private Map<String, String> headers;
	private List<? extends NameValuePair> params;
	private String method;
	private HttpRequestBase request;
	/**
	 * Once set it is never cleared, so every later IOException from this instance is also left
	 * unreported.
	 */
	private boolean cancelled = false;
	private Context context;
	
	/**
	 * Captures the quoted value of a Content-Disposition header, e.g. attachment;
	 * filename="report.pdf" gives report.pdf; an unquoted filename does not match.
	 */
	private static final Pattern filenamePattern = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");
		
	public HttpDownloader(Context context) {
		this.context = context;
	}

	/**
	 * Any method other than exactly "GET" becomes a POST, and only a POST carries params, sent as
	 * a UTF-8 form body; method must not be null.
	 */
	private HttpRequestBase createRequest(String url) throws IOException {
		if (method.equals("GET")) {
			HttpGet httpGet = new HttpGet(url);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet())
					httpGet.setHeader(header.getKey(), header.getValue());
			}
			return httpGet;
		} else {
			HttpPost httpPost = new HttpPost(url);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet())
					httpPost.setHeader(header.getKey(), header.getValue());
			}
			
			if (params != null)
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			return httpPost;
		}
	}

	/**
	 * The abort runs on a new thread so the caller does not block; aborting makes a blocked
	 * execute or read fail with an IOException that download then ignores.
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

	
	public void download(String url, String method, Map<String, String> headers,
			List<? extends NameValuePair> params, File localFile,
			boolean includeServerFilename, DownloadCallback callback) {
		// createRequest reads these fields, so overlapping downloads on one instance would
		// overwrite each other's settings.
		this.method = method;
		this.headers = headers;
		this.params = params;
		
		int statusCode;
		try {
			request = createRequest(url);
			HttpResponse response = execute(request);
			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				// using the server filename
				File saveFile = localFile;
				// Here localFile is used as a directory and the server's name is appended to it;
				// without a usable header the body goes to localFile itself.
				if (includeServerFilename) {
					Header disposition = response.getFirstHeader("Content-Disposition");
					if (disposition != null) {
						String filename = parseFileName(disposition.getValue());
						if (filename != null)
							saveFile = new File(localFile, filename);
					}
				}
				
				HttpEntity responseEntity = response.getEntity();
				// A 200 response with no entity falls through to the error path below and is
				// reported with status 200.
				if (responseEntity != null) {
					// save the local file
					ProgressHttpEntity progressEntity = new ProgressHttpEntity(responseEntity, url, saveFile, callback);
					FileOutputStream out = new FileOutputStream(saveFile);
					progressEntity.writeTo(out);
					out.close();
					return;
				}
			} 
			
			// invalid response case
			HttpEntity entity = response.getEntity();
			// The body of a rejected response is logged and then consumed so the connection is
			// freed for the next request.
			if (entity != null) {
				Log.w("HttpDownloader", EntityUtils.toString(entity));
				entity.consumeContent();
			}
			
			if (callback != null)
				callback.onError(statusCode, url, null, 
					new IOException("invalid response: " + statusCode));	
			
		} catch (IOException e) {
			// Errors after cancel come from the abort and are not reported; transport failures are
			// reported with status -1 and the requested localFile.
			if (!cancelled && callback != null)
				callback.onError(-1, url, localFile, e);
		}
	}
	
	public void download(String url, String method, Map<String, String> headers,
			List<? extends NameValuePair> params, File localFile,
			DownloadCallback callback) {
		download(url, method, headers, params, localFile, false, callback);
	}
	
	private static String parseFileName(String s) {
		try {
			Matcher m = filenamePattern.matcher(s);
			if (m.find()) {
				// getName keeps only the last path element, so filename="dir/a.txt" yields a.txt;
				// an empty name, "." and ".." give null.
				String name = new File(m.group(1)).getName();
				if (name.length() == 0 || name.equals(".") || name.equals(".."))
					return null;
				return name;
			}
			return null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return null;
		}
	}

	private HttpResponse execute(HttpRequestBase request) throws IOException {
		try {
			// The client is built once per instance, and its single-connection manager serves one
			// request at a time.
			if (client == null) {
				SchemeRegistry registry = new SchemeRegistry();
				try {
					registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					registry.register(new Scheme("https", HttpHelper.createTrustAllSocketFactory(context), 443));
				} catch (Exception e) {
					throw new IOException("unable to create keystore", e);
				}
				HttpParams httpParams = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
				ClientConnectionManager manager = new SingleClientConnManager(httpParams, registry);
				client = new DefaultHttpClient(manager, httpParams);
			}
			return client.execute(request);
		} catch (ClientProtocolException e) {
			throw new IOException("client protocol error");
		}
	}
}
