/*
 * Feeds a RecyclerView with the entries of one whisper conversation, turning each
 * WhisperDetailItem into one of ten row layouts. The layout depends on which side sent the entry
 * (the current user or someone else) and on its content: text, photo, voice, generic file or
 * video. Binding wires each row's taps. A file that is not yet complete on disk is handed to
 * ItemActionListener for download, and a complete file is opened, played as voice through
 * VoicePlayer, or played inline through one shared video player manager. Download callbacks
 * (onDownloadComplete, onMediaReady, onVideoFileReady, onDownloadError) set each item's status and
 * refresh the list on the UI thread. Shared state includes the item list guarded by lock, the
 * position of the inline video row, the tracked voice icon, and a pending item that a later rebind
 * clicks once.
 */
package app.messenger;

import android.text.Html;

import com.volokh.danylo.video_player_manager.manager.VideoPlayerManager;
import com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager;
import com.volokh.danylo.video_player_manager.manager.PlayerItemChangeListener;
import com.volokh.danylo.video_player_manager.meta.MetaData;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.model.whisper_bootstrap.RecordItem;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.screen.groupware.VoicePlayer;
import com.miraria.globalmessenger.ui.screen.groupware.WhisperDetailActivity;
import com.miraria.globalmessenger.ui.screen.groupware.WhisperPreviewListPhotosActivity;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaPreviewImageFileActivity;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaPreviewVideoFileActivity;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaSecretPreviewImageActivity;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaSecretPreviewVideoActivity;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;
import com.garteno.core.widget.endlesslistview.EndlessRecycleView;
import com.garteno.lib.widget.typecellchat.AutoLinkTextView;
import com.garteno.lib.widget.typecellchat.MediaChatViewHolder;
import com.garteno.lib.widget.typecellchat.WpFileChatViewHolder;
import com.garteno.lib.widget.typecellchat.WpFileItemViewHolder;
import com.garteno.lib.widget.typecellchat.UserChatViewHolder;
import com.garteno.lib.widget.typecellchat.UserPhotoViewHolder;
import com.garteno.lib.widget.typecellchat.PhotoViewHolder;
import com.garteno.lib.widget.typecellchat.TextChatViewHolder;
import com.garteno.lib.widget.typecellchat.WpTextChatViewHolder;
import com.garteno.lib.widget.typecellchat.VideoMessageViewHolder;
import com.garteno.lib.widget.typecellchat.VideoMediaViewHolder;
import com.garteno.lib.widget.typecellchat.UserRecordViewHolder;
import com.garteno.lib.widget.typecellchat.RecordViewHolder;
import com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Serves both as the list adapter and as the VoicePlayer's playback listener. The constructor
 * creates the VoicePlayer with this adapter, so audio status events come back to onItemChanged.
 */
public class WhisperChatAdapter extends RecyclerView.Adapter implements VoicePlayer.PlaybackListener {

    /**
     * Receives download start and cancel requests. While it is null, tapping a file that is not on
     * disk does nothing, because the status change and the refresh both sit inside the null check.
     */
    private ItemActionListener actionListener;
    /**
     * Host callbacks for previews, HTML content, user taps, visibility checks and view-holder
     * lookup. The download callbacks return early while it is null, and onVideoFileReady cannot
     * find the row to play in.
     */
    private ChatEventListener eventListener;
    private RequestManager glide;
    private Context context;
    /**
     * Loads sender avatars for incoming rows, always through bindSenderInfo.
     */
    private PhotoLoader avatarLoader;
    /**
     * Loads photo thumbnails for both photo row kinds, through loadPhotoThumb and
     * loadPhotoThumbWithNo.
     */
    private OfficeFileLoader thumbnailLoader;
    /**
     * A single manager shared by every video row. playNewVideo points it at one row's player, and
     * playingPosition records which adapter position that player belongs to.
     */
    private VideoPlayerManager<MetaData> videoPlayerManager;
    /**
     * Applied to the placeholder thumbnail of a video whose file is not yet complete on disk.
     */
    private ImageOptions placeholderOptions;
    /**
     * Applied to thumbnails decoded from a downloaded video file. Built once in the constructor
     * with the preview size, an error drawable, a circle transform and a center crop.
     */
    private ImageOptions errorOptions;
    /**
     * Selects HTML or short plain rendering for text rows. It is read from the session in the
     * constructor and flipped and stored again by toggleHtmlMode.
     */
    private boolean showHtml;
    /**
     * Monitor held while items is replaced or refilled and around every list refresh, including
     * refreshes posted from download callbacks.
     */
    private final Object lock = new Object();
    /**
     * Null until setItems or removeItem assigns it; getItem and getItemCount treat null as empty.
     * setItems refills it in place, while removeItem swaps in a new Vector.
     */
    private List<WhisperDetailItem> items;
    /**
     * The icon view and direction of the voice row last started. playRecord uses it to turn that
     * icon back to play when another voice row starts; it is null when nothing is tracked.
     */
    private RecordItem currentRecord;
    private VoicePlayer audioController;
    /**
     * One ConstraintSet reused by every photo bind. It is passed both to the cached-ratio step and
     * to the thumbnail loader, which adjust the photo layout with it.
     */
    private ConstraintSet photoConstraints = new ConstraintSet();
    /**
     * Adapter position of the row whose video plays inline, or -1 when none does. The media
     * listeners and tap handlers compare it with holder.getAdapterPosition().
     */
    private int playingPosition = -1;
    /**
     * Written by collectPhotoFiles and read right after it by the photo tap listeners, as the
     * start index for the photo viewer.
     */
    private int photoIndex;
    /**
     * Set when the user confirms the interrupt dialog. The next bind of an equal item clicks that
     * row once and clears the field.
     */
    private WhisperDetailItem pendingItem;
    /**
     * Kept so that confirmDownloadInterrupt opens no second dialog while one is still on screen.
     */
    private AlertDialog confirmDialog;

    /**
     * The context is later cast to Activity for runOnUiThread and to WhisperDetailActivity for
     * user lookup and the menu, so it must be a WhisperDetailActivity. The HTML choice is read
     * from the session only here; after that, toggleHtmlMode owns it.
     */
    public WhisperChatAdapter(Context mContext, RequestManager mGlide, EndlessRecycleView mPagingList) {
        this.context = mContext;
        this.showHtml = SessionUtil.isShowWhisperHtmlContent(mContext);
        this.avatarLoader = new PhotoLoader(context);
        this.thumbnailLoader = new OfficeFileLoader(context);
        this.audioController = new VoicePlayer(this);
        this.currentRecord = null;
        this.glide = mGlide;
        this.placeholderOptions = ImageHelper.createRequestOptions();
        // The chat preview height from ImageHelper becomes the override size of errorOptions, so
        // downloaded video thumbnails are sized like other chat previews.
        int avatarSize = ImageHelper.getChatPreviewHeight(mContext);
        errorOptions = (ImageOptions) new ImageOptions().
                override(avatarSize)
                .error(R.drawable.tc_bg_error_1)
                .transform(AvatarDefaults.CIRCLE)
                .centerCrop()
                .build();

        // The item-change callback is empty. Which row plays is tracked through playingPosition
        // and the per-row media listeners added in the video binds instead.
        videoPlayerManager = new SingleVideoPlayerManager(new PlayerItemChangeListener() {
            @Override
            public void onPlayerItemChanged(MetaData marker) {

            }
        });
    }

