/*
 * Loads an attachment's thumbnail into an ImageView with Glide. It builds the download URL from
 * the server host and adds auth headers for the file key. The host is read once from session data
 * at construction, so a later change is not picked up by an existing instance.
 */
package app.messenger;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.bumptech.glide.load.model.GlideUrl;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;

public class FileImageLoader {

    private String serverHost;
    public FileImageLoader(Context ctx) {
        ServerAddress serverAddress = SessionUtil.getServerInfo(ctx);
        // A missing server address leaves the host empty, which makes every later load call return
        // without doing anything.
        serverHost = (serverAddress != null) ? serverAddress.getHost() : "";
    }

    public void loadFileThumbnail(Context ctx, RequestManager requestManager,
            String attachFileKey, ImageView imageView) {
        if(TextUtils.isEmpty(serverHost) || imageView == null) {
            return;
        }
        String strURL = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/filedownload/%s",
                "https://", serverHost, attachFileKey);

        GlideUrl glideUrl = new GlideUrl(strURL,
                HttpHeaders.apiKeyFileRequest(SessionUtil.getNewAuthKey(ctx), attachFileKey));
        ImageOptions opt = new ImageOptions()
                .placeholder(R.drawable.fl_placeholder_bg)
                .centerCrop();
        requestManager.load(glideUrl).apply(opt)
                .into(imageView);
    }

    public String getServerHost() {
        return serverHost;
    }
}
