/*
 * Shows a room's board attachments as a paged list of file rows with pull-to-refresh. Each page
 * request carries a time cursor. A fresh load starts from tomorrowEpochSeconds, and each
 * response's minimum time becomes the cursor for the next load-more; an empty cursor ends paging.
 * FileAdapter flattens every post's attachment list into one list, and tapping a row's action view
 * hands its parent post to the host activity's BoardInfoCallback. The loading flag stops
 * swipe-refresh and load-more from starting a request while one is in flight, and every request
 * gets the same tag so onDestroy can cancel them.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.client.groupware.board.model.BoardItem;
import com.miraria.globalmessenger.client.groupware.board.model.BoardListResponse;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.TimeUtils;
import com.garteno.core.widget.loadmorelistview.LoadMoreRecycleUniversalView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.messenger.BoardListRequest5;
import app.messenger.ContactProviderHelper;
import app.messenger.FileViewHolder;
import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.WarningOverlayBase;

public class BoardListFilesFragment extends WarningOverlayBase {
    private FileAdapter adapter;
    private LoadMoreRecycleUniversalView listView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * True from the moment a request is queued until its response or error handler calls
     * finishLoading.
     */
    private boolean loading;
    private ProgressBar bottomProgressBar;
    private ProgressBar progressBar;
    private TextView infoText;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; row taps do nothing while it is
     * null.
     */
    private BoardInfoCallback listener;
    /**
     * Paging cursor sent with each request. It is reset to tomorrowEpochSeconds for a fresh load
     * and replaced by each response's minimum time; empty means no older page is left.
     */
    private String nextTime;
    /**
     * Set from outside through setPendingReload and consumed in onActivityCreated, only when the
     * adapter already exists, to force a fresh first page.
     */
    private boolean pendingReload;
    /**
     * Random per-instance tag put on every Volley request, so onDestroy cancels only this
     * fragment's requests.
     */
    private String requestTag ;

    private static class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {
        private Context context;
        private List<BoardAttachment> attachments;
        private BoardListFilesFragment fragment;
        private LayoutInflater inflater;
        /**
         * Checked in getRosterUser before the contact provider is queried.
         */
        private Map<String, RosterUser> userCache = new HashMap<>();

        FileAdapter(Context context, BoardListFilesFragment fragment) {
            this.context = context;
            this.fragment = fragment;
            this.attachments = new ArrayList<>();
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Resolves an attachment's poster: a cached entry is used if present, otherwise the
         * contact provider is queried by user key. The result may be null, and then the row shows
         * an empty owner name.
         */
        private RosterUser getRosterUser(String userKey) {
            RosterUser user = userCache.get(userKey);
            if (user == null) {
                user = ContactProviderHelper.getInstance().queryContactByUserKey(context, userKey);
            }
            return user;
        }

        @Override
        public int getItemCount() {
            return attachments == null ? 0 : attachments.size();
        }

        @Override
        public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
            BoardAttachment material = attachments.get(position);
            if (null == material) {
                return;
            }

            // Owner and date come from the parent post, not from the attachment itself.
            RosterUser rosterUser = getRosterUser(material.getParent().getUserKey());
            String userName = "";
            if (null != rosterUser) {
                userName = rosterUser.getDisplayName(context);
            }

            String ext = FileUtils.getFileExtension(material.getFileName());
            // The icon is chosen only from the file name's extension.
            int resIcon = FileIconResolver.getIconForExtension(ext);

            holder.icon.setImageResource(resIcon);
            holder.nameText.setText(material.getFileName());
            holder.dateText.setText(TimeUtils.formatRelativeTimeShort(context, material.getParent().getRegTimeMilliseconds()));
            holder.ownerText.setText(userName);
            // Size text reuses BoardWriteFragment's formatter, so both screens show sizes in the
            // same way.
            holder.sizeText.setText(BoardWriteFragment.formatSize(material.getFileSize()));

            // The listener is set again on every bind, so a recycled holder always opens the post
            // of the attachment it currently shows.
            holder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBoard(material.getParent());
                }
            });
        }

        @Override
        @NonNull
        public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.cell_board_file_list_fragment, parent, false);
            return new FileViewHolder(itemView);
        }

        /**
         * Flattens the attachment lists of all posts, in page order, into one list. A fresh load
         * (isLoadMore false) clears the list first, and a load-more appends. Example: a page with
         * posts holding 2 and 3 attachments adds 5 rows. A null page changes nothing but still
         * triggers a redraw.
         */
        public void updateItems(List<BoardItem> boardList, boolean isLoadMore) {
            if (!isLoadMore) {
                attachments.clear();
            }

            if (boardList != null) {
                for (BoardItem board : boardList) {
                    attachments.addAll(board.getAttachmentList());
                }
            }

            notifyDataSetChanged();
        }

        void release() {

        }

        /**
         * Forwards the post to the host activity with false as the second argument. Nothing
         * happens once onDetach has cleared the listener.
         */
        private void openBoard(BoardInfo board) {
            if (null != fragment && null != fragment.listener) {
                fragment.listener.onBoardInfoSelected(board, false);
            }
        }
    }

    /**
     * A null adapter means first creation: the spinner shows only while MessengerCenterService
     * runs, and the first page is requested. A non-null adapter means the view was rebuilt for an
     * instance that survived, so the old rows are reused and only a pending reload fetches a new
     * first page. This must run after onCreateView, which assigns the views used here.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (adapter == null) {
            boolean loginStatus = MessengerCenterService.isServiceRunning(getContext());
            progressBar.setVisibility(loginStatus ? View.VISIBLE : View.GONE);
            adapter = new FileAdapter(getContext(), this);
            nextTime = TimeStampUtil.tomorrowEpochSeconds();
            loadBoardList(getRoomKey(), false, nextTime);
        } else {
            progressBar.setVisibility(View.GONE);
            if (pendingReload) {
                nextTime = TimeStampUtil.tomorrowEpochSeconds();
                loadBoardList(getRoomKey(), false, nextTime);
                pendingReload = false;
            }
        }

        listView.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulls are ignored while a request runs, and the refresh spinner is stopped at
                // once so it does not stay on screen.
                if (!loading) {
                    nextTime = TimeStampUtil.tomorrowEpochSeconds();
                    loadBoardList(getRoomKey(), false, nextTime);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        listView.setOnLoadMoreListener(new LoadMoreRecycleUniversalView.OnRecycleLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!loading) {
                    // An empty cursor means the last response had no older page, so no request is
                    // made.
                    if (!TextUtils.isEmpty(nextTime)) {
                        bottomProgressBar.setVisibility(View.VISIBLE);
                        loadBoardList(getRoomKey(), true, nextTime);
                    }
                } else {
                    // While busy, the load-more state is closed right away so the list can trigger
                    // it again later.
                    listView.finishLoadMore();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement BoardInfoCallback, or this cast throws
        // ClassCastException on attach.
        listener = (BoardInfoCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Generated in onCreate, before any load started from onActivityCreated can use it.
        requestTag = UUID.randomUUID().toString();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_board, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_board_list_all, container, false);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);

        listView = view.findViewById(R.id.fl_listview_file);
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);

        bottomProgressBar = view.findViewById(R.id.progress_bar_image_bottom);
        progressBar = view.findViewById(R.id.progress_bar_etc);
        infoText = view.findViewById(R.id.tv_information);
        return view;
    }


    /**
     * Stores the room key under extra_room_key, which getRoomKey reads back. Fragment arguments
     * are kept when the fragment is recreated.
     */
    public static Fragment newInstance(String roomKey) {
        Bundle args = new Bundle();
        args.putString("extra_room_key", roomKey);

        Fragment fragment = new BoardListFilesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling by tag drops pending page requests, so Volley delivers no callbacks that
        // would touch the views of a destroyed fragment.
        RequestManager.getInstance(getContext()).getRequestQueue().cancelAll(requestTag);
        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Resets every loading indicator. isEmpty controls only the info text, and the error path
     * passes false so the text is hidden.
     */
    private void finishLoading(boolean isEmpty) {
        loading = false;
        swipeRefresh.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        bottomProgressBar.setVisibility(View.GONE);
        infoText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    private String getRoomKey() {
        Bundle args = getArguments();
        // Falls back to an empty string when no arguments were set.
        return args != null ? args.getString("extra_room_key") : "";
    }

    public void setPendingReload(boolean pendingReload) {
        this.pendingReload = pendingReload;
    }

    /**
     * Restarts paging from the first page. Unlike the swipe handler, it does not check loading.
     */
    public void reload() {
        nextTime = TimeStampUtil.tomorrowEpochSeconds();
        loadBoardList(getRoomKey(), false, nextTime);
    }

    /**
     * The nextTime parameter shadows the field, so the response handler writes the new cursor
     * through BoardListFilesFragment.this.nextTime.
     */
    private void loadBoardList(String roomKey, final boolean isLoadMore, final String nextTime) {
        loading = true;

        final Request<BoardListResponse> request = new BoardListRequest5(getContext(), roomKey, nextTime,
                new Response.Listener<BoardListResponse>() {
                    @Override
                    public void onResponse(BoardListResponse response) {
                        // The cursor is stored before the rows and indicators are updated, so a
                        // load-more triggered afterwards uses the new value.
                        BoardListFilesFragment.this.nextTime = response.getMinTime();
                        adapter.updateItems(response.getBoardList(), isLoadMore);
                        // The info text shows only for a fresh load whose response has no further
                        // cursor; a load-more never shows it.
                        finishLoading(TextUtils.isEmpty(BoardListFilesFragment.this.nextTime) && !isLoadMore);
                        // Load-more is turned off once no cursor is left and turned back on by any
                        // later response that carries one.
                        listView.setCanLoadMore(!TextUtils.isEmpty(BoardListFilesFragment.this.nextTime));
                        listView.finishLoadMore();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ex) {
                // An error leaves the cursor and rows unchanged, so scrolling or pulling again
                // retries the same page.
                finishLoading(false);
                listView.finishLoadMore();
                Logger2.logError("BoardListFilesFragment", ex.getMessage() + " " + ex.getClass().getName());
                Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
            }
        });

        request.setTag(requestTag);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
    }

}
