/*
 * Describes a multipart upload of one attachment to the messenger board file upload endpoint on
 * the session's last domain, supplying the URL, headers and file part to BaseUploadRequest. The
 * domain and auth key are read from SessionUtil once, at construction.
 */
package app.messenger;

import android.content.Context;

import com.miraria.globalmessenger.model.whisper.AttachmentFile;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileUploadRequest extends BaseUploadRequest {

    private String baseUrl;
    private String authKey;
    private String userKey;
    private boolean isImage;
    private AttachmentFile attachment;

    /**
     * Filled only by getFileParts, so getFileSize returns 0 until that call has run, or when there
     * is no attachment.
     */
    private long fileSize;

    public FileUploadRequest(Context context, String userKey, boolean isImage, AttachmentFile attachment) {
        this.baseUrl = SessionUtil.getLastDomain(context);
        this.authKey = SessionUtil.getAuthKey(context);
        this.userKey = userKey;
        this.isImage = isImage;
        this.attachment = attachment;
    }

    @Override
    public Map<String, WritableContent> getFileParts() {
        Map<String, WritableContent> params = new HashMap<>();
        if (attachment != null) {
            FilePart fp = new FilePart(attachment.getFile(), encodeFileName(attachment.getFileName()), attachment.getContentType(), "utf-8");
            params.put(attachment.getKey(), fp);
            fileSize = attachment.getFileSize();
        }
        return params;
    }

    @Override
    public String getUrl() {
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/fileupload", "https://", baseUrl);
        Logger2.logInfo("BoardFileUploadRequest", url);
        return url;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = HttpHeaders.keyHeaders(authKey);
        headers.put("UserKey", userKey);
        // The image flag is sent as the literal YES or NO.
        headers.put("Type-IsImage", isImage ? "YES" : "NO");
        return headers;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }
}
