/*
 * Runs one HTTP file transfer, either a download saved to a local file or a multipart upload, and
 * reports the outcome to the listener inherited from FileDownloadCache. The constructor fixes the
 * endpoint URL and seeds a state file whose path is built from userId and fileKey. start() then
 * takes the download or upload path, and each client callback rewrites that state file with a code
 * and a byte count. Cancellation works through a shared flag: stop() sets it and cancels the
 * active client, and every later callback sees the flag and returns early. An outcome is reported
 * once, after which the listener is cleared.
 */
package app.messenger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.miraria.globalmessenger.util.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileTransferTask extends FileDownloadCache {
	private boolean download;
	private String userId, loginKey;
	private String fileKey;
	private String sender;

	private String ownerId;
	private String chatId;
	private String roomId;
	private String fileId;

	private String fileName;
	private long expectedSize;
	private long startTime;
	private long lastUpdated;
	private String title;
	private String storagePath;
	private String serverPath;
	private String serverFileName;
	private String filePath;
	private String url;
	private boolean cancelled;
	private HttpDownloader downloader;
	private HttpPostClient uploader;
	private File statusFile2;

	private File localFile;
	private Context appContext;

	public FileTransferTask(Context context,
                            boolean download,
                            File targetFile,
                            String userId, String fileKey,
                            String ownerId, String chatId,
                            String sender, String roomId,
                            String fileId,
                            String fileName,
                            long fileSize, String title,
                            String storagePath,
                            String serverPath,
                            String serverFileName,
                            String filePath,
                            String urlx,
                            long bytesTransferred,
                            String loginKey, String http_host, long tick) {
		this.appContext = context;
		this.localFile = targetFile;
		this.userId = userId;
		this.fileKey = fileKey;
		this.ownerId = ownerId;
		this.chatId = chatId;
		this.roomId = roomId;
		this.fileId = fileId;
		this.fileName = fileName;
		this.title = title;
		this.serverPath = serverPath;
		this.serverFileName = serverFileName;
		this.filePath = filePath;
		this.lastUpdated = tick;
		// A non-empty http_host takes precedence over urlx, building an https URL from that host
		// and a fixed script path; only an empty or null host keeps urlx as given.
		if (TextUtils.isEmpty(http_host)) {
			this.url = urlx;
		} else {
			this.url = String.format(Locale.ENGLISH, "%s%s/winapp/devuser/messenger_file.php", "https://", http_host);
		}
		this.sender = sender;
		this.download = download;
		this.expectedSize = fileSize;
		// startTime holds the bytesTransferred argument unchanged and is passed back in every
		// listener call.
		this.startTime = bytesTransferred;
		this.storagePath = storagePath;
		this.loginKey = loginKey;

		statusFile2 = new File(ResumableFileTransfer.buildStatePath(userId, fileKey));
		CacheFiles.CacheEntry cacheEntry = CacheFiles.readEntry(statusFile2);
		// An existing entry with a positive length is left as it is, so a task for the same userId
		// and fileKey keeps the stored state; otherwise a fresh entry starts at code 1 for a
		// download or 3 for an upload, with count 0.
		if (null == cacheEntry || cacheEntry.length <= 0) {
			CacheFiles.writeEntry(statusFile2, download ? 1 : 3, 0);
		}
	}

	private void startDownload() {
		downloader = new HttpDownloader(appContext);
		Map<String, String> mapProp = new HashMap<String, String>();
		// Every setting is sent twice, under an underscore name and a hyphen name with the same
		// value, so dropping either spelling changes what the server receives.
		mapProp.put("Content-Type", "xml");
		mapProp.put("MIRARIA_MODE", "get");
		mapProp.put("MIRARIA-MODE", "get");
		// Only the file name is URL-encoded; the server path, server file name, login key and
		// sender are sent as they are.
		mapProp.put("MIRARIA_FILENAME", encodeUrl(fileName));
		mapProp.put("MIRARIA-FILENAME", encodeUrl(fileName));
		mapProp.put("MIRARIA_SERVERPATH", serverPath);
		mapProp.put("MIRARIA-SERVERPATH", serverPath);
		mapProp.put("MIRARIA_SERVERFILENAME", serverFileName);
		mapProp.put("MIRARIA-SERVERFILENAME", serverFileName);
		mapProp.put("MIRARIA_LOGINKEY", loginKey);
		mapProp.put("MIRARIA-LOGINKEY", loginKey);
		mapProp.put("MIRARIA_SENDER", sender);
		mapProp.put("MIRARIA-SENDER", sender);
		// the login key is kept out of the log
		Map<String, String> logProp = new HashMap<String, String>(mapProp);
		logProp.remove("MIRARIA_LOGINKEY");
		logProp.remove("MIRARIA-LOGINKEY");
		Logger2.logDebug("FastHttpConnection", logProp.toString());
		downloader.download(url, "POST", mapProp, null, localFile, new DownloadCallback() {
			@Override
			public void onStart(String url, File localFile, long offset) {
			}

			@Override
			public void onProgress(String url, File localFile, long totalRead) {
				if (cancelled) {
					// stop() is synchronized and nulls the clients, so calling it again from late
					// callbacks only re-sets the flag.
					stop();
					return;
				}
				// While downloading, the state file holds code 1 and the running total of bytes
				// read.
				CacheFiles.writeEntry(statusFile2, 1, totalRead);
			}

			@Override
			public void onCompleted(String requestUrl, String savedName, File file) {
				if (cancelled) {
					stop();
					return;
				}
				if (listener != null) {
					// The saved length must equal expectedSize exactly: for example, 998 bytes
					// read against 1000 expected writes code 2 with count 0 and reports error
					// 0x0002 with the message "file size different 998 : 1000".
					if (file.length() != expectedSize) {
						CacheFiles.writeEntry(statusFile2, 2, 0);
						if (listener != null) {
							listener.onErrorDetailed(FileTransferTask.this, 0x0002, download,
									localFile,
									userId, fileKey,
									ownerId, chatId,
									sender, roomId,
									fileId,
									fileName,
									expectedSize, title,
									storagePath, serverPath, serverFileName, encodeFileBase64(), url, startTime, lastUpdated, new Exception("file size different " + file.length() + " : " + expectedSize));
							setListener(null);
						}
					} else {
						// Unlike the upload path, a download reports the Base64 text of the file
						// at filePath instead of the path itself.
						listener.onSuccess(FileTransferTask.this, download, localFile,
								userId, fileKey,
								ownerId, chatId,
								sender, roomId,
								fileId,
								fileName,
								expectedSize, title,
								storagePath, serverPath, serverFileName, encodeFileBase64(), url, startTime, lastUpdated);
						// Clearing the listener makes any later callback or cancel() skip its
						// report, so each outcome is delivered once.
						setListener(null);
					}
				}

			}

			@Override
			public void onError(int errorCode, String requestUrl, File file, Throwable e) {
				if (cancelled) {
					stop();
					return;
				}
				CacheFiles.writeEntry(statusFile2, 2, 0);
				if (listener != null) {
					listener.onErrorDetailed(FileTransferTask.this, errorCode, download, localFile, userId, fileKey, ownerId, chatId, sender, roomId, fileId, fileName, expectedSize, title, storagePath, serverPath, serverFileName, encodeFileBase64(), url, startTime, lastUpdated, new Exception(e.getMessage()));
					setListener(null);
				}
			}
		});
	}

	/**
	 * Reads the whole file at filePath into memory and encodes it with Base64.DEFAULT, which
	 * inserts line breaks; a file that does not exist gives an empty string.
	 */
	private String encodeFileBase64() {
		File file = new File(filePath);
		if (file.exists()) {
			return Base64.encodeToString(readFile(file), Base64.DEFAULT);
		} else {
			return "";
		}
	}

	private void startUpload() {
		uploader = new HttpPostClient(appContext);
		Map<String, String> mapProp = new HashMap<String, String>();
		mapProp.put("MIRARIA_MODE", "put");
		mapProp.put("MIRARIA-MODE", "put");
		mapProp.put("MIRARIA_SENDER", sender);
		mapProp.put("MIRARIA-SENDER", sender);
		mapProp.put("MIRARIA_STORAGEPATH", storagePath);
		mapProp.put("MIRARIA-STORAGEPATH", storagePath);
		mapProp.put("MIRARIA_FILEKEY", fileKey);
		mapProp.put("MIRARIA-FILEKEY", fileKey);
		Map<String, WritableContent> mapFile = new HashMap<String, WritableContent>();
		// The file goes out as the multipart part "userfile", with its URL-encoded name and an
		// octet-stream type.
		mapFile.put("userfile", new FilePart(localFile, encodeUrl(fileName), "application/octet-stream", "utf-8"));
		uploader.execute(url, mapProp, mapFile, new DownloadListener3() {
			// Starts false and turns true after the first progress event, limiting
			// onSuccessWithSize to a single call.
			boolean isFirst = false;

			@Override
			public void onStarted(HttpRequest2 req) {
			}

			@Override
			public void onProgress(HttpRequest2 req, long bytesSent) {
				if (cancelled) {
					stop();
					return;
				}
				// The first progress event reports through onSuccessWithSize with the bytes sent
				// at that moment, before the upload has finished; later events only update the
				// state file.
				if (!isFirst) {
					if (listener != null) {
						listener.onSuccessWithSize(FileTransferTask.this, download, localFile,
								userId, fileKey,
								ownerId, chatId,
								sender, roomId,
								fileId,
								fileName,
								expectedSize, title,
								storagePath, serverPath, serverFileName, filePath, url, bytesSent, startTime, lastUpdated);
					}
					isFirst = true;
				}
				CacheFiles.writeEntry(statusFile2, 3, bytesSent);
			}

			@Override
			public void onFinished(HttpRequest2 req, String response) {
				if (cancelled) {
					stop();
					return;
				}
				// A response that cannot be parsed, or that has no FILE element, leaves result at
				// 0 and so takes the error branch with code -1.
				FileResult result = parseResult(response);
				if (result.result > 0) {
					if (listener != null) {
						// serverPath is replaced by the FILEPATH attribute only when a listener is
						// set, and a missing attribute becomes an empty string.
						serverPath = result.filePath;
						if (serverPath == null) {
							serverPath = "";
						}
						listener.onSuccess(FileTransferTask.this, download, localFile,
								userId, fileKey,
								ownerId, chatId,
								sender, roomId,
								fileId,
								fileName,
								expectedSize, title,
								storagePath, serverPath, serverFileName, filePath, url, startTime, lastUpdated);
						setListener(null);
					}
				} else {
					// A failed upload records code 4 with count 0, where a failed download records
					// code 2.
					CacheFiles.writeEntry(statusFile2, 4, 0);
					if (listener != null) {
						listener.onErrorDetailed(FileTransferTask.this, -1, download, localFile, userId, fileKey, ownerId, chatId, sender, roomId, fileId, fileName, expectedSize, title, storagePath, serverPath, serverFileName, filePath, url, startTime, lastUpdated, new Exception("Unknown error"));
						setListener(null);
					}
				}

			}

			@Override
			public void onError(int errorCode, Throwable e) {
				if (cancelled) {
					stop();
					return;
				}
				CacheFiles.writeEntry(statusFile2, 4, 0);
				if (listener != null) {
					listener.onErrorDetailed(FileTransferTask.this, errorCode, download, localFile, userId, fileKey, ownerId, chatId, sender, roomId, fileId, fileName, expectedSize, title, storagePath, serverPath, serverFileName, filePath, url, startTime, lastUpdated, new Exception(e.getMessage()));
					setListener(null);
				}

			}
		});
	}

	@Override
	protected synchronized void stop() {
		cancelled = true;
		if (uploader != null) {
			uploader.cancel();
			uploader = null;
		}
		if (downloader != null) {
			downloader.cancel();
			downloader = null;
		}
	}

	@Override
	public synchronized void cancel() {
		stop();
		int errCode = download ? -1 : -9999;
		CacheFiles.writeEntry(statusFile2, download ? 2 : 4, 0);
		if (listener != null) {
			listener.onErrorDetailed(FileTransferTask.this, errCode, download, localFile, userId, fileKey, ownerId, chatId, sender, roomId, fileId, fileName, expectedSize, title, storagePath, serverPath, serverFileName, filePath, url, startTime, lastUpdated, new Exception("Closed by user"));
			setListener(null);
		}
	}

	@Override
	public void start() {
		if (download) {
			startDownload();
		} else {
			startUpload();
		}
	}

	/**
	 * Uses form encoding, so "a b.txt" becomes "a+b.txt"; if encoding throws, including on null
	 * input, the input is returned unchanged.
	 */
	static String encodeUrl(String input) {
		String out;
		try {
			out = URLEncoder.encode(input, "utf-8");
		} catch (Exception ex) {
			out = input;
		}
		return out;
	}

	private static byte[] readFile(File file) {
		return readFileBytes(file.getAbsolutePath());
	}

	/**
	 * Copies through a 10 KB buffer and flushes once more than 10000 bytes have accumulated since
	 * the last flush; a full 10240-byte read already passes that limit, then a final flush covers
	 * the remainder.
	 */
	private static void copyStream(InputStream inFile, OutputStream outFile) throws IOException {
		byte max_buf[] = new byte[10 * 1024];
		long readed = 0;
		long write = 0;
		for (; ; ) {
			readed = inFile.read(max_buf);
			if (readed == -1) break;
			write += readed;
			outFile.write(max_buf, 0, (int) readed);
			if (write > 10000) {
				outFile.flush();
				write = 0;
			}
		}
		outFile.flush();
	}

	/**
	 * Fields keep their defaults, result 0 and filePath null, when no FILE element is read.
	 */
	private static class FileResult {
		int result;
		String filePath;
	}

	// reads the first FILE element of the upload response
	private FileResult parseResult(String content) {
		// Each exception is swallowed, so the caller always gets a result, holding whatever was
		// set before the failure.
		FileResult myResult = new FileResult();
		StringReader stream = null;
		try {
			stream = new StringReader(content);
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, tag and attribute names are matched exactly as written.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream);
			boolean isDone = false;
			// The loop stops at the first FILE element or at the end of the document.
			while (!isDone) {
				switch (parser.next()) {
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						if ("FILE".equals(name)) {
							// A missing RESULT attribute makes parseInt throw, and the general
							// catch then leaves result at 0.
							myResult.result = Integer.parseInt(parser.getAttributeValue(null, "RESULT"));
							parser.getAttributeValue(null, "FILEKEY");
							myResult.filePath = parser.getAttributeValue(null, "FILEPATH");
							isDone = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						isDone = true;
						break;
				}
			}
		} catch (XmlPullParserException e) {

		} catch (IOException e) {

		} catch (Exception e) {

		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		return myResult;
	}

	/**
	 * Returns null when the file cannot be opened or read.
	 */
	private static byte[] readFileBytes(final String filename) {
		FileInputStream fin = null;
		ByteArrayOutputStream outFile = null;
		try {
			fin = new FileInputStream(filename);
			outFile = new ByteArrayOutputStream();
			copyStream(fin, outFile);
			return outFile.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (fin != null) fin.close();
				if (outFile != null) outFile.close();
			} catch (Exception ignored) {
			}
		}
	}

}
