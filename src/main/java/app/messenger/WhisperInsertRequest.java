/*
 * Multipart upload request that posts a whisper to the host's insert endpoint. getParts builds the
 * text fields plus one or more parts per attachment and sums the sizes of the file parts.
 * getContentLength reports that sum, so it is 0 until getParts has run. The headers carry the
 * gateway and mail keys as cookies through HttpHeaders.cookieHeaders.
 */
package app.messenger;

import com.miraria.globalmessenger.model.whisper.AttachmentFile;
import com.miraria.globalmessenger.model.whisper.AttachmentForward;
import com.miraria.globalmessenger.model.whisper.ClouddiskAttachmentFile;
import com.miraria.globalmessenger.util.Logger2;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WhisperInsertRequest extends BaseUploadRequest {
	private String memo;
	private String to;
	private List<AttachmentFile> attachments;
	private String gatewayKey;
	private String hmailKey;
	private String host;
	/**
	 * Bytes of the file parts added by getParts; cloud disk and forwarded attachments add nothing.
	 */
	private long totalSize;

	public WhisperInsertRequest(String host, String gatewayKey, String hmailKey, String memo, String to, List<AttachmentFile> attachmentFiles) {
		this.memo = memo;
		this.to = to;
		attachments = attachmentFiles;
		this.gatewayKey = gatewayKey;
		this.hmailKey = hmailKey;
		this.host = host;
	}

	@Override
	public Map<String, WritableContent> getParts() {
		Map<String, WritableContent> map = new HashMap<String, WritableContent>();
		try {

			map.put("to", new TextPart(to));
			map.put("memo", new TextPart(memo, Charset.forName("UTF-8")));
			map.put("bigdata_enabled", new TextPart("true"));

			// Each key is the attachment key plus a suffix from its own counter. Cloud disk files
			// get 1, 2 and so on, type 2 files get _1, _2 and so on, other files get 1, 2 and so
			// on, and forwarded files get an index in brackets starting at 0.
			if (attachments != null) {
				// Separate counters for cloud disk files, type 2 files, forwarded files and other files
                int i = 1;
				int j = 1;
				int k = 0;
				int fileIndex = 1;
				for (AttachmentFile file : attachments) {
					String key = null;
                    long fileSize = 0;
					if (file instanceof AttachmentForward){
                        AttachmentForward forward = (AttachmentForward) file;

						// For example, the first forward with key f yields f[0][name], f[0][cn]
						// and f[0][no]; continue skips the size update.
						key = file.getKey() + "[" + k + "]";
						map.put(key + "[name]", new TextPart(forward.getFileName(), Charset.forName("UTF-8")));
						map.put(key + "[cn]", new TextPart(forward.getFileCn(), Charset.forName("UTF-8")));
						map.put(key + "[no]", new TextPart(forward.getFileNo(), Charset.forName("UTF-8")));

						k++;
						continue;
					} else if (file instanceof ClouddiskAttachmentFile) {
						key = file.getKey() + i++;
                        ClouddiskAttachmentFile cloudFile = (ClouddiskAttachmentFile) file;
                        TextPart cloudPart = new TextPart(cloudFile.getValueOfFile(), Charset.forName("UTF-8"));
						map.put(key, cloudPart);
					} else {
                        // Type 2 files count separately and use an underscore, so a type 2 file
                        // and another file with key f become f_1 and f1.
                        if (file.getType() == 2) {
							key = file.getKey() + "_" + (j++);
						} else {
							key = file.getKey() + fileIndex++;
						}

                        FilePart part = new FilePart(file.getFile(), toSafeFileName(file.getFileName()), file.getContentType(), "utf-8");
						map.put(key, part);
                        fileSize = file.getFileSize();
					}
                    totalSize += fileSize;
				}
			}
		} catch (UnsupportedEncodingException e) {
		}

		//add to log
		Logger2.logDebug("GWWhisperWriteRequest", String.format(Locale.ENGLISH, "to=%s memo=%s bigdata_enabled=%s", to, memo, "true"));
		return map;
	}

	@Override
	public String getUrl() {
		// The scheme is always https, followed by the host and the fixed insert path.
		String url = String.format(Locale.ENGLISH, "%s%s/ngw/whisper/main/insert", "https://", host);
		Logger2.logDebug("GWWhisperWriteRequest", url);
		return url;
	}

	@Override
	public Map<String, String> getHeaders() {
		return HttpHeaders.cookieHeaders(gatewayKey, hmailKey);
	}

    @Override
    public long getContentLength() {
    	return totalSize;
    }
}
