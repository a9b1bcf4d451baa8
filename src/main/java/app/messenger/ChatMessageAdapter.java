/*
 * Turns a list of Message2 records into chat rows. getItemViewType sorts each message into one of
 * 23 integer row types by sender and message type, onCreateViewHolder inflates the layout for a
 * type, and onBindViewHolder passes the row to the bind method for that type. Binders set
 * visibility from send status and download status, start Glide loads, send taps to the
 * ChatListener and queue read receipts. Shared state is the item list guarded by lock,
 * selectedPosition for the row playing video inline, watchers keyed by download path, and a
 * throttled read flush. The context must be the ChatActivity, because several lookups cast to it.
 */
package app.messenger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.volokh.danylo.video_player_manager.manager.PlayerItemChangeListener;
import com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager;
import com.volokh.danylo.video_player_manager.manager.VideoPlayerManager;
import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.widget.theme.ThemeItemValue;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.CodeFlags;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.UrlPreviewHelper;
import com.miraria.globalmessenger.ui.screen.messenger.ChatActivity;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.PrefixNumberParser;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;
import com.garteno.android.clouddiskexplorer.CloudDiskAdapter;
import com.garteno.lib.widget.popupmenuchat.EmojiInitializer;
import com.garteno.lib.widget.popupmenuchat.emoj.EmoticonUnicodeManager;
import com.garteno.lib.widget.typecellchat.AutoLinkTextView;
import com.garteno.lib.widget.typecellchat.BaseChatHolder;
import com.garteno.lib.widget.typecellchat.BaseInChatHolder;
import com.garteno.lib.widget.typecellchat.BoardInHolder;
import com.garteno.lib.widget.typecellchat.BoardOutHolder;
import com.garteno.lib.widget.typecellchat.CallInHolder;
import com.garteno.lib.widget.typecellchat.CallOutHolder;
import com.garteno.lib.widget.typecellchat.EmojiInHolder;
import com.garteno.lib.widget.typecellchat.EmojiOutHolder;
import com.garteno.lib.widget.typecellchat.FileInHolder;
import com.garteno.lib.widget.typecellchat.FileOutHolder;
import com.garteno.lib.widget.typecellchat.LinkInHolder;
import com.garteno.lib.widget.typecellchat.LinkOutHolder;
import com.garteno.lib.widget.typecellchat.PhotoInHolder;
import com.garteno.lib.widget.typecellchat.PhotoOutHolder;
import com.garteno.lib.widget.typecellchat.RecordInHolder;
import com.garteno.lib.widget.typecellchat.RecordOutHolder;
import com.garteno.lib.widget.typecellchat.StatusHolder;
import com.garteno.lib.widget.typecellchat.TextInHolder;
import com.garteno.lib.widget.typecellchat.TextOutHolder;
import com.garteno.lib.widget.typecellchat.VideoInHolder;
import com.garteno.lib.widget.typecellchat.VideoOutHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Extends the raw RecyclerView.Adapter, so holders arrive as plain RecyclerView.ViewHolder and
 * each binder is reached through a cast to the holder class its row type inflates.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter {
    /**
     * Monitor held while setItems replaces the list, while notifyRunnable and the inline-video
     * taps call notifyDataSetChanged, and during setMessagesList's index lookup and playback
     * start; the bind methods read items without taking it.
     */
    private final Object lock = new Object();
    /**
     * Stored as a plain Context, but findUserInfo, getRoomDisplayName, isPlayingFile and
     * showQuickActions cast it to ChatActivity and link taps cast it to Activity, so the adapter
     * must be built with that activity or those paths throw ClassCastException.
     */
    private Context context;
    /**
     * Adapter-owned list that setItems clears and refills; the positions RecyclerView passes to
     * getItemViewType and onBindViewHolder index straight into it.
     */
    private FileItemList items;
    /**
     * Loads sender avatars for incoming rows; only bindAvatar uses it.
     */
    private PhotoLoader thumbnailLoader;
    /**
     * Builds authenticated server thumbnail requests; photo and video binders use it for
     * incomplete files only when httpThumbnailOne is set.
     */
    private RoomThumbLoader roomThumbLoader;
    /**
     * Text sizes from the room theme. It is null until loadTheme runs with a non-empty roomKey,
     * and while it is null applyTextSize returns at once and the layout's own sizes stay.
     */
    private ThemeItemValue themeItemValue;
    /**
     * Key of the open chat room, set by setItems. It is different from roomKeyCache, which holds
     * the account's user key. This one feeds thumbnail lookups, the fallback download path, the
     * listener's file callbacks and the read flush.
     */
    private String roomKey;
    /**
     * One DirectoryWatcher per resolved download path. bindProgressWatcher adds and starts them,
     * removeWatcher stops and drops one, and releaseWatchers stops and drops them all.
     */
    private HashMap<String, DirectoryWatcher> thumbWatchers = new HashMap<>();
    /**
     * Package-private. Each call site in this class checks it for null before calling it, so a row
     * tapped before setListener runs does nothing.
     */
    ChatListener listener;

    /**
     * Glide request manager supplied by the caller; every image load in the adapter goes through
     * it, including the ones RoomThumbLoader starts.
     */
    private RequestManager requestManager;
    /**
     * Built once in the constructor. loadingOptions is used for drawable resources such as call
     * and file icons, photoOptions for photos, videoOptions for video frames, avatarOptions for
     * link preview images and stickerOptions for emoticon stickers.
     */
    private ImageOptions loadingOptions, photoOptions, videoOptions, avatarOptions, stickerOptions;
    /**
     * Whether the server supports the HTTPTHUMBNAILONE and GETTHUMBNAIL APIs, read once at
     * construction. httpThumbnailOne sends incomplete photo and video thumbnails to
     * RoomThumbLoader, and both flags are handed to the prefetcher.
     */
    private boolean httpThumbnailOne, getThumbnail;

    /**
     * Gets update or scheduleUpdate from the photo and video binders, depending on whether a
     * cached thumbnail was found; destroy cancels it.
     */
    private BatchedUpdateScheduler thumbnailPrefetcher;

    /**
     * Shared player for inline video. selectedPosition records the row it was last started for,
     * and every stopAnyPlayback call in this class sets that field back to -1.
     */
    private VideoPlayerManager<MetaData> videoPlayerManager;
    /**
     * Background thread whose looper backs progressHandler; it is started in the constructor and
     * quit only in destroy.
     */
    private HandlerThread progressThread;
    /**
     * Package-private together with progressRunnable; destroy removes progressRunnable from this
     * handler before it quits the thread.
     */
    Handler progressHandler;
    Runnable progressRunnable;

    /**
     * Adapter position of the row playing video inline, or -1 for none. Video binders hide that
     * row's play icon, a second tap on it stops playback, and the player listeners reset it when
     * that same row completes or stops.
     */
    private int selectedPosition = -1;
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * created the adapter. That thread must have a looper, normally the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Wall-clock time of the previous scheduleNotify call, in milliseconds.
     */
    private long lastNotifyTime = 0;
    /**
     * Posted by scheduleNotify. It takes lock so that the full rebind does not interleave with
     * setItems or setMessagesList.
     */
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                notifyDataSetChanged();
            }
        }
    };
    long lastRefresh = 0;

    /**
     * Assigns context first because getRoomKey and the RoomThumbLoader constructor both read it.
     * The server host and account key captured here, and the two API flags, stay fixed for the
     * adapter's life.
     */
    public ChatMessageAdapter(final Context context, RequestManager requestManager) {
        this.context = context;
        thumbnailLoader = new PhotoLoader(context);
        // Captures the server host and the account user key now. If either is missing, every later
        // loadRoomThumb call does nothing.
        roomThumbLoader = new RoomThumbLoader(this);
        // Primes roomKeyCache. Without a current account it stays empty: getItemViewType then
        // returns 22 for every row, and getRoomKey tries again on each call.
        getRoomKey();
        items = new FileItemList();

        // Pixel sizes from dimension resources: avatar width for link previews, photo and video
        // cell widths for media, and the info frame width for stickers.
        int size   = ImageHelper.getAvatarWidth(context);
        int width  = context.getResources().getDimensionPixelSize(R.dimen.cell_photo_size_width);
        int width2 = context.getResources().getDimensionPixelSize(R.dimen.cell_video_size_width);
        int width3 = context.getResources().getDimensionPixelSize(R.dimen.chat_frame_info_width);

        this.requestManager = requestManager;
        loadingOptions = ImageHelper.createRequestOptions();
        photoOptions = new ImageOptions().size(width).placeholder(R.drawable.tc_bg_error_1);
        videoOptions = (ImageOptions) new ImageOptions().size(width2).placeholder(R.drawable.tc_bg_error_1).transform(AvatarDefaults.CIRCLE).circle().build();
        avatarOptions = new ImageOptions().size(size).placeholder(R.drawable.tc_bg_error_1);
        stickerOptions = new ImageOptions().size(width3).placeholder(R.drawable.tc_bg_error_1).circle().build();
        // Queried once. A server that gains or loses these APIs is not noticed until a new adapter
        // is built.
        httpThumbnailOne = SessionUtil.hasSupportApi(context, "HTTPTHUMBNAILONE");
        getThumbnail = SessionUtil.hasSupportApi(context, "GETTHUMBNAIL");
        thumbnailPrefetcher = new BatchedUpdateScheduler(this.context, httpThumbnailOne, getThumbnail);

        // Player item changes are ignored here. Row state follows the per-holder
        // MainThreadMediaPlayerListener callbacks and selectedPosition instead.
        videoPlayerManager = new SingleVideoPlayerManager(new PlayerItemChangeListener() {
            @Override
            public void onPlayerItemChanged(MetaData marker) {

            }
        });
        // HandlerThread.getLooper waits until the started thread has prepared its looper, so
        // progressHandler is built on a real looper.
        progressThread = new HandlerThread("ProgressUpdateThread");
        progressThread.start();
        Looper looper = progressThread.getLooper();
        progressHandler = new Handler(looper);
    }

    /**
     * Bounds-checked lookup for callers: a negative or past-the-end position, or a null list,
     * gives null instead of an exception.
     */
    public Object getItem(int position) {
        if (position < 0 || items == null || position >= items.size()) return null;
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Falls back to the position itself when it is out of range; otherwise the message's
        // third-party id is used as the row id.
        if (position < 0 || items == null || position >= items.size()) return position;

        Message2 item = items.get(position);
        return item.getThirdPartyId();
    }

    @Override
    public int getItemViewType(int position) {
        // Worked example: a photo (type 2) from the signed-in account maps to 7, and the same
        // photo from anyone else maps to 9. A deleted message maps to 0 or 2 whatever its type, so
        // it renders in a text layout. A text (type 1) with an emoticon maps to 17 or 18, and one
        // where isFileSmallEnough holds maps to the link rows 5 or 6. Types 5, 6 and 10 map to the
        // shared status rows 4 and 19 in both directions, and any other type falls back to the
        // file rows 1 or 3.
        Message2 item = items.get(position);

        // Despite the local name, this holds the account's user key from getRoomKey, so the
        // equality below separates the user's own messages from everyone else's.
        final String roomKey = getRoomKey();
        // With no account key or no sender key the direction cannot be decided, so the row becomes
        // type 22. That type inflates a text-out layout and bindEmpty writes nothing into it.
        if(TextUtils.isEmpty(roomKey) || TextUtils.isEmpty(item.getUserKey())){
            return 22;
        }

        if (item.getUserKey().equals(roomKey)) {
            // out
            if(item.isDeleted()){
                return 0;
            }

            if (item.getType() == 1) { // text
                if(item.hasEmoticon()){
                    return 17;
                }
                else if (item.isFileSmallEnough()){
                    return 5;
                }
                else {
                    return 0;
                }
            }
            else if(item.getType() == 5 || item.getType() == 6){ // user left / invited
                return 4;

            } else if(item.getType() == 4){ // file
                return 1;
            }
            else if(item.getType() == 7){ // audio
                return 11;
            }
            else if(item.getType() == 2){ // photo
                return 7;
            }
            else if (item.getType() == 3){ // video
                return 8;
            }
            else if(item.getType() == 8){ // call
                return 13;
            }
            else if (item.getType() == 9){ // group call
                return 15;
            }
            else if (item.getType() == 10) { // room alias change
                return 19;
            }
            else if (item.getType() == 11) { // board
                return 20;
            }
            else {
                return 1;
            }

        } else {
            // in
            if(item.isDeleted()){
                return 2;
            }

            if (item.getType() == 1) { // text
                if(item.hasEmoticon()){
                    return 18;
                }
                else if (item.isFileSmallEnough()){
                    return 6;
                }
                else {
                    return 2;
                }

            } else if(item.getType() == 5 || item.getType() == 6){ // user left / invited
                return 4;

            } else if(item.getType() == 4){ // file
                return 3;
            }
            else if(item.getType() == 7){ // audio
                return 12;
            }
            else if(item.getType() == 2){ // photo
                return 9;
            }
            else if (item.getType() == 3){ // video
                return 10;
            }
            else if(item.getType() == 8){ // call
                return 14;
            }
            else if (item.getType() == 9){ // group call
                return 16;
            }
            else if (item.getType() == 10) { // room alias change
                return 19;
            }
            else if (item.getType() == 11) { // board
                return 21;
            }
            else {
                return 3;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the current item rather than read from the holder. Each cast
        // below therefore holds only while getItemViewType still returns the type the holder was
        // created for. The two video binders also receive the position, which they compare with
        // selectedPosition.
        Message2 m = items.get(position);
        int type = getItemViewType(position);

        if (type == 0) {
            bindTextOut((TextOutHolder) holder, m);
        } else if (type == 17) {
            bindEmojiOut((EmojiOutHolder) holder, m);
        } else if (type == 7) {
            bindPhotoOut((PhotoOutHolder) holder, m);
        } else if (type == 8) {
            bindVideoOut((VideoOutHolder) holder, m, position);
        } else if (type == 1) {
            bindFileOut((FileOutHolder) holder, m);
        } else if (type == 11) {
            bindRecordOut((RecordOutHolder) holder, m);
        } else if (type == 13) {
            bindCallOut((CallOutHolder) holder, m);
        } else if (type == 15) {
            // Group calls reuse the call holders but get their own binder: their click goes to
            // onReplyClick, which calls the room, not a user.
            bindGroupCallOut((CallOutHolder) holder, m);
        } else if (type == 2) {
            bindTextIn((TextInHolder) holder, m);
        } else if (type == 18) {
            bindEmojiIn((EmojiInHolder) holder, m);
        } else if (type == 9) {
            bindPhotoIn((PhotoInHolder) holder, m);
        } else if (type == 10) {
            bindVideoIn((VideoInHolder) holder, m, position);
        } else if (type == 3) {
            bindFileIn((FileInHolder) holder, m);
        } else if (type == 4) {
            bindStatusConversation((StatusHolder) holder, m);
        } else if (type == 19) {
            bindStatusChange((StatusHolder) holder, m);
        } else if (type == 5) {
            bindLinkOut((LinkOutHolder) holder, m);
        } else if (type == 6) {
            bindLinkIn((LinkInHolder) holder, m);
        } else if (type == 12) {
            bindRecordIn((RecordInHolder) holder, m);
        } else if (type == 14) {
            bindCallIn((CallInHolder) holder, m);
        } else if (type == 16) {
            bindGroupCallIn((CallInHolder) holder, m);
        } else if (type == 20) {
            bindBoardOut((BoardOutHolder) holder, m);
        } else if (type == 21) {
            bindBoardIn((BoardInHolder) holder, m);
        } else if (type == 22) {
            bindEmpty((TextOutHolder) holder, m);
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // Inflates with the adapter's context, not the parent's. The false third argument leaves
        // the view unattached, because RecyclerView adds it to the parent itself.
        LayoutInflater inflater = LayoutInflater.from(this.context);

        if (type == 0) {
            View view = inflater.inflate(R.layout.tc_item_text_out, parent, false);
            return new TextOutHolder(view);
        } else if (type == 17) {
            View view = inflater.inflate(R.layout.tc_item_emoji_out, parent, false);
            return new EmojiOutHolder(view);
        } else if (type == 7) {
            View view = inflater.inflate(R.layout.tc_item_photovideo_out, parent, false);
            PhotoOutHolder holder = new PhotoOutHolder(view);
            // numSeenText is hidden once, here, for media, file, record, call and board rows. No
            // binder touches it, so it stays hidden through recycling.
            holder.numSeenText.setVisibility(View.GONE);
            return holder;
        } else if (type == 8) {
            View view = inflater.inflate(R.layout.tc_item_video_out, parent, false);
            VideoOutHolder holder = new VideoOutHolder(view);
            holder.numSeenText.setVisibility(View.GONE);
            return holder;
        } else if (type == 1) {
            View view = inflater.inflate(R.layout.tc_item_file_out, parent, false);
            FileOutHolder holder = new FileOutHolder(view);
            holder.numSeenText.setVisibility(View.GONE);
            return holder;
        } else if (type == 11) {
            View view = inflater.inflate(R.layout.tc_item_record_out, parent, false);
            RecordOutHolder holder = new RecordOutHolder(view);
            holder.numSeenText.setVisibility(View.GONE);
            return holder;
        } else if (type == 13) {
            View view = inflater.inflate(R.layout.tc_item_status_call_out, parent, false);
            CallOutHolder holder = new CallOutHolder(view);
            holder.numSeenText.setVisibility(View.GONE);
            return holder;
        } else if (type == 15) {
            // Same layout and holder as type 13. The only difference at creation is hiding
            // callTime, which the group-call binders never set, so it stays hidden on every
            // rebind.
            View view = inflater.inflate(R.layout.tc_item_status_call_out, parent, false);
            CallOutHolder holder = new CallOutHolder(view);
            holder.numSeenText.setVisibility(View.GONE);
            holder.callTime.setVisibility(View.GONE);
            return holder;
        } else if (type == 2) {
            View view = inflater.inflate(R.layout.tc_item_text_in, parent, false);
            return new TextInHolder(view);
        } else if (type == 18) {
            View view = inflater.inflate(R.layout.tc_item_emoji_in, parent, false);
            return new EmojiInHolder(view);
        } else if (type == 9) {
            View view = inflater.inflate(R.layout.tc_item_photovideo_in, parent, false);
            PhotoInHolder holder = new PhotoInHolder(view);
            holder.numSeenText.setVisibility(View.GONE);
            return holder;
        } else if (type == 10) {
            View view = inflater.inflate(R.layout.tc_item_video_in, parent, false);
            VideoInHolder holder = new VideoInHolder(view);
            holder.numSeenText.setVisibility(View.GONE);
            return holder;
        } else if (type == 3) {
            View view = inflater.inflate(R.layout.tc_item_file_in, parent, false);
            FileInHolder holder = new FileInHolder(view);
            holder.numSeenText.setVisibility(View.GONE);
            return holder;
        } else if (type == 4) {
            // user left / invited
            View view = inflater.inflate(R.layout.tc_item_status_conversation, parent, false);
            return new StatusHolder(view);
        } else if (type == 19) {
            // status change
            View view = inflater.inflate(R.layout.tc_item_status_conversation, parent, false);
            return new StatusHolder(view);
        } else if (type == 5) {
            View view = inflater.inflate(R.layout.tc_item_link_url_out, parent, false);
            return new LinkOutHolder(view);
        } else if (type == 6) {
            View view = inflater.inflate(R.layout.tc_item_link_url_in, parent, false);
            return new LinkInHolder(view);
        } else if (type == 12) {
            View view = inflater.inflate(R.layout.tc_item_record_in, parent, false);
            RecordInHolder holder = new RecordInHolder(view);
            holder.numSeenText.setVisibility(View.GONE);
            return holder;
        } else if (type == 14) {
            View view = inflater.inflate(R.layout.tc_item_status_call_in, parent, false);
            CallInHolder holder = new CallInHolder(view);
            holder.numSeenText.setVisibility(View.GONE);
            return holder;
        } else if (type == 16) {
            View view = inflater.inflate(R.layout.tc_item_status_call_in, parent, false);
            CallInHolder holder = new CallInHolder(view);
            holder.numSeenText.setVisibility(View.GONE);
            holder.callTime.setVisibility(View.GONE);
            return holder;
        } else if (type == 20) {
            View view = inflater.inflate(R.layout.tc_item_board_out, parent, false);
            BoardOutHolder holder = new BoardOutHolder(view);
            holder.numSeenText.setVisibility(View.GONE);
            return holder;
        } else if (type == 21) {
            View view = inflater.inflate(R.layout.tc_item_board_in, parent, false);
            BoardInHolder holder = new BoardInHolder(view);
            holder.numSeenText.setVisibility(View.GONE);
            return holder;
        } else if (type == 22) {
            // Type 22 and any unknown type both get a text-out holder, so the TextOutHolder cast
            // in onBindViewHolder for type 22 succeeds.
            View view = inflater.inflate(R.layout.tc_item_text_out, parent, false);
            return new TextOutHolder(view);
        } else {
            View view = inflater.inflate(R.layout.tc_item_text_out, parent, false);
            return new TextOutHolder(view);
        }
    }

    /**
     * Implemented by the hosting screen. Row taps are reported through it, and setMessagesList
     * uses isPlayable and getViewHolder to decide whether inline video starts and in which holder.
     * onImageReady fires only for images delivered from LOCAL or REMOTE data sources (see
     * onImageLoaded).
     */
    public interface ChatListener {
        void onImageReady();
        void onPositionAction(int sourcePosition, int targetPosition);
        void onResendClick(View v, Message2 message);
        void onCallClick(Message2 message);
        void onShareFile(boolean forward, String roomKey, Message2 message);
        void onProfileClick(RosterUser rosteruser);
        void onItemClick2(View view, Message2 message);
        void onMediaClick(View view, Message2 message, String filePath, int direction, int displayMode);
        void onBoardClick(BoardInfo item);
        void onReplyClick(Message2 message);
        void onDownloadClick(Message2 message, String filePath, int direction, int displayMode);
        void onTextClick(String url, Message2 message);
        void onShowDialog(RoomInfo item);
        void onOpenFile(boolean forward, String roomKey, Message2 message);
        boolean isPlayable(int position);
        RecyclerView.ViewHolder getViewHolder(int position);
        void onSaveFile(boolean forward, String roomKey, Message2 message);
        void onUserTap(String userKey);
    }

    /**
     * Debounces full rebinds. Each call cancels any pending notifyRunnable; if more than 120 ms
     * passed since the previous call it is posted for the next loop pass, otherwise it is delayed
     * 50 ms. Worked example: calls at 0, 30 and 60 ms run one rebind right after 0. The 30 ms call
     * schedules one for 80 ms, the 60 ms call cancels it, and the rebind runs at about 110 ms.
     * Calls kept under 120 ms apart keep pushing it back.
     */
    final void scheduleNotify() {
        handler.removeCallbacks(notifyRunnable);

        long now = System.currentTimeMillis();
        if (now > lastNotifyTime + 120) {
            handler.post(notifyRunnable);
        } else {
            handler.postDelayed(notifyRunnable, 50);
        }
        lastNotifyTime = now;
    }

    /**
     * Lazily caches the signed-in account's user key (not a room key, despite the names). While
     * the cache is empty, each call asks AccountStore again; once set, it is never refreshed.
     */
    private String getRoomKey() {
        if (TextUtils.isEmpty(roomKeyCache)) {
            Account account = AccountStore.getCurrentAccount(context);
            if(account != null) {
                roomKeyCache = account.getUserKey();
            }
        }
        return roomKeyCache;
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole list under lock and rebinds every row. The room key is stored before
     * notifyDataSetChanged, so the binds it triggers use the new room; a null list leaves the
     * adapter empty.
     */
    public void setItems(FileItemList items, String chatRoomKey, long offsetPosition) {
        synchronized (lock) {
            this.roomKey = chatRoomKey;

            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }
    }

    private String roomKeyCache;

    /**
     * Returns the room's display name for the key. When that name is empty, it falls back to the
     * guest label if the key carries code G, else the live label if it carries code L. A key with
     * neither code returns the empty or null name unchanged, and a key with both gets the guest
     * label.
     */
    private String getSenderName(String userKey) {
        String name = getRoomDisplayName(userKey);
        if(TextUtils.isEmpty(name)) {
            if(CodeFlags.containsCodeG(userKey)) {
                return context.getString(R.string.guest_name_label);
            }
            if(CodeFlags.containsCodeL(userKey)) {
                return context.getString(R.string.live_name_label);
            }
        }
        return name;
    }

    /**
     * Binds type 0, which getItemViewType also uses for deleted outgoing messages of any type.
     * Three status views are mutually exclusive: send status 2 shows sendingIcon, 1 shows
     * loadingView, and any other status shows the time in statusText only when isHidden is true.
     */
    private void bindTextOut(final TextOutHolder holder, final Message2 message) {
        // Passes row type 0 so applyTextSize takes the TextOutHolder branch, where a body made
        // only of emoticons gets the larger emoji size.
        applyTextSize(message, holder, 0);
        // Quick actions are withheld while send status is 1 or 2, but the listener returns true
        // either way, so the long press is always consumed and no click follows it.
        holder.messageRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (message.getSendStatus() != 2 && message.getSendStatus() != 1) {
                    showQuickActions(message);
                }
                return true;
            }
        });
        holder.resendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onResendClick(view, message);
            }
        });

        holder.removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onItemClick2(view, message);
            }
        });

        // A long press on a link inside the text follows the same send-status rule as the bubble.
        holder.messageText.setDelegate(new AutoLinkTextView.OnLinkLongPressListener() {
            @Override
            public void onLinkLongPress() {
                if (message.getSendStatus() != 2 && message.getSendStatus() != 1) {
                    showQuickActions(message);
                }
            }
        });

        if(message.getSendStatus() == 2) {
            holder.statusText.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.VISIBLE);
            holder.loadingView.setVisibility(View.GONE);
        }
        else if(message.getSendStatus() == 1){
            holder.statusText.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.VISIBLE);
        }
        else {
            if(message.isHidden()){
                holder.statusText.setVisibility(View.VISIBLE);
                holder.sendingIcon.setVisibility(View.GONE);
                holder.loadingView.setVisibility(View.GONE);
                holder.statusText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
            } else {
                holder.sendingIcon.setVisibility(View.GONE);
                holder.loadingView.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.GONE);
            }
        }
        // Text is cleared along with visibility, so a recycled holder does not keep an earlier
        // message's count. For example, a count of 3 shows "3", and a count of 0 or below hides
        // the badge.
        if(message.getCountUnreaded() <= 0) {
            holder.numSeen.setVisibility(View.GONE);
            holder.numSeen.setText("");
        }
        else {
            holder.numSeen.setVisibility(View.VISIBLE);
            String countUnreaded = ""+message.getCountUnreaded();
            holder.numSeen.setText(countUnreaded);
        }
        // The date header is decided separately by bindTimeLabel, whatever the status views above
        // show.
        bindTimeLabel(holder, message);
        // Read receipts are queued only for messages whose sender differs from the account key;
        // queueRead itself also drops messages with an empty number.
        if(!TextUtils.equals(getRoomKey(), message.getUserKey())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }

        // deleted
        if (message.isDeleted()) {
            // Every view that the live branch sets is reset here too, because one holder is
            // recycled between deleted and live messages. The typeface is set explicitly in both
            // branches for the same reason.
            holder.numSeen.setVisibility(View.GONE);
            holder.bookmarkIcon.setVisibility(View.GONE);
            holder.viewAllContainer.setVisibility(View.GONE);
            holder.messageText.setTypeface(null, Typeface.ITALIC);
            holder.messageText.setText(R.string.dlg_msg_cancelled_message);
        } else {
            holder.messageText.setTypeface(null, Typeface.NORMAL);
            holder.messageText.setText(message.getBodyPreview());
            // View-all shows only when the preview was truncated, and its tap passes the full
            // message body, not a user key, to onUserTap.
            holder.viewAllContainer.setVisibility(message.isBodyTruncated() ? View.VISIBLE : View.GONE);
            holder.viewAllContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onUserTap(message.getBody());
                }
            });
            holder.bookmarkIcon.setVisibility(message.hasMediaPath() ? View.VISIBLE : View.GONE);
            // Runs for live messages only; markReadIfNeeded shows what it requests.
            markReadIfNeeded(message);
        }
    }

    /**
     * Sticker-or-text bubble for outgoing type 17. Unlike bindTextOut, quick actions open on a
     * long press whatever the send status.
     */
    private void bindEmojiOut(final EmojiOutHolder holder, final Message2 message) {
        applyTextSize(message, holder, 17);
        holder.thumbnailContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showQuickActions(message);
                return true;
            }
        });
        holder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showQuickActions(message);
                return true;
            }
        });
        holder.resendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onResendClick(view, message);
            }
        });

        holder.removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onItemClick2(view, message);
            }
        });

        holder.emojiText.setDelegate(new AutoLinkTextView.OnLinkLongPressListener() {
            @Override
            public void onLinkLongPress() {
                showQuickActions(message);
            }
        });

        // Resolves the message's emoticon id to a packaged sticker. A null result hides the
        // sticker area, and the bubble rules below then decide what text shows.
        EmoticonItem emoticon = EmojiInitializer.getInstance(context).getEmoji(message.getEmoticon());
        boolean emojiVisible = false;
        if(emoticon != null) {
            holder.thumbnailContainer.setVisibility(View.VISIBLE);
            requestManager.load(Uri.parse(emoticon.getEmojiFilePath())).apply(stickerOptions).into(holder.emojiImage);
            emojiVisible = true;
        } else {
            holder.thumbnailContainer.setVisibility(View.GONE);
        }

        // Bubble rules: an empty body with a sticker hides the text bubble; an empty body without
        // a sticker shows the emoticon_text string; a non-empty body is shown in the bubble
        // whether or not a sticker exists.
        if(TextUtils.isEmpty(message.getBodyPreview())) {
            if(emojiVisible) {
                holder.messageContainer.setVisibility(View.GONE);
            } else {
                holder.messageContainer.setVisibility(View.VISIBLE);
                holder.emojiText.setText(R.string.emoticon_text);
            }
        } else {
            holder.messageContainer.setVisibility(View.VISIBLE);
            holder.emojiText.setText(message.getBodyPreview());
        }

        // Here send status 2 shows sendingIcon and 1 shows errorView; any other status shows the
        // time text only when isHidden holds.
        if(message.getSendStatus() == 2) {
            holder.timeText.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.VISIBLE);
            holder.errorView.setVisibility(View.GONE);
        }
        else if(message.getSendStatus() == 1){
            holder.timeText.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.VISIBLE);
        }
        else {
            if(message.isHidden()){
                holder.timeText.setVisibility(View.VISIBLE);
                holder.sendingIcon.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.GONE);
                holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
            } else {
                holder.sendingIcon.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.GONE);
                holder.timeText.setVisibility(View.GONE);
            }
        }
        if(message.getCountUnreaded() <= 0) {
            holder.numSeen.setVisibility(View.GONE);
            holder.numSeen.setText("");
        }
        else {
            holder.numSeen.setVisibility(View.VISIBLE);
            String countUnreaded = ""+message.getCountUnreaded();
            holder.numSeen.setText(countUnreaded);
        }
        bindTimeLabel(holder, message);
        if(!TextUtils.equals(getRoomKey(), message.getUserKey())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }

        // Runs for every row of this type. Deleted outgoing messages never reach this binder,
        // since getItemViewType maps them to type 0.
        markReadIfNeeded(message);
    }

    /**
     * Outgoing one-to-one call record (type 13). Taps go to onCallClick. The long-press listener
     * returns true with no action, which consumes the gesture so no click fires after it.
     */
    private void bindCallOut(final CallOutHolder holder, final Message2 message) {
        applyTextSize(message, holder, 13);

        holder.statusItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        holder.statusItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onCallClick(message);
            }
        });

        if(message.isHidden()){
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
        } else {
            holder.timeText.setVisibility(View.GONE);
        }

        boolean aniIcon = true;

        // Sip status 0, 1 and 3 share the outgoing icon and text and show the call duration;
        // status 2 uses the missed icon and busy text and hides the duration. Sip type 0 picks the
        // voice icon, and any other type picks the video icon.
        switch (message.getSipStatus()) {
            case 0:
            case 1:
            case 3:
                if(message.getSipType() == 0) {
                    requestManager.load(Integer.valueOf(R.drawable.tc_call_out)).apply(loadingOptions).into(holder.callIcon);
                }
                else {
                    requestManager.load(Integer.valueOf(R.drawable.tc_video_out)).apply(loadingOptions).into(holder.callIcon);
                }
                holder.statusText.setText(R.string.call_state_call_out_going_call);
                break;

            case 2:
                aniIcon = false;
                if(message.getSipType() == 0) {
                    requestManager.load(Integer.valueOf(R.drawable.tc_miss_call)).apply(loadingOptions).into(holder.callIcon);
                } else {
                    requestManager.load(Integer.valueOf(R.drawable.tc_video_miss)).apply(loadingOptions).into(holder.callIcon);
                }
                holder.statusText.setText(R.string.call_state_busy);
                break;
        }

        // aniIcon only records whether the duration row shows. For statuses 0, 1 and 3 the sip
        // duration is formatted with formatElapsedTime; for status 2 the text is cleared and the
        // view hidden.
        if(aniIcon) {
            holder.callTime.setVisibility(View.VISIBLE);
            holder.callTime.setText(TimeUtils.formatElapsedTime(message.getSipDuration()));
        } else {
            holder.callTime.setVisibility(View.GONE);
            holder.callTime.setText("");
        }
        bindTimeLabel(holder, message);
        // Call rows also require a non-empty message number before queueing, the same check
        // queueRead repeats.
        if(!TextUtils.equals(getRoomKey(), message.getUserKey()) && !TextUtils.isEmpty(message.getNumber())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }
    }

    /**
     * Outgoing link preview (type 5), chosen for text messages where isFileSmallEnough holds. The
     * body preview is the link text, getFormat gives the title, getPreviewUrl gives the image, and
     * getFilePath gives the address opened on tap.
     */
    private void bindLinkOut(final LinkOutHolder holder, final Message2 message) {
        applyTextSize(message, holder, 5);
        holder.resendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onResendClick(view, message);
            }
        });
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onItemClick2(view, message);
            }
        });
        holder.linkUrlContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showQuickActions(message);
                return true;
            }
        });
        // The listener only gates the tap; the address itself is opened through AppUtil.openLink,
        // with the context cast to Activity.
        holder.linkUrlContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                AppUtil.openLink((Activity) context, message.getFilePath());
            }
        });
        holder.linkText.setDelegate(new AutoLinkTextView.OnLinkLongPressListener() {
            @Override
            public void onLinkLongPress() {
                showQuickActions(message);
            }
        });
        holder.linkText.setText(message.getBodyPreview());
        holder.linkTitle.setText(message.getFormat());

        // Sizes the image frame before the load starts, passing the preview URL as the image
        // argument. Once Glide delivers the drawable, setThumbnail re-applies the ratio computed
        // from its intrinsic width and height. Both calls pass a null container because link rows
        // have no thumbnail wrapper.
        setThumbnailWithFlag(null, holder.rootLayout, holder.linkImage, message, message.getPreviewUrl(), false);
        requestManager.load(message.getPreviewUrl()).apply(avatarOptions).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                setThumbnail(null, holder.rootLayout, holder.linkImage, message, aspectRatio);
                onImageLoaded(dataSource);
                // Returning false lets Glide go on and set the drawable into linkImage; returning
                // true would leave the view untouched.
                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        }).into(holder.linkImage);
        // Send status 2 shows loadingView and 1 shows errorView; any other status shows the time
        // text only when isHidden holds.
        if(message.getSendStatus() == 2) {
            holder.timeText.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.errorView.setVisibility(View.GONE);
        }
        else if(message.getSendStatus() == 1){
            holder.timeText.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.VISIBLE);
        }
        else {
            if(message.isHidden()){
                holder.timeText.setVisibility(View.VISIBLE);
                holder.loadingView.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.GONE);
                holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
            } else {
                holder.loadingView.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.GONE);
                holder.timeText.setVisibility(View.GONE);
            }
        }
        if(message.getCountUnreaded() <= 0) {
            holder.numSeen.setVisibility(View.GONE);
            holder.numSeen.setText("");
        }
        else {
            holder.numSeen.setVisibility(View.VISIBLE);
            String countUnreaded = ""+message.getCountUnreaded();
            holder.numSeen.setText(countUnreaded);
        }
        bindTimeLabel(holder, message);
        if(!TextUtils.equals(getRoomKey(), message.getUserKey())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }
        // Set on every bind from hasMediaPath, so a recycled holder never keeps an earlier
        // message's bookmark icon.
        holder.bookmarkIcon.setVisibility(message.hasMediaPath() ? View.VISIBLE : View.GONE);
    }

    /* 그룹콜 */
    private void bindGroupCallOut(final CallOutHolder holder, final Message2 message) {
        // Outgoing group call record (type 15). Sip status 0 shows the group-call-in icon and text
        // and 1 the group-call-out ones; each has a voice or video icon chosen by sip type 0 or
        // any other value.
        applyTextSize(message, holder, 15);

        holder.statusItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        holder.statusItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onReplyClick(message);
            }
        });

        if(message.isHidden()){
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
        } else {
            holder.timeText.setVisibility(View.GONE);
        }

        // Takes the roster display name when the sender is known, otherwise getSenderName's
        // fallbacks; the name becomes the format argument of the status string.
        RosterUser user = findUserInfo(message.getUserKey());
        String senderName = user != null ? user.getDisplayName(context) : getSenderName(message.getUserKey());

        int sipStatus = message.getSipStatus();
        if (sipStatus == 0) {
            if(message.getSipType() == 0) {
                requestManager.load(Integer.valueOf(R.drawable.tv_group_call_in)).apply(loadingOptions).into(holder.callIcon);
            } else {
                requestManager.load(Integer.valueOf(R.drawable.tv_group_call_in_video)).apply(loadingOptions).into(holder.callIcon);
            }
            holder.statusText.setText(String.format(Locale.ENGLISH, context.getString(R.string.call_state_group_call_in), senderName));
        } else if (sipStatus == 1) {
            if(message.getSipType() == 0) {
                requestManager.load(Integer.valueOf(R.drawable.tv_group_call_out)).apply(loadingOptions).into(holder.callIcon);
            } else {
                requestManager.load(Integer.valueOf(R.drawable.tv_group_call_out_video)).apply(loadingOptions).into(holder.callIcon);
            }
            holder.statusText.setText(String.format(Locale.ENGLISH, context.getString(R.string.call_state_group_call_out), senderName));
        }

        bindTimeLabel(holder, message);
        if(!TextUtils.equals(getRoomKey(), message.getUserKey()) && !TextUtils.isEmpty(message.getNumber())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }
    }

    /* 그룹콜 */
    private void bindGroupCallIn(final CallInHolder holder, final Message2 message) {
        // Incoming counterpart of bindGroupCallOut. It adds an avatar that opens the sender's
        // profile and an optional sender name row.
        applyTextSize(message, holder, 16);

        holder.statusItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        holder.statusItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onReplyClick(message);
            }
        });

        // Filled only when the name row is shown. When showSenderName is false, the status string
        // below is formatted with this empty string.
        String senderName = "";
        if(message.isHidden()) {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
        } else {
            holder.timeText.setVisibility(View.GONE);
            holder.timeText.setText("");
        }

        // Null for senders missing from the contact list, in which case the avatar tap passes null
        // to onProfileClick.
        final RosterUser user = findUserInfo(message.getUserKey());
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onProfileClick(user);
            }
        });

        if(message.showSenderName()) {
            holder.nameContainer.setVisibility(View.VISIBLE);
            senderName = user != null ? user.getDisplayName(context) : getSenderName(message.getUserKey());
            holder.nameText.setText(senderName);
        } else {
            holder.nameContainer.setVisibility(View.GONE);
        }

        int sipStatus = message.getSipStatus();
        if (sipStatus == 0) {
            if(message.getSipType() == 0) {
                requestManager.load(Integer.valueOf(R.drawable.tv_group_call_in)).apply(loadingOptions).into(holder.callIcon);
            } else {
                requestManager.load(Integer.valueOf(R.drawable.tv_group_call_in_video)).apply(loadingOptions).into(holder.callIcon);
            }
            holder.statusText.setText(String.format(Locale.ENGLISH, context.getString(R.string.call_state_group_call_in), senderName));
        } else if (sipStatus == 1) {
            if(message.getSipType() == 0) {
                requestManager.load(Integer.valueOf(R.drawable.tv_group_call_out)).apply(loadingOptions).into(holder.callIcon);
            } else {
                requestManager.load(Integer.valueOf(R.drawable.tv_group_call_out_video)).apply(loadingOptions).into(holder.callIcon);
            }
            holder.statusText.setText(String.format(Locale.ENGLISH, context.getString(R.string.call_state_group_call_out), senderName));
        }

        bindTimeLabel(holder, message);
        // bindAvatar loads an image only when showSenderName is true, the same condition that
        // shows the name row.
        bindAvatar(holder, message);
        if(!TextUtils.equals(getRoomKey(), message.getUserKey()) && !TextUtils.isEmpty(message.getNumber())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }
    }

    /* 제목 변경 */
    private void bindStatusChange(final StatusHolder holder, final Message2 message) {
        // Room alias change notice (type 19), shared by both directions. The text is the actor's
        // name, a space, then msg_change_room_alias formatted with the message body as the new
        // alias. When the actor is not in the contact list, the message's bookmark key is printed
        // as the name.
        applyTextSize(message, holder, 19);
        final RosterUser user = findUserInfo(message.getUserKey());
        // A tap reports the looked-up user, which is null for actors missing from the contact
        // list.
        holder.statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onProfileClick(user);
            }
        });
        String statusTxt = "";
        if(user != null) {
            String name = user.getDisplayName(context);
            statusTxt = name + " " + String.format(Locale.ENGLISH, context.getString(R.string.msg_change_room_alias), message.getBody());
        } else {
            String name = message.getBookmarkKey();
            statusTxt = name + " " + String.format(Locale.ENGLISH, context.getString(R.string.msg_change_room_alias), message.getBody());
        }

        holder.statusText.setText(statusTxt);
        bindTimeLabel(holder, message);
    }

    /**
     * Used by every forward button. It packages the message and its resolved sender name into a
     * RoomInfo and asks the listener to show its dialog; without a listener nothing happens.
     */
    private void dispatchItemClick(final Message2 message) {
        RosterUser user = findUserInfo(message.getUserKey());
        String senderName = user != null ? user.getDisplayName(context) : getSenderName(message.getUserKey());
        RoomInfo item = new RoomInfo(message, senderName);
        if(listener != null) {
            listener.onShowDialog(item);
        }
    }

    /**
     * The cast requires the context to be a ChatActivity.
     */
    private String getRoomDisplayName(String userKey) {
        return ((ChatActivity)context).getRoomDisplayName(userKey);
    }

    /**
     * Outgoing video row (type 8). When the send status is neither 1 nor 2, the row is driven by
     * the download status of the attached file; otherwise it shows the sending or error indicator
     * over the local file. position is compared with selectedPosition to hide the play icon of the
     * row that is playing inline.
     */
    private void bindVideoOut(final VideoOutHolder holder, final Message2 message, int position) {
        applyTextSize(message, holder, 8);

        // Null when the message carries no file; in the first branch that only sets downloadable
        // to false and leaves the media views as they were.
        final MessageDetail file = message.getFile();
        boolean downloadable;
        if(message.getSendStatus() != 2 && message.getSendStatus() != 1) {
            holder.sendingView.setVisibility(View.GONE);
            if (message.isHidden()) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
            } else {
                holder.timeText.setVisibility(View.GONE);
            }

            // Default drawable. It is replaced by the icon for the file's extension when no cached
            // thumbnail exists, and is only loaded in that placeholder case.
            int placeholderRes = R.drawable.tc_ic_default;
            if (file != null) {
                // Whether the full video is already on disk. When a cached thumbnail also exists,
                // the incomplete-file branch loads this path ahead of the thumbnail.
                boolean isAvailable = new File(file.getFilePath()).exists();
                // Looks up a cached thumbnail for this room and message number; null selects the
                // extension-icon placeholder.
                Object obj = file.findThumbnail(context, roomKey, message.getNumber());
                boolean placeholder;
                if (obj == null) {
                    String ext = FileUtils.getFileExtension(file.getFileName());
                    placeholderRes = FileIconResolver.getIconForExtension(ext);
                    placeholder = true;
                } else {
                    placeholder = false;
                }

                // Download path derived from the file key; when that resolves empty, the room key
                // joined with the message number is used instead. The same string keys the status
                // lookup and the watcher map, so it has to match what bindProgressWatcher and
                // removeWatcher received on earlier binds.
                String filePath = formatThumbnailPath(file.getFileKey());
                if (TextUtils.isEmpty(filePath))
                    filePath = formatThumbnailPath(Message2.joinKey(roomKey, message.getNumber()));
                int errorVisibility = View.INVISIBLE;
                // Percent for the progress bar and a numeric status. The branches below only map
                // status numbers to view states.
                int progress = FeatureUtils.getDownloadPercent(file, filePath);
                int state = FeatureUtils.getFileStatus(file, filePath);
                int progressVisibility;
                int downloadVisibility;
                int playVisibility;
                // Status table for this binder: 2 or 8 shows play and allows forwarding; 5 shows
                // download and error and blocks it; 3, 6 or 7 shows download without error and
                // allows it; 0 shows nothing extra; any other status starts a watcher and shows
                // progress. Each branch except the active-download one removes the watcher for
                // this path.
                if (state == 2 || state == 8) {
                    removeWatcher(filePath);
                    progressVisibility = View.GONE;
                    downloadVisibility = View.INVISIBLE;
                    playVisibility = View.VISIBLE;
                    downloadable = true;
                } else if (state == 5) {
                    removeWatcher(filePath);
                    progressVisibility = View.GONE;
                    downloadVisibility = View.VISIBLE;
                    errorVisibility = View.VISIBLE;
                    playVisibility = View.GONE;
                    downloadable = false;
                } else if (state == 3 || state == 7 || state == 6) {
                    removeWatcher(filePath);
                    progressVisibility = View.GONE;
                    downloadVisibility = View.VISIBLE;
                    errorVisibility = View.GONE;
                    playVisibility = View.GONE;
                    downloadable = true;
                } else {
                    if (state == 0) {
                        removeWatcher(filePath);
                        progressVisibility = View.GONE;
                    } else {
                        bindProgressWatcher(holder, filePath);
                        progressVisibility = View.VISIBLE;
                    }
                    downloadVisibility = View.INVISIBLE;
                    playVisibility = View.VISIBLE;
                    downloadable = false;
                }

                holder.progressContainer.setVisibility(progressVisibility);
                holder.errorView.setVisibility(errorVisibility);
                holder.progressBar.setProgress(progress);
                holder.downloadButton.setVisibility(downloadVisibility);
                // Forwarding is offered only when the status allows it and the file is complete.
                // For example, status 2 with a complete file gives true, and status 2 with an
                // incomplete file gives false.
                final boolean fDownloadable = downloadable && file.isFileComplete();
                holder.forwardButton.setVisibility(fDownloadable ? View.VISIBLE : View.GONE);

                // Three display cases. A forwardable complete file shows its real duration and a
                // frame from the local file. A complete file that is not forwardable does the same
                // but always shows the play icon. An incomplete file shows its size, with a
                // thumbnail from the server, the extension placeholder or the cached thumbnail, in
                // that order of priority.
                if (fDownloadable) {
                    holder.durationText.setText(TimeUtils.formatClockDuration(FileTypeUtil.getVideoDurationSeconds(file.getFilePath())));
                    requestManager.asBitmap().load(file.getFilePath()).apply(videoOptions).into(holder.thumbnailImage);
                    // Worked example: with selectedPosition 4, the row at position 4 hides its
                    // play icon because its video is playing inline, while the row at position 7
                    // shows it.
                    boolean showPlayIcon = position != selectedPosition && playVisibility == View.VISIBLE;
                    holder.playIcon.setVisibility(showPlayIcon ? View.VISIBLE : View.GONE);
                    holder.infoContainer.setVisibility(View.VISIBLE);
                } else if (file.isFileComplete()) {
                    holder.durationText.setText(TimeUtils.formatClockDuration(FileTypeUtil.getVideoDurationSeconds(file.getFilePath())));
                    requestManager.asBitmap().load(file.getFilePath()).apply(videoOptions).into(holder.thumbnailImage);
                    holder.playIcon.setVisibility(View.VISIBLE);
                    holder.infoContainer.setVisibility(View.VISIBLE);
                } else {
                    // An incomplete file shows its size instead of a duration, passed to
                    // formatFileSize as the decimal string of getFileSize().
                    holder.durationText.setText(CloudDiskAdapter.formatFileSize("" + file.getFileSize()));
                    if(httpThumbnailOne) {
                        roomThumbLoader.loadRoomThumb(context, requestManager, videoOptions, roomKey, message, holder.thumbnailImage, null, null);
                    } else if(placeholder) {
                        requestManager.load(Integer.valueOf(placeholderRes)).apply(loadingOptions).into(holder.thumbnailImage);
                    } else {
                        // placeholder is false here, so obj is non-null; isAvailable picks the
                        // full local file over the cached thumbnail when both exist.
                        requestManager.asBitmap().load(isAvailable ? file.getFilePath() : obj).apply(videoOptions).into(holder.thumbnailImage);
                    }
                    holder.playIcon.setVisibility(View.VISIBLE);
                    holder.infoContainer.setVisibility(View.VISIBLE);
                }

                // Registered on each bind to keep the play icon in step with the player: hidden
                // once the video is prepared, and shown again on completion or stop.
                holder.videoView.addMediaPlayerListener(new com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper.MainThreadMediaPlayerListener() {
                    @Override
                    public void onVideoPreparedMainThread() {
                        holder.playIcon.setVisibility(View.GONE);
                    }

                    @Override
                    public void onVideoCompletionMainThread() {
                        holder.playIcon.setVisibility(View.VISIBLE);
                        // Compares against the holder's current adapter position, so
                        // selectedPosition is cleared only if it still points at this row.
                        if (selectedPosition == holder.getAdapterPosition()) {
                            selectedPosition = -1;
                        }
                    }

                    @Override
                    public void onVideoStoppedMainThread() {
                        holder.playIcon.setVisibility(View.VISIBLE);
                        if (selectedPosition == holder.getAdapterPosition()) {
                            selectedPosition = -1;
                        }
                    }
                });

                // Tap rules for a forwardable file: a second tap on the playing row stops playback
                // and reports onTextClick with the room key; a first tap records the position,
                // starts inline playback and rebinds every row, so the previously playing row
                // shows its play icon again. Other rows hand the tap to onMediaClick with the
                // file's status and display mode 0, but only once sending has finished.
                holder.videoContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (fDownloadable) {
                            if (holder.getAdapterPosition() == selectedPosition) {
                                if (listener != null) {
                                    selectedPosition = -1;
                                    videoPlayerManager.stopAnyPlayback();
                                    listener.onTextClick(roomKey, message);
                                }
                                return;
                            }
                            selectedPosition = holder.getAdapterPosition();
                            videoPlayerManager.playNewVideo(null, holder.videoView, file.getFilePath());

                            synchronized (lock) {
                                notifyDataSetChanged();
                            }
                            return;
                        }
                        if (listener == null) {
                            return;
                        }
                        if (message.getSendStatus() != 2 && message.getSendStatus() != 1 && message.getFile() != null) {
                            // Resolved from the file key alone, without the room-key fallback used
                            // while binding.
                            String filePath = formatThumbnailPath(message.getFile().getFileKey());
                            int fileState = FeatureUtils.getFileStatus(message.getFile(), filePath);
                            listener.onMediaClick(view, message, filePath, fileState, 0);
                        }
                    }

                });

                // Rows without a cached thumbnail go to update, and rows with one go to
                // scheduleUpdate.
                if (placeholder) {
                    thumbnailPrefetcher.update(roomKey, message);
                } else {
                    thumbnailPrefetcher.scheduleUpdate(roomKey, message);
                }
            } else {
                downloadable = false;
            }
        } else {
            // While the send status is 1 or 2, controls are hidden, only sendingView (status 2) or
            // errorView (status 1) is shown, and the preview comes from the local file.
            holder.forwardButton.setVisibility(View.GONE);
            holder.progressContainer.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            holder.timeText.setVisibility(View.GONE);
            if(message.getSendStatus() == 2) {
                holder.sendingView.setVisibility(View.VISIBLE);
                holder.errorView.setVisibility(View.GONE);
            }
            else if(message.getSendStatus() == 1) {
                holder.sendingView.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.VISIBLE);
            }
            requestManager.asBitmap().load(file.getFilePath()).apply(videoOptions).into(holder.thumbnailImage);
            downloadable = false;
        }

        // Captured for the long-press listener. For finished sends it opens quick actions only
        // when the row was forwardable, stopping inline playback and clearing the selection first;
        // otherwise the gesture is consumed silently.
        final boolean out = downloadable;
        holder.videoContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (message.getSendStatus() != 2 && message.getSendStatus() != 1) {
                    if(!out) {
                        return true;
                    }

                    if(videoPlayerManager != null) {
                        videoPlayerManager.stopAnyPlayback();
                        selectedPosition = -1;
                    }

                    showQuickActions(message);
                }
                return true;
            }
        });

        // Outgoing rows pass false as the first argument of onSaveFile, onOpenFile and
        // onShareFile, while incoming rows pass true to onSaveFile.
        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onSaveFile(false, roomKey, message);
            }
        });

        holder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onOpenFile(false, roomKey, message);
            }
        });

        holder.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchItemClick(message);
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onShareFile(false, roomKey, message);
            }
        });

        bindTimeLabel(holder, message);

        if(!TextUtils.equals(getRoomKey(), message.getUserKey()) && !TextUtils.isEmpty(message.getNumber())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }

        holder.bookmarkIcon.setVisibility(message.hasMediaPath() ? View.VISIBLE : View.GONE);
    }

    /**
     * Incoming one-to-one call record (type 14), mirroring bindCallOut with incoming icons, the
     * incoming and missed texts, a sender name row and an avatar that opens the profile.
     */
    private void bindCallIn(final CallInHolder holder, final Message2 message) {
        applyTextSize(message, holder, 14);

        holder.statusItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        holder.statusItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onCallClick(message);
            }
        });

        if(message.isHidden()) {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
        } else {
            holder.timeText.setVisibility(View.GONE);
            holder.timeText.setText("");
        }

        final RosterUser user = findUserInfo(message.getUserKey());
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onProfileClick(user);
            }
        });

        if(message.showSenderName()) {
            holder.nameContainer.setVisibility(View.VISIBLE);
            String senderName = user != null ? user.getDisplayName(context) : getSenderName(message.getUserKey());
            holder.nameText.setText(senderName);
        } else {
            holder.nameContainer.setVisibility(View.GONE);
        }

        boolean aniIcon = true;

        // Same grouping as bindCallOut: sip status 0, 1 and 3 show the incoming icon, text and
        // duration; 2 shows the missed icon and text without a duration.
        switch (message.getSipStatus()) {
            case 0:
            case 1:
            case 3:
                if(message.getSipType() == 0) {
                    requestManager.load(Integer.valueOf(R.drawable.tc_call_in)).apply(loadingOptions).into(holder.callIcon);
                } else {
                    requestManager.load(Integer.valueOf(R.drawable.tc_video_in)).apply(loadingOptions).into(holder.callIcon);
                }
                holder.statusText.setText(R.string.call_state_incoming);
                break;
            case 2:
                aniIcon = false;
                if(message.getSipType() == 0) {
                    requestManager.load(Integer.valueOf(R.drawable.tc_miss_call)).apply(loadingOptions).into(holder.callIcon);
                } else {
                    requestManager.load(Integer.valueOf(R.drawable.tc_video_miss)).apply(loadingOptions).into(holder.callIcon);
                }
                holder.statusText.setText(R.string.call_state_miss_call);
                break;
        }

        if(aniIcon) {
            holder.callTime.setVisibility(View.VISIBLE);
            holder.callTime.setText(TimeUtils.formatElapsedTime(message.getSipDuration()));
        }
        else {
            holder.callTime.setVisibility(View.GONE);
            holder.callTime.setText("");
        }

        bindTimeLabel(holder, message);
        bindAvatar(holder, message);

        if(!TextUtils.equals(getRoomKey(), message.getUserKey()) && !TextUtils.isEmpty(message.getNumber())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }
    }

    /**
     * Outgoing photo row (type 7). Like bindVideoOut it branches on send status and then on
     * download status. Here the frame is also sized through setThumbnailWithFlag before each load
     * and again from the decoded drawable, and small idle downloads can be started through
     * bindThumbnailOverlay.
     */
    private void bindPhotoOut(final PhotoOutHolder holder, final Message2 message) {
        applyTextSize(message, holder, 7);
        boolean downloadable;
        final MessageDetail file = message.getFile();
        if(message.getSendStatus() != 2 && message.getSendStatus() != 1) {
            holder.sendingView.setVisibility(View.GONE);
            if (message.isHidden()) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
            } else {
                holder.timeText.setVisibility(View.GONE);
            }
            if (file != null) {
                // Cached thumbnail file or null; null selects the extension icon as the
                // placeholder.
                File thumbObject = file.findThumbnail(context, roomKey, message.getNumber());
                int placeholderRes;
                boolean placeholder;
                if (thumbObject == null) {
                    String ext = FileUtils.getFileExtension(file.getFileName());
                    placeholderRes = FileIconResolver.getIconForExtension(ext);
                    placeholder = true;
                } else {
                    placeholderRes = R.drawable.tc_ic_default;
                    placeholder = false;
                }

                String filePath = formatThumbnailPath(file.getFileKey());
                if (TextUtils.isEmpty(filePath))
                    filePath = formatThumbnailPath(Message2.joinKey(roomKey, message.getNumber()));
                int errorVisibility = View.INVISIBLE;
                int progress = FeatureUtils.getDownloadPercent(file, filePath);
                int state = FeatureUtils.getFileStatus(file, filePath);
                int progressVisibility;
                int downloadVisibility;
                // autoOpen is true for status 2 or 8, and for status 0 when isFileSmallEnough
                // holds. It is used only when the file is incomplete, where bindThumbnailOverlay
                // may request a download.
                boolean autoOpen;
                // Same status table as bindVideoOut, without the play icon.
                if (state == 2 || state == 8) {
                    removeWatcher(filePath);
                    progressVisibility = View.GONE;
                    downloadVisibility = View.INVISIBLE;
                    autoOpen = true;
                    downloadable = true;
                } else if (state == 5) {
                    removeWatcher(filePath);
                    progressVisibility = View.GONE;
                    errorVisibility = View.VISIBLE;
                    downloadVisibility = View.VISIBLE;
                    autoOpen = false;
                    downloadable = false;
                } else if (state == 3 || state == 7 || state == 6) {
                    removeWatcher(filePath);
                    progressVisibility = View.GONE;
                    errorVisibility = View.GONE;
                    downloadVisibility = View.VISIBLE;
                    autoOpen = false;
                    downloadable = true;
                } else {
                    if (state == 0) {
                        removeWatcher(filePath);
                        progressVisibility = View.GONE;
                        autoOpen = message.isFileSmallEnough();
                    } else {
                        bindProgressWatcher(holder, filePath);
                        progressVisibility = View.VISIBLE;
                        autoOpen = false;
                    }
                    downloadVisibility = View.INVISIBLE;
                    downloadable = false;
                }

                holder.progressContainer.setVisibility(progressVisibility);
                holder.errorView.setVisibility(errorVisibility);
                holder.progressBar.setProgress(progress);
                holder.downloadButton.setVisibility(downloadVisibility);

                // Same rule as fDownloadable in the video binders: the status allows forwarding
                // and the file is complete.
                boolean playable = downloadable && file.isFileComplete();
                holder.forwardButton.setVisibility(playable ? View.VISIBLE : View.GONE);
                // Starts true when the download button is visible or the file has no key. It gates
                // server thumbnail loading and the prefetcher's update call, and is set to false
                // once the full image is being loaded.
                boolean smallThumb = downloadVisibility == View.VISIBLE || TextUtils.isEmpty(file.getFileKey());
                // Three load paths. A forwardable complete file loads the local file. An
                // incomplete file loads a server thumbnail, the placeholder icon or the cached
                // thumbnail. A complete file that is not forwardable also loads the local file.
                if (playable) {
                    setThumbnailWithFlag(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, file.getFilePath(), false);
                    requestManager.load(file.getFilePath()).apply(photoOptions).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                            setThumbnail(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, aspectRatio);
                            onImageLoaded(dataSource);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    }).into(holder.photo);
                    smallThumb = false;
                } else if (!file.isFileComplete()) {
                    // Worked example: status 0, incomplete file, isFileSmallEnough true gives
                    // autoOpen true, so this call asks the listener to download with the resolved
                    // path, status 0 and display mode 0.
                    bindThumbnailOverlay(message, autoOpen, filePath, state, 0);
                    // With httpThumbnailOne the server thumbnail is requested only while
                    // smallThumb holds; the placeholder and cached-thumbnail branches are then not
                    // used.
                    if(httpThumbnailOne) {
                        if(smallThumb) {
                            roomThumbLoader.loadRoomThumb(context, requestManager, photoOptions, roomKey, message, holder.photo, holder.contentLayout, holder.thumbnailContainer);
                        }
                    } else if (placeholder) {
                        // The placeholder icon is laid out centred in width (last argument true).
                        // Its load skips onImageLoaded, so placeholder icons never trigger
                        // onImageReady.
                        setThumbnailWithFlag(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, file.getFilePath(), true);
                        requestManager.load(Integer.valueOf(placeholderRes)).apply(loadingOptions).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                                setThumbnail(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, aspectRatio);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                        }).into(holder.photo);
                    } else {
                        setThumbnailWithFlag(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, thumbObject.getPath(), false);
                        requestManager.load(thumbObject).apply(photoOptions).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                                setThumbnail(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, aspectRatio);
                                onImageLoaded(dataSource);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                        }).into(holder.photo);
                    }
                } else {
                    setThumbnailWithFlag(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, file.getFilePath(), false);
                    requestManager.load(file.getFilePath()).apply(photoOptions).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                            setThumbnail(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, aspectRatio);
                            onImageLoaded(dataSource);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    }).into(holder.photo);
                    smallThumb = false;
                }

                // Placeholder rows reach the prefetcher only while smallThumb is still true; rows
                // with a cached thumbnail always get scheduleUpdate.
                if (placeholder) {
                    if(smallThumb) {
                        thumbnailPrefetcher.update(roomKey, message);
                    }
                } else {
                    thumbnailPrefetcher.scheduleUpdate(roomKey, message);
                }
            } else {
                downloadable = false;
            }
        }
        else {
            // Rows with send status 1 or 2 show only the indicator and the local photo, sized the
            // same way as a finished one.
            holder.timeText.setVisibility(View.GONE);
            holder.forwardButton.setVisibility(View.GONE);
            holder.progressContainer.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            if(message.getSendStatus() == 2) {
                holder.sendingView.setVisibility(View.VISIBLE);
                holder.errorView.setVisibility(View.GONE);
            }
            else if(message.getSendStatus() == 1) {
                holder.sendingView.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.VISIBLE);
            }
            setThumbnailWithFlag(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, file.getFilePath(), false);
            requestManager.load(file.getFilePath()).apply(photoOptions).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                    setThumbnail(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, aspectRatio);
                    onImageLoaded(dataSource);
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            }).into(holder.photo);
            downloadable = false;
        }

        // For finished sends, a long press opens quick actions only when the row was forwardable;
        // otherwise it is consumed silently.
        final boolean out = downloadable;
        holder.thumbnailContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (message.getSendStatus() != 2 && message.getSendStatus() != 1) {
                    if(!out) {
                        return true;
                    }

                    showQuickActions(message);
                }
                return true;
            }
        });

        // Opens the photo through onMediaClick with display mode 0, only once sending has finished
        // and a file is attached.
        holder.thumbnailContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;

                if (message.getSendStatus() != 2 && message.getSendStatus() != 1 && message.getFile() != null) {
                    String filePath = formatThumbnailPath(message.getFile().getFileKey());
                    int fileState = FeatureUtils.getFileStatus(message.getFile(), filePath);
                    listener.onMediaClick(view, message, filePath, fileState, 0);
                }
            }
        });

        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onSaveFile(false, roomKey, message);
            }
        });

        holder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onOpenFile(false, roomKey, message);
            }
        });

        holder.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchItemClick(message);
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onShareFile(false, roomKey, message);
            }
        });

        bindTimeLabel(holder, message);

        if(!TextUtils.equals(getRoomKey(), message.getUserKey()) && !TextUtils.isEmpty(message.getNumber())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }

        holder.bookmarkIcon.setVisibility(message.hasMediaPath() ? View.VISIBLE : View.GONE);
    }

    /**
     * Incoming file row (type 3). The icon follows the file extension. Unlike the outgoing binder,
     * statuses 3, 5, 6 and 7 all show the error view and still allow forwarding, and status 0
     * allows forwarding too.
     */
    private void bindFileIn(final FileInHolder holder, final Message2 messages) {
        applyTextSize(messages, holder, 3);

        holder.fileRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showQuickActions(messages);
                return true;
            }
        });

        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                // true marks the incoming direction.
                listener.onSaveFile(true, roomKey, messages);
            }
        });

        holder.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchItemClick(messages);
            }
        });

        holder.fileRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                if (messages.getFile() == null) return;
                String filePath = formatThumbnailPath(messages.getFile().getFileKey());
                int fileState = FeatureUtils.getFileStatus(messages.getFile(), filePath);
                // Display mode 1 marks an incoming row for onMediaClick; the outgoing rows pass 0.
                listener.onMediaClick(view, messages, filePath, fileState, 1);
            }
        });

        if (messages.isHidden()){
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeUtils.formatTime(context,messages.getCreateDate()));
        } else {
            holder.timeText.setVisibility(View.GONE);
            holder.timeText.setText("");
        }

        final RosterUser user = findUserInfo(messages.getUserKey());
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onProfileClick(user);
            }
        });

        if (messages.showSenderName()) {
            holder.nameContainer.setVisibility(View.VISIBLE);
            String senderName = user != null ? user.getDisplayName(context) : getSenderName(messages.getUserKey());
            holder.nameText.setText(senderName);
        } else {
            holder.nameContainer.setVisibility(View.GONE);
        }

        final MessageDetail file = messages.getFile();
        if(file != null) {
            String ext = FileUtils.getFileExtension(file.getFileName());
            int iconRes = FileIconResolver.getIconForExtension(ext);
            requestManager.load(Integer.valueOf(iconRes)).apply(loadingOptions).into(holder.fileIcon);

            String filePath = formatThumbnailPath(file.getFileKey());
            if (TextUtils.isEmpty(filePath)) {
                filePath = formatThumbnailPath(Message2.joinKey(roomKey, messages.getNumber()));
            }
            int failedVisibility = View.INVISIBLE;
            final int progress = FeatureUtils.getDownloadPercent(file, filePath);
            final int state = FeatureUtils.getFileStatus(file, filePath);

            int progressVisibility;
            boolean downloadable;

            // Only an active download (any status outside 0, 2, 3, 5, 6, 7 and 8) blocks
            // forwarding here and gets a watcher.
            if (state == 2 || state == 8) {
                removeWatcher(filePath);
                progressVisibility = View.GONE;
                downloadable = true;
            } else if (state == 3 || state == 5 || state == 7 || state == 6) {
                removeWatcher(filePath);
                progressVisibility = View.GONE;
                downloadable = true;
                failedVisibility = View.VISIBLE;
            } else if (state != 0) {
                bindProgressWatcher(holder, filePath);
                progressVisibility = View.VISIBLE;
                downloadable = false;
            } else {
                removeWatcher(filePath);
                progressVisibility = View.GONE;
                downloadable = true;
            }

            holder.fileName.setText(file.getFileName());
            holder.progressContainer.setVisibility(progressVisibility);
            holder.errorView.setVisibility(failedVisibility);
            holder.progressBar.setProgress(progress);
            holder.fileSize.setText(CloudDiskAdapter.formatFileSize("" + file.getFileSize()));
            // Forwarding appears for every status except an active download, provided the file is
            // complete.
            boolean visible = downloadable && file.isFileComplete();
            holder.forwardButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        bindTimeLabel(holder, messages);
        bindAvatar(holder, messages);

        if(!TextUtils.equals(getRoomKey(), messages.getUserKey()) && !TextUtils.isEmpty(messages.getNumber())) {
            queueRead(messages.getThirdPartyId(), messages.getNumber());
        }

        holder.bookmarkIcon.setVisibility(messages.hasMediaPath() ? View.VISIBLE : View.GONE);
    }

    /**
     * Outgoing file row (type 1). When sending has finished, it uses the same status table as
     * bindVideoOut and bindPhotoOut.
     */
    private void bindFileOut(final FileOutHolder holder, final Message2 message) {
        applyTextSize(message, holder, 1);
        boolean downloadable;
        final MessageDetail file = message.getFile();
        if(message.getSendStatus() != 2 && message.getSendStatus() != 1) {
            holder.sendingView.setVisibility(View.GONE);
            if (message.isHidden()) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
            } else {
                holder.timeText.setVisibility(View.GONE);
            }
            if (file != null) {
                String ext = FileUtils.getFileExtension(file.getFileName());
                int iconRes = FileIconResolver.getIconForExtension(ext);
                requestManager.load(Integer.valueOf(iconRes)).apply(loadingOptions).into(holder.fileIcon);

                String filePath = formatThumbnailPath(file.getFileKey());
                if (TextUtils.isEmpty(filePath)) {
                    filePath = formatThumbnailPath(Message2.joinKey(roomKey, message.getNumber()));
                }
                int failedVisibility = View.INVISIBLE;
                final int progress = FeatureUtils.getDownloadPercent(file, filePath);
                final int state = FeatureUtils.getFileStatus(file, filePath);

                int progressVisibility;
                int downloadVisibility;

                if (state == 2 || state == 8) {
                    removeWatcher(filePath);
                    progressVisibility = View.GONE;
                    downloadVisibility = View.INVISIBLE;
                    downloadable = true;
                } else if (state == 5) {
                    removeWatcher(filePath);
                    progressVisibility = View.GONE;
                    downloadVisibility = View.VISIBLE;
                    failedVisibility = View.VISIBLE;
                    downloadable = false;
                } else if (state == 3 || state == 7 || state == 6) {
                    removeWatcher(filePath);
                    progressVisibility = View.GONE;
                    downloadVisibility = View.VISIBLE;
                    failedVisibility = View.GONE;
                    downloadable = true;
                } else {
                    if (state == 0) {
                        removeWatcher(filePath);
                        progressVisibility = View.GONE;
                    } else {
                        bindProgressWatcher(holder, filePath);
                        progressVisibility = View.VISIBLE;
                    }
                    downloadVisibility = View.INVISIBLE;
                    downloadable = false;
                }

                holder.fileName.setText(file.getFileName());
                holder.progressContainer.setVisibility(progressVisibility);
                holder.errorView.setVisibility(failedVisibility);
                holder.downloadButton.setVisibility(downloadVisibility);
                holder.progressBar.setProgress(progress);
                holder.forwardButton.setVisibility(downloadable && file.isFileComplete() ? View.VISIBLE : View.GONE);
                holder.fileSize.setText(CloudDiskAdapter.formatFileSize("" + file.getFileSize()));
            } else {
                downloadable = false;
            }
        }
        else {
            // Rows with send status 1 or 2 hide all controls and show only the indicator and the
            // extension icon.
            holder.forwardButton.setVisibility(View.GONE);
            holder.progressContainer.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            holder.timeText.setVisibility(View.GONE);
            if(message.getSendStatus() == 2) {
                holder.sendingView.setVisibility(View.VISIBLE);
                holder.errorView.setVisibility(View.GONE);
            }
            else if(message.getSendStatus() == 1) {
                holder.sendingView.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.VISIBLE);
            }
            String ext = FileUtils.getFileExtension(file.getFileName());
            int iconRes = FileIconResolver.getIconForExtension(ext);
            requestManager.load(Integer.valueOf(iconRes)).apply(loadingOptions).into(holder.fileIcon);
            downloadable = false;
        }

        final boolean out = downloadable;
        holder.fileRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (message.getSendStatus() != 2 && message.getSendStatus() != 1) {
                    if(!out) {
                        return true;
                    }

                    showQuickActions(message);
                }
                return true;
            }
        });

        holder.fileRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;

                if (message.getSendStatus() != 2 && message.getSendStatus() != 1 && message.getFile() != null) {
                    String filePath = formatThumbnailPath(message.getFile().getFileKey());
                    int fileState = FeatureUtils.getFileStatus(message.getFile(), filePath);
                    listener.onMediaClick(view, message, filePath, fileState, 0);
                }
            }
        });

        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onSaveFile(false, roomKey, message);
            }
        });

        holder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onOpenFile(false, roomKey, message);
            }
        });

        holder.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchItemClick(message);
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onShareFile(false, roomKey, message);
            }
        });
        bindTimeLabel(holder, message);

        if(!TextUtils.equals(getRoomKey(), message.getUserKey()) && !TextUtils.isEmpty(message.getNumber())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }
        holder.bookmarkIcon.setVisibility(message.hasMediaPath() ? View.VISIBLE : View.GONE);
    }

    /**
     * Outgoing voice record row (type 11). in plays the role that downloadable plays in the other
     * outgoing binders: it controls the forward button and whether a long press opens quick
     * actions.
     */
    private void bindRecordOut(final RecordOutHolder holder, final Message2 messages) {
        applyTextSize(messages, holder, 11);
        boolean in;
        if(messages.getSendStatus() != 2 && messages.getSendStatus() != 1) {
            holder.sendingView.setVisibility(View.GONE);
            if(messages.isHidden()){
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(TimeUtils.formatTime(context, messages.getCreateDate()));
            } else {
                holder.timeText.setVisibility(View.GONE);
            }
            MessageDetail file = messages.getFile();
            if (file != null) {
                String filePath = formatThumbnailPath(file.getFileKey());
                if (TextUtils.isEmpty(filePath))
                    filePath = formatThumbnailPath(Message2.joinKey(roomKey, messages.getNumber()));

                int errorVisibility = View.INVISIBLE;
                final int progress = FeatureUtils.getDownloadPercent(file, filePath);
                final int state = FeatureUtils.getFileStatus(file, filePath);

                int progressVisibility;
                int downloadVisibility;
                int playIconVisibility;

                // Same status table as bindVideoOut, including the play icon: shown for 2, 8, 0
                // and active downloads, hidden for 3, 5, 6 and 7.
                if (state == 2 || state == 8) {
                    removeWatcher(filePath);
                    progressVisibility = View.GONE;
                    downloadVisibility = View.INVISIBLE;
                    playIconVisibility = View.VISIBLE;
                    in = true;
                } else if (state == 5) {
                    removeWatcher(filePath);
                    progressVisibility = View.GONE;
                    downloadVisibility = View.VISIBLE;
                    errorVisibility = View.VISIBLE;
                    playIconVisibility = View.GONE;
                    in = false;
                } else if (state == 3 || state == 7 || state == 6) {
                    removeWatcher(filePath);
                    progressVisibility = View.GONE;
                    downloadVisibility = View.VISIBLE;
                    errorVisibility = View.GONE;
                    playIconVisibility = View.GONE;
                    in = true;
                } else {
                    if (state == 0) {
                        removeWatcher(filePath);
                        progressVisibility = View.GONE;
                    } else {
                        bindProgressWatcher(holder, filePath);
                        progressVisibility = View.VISIBLE;
                    }
                    downloadVisibility = View.INVISIBLE;
                    playIconVisibility = View.VISIBLE;
                    in = false;
                }

                holder.progressContainer.setVisibility(progressVisibility);
                holder.errorView.setVisibility(errorVisibility);
                holder.downloadButton.setVisibility(downloadVisibility);
                holder.playIcon.setVisibility(playIconVisibility);
                holder.progressBar.setProgress(progress);

                // A record time above zero shows as a clock duration; zero or less shows the
                // formatted file size instead, for example the formatted size of 2048 when the
                // record time is 0.
                if(file.getFileRecordTime() <= 0L)
                    holder.durationText.setText(CloudDiskAdapter.formatFileSize("" + file.getFileSize()));
                else
                    holder.durationText.setText(TimeUtils.formatClockDuration(file.getFileRecordTime()));

                holder.forwardButton.setVisibility(in && file.isFileComplete() ? View.VISIBLE : View.GONE);
                // ChatActivity decides whether this file is the one selected for playback. That
                // row shows the pause drawable and all others show play, so every rebind refreshes
                // the icon.
                if (isPlayingFile(file.getFilePath(), messages.getNumber())) {
                    holder.playIcon.setImageResource(R.drawable.tc_ic_pause_out);
                } else {
                    holder.playIcon.setImageResource(R.drawable.tc_ic_play_out);
                }
            } else {
                in = false;
            }
        }
        else {
            // While sending or after a send error, every playback control is hidden and the
            // duration text is cleared.
            holder.forwardButton.setVisibility(View.GONE);
            holder.progressContainer.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.GONE);
            holder.timeText.setVisibility(View.GONE);
            holder.durationText.setText("");
            if(messages.getSendStatus() == 2) {
                holder.sendingView.setVisibility(View.VISIBLE);
                holder.errorView.setVisibility(View.GONE);
            }
            else if(messages.getSendStatus() == 1) {
                holder.sendingView.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.VISIBLE);
            }
            in = false;
        }

        final boolean receiptIn = in;
        holder.recordRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (messages.getSendStatus() != 2 && messages.getSendStatus() != 1) {
                    if(!receiptIn) {
                        return true;
                    }

                    showQuickActions(messages);
                }
                return true;
            }
        });

        holder.recordRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                if (messages.getSendStatus() != 2 && messages.getSendStatus() != 1 && messages.getFile() != null) {
                    String filePath = formatThumbnailPath(messages.getFile().getFileKey());
                    int fileState = FeatureUtils.getFileStatus(messages.getFile(), filePath);
                    listener.onMediaClick(view, messages, filePath, fileState, 0);
                }
            }
        });

        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onSaveFile(false, roomKey, messages);
            }
        });

        holder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onOpenFile(false, roomKey, messages);
            }
        });

        holder.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchItemClick(messages);
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onShareFile(false, roomKey, messages);
            }
        });

        bindTimeLabel(holder, messages);
        if(!TextUtils.equals(getRoomKey(), messages.getUserKey()) && !TextUtils.isEmpty(messages.getNumber())) {
            queueRead(messages.getThirdPartyId(), messages.getNumber());
        }
        holder.bookmarkIcon.setVisibility(messages.hasMediaPath() ? View.VISIBLE : View.GONE);
    }

    /**
     * Incoming text row (type 2), also used for deleted incoming messages of any type. There is no
     * send status here, and a long press always opens quick actions.
     */
    private void bindTextIn(final TextInHolder holder, final Message2 message) {
        applyTextSize(message, holder, 2);

        holder.textContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showQuickActions(message);
                return true;
            }
        });

        final RosterUser user = findUserInfo(message.getUserKey());
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onProfileClick(user);
            }
        });

        holder.messageText.setDelegate(new AutoLinkTextView.OnLinkLongPressListener() {
            @Override
            public void onLinkLongPress() {
                showQuickActions(message);
            }
        });

        if(message.isHidden()){
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
        } else {
            holder.timeText.setVisibility(View.GONE);
            holder.timeText.setText("");
        }
        if(message.getCountUnreaded() <= 0) {
            holder.numSeen.setVisibility(View.GONE);
        }
        else {
            holder.numSeen.setVisibility(View.VISIBLE);
            holder.numSeen.setText(""+message.getCountUnreaded());
        }
        // Sender name comes from the roster when the user is known, otherwise from getSenderName's
        // fallbacks.
        if(message.showSenderName()) {
            holder.nameContainer.setVisibility(View.VISIBLE);
            String senderName = user != null ? user.getDisplayName(context) : getSenderName(message.getUserKey());
            holder.nameText.setText(senderName);
        } else {
            holder.nameContainer.setVisibility(View.GONE);
        }

        // deleted
        if (message.isDeleted()) {
            // Every view set by the live branch is reset here, since one holder is recycled
            // between deleted and live messages.
            holder.numSeen.setVisibility(View.GONE);
            holder.messageText.setTypeface(null, Typeface.ITALIC);
            holder.messageText.setText(R.string.dlg_msg_cancelled_message);
            holder.viewAllContainer.setVisibility(View.GONE);
            holder.bookmarkIcon.setVisibility(View.GONE);
        } else {
            holder.messageText.setTypeface(null, Typeface.NORMAL);
            holder.messageText.setText(message.getBodyPreview());
            holder.viewAllContainer.setVisibility(message.isBodyTruncated() ? View.VISIBLE : View.GONE);
            holder.viewAllContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onUserTap(message.getBody());
                }
            });
            holder.bookmarkIcon.setVisibility(message.hasMediaPath() ? View.VISIBLE : View.GONE);
            markReadIfNeeded(message);
        }

        bindTimeLabel(holder, message);
        bindAvatar(holder, message);

        if(!TextUtils.equals(getRoomKey(), message.getUserKey())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }
    }

    /**
     * Incoming sticker row (type 18). It follows the same sticker and bubble rules as bindEmojiOut
     * and adds a sender name row and an avatar.
     */
    private void bindEmojiIn(final EmojiInHolder holder, final Message2 message) {
        applyTextSize(message, holder, 18);
        holder.thumbnailContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showQuickActions(message);
                return true;
            }
        });
        holder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showQuickActions(message);
                return true;
            }
        });

        final RosterUser user = findUserInfo(message.getUserKey());
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onProfileClick(user);
            }
        });

        holder.emojiText.setDelegate(new AutoLinkTextView.OnLinkLongPressListener() {
            @Override
            public void onLinkLongPress() {
                showQuickActions(message);
            }
        });

        EmoticonItem emoticon = EmojiInitializer.getInstance(context).getEmoji(message.getEmoticon());
        boolean emojiVisible = false;
        if(emoticon != null) {
            holder.thumbnailContainer.setVisibility(View.VISIBLE);
            requestManager.load(Uri.parse(emoticon.getEmojiFilePath())).apply(stickerOptions).into(holder.emojiImage);
            emojiVisible = true;
        } else {
            holder.thumbnailContainer.setVisibility(View.GONE);
        }

        if(TextUtils.isEmpty(message.getBodyPreview())) {
            if(emojiVisible) {
                holder.messageContainer.setVisibility(View.GONE);
            } else {
                holder.messageContainer.setVisibility(View.VISIBLE);
                holder.emojiText.setText(R.string.emoticon_text);
            }
        } else {
            holder.messageContainer.setVisibility(View.VISIBLE);
            holder.emojiText.setText(message.getBodyPreview());
        }
        if(message.isHidden()){
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
        } else {
            holder.timeText.setVisibility(View.GONE);
            holder.timeText.setText("");
        }
        if(message.getCountUnreaded() <= 0) {
            holder.numSeen.setVisibility(View.GONE);
        }
        else {
            holder.numSeen.setVisibility(View.VISIBLE);
            holder.numSeen.setText(""+message.getCountUnreaded());
        }

        if(message.showSenderName()) {
            holder.nameContainer.setVisibility(View.VISIBLE);
            String senderName = user != null ? user.getDisplayName(context) : getSenderName(message.getUserKey());
            holder.nameText.setText(senderName);
        } else {
            holder.nameContainer.setVisibility(View.GONE);
        }

        bindTimeLabel(holder, message);
        bindAvatar(holder, message);
        if(!TextUtils.equals(getRoomKey(), message.getUserKey())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }
        markReadIfNeeded(message);
    }

    /**
     * Incoming link preview row (type 6). It mirrors bindLinkOut without send status and adds a
     * sender name row and an avatar.
     */
    private void bindLinkIn(final LinkInHolder holder, final Message2 message) {
        applyTextSize(message, holder, 6);
        final RosterUser user = findUserInfo(message.getUserKey());
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onProfileClick(user);
            }
        });
        holder.linkUrlContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showQuickActions(message);
                return true;
            }
        });
        holder.linkUrlContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                AppUtil.openLink((Activity) context, message.getFilePath());
            }
        });
        holder.linkText.setDelegate(new AutoLinkTextView.OnLinkLongPressListener() {
            @Override
            public void onLinkLongPress() {
                showQuickActions(message);
            }
        });
        holder.linkText.setText(message.getBodyPreview());
        holder.linkTitle.setText(message.getFormat());

        setThumbnailWithFlag(null, holder.rootLayout, holder.linkImage, message, message.getPreviewUrl(), false);
        requestManager.load(message.getPreviewUrl()).apply(avatarOptions).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                setThumbnail(null, holder.rootLayout, holder.linkImage, message, aspectRatio);
                onImageLoaded(dataSource);
                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        }).into(holder.linkImage);

        if(message.isHidden()){
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
        } else {
            holder.timeText.setVisibility(View.GONE);
            holder.timeText.setText("");
        }
        if(message.getCountUnreaded() <= 0) {
            holder.numSeen.setVisibility(View.GONE);
            holder.numSeen.setText("");
        }
        else {
            holder.numSeen.setVisibility(View.VISIBLE);
            holder.numSeen.setText(""+message.getCountUnreaded());
        }
        if(message.showSenderName()) {
            holder.nameContainer.setVisibility(View.VISIBLE);
            String senderName = user != null ? user.getDisplayName(context) : getSenderName(message.getUserKey());
            holder.nameText.setText(senderName);
        } else {
            holder.nameContainer.setVisibility(View.GONE);
        }
        bindTimeLabel(holder, message);
        bindAvatar(holder, message);
        if(!TextUtils.equals(getRoomKey(), message.getUserKey())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }
        holder.bookmarkIcon.setVisibility(message.hasMediaPath() ? View.VISIBLE : View.GONE);
    }

    /**
     * Incoming photo row. Long press is consumed, so no click fires after the quick-action
     * dialog.
     */
    private void bindPhotoIn(final PhotoInHolder holder, final Message2 message) {
        // Status table for this binder: 2, 8 and 0 allow forwarding and set autoOpen; 3, 5, 6 and
        // 7 show the error view and allow forwarding; any other status watches the download and
        // blocks forwarding.
        applyTextSize(message, holder, 9);
        holder.thumbnailContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showQuickActions(message);
                return true;
            }
        });

        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onSaveFile(true, roomKey, message);
            }
        });

        holder.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchItemClick(message);
            }
        });

        // open
        holder.thumbnailContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                if (message.getFile() == null) return;
                String filePath = formatThumbnailPath(message.getFile().getFileKey());
                int fileState = FeatureUtils.getFileStatus(message.getFile(), filePath);
                listener.onMediaClick(view, message, filePath, fileState, 1);
            }
        });

        if(message.isHidden()){
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
        } else {
            holder.timeText.setVisibility(View.GONE);
            holder.timeText.setText("");
        }

        final RosterUser user = findUserInfo(message.getUserKey());
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onProfileClick(user);
            }
        });

        if (message.showSenderName()) {
            holder.nameContainer.setVisibility(View.VISIBLE);
            String senderName = user != null ? user.getDisplayName(context) : getSenderName(message.getUserKey());
            holder.nameText.setText(senderName);
        } else {
            holder.nameContainer.setVisibility(View.GONE);
        }

        MessageDetail file = message.getFile();
        // Declared outside the file check, so for a message without a file the prefetcher call at
        // the end sees placeholder false and calls scheduleUpdate.
        boolean placeholder = false;
        boolean smallThumb = false;
        if (file != null) {
            File thumbObject = file.findThumbnail(context, roomKey, message.getNumber());
            int placeholderRes;

            if (thumbObject == null) {
                String ext = FileUtils.getFileExtension(file.getFileName());
                placeholderRes = FileIconResolver.getIconForExtension(ext);
                placeholder = true;
            } else {
                placeholderRes = R.drawable.tc_ic_default;
            }

            String filePath = formatThumbnailPath(file.getFileKey());
            if (TextUtils.isEmpty(filePath))
                filePath = formatThumbnailPath(Message2.joinKey(roomKey, message.getNumber()));
            int progress = FeatureUtils.getDownloadPercent(file, filePath);
            int state = FeatureUtils.getFileStatus(file, filePath);
            int progressVisibility;
            int failedVisibility;
            boolean downloadable;
            boolean autoOpen;
            if (state == 2 || state == 8) {
                removeWatcher(filePath);
                progressVisibility = View.GONE;
                failedVisibility = View.INVISIBLE;
                downloadable = true;
                autoOpen = true;
            } else if (state == 3 || state == 5 || state == 7 || state == 6) {
                removeWatcher(filePath);
                progressVisibility = View.GONE;
                failedVisibility = View.VISIBLE;
                downloadable = true;
                autoOpen = false;
            } else if (state != 0) {
                bindProgressWatcher(holder, filePath);
                progressVisibility = View.VISIBLE;
                failedVisibility = View.INVISIBLE;
                downloadable = false;
                autoOpen = false;
            } else {
                removeWatcher(filePath);
                progressVisibility = View.GONE;
                failedVisibility = View.INVISIBLE;
                downloadable = true;
                autoOpen = true;
            }

            holder.progressContainer.setVisibility(progressVisibility);
            holder.errorView.setVisibility(failedVisibility);
            holder.progressBar.setProgress(progress);
            boolean playable = downloadable && file.isFileComplete();
            holder.forwardButton.setVisibility(playable ? View.VISIBLE : View.GONE);
            // True when the error view shows or the file has no key. It gates the server thumbnail
            // and, for incomplete files, becomes smallThumb for the prefetcher.
            boolean loadRemote = failedVisibility == View.VISIBLE || TextUtils.isEmpty(file.getFileKey());
            if (playable) {
                setThumbnailWithFlag(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, file.getFilePath(), false);
                requestManager.load(file.getFilePath()).apply(photoOptions).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                        setThumbnail(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, aspectRatio);
                        onImageLoaded(dataSource);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(holder.photo);
            } else if (file.isFileComplete()) {
                setThumbnailWithFlag(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, file.getFilePath(), false);
                requestManager.load(file.getFilePath()).apply(photoOptions).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                        setThumbnail(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, aspectRatio);
                        onImageLoaded(dataSource);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(holder.photo);
            } else {
                // Uses display mode 1. A small incomplete file at status 0, 2 or 8 triggers
                // onDownloadClick.
                bindThumbnailOverlay(message, autoOpen, filePath, state, 1);
                if(httpThumbnailOne) {
                    if(loadRemote) {
                        roomThumbLoader.loadRoomThumb(context, requestManager, photoOptions, roomKey, message, holder.photo, holder.contentLayout, holder.thumbnailContainer);
                    }
                } else if (placeholder) {
                    setThumbnailWithFlag(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, file.getFilePath(), true);
                    requestManager.load(Integer.valueOf(placeholderRes)).apply(loadingOptions).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                            setThumbnail(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, aspectRatio);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    }).into(holder.photo);
                } else {
                    setThumbnailWithFlag(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, thumbObject.getPath(), false);
                    requestManager.load(thumbObject).apply(photoOptions).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                            setThumbnail(holder.thumbnailContainer, holder.contentLayout, holder.photo, message, aspectRatio);
                            onImageLoaded(dataSource);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    }).into(holder.photo);
                }
                // Only the incomplete-file branch sets smallThumb, so complete photos never take
                // the prefetcher's update path.
                smallThumb = loadRemote;
            }
        }

        bindTimeLabel(holder, message);
        bindAvatar(holder, message);
        if(!TextUtils.equals(getRoomKey(), message.getUserKey()) && !TextUtils.isEmpty(message.getNumber())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }

        if (placeholder) {
            if(smallThumb) {
                thumbnailPrefetcher.update(roomKey, message);
            }
        } else {
            thumbnailPrefetcher.scheduleUpdate(roomKey, message);
        }

        holder.bookmarkIcon.setVisibility(message.hasMediaPath() ? View.VISIBLE : View.GONE);
    }

    /**
     * Incoming video row (type 10). It mirrors bindVideoOut without send status, and a tap on a
     * row that is not forwardable uses display mode 1.
     */
    private void bindVideoIn(final VideoInHolder holder, final Message2 message, int position) {
        applyTextSize(message, holder, 9);

        // Unlike the outgoing row, which does this only for forwardable files, a long press here
        // always stops inline playback and clears the selection before opening quick actions.
        holder.videoContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(videoPlayerManager != null) {
                    videoPlayerManager.stopAnyPlayback();
                    selectedPosition = -1;
                }
                showQuickActions(message);
                // Returns true, so the click listener does not run after the dialog opens.
                return true;
            }
        });

        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onSaveFile(true, roomKey, message);
            }
        });

        holder.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchItemClick(message);
            }
        });

        if(message.isHidden()){
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
        } else {
            holder.timeText.setVisibility(View.GONE);
            holder.timeText.setText("");
        }
        final RosterUser user = findUserInfo(message.getUserKey());
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onProfileClick(user);
            }
        });

        if (message.showSenderName()) {
            holder.nameContainer.setVisibility(View.VISIBLE);
            String senderName = user != null ? user.getDisplayName(context) : getSenderName(message.getUserKey());
            holder.nameText.setText(senderName);
        } else {
            holder.nameContainer.setVisibility(View.GONE);
        }

        final MessageDetail file = message.getFile();
        int placeholderRes = R.drawable.tc_ic_default;
        boolean placeholder = false;
        if (file != null) {
            File obj = file.findThumbnail(context, roomKey, message.getNumber());
            if (obj == null) {
                String ext = FileUtils.getFileExtension(file.getFileName());
                placeholderRes = FileIconResolver.getIconForExtension(ext);
                placeholder = true;
            }

            String filePath = formatThumbnailPath(file.getFileKey());
            if (TextUtils.isEmpty(filePath)) {
                filePath = formatThumbnailPath(Message2.joinKey(roomKey, message.getNumber()));
            }

            int errorVisibility = View.INVISIBLE;
            final int progress = FeatureUtils.getDownloadPercent(file, filePath);
            final int state = FeatureUtils.getFileStatus(file, filePath);

            int progressVisibility;
            boolean downloadable;
            int playVisibility;
            // 2, 8 and 0 allow forwarding with the play icon; 3, 5, 6 and 7 show the error and
            // hide play; any other status watches the download and blocks forwarding.
            if (state == 2 || state == 8) {
                removeWatcher(filePath);
                progressVisibility = View.GONE;
                downloadable = true;
                playVisibility = View.VISIBLE;
            } else if (state == 3 || state == 5 || state == 7 || state == 6) {
                removeWatcher(filePath);
                progressVisibility = View.GONE;
                errorVisibility = View.VISIBLE;
                downloadable = true;
                playVisibility = View.GONE;
            } else {
                if (state != 0) {
                    bindProgressWatcher(holder, filePath);
                    progressVisibility = View.VISIBLE;
                    downloadable = false;
                } else {
                    removeWatcher(filePath);
                    progressVisibility = View.GONE;
                    downloadable = true;
                }
                playVisibility = View.VISIBLE;
            }

            holder.progressContainer.setVisibility(progressVisibility);
            holder.errorView.setVisibility(errorVisibility);
            holder.progressBar.setProgress(progress);
            final boolean fDownloadable = downloadable && file.isFileComplete();
            holder.forwardButton.setVisibility(fDownloadable ? View.VISIBLE : View.GONE);

            if (fDownloadable) {
                holder.durationText.setText(TimeUtils.formatClockDuration(FileTypeUtil.getVideoDurationSeconds(file.getFilePath())));
                requestManager.asBitmap().load(file.getFilePath()).apply(videoOptions).into(holder.thumbnailImage);
                boolean showPlayIcon = position != selectedPosition && playVisibility == View.VISIBLE;
                holder.playIcon.setVisibility(showPlayIcon ? View.VISIBLE : View.GONE);
                holder.infoContainer.setVisibility(View.VISIBLE);
            } else if (file.isFileComplete()) {
                holder.durationText.setText(TimeUtils.formatClockDuration(FileTypeUtil.getVideoDurationSeconds(file.getFilePath())));
                requestManager.asBitmap().load(file.getFilePath()).apply(videoOptions).into(holder.thumbnailImage);
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.infoContainer.setVisibility(View.VISIBLE);
            } else {
                holder.durationText.setText(CloudDiskAdapter.formatFileSize("" + file.getFileSize()));
                if(httpThumbnailOne) {
                    roomThumbLoader.loadRoomThumb(context, requestManager, videoOptions, roomKey, message, holder.thumbnailImage, null, null);
                } else if(placeholder) {
                    requestManager.load(Integer.valueOf(placeholderRes)).apply(loadingOptions).into(holder.thumbnailImage);
                } else {
                    // placeholder is false here, so obj is the cached thumbnail file.
                    requestManager.asBitmap().load(obj).apply(videoOptions).into(holder.thumbnailImage);
                }
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.infoContainer.setVisibility(View.VISIBLE);
            }

            holder.videoView.addMediaPlayerListener(new com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper.MainThreadMediaPlayerListener() {
                @Override
                public void onVideoPreparedMainThread() {
                    holder.playIcon.setVisibility(View.GONE);
                }

                @Override
                public void onVideoCompletionMainThread() {
                    holder.playIcon.setVisibility(View.VISIBLE);
                    if(selectedPosition == holder.getAdapterPosition()) {
                        selectedPosition = -1;
                    }
                }

                @Override
                public void onVideoStoppedMainThread() {
                    holder.playIcon.setVisibility(View.VISIBLE);
                    if(selectedPosition == holder.getAdapterPosition()) {
                        selectedPosition = -1;
                    }
                }
            });

            // Same tap rules as bindVideoOut, except that onMediaClick gets display mode 1 and
            // there is no send-status check.
            holder.videoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fDownloadable) {
                        if (holder.getAdapterPosition() == selectedPosition) {
                            if(listener != null) {
                                selectedPosition = -1;
                                videoPlayerManager.stopAnyPlayback();
                                listener.onTextClick(roomKey, message);
                            }
                            return;
                        }
                        selectedPosition = holder.getAdapterPosition();
                        videoPlayerManager.playNewVideo(null, holder.videoView, file.getFilePath());

                        synchronized (lock) {
                            notifyDataSetChanged();
                        }
                        return;
                    }
                    if (listener == null) return;
                    if (message.getFile() != null) {
                        String filePath = formatThumbnailPath(message.getFile().getFileKey());
                        int fileState = FeatureUtils.getFileStatus(message.getFile(), filePath);
                        listener.onMediaClick(view, message, filePath, fileState, 1);
                    }
                }
            });
        }

        bindTimeLabel(holder, message);
        bindAvatar(holder, message);
        if(!TextUtils.equals(getRoomKey(), message.getUserKey()) && !TextUtils.isEmpty(message.getNumber())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }
        holder.bookmarkIcon.setVisibility(message.hasMediaPath() ? View.VISIBLE : View.GONE);

        // Runs even when the message has no file; placeholder is then false, so scheduleUpdate is
        // called.
        if (placeholder) {
            thumbnailPrefetcher.update(roomKey, message);
        } else {
            thumbnailPrefetcher.scheduleUpdate(roomKey, message);
        }
    }

    /**
     * Incoming voice record row (type 12). It mirrors bindRecordOut without send status; a tap
     * opens it through onMediaClick with display mode 1, and the icon uses the incoming play and
     * pause drawables.
     */
    private void bindRecordIn(final RecordInHolder holder, final Message2 message) {
        applyTextSize(message, holder, 12);

        holder.recordRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showQuickActions(message);
                return true;
            }
        });

        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                listener.onSaveFile(true, roomKey, message);
            }
        });

        holder.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchItemClick(message);
            }
        });

        holder.recordRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                if (message.getFile() != null) {
                    String filePath = formatThumbnailPath(message.getFile().getFileKey());
                    int fileState = FeatureUtils.getFileStatus(message.getFile(), filePath);
                    listener.onMediaClick(view, message, filePath, fileState, 1);
                }
            }
        });

        if(message.isHidden()){
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(TimeUtils.formatTime(context, message.getCreateDate()));
        } else {
            holder.timeText.setVisibility(View.GONE);
            holder.timeText.setText("");
        }

        final RosterUser user = findUserInfo(message.getUserKey());
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onProfileClick(user);
            }
        });

        if (message.showSenderName()) {
            holder.nameContainer.setVisibility(View.VISIBLE);
            String senderName = user != null ? user.getDisplayName(context) : getSenderName(message.getUserKey());
            holder.nameText.setText(senderName);
        } else {
            holder.nameContainer.setVisibility(View.GONE);
        }

        MessageDetail file = message.getFile();
        if (file != null) {
            String filePath = formatThumbnailPath(file.getFileKey());
            if (TextUtils.isEmpty(filePath)) {
                filePath = formatThumbnailPath(Message2.joinKey(roomKey, message.getNumber()));
            }
            int errorVisibility = View.INVISIBLE;
            final int progress = FeatureUtils.getDownloadPercent(file, filePath);
            final int state = FeatureUtils.getFileStatus(file, filePath);

            int progressVisibility;
            int playIconVisibility;
            boolean downloadable;
            // Only an active download blocks forwarding; statuses 3, 5, 6 and 7 show the error
            // view and hide the play icon.
            if (state == 2 || state == 8) {
                removeWatcher(filePath);
                progressVisibility = View.GONE;
                playIconVisibility = View.VISIBLE;
                downloadable = true;
            } else if (state == 3 || state == 5 || state == 7 || state == 6) {
                removeWatcher(filePath);
                progressVisibility = View.GONE;
                errorVisibility = View.VISIBLE;
                playIconVisibility = View.GONE;
                downloadable = true;
            } else if (state != 0) {
                bindProgressWatcher(holder, filePath);
                progressVisibility = View.VISIBLE;
                playIconVisibility = View.VISIBLE;
                downloadable = false;
            } else {
                removeWatcher(filePath);
                progressVisibility = View.GONE;
                playIconVisibility = View.VISIBLE;
                downloadable = true;
            }

            holder.progressContainer.setVisibility(progressVisibility);
            holder.errorView.setVisibility(errorVisibility);
            holder.progressBar.setProgress(progress);
            holder.playIcon.setVisibility(playIconVisibility);

            if(file.getFileRecordTime() <= 0L)
                holder.durationText.setText(CloudDiskAdapter.formatFileSize("" + file.getFileSize()));
            else
                holder.durationText.setText(TimeUtils.formatClockDuration(file.getFileRecordTime()));

            holder.forwardButton.setVisibility(downloadable && file.isFileComplete() ? View.VISIBLE : View.GONE);
            if (isPlayingFile(file.getFilePath(), message.getNumber())) {
                holder.playIcon.setImageResource(R.drawable.tc_ic_pause_in);
            } else {
                holder.playIcon.setImageResource(R.drawable.tc_ic_play_in);
            }
        }

        bindTimeLabel(holder, message);
        bindAvatar(holder, message);
        if(!TextUtils.equals(getRoomKey(), message.getUserKey()) && !TextUtils.isEmpty(message.getNumber())) {
            queueRead(message.getThirdPartyId(), message.getNumber());
        }
        holder.bookmarkIcon.setVisibility(message.hasMediaPath() ? View.VISIBLE : View.GONE);
    }

    /**
     * Outgoing board post (type 20): title from the body preview, the full date and time, and a
     * tap that rebuilds a BoardInfo for onBoardClick.
     */
    private void bindBoardOut(final BoardOutHolder holder, final Message2 message) {
        applyTextSize(message, holder, 20);
        // Board kind "1" (kept in the message style) marks a notice.
        boolean isNotice = !TextUtils.isEmpty(message.getStyle()) && "1".equals(message.getStyle());
        holder.noticeIcon.setVisibility(isNotice ? View.VISIBLE : View.GONE);
        holder.titleText.setText(message.getBodyPreview());
        holder.timeText.setText(TimeUtils.formatDateTime(context, message.getCreateDate()));

        holder.boardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    BoardInfo item = new BoardInfo();
                    item.setUserKey(message.getUserKey());
                    // Registration time is passed as whole seconds in a string; for example, a
                    // create date of 90500 ms becomes "90".
                    item.setRegTime(""+message.getCreateDate()/1000L);
                    item.setItemKey(message.getClientId());
                    item.setBodyContent(message.getBody());
                    // cn is parsed from the prefix of the sender's user key by PrefixNumberParser,
                    // after the user key has been set above.
                    item.setCn(PrefixNumberParser.parsePrefix(item.getUserKey()));
                    item.setKind(message.getStyle());
                    listener.onBoardClick(item);
                }

            }
        });

        bindTimeLabel(holder, message);
    }

    /**
     * Incoming board post (type 21): the same BoardInfo tap as bindBoardOut, plus a sender name
     * row and an avatar.
     */
    private void bindBoardIn(final BoardInHolder holder, final Message2 message) {
        applyTextSize(message, holder, 21);
        final RosterUser user = findUserInfo(message.getUserKey());

        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onProfileClick(user);
            }
        });

        if(message.showSenderName()) {
            holder.nameContainer.setVisibility(View.VISIBLE);
            String senderName = user != null ? user.getDisplayName(context) : getSenderName(message.getUserKey());
            holder.nameText.setText(senderName);
        } else {
            holder.nameContainer.setVisibility(View.GONE);
        }

        boolean isNotice = !TextUtils.isEmpty(message.getStyle()) && "1".equals(message.getStyle());
        holder.noticeIcon.setVisibility(isNotice ? View.VISIBLE : View.GONE);
        holder.titleText.setText(message.getBodyPreview());
        holder.timeText.setText(TimeUtils.formatDateTime(context, message.getCreateDate()));

        holder.boardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    BoardInfo item = new BoardInfo();
                    item.setUserKey(message.getUserKey());
                    item.setRegTime(""+message.getCreateDate()/1000L);
                    item.setItemKey(message.getClientId());
                    item.setBodyContent(message.getBody());
                    item.setCn(PrefixNumberParser.parsePrefix(item.getUserKey()));
                    item.setKind(message.getStyle());
                    listener.onBoardClick(item);
                }

            }
        });

        bindTimeLabel(holder, message);
        bindAvatar(holder, message);
    }

    /**
     * Join or leave notice (type 4). Message type 5 uses msg_user_out with the user's name. Any
     * other type uses an invite string: msg_user_invite_1 after the inviter's name when the
     * bookmark key resolves to a known contact, or msg_user_invite alone when it does not. The
     * user's name comes from the roster or getSenderName.
     */
    private void bindStatusConversation(StatusHolder holder, final Message2 message) {
        applyTextSize(message, holder, 4);
        final RosterUser user = findUserInfo(message.getUserKey());
        // The bookmark key is looked up as the inviting user.
        final RosterUser inviter = findUserInfo(message.getBookmarkKey());
        holder.statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onProfileClick(user);
            }
        });

        String statusTxt = "";
        if (user != null) {
            statusTxt = message.getType() == 5 ?
                    String.format(Locale.ENGLISH, context.getString(R.string.msg_user_out), user.getDisplayName(context)) :
                    inviter != null ? inviter.getDisplayName(context) + " " + String.format(Locale.ENGLISH, context.getString(R.string.msg_user_invite_1), user.getDisplayName(context)) :
                            String.format(Locale.ENGLISH, context.getString(R.string.msg_user_invite), user.getDisplayName(context));
        } else {
            statusTxt = message.getType() == 5 ?
                    String.format(Locale.ENGLISH, context.getString(R.string.msg_user_out), getSenderName(message.getUserKey())) :
                    inviter != null ? inviter.getDisplayName(context) + " " + String.format(Locale.ENGLISH, context.getString(R.string.msg_user_invite_1), getSenderName(message.getUserKey())) :
                            String.format(Locale.ENGLISH, context.getString(R.string.msg_user_invite), getSenderName(message.getUserKey()));
        }
        holder.statusText.setText(statusTxt);
        bindTimeLabel(holder, message);
    }

    /**
     * Row header: isReaded shows the create date through showDate, otherwise isEncrypted shows it
     * through showTime, otherwise the header is hidden. Both visible forms format the date with
     * formatDateTime.
     */
    private void bindTimeLabel(BaseChatHolder holder, final Message2 message) {
        if(message.isReaded()) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.showDate(TimeUtils.formatDateTime(context, message.getCreateDate()));
        } else if(message.isEncrypted()) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.showTime(TimeUtils.formatDateTime(context, message.getCreateDate()));
        } else {
            holder.header.setVisibility(View.GONE);
        }
    }

    // Applies the theme's text sizes to the message text of the given view type
    private void applyTextSize(final Message2 message, BaseChatHolder holder, int viewType) {
        // Without a theme, the layout's text sizes are left as they are.
        if(themeItemValue == null) return;

        // Row types with no branch here (media, call, status and board rows) change nothing, so
        // only text, file-name, link and sticker text follow the theme.
        if(viewType == 0){
            // A body made only of emoticons gets the emoji-alone size; a body mixing emoji and
            // words gets the main text size.
            if (EmoticonUnicodeManager.getInstance(context).isEmoticonAlone(message.getBodyPreview())) {
                ((TextOutHolder) holder).messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, themeItemValue.getEmojiAloneTextSize());
            } else {
                ((TextOutHolder) holder).messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, themeItemValue.getMainTextSize());
            }

        } else if(viewType == 2) {
            if (EmoticonUnicodeManager.getInstance(context).isEmoticonAlone(message.getBodyPreview())) {
                ((TextInHolder) holder).messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, themeItemValue.getEmojiAloneTextSize());
            } else {
                ((TextInHolder) holder).messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, themeItemValue.getMainTextSize());
            }

        } else if(viewType == 3) {
            ((FileInHolder) holder).fileName.setTextSize(TypedValue.COMPLEX_UNIT_PX, themeItemValue.getMainTextSize());

        } else if(viewType == 1) {
            ((FileOutHolder) holder).fileName.setTextSize(TypedValue.COMPLEX_UNIT_PX, themeItemValue.getMainTextSize());

        } else  if(viewType == 5) {
            ((LinkOutHolder) holder).linkText.setTextSize(TypedValue.COMPLEX_UNIT_PX, themeItemValue.getMainTextSize());

        } else if(viewType == 6) {
            ((LinkInHolder) holder).linkText.setTextSize(TypedValue.COMPLEX_UNIT_PX, themeItemValue.getMainTextSize());

        } else if(viewType == 17) {
            ((EmojiOutHolder) holder).emojiText.setTextSize(TypedValue.COMPLEX_UNIT_PX, themeItemValue.getMainTextSize());

        } else if(viewType == 18) {
            ((EmojiInHolder) holder).emojiText.setTextSize(TypedValue.COMPLEX_UNIT_PX, themeItemValue.getMainTextSize());
        }
    }

    /**
     * Starts inline playback for the given message, despite the name. It does nothing when the
     * message is not in the list, is already selected, or the listener is missing or reports the
     * position as not playable. Otherwise it records the index, asks the listener for that row's
     * holder, plays the message's file in it if it is a video holder, and rebinds every row under
     * lock.
     */
    public void setMessagesList(Message2 message) {
        if(items != null) {
            synchronized (lock) {
                int index = items.indexOf(message);
                if(index < 0) return;
                if (index == selectedPosition) {
                    return;
                }

                if(listener == null || !listener.isPlayable(index)) {
                    return;
                }

                selectedPosition = index;
                // When the returned holder is not a video holder, null included, no playback
                // starts, but the selection still moves to this index.
                RecyclerView.ViewHolder holder = listener.getViewHolder(selectedPosition);
                if(holder instanceof VideoInHolder || holder instanceof VideoOutHolder) {
                    if(holder instanceof VideoInHolder) {
                        VideoInHolder h = (VideoInHolder)holder;
                        videoPlayerManager.playNewVideo(null, h.videoView, message.getFile().getFilePath());
                    } else {
                        VideoOutHolder h = (VideoOutHolder)holder;
                        videoPlayerManager.playNewVideo(null, h.videoView, message.getFile().getFilePath());
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops playback and clears the selection only when index is the selected row; any other index
     * is ignored.
     */
    public void clearHighlight(int index){
        if(index == selectedPosition) {
            if(videoPlayerManager != null) {
                videoPlayerManager.stopAnyPlayback();
            }
            selectedPosition = -1;
        }
    }

    /**
     * Unconditional form of clearHighlight: stops any playback and clears the selection.
     */
    public void clearSelection(){
        if(videoPlayerManager != null) {
            videoPlayerManager.stopAnyPlayback();
        }
        selectedPosition = -1;
    }

    public boolean isThemeMissing(){
        return themeItemValue == null;
    }

    /**
     * Reads roomKey, so it has an effect only after setItems. It loads the room's theme values
     * that applyTextSize uses.
     */
    public void loadTheme(){
        if(!TextUtils.isEmpty(roomKey)) {
            themeItemValue = ChatThemeManager.getInstance().getChatThemeItemValue(context, roomKey);
            Drawable drawable = ChatThemeManager.getInstance().getWallpaperBackgroundDrawable(context, themeItemValue, 10, 10);
            int color = ContextCompat.getColor(context, R.color.theme_color_special);
            if(drawable != null && drawable instanceof ColorDrawable) {
                ColorDrawable bgColor = (ColorDrawable) drawable;
                color = bgColor.getColor();
            }
        }
    }

    /**
     * When the message is not marked read yet, asks UrlPreviewHelper to fetch a preview for it in
     * this room; messages already marked are skipped.
     */
    private void markReadIfNeeded(final Message2 message) {
        if (!message.isMarkedRead()) {
            UrlPreviewHelper.getInstance().requestPreview(context, roomKey, message);
        }
    }

    /**
     * Stops and resets the player, cancels the prefetcher, drops a pending progressRunnable and
     * quits the progress thread; watchers are handled by releaseWatchers. On API 18 and later
     * quitSafely still lets messages already due run, while quit discards everything queued.
     */
    public void destroy() {
        if (videoPlayerManager != null) {
            videoPlayerManager.stopAnyPlayback();
            videoPlayerManager.resetMediaPlayer();
        }
        if (thumbnailPrefetcher != null) {
            thumbnailPrefetcher.cancel();
        }
        if (progressThread != null) {
            if (progressRunnable != null) {
                progressHandler.removeCallbacks(progressRunnable);
            }
            if (Build.VERSION.SDK_INT >= 18) {
                progressThread.quitSafely();
            } else {
                progressThread.quit();
            }
        }
    }

    private void showQuickActions(final Message2 message) {
        // Deleted messages never get quick actions.
        if (message.isDeleted()) return;
        // The cast throws unless the context is a ChatActivity; the null check covers only a null
        // context.
        FragmentActivity activity = (ChatActivity) context;
        if (activity != null) {
            RosterUser user = findUserInfo(message.getUserKey());
            String senderName = user != null ? user.getDisplayName(context) : getSenderName(message.getUserKey());
            // The dialog receives the message with its sender name, whether it has a media path,
            // and whether it is of a sendable type, and is shown through the activity's fragment
            // manager.
            QuickActionDialog.newInstance(new RoomInfo(message, senderName), message.hasMediaPath(), message.isSendableType()).show(activity.getSupportFragmentManager());
        }
    }

    /**
     * Resolves a file key to its local download path through FileStorage. Binders use the result
     * both as the status key and as the watcher key.
     */
    private String formatThumbnailPath(String fileName) {
        return FileStorage.resolveDownloadFile(context, fileName);
    }

    /**
     * Despite the parameter names, out carries the binder's autoOpen flag and fileKey the resolved
     * path. A download is requested only with a listener, autoOpen true and a file for which
     * isFileSmallEnough holds.
     */
    private void bindThumbnailOverlay(Message2 message, boolean out, String fileKey, int state, int type) {
        if(listener != null && out && message.isFileSmallEnough()) {
            listener.onDownloadClick(message, fileKey, state, type);
        }
    }

    /**
     * Only LOCAL and REMOTE loads notify. Results served from Glide's memory or disk caches do
     * not, so scrolling back over cached images does not fire onImageReady.
     */
    private void onImageLoaded(DataSource dataSource) {
        if(listener != null && (dataSource == DataSource.LOCAL || dataSource == DataSource.REMOTE)) {
            listener.onImageReady();
        }
    }

    /**
     * Both helpers pass the adapter's single constraintSet, reused for every row; they run from
     * binding and from Glide's onResourceReady, both on the main thread.
     */
    private void setThumbnail(ViewGroup container, ConstraintLayout layout, ImageView imageView, final Message2 message, String image) {
        GlobalMessenger.applyPhotoRatioIfChanged(container, layout, constraintSet, imageView, message, image);
    }

    /**
     * widthCenter is true only for placeholder icons.
     */
    private void setThumbnailWithFlag(ViewGroup container, ConstraintLayout layout, ImageView imageView, final Message2 message, String image, boolean widthCenter) {
        GlobalMessenger.applyPhotoRatio(container, layout, constraintSet, imageView, message, image, widthCenter);
    }

    /**
     * Field initialisers run before the constructor body, so this exists before any bind uses it.
     */
    private ConstraintSet constraintSet = new ConstraintSet();

    /**
     * Holds the adapter through a WeakReference; once the adapter is collected, new loads are
     * skipped and pending callbacks do nothing.
     */
    private static class RoomThumbLoader {
        private String host;
        private String userKey;
        private WeakReference<ChatMessageAdapter> owner;

        public RoomThumbLoader(ChatMessageAdapter view) {
            // An unknown server or account leaves an empty string here, which turns off every
            // later loadRoomThumb call.
            ServerAddress address = SessionUtil.getServerInfo(view.context);
            this.host = address != null ? address.getHost(): "";

            Account account = AccountStore.getCurrentAccount(view.context);
            this.userKey = account != null ? account.getUserKey(): "";
            this.owner = new WeakReference<>(view);
        }

        void loadRoomThumb(final Context context, final RequestManager requestManager, final ImageOptions options, final String roomKey,
                           final Message2 message, final ImageView imageView, final ConstraintLayout layout, final ViewGroup container) {
            // Host, account key, room key and message number must all be non-empty, or no request
            // is made.
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(userKey)
                    && !TextUtils.isEmpty(roomKey) && !TextUtils.isEmpty(message.getNumber())) {
                ChatMessageAdapter view = owner.get();
                if(view == null) return;
                // Video callers pass a null layout, so for them there is no frame sizing before
                // the load and no ratio update or onImageLoaded after it.
                if(layout != null) {
                    view.setThumbnailWithFlag(container, layout, imageView, message, "", false);
                }
                // The query carries the create date as timestamp, the message number and the room
                // key, over https; the same values, the account key and the value from
                // SessionUtil.getNewAuthKey also go into the request headers.
                String url = String.format(Locale.ENGLISH, "%s%s/winapp/jdoe/messenger_thumb_one.php?timestamp=%s&number=%s&roomkey=%s", "https://", host, ""+message.getCreateDate(), message.getNumber(), roomKey);
                // GlideUrl's default cache key is the URL string alone, so the headers do not
                // affect caching and a repeated request for the same message can be answered from
                // cache.
                GlideUrl glideUrl = new GlideUrl(url, HttpHeaders.fileInfoHeaders(SessionUtil.getNewAuthKey(context), userKey, ""+message.getCreateDate(), message.getNumber(), roomKey));
                requestManager.load(glideUrl).apply(options).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if(layout != null) {
                            ChatMessageAdapter view = owner.get();
                            if(view != null) {
                                String aspectRatio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                                view.setThumbnail(container, layout, imageView, message, aspectRatio);
                                view.onImageLoaded(dataSource);
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(imageView);
            }
        }

    }

    /**
     * Does nothing when the sender name is hidden. Guest and live user keys get the fixed
     * guest-live drawable. Other keys go to the avatar loader with the roster's photo time and
     * gender when the user is known, or a photo time of -999 and false when not.
     */
    private void bindAvatar(BaseInChatHolder holder, Message2 message) {
        if(!message.showSenderName()) return;
        if(!CodeFlags.containsCodeG(message.getUserKey())
                && !CodeFlags.containsCodeL(message.getUserKey())) {
            RosterUser rosterUser = findUserInfo(message.getUserKey());
            if(rosterUser != null) {
                thumbnailLoader.load(context, requestManager, rosterUser.getUserKey(), rosterUser.getPhotoTime(), rosterUser.isFemale(), holder.avatar, false);
            }
            else {
                thumbnailLoader.load(context, requestManager, message.getUserKey(), -999L, false, holder.avatar, false);
            }
            return;
        }
        requestManager.load(Integer.valueOf(R.drawable.ic_guest_live_photo)).apply(loadingOptions).into(holder.avatar);
    }

    /**
     * Contact lookup through ChatActivity; it may return null, which every caller in this class
     * allows for.
     */
    private RosterUser findUserInfo(String userKey) {
        return ((ChatActivity)context).getContactInfo(userKey);
    }

    /**
     * Asks ChatActivity whether this file and message number is the item selected for playback.
     */
    private boolean isPlayingFile(String filePath, String fileKey) {
        return ((ChatActivity)context).isGroupwareItemSelected(filePath, fileKey);
    }

    /**
     * Creates and starts one watcher per path on first use and reuses it after that. The listener
     * is replaced on every call, so progress callbacks go to the holder bound most recently for
     * that path.
     */
    private void bindProgressWatcher(RecyclerView.ViewHolder holder, String fileKey) {
        DirectoryWatcher watcher = thumbWatchers.get(fileKey);
        if (watcher == null) {
            watcher = new DirectoryWatcher(fileKey);
            thumbWatchers.put(fileKey, watcher);
            watcher.startWatching();
        }
        watcher.setListener(new ThumbnailCallback(this, holder, fileKey));
    }

    /**
     * Stops and forgets every watcher; a later bind that sees an active download creates a new
     * one.
     */
    public void releaseWatchers() {
        for (DirectoryWatcher watcher : thumbWatchers.values()) {
            watcher.setListener(null);
            watcher.stopWatching();
        }
        thumbWatchers.clear();
    }

    /**
     * Called by the binders for every status other than an active download, so a watcher is
     * stopped as soon as a rebind sees its download end.
     */
    private void removeWatcher(String fileKey) {
        DirectoryWatcher watcher = thumbWatchers.get(fileKey);
        if (watcher != null) {
            watcher.setListener(null);
            watcher.stopWatching();
            thumbWatchers.remove(fileKey);
        }
    }

    /**
     * Same looper rule as handler: it posts to the thread that constructed the adapter.
     */
    private Handler delayHandler = new Handler();
    private long lastFlushTime = 0;
    private Runnable flushRunnable = new FlushTask(this);
    /**
     * Created on first use. It records the ids queued since the last flush, and each id is added
     * only once.
     */
    private Vector<Long> pendingReadIds;

    /**
     * Throttles read marking. It does nothing unless the messenger service is running and the
     * message number is non-empty. The id is added once and any pending flush is cancelled; the
     * flush runs inline if more than 1000 ms passed since the previous call, else it is posted
     * 1000 ms later. Worked example: binds at 0, 200 and 400 ms flush at 0 ms, then push the next
     * flush to 1400 ms.
     */
    private void queueRead(long timestamp, String ntu) {
        if (!MessengerCenterService.isServiceRunning(context)) return;
        if (TextUtils.isEmpty(ntu)) return;

        if (pendingReadIds == null) {
            pendingReadIds = new Vector<>();
        }

        if (!pendingReadIds.contains(timestamp)) {
            pendingReadIds.add(timestamp);
        }
        delayHandler.removeCallbacks(flushRunnable);
        long now = System.currentTimeMillis();
        if (now > lastFlushTime + 1000) {
            flushRunnable.run();
        } else {
            delayHandler.postDelayed(flushRunnable, 1000);
        }
        lastFlushTime = now;
    }

    private void bindEmpty(TextOutHolder holder, final Message2 message) {

    }

    /**
     * Runs on delayHandler or inline from queueRead. While the app is visible, it marks every
     * unread message of the room as read in one call, not per queued id. The pending ids are
     * cleared whether or not anything was marked.
     */
    private static class FlushTask implements Runnable {
        private WeakReference<ChatMessageAdapter> ownerRef;
        FlushTask(ChatMessageAdapter owner) {
            this.ownerRef = new WeakReference<>(owner);
        }
        @Override
        public void run() {
            ChatMessageAdapter owner = ownerRef.get();
            if(owner != null) {
                if(((GlobalMessenger)owner.context.getApplicationContext()).isAppVisible()) {
                    ChatDataAccess.getInstance().markAllUnreadAsRead(owner.context, owner.roomKey);
                }
                owner.pendingReadIds.clear();
            }
        }
    }
}
