/*
 * Shows a room's board posts in a list with swipe-to-refresh and load-more, and fetches them page
 * by page with Volley requests. Each page request sends the cursor minTime. The response either
 * replaces the list (fresh load) or is appended to it (load-more), and the minTime it returns
 * becomes the next cursor; an empty cursor means there are no more pages. The loading flag stops
 * refresh and load-more from overlapping a running request, and every request carries one
 * per-fragment tag so onDestroy can cancel them. Taps on posts, comment buttons and avatars go to
 * the hosting activity through BoardInfoCallback, and the nested adapter binds each post with up
 * to ten attachment slots.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import app.messenger.FileUtils2;

import com.android.volley.VolleyError;

import com.android.volley.Response;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.messenger.RequestManager;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.client.groupware.board.model.BoardItem;
import com.miraria.globalmessenger.client.groupware.board.model.BoardListResponse;
import com.miraria.globalmessenger.client.groupware.board.model.ResultResponse;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.component.BoardAttachmentItem;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.TimeUtils;
import com.garteno.core.widget.loadmorelistview.LoadMoreRecycleUniversalView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.messenger.AccountStore;
import app.messenger.BoardCommentMenuDialog;
import app.messenger.BoardDeleteRequest2;
import app.messenger.BoardListRequest2;
import app.messenger.BoardViewHolder;
import app.messenger.ContactProviderHelper;
import app.messenger.FileImageLoader;
import app.messenger.PhotoLoader;
import com.android.volley.Request;
import app.messenger.WarningOverlayBase;

public class BoardListAllFragment extends WarningOverlayBase implements UserInfoCallback {

    private static final String TAG = "BoardListAllFragment";
    /**
     * Argument key under which newInstance stores the room key that getRoomKey reads back for
     * every list request.
     */
    private static final String EXTRA_ROOM_KEY = "extra_room_key";
    private SwipeRefreshLayout swipeRefresh;
    private LoadMoreRecycleUniversalView listView;
    private BoardListAdapter adapter;
    private TextView infoText;
    private ProgressBar progressBar;
    private ProgressBar bottomProgress;
    /** Thời gian cạnh dưới của danh sách đang hiện (để loadmore). */
    private String minTime;

    /** Thẻ gắn cho mọi request của fragment này. */
    private String requestTag;
    /** Cờ cho biết đang có request chạy. */
    private boolean loading;

    /**
     * Set through setReloadOnResume and checked only in onActivityCreated when the adapter already
     * exists; it triggers one fresh load and is then cleared.
     */
    private boolean reloadOnResume;

    /**
     * The hosting activity, cast in onAttach and set to null in onDetach, so it is null whenever
     * the fragment is detached.
     */
    private BoardInfoCallback listener;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // On first creation the adapter is null, so it is built and the first page is requested.
        // When the view is recreated, the adapter kept in the field is reused and the list reloads
        // only if reloadOnResume was set.
        super.onActivityCreated(savedInstanceState);
        if (adapter == null) {
            // The top spinner is shown for the first load only when SessionUtil.isSipEnabled
            // returns true.
            progressBar.setVisibility(SessionUtil.isSipEnabled(getContext()) ? View.VISIBLE : View.GONE);
            adapter = new BoardListAdapter(getContext(), this, GlideHelper.getGlideRequests(this));
            adapter.setListener(this);
            // A fresh load starts from the cursor given by TimeStampUtil.tomorrowEpochSeconds()
            // rather than from the last stored cursor, and the same reset is used by refresh,
            // reload and reloadOnResume.
            this.minTime =  TimeStampUtil.tomorrowEpochSeconds();
            loadBoardList(getRoomKey(), false, minTime);
        } else {
            progressBar.setVisibility(View.GONE);
            if (this.reloadOnResume) {
                this.minTime =  TimeStampUtil.tomorrowEpochSeconds();
                loadBoardList(getRoomKey(), false, minTime);
                this.reloadOnResume = false;
            }
        }
        // Runs on every call because onCreateView inflates a new list view each time, even when
        // the adapter is reused.
        listView.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh during a running request is dropped and its spinner stopped,
                // so two responses never race to replace the list.
                if (!loading) {
                    // force reload
                    minTime =  TimeStampUtil.tomorrowEpochSeconds();
                    loadBoardList(getRoomKey(), false, minTime);
                } else swipeRefresh.setRefreshing(false);
            }
        });
        listView.setOnLoadMoreListener(new LoadMoreRecycleUniversalView.OnRecycleLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!loading) {
                    // An empty cursor means the last response reported no further page, so no
                    // request is sent.
                    if (!TextUtils.isEmpty(minTime)) {
                        bottomProgress.setVisibility(View.VISIBLE);
                        loadBoardList(getRoomKey(), true, minTime);
                    }
                } else {
                    // Ends the load-more indicator when the request is refused because another one
                    // is still running.
                    listView.finishLoading();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement BoardInfoCallback.
        listener = (BoardInfoCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A fresh UUID per fragment instance, so cancelAll in onDestroy removes only this
        // fragment's requests and their listeners are not called afterwards.
        requestTag = UUID.randomUUID().toString();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_board, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_board_list_all, container, false);
        swipeRefresh = v.findViewById(R.id.swipe_refresh);
        listView = v.findViewById(R.id.fl_listview_file);
        bottomProgress = v.findViewById(R.id.progress_bar_image_bottom);
        progressBar = v.findViewById(R.id.progress_bar_etc);
        infoText = v.findViewById(R.id.tv_information);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling by tag keeps late list or delete responses from reaching views that no longer
        // exist.
        RequestManager.getInstance(getContext()).getRequestQueue().cancelAll(requestTag);
        if (adapter != null) {
            adapter.clearIpCache();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public static Fragment newInstance(String roomName) {
        final Bundle args = new Bundle();
        // The parameter value is stored as the room key that every board request for this fragment
        // uses.
        args.putString(EXTRA_ROOM_KEY, roomName);
        final Fragment fragment = new BoardListAllFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Ends any load: it clears loading, stops both spinners and pull-to-refresh, and shows the
     * info text only when visible is true. Both success and error paths call it.
     */
    private void showEmptyState(boolean visible) {
        loading = false;
        swipeRefresh.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        bottomProgress.setVisibility(View.GONE);
        infoText.setVisibility(!visible ? View.GONE : View.VISIBLE);
    }

    private String getRoomKey() {
        Bundle args = getArguments();
        // Returns an empty string when the fragment has no arguments.
        return args != null ? args.getString(EXTRA_ROOM_KEY) : "";
    }

    /**
     * Yêu cầu tải lại lặng lẽ lần tiếp theo fragment xuất hiện.
     */
    public void setReloadOnResume(boolean reload) {
        this.reloadOnResume = reload;
    }

    /**
     * Buộc tải lại nội dung bảng (từ trang mới nhất).
     */
    public void reload() {
        this.minTime = TimeStampUtil.tomorrowEpochSeconds();
        loadBoardList(getRoomKey(), false, minTime);
    }

    public void deleteBoard(final BoardInfo board) {
        // Setting loading blocks refresh and load-more until the delete answers. On success the
        // list is not reloaded here; the activity is asked to refresh through onRefresh.
        loading = true;
        Request<ResultResponse> r = new BoardDeleteRequest2(getContext(), board.getItemKey(), board.getUserKey(),
                new Response.Listener<ResultResponse>() {
                    @Override
                    public void onResponse(ResultResponse response) {
                        showEmptyState(false);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showEmptyState(false);
                Logger2.logError(TAG, error.getMessage() + " " + error.getClass().getName());
                FileTypeUtil.showCenteredToast(getContext(), getString(R.string.err_groupware_server_error));
            }
        });
        r.setTag(requestTag);
        RequestManager.getInstance(getContext()).getRequestQueue().add(r);
    }

    /** The "all" tab lists every post of the room; the notice tab (BoardListFragment) lists notices. */
    Request<BoardListResponse> newListRequest(Context context, String roomKey, String minTime,
                                              Response.Listener<BoardListResponse> listener, Response.ErrorListener errorListener) {
        // roomKey and the cursor are passed through unchanged; all page requests of this fragment
        // are built here.
        return new BoardListRequest2(context, roomKey, minTime, listener, errorListener);
    }

    /**
     * Example: a fresh load with cursor T clears the items, adds the returned posts, stores the
     * returned cursor M, hides the info text and enables load-more. A load-more then sends M and
     * appends. When a response returns an empty cursor, load-more is disabled, and if that
     * response was a fresh load the info text is shown; this depends on the cursor, not on how
     * many posts came back.
     */
    private void loadBoardList(String roomKey, final boolean append, final String minTime) {
        loading = true;
        Request<BoardListResponse> r = newListRequest(getContext(), roomKey, minTime,
                new Response.Listener<BoardListResponse>() {
                    @Override
                    public void onResponse(BoardListResponse response) {
                        // The outer field is named explicitly because the parameter minTime
                        // shadows it.
                        BoardListAllFragment.this.minTime = response.getMinTime();
                        adapter.updateItems(response.getBoardList(), append);
                        showEmptyState(TextUtils.isEmpty(BoardListAllFragment.this.minTime) && !append);
                        listView.setCanLoadMore(!TextUtils.isEmpty(BoardListAllFragment.this.minTime));
                        listView.finishLoading();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The cursor is left unchanged on error, so the next load-more asks for the same
                // page again.
                showEmptyState(false);
                listView.finishLoading();
                Logger2.logError(TAG, error.getMessage() + " " + error.getClass().getName());
                Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
            }
        });

        r.setTag(requestTag);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(r);
    }

    @Override
    public void showUserPopup(RosterUser ip) {
        // Forwards an avatar tap from the adapter; the user may be null when no contact was found
        // for the post's author.
        listener.onUserSelected(ip);
    }

    /**
     * Adds the container whose children are the BoardAttachmentItem slots filled in
     * onBindViewHolder.
     */
    private static class BoardItemViewHolder extends BoardViewHolder {
        private ViewGroup attachmentContainer;

        BoardItemViewHolder(View v) {
            super(v);
            attachmentContainer = v.findViewById(R.id.lv_board_image);
        }
    }

    private static class BoardListAdapter extends RecyclerView.Adapter<BoardItemViewHolder> {

        /**
         * Checked by getRosterUser before the contact provider is queried, and emptied when the
         * fragment is destroyed.
         */
        private Map<String, RosterUser> ipCache;
        private List<BoardItem> items;
        private LayoutInflater inflater;
        private Context context;
        private UserInfoCallback listener;
        private BoardListAllFragment fragment;
        private PhotoLoader photoLoader;
        private FileImageLoader fileImageLoader;
        /**
         * The comment label is read once in the constructor and reused for every row's count text.
         */
        private String commentLabel;
        private com.bumptech.glide.RequestManager glideManager;

        BoardListAdapter(Context context, BoardListAllFragment fragment, com.bumptech.glide.RequestManager glideManager) {
            ipCache = new HashMap<String, RosterUser>();
            this.context = context;
            this.fragment = fragment;
            this.commentLabel = context.getString(R.string.common_comment_board);
            this.photoLoader = new PhotoLoader(context);
            this.fileImageLoader = new FileImageLoader(context);
            items = new ArrayList<BoardItem>();
            this.glideManager = glideManager;
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns an empty string when there is no active account, so no post counts as the user's
         * own.
         */
        private String getCurrentUserKey() {
            Account account = AccountStore.findActive(context);
            if (account == null)
                return "";
            return account.getUserKey();
        }

        @Override
        public int getItemCount() {
            return items == null? 0 : items.size();
        }

        @NonNull
        @Override
        public BoardItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The pre-draw listener runs once per new holder and then removes itself; it sets the
            // view-all button after the title has been laid out, because isExceedingMaxLines
            // depends on the measured lines.
            View v = inflater.inflate(R.layout.cell_board_item_with_attachment, parent, false);
            final BoardItemViewHolder holder = new BoardItemViewHolder(v);
            // Cập nhật nút xem tất cả sau khi tiêu đề được bố trí
            holder.title.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    holder.title.getViewTreeObserver().removeOnPreDrawListener(this);
                    holder.viewAllButton.setVisibility(holder.title.isExceedingMaxLines() ? View.VISIBLE : View.INVISIBLE);
                    return true;
                }
            });
            return holder;
        }

        /**
         * On a cache miss, falls back to ContactProviderHelper; the result may still be null.
         */
        private RosterUser getRosterUser(String userKey) {
            RosterUser roster = ipCache.get(userKey);
            if (roster == null) {
                roster = ContactProviderHelper.getInstance().queryContactByUserKey(context, userKey);
            }
            return roster;
        }

        public void setListener(UserInfoCallback listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(@NonNull final BoardItemViewHolder holder, int position) {
            final BoardItem item = items.get(position);
            // When no contact is found, the name stays empty and the avatar is loaded from the
            // post's user key with -999L and false in place of the photo time and gender.
            final RosterUser ip = getRosterUser(item.getBoardInfo().getUserKey());
            String userName = "";
            if (ip != null) {
                userName = ip.getName(context);
                photoLoader.load(context, glideManager, ip.getUserKey(), ip.getPhotoTime(), ip.isFemale(), holder.avatar, false);
            } else {
                photoLoader.load(context, glideManager, item.getBoardInfo().getUserKey(), -999L, false, holder.avatar, false);
            }

            holder.username.setText(userName);
            holder.title.setText(item.getBoardInfo().getBodyContentShort());
            // The count line is hidden when the count is zero, but its text is always set, for
            // example the comment label followed by ": 3".
            holder.commentCount.setVisibility(item.getBoardInfo().getCommentCount() > 0 ? View.VISIBLE : View.GONE);
            // Locale.ENGLISH keeps the count in ASCII digits whatever the device locale.
            holder.commentCount.setText(String.format(Locale.ENGLISH, "%s: %d",
                    commentLabel, item.getBoardInfo().getCommentCount()));

            String timeText = TimeUtils.formatRelativeTimeShort(context, item.getBoardInfo().getRegTimeMilliseconds());
            // For posts whose kind is "1", the dot_top label and the notifications title are
            // appended to the relative time.
            if ("1".equals(item.getBoardInfo().getKind())) {
                String topLabel = context.getString(R.string.dot_top);
                String notifitation = context.getString(R.string.setting_extension_title_notifications);
                timeText = new StringBuilder().append(timeText)
                        .append(topLabel).append(notifitation).toString();
            }
            holder.timeType.setText(timeText);

            // The comparison with the active account decides whether the options dialog is opened
            // as the author's own post.
            final boolean myBoard = item.getBoardInfo().getUserKey().equals(getCurrentUserKey());

            holder.option.setVisibility(View.VISIBLE);
            holder.option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAttachmentDialog(item, myBoard);
                }
            });
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the body opens the post normally; the comment button below passes
                    // true to open it in comment mode.
                    dispatchBoardAction(item.getBoardInfo(), false);
                }
            });
            holder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchBoardAction(item.getBoardInfo(), true);
                }
            });
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {// Dispatch this event up the tree.
                        listener.showUserPopup(ip);
                    }
                }
            });

            // Bind attachments
            if (item.getAttachmentList() != null && item.getAttachmentList().size() > 0) {
                BoardAttachmentItem fileItem;
                int imageSize = item.getAttachmentList().size();
                holder.attachmentContainer.setVisibility(View.VISIBLE);
                holder.attachmentContainer.setClickable(false);
                // Always walks ten child slots. The first n are filled and shown, and the rest are
                // hidden; for example, with 3 attachments slots 0–2 show files and 3–9 are GONE.
                // Attachments past the tenth get no slot.
                for (int i = 0; i < 10; ++i) {
                    fileItem = (BoardAttachmentItem) holder.attachmentContainer.getChildAt(i);
                    if (i < imageSize) {
                        fileItem.setVisibility(View.VISIBLE);
                        BoardAttachment attachment = item.getAttachmentList().get(i);

                        // Photos get a thumbnail loaded by file key; any other file shows an icon
                        // chosen from its extension.
                        if (attachment.isPhoto()) {
                            fileImageLoader.loadFileThumbnail(context, glideManager, attachment.getFileKey(), fileItem.imageView);
                        } else {
                            String ext = FileUtils.getFileExtension(attachment.getFileName());
                            int fileIcon = FileIconResolver.getIconForExtension(ext);
                            fileItem.imageView.setImageResource(fileIcon);
                        }
                        fileItem.nameText.setText(attachment.getFileName());
                        // The file size text comes from BoardWriteFragment.formatSize, so it
                        // matches the formatting used there.
                        fileItem.sizeText.setText(BoardWriteFragment.formatSize(attachment.getFileSize()));
                    } else {
                        if (fileItem != null) {
                            fileItem.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                holder.attachmentContainer.setVisibility(View.GONE);
            }

            // Cập nhật nút xem tất cả theo tiêu đề
            holder.viewAllButton.setVisibility(holder.title.isExceedingMaxLines() ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * On a fresh load the items are cleared even if the list is null, and a null list adds
         * nothing; the whole dataset is then redrawn.
         */
        public void updateItems(List<BoardItem> list, boolean append) {
            if (!append) {
                items.clear();
            }
            if (list != null) {
                items.addAll(list);
            }
            notifyDataSetChanged();
        }

        void clearIpCache() {
            ipCache.clear();
        }

        private void showAttachmentDialog(BoardItem item, boolean myBoard) {
            // The adapter's context must be a BoardListActivity or the cast throws; the null check
            // only covers a null context.
            BoardListActivity activity = (BoardListActivity) context;
            if (activity != null) {
                BoardCommentMenuDialog.newInstance(item, myBoard).show(activity.getSupportFragmentManager());
            }
        }

        private void dispatchBoardAction(BoardInfo board, boolean commentMode) {
            // Does nothing while the fragment is detached, because its listener is null then.
            if (fragment != null && fragment.listener != null) {
                fragment.listener.onBoardInfoSelected(board, commentMode);
            }
        }
    }
}
