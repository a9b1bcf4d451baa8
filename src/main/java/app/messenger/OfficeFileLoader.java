/*
 * Loads server-rendered previews of office files into ImageViews with Glide. Each request carries
 * cookie headers built from the stored session and user key. The server host is read once when the
 * loader is built. If it is empty, or no view is given, no load happens, and the view does not
 * even get the placeholder. There are two URL shapes: a review URL that carries the requested
 * width and height, and a download URL that carries neither. After a successful load, the view's
 * constraint layout can be updated to match the image's aspect ratio. The two default methods add
 * a default icon and a date-based cache signature, then delegate.
 */
package app.messenger;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.DataSource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Calendar;
import java.util.Locale;


public class OfficeFileLoader {

    /**
     * Width and height are always equal, so the preview requested from the server is square.
     */
    private int height;
    private int width;
    private String baseHost;
    /**
     * Captured once in the constructor and never updated, so the day-of-month signature stays the
     * day on which this loader was created.
     */
    Calendar calendar;


    /**
     * The square size comes from the chat preview width.
     */
    public OfficeFileLoader(Context context) {
        final ServerAddress serverInfo = SessionUtil.getServerInfo(context);
        this.baseHost = serverInfo != null ? serverInfo.getHost() : "";
        this.height = ImageHelper.getChatPreviewWidth(context);
        this.width = height;
        this.calendar = Calendar.getInstance();
    }

    /**
     * The given width is used for both sides.
     */
    public OfficeFileLoader(Context context, int width) {
        final ServerAddress serverInfo = SessionUtil.getServerInfo(context);
        this.baseHost = serverInfo != null ? serverInfo.getHost() : "";
        this.height = width;
        this.width = width;
        this.calendar = Calendar.getInstance();
    }

    /**
     * Uses the download URL and passes `no` as the download id.
     */
    @SuppressWarnings("unchecked")
    public void loadReviewPreviewDefault(Context context, RequestManager requestManager, String cn, String no, final ImageView view, final ConstraintLayout layout, final ConstraintSet set, final ViewGroup group) {
        // Both placeholder and error show the default icon; the day-of-month value passed to ObjectKey
        // changes once per day.
        loadDownloadFile(context, requestManager, new RequestOptions().placeholder(R.drawable.tc_ic_default).
                error(R.drawable.tc_ic_default)
                .signature(new ObjectKey(calendar.get(Calendar.DAY_OF_MONTH))), cn, no, view, layout, set, group);
    }

    /**
     * Uses the review URL with the same default icon and day-based signature as the download
     * variant.
     */
    @SuppressWarnings("unchecked")
    public void loadReviewPreview(Context context, RequestManager requestManager, String cn, String no, String memo, final ImageView view, final ConstraintLayout layout, final ConstraintSet set, final ViewGroup group) {
        loadReviewFile(context, requestManager, new RequestOptions().placeholder(R.drawable.tc_ic_default).
                        error(R.drawable.tc_ic_default)
                        .signature(new ObjectKey(calendar.get(Calendar.DAY_OF_MONTH))),
                cn, no, memo,
                view, layout, set, group);
    }

    public String getBaseHost() {
        return baseHost;
    }

    @SuppressWarnings("unchecked")
    public void loadReviewFile(Context context, RequestManager requestManager, RequestOptions options, String cn, String no, String memo, final ImageView view,  final ConstraintLayout layout, final ConstraintSet set, final ViewGroup group) {
        if (!TextUtils.isEmpty(baseHost) && view != null) {
            final String userKey = SessionUtil.getHMailKey(context);
            final String session = SessionUtil.getMirariaSession(context);
            String url = String.format(Locale.ENGLISH,"%s%s/ngw/whisper/main/reviewofficefile/?cn=%s&no=%s&memo=%s&width=%d&height=%d&mode=office&bigdata_enabled=%s",
                    "https://", baseHost, cn, no, memo, width, height, "true");
            // GlideUrl carries the session cookie headers together with the URL.
            requestManager.load(new GlideUrl(url, HttpHeaders.cookieRequest(session, userKey))).apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The ratio is adjusted only when both a layout and a constraint set
                            // were supplied. The content id joins cn and no with an underscore, so
                            // cn "c" and no "5" give "c_5".
                            if (null != layout && null != set){
                                String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                                String contentId = cn +"_"+ no;
                                GlobalMessenger.applyRatioIfChanged(group, layout, set, view, contentId, aspectRatio);
                            }
                            // Returning false lets Glide set the drawable on the view itself.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide show the error drawable from the options.
                            return false;
                        }
                    })
                    .into(view);
        }
    }

    @SuppressWarnings("unchecked")
    public void loadDownloadFile(Context context, RequestManager requestManager, RequestOptions options, String cn, String id, final ImageView view, final ConstraintLayout layout, final ConstraintSet set, final ViewGroup group) {
        if (!TextUtils.isEmpty(baseHost) && view != null) {
            final String userKey = SessionUtil.getHMailKey(context);
            final String session = SessionUtil.getMirariaSession(context);
            String url = String.format(Locale.ENGLISH,"%s%s/ngw/whisper/main/download/id/%s/cn/%s/?bigdata_enabled=%s",
                    "https://", baseHost, id, cn, "true");
            requestManager.load(new GlideUrl(url, HttpHeaders.cookieRequest(session, userKey))).apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (null != layout && null != set) {
                                String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                                // Here the content id is cn and the download id joined by an
                                // underscore.
                                String contentId = cn +"_"+ id;
                                GlobalMessenger.applyRatioIfChanged(group, layout, set, view, contentId, aspectRatio);
                            }
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(view);
        }
    }


}
