/*
 * Shows the message history of one room, loaded from the server in pages around a starting
 * timestamp and extended by scrolling to either end of an endless list. Each load runs
 * loadHistory, then requestHistory, which queues a Volley request tagged TAG. Its response starts
 * a HistoryLoadTask, which merges the page into the fragment's history model on a background
 * thread and rebuilds the message list with sender-group and day flags. Back on the main thread,
 * the task sets the list's load-more flags, the adapter data, the two edge timestamps and the
 * scroll position. The isLoading flag keeps scroll and refresh triggers from starting a second
 * load until a response, an error or cancellation clears it.
 */
package com.miraria.globalmessenger.ui.screen.messenger.history;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.model.fasthistory.FastHistoryDetailItem;
import com.miraria.globalmessenger.model.fasthistory.FastHistoryDetailModel;
import com.miraria.globalmessenger.model.fasthistory.FastHistoryItem;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.groupware.BaseWhisperFragment;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;
import com.garteno.core.widget.endlesslistview.EndlessLoadMoreListView;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import app.messenger.AccountStore;
import app.messenger.FastHistoryDetailRequest;
import app.messenger.FileItemList;
import app.messenger.RequestManager;
import com.android.volley.Request;
import app.messenger.ServerAddress;

public class HistoryDetailFragment extends BaseWhisperFragment {

    private static final String TAG = "HistoryDetailFragment";
    private static final String BUNDLE_FAST_HISTORY_ITEM = "bundle_fast_history_item";

    /**
     * Serves as the page size sent with each request and as the threshold in computeLoadMode for
     * deciding whether more rows may exist at an end.
     */
    private static final int COUNT_ITEM_PER_PAGE = 20;

    // Direction of a history request
    private static final int LOAD_INITIAL = 0;
    private static final int LOAD_TOP = 1;
    private static final int LOAD_BOTTOM = 2;

    // Load-more states applied to the list after a response
    private static final int NO_MORE_ANYWHERE = 0;
    private static final int MORE_BELOW_ONLY = 1;
    private static final int MORE_ABOVE_ONLY = 2;
    /**
     * Modes 3 to 6 change the flag for one end only and leave the other end as the previous
     * response set it.
     */
    private static final int HAS_LOAD_MORE_AT_TOP = 3;
    private static final int NO_MORE_AT_TOP = 4;
    private static final int HAS_LOAD_MORE_AT_BOTTOM = 5;
    private static final int NO_MORE_AT_BOTTOM = 6;
    private static final int MORE_IN_BOTH_DIRECTION = 7;

    private ViewGroup bottomLoadingView;
    private ViewGroup topLoadingView;
    private EndlessLoadMoreListView listView;

    private FastHistoryDetailModel historyModel;
    private FastHistoryItem fastHistoryItem;

    /**
     * Create dates, as decimal strings, of the adapter's first and last messages after each load,
     * used as start rows for the next top and bottom loads; both start out equal to
     * serverTimeStamp.
     */
    private String topTimeStamp;
    private String bottomTimeStamp;
    private String serverTimeStamp;