    /**
     * Bounds-checked lookup: a negative position, an index at or past the size, or a null list all
     * give null instead of throwing. The download callbacks rely on this for positions that have
     * since vanished.
     */
    public WhisperDetailItem getItem(int position) {
        if (position < 0 || items == null || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id follows the slot and not the message. After removeItem
        // drops an entry, the same id refers to the entry that moved up.
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView can query the adapter before setItems
        // has run.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps an item to a layout. For the current user's items (getIsme above zero), a photo
        // file gives 1, a voice file 5, a file in the VIDEO category 9, any other file 6, and no
        // file 0. Others' items get 3, 7, 10, 8 and 2 in the same order. For example, a received
        // file named in the VIDEO category with neither flag set gives 10. A null entry gives 4.
        WhisperDetailItem item = items.get(position);
        if (item == null) {
            return 4;
        }
        if (item.getIsme() > 0) {
            if (item.getFile() != null) {
                // The photo flag is checked before the voice flag and the extension category, so a
                // file marked both photo and voice becomes a photo row.
                if (item.getFile().getIs_photo()) {
                    return 1;
                }
                if (item.getFile().getIs_voice()) {
                    return 5;
                }
                // The category comes from the file name alone. A video whose name falls in another
                // category shows as a generic file row.
                if (FileTypeUtil.getFileCategory(item.getFile().getFilename()).equals("VIDEO")) {
                    return 9;
                }
                return 6;
            }
            return 0;
        }

        if (item.getFile() != null) {
            if (item.getFile().getIs_photo()) {
                return 3;
            }
            if (item.getFile().getIs_voice()) {
                return 7;
            }
            if (FileTypeUtil.getFileCategory(item.getFile().getFilename()).equals("VIDEO")) {
                return 10;
            }
            return 8;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // The view type is computed again so that each cast below matches the holder class that
        // onCreateViewHolder built for that same type. Type 4 has no branch and binds nothing.
        final WhisperDetailItem item = items.get(position);
        int itemType = getItemViewType(position);

        if (itemType == 0) { // Text Out
            bindTextOut((WpTextChatViewHolder) holder, items.get(position));
        } else if (itemType == 1) { // Photo Out
            bindPhotoOut((PhotoViewHolder) holder, items.get(position));
        } else if (itemType == 5) { // Voice Out
            bindVoiceOut((RecordViewHolder) holder, items.get(position));
        }
        else if (itemType == 6) { // File Out
            bindFileOut((WpFileItemViewHolder) holder, items.get(position));
        }
        else if (itemType == 9) { // Video Out
            bindVideoOut((VideoMediaViewHolder) holder, items.get(position));
        }
        else if (itemType == 2) { // Text In
            bindTextIn((TextChatViewHolder) holder, items.get(position));
        }
        else if (itemType == 3) { // Photo In
            bindPhotoIn((UserPhotoViewHolder) holder, items.get(position));
        }
        else if (itemType == 7) { // Voice In
            bindVoiceIn((UserRecordViewHolder) holder, items.get(position));
        }
        else if (itemType == 8) { // File In
            bindFileIn((WpFileChatViewHolder) holder, items.get(position));
        }
        else if (itemType == 10) { // Video In
            bindVideoIn((VideoMessageViewHolder) holder, items.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Each type inflates the layout and holder class that onBindViewHolder casts to for the
        // same number. Changing a pairing here needs the same change in the bind dispatch.
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == 4) {
            return null;
        }

        if (viewType == 0) { // Text Out
            View view = inflater.inflate(R.layout.wp_item_text_out, viewGroup, false);
            return new WpTextChatViewHolder(view);
        }
        if (viewType == 1) { // Photo Out
            View view = inflater.inflate(R.layout.wp_item_single_photo_out, viewGroup, false);
            return new PhotoViewHolder(view);
        }
        if (viewType == 5) { // Voice Out
            View view = inflater.inflate(R.layout.wp_item_voice_out, viewGroup, false);
            return new RecordViewHolder(view);
        }
        if (viewType == 6) { // File Out
            View view = inflater.inflate(R.layout.wp_item_single_file_out, viewGroup, false);
            return new WpFileItemViewHolder(view);
        }
        if (viewType == 9) { // Video Out
            View view = inflater.inflate(R.layout.wp_item_video_out, viewGroup, false);
            return new VideoMediaViewHolder(view);
        }
        if (viewType == 2) {
            View view = inflater.inflate(R.layout.wp_item_text_in, viewGroup, false);
            return new TextChatViewHolder(view);
        } else if (viewType == 3) { // Photo In
            View view = inflater.inflate(R.layout.wp_item_single_photo_in, viewGroup, false);
            return new UserPhotoViewHolder(view);
        }
        else if (viewType == 7) { // Voice In
            View view = inflater.inflate(R.layout.wp_item_voice_in, viewGroup, false);
            return new UserRecordViewHolder(view);
        }
        else if (viewType == 8) { // File In
            View view = inflater.inflate(R.layout.wp_item_single_file_in, viewGroup, false);
            return new WpFileChatViewHolder(view);
        }
        else if (viewType == 10) { // Video In
            View view = inflater.inflate(R.layout.wp_item_video_in, viewGroup, false);
            return new VideoMessageViewHolder(view);
        }

        // Any other view type number falls back to the outgoing text layout and holder.
        View view = inflater.inflate(R.layout.wp_item_text_out, viewGroup, false);
        return new WpTextChatViewHolder(view);
    }

    /**
     * Gathers the files of every photo entry in list order, so the viewer can page through the
     * whole conversation. For items [text, photo A, file, photo B] and currentPosition 3 it
     * returns [A, B] and sets photoIndex to 1.
     */
    private ArrayList<WhisperDetailItem.FileEntity> collectPhotoFiles(int currentPosition) {
        ArrayList<WhisperDetailItem.FileEntity> photos = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            WhisperDetailItem item = items.get(i);
            if (item.getFile() != null && item.getFile().getIs_photo()) {
                photos.add(item.getFile());
            }
            if (i == currentPosition) {
                // Runs after the add, so a photo row at currentPosition gets its own index. For a
                // non-photo row it gets the index of the last photo before it, or -1 when none
                // comes earlier.
                this.photoIndex = photos.size() - 1;
            }
        }
        return photos;
    }

    /**
     * Stops whatever video is playing, resets the shared media player and forgets the inline row.
     * playRecord and onMediaReady call it so that starting voice ends video.
     */
    public void releasePlayback() {
        if (videoPlayerManager != null) {
            videoPlayerManager.stopAnyPlayback();
            videoPlayerManager.resetMediaPlayer();
        }
        playingPosition = -1;
    }

    /**
     * Stops voice playback. Video taps call it before starting or reopening a video.
     */
    public void stopAudio() {
        audioController.stop();
    }

    /**
     * Flips the text rendering mode, stores it in the session so it survives the screen, and
     * rebinds every row so text rows switch between HTML and short plain memos.
     */
    public void toggleHtmlMode() {
        this.showHtml = !this.showHtml;
        SessionUtil.setShowWhisperHtmlContent(context, showHtml);
        notifyDataSetChanged();
    }

    /**
     * Does nothing while the list is null. Otherwise it filters by unique id under lock and
     * refreshes everything.
     */
    public void removeItem(WhisperDetailItem removedItem) {
        if (items != null) {
            synchronized (lock) {
                Vector<WhisperDetailItem> allItems = new Vector<>();
                for (int i = 0; i < items.size(); i++) {
                    WhisperDetailItem item = items.get(i);
                    // Comparison is by unique id, so every entry with the removed item's id is
                    // dropped, not only the first one found.
                    if (! item.getUnique_id().equals(removedItem.getUnique_id())) {
                        allItems.add(item);
                    }
                }
                // The list is swapped for a new Vector rather than edited in place, so a list
                // obtained earlier from getItems keeps its old contents.
                this.items = allItems;
                notifyDataSetChanged();
            }
        }
    }

    public List<WhisperDetailItem> getItems() {
        // Returns the adapter's own list, not a copy. setItems later changes that same object in
        // place, while removeItem leaves it and uses a new one.
        return items;
    }

    /**
     * Binds an outgoing text row: menu on long press, forward without export, optional time, HTML
     * or plain memo, the view-all action and the date header.
     */
    private void bindTextOut(final WpTextChatViewHolder holder, final WhisperDetailItem item) {
        holder.textContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMessageMenu(item);
                // Returning false leaves the long press unconsumed, unlike the file and media
                // rows, so later long-click handling for the view still runs.
                return false;
            }
        });
        holder.forwardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onItemPreview(item, false);
                }
            }
        });

        if (item.isShowTime()) {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(String.format(Locale.ENGLISH, "%s", item.getTime()));
        } else {
            holder.timeText.setVisibility(View.GONE);
        }
        // The adapter position is read when tapped, not at bind time, so the host gets the row's
        // current position even after the list has shifted.
        holder.viewAllContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onHtmlContentClick(holder.getAdapterPosition(), item);
                }
            }
        });
        // With HTML on, the full HTML memo is rendered through Html.fromHtml. Otherwise the short
        // plain memo is shown. The view-all action is visible in both cases.
        if (showHtml) {
            holder.textMessage.setText(Html.fromHtml(item.getMemoWillShowHtml()));
            holder.viewAllContainer.setVisibility(View.VISIBLE);
        } else {
            holder.textMessage.setText(item.getShortPlainMemo());
            holder.viewAllContainer.setVisibility(View.VISIBLE);
        }

        // A long press on a link inside the text opens the same quick-action menu as a long press
        // on the bubble.
        holder.textMessage.setDelegate(new AutoLinkTextView.OnLinkLongPressListener() {
            @Override
            public void onLinkLongPress() {
                showMessageMenu(item);
            }
        });

        bindDateHeader(holder, item);
    }

    private void showMessageMenu(final WhisperDetailItem item) {
        // The context is cast before the null check, so a context that is not a
        // WhisperDetailActivity fails here with ClassCastException, while a null one skips the
        // menu.
        WhisperDetailActivity activity = (WhisperDetailActivity) context;
        if (activity != null) {
            WhisperDetailItem menuSheetFragment = item;
            // The dialog gets two flags: whether the entry carries a file, and whether that file
            // is complete on disk, judged the same way as everywhere else in this adapter.
            boolean hasFile = !TextUtils.isEmpty(getCompleteDownloadPath(context, item));
            WhisperQuickActionDialog.newInstance(menuSheetFragment, item.getFile() != null, hasFile).show(activity.getSupportFragmentManager(), "WhisperQuickActionDialog");
        }
    }


    /**
     * Rebinds every row under lock, for callers that changed item fields directly.
     */
    public void refreshItems() {
        synchronized (lock) {
            notifyDataSetChanged();
        }
    }

    /**
     * Releases the VoicePlayer's resources, unlike stopAudio, which only stops the current clip.
     */
    public void resetAudio() {
        audioController.release();
    }

    /**
     * Applies a remembered aspect ratio first, so the photo area has its size before the image
     * arrives. It then posts the thumbnail load through the Activity's UI thread, which needs the
     * context to be an Activity.
     */
    private void loadPhotoThumb(ImageView thumb, final WhisperDetailItem item, ConstraintLayout contentLayout, ViewGroup parent) {
        if (item.getFile().getIs_photo()) {
            // The ratio cache key joins file_cn and file_no with an underscore; for example
            // file_cn 7 and file_no 15 give the key 7_15.
            GlobalMessenger.applyCachedRatio(parent, contentLayout, photoConstraints, thumb, item.getFile().getFile_cn()+"_"+item.getFile().getFile_no(), "", false);
            if (context != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thumbnailLoader.loadReviewPreviewDefault(context, glide, item.getFile().getFile_cn(), item.getFile().getFile_no(), thumb, contentLayout, photoConstraints, parent);
                    }
                });
            }

        }
    }

    /**
     * Same as loadPhotoThumb, but it calls loadReviewPreview and also passes the item's own
     * number. It is used for photos above the size threshold in the photo binds.
     */
    private void loadPhotoThumbWithNo(ImageView thumb, final WhisperDetailItem item, ConstraintLayout contentLayout, ViewGroup parent) {
        if (item.getFile().getIs_photo()) {
            GlobalMessenger.applyCachedRatio(parent, contentLayout, photoConstraints, thumb, item.getFile().getFile_cn()+"_"+item.getFile().getFile_no(), "", false);
            if (context != null) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thumbnailLoader.loadReviewPreview(context, glide, item.getFile().getFile_cn(), item.getFile().getFile_no(), item.getNo(), thumb, contentLayout, photoConstraints, parent);
                    }
                });
            }

        }
    }

    /**
     * Binds an outgoing photo row: time, menu, pending click, viewer tap, forward with export,
     * thumbnail, upload or download progress and the date header.
     */
    private void bindPhotoOut(final PhotoViewHolder holder, final WhisperDetailItem item) {
        findCachedFilePath(context, item.getFile().getFilename(), item.getFile().getFile_no());
        if (item.isShowTime()) {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(String.format(Locale.ENGLISH, "%s", item.getTime()));
        } else {
            holder.timeText.setVisibility(View.GONE);
        }
        holder.actionContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMessageMenu(item);
                return true;
            }
        });
        // After the interrupt dialog's OK button sets pendingItem and refreshes, the bind of the
        // matching row clicks it once. Clearing the field keeps later binds from clicking again.
        if (pendingItem != null && pendingItem.equals(item)) {
            holder.actionContainer.performClick();
            pendingItem = null;
        }
        holder.actionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo list is built at tap time from the current items, so photos added
                // since the bind are included and photoIndex matches the tapped row.
                ArrayList<WhisperDetailItem.FileEntity> photos = collectPhotoFiles(holder.getAdapterPosition());
                WhisperPreviewListPhotosActivity.start2(context, photos, photoIndex);
            }
        });

        holder.forwardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    // Photo rows always offer export in the preview, unlike file rows, which offer
                    // it only for a complete file.
                    eventListener.onItemPreview(item, true);
                }
            }
        });

        // Recycled holders may still show an error from an earlier row, so the error view is
        // hidden on every bind.
        holder.errorContainer.setVisibility(View.GONE);

        // larger than 5 MB
        if (Long.parseLong(item.getFile().getSize()) > 5242880L) {
            // The size is a decimal string; Long.parseLong throws NumberFormatException for
            // anything else. For example "6000000" is above 5242880 and loads through
            // loadPhotoThumbWithNo, while "200000" uses loadPhotoThumb.
            loadPhotoThumbWithNo(holder.thumbnail, item, holder.contentLayout, holder.thumbnailContainer);
        } else {
            loadPhotoThumb(holder.thumbnail, item, holder.contentLayout, holder.thumbnailContainer);
        }

        holder.progress.setProgress(item.getProcess());

        bindDateHeader(holder, item);
    }

    /**
     * Binds an incoming photo row the same way as an outgoing one, and adds the sender name,
     * avatar and avatar tap.
     */
    private void bindPhotoIn(final UserPhotoViewHolder holder, final WhisperDetailItem item) {
        findCachedFilePath(context, item.getFile().getFilename(), item.getFile().getFile_no());
        if (item.isShowTime()) {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(String.format(Locale.ENGLISH, "%s", item.getTime()));
        } else {
            holder.timeText.setVisibility(View.GONE);
        }
        holder.actionContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMessageMenu(item);
                return true;
            }
        });
        if (pendingItem != null && pendingItem.equals(item)) {
            holder.actionContainer.performClick();
            pendingItem = null;
        }
        holder.actionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<WhisperDetailItem.FileEntity> photos = collectPhotoFiles(holder.getAdapterPosition());
                WhisperPreviewListPhotosActivity.start2(context, photos, photoIndex);
            }
        });

        holder.forwardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onItemPreview(item, true);
                }
            }
        });

        holder.errorContainer.setVisibility(View.GONE);

        // larger than 5 MB
        if (Long.parseLong(item.getFile().getSize()) > 5242880L) {
            loadPhotoThumbWithNo(holder.thumbnail, item, holder.contentLayout, holder.thumbnailContainer);
        } else {
            loadPhotoThumb(holder.thumbnail, item, holder.contentLayout, holder.thumbnailContainer);
        }

        holder.progress.setProgress(item.getProcess());

        if (item.isShowName()) {
            holder.userNameContainer.setVisibility(View.VISIBLE);
        } else {
            holder.userNameContainer.setVisibility(View.GONE);
        }

        bindSenderInfo(item, holder);

        // The roster user is looked up once at bind time and captured by the avatar listener.
        // bindSenderInfo handles a null result, and onUserClick receives the same value as it is.
        RosterUser user = findUser(item.getUserKey(context));

        holder.userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onUserClick(user);
                }
            }
        });

        bindDateHeader(holder, item);
    }

    /**
     * Acts only if the given position is the one playing inline. A call for any other row leaves
     * current playback alone.
     */
    public void stopPlaybackAt(int position) {
        if (playingPosition == position) {
            if (videoPlayerManager != null) {
                videoPlayerManager.stopAnyPlayback();
            }
            playingPosition = -1;
        }
    }

    /**
     * Binds an outgoing generic file row. A tap downloads or opens the file, cancel stops a
     * download, and the indicators follow the item status and the disk.
     */
    private void bindFileOut(final WpFileItemViewHolder holder, final WhisperDetailItem item) {
        holder.fileItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMessageMenu(item);
                return true;
            }
        });
        if (pendingItem != null && pendingItem.equals(item)) {
            holder.fileItem.performClick();
            pendingItem = null;
        }
        holder.fileItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the session forbids file downloads, the tap is ignored completely: no
                // download starts and no complete file opens.
                if (! SessionUtil.isFileCanDownload(context)) {
                    return;
                }
                String destPath = getCompleteDownloadPath(context, item);

                // Null means the file is missing or not yet full size. Status 5 shows the loading
                // view on the rebind that follows, and the listener gets a null progress callback.
                if (destPath == null) {
                    if (actionListener != null) {
                        item.setStatus(5);
                        actionListener.startDownload(holder.getAdapterPosition(), item, null);
                        synchronized (lock) {
                            notifyDataSetChanged();
                        }
                    }
                } else {
                    // For a complete file, status 1 is stored and the file opens with the tapped
                    // view as anchor, which offers the preview and export popup when downloads are
                    // allowed.
                    item.setStatus(1);
                    synchronized (lock) {
                        notifyDataSetChanged();
                    }
                    openDownloadedFile(item, v, destPath, false, false);
                }
            }
        });
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.cancelDownload(holder.getAdapterPosition(), item);
                }
                // Status 6 is set whether or not a listener received the cancel. On the next bind
                // it lands in the last branch, which hides loading, error and forward views.
                item.setStatus(6);
                synchronized (lock) {
                    notifyDataSetChanged();
                }
            }
        });
        holder.forwardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    String destPath = getCompleteDownloadPath(context, item);
                    // Export in the preview is offered only when a complete file is already on
                    // disk.
                    eventListener.onItemPreview(item, !TextUtils.isEmpty(destPath));
                }
            }
        });

        String destPath = getCompleteDownloadPath(context, item);
        // A complete file on disk wins over the stored status. For example, an item left at status
        // 3 whose file has since reached full size shows the forward icon and no error. Status 5
        // shows loading, status 3 shows the error view, and anything else hides all three.
        if (item.getStatus() == 1 || !TextUtils.isEmpty(destPath)) {
            holder.loadingView.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.VISIBLE);
        } else if (item.getStatus() == 5) {
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.forwardIcon.setVisibility(View.GONE);
        } else if (item.getStatus() == 3) {
            holder.forwardIcon.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.VISIBLE);
            holder.loadingView.setVisibility(View.GONE);
        } else {
            holder.loadingView.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.GONE);
        }

        // The progress bar takes whatever progress value the item holds, whatever branch was taken
        // above.
        holder.fileProgress.setProgress(item.getProcess());

        if (item.getFile() != null) {
            // The icon is chosen from the file name's extension, and the size text is the server's
            // preformatted string, not the length of a local file.
            int fileTypeResource1 = FileIconResolver.getIconForExtension(FileUtils.getFileExtension(item.getFile().getFilename()));
            holder.fileTypeIcon.setImageResource(fileTypeResource1);
            holder.fileName.setText(item.getFile().getFilename());
            holder.fileSize.setText(item.getFile().getFilesize());
            if (item.isShowTime()) {
                holder.footerTime.setVisibility(View.VISIBLE);
                holder.footerTime.setText(item.getTime());
            } else {
                holder.footerTime.setVisibility(View.GONE);
            }
        }
        bindDateHeader(holder, item);
    }

    /**
     * Binds an incoming generic file row with the same download, open, cancel and status handling
     * as the outgoing one, plus sender name, avatar and avatar tap.
     */
    private void bindFileIn(final WpFileChatViewHolder holder, final WhisperDetailItem item) {
        holder.fileItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMessageMenu(item);
                return true;
            }
        });
        if (pendingItem != null && pendingItem.equals(item)) {
            holder.fileItem.performClick();
            pendingItem = null;
        }
        holder.fileItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (! SessionUtil.isFileCanDownload(context)) {
                    return;
                }
                String destPath = getCompleteDownloadPath(context, item);

                if (destPath == null) {
                    if (actionListener != null) {
                        item.setStatus(5);
                        actionListener.startDownload(holder.getAdapterPosition(), item, null);
                        synchronized (lock) {
                            notifyDataSetChanged();
                        }
                    }
                } else {
                    item.setStatus(1);
                    synchronized (lock) {
                        notifyDataSetChanged();
                    }
                    openDownloadedFile(item, v, destPath, false, false);
                }
            }
        });
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.cancelDownload(holder.getAdapterPosition(), item);
                }
                item.setStatus(6);
                synchronized (lock) {
                    notifyDataSetChanged();
                }
            }
        });
        holder.forwardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    String destPath = getCompleteDownloadPath(context, item);
                    eventListener.onItemPreview(item, !TextUtils.isEmpty(destPath));
                }
            }
        });

        String destPath = getCompleteDownloadPath(context, item);
        if (item.getStatus() == 1 || !TextUtils.isEmpty(destPath)) {
            holder.loadingView.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.VISIBLE);
        } else if (item.getStatus() == 5) {
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.forwardIcon.setVisibility(View.GONE);
        } else if (item.getStatus() == 3) {
            holder.forwardIcon.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.VISIBLE);
            holder.loadingView.setVisibility(View.GONE);
        } else {
            holder.loadingView.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.GONE);
        }

        holder.fileProgress.setProgress(item.getProcess());

        if (item.getFile() != null) {
            int fileTypeResource1 = FileIconResolver.getIconForExtension(FileUtils.getFileExtension(item.getFile().getFilename()));
            holder.fileTypeIcon.setImageResource(fileTypeResource1);
            holder.fileName.setText(item.getFile().getFilename());
            holder.fileSize.setText(item.getFile().getFilesize());
            if (item.isShowTime()) {
                holder.footerTime.setVisibility(View.VISIBLE);
                holder.footerTime.setText(item.getTime());
            } else {
                holder.footerTime.setVisibility(View.GONE);
            }
        }

        if (item.isShowName()) {
            holder.userNameContainer.setVisibility(View.VISIBLE);
        } else {
            holder.userNameContainer.setVisibility(View.GONE);
        }

        bindSenderInfo(item, holder);

        RosterUser user = findUser(item.getUserKey(context));

        holder.userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onUserClick(user);
                }
            }
        });

        bindDateHeader(holder, item);
    }

    /**
     * Binds an outgoing voice row. A tap downloads a missing clip or plays and pauses a complete
     * one, and the icon reflects the status.
     */
    private void bindVoiceOut(final RecordViewHolder holder, final WhisperDetailItem item) {
        holder.recordItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMessageMenu(item);
                return true;
            }
        });

        if (pendingItem != null && pendingItem.equals(item)) {
            holder.recordItem.performClick();
            pendingItem = null;
        }

        holder.recordItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String destPath = getCompleteDownloadPath(context, item);

                if (destPath == null) {
                    if (actionListener != null) {
                        item.setStatus(5);
                        actionListener.startDownload(holder.getAdapterPosition(), item, null);
                        synchronized (lock) {
                            notifyDataSetChanged();
                        }
                    }
                } else {
                    item.setStatus(1);
                    // The local path is stored before playRecord, because playRecord reads
                    // getLocalFile to show the clip size.
                    item.setLocalFile(destPath);
                    playRecord(item, holder.recordIcon, holder.durationText, true);
                    synchronized (lock) {
                        notifyDataSetChanged();
                    }
                }
            }
        });
        holder.cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.cancelDownload(holder.getAdapterPosition(), item);
                }
                item.setStatus(6);
                synchronized (lock) {
                    notifyDataSetChanged();
                }
            }
        });
        holder.forwardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    String destPath = getCompleteDownloadPath(context, item);
                    eventListener.onItemPreview(item, !TextUtils.isEmpty(destPath));
                }
            }
        });

        // Until the file is complete, durationText shows the server's size string. Afterwards it
        // shows the formatted length of the local file.
        String destPath = getCompleteDownloadPath(context, item);
        holder.progress.setProgress(item.getProcess());
        if (TextUtils.isEmpty(destPath)) {
            holder.durationText.setText(item.getFile().getFilesize());
        } else {
            holder.durationText.setText(FileUtils2.formatSize(new File(destPath).length()));
        }
        // With a complete file, status 4 draws the pause icon and any other status draws play.
        // Status 5 shows loading with the progress reset to zero, and status 3 shows the error
        // icon.
        if (item.getStatus() == 1 || !TextUtils.isEmpty(destPath)) {
            holder.loadingView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.VISIBLE);
            int recordIconRes = R.drawable.tc_ic_play_out;
            if (item.getStatus() == 4) {
                recordIconRes = R.drawable.tc_ic_pause_out;
            }
            holder.recordIcon.setImageResource(recordIconRes);
        } else if (item.getStatus() == 5) {
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.VISIBLE);
            holder.forwardIcon.setVisibility(View.GONE);
            holder.progress.setProgress(0);
        } else if (item.getStatus() == 3) {
            holder.loadingView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.GONE);
            holder.recordIcon.setImageResource(R.drawable.tc_ic_error);
        } else {
            holder.loadingView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.GONE);
            holder.recordIcon.setImageResource(R.drawable.tc_ic_play_out);
        }

        if (item.isShowTime()) {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(item.getTime());
        } else {
            holder.timeText.setVisibility(View.GONE);
        }

        bindDateHeader(holder, item);
    }

    private RosterUser findUser(String userKey) {
        // Delegates to the hosting WhisperDetailActivity, so the cast fails if the adapter was
        // created with another context.
        WhisperDetailActivity whisperDetailActivity = (WhisperDetailActivity)context;
        return whisperDetailActivity.findUser(userKey);
    }

    /**
     * Binds an incoming voice row. It follows the outgoing flow with the incoming icons, but it
     * refreshes the list before calling playRecord. It also keeps the forward icon visible in the
     * error and default states.
     */
    private void bindVoiceIn(final UserRecordViewHolder holder, final WhisperDetailItem item) {
        holder.recordItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMessageMenu(item);
                return true;
            }
        });

        if (pendingItem != null && pendingItem.equals(item)) {
            holder.recordItem.performClick();
            pendingItem = null;
        }

        holder.recordItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String destPath = getCompleteDownloadPath(context, item);
                if (destPath == null) {
                    if (actionListener != null) {
                        item.setStatus(5);
                        actionListener.startDownload(holder.getAdapterPosition(), item, null);
                        synchronized (lock) {
                            notifyDataSetChanged();
                        }
                    }
                } else {
                    item.setStatus(1);
                    item.setLocalFile(destPath);
                    synchronized (lock) {
                        notifyDataSetChanged();
                    }
                    playRecord(item, holder.recordIcon, holder.durationText, false);
                }
            }
        });
        holder.cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.cancelDownload(holder.getAdapterPosition(), item);
                }
                item.setStatus(6);
                synchronized (lock) {
                    notifyDataSetChanged();
                }
            }
        });
        holder.forwardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    String destPath = getCompleteDownloadPath(context, item);
                    eventListener.onItemPreview(item, !TextUtils.isEmpty(destPath));
                }
            }
        });

        String destPath = getCompleteDownloadPath(context, item);
        holder.progress.setProgress(item.getProcess());
        if (TextUtils.isEmpty(destPath)) {
            holder.durationText.setText(item.getFile().getFilesize());
        } else {
            holder.durationText.setText(FileUtils2.formatSize(new File(destPath).length()));
        }
        if (item.getStatus() == 1 || !TextUtils.isEmpty(destPath)) {
            holder.loadingView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.VISIBLE);
            int recordIconRes = R.drawable.tc_ic_play_in;
            if (item.getStatus() == 4) {
                recordIconRes = R.drawable.tc_ic_pause_in;
            }
            holder.recordIcon.setImageResource(recordIconRes);
        } else if (item.getStatus() == 5) {
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.VISIBLE);
            holder.forwardIcon.setVisibility(View.GONE);
            holder.progress.setProgress(0);
        } else if (item.getStatus() == 3) {
            holder.loadingView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.VISIBLE);
            holder.recordIcon.setImageResource(R.drawable.tc_ic_error);
        } else {
            holder.loadingView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.VISIBLE);
            holder.recordIcon.setImageResource(R.drawable.tc_ic_play_in);
        }

        if (item.isShowName()) {
            holder.userNameContainer.setVisibility(View.VISIBLE);
        } else {
            holder.userNameContainer.setVisibility(View.GONE);
        }

        bindSenderInfo(item, holder);

        RosterUser user = findUser(item.getUserKey(context));

        holder.userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onUserClick(user);
                }
            }
        });

        if (item.isShowTime()) {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(item.getTime());
        } else {
            holder.timeText.setVisibility(View.GONE);
        }

        bindDateHeader(holder, item);
    }

    /**
     * Binds an incoming video row. The first tap on a complete file plays it inline, a second tap
     * on the playing row opens the full preview, and a missing file starts a download. It also
     * shows sender info.
     */
    private void bindVideoIn(final VideoMessageViewHolder holder, final WhisperDetailItem item) {

        // Stops inline video before the menu opens. Returning true consumes the long press, so no
        // click restarts playback.
        holder.actionView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (videoPlayerManager != null) {
                    videoPlayerManager.stopAnyPlayback();
                    playingPosition = -1;
                }
                showMessageMenu(item);
                return true;
            }
        });

        if (pendingItem != null && pendingItem.equals(item)) {
            holder.actionView.performClick();
            pendingItem = null;
        }

        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The disk check runs at tap time, so a file completed since the last bind plays
                // without waiting for a rebind.
                String destPath = getCompleteDownloadPath(context, item);
                if (destPath == null) {
                    if (actionListener != null) {
                        item.setStatus(5);
                        actionListener.startDownload(holder.getAdapterPosition(), item, null);
                        synchronized (lock) {
                            notifyDataSetChanged();
                        }
                    }
                } else {
                    item.setStatus(1);

                    // Voice is stopped first, so an inline video never starts over a clip that is
                    // playing.
                    stopAudio();
                    // Tapping the row that is already playing inline stops it and opens the full
                    // video preview instead of restarting it. Without eventListener the tap
                    // returns without doing anything.
                    if (holder.getAdapterPosition() == playingPosition) {
                        if (eventListener != null) {
                            playingPosition = -1;
                            videoPlayerManager.stopAnyPlayback();
                            openFile(item, destPath, true, false);
                            synchronized (lock) {
                                notifyDataSetChanged();
                            }
                        }

                        return;
                    }
                    // Records the row before playback starts, so the media listeners and
                    // stopPlaybackAt can recognise it.
                    playingPosition = holder.getAdapterPosition();
                    videoPlayerManager.playNewVideo(null, holder.videoPlayer, destPath);
                    synchronized (lock) {
                        notifyDataSetChanged();
                    }
                }
            }
        });
        holder.cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.cancelDownload(holder.getAdapterPosition(), item);
                }
                item.setStatus(6);
                synchronized (lock) {
                    notifyDataSetChanged();
                }
            }
        });
        holder.forwardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    // Inline playback of this row is stopped before the host shows its preview, so
                    // the video does not keep running underneath.
                    if (holder.getAdapterPosition() == playingPosition) {
                        playingPosition = -1;
                        videoPlayerManager.stopAnyPlayback();
                    }
                    String destPath = getCompleteDownloadPath(context, item);
                    eventListener.onItemPreview(item, !TextUtils.isEmpty(destPath));
                }
            }
        });

        String destPath = getCompleteDownloadPath(context, item);
        if (item.getStatus() == 1 || !TextUtils.isEmpty(destPath)) {
            holder.loadingView.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.VISIBLE);
        } else if (item.getStatus() == 5) {
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.forwardIcon.setVisibility(View.GONE);
        } else if (item.getStatus() == 3) {
            holder.forwardIcon.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.VISIBLE);
            holder.loadingView.setVisibility(View.GONE);
        } else {
            holder.loadingView.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.GONE);
        }

        holder.videoProgress.setProgress(item.getProcess());

        if (item.getFile() != null) {
            // Without a complete file, the drawable test4 is shown with placeholderOptions and the
            // server size string. With one, a frame is decoded from the local file with
            // errorOptions and the local length is shown.
            if (destPath == null) {
                if (context != null) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            glide.load(R.drawable.test4).apply(placeholderOptions).into(holder.thumbnail);
                        }
                    });

                }
                holder.durationText.setText(item.getFile().getFilesize());
            } else {
                if (context != null) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            glide.asBitmap()
                                    .load(destPath)
                                    .apply(errorOptions)
                                    .into(holder.thumbnail);
                        }
                    });

                }
                holder.durationText.setText(FileUtils2.formatSize(new File(destPath).length()));
            }

            if (item.isShowTime()) {
                holder.footerTime.setVisibility(View.VISIBLE);
                holder.footerTime.setText(item.getTime());
            } else {
                holder.footerTime.setVisibility(View.GONE);
            }
        }
        // Completion or stop shows the play button again and clears playingPosition only when it
        // still points at this row. Preparing hides the button, so it is absent while the video
        // runs.
        holder.videoPlayer.addMediaPlayerListener(new MediaPlayerWrapper.MainThreadMediaPlayerListener() {
            @Override
            public void onVideoCompletionMainThread() {
                holder.playButton.setVisibility(View.VISIBLE);
                if (playingPosition == holder.getAdapterPosition()) {
                    playingPosition = -1;
                }
            }

            @Override
            public void onVideoStoppedMainThread() {
                holder.playButton.setVisibility(View.VISIBLE);
                if (playingPosition == holder.getAdapterPosition()) {
                    playingPosition = -1;
                }
            }

            @Override
            public void onVideoPreparedMainThread() {
                holder.playButton.setVisibility(View.GONE);
            }
        });

        if (item.isShowName()) {
            holder.userNameContainer.setVisibility(View.VISIBLE);
        } else {
            holder.userNameContainer.setVisibility(View.GONE);
        }

        bindSenderInfo(item, holder);

        RosterUser user = findUser(item.getUserKey(context));

        holder.userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onUserClick(user);
                }
            }
        });

        holder.footerTime.setText(item.getTime());

        bindDateHeader(holder, item);
    }

    /**
     * Binds an outgoing video row with the same status display, thumbnails, taps, cancel and
     * forward handling as the incoming one, but without sender info.
     */
    private void bindVideoOut(final VideoMediaViewHolder holder, final WhisperDetailItem item) {
        String destPath = getCompleteDownloadPath(context, item);

        if (item.getStatus() == 1 || !TextUtils.isEmpty(destPath)) {
            holder.loadingView.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.VISIBLE);
        } else if (item.getStatus() == 5) {
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.forwardIcon.setVisibility(View.GONE);
        } else if (item.getStatus() == 3) {
            holder.forwardIcon.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.VISIBLE);
            holder.loadingView.setVisibility(View.GONE);
        } else {
            holder.loadingView.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.GONE);
            holder.forwardIcon.setVisibility(View.GONE);
        }
        holder.videoProgress.setProgress(item.getProcess());

        if (item.getFile() != null) {
            if (destPath == null) {
                if (context != null) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            glide.load(R.drawable.test4).apply(placeholderOptions).into(holder.thumbnail);
                        }
                    });

                }
                holder.durationText.setText(item.getFile().getFilesize());
            } else {
                if (context != null) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            glide.asBitmap()
                                    .load(destPath)
                                    .apply(errorOptions)
                                    .into(holder.thumbnail);
                        }
                    });

                }
                holder.durationText.setText(FileUtils2.formatSize(new File(destPath).length()));
            }

            if (item.isShowTime()) {
                holder.footerTime.setVisibility(View.VISIBLE);
                holder.footerTime.setText(item.getTime());
            } else {
                holder.footerTime.setVisibility(View.GONE);
            }
        }

        holder.actionView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (videoPlayerManager != null) {
                    videoPlayerManager.stopAnyPlayback();
                    playingPosition = -1;
                }
                showMessageMenu(item);
                return true;
            }
        });

        if (pendingItem != null && pendingItem.equals(item)) {
            holder.actionView.performClick();
            pendingItem = null;
        }

        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String destPath = getCompleteDownloadPath(context, item);
                if (destPath == null) {
                    if (actionListener != null) {
                        item.setStatus(5);
                        actionListener.startDownload(holder.getAdapterPosition(), item, null);
                        synchronized (lock) {
                            notifyDataSetChanged();
                        }
                    }
                } else {
                    item.setStatus(1);

                    stopAudio();
                    // Unlike the incoming row, the list refresh here runs even when eventListener
                    // is null, though the video is then neither stopped nor reopened.
                    if (holder.getAdapterPosition() == playingPosition) {
                        if (eventListener != null) {
                            playingPosition = -1;
                            videoPlayerManager.stopAnyPlayback();
                            openFile(item, destPath, true, false);
                        }
                        synchronized (lock) {
                            notifyDataSetChanged();
                        }
                        return;
                    }
                    playingPosition = holder.getAdapterPosition();
                    videoPlayerManager.playNewVideo(null, holder.videoPlayer, destPath);
                    synchronized (lock) {
                        notifyDataSetChanged();
                    }
                }
            }
        });
        holder.cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.cancelDownload(holder.getAdapterPosition(), item);
                }
                item.setStatus(6);
                synchronized (lock) {
                    notifyDataSetChanged();
                }
            }
        });
        holder.forwardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    if (holder.getAdapterPosition() == playingPosition) {
                        playingPosition = -1;
                        videoPlayerManager.stopAnyPlayback();
                    }
                    String destPath = getCompleteDownloadPath(context, item);
                    eventListener.onItemPreview(item, !TextUtils.isEmpty(destPath));
                }
            }
        });
        holder.videoPlayer.addMediaPlayerListener(new MediaPlayerWrapper.MainThreadMediaPlayerListener() {
            @Override
            public void onVideoCompletionMainThread() {
                holder.playButton.setVisibility(View.VISIBLE);
                if (playingPosition == holder.getAdapterPosition()) {
                    playingPosition = -1;

                }
            }

            @Override
            public void onVideoStoppedMainThread() {
                holder.playButton.setVisibility(View.VISIBLE);
                if (playingPosition == holder.getAdapterPosition()) {
                    playingPosition = -1;
                }
            }

            @Override
            public void onVideoPreparedMainThread() {
                holder.playButton.setVisibility(View.GONE);
            }
        });

        bindDateHeader(holder, item);
    }

    /**
     * Binds an incoming text row: the outgoing text behaviour plus sender name, avatar and avatar
     * tap.
     */
    private void bindTextIn(final TextChatViewHolder holder, final WhisperDetailItem item) {
        holder.textContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMessageMenu(item);
                return false;
            }
        });

        holder.forwardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onItemPreview(item, false);
                }
            }
        });

        if (item.isShowTime()) {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(String.format(Locale.ENGLISH, "%s", item.getTime()));
        } else {
            holder.timeText.setVisibility(View.GONE);
        }
        bindSenderInfo(item, holder);

        if (item.isShowName()) {
            holder.userNameContainer.setVisibility(View.VISIBLE);
        } else {
            holder.userNameContainer.setVisibility(View.GONE);
        }

        RosterUser user = findUser(item.getUserKey(context));

        holder.userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onUserClick(user);
                }
            }
        });

        holder.viewAllContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onHtmlContentClick(holder.getAdapterPosition(), item);
                }
            }
        });
        if (showHtml) {
            holder.messageText.setText(Html.fromHtml(item.getMemoWillShowHtml()));
            holder.viewAllContainer.setVisibility(View.VISIBLE);
        } else {
            holder.messageText.setText(item.getShortPlainMemo());
            holder.viewAllContainer.setVisibility(View.VISIBLE);
        }

        holder.messageText.setDelegate(new AutoLinkTextView.OnLinkLongPressListener() {
            @Override
            public void onLinkLongPress() {
                showMessageMenu(item);
            }
        });

        bindDateHeader(holder, item);
    }

    /**
     * Called when a download finishes. It marks the item complete and then, depending on the
     * visible holder type, starts inline video, plays the voice clip, or refreshes and opens the
     * file.
     */
    public void onDownloadComplete(int position, final File destFile) {
        ChatEventListener listener = eventListener;
        if (listener == null) {
            return;
        }
        // The holder is null when the row is not on screen. Then only the status changes, and the
        // next bind shows the file as ready.
        RecyclerView.ViewHolder viewHolder = listener.findViewHolder(position);
        final WhisperDetailItem item = getItem(position);
        // getItem returns null for a position outside the list, and then there is nothing to update.
        if (item == null) {
            return;
        }
        item.setStatus(1);
        if (viewHolder != null) {
            // Dispatch goes by holder class, covering both directions of each content type. A
            // photo or text holder gets only the status change.
            if (viewHolder instanceof VideoMessageViewHolder || viewHolder instanceof VideoMediaViewHolder) {
                onVideoFileReady(item, destFile);
            } else if (viewHolder instanceof UserRecordViewHolder || viewHolder instanceof RecordViewHolder) {
                onMediaReady(viewHolder, item, destFile);
            } else if (viewHolder instanceof WpFileChatViewHolder || viewHolder instanceof WpFileItemViewHolder) {
                if (context != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                notifyDataSetChanged();
                            }
                            // openFile passes no anchor view, so a finished generic file opens
                            // directly in an external app, or in secret preview, without the popup
                            // menu.
                            openFile(item, destFile.getAbsolutePath(), false, false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Stores the local path on the item and stops any video before voice playback. If the file is
     * already complete, confirmDownloadInterrupt returns false and it calls playRecord once with
     * the flag that matches the row's direction. The list refresh is posted to
     * the UI thread because this can be called from a download callback.
     */
    public void onMediaReady(RecyclerView.ViewHolder viewHolder, final WhisperDetailItem item, File destFile) {
        item.setLocalFile(destFile.getAbsolutePath());
        releasePlayback();
        if (viewHolder instanceof UserRecordViewHolder) {
            UserRecordViewHolder holder = (UserRecordViewHolder) viewHolder;

            if (! confirmDownloadInterrupt(item)) {
                playRecord(item, holder.recordIcon, holder.durationText, false);
            }
        }
        else if (viewHolder instanceof RecordViewHolder) {
            RecordViewHolder holder = (RecordViewHolder) viewHolder;

            if (! confirmDownloadInterrupt(item)) {
                playRecord(item, holder.recordIcon, holder.durationText, true);
            }
        }

        // The refresh is posted for every holder handled here, so the status change shows even
        // when the interrupt dialog stopped playback.
        if (context != null) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Plays a finished video inline, but only if its row is still in the list, is not already
     * playing and is visible on screen. It then refreshes on the UI thread.
     */
    public void onVideoFileReady(final WhisperDetailItem item, File destFile) {
        if (item == null) {
            return;
        }
        synchronized (lock) {
            // indexOf compares with equals, so the item must be the same as, or equal to, an entry
            // still in the list; after removal it returns -1 and nothing plays.
            int position = items.indexOf(item);
            if (position < 0) {
                return;
            }
            if (position == playingPosition) {
                return;
            }
            if (eventListener == null) {
                return;
            }
            // A finished download for a row scrolled out of view is not played, so video does not
            // start off screen.
            boolean foundItem = eventListener.isPositionVisible(position);
            if (! foundItem) {
                return;
            }
            playingPosition = position;
            // The holder is found after playingPosition is set. If it is of neither video class,
            // the position stays recorded but nothing plays.
            RecyclerView.ViewHolder holder = eventListener.findViewHolder(playingPosition);
            if (holder instanceof VideoMessageViewHolder) {
                videoPlayerManager.playNewVideo(null, ((VideoMessageViewHolder) holder).videoPlayer, destFile.getAbsolutePath());
            } else if (holder instanceof VideoMediaViewHolder) {
                videoPlayerManager.playNewVideo(null, ((VideoMediaViewHolder) holder).videoPlayer, destFile.getAbsolutePath());
            }
            if (context != null) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Marks a failed download for an on-screen row and tells the user with a toast. A row that is
     * not visible keeps its previous status.
     */
    public void onDownloadError(final int position) {
        ChatEventListener listener = eventListener;
        if (listener == null) {
            return;
        }
        if (listener.findViewHolder(position) != null) {
            final WhisperDetailItem item = getItem(position);
            if (context != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The status change and the single-row refresh both run on the UI thread,
                        // so the bind sees status 3 and shows the error view or icon.
                        item.setStatus(3);
                        synchronized (lock) {
                            notifyItemChanged(position);
                        }
                        Toast.makeText(context, R.string.whisper_download_file_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Copies a downloaded file into the default storage location off the main thread, then
     * registers it through FileStorage and confirms with a toast.
     */
    private static class ExportFileTask extends AsyncTask<String, Void, String> {

        /**
         * A weak reference, so the pending task does not keep the Activity alive; if the Activity
         * has been collected, the post-step is skipped.
         */
        private WeakReference<Context> contextRef;

        ExportFileTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... paths) {
            File destFile = new File(paths[0]);
            String destPath = FileStorage.resolveDefaultFile(paths[1]);
            FileUtils.copyFile(destFile.getAbsolutePath(), destPath);
            return destPath;
        }

        @Override
        protected void onPostExecute(String destPath) {
            Context context = contextRef.get();
            if (context != null) {
                FileStorage.saveMediaFile(context, destPath);
                Toast.makeText(context, R.string.preview_copy_export_info, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens a file with no anchor view, so generic files skip the popup menu and go straight to an
     * external app.
     */
    public void openFile(final WhisperDetailItem item, String destPath, boolean isVideo, boolean isPhoto) {
        openDownloadedFile(item, null, destPath, isVideo, isPhoto);
    }

    /**
     * Returns true and asks the user when the item's file is not complete on disk; callers then
     * stop. With a complete file it returns false and callers go on to open or play.
     */
    public boolean confirmDownloadInterrupt(final WhisperDetailItem item) {
        String destPath = getCompleteDownloadPath(context, item);
        if (TextUtils.isEmpty(destPath)) {
            // A dialog that is still showing is reused, so repeated taps do not stack dialogs,
            // though each still returns true.
            if (confirmDialog == null || ! confirmDialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.alert_confirm_title);
                builder.setMessage(R.string.preview_file_interupt);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK stores the item and rebinds every row. The bind of the matching row
                        // then clicks it once, which goes through the download path again.
                        pendingItem = item;
                        synchronized (lock) {
                            notifyDataSetChanged();
                        }
                    }
                });
                confirmDialog = builder.create();
                confirmDialog.show();
            }
            return true;
        }
        return false;
    }

    /**
     * The interrupt check runs first. Then the downloads permission picks between normal previews,
     * the popup menu or an external app, and the restricted in-app previews.
     */
    private void openDownloadedFile(final WhisperDetailItem item, View view, final String destPath, boolean isVideo, boolean isPhoto) {
        if (confirmDownloadInterrupt(item)) {
            return;
        }
        final File destFile = new File(destPath);
        if (FeatureUtils.isFileDownloadAllowed(context)) {
            if (isVideo) {
                // Video and photo use the dedicated preview screens with the file name as title,
                // before any anchor-view check.
                MirariaPreviewVideoFileActivity.startWithRoomFile(context, destFile.getAbsolutePath(), item.getFile().getFilename());
            } else if (isPhoto) {
                MirariaPreviewImageFileActivity.startFromRoomKey(context, destFile.getAbsolutePath(), item.getFile().getFilename());
            } else if (view != null) {
                // With an anchor view, a generic file offers a choice between previewing it in an
                // external app and exporting a copy to shared storage.
                PopupMenu popupMenu = new PopupMenu(context, view);
                popupMenu.inflate(R.menu.menu_whisper_file_preview_export);
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_preview:
                                AppUtil.openFile((Activity) context, destFile, destFile.getName(), 100, context.getString(R.string.application_not_found_error));
                                break;
                            case R.id.menu_export:
                                // The task copies destPath to a default location resolved from the
                                // original file name, then registers and confirms it on the main
                                // thread.
                                ExportFileTask exportTask = new ExportFileTask(context);
                                exportTask.execute(destPath, item.getFile().getFilename());
                                break;
                        }
                        return true;
                    }
                });
            } else {
                AppUtil.openFile((Activity)context, destFile, destFile.getName(), 100, context.getString(R.string.application_not_found_error));
            }
        } else {
            // When downloads are not allowed, only the restricted preview screens open. Anything
            // that is not a video, including a generic file, goes to the image one.
            if (isVideo) {
                MirariaSecretPreviewVideoActivity.startWithPath(context, destFile.getAbsolutePath());
            } else {
                MirariaSecretPreviewImageActivity.start(context, destFile.getAbsolutePath());
            }
        }
    }

    /**
     * Toggles voice playback for one item. It first releases video, shows the clip's local size,
     * and then either starts the clip, moving the tracked icon to this row, or stops it and resets
     * the icon.
     */
    public void playRecord(WhisperDetailItem item, ImageView view, TextView voiceText, boolean isOut) {
        releasePlayback();

        // Reads the item's local path, so callers must set it first, as the voice binds and
        // onMediaReady do.
        voiceText.setText(FileUtils2.formatSize(new File(item.getLocalFile()).length()));

        // If this item is not the one playing, it starts. Another row's tracked icon is switched
        // back to play, or this row becomes the first tracked icon.
        if (!audioController.isPlaying(item)) {
            audioController.play(item);
            if (currentRecord != null) {
                if (isOut) {
                    switchRecordIcon(view, R.drawable.tc_ic_pause_out, isOut);
                } else {
                    switchRecordIcon(view, R.drawable.tc_ic_pause_in, isOut);
                }
            } else {
                currentRecord = new RecordItem(view, isOut);

                if (isOut) {
                    view.setImageResource(R.drawable.tc_ic_pause_out);
                } else {
                    view.setImageResource(R.drawable.tc_ic_pause_in);
                }
            }
        } else {
            // A second call for the item that is playing stops it, forgets the tracked icon and
            // shows the play icon in the row's direction.
            audioController.stop();
            currentRecord = null;
            if (isOut) {
                view.setImageResource(R.drawable.tc_ic_play_out);
            } else {
                view.setImageResource(R.drawable.tc_ic_play_in);
            }
        }
    }

    /**
     * Turns the previously tracked row's icon back to play in that row's direction, sets the new
     * row's icon, and tracks the new row in its place.
     */
    private void switchRecordIcon(ImageView view, int resourceId, boolean isOut) {
        if (currentRecord.isMe()) {
            currentRecord.getView().setImageResource(R.drawable.tc_ic_play_out);
        } else {
            currentRecord.getView().setImageResource(R.drawable.tc_ic_play_in);
        }

        view.setImageResource(resourceId);
        currentRecord = new RecordItem(view, isOut);
    }

    @Override
    public void onItemChanged(AudioStatusEvent event) {
        if (currentRecord != null) {
            switch (event.getStatus()) {
                case 1:
                    currentRecord.getView().setImageResource(currentRecord.isMe() ? R.drawable.tc_ic_play_out : R.drawable.tc_ic_play_in);
                    break;
                case 3:
                    currentRecord.getView().setImageResource(currentRecord.isMe() ? R.drawable.tc_ic_play_out : R.drawable.tc_ic_play_in);
                    break;
            }
        }
    }

    /**
     * Builds the path <groupware dir>/<fileNo>.<extension> and returns it only if that file
     * exists, otherwise null. If the extension lookup throws, the whole file name is used after
     * the dot instead.
     */
    public static String findCachedFilePath(Context context, String fileName, String fileNo) {
        try {
            fileName = FileUtils.getFileExtension(fileName);
        } catch (Exception e) { }
        String systemPath = String.format(Locale.ENGLISH, "%s/%s", FileStorage.getGroupwareDir(context), fileNo + "." + fileName);
        File f = new File(systemPath);
        if (f.exists()) {
            return systemPath;
        }
        return null;
    }

    /**
     * Returns the expected download path only when a file exists there with exactly the size the
     * server reports. For example, a size of "2048" and a 2048-byte file give the path, while a
     * 1024-byte partial file gives null. A non-numeric size throws NumberFormatException.
     */
    public static String getCompleteDownloadPath(Context context, WhisperDetailItem item) {
        String path = item.getDownloadDestinationPath(context);
        File file = new File(path);
        if (file.exists() && file.length() == Long.parseLong(item.getFile().getSize())) {
            return path;
        }

        return null;
    }


    /**
     * The list is created once and then refilled in place under lock. The entries are copied into
     * the adapter's Vector, so later changes to the caller's list do not reach the adapter. The
     * hasLoadMore flag has no effect here.
     */
    public void setItems(List<WhisperDetailItem> items, boolean hasLoadMore) {
        synchronized (lock) {
            if (this.items == null) {
                this.items = new Vector<>();
            }
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * Walks forward from startIndex, collecting files for as long as the file-bearing entries
     * share startPhoto's unique id, and stops at the first file with another id. Entries without a
     * file are passed over. For ids [X, X, text, Y] from index 0 with X as start, the result holds
     * two files.
     */
    public ArrayList<WhisperDetailItem.FileEntity> collectPhotosFrom(int startIndex, WhisperDetailItem startPhoto) {
        ArrayList<WhisperDetailItem.FileEntity> photos = new ArrayList<>();
        for (int i = startIndex; i < items.size(); i++) {
            WhisperDetailItem item = items.get(i);
            if (item.getFile() != null) {
                if (! item.getUnique_id().equals(startPhoto.getUnique_id())) {
                    break;
                }
                photos.add(item.getFile());
            }
        }
        return photos;
    }

    /**
     * Stored as is; every call site checks it for null before use.
     */
    public void setEventListener(ChatEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setActionListener(ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }


    /**
     * Host-side hooks. The preview flag says whether export should be offered, and the two lookups
     * let download callbacks reach on-screen rows.
     */
    public interface ChatEventListener {
        void onItemPreview(WhisperDetailItem item, boolean exportButton);
        void onHtmlContentClick(int position, WhisperDetailItem item);
        void onUserClick(RosterUser user);

        boolean isPositionVisible(int position);
        RecyclerView.ViewHolder findViewHolder(int position);
    }

    /**
     * Download control for file, voice and video rows. This adapter always passes a null progress
     * callback to startDownload.
     */
    public interface ItemActionListener {
        void startDownload(int position, WhisperDetailItem item, WhisperDetailActivity.DownloadProgressCallback callback);
        void cancelDownload(int position, WhisperDetailItem item);
    }

    /**
     * Sets the sender name at once and posts the avatar load to the UI thread. A known roster
     * user's key, photo time and gender are used; otherwise the item's key with photo time -999
     * and a non-female flag.
     */
    private void bindSenderInfo(final WhisperDetailItem item, final UserChatViewHolder holder) {
        final String userKey = item.getUserKey(context);
        final RosterUser user = findUser(userKey);
        holder.userName.setText(item.getName());

        if (context != null) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (user != null) {
                        avatarLoader.load(context, glide, user.getUserKey(), user.getPhotoTime(), user.isFemale(), holder.userAvatar, false);
                    } else {
                        avatarLoader.load(context, glide, userKey, -999L, false, holder.userAvatar, false);
                    }
                }
            });

        }
    }

    /**
     * Shows the date header with the item's time when the item is marked to show a date, and hides
     * it otherwise, so recycled holders never keep a stale header.
     */
    private void bindDateHeader(MediaChatViewHolder holder, WhisperDetailItem item) {
        if (item.isShowDate()) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.showDate(item.getTime());
        } else {
            holder.header.setVisibility(View.GONE);
        }
    }
}
