/*
 * Lets the user write or edit a board post in a room: a notice checkbox, a body text field and a
 * list of attached files, then uploads the attachments and saves the post. WriteAdapter shows
 * these as rows 0, 1 and 2 onward over one BoardItem, which the fragment takes from its arguments.
 * On send, sendBoard snapshots the attachments, and processAttachment and continueUpload walk them
 * by index: files without a key go through an UploadThread, photos also get a Base64 thumbnail
 * registered, and once the index passes the end a BoardSaveRequest posts the body, kind and
 * collected file keys. The host activity, cast to WriteListener on attach, supplies the keyboard
 * panel views and receives saved items and removal requests. Volley requests share requestTag so
 * that onDestroy can cancel them.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import com.android.volley.VolleyError;

import com.android.volley.Response;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.messenger.RequestManager;
import com.google.gson.Gson;
import com.miraria.bravotalk.R;
import com.miraria.core.util.BitmapUtils;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.KeyboardUtil;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.client.groupware.board.model.BoardItem;
import com.miraria.globalmessenger.client.groupware.board.model.ResultResponse;
import com.miraria.globalmessenger.client.groupware.board.model.UploadFileResponse;
import com.miraria.globalmessenger.model.whisper.AttachmentFile;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.groupware.BaseWhisperFragment;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.Logger2;
import com.garteno.lib.widget.popupmenuchat.KBMenuChat;
import com.garteno.lib.widget.popupmenuchat.KBView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.messenger.AccountStore;
import app.messenger.BoardSaveRequest;
import app.messenger.BaseUploadRequest;
import app.messenger.ConfirmDialogFragment;
import app.messenger.DownloadListener3;
import app.messenger.FileAttachmentHolder;
import app.messenger.FileImageLoader;
import app.messenger.FileUploadRequest;
import app.messenger.HttpPostClient;
import app.messenger.HttpRequest2;
import app.messenger.ImageOptions;
import app.messenger.MessageGroup;
import com.android.volley.Request;
import app.messenger.ThumbnailRegisterRequest;

public class BoardWriteFragment extends BaseWhisperFragment implements BoardAttachmentCallback {
    /**
     * Formats a kilobyte count with thousands grouping and up to three fraction digits; formatSize
     * only passes whole numbers, so 1500 becomes "1,500" in a locale that groups with commas.
     */
    public static final DecimalFormat SIZE_FORMAT = new DecimalFormat("###,###.###");
    //currently active account key
    private String userKey;
    //The adapter that is bound to the RecyclerView
    private WriteAdapter adapter;
    //A list to hold selected attachments
    private List<BoardAttachment> attachments;

    /**
     * Panel view found as R.id.viewBebind; it is hidden in onCreateView and then handed to
     * menuChat.initWithBoard.
     */
    private View behindView;

    /**
     * The upload in flight, if any; showUploadError and onDestroy cancel it, and each
     * continueUpload step that needs a file upload replaces it with a new thread.
     */
    private UploadThread uploadThread;

    private RecyclerView recyclerView;
    //Flag indicating whether there are unsaved changes
    public boolean hasChanges;
    //Flag indicating that the edited item should be passed back to the host
    public boolean pendingSend;
    //The original body text loaded from arguments
    private String originalBody = "";
    /**
     * Input menu from the layout; its message input is tied to the body EditText when that row's
     * holder is first created, so it must be found in onCreateView before the adapter builds rows.
     */
    private KBMenuChat menuChat;

    /**
     * Keyboard panel view; while isShow() is true, the back and leave checks route through
     * menuChat.openAttachBoard instead of leaving.
     */
    private KBView keyboardView;
    //Callbacks to the hosting activity
    WriteListener callbacks;
    //A unique tag used to cancel network requests
    private String requestTag;
    //A handler for posting UI updates on the main thread
    private final Handler handler = new Handler();

    /**
     * Stores the room key and the item to edit as arguments; the getters below read them back, so
     * both survive fragment recreation.
     */
    public static Fragment newInstance(String roomKey, BoardItem item) {
        Bundle args = new Bundle();
        args.putString("extra_room_key", roomKey);
        args.putParcelable("EXTRA_BOARD_ITEM", item);

        Fragment fragment = new BoardWriteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the item passed to newInstance, or null when there are no arguments;
     * onActivityCreated hands it to the adapter, so it is the same object the adapter edits.
     */
    private BoardItem getArgItem() {
        Bundle args = getArguments();
        if (args != null) {
            return (BoardItem) args.getParcelable("EXTRA_BOARD_ITEM");
        }
        return null;
    }

    /**
     * Falls back to an empty room key when there are no arguments; the save request sends whatever
     * this returns.
     */
    private String getRoomKey() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString("extra_room_key");
        }
        return "";
    }

    /**
     * Merges new attachments into the adapter's item, then scrolls to the last row. The scroll is
     * posted so it runs after the RecyclerView has laid out the new rows; nothing happens before
     * onActivityCreated has created the adapter.
     */
    public void addAttachments(List<BoardAttachment> list) {
        if (adapter != null) {
            adapter.addAttachments(list);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            });
        }
    }

    /**
     * Called by an attachment row's delete button; the fragment does not drop the file here but
     * asks the host through callbacks, and the row stays until removeAttachment runs.
     */
    @Override
    public void onAttachmentRemoved(BoardAttachment attachment) {
        if (callbacks != null) {
            callbacks.onAttachmentRemoveRequested(attachment);
        }
    }

    /** Rows of this screen offer only removal: no download action comes from them. */
    @Override
    public void onAttachmentAction(BoardAttachment attachment, BoardDetailActivity.FileDownloadCallback callback) {
    }

    /**
     * Shows one BoardItem in a fixed layout: position 0 is the notice checkbox, position 1 the
     * body editor, and each later position one attachment, so attachment i sits at position i + 2.
     * Checkbox and text changes are written straight into the item's BoardInfo.
     */
    private static class WriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_CHECK_BOX = 0;
        private static final int TYPE_EDIT_TEXT = 1;
        private static final int TYPE_ATTACHMENT = 2;
        private LayoutInflater inflater;

        private Context context;
        private ImageOptions defaultOptions;
        private ImageOptions thumbOptions;
        private FileImageLoader imageLoader;
        private com.bumptech.glide.RequestManager requestManager;
        private EditHolder editHolder;
        private CheckHolder checkHolder;
        private BoardItem item;
        private BoardAttachmentCallback attachmentListener;
        /**
         * True while a send is running; it hides every delete button and lets progress bars show
         * for files that still have no key.
         */
        private boolean uploading;
        private BoardWriteFragment fragment;

        /**
         * Thumbnail options use the cell photo width with center crop and an error drawable;
         * defaultOptions is used for the file type icons.
         */
        WriteAdapter(BoardWriteFragment f, Context c, com.bumptech.glide.RequestManager glideRequestManager) {
            this.context = c;
            this.fragment = f;
            this.requestManager = glideRequestManager;
            item = new BoardItem();
            imageLoader = new FileImageLoader(c);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int width = c.getResources().getDimensionPixelSize(R.dimen.cell_photo_size_width);
            defaultOptions = ImageHelper.createRequestOptions();
            thumbOptions = (new ImageOptions()).setWidth(width).setErrorRes(R.drawable.tc_bg_error_1).centerCrop().build();
        }

        /**
         * Two fixed rows plus one per attachment, so a null list still shows the checkbox and the
         * editor.
         */
        @Override
        public int getItemCount() {
            if (item.getAttachmentList() != null) {
                return 2 + item.getAttachmentList().size();
            }
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_CHECK_BOX;
            } else if (position == 1) {
                return TYPE_EDIT_TEXT;
            } else {
                return TYPE_ATTACHMENT;
            }
        }

        /**
         * The checkbox and editor holders are built once and reused because each of those rows
         * appears only once; only attachment rows get a fresh holder on each call. Creating the
         * editor holder is also where menuChat gets its input field.
         */
        @Override @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_CHECK_BOX:
                    if (checkHolder == null) {
                        View view = inflater.inflate(R.layout.cell_board_check_box, parent, false);
                        checkHolder = new CheckHolder(view);
                    }
                    return checkHolder;
                case TYPE_EDIT_TEXT:
                    if (editHolder == null) {
                        View view = inflater.inflate(R.layout.cell_board_edit_text, parent, false);
                        editHolder = new EditHolder(view);
                        //Bind the KBMenuChat to this EditText so it can handle input
                        fragment.menuChat.setMessageInput(editHolder.input);
                    }
                    return editHolder;
                case TYPE_ATTACHMENT:
                    View view = inflater.inflate(R.layout.cell_board_item_attach_file, parent, false);
                    return new FileAttachmentHolder(view);
                default:
                    view = inflater.inflate(R.layout.cell_board_item_attach_file, parent, false);
                    return new FileAttachmentHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case TYPE_CHECK_BOX:
                    CheckHolder checkHolder = (CheckHolder) holder;
                    checkHolder.checkBox.setText(R.string.board_tab_notify);
                    // The listener is cleared before setChecked so that restoring the stored state
                    // does not run the previous listener; kind "1" means checked and "0"
                    // unchecked.
                    checkHolder.checkBox.setOnCheckedChangeListener(null);
                    checkHolder.checkBox.setChecked("1".equals(item.getBoardInfo().getKind()));
                    checkHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            item.getBoardInfo().setKind(isChecked ? "1" : "0");
                        }
                    });
                    break;
                case TYPE_EDIT_TEXT:
                    EditHolder editHolder = (EditHolder) holder;
                    editHolder.input.setText(item.getBoardInfo().getBodyContent());
                    // Each text change is copied into the item's body, so the item holds the
                    // latest text even before sendBoard reads the field again.
                    editHolder.input.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            item.getBoardInfo().setBodyContent(s.toString());
                        }
                    });
                    break;
                case TYPE_ATTACHMENT:
                    FileAttachmentHolder holder1 = (FileAttachmentHolder) holder;
                    // Skips the two fixed rows: position 3, for example, maps to attachment index
                    // 1.
                    int attachmentIndex = attachmentIndex(position);
                    final BoardAttachment attachment = item.getAttachmentList().get(attachmentIndex);

                    holder1.nameText.setText(attachment.getFileName());
                    holder1.sizeText.setText(formatSize(attachment.getFileSize()));

                    // Both branches hide the delete button during an upload; the progress bar
                    // shows only for a file that has no key yet, while an upload runs and below
                    // 100 percent, and never for a file that already has a key.
                    if (TextUtils.isEmpty(attachment.getFileKey())) {
                        holder1.deleteButton.setVisibility(uploading ? View.GONE : View.VISIBLE);
                        holder1.progressBar.setVisibility(uploading && attachment.getProcessPercent() < 100 ? View.VISIBLE : View.GONE);
                    } else {
                        holder1.deleteButton.setVisibility(uploading ? View.GONE : View.VISIBLE);
                        holder1.progressBar.setVisibility(View.GONE);
                    }

                    // The percentage is set even while the bar is hidden, so it is current as soon
                    // as the bar appears.
                    holder1.progressBar.setProgress(attachment.getProcessPercent());

                    holder1.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (attachmentListener != null) {
                                attachmentListener.onAttachmentRemoved(attachment);
                            }
                        }
                    });

                    // A photo uses its local file when the path exists on disk and otherwise loads
                    // the server thumbnail by file key; other files show an icon chosen by their
                    // extension.
                    if (attachment.isPhoto()) {
                        if (TextUtils.isEmpty(attachment.getFilePath()) || !new File(attachment.getFilePath()).exists()) {
                            imageLoader.loadFileThumbnail(context, requestManager, attachment.getFileKey(), holder1.thumbnail);
                        } else {
                            requestManager.load(attachment.getFilePath()).apply(thumbOptions).into(holder1.thumbnail);
                        }
                    } else {
                        String ext = FileUtils.getFileExtension(attachment.getFileName());
                        int res = FileIconResolver.getIconForExtension(ext);
                        requestManager.load(res).apply(defaultOptions).into(holder1.thumbnail);
                    }
                    break;
            }
        }

        public BoardItem getItem() {
            return item;
        }

        /**
         * Adds each attachment not already present, compared with contains, so adding the same
         * list twice leaves a single copy; a null list only refreshes the rows.
         */
        public void addAttachments(List<BoardAttachment> list) {
            if (list != null) {
                for (BoardAttachment attachment : list) {
                    if (!item.getAttachmentList().contains(attachment)) {
                        item.getAttachmentList().add(attachment);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Rebinds every row so the delete buttons and progress bars follow the new state.
         */
        public void setUploading(boolean b) {
            this.uploading = b;
            notifyDataSetChanged();
        }

        /**
         * A null item is ignored and the empty item made in the constructor stays, but the rows
         * are still refreshed.
         */
        public void setItem(BoardItem item) {
            if (item != null) {
                this.item = item;
            }
            notifyDataSetChanged();
        }

        public void setAttachmentListener(BoardAttachmentCallback listener) {
            this.attachmentListener = listener;
        }

        /**
         * Maps between adapter positions and attachment indices across the two fixed rows:
         * position 4 is index 2, and index 2 is position 4.
         */
        private int attachmentIndex(int position) {
            return position - 2;
        }

        private int positionOf(int index) {
            return index + 2;
        }

        void release() {

        }
    }

    /**
     * Runs one multipart file upload on its own thread and reports progress, the resulting file
     * key or a failure back to the fragment for the attachment at index.
     */
    private static class UploadThread extends Thread {
        private BaseUploadRequest request;
        private HttpPostClient httpClient;
        /**
         * Weak, so a long upload does not keep a destroyed fragment in memory; the listener checks
         * it and cancels the upload once the fragment is gone.
         */
        private WeakReference<BoardWriteFragment> fragmentRef;

        private int index;

        UploadThread(BoardWriteFragment fragment, BaseUploadRequest request, int index) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.request = request;
            httpClient = new HttpPostClient(fragment.getContext());
            this.index = index;
        }

        /**
         * Hands the request's URL, headers and parts to the HTTP client with a listener that maps
         * its events to fragment calls.
         */
        @Override
        public void run() {
            httpClient.execute(request.getUrl(), request.getHeaders(), request.getParts(), new DownloadListener3() {
                @Override
                public void onStarted(HttpRequest2 request) {

                }

                @Override
                public void onProgress(HttpRequest2 request, long uploaded) {
                    BoardWriteFragment fragment = fragmentRef.get();
                    if (fragment != null && UploadThread.this.request.getContentLength() > 0) {
                        // Share of the request's content length sent so far: 512 of 2048 bytes
                        // gives 25. A full 100 is shown as 99 because an attachment reaches 100
                        // only after processAttachment has handled its key; the positive length
                        // check above avoids division by zero.
                        final int p = (int) (uploaded * 100 / UploadThread.this.request.getContentLength());
                        fragment.updateAttachmentProgress(index, p == 100 ? 99 : p);
                    }
                }

                @Override
                public void onFinished(HttpRequest2 request, String result) {
                    Logger2.logDebug("BoardWriteFragment", result);
                    // A body that Gson cannot parse leaves response null, which is then treated as
                    // a failed upload.
                    UploadFileResponse response = null;
                    try {
                        response = new Gson().fromJson(result, UploadFileResponse.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BoardWriteFragment fragment = fragmentRef.get();
                    if (fragment != null) {
                        // Success needs both the success flag and a non-empty file key; anything
                        // else stops the whole send through showUploadError.
                        if (response == null || !response.isSuccess() || TextUtils.isEmpty(response.getFileKey())) {
                            fragment.showUploadError();
                        } else {
                            fragment.processAttachment(index, response.getFileKey());
                        }
                    } else {
                        // The fragment has been collected and no one is left to report to, so the
                        // client is cancelled.
                        cancel();
                    }
                }

                @Override
                public void onError(int statusCode, Throwable e) {
                    Logger2.logDebug("BoardWriteFragment", "" + statusCode + " " + e.getMessage());
                    BoardWriteFragment fragment = fragmentRef.get();
                    if (fragment != null) {
                        fragment.showUploadError();
                    } else {
                        cancel();
                    }
                }
            });
        }

        /**
         * Stops the HTTP client and interrupts this thread; called by the fragment and by the
         * listener when the fragment is gone.
         */
        void cancel() {
            if (httpClient != null) {
                httpClient.cancel();
            }
            interrupt();
        }
    }

    /**
     * Holder for the single body editor row; its EditText is also handed to menuChat.
     */
    private static class EditHolder extends RecyclerView.ViewHolder {
        EditText input;

        EditHolder(View v) {
            super(v);
            input = (EditText) v.findViewById(R.id.ed_chat);
        }
    }

    private static class CheckHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        CheckHolder(View v) {
            super(v);
            checkBox = (CheckBox) v.findViewById(R.id.check_box);
        }
    }

    /**
     * Posted to the handler because the upload listener calls it. The index is checked against the
     * current snapshot list so an out-of-range callback is skipped, and the matching row is found
     * through positionOf.
     */
    private void updateAttachmentProgress(final int index, final int p) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (attachments != null && index < attachments.size()) {
                    attachments.get(index).setProcessPercent(p);
                    adapter.notifyItemChanged(adapter.positionOf(index));
                }
            }
        });
    }

    /**
     * Returns a string resource for the warning toast when the body is empty, or 0 when it is
     * valid, so sendBoard treats any positive value as an error.
     */
    private int validateBody(BoardItem item) {
        String body = item.getBoardInfo().getBodyContent();
        if (TextUtils.isEmpty(body)) {
            return R.string.whisper_detail_warning_message;
        } else {
            return 0;
        }
    }

    /**
     * Index -1 makes processAttachment skip the per-file step and begin at attachment 0.
     */
    private void startAttachmentUpload() {
        processAttachment(-1, "");
    }

    /**
     * Posted because failures arrive from the upload listener or from Volley callbacks. It stops
     * any running upload, clears the uploading state so sendBoard accepts a new attempt, and
     * resets every percentage to 0; file keys already set are kept, so a later send skips
     * uploading those files again.
     */
    private void showUploadError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), R.string.board_upload_file_error, Toast.LENGTH_SHORT).show();
                if (uploadThread != null) {
                    uploadThread.cancel();
                    uploadThread = null;
                }
                if (adapter != null) {
                    adapter.setUploading(false);
                }

                if (attachments != null) {
                    for (BoardAttachment attachment : attachments) {
                        attachment.setProcessPercent(0);
                    }
                }

            }
        });
    }

    /**
     * Handles a failed save request: the toast, the cleared uploading state and the reset
     * percentages follow showUploadError, but no upload thread is touched.
     */
    private void showWriteError() {
        Toast.makeText(getContext(), R.string.board_write_error, Toast.LENGTH_SHORT).show();
        if (adapter != null) {
            adapter.setUploading(false);
        }

        if (attachments != null) {
            for (BoardAttachment attachment : attachments) {
                attachment.setProcessPercent(0);
            }
        }
    }

    /**
     * Finishes the attachment at index, then moves on. It stores the key if the attachment had
     * none, and for a photo decodes a preview scaled to the chat preview width, compresses it as
     * JPEG at quality 50 and registers it as Base64. With a thumbnail, the chain continues from
     * the registration response; without one, the attachment is marked 100 and the method falls
     * through to continueUpload(index + 1). An index of -1 skips straight to starting at index 0.
     */
    private void processAttachment(final int index, String fileKey) {

        if (index >= 0) {
            // update file key
            BoardAttachment attachment = attachments.get(index);
            if (TextUtils.isEmpty(attachment.getFileKey())) {
                attachment.setFileKey(fileKey);
            }

            // register thumb with image file
            String thumb = "";
            if (attachment.isPhoto()) {
                int chatPreviewSize = ImageHelper.getChatPreviewWidth(getContext());
                Bitmap previewBitmap = BitmapUtils.decodeScaledRotatedFile(attachment.getFilePath(), chatPreviewSize, chatPreviewSize);
                if (previewBitmap != null) {
                    // The bitmap is recycled right after compression because only the encoded
                    // bytes are needed.
                    byte[] bytes = BitmapUtils.compressToJpegBytes(previewBitmap, 50);
                    if (bytes != null) {
                        thumb = Base64.encodeToString(bytes, Base64.DEFAULT);
                    }
                    previewBitmap.recycle();
                }
            }

            // The return below matters: while a thumbnail is being registered, only its success
            // callback may continue the chain, so the fall-through path must not also call
            // continueUpload.
            if (!TextUtils.isEmpty(thumb)) {
                Request<ResultResponse> request = new ThumbnailRegisterRequest(getContext(), fileKey, thumb, new Response.Listener<ResultResponse>() {
                    @Override
                    public void onResponse(ResultResponse response) {
                        if (response.isSuccess()) {
                            updateAttachmentProgress(index, 100);
                            continueUpload(index + 1);
                        } else {
                            showUploadError();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        showUploadError();
                    }
                });

                // Tagged so that onDestroy can cancel it together with this fragment's other
                // requests.
                request.setTag(requestTag);
                RequestManager.getInstance(getContext()).getRequestQueue().add(request);
                return;
            } else {
                updateAttachmentProgress(index, 100);
            }
        }
        int attachmentIndex = index + 1;

        // Posted because this method can be reached from the upload listener; it keeps the rows in
        // the uploading state while the chain goes on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setUploading(true);
            }
        });
        continueUpload(attachmentIndex);
    }

    /**
     * Starts the next step for attachment attachmentIndex or, past the last one, saves the post. A
     * file with no key gets a new UploadThread that uses userKey; a file that already has a key,
     * such as one kept from an earlier attempt, goes straight to processAttachment. For two
     * attachments the calls run 0, 1, then 2, which triggers the save.
     */
    private void continueUpload(int attachmentIndex) {
        if (attachments != null && attachmentIndex < attachments.size()) {
            BoardAttachment attachment = attachments.get(attachmentIndex);
            if (TextUtils.isEmpty(attachment.getFileKey())) {
                AttachmentFile attachmentFile = new AttachmentFile("file", new File(attachment.getFilePath()));
                uploadThread = new UploadThread(this, new FileUploadRequest(getContext(), userKey, attachment.isPhoto(), attachmentFile), attachmentIndex);
                uploadThread.start();
            } else {
                processAttachment(attachmentIndex, attachment.getFileKey());
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger2.logDebug("BoardWriteFragment", "ALL FILE ATTACHMENT IS UPLOADED");
                    final BoardItem item = adapter.item;
                    // The kind is read again from the checkbox at save time rather than from the
                    // item, so this row's holder must already exist.
                    final int kind = adapter.checkHolder.checkBox.isChecked() ? 1 : 0;
                    loadingWidget.showDefaultLoading();
                    final String roomKey =  getRoomKey();
                    // Only a new post, one without an item key, takes the server's registration
                    // time into the broadcast BoardInfo; an edit sends an empty time.
                    final boolean hasItemKey = !TextUtils.isEmpty(item.getBoardInfo().getItemKey());

                    Request<ResultResponse> request = new BoardSaveRequest(getContext(), item.getBoardInfo().getItemKey(), roomKey, userKey,
                            item.getBoardInfo().getBodyContent(), kind, collectFileKeys(item), new Response.Listener<ResultResponse>() {

                        @Override
                        public void onResponse(ResultResponse response) {
                            // On success, the saved post is broadcast to the room through
                            // MessengerCenterService with the key the server returned, and the
                            // host gets the adapter's item; otherwise only the uploading state is
                            // reset, with no message. The loading bar is hidden in both cases.
                            if (response.isSuccess()) {
                                BoardInfo info = new BoardInfo();
                                info.setItemKey(response.getBoardKey());
                                info.setKind("" + kind);
                                info.setBodyContent(item.getBoardInfo().getBodyContent());
                                info.setUserKey(userKey);
                                String regtime = !hasItemKey ? response.getRegTime() : "";
                                info.setRegTime(regtime);
                                MessengerCenterService.sendBoardInfo(getContext(), roomKey, info);
                                if (callbacks != null) {
                                    callbacks.onBoardItemSaved(adapter.item);
                                }
                            } else {
                                adapter.setUploading(false);
                            }
                            loadingWidget.hide();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            showWriteError();
                            loadingWidget.hide();
                        }
                    });

                    request.setTag(requestTag);
                    RequestManager.getInstance(getContext()).getRequestQueue().add(request);
                }
            });

        }
    }

    /**
     * Keys of the attachments that have one, in list order; attachments without a key are left out
     * instead of being sent as empty strings.
     */
    private ArrayList<String> collectFileKeys(BoardItem item) {
        ArrayList<String> list = new ArrayList<>();
        if (item.getAttachmentList() != null) {
            for (BoardAttachment attachment : item.getAttachmentList()) {
                if (!TextUtils.isEmpty(attachment.getFileKey())) {
                    list.add(attachment.getFileKey());
                }
            }
        }
        return list;
    }

    /**
     * Removes from the argument item's list, which is the adapter's item once onActivityCreated
     * has passed a non-null argument to setItem, then redraws all rows.
     */
    public void removeAttachment(BoardAttachment attachment) {
        getArgItem().getAttachmentList().remove(attachment);
        adapter.notifyDataSetChanged();
    }

    /**
     * Non-null only when pendingSend is set and the adapter exists.
     */
    public BoardItem getPendingItem() {
        return pendingSend && adapter != null ? adapter.item : null;
    }

    /**
     * When the keyboard panel is showing, calls menuChat.openAttachBoard and returns true so the
     * caller treats the back press as handled; otherwise it does nothing and returns false.
     */
    public boolean closeKeyboardPanelIfOpen() {
        if (keyboardView != null && keyboardView.isShow()) {
            menuChat.openAttachBoard();
            return true;
        }

        return false;
    }

    /**
     * Same panel handling as closeKeyboardPanelIfOpen, without the result.
     */
    public void closeKeyboardPanel() {
        if (keyboardView != null && keyboardView.isShow()) {
            menuChat.openAttachBoard();
        }
    }

    /**
     * Hides the soft keyboard from the body editor once its row exists; it also runs before every
     * send.
     */
    @Override
    public void onBackAction() {
        if (adapter != null && adapter.editHolder != null) {
            KeyboardUtil.hideKeyboard(getContext(), adapter.editHolder.input);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A random tag per fragment instance lets onDestroy cancel exactly this fragment's Volley
        // requests.
        requestTag = UUID.randomUUID().toString();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement WriteListener, or this cast throws ClassCastException; onDetach
        // clears the field, and later callbacks are then skipped.
        callbacks = (WriteListener) activity;
    }

    /**
     * Finds the views; the inherited loadingWidget is bound to the loading bar here, which the
     * save step relies on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_board_write, container, false);
        loadingWidget.bindViews(view, R.id.loading_bar);
        behindView = view.findViewById(R.id.viewBebind);
        menuChat = view.findViewById(R.id.chatmenu);
        menuChat.setMultiSelect(false);
        menuChat.setNoteEnabled(false);
        menuChat.setBoardWrite(true);
        keyboardView = view.findViewById(R.id.kb_view);

        behindView.setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.recycle_view);
        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(lm);
        return view;
    }

    /**
     * Wires menuChat to the host's bottom sheet, toolbar and listeners when a host is attached,
     * then creates the adapter only once, so a recreated view reuses the same adapter and its
     * item. originalBody records the starting text for checkDraftBeforeLeave, with a null body
     * taken as empty.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (callbacks != null) {
            menuChat.initWithBoard(getActivity().getWindow().getDecorView(), getActivity(), null, callbacks.getBottomSheet(), behindView, callbacks.getKeyboardToolbar(),
                    keyboardView, callbacks.getSheetListener(), callbacks.getAttachmentListener());
        }
        if (adapter == null) {
            adapter = new WriteAdapter(this, getContext(), GlideHelper.getGlideRequests(this));
            adapter.setAttachmentListener(this);
        }
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        recyclerView.setAdapter(adapter);

        BoardItem argItem = getArgItem();
        if (argItem != null && argItem.getBoardInfo() != null) {
            originalBody = TextUtils.isEmpty(argItem.getBoardInfo().getBodyContent()) ? "" : argItem.getBoardInfo().getBodyContent();
        }
        adapter.setItem(argItem);
    }

    /**
     * Cancels every queued request that carries requestTag, then stops a running upload thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RequestManager.getInstance(getContext()).getRequestQueue().cancelAll(requestTag);

        if (adapter != null) {
            adapter.release();
        }
        if (uploadThread != null) {
            uploadThread.cancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * The send action hides the keyboard first, then starts the send with the adapter's item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_board_send) {
            onBackAction();
            sendBoard(adapter.item);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_board_write, menu);
    }

    /**
     * Converts a byte count given as text into whole kilobytes, rounding down with a minimum of 1:
     * "2048" gives "2 KB", "500" gives "1 KB", and null or empty also gives "1 KB". Text that is
     * not a number makes Long.parseLong throw NumberFormatException.
     */
    public static String formatSize(String name) {
        long size = 1;
        if (name != null && !name.equals("")) {
            long n = Long.parseLong(name) / 1024;
            size = n != 0 ? n : 1;
        }
        return SIZE_FORMAT.format(size) + " KB";
    }

    /**
     * Starts a send unless one is already running. It refreshes userKey from the active account,
     * keeping the previous key when there is none, and stops silently when no key is known. The
     * current text and checkbox are copied into the item, and the body must be non-empty. The
     * attachments are then copied into a new list, so the upload chain indexes a snapshot while
     * the adapter keeps its own list.
     */
    private void sendBoard(BoardItem item) {
        if (adapter.uploading) {
            return;
        }
        Account account = AccountStore.findActive(getContext());
        if (account != null) {
            userKey = account.getUserKey();
        }
        if (TextUtils.isEmpty(userKey)) {
            return;
        }

        item.getBoardInfo().setBodyContent(adapter.editHolder.input.getText().toString());
        item.getBoardInfo().setKind(adapter.checkHolder.checkBox.isChecked() ? "1" : "0");

        int error = validateBody(item);
        if (error > 0) {
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            return;
        }
        attachments = new ArrayList<>();
        attachments.addAll(item.getAttachmentList());
        adapter.setUploading(true);
        startAttachmentUpload();
    }

    /**
     * Passes forwarded messages to the input menu; ignored until onCreateView has found it.
     */
    public void forwardAttachment(MessageGroup messageGroup) {
        if (menuChat != null) {
            menuChat.forwardAttachment(messageGroup);
        }
    }

    /**
     * Returns true when the caller may leave at once. An open keyboard panel is handled first and
     * blocks leaving. With showDraftDialog set, leaving is allowed only when the body is empty,
     * was empty at the start, and hasChanges is false; if pendingSend is also set, the host gets
     * the item and false is returned. Any other case shows a draft confirmation dialog and returns
     * false; without showDraftDialog the answer is always true.
     */
    public boolean checkDraftBeforeLeave(boolean showDraftDialog) {
        if (closeKeyboardPanelIfOpen()) {
            return false;
        }

        if (showDraftDialog) {
            // Together with the next check, this holds only when both texts are empty: "hello"
            // left unchanged from "hello" still fails this test and shows the dialog.
            if (adapter.editHolder.input.getText().toString().equals("") || originalBody.equals("")) {
                if (adapter.editHolder.input.getText().toString().equals(originalBody)) {
                    if (!hasChanges) {
                        if (pendingSend) {
                            if (callbacks != null) {
                                callbacks.onBoardItemSaved(adapter.getItem());
                            }
                            return false;
                        }

                        return true;
                    }
                }
            }

            ConfirmDialogFragment.newInstanceWithHolder(-1, R.string.common_title_draft_whisper, 123450, null)
                    .show(getFragmentManager(), "ConfirmDialogFragment");

            return false;
        }

        return true;
    }

    /**
     * Implemented by the host activity: it provides the views and listeners that menuChat needs in
     * onActivityCreated, and it receives saved items and removal requests.
     */
    interface WriteListener {
        Toolbar getKeyboardToolbar();

        ViewGroup getBottomSheet();

        void onBoardItemSaved(BoardItem item);

        KBMenuChat.BoardListener getAttachmentListener();

        KBMenuChat.SheetListener getSheetListener();

        void onAttachmentRemoveRequested(BoardAttachment attachment);
    }
}
