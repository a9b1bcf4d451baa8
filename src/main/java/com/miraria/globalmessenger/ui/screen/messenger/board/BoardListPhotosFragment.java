/*
 * Shows a room's board photo attachments in a grid that pages back through time, with
 * pull-to-refresh. Paging uses a time cursor: a fresh load starts from tomorrowEpochSeconds, each
 * response's minimum time becomes the next cursor, and an empty cursor ends paging and turns
 * load-more off. PhotoAdapter flattens every post's attachments into one list. It loads each
 * thumbnail through Glide with the session auth key and the file key as headers, then sizes the
 * cell to the image's aspect ratio. Tapping a cell opens BoardPreviewListPhotosActivity on the
 * whole list at that position, and all requests share one per-instance tag so onDestroy can cancel
 * them.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.android.volley.VolleyError;

import com.android.volley.Response;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.DataSource;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.client.groupware.board.model.BoardItem;
import com.miraria.globalmessenger.client.groupware.board.model.BoardListResponse;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.core.widget.loadmorelistview.LoadMoreRecycleUniversalView;
import com.garteno.lib.widget.popupmenuchat.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.messenger.BoardListRequest;
import app.messenger.HttpHeaders;
import app.messenger.ImageOptions;
import app.messenger.PhotoViewHolder;
import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.WarningOverlayBase;

public class BoardListPhotosFragment extends WarningOverlayBase {
    private PhotoAdapter adapter;
    private LoadMoreRecycleUniversalView listView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set when a request is queued and cleared by finishLoading on response or error; swipe and
     * load-more check it before requesting.
     */
    private boolean loading;
    private ProgressBar bottomProgressBar;
    private ProgressBar progressBar;
    private TextView infoText;
    /**
     * Time cursor for the next page. tomorrowEpochSeconds starts a fresh load, each response's
     * minimum time replaces it, and empty means no older photos remain.
     */
    private String nextTime;
    /**
     * Consumed in onActivityCreated only when the adapter already exists, where it triggers a
     * fresh first page and is then cleared.
     */
    private boolean pendingReload;
    /**
     * Random tag shared by all of this instance's requests, so onDestroy can cancel just these.
     */
    private String requestTag ;

    private static class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {
        private Context context;
        private ArrayList<BoardAttachment> attachments;
        /**
         * Glide request manager obtained from GlideHelper for this fragment and used for every
         * thumbnail load.
         */
        private com.bumptech.glide.RequestManager glide;
        private LayoutInflater inflater;
        /**
         * Built once per adapter: a placeholder background while loading, center crop, no
         * animation, and a size override taken from ImageHelper's thumbnail size.
         */
        private ImageOptions imageOptions;
        /**
         * A single ConstraintSet reused on every bind to apply the cell's aspect ratio.
         */
        private ConstraintSet layoutSet = new ConstraintSet();

        PhotoAdapter(Context context, com.bumptech.glide.RequestManager glide, BoardListPhotosFragment fragment) {
            this.context = context;
            this.attachments = new ArrayList<>();
            this.glide = glide;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int thumbnailSize = ImageHelper.getThumbnailSize(context);
            imageOptions = new ImageOptions()
            		.placeholder(R.drawable.fl_placeholder_bg)
                      .centerCrop()
                      .dontAnimate()
                      .override(thumbnailSize);
        }

        @Override
        public int getItemCount() {
            return attachments == null ? 0 : attachments.size();
        }

        @Override
        @NonNull
        public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.fl_grid_item_image, parent, false);

            return new PhotoViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
            BoardAttachment photo = attachments.get(position);
            if (null != photo) {
                // Sizes the cell from the attachment and its file path before the download starts,
                // so it has a shape while the placeholder shows.
                bindImage(holder.layout, holder.image, photo, photo.getFilePath(), false);

                // The download URL is wrapped with headers that carry the current auth key and
                // this attachment's file key.
                glide.load(new GlideUrl(photo.getFilePathDownload(), HttpHeaders.apiKeyFileRequest(SessionUtil.getNewAuthKey(context), photo.getFileKey())))
                          .apply(imageOptions)
                        .listener(new RequestListener<Drawable>() {
                              @Override
                              public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                  // Once the real drawable is known, its intrinsic width and
                                  // height give a ratio string. That string goes to
                                  // applyAttachmentRatioIfChanged to adjust the cell.
                                  String ratio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                                  bindImageDefault(holder.layout, holder.image, photo, ratio);
                                  // Returning false lets Glide go on to set the drawable on the
                                  // image view.
                                  return false;
                              }

                              @Override
                              public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                  // Returning false leaves failure handling to Glide, and the cell
                                  // keeps the size from the first bind.
                                  return false;
                              }
                          }).into(holder.image);
            }


            // Badge and overlay are hidden on every bind, so recycled holders never show them.
            holder.badge.setVisibility(View.GONE);
            holder.overlay.setVisibility(View.GONE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                    onAttachmentClick(photo);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
				public boolean onLongClick(View v) {
                    onAttachmentLongClick(photo);
					// Returning true consumes the long press, so no click follows it.
					return true;
                }
            });
            // replaces the click listener set above: opens the photo preview
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The cast requires the adapter's context to be a BoardListActivity, which
                    // supplies the chat room key for the preview.
                    BoardListActivity activity = (BoardListActivity) context;
                    if (null != activity)
                    {
                        // Passes the whole loaded list with this position, so the preview can page
                        // through every photo loaded so far.
                        BoardPreviewListPhotosActivity.start(context, attachments, position, activity.getChatRoomKey());
                    }
                }
            });
        }

        private void bindImage(ConstraintLayout constraintLayout, ImageView imageView, BoardAttachment attachment, String photpUrl, boolean animation) {
            GlobalMessenger.applyAttachmentRatio(null, constraintLayout, layoutSet, imageView, attachment, photpUrl, animation);
        }

        private void bindImageDefault(ConstraintLayout constraintLayout, ImageView imageView, BoardAttachment attachment, String photpUrl) {
            GlobalMessenger.applyAttachmentRatioIfChanged(null, constraintLayout, layoutSet, imageView, attachment, photpUrl);
        }

        /**
         * Same flattening as the file list: a fresh load replaces the list, and a load-more
         * appends each post's attachments in order. Example: after a first page of 4 photos, a
         * load-more page with posts holding 1 and 2 photos gives 7 cells. A null page only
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

        void onAttachmentClick(BoardAttachment v) {

        }

        void onAttachmentLongClick(BoardAttachment v) {

        }

        void release() {

        }
    }

    /**
     * Stores the room key under extra_room_key for getRoomKey. Arguments are kept when the
     * fragment is recreated.
     */
    public static Fragment newInstance(String roomKey) {
        Bundle args = new Bundle();
        args.putString("extra_room_key", roomKey);

        Fragment fragment = new BoardListPhotosFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On first creation the adapter is built with this fragment's Glide manager, and the first
        // page is requested; the spinner shows only if MessengerCenterService runs. On a rebuilt
        // view the existing cells are reused, and a new first page is fetched only when a reload
        // is pending. This relies on onCreateView having assigned the views.
        if (adapter == null) {
            boolean loginStatus = MessengerCenterService.isServiceRunning(getContext());
            progressBar.setVisibility(loginStatus ? View.VISIBLE : View.GONE);
            adapter = new PhotoAdapter(getContext(), GlideHelper.getGlideRequests(this), this);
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
                // Pulls made during a running request only stop the refresh spinner.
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
                    // An empty cursor means the newest response reported no older page, so
                    // scrolling to the end fetches nothing.
                    if (!TextUtils.isEmpty(nextTime)) {
                        bottomProgressBar.setVisibility(View.VISIBLE);

                        loadBoardList(getRoomKey(), true, nextTime);
                    }
                } else {
                    // When busy, the load-more state is ended at once so a later scroll can
                    // trigger it again.
                    listView.finishLoadMore();
                }

            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException if the host activity does not implement
        // BoardInfoCallback.
        BoardInfoCallback listener = (BoardInfoCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created in onCreate, before onActivityCreated issues the first tagged request.
        requestTag = UUID.randomUUID().toString();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_board, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_board_list_photo, container, false);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        listView = (LoadMoreRecycleUniversalView) view.findViewById(R.id.fl_listview_file);

        // Five density-independent pixels of spacing between grid cells, converted to pixels for
        // the current screen.
        listView.addItemDecoration(new SpacingItemDecoration(dpToPx(5)));
        listView.setItemAnimator(new DefaultItemAnimator());
        bottomProgressBar = view.findViewById(R.id.progress_bar_image_bottom);
        progressBar = view.findViewById(R.id.progress_bar_etc);
        infoText = view.findViewById(R.id.tv_information);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling by tag means no response or error callback runs against views of the
        // destroyed fragment.
        RequestManager.getInstance(getContext()).getRequestQueue().cancelAll(requestTag);
        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Hides every progress indicator. The info text shows only when isEmpty is true, which the
     * error path never passes.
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
        // Empty string when no arguments exist.
        return args != null ? args.getString("extra_room_key") : "";
    }

    public void setPendingReload(boolean pendingReload) {
        this.pendingReload = pendingReload;
    }

    /**
     * Starts again from the first page without checking loading.
     */
    public void reload() {
        nextTime = TimeStampUtil.tomorrowEpochSeconds();
        loadBoardList(getRoomKey(), false, nextTime);
    }

    /**
     * applyDimension multiplies dp by the screen density and Math.round rounds to whole pixels.
     * Example: 5 dp at density 2.75 gives 13.75, which becomes 14 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        return px;
    }

    /**
     * The nextTime parameter shadows the field; the response writes the next cursor through
     * BoardListPhotosFragment.this.nextTime.
     */
    private void loadBoardList(String roomKey, final boolean isLoadMore, final String nextTime) {
        loading = true;

        final Request<BoardListResponse> request = new BoardListRequest(getContext(), roomKey, nextTime,
                new Response.Listener<BoardListResponse>() {
                    @Override
                    public void onResponse(BoardListResponse response) {
                        // The cursor is stored first, so any load-more triggered after this
                        // response uses the new value.
                        BoardListPhotosFragment.this.nextTime = response.getMinTime();
                        adapter.updateItems(response.getBoardList(), isLoadMore);
                        // The empty notice appears only when a fresh load returns no further
                        // cursor; load-more responses always hide it.
                        finishLoading(TextUtils.isEmpty(BoardListPhotosFragment.this.nextTime) && !isLoadMore);

                        // Load-more stays off while the cursor is empty and is enabled again by
                        // the next response that carries one.
                        listView.setCanLoadMore(!TextUtils.isEmpty(BoardListPhotosFragment.this.nextTime));
                        listView.finishLoadMore();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ex) {
                // An error keeps the cursor and the shown photos, so the same page can be retried.
                finishLoading(false);
                listView.finishLoadMore();
                Logger2.logError("BoardListPhotosFragment", ex.getMessage() + " " + ex.getClass().getName());
                Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
            }
        });

        request.setTag(requestTag);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
    }

}