    /**
     * Set just before a request is queued and cleared by applyLoadMode, setLoadMoreFlags and
     * cancelRequests, so at most one load runs at a time.
     */
    private boolean isLoading;
    private ChatHistoryAdapter adapter;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            // The history item and its server timestamp come only from arguments; without
            // arguments fastHistoryItem stays null and every later loadHistory call returns before
            // sending anything.
            fastHistoryItem = getArguments().getParcelable(BUNDLE_FAST_HISTORY_ITEM);
            serverTimeStamp = fastHistoryItem.getServerMessageTimeStamp();
        }

        // Long-pressing a row opens the copy menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        adapter = new ChatHistoryAdapter(getActivity(), GlideHelper.getGlideRequests(this));

        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(new EndlessLoadMoreListView.LoadMoreListener() {
            @Override
            public void onBottomLoadStart() {
                // Shows the bottom indicator, then jumps to the last row after the current layout
                // pass, when the list has rows to jump to.
                bottomLoadingView.setVisibility(View.VISIBLE);
                Logger2.logDebug(TAG, "onShowBottomLoading");
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listView.getCount() > 0) {
                            listView.setSelectionFromTop(listView.getCount() - 1, 0);
                        }
                    }
                });
            }

            @Override
            public void onTopLoadEnd() {
                topLoadingView.setVisibility(View.GONE);
                Logger2.logDebug(TAG, "onDismissTopLoading");
            }

            @Override
            public void onBottomReached() {
                // Scroll events can fire repeatedly while a page is in flight; the isLoading check
                // drops them so only one bottom request is queued.
                if (!isLoading) {
                    loadHistory(false, bottomTimeStamp, LOAD_BOTTOM);
                }
                Logger2.logDebug(TAG, "onBottomLoadMore");
            }

            @Override
            public void onScrollIdle() {
                bottomLoadingView.setVisibility(View.GONE);
                Logger2.logDebug(TAG, "onDismissBottomLoading");
            }

            @Override
            public void onTopReached() {
                // Older rows are requested from the create date of the first message currently
                // shown.
                if (!isLoading) {
                    loadHistory(false, topTimeStamp, LOAD_TOP);
                }
                Logger2.logDebug(TAG, "onTopLoadMore");
            }

            @Override
            public void onTopLoadStart() {
                topLoadingView.setVisibility(View.VISIBLE);
                Logger2.logDebug(TAG, "onShowTopLoading");
            }
        });

        // The shared model is emptied before the first load so the initial response replaces,
        // rather than extends, any rows kept from earlier.
        getHistoryModel().clear();
        topTimeStamp = bottomTimeStamp = serverTimeStamp;
        // The initial load is anchored on the server timestamp of the selected history item and
        // shows the full-screen loading widget.
        loadHistory(true, serverTimeStamp, LOAD_INITIAL);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement HistoryHost, otherwise this cast throws a
        // ClassCastException during attach.
        HistoryHost host = (HistoryHost) activity;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();

        String content = null;

        int pos = info.position;
        // Positions at or past the adapter's count are ignored, so only real message rows can be
        // copied.
        if (pos < adapter.getCount()) {
            content = ((Message2) adapter.getItem(pos)).getBody();
            if (itemId == R.id.menu_copy) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the plain message body, or the file name for file messages, as built in
                // buildItems.
                clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.empty_string), content));
            }
        }

        // Always passes the item on to the superclass, even when the copy was handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The context menu holds only the general copy item, under the attachment dialog title.
        menu.setHeaderTitle(R.string.dlg_msg_attachment_title);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_general_copy, menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fast_history_detail, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_fast_history_detail_list, container, false);
        // The shared loading widget is bound to this layout before any load can show or hide it.
        loadingWidget.bindViews(root, R.id.loading_bar);
        listView = root.findViewById(R.id.list_view_chat_list);
        bottomLoadingView = root.findViewById(R.id.loadMoreBottom);
        topLoadingView = root.findViewById(R.id.loadMoreTop);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops pending history requests when the fragment is destroyed; a task already running
        // still holds only a weak reference to the fragment.
        cancelRequests();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_refresh) {
            // Refresh is ignored while a load is running, but the item is still reported as
            // handled.
            if (!isLoading) {
                getHistoryModel().clear();
                // Resets both edges to the server timestamp so the refresh reloads the same window
                // as the first opening.
                topTimeStamp = bottomTimeStamp = serverTimeStamp;
                loadHistory(true, topTimeStamp, LOAD_INITIAL);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void cancelRequests() {
        isLoading = false;
        // Cancels every request queued with this fragment's tag, which covers all requests made by
        // requestHistory.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(TAG);
    }

    private void applyLoadMode(int mode, int loadType) {
        isLoading = false;

        // Resets the list's loading state before new flags are applied; modes not listed below
        // change neither flag.
        listView.startLoading();
        if (mode == NO_MORE_ANYWHERE) {
            listView.setCanLoadMoreTop(false);
            listView.setCanLoadMoreBottom(false);
        } else if (mode == MORE_BELOW_ONLY) {
            listView.setCanLoadMoreTop(false);
            listView.setCanLoadMoreBottom(true);
        } else if (mode == MORE_ABOVE_ONLY) {
            listView.setCanLoadMoreTop(true);
            listView.setCanLoadMoreBottom(false);
        } else if (mode == HAS_LOAD_MORE_AT_TOP) {
            listView.setCanLoadMoreTop(true);
        } else if (mode == NO_MORE_AT_TOP) {
            listView.setCanLoadMoreTop(false);
        } else if (mode == HAS_LOAD_MORE_AT_BOTTOM) {
            listView.setCanLoadMoreBottom(true);
        } else if (mode == NO_MORE_AT_BOTTOM) {
            listView.setCanLoadMoreBottom(false);
        } else if (mode == MORE_IN_BOTH_DIRECTION) {
            listView.setCanLoadMoreBottom(true);
            listView.setCanLoadMoreTop(true);
        }
    }

    private String getUserId() {
        Account account = AccountStore.findActive(getActivity());
        // Returns an empty string when no account is active.
        return account != null ? account.getUserKey() : "";
    }

    private FastHistoryDetailModel getHistoryModel() {
        // Created lazily and shared: the background task merges each page into this instance,
        // while the refresh and initial paths clear it on the main thread.
        if (historyModel == null) {
            historyModel = new FastHistoryDetailModel();
        }
        return historyModel;
    }

    public void refreshAdapter() {
        // Safe to call before onActivityCreated, when no adapter exists yet.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds display messages from one server page in doInBackground and applies them in
     * onPostExecute; the fragment is held weakly, so if it has been collected the build returns an
     * empty list and the post step does nothing.
     */
    private static class HistoryLoadTask extends AsyncTask<Void, Long, FileItemList> {

        private WeakReference<HistoryDetailFragment> fragmentRef;
        private String userId;
        private FastHistoryDetailModel model;
        private int loadMode;
        private String anchorTime;

        public HistoryLoadTask(HistoryDetailFragment fragment, String userId, FastHistoryDetailModel model, int loadMode, String anchorTime) {
            fragmentRef = new WeakReference<>(fragment);
            this.userId = userId;
            this.model = model;
            this.loadMode = loadMode;
            this.anchorTime = anchorTime;
        }

        @Override
        protected void onPostExecute(FileItemList fileItems) {
            super.onPostExecute(fileItems);

            HistoryDetailFragment fragment = fragmentRef.get();

            if (fragment != null) {

                // The mode is computed from the page this task received, not from the merged
                // model.
                final int computedMode = computeLoadMode(model, anchorTime, loadMode);
                fragment.applyLoadMode(computedMode, loadMode);

                // Only the initial load replaces the list; top and bottom loads add to it.
                boolean appendToList = loadMode != LOAD_INITIAL;

                View view = fragment.listView.getCount() > 0 ? fragment.listView.getChildAt(0) : null;
                // The first visible row's pixel offset is saved before the adapter changes, so a
                // top load can put the old content back at the same height.
                final int topOffset = view != null ? view.getTop() : 0;              // save offset

                if (loadMode == LOAD_INITIAL || loadMode == LOAD_TOP) {
                    // Every awaitPreDraw here is paired with a cancelPreDraw, either in the posted
                    // runnable or in the else branch below.
                    fragment.listView.awaitPreDraw();
                }

                // The third argument tells the adapter the rows go in front of the existing ones.
                fragment.adapter.setMessages(fileItems, false, loadMode == LOAD_TOP);

                Message2 first = fragment.adapter.getFirstMessage();
                Message2 last = fragment.adapter.getLastMessage();

                if (first != null) {
                    fragment.topTimeStamp = "" + first.getCreateDate();
                }

                if (last != null) {
                    fragment.bottomTimeStamp = "" + last.getCreateDate();
                }

                if (loadMode == LOAD_INITIAL || loadMode == LOAD_TOP) {

                    if (fragment.adapter.getMessages() != null) {

                        // After adding older items, try to keep the user on the previous message
                        int previousMessagePosition = -1;
                        for (int j = 0; j < fragment.adapter.getMessages().size(); j++) {

                            // Looks for the message whose create date equals the anchor this load
                            // started from, which for a top load is the old first message.
                            if (("" + fragment.adapter.getMessages().get(j).getCreateDate()).equals(anchorTime)) {
                                previousMessagePosition = j;
                                break;
                            }
                        }

                        final int targetPosition;
                        if ((loadMode == LOAD_TOP) && (previousMessagePosition - 1 >= 0)) {
                            // For example, after 20 older rows are prepended the old first message
                            // sits at index 20, so index 19, the newest of the new rows, is placed
                            // at the saved offset.
                            targetPosition = previousMessagePosition - 1;       // scroll 1 item above the previous
                        } else {
                            targetPosition = previousMessagePosition;
                        }

                        fragment.listView.post(new Runnable() {
                            @Override
                            public void run() {
                                fragment.listView.cancelPreDraw();
                                if (targetPosition >= 0) {
                                    if (loadMode == LOAD_INITIAL) {
                                        // An initial load simply selects the message at the server
                                        // timestamp; if no row matches, the position stays -1 and
                                        // no selection is made.
                                        fragment.listView.setSelection(targetPosition);
                                    } else {
                                        fragment.listView.setSelectionFromTop(targetPosition, topOffset);
                                    }
                                }
                            }
                        });
                    } else {
                        fragment.listView.cancelPreDraw();
                    }
                }

                // The empty-state message appears only when an initial load returns no rows; an
                // empty top or bottom page just hides the loading widget.
                if (model.isEmpty() && !appendToList) {
                    fragment.loadingWidget.showDefaultMessage();
                } else {
                    fragment.loadingWidget.hide();
                }

                // handle when session is expired
                if (model.isExpiredSession()) {
                    // An expired session starts the web auto login and clears the stored session
                    // info.
                    MessengerCenterService.startWebAutoLogin(fragment.getActivity());
                    SessionUtil.setSessionInfo(fragment.getActivity(), "", "");
                }
            }
        }

        private int computeLoadMode(FastHistoryDetailModel model, String anchorTime, int loadType) {
            // An empty page disables loading at both ends whatever the load type.
            if (model.isEmpty()) {
                return NO_MORE_ANYWHERE;
            }

            if (loadType == LOAD_INITIAL) {
                // An initial page of at most 20 rows is treated as complete in both directions.
                if (model.getRows().size() <= COUNT_ITEM_PER_PAGE) {
                    return NO_MORE_ANYWHERE;
                }

                int anchorIndex = -1;
                int size = model.getRows().size();
                for (int i = 0; i < size; i++) {
                    if (anchorTime.equals(model.getRows().get(i).getTime())) {
                        anchorIndex = i;
                        break;
                    }
                }

                boolean canLoadOlder = anchorIndex >= COUNT_ITEM_PER_PAGE;
                // Counts the rows before and after the anchor; for example, with 41 rows and the
                // anchor at index 20, there are 20 on each side and both ends stay open. If the
                // anchor is not found, its index is -1, so older is false and newer is true for
                // any size above 20, giving MORE_BELOW_ONLY.
                boolean canLoadNewer = (size - anchorIndex - 1) >= COUNT_ITEM_PER_PAGE;

                if (canLoadNewer && canLoadOlder) {
                    return MORE_IN_BOTH_DIRECTION;
                } else if (canLoadNewer) {
                    return MORE_BELOW_ONLY;
                } else if (canLoadOlder) {
                    return MORE_ABOVE_ONLY;
                } else {
                    return NO_MORE_ANYWHERE;
                }
            }

            if (loadType == LOAD_TOP) {
                // A top or bottom page shorter than 20 rows means that end has been reached; a
                // full page keeps that end open.
                if (model.getRows().size() < COUNT_ITEM_PER_PAGE) {
                    return NO_MORE_AT_TOP;
                } else {
                    return HAS_LOAD_MORE_AT_TOP;
                }
            } else if (loadType == LOAD_BOTTOM) {
                if (model.getRows().size() < COUNT_ITEM_PER_PAGE) {
                    return NO_MORE_AT_BOTTOM;
                } else {
                    return HAS_LOAD_MORE_AT_BOTTOM;
                }
            } else {
                return MORE_IN_BOTH_DIRECTION;
            }
        }

        private FileItemList buildItems() {
            FileItemList fileItems = new FileItemList();

            HistoryDetailFragment fragment = fragmentRef.get();
            if (fragment != null) {

                boolean appendToList = loadMode != LOAD_INITIAL;
                boolean isPrepend = loadMode == LOAD_TOP;
                // Merges the received page into the fragment's model first, then the loop below
                // converts the whole merged model, so every load rebuilds the full list rather
                // than only the new page.
                fragment.getHistoryModel().setList(model, appendToList, isPrepend);

                String meId = userId;

                Message2 firstOfDay = null;
                Message2 previosuFile = null;
                Message2 lastMeFile = null;
                Message2 firstMeFile = null;
                Calendar calendar = Calendar.getInstance();
                if (fragment.getHistoryModel() != null && fragment.getHistoryModel().getRows() != null) {
                    for (FastHistoryDetailItem item : fragment.getHistoryModel().getRows()) {
                        final Message2 message = new Message2();
                        message.setCreateDate(item.getCreateTime());
                        message.setUserKey(item.getUser());
                        boolean isFile = item.isFile();
                        // File rows get type 4 and show the file name as the body; all other rows
                        // get type 1 and show the message text.
                        message.setType(isFile ? 4 : 1);
                        message.setBody(isFile ? item.getFilename() : item.getMsg());
                        message.setStyle(item.getName());

                        if (isFile) {
                            MessageDetail file = new MessageDetail();
                            message.setFile(file);
                            file.setFileName(item.getFilename());
                            file.setFileSize(item.getFilesize());
                        }

                        // firstOfDay holds the first message of the day currently being walked;
                        // previosuFile and lastMeFile both hold the message from the previous
                        // iteration.
                        if (firstOfDay == null) {
                            firstOfDay = message;
                        }

                        if (previosuFile != null) {
                            if (previosuFile.getUserKey().equals(message.getUserKey())) {
                                // Both checks must hold before this branch clears the group end on
                                // the earlier message from the same sender: its create date is below
                                // 90000000000000 and it falls on the same day as the current one.
                                // Whatever else, a change of sender always closes the earlier
                                // message's group just below.
                                if (previosuFile.getCreateDate() < 90000000000000L && !TimeUtils.isEarlierDay(calendar, previosuFile.getCreateDate(), message.getCreateDate()) && !TimeUtils.isEarlierDay(calendar, message.getCreateDate(), previosuFile.getCreateDate())) {
                                    previosuFile.setHidden(false);
                                }
                            } else {
                                // setHidden(true) marks the previous message as the last one of
                                // its sender run.
                                previosuFile.setHidden(true);
                            }
                        }

                        // Mark group boundaries between the current user and other senders
                        if (!message.getUserKey().equals(meId)) {
                            // A message from another sender starts a group when it is the first
                            // row, when it follows one of the current user's messages (firstMeFile
                            // was reset), or when its sender differs from the previous message's
                            // sender.
                            if (firstMeFile == null) {
                                message.setFirstInGroup(true);
                                firstMeFile = message;
                            } else if (lastMeFile != null) {
                                if (!message.getUserKey().equals(lastMeFile.getUserKey())) {
                                    message.setFirstInGroup(true);
                                    firstMeFile = message;
                                }
                            }
                        } else {
                            if (lastMeFile != null) {
                                if (!message.getUserKey().equals(lastMeFile.getUserKey())) {
                                    // A message from the current user that follows a different
                                    // sender is marked dirty, and it never starts a group here.
                                    message.setDirty(true);
                                }
                            }

                            message.setFirstInGroup(false);
                            firstMeFile = null;
                        }

                        // On a day change the previous day's first message gets the readed and
                        // first-in-group flags, and the previous message is closed as a run end.
                        // For example, with rows A (day 1) and then B (day 2), B triggers this
                        // step, so A is flagged and hidden, and B becomes the new firstOfDay.
                        if (fileItems.size() > 0 && TimeUtils.isEarlierDay(calendar, firstOfDay.getCreateDate(), message.getCreateDate())) {
                            firstOfDay.setReaded(true);
                            firstOfDay.setFirstInGroup(true);

                            if (previosuFile != null) {
                                previosuFile.setHidden(true);
                            }

                            firstOfDay = message;
                        }

                        fileItems.add(message);
                        previosuFile = message;
                        lastMeFile = previosuFile;
                    }

                    // The last day's first message has no later day change to flag it, so it is
                    // flagged here, and the final row always closes its run.
                    if (firstOfDay != null) {
                        firstOfDay.setReaded(true);
                        firstOfDay.setFirstInGroup(true);
                    }

                    if (previosuFile != null) {
                        previosuFile.setHidden(true);
                    }
                }
            }

            return fileItems;
        }

        @Override
        protected FileItemList doInBackground(Void... voids) {
            // The conversion runs on the AsyncTask's background thread; onPostExecute then applies
            // the result on the main thread.
            return buildItems();
        }
    }

    // <editor-fold desc="Factory">
    public static HistoryDetailFragment newInstance(FastHistoryItem item) {
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_FAST_HISTORY_ITEM, item);
        // Wraps the item under the key that onActivityCreated reads.
        return newInstance(args);
    }

    public static HistoryDetailFragment newInstance(Bundle args) {
        HistoryDetailFragment fragment = new HistoryDetailFragment();
        // With null args no arguments are set, so the fragment never loads history.
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }
    // </editor-fold>

    // <editor-fold desc="Request">
    private void loadHistory(boolean showLoading, String startRow, int loadType) {
        ServerAddress info = SessionUtil.getServerInfo(getActivity());

        if (info == null) {
            // Without server info or a history item the call returns before isLoading is set, so
            // later scroll triggers can still start a load.
            return;
        }

        if (fastHistoryItem == null) {
            return;
        }

        isLoading = true;

        if (showLoading) {
            loadingWidget.showDefaultLoading();
        }

        requestHistory(info.getHost(), startRow, loadType);
    }

    private void requestHistory(String serverUrl, final String startRow, final int loadType) {

        String userKey = SessionUtil.getLoginKey(getActivity());

        int row;
        int inc;
        if (loadType == LOAD_BOTTOM) {
            row = COUNT_ITEM_PER_PAGE;
            inc = 0;
        } else {
            // Each load type sends its own row and increment pair: bottom loads send (20, 0), top
            // loads (0, 20) and the initial load (20, 20).
            row = loadType == LOAD_TOP ? 0 : COUNT_ITEM_PER_PAGE;
            inc = COUNT_ITEM_PER_PAGE;
        }

        Request<FastHistoryDetailModel> request = new FastHistoryDetailRequest(serverUrl, fastHistoryItem.getROOMKEY(), userKey, startRow, row, inc, new Response.Listener<FastHistoryDetailModel>() {
            @Override
            public void onResponse(FastHistoryDetailModel model) {
                // The start row is passed to the task as the anchor, which computeLoadMode and the
                // scroll restore both match against.
                new HistoryLoadTask(HistoryDetailFragment.this, getUserId(), model, loadType, startRow).execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ex) {
                Logger2.logDebug(TAG, ex.getMessage());
                // On failure the end that was being loaded is closed (both ends for the initial
                // load), the loading widget is hidden and a toast reports the server error.
                setLoadMoreFlags(false, loadType);
                loadingWidget.hide();
                Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
            }
        });
        // The tag lets cancelRequests remove this request from the shared queue.
        request.setTag(TAG);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
    }
    // </editor-fold>

    private void setLoadMoreFlags(boolean canLoadMore, int loadType) {
        isLoading = false;
        listView.startLoading();
        // Sets the same flag value on the end matching the load type: both ends for an initial
        // load, the top end for a top load, and the bottom end for any other type.
        if (loadType == LOAD_INITIAL) {
            listView.setCanLoadMoreTop(canLoadMore);
            listView.setCanLoadMoreBottom(canLoadMore);
        } else if (loadType == LOAD_TOP) {
            listView.setCanLoadMoreTop(canLoadMore);
        } else {
            listView.setCanLoadMoreBottom(canLoadMore);
        }
    }

    /**
     * Marker type the hosting activity must implement; onAttach casts to it.
     */
    public interface HistoryHost {

    }

}
