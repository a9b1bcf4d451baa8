/*
 * Shows a paged, pull-to-refresh list of whisper search results for the query, search type and
 * search-only flag set by the host. Each load goes through loadWhispers. It either fetches
 * credentials with a TokenRequest first or reuses the stored session, then requestSearch sends a
 * WhisperListRequest for the current page and hands the rows to the adapter. The loading flag,
 * page counter and request tag are shared by the refresh, load-more and click handlers, and while
 * a request is in flight new loads and item clicks are refused. Every request carries this
 * instance's tag, so abortRequest and onDestroy can cancel them as a group.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import com.android.volley.VolleyError;

import com.android.volley.Response;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperItem;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperListModel;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.core.widget.loadmorelistview.LoadMoreListView;

import java.util.UUID;

import app.messenger.AccountCredentials;
import com.android.volley.AuthFailureError;
import app.messenger.KeyboardObserver;
import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.ServerAddress;
import app.messenger.TokenRequest;
import app.messenger.WhisperListAdapter;
import app.messenger.WhisperListRequest;

public class WhisperSearchFragment extends BaseWhisperFragment {

    private int               searchType;
    /**
     * loading is true from the start of a load until finishLoading or abortRequest clears it;
     * needsReload makes the next onActivityCreated rebuild the adapter and reload page 1.
     */
    private boolean loading, needsReload;
    private KeyboardObserver progressOverlay;
    private WhisperListAdapter listAdapter;
    /**
     * 1-based page of results: page 1 replaces the list, and any higher page is appended to it.
     */
    private int page = 1;
    /**
     * requestTag is a random UUID set in onCreate and attached to every request this instance
     * queues.
     */
    private String searchQuery = "", requestTag;
    private SwipeRefreshLayout swipeRefresh;
    private LoadMoreListView listView;
    private boolean searchOnly;

    private OnWhisperItemClickListener listener;

    private KeyboardObserver.Listener overlayCallback =
            new KeyboardObserver.Listener() {

                @Override public void onKeyboardShown(int height) {
                }


                @Override public void onKeyboardHidden() {
                }


            };

    /**
     * Clears the loading flag so refresh and load-more are accepted again, and cancels every
     * queued request carrying this instance's tag.
     */
    private void abortRequest() {
        Logger2.logDebug("WhisperListFragment", "abort");
        loading = false;
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
    }

    private void cancelOverlay() {
        if (progressOverlay != null) {
            progressOverlay.removeListener(overlayCallback);
            progressOverlay = null;
        }
    }

    public boolean isSearchOnly(){
        return searchOnly;
    }
    /**
     * The adapter survives view re-creation and is only rebuilt when it is missing or a reload is
     * pending; the listeners are rebound on every call.
     */
    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (listAdapter == null || needsReload) {
            listAdapter =
                    new WhisperListAdapter(getActivity(), GlideHelper.getGlideRequests(this));
        }
        // A pending reload restarts at page 1 with the full loading indicator, then clears the
        // flag so a later call does not reload again.
        if (needsReload) {
            page = 1;
            loadWhispers(true);
            needsReload = false;
        }
        listView.setAdapter(listAdapter);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // A refresh while loading is refused and its spinner stopped at once, since
                // SwipeRefreshLayout keeps spinning until told otherwise.
                if (!loading) {
                    page = 1;
                    loadWhispers(false);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override public void onLoadMore() {
                // Each load-more asks for the next page, for example page 2 after the first, which
                // requestSearch appends; while loading, the footer is stopped instead.
                if (!loading) {
                    page += 1;
                    loadWhispers(false);
                } else {
                    listView.stopLoadMore();
                }
            }
        });
        listView.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored when there is no host listener, while a request is running,
                // or when the position has no item.
                if (listener == null) {
                    return;
                }
                if (loading) {
                    return;
                }
                WhisperItem item = (WhisperItem) listAdapter.getItem(position);
                if (item == null) {
                    return;
                }
                // Marks the item read locally and redraws before handing it to the host.
                item.setUserReadLocal(true);
                listAdapter.notifyDataSetChanged();
                listener.onWhisperItemClick(item);
            }
        });
    }
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnWhisperItemClickListener, otherwise this cast throws
        // ClassCastException.
        listener = (OnWhisperItemClickListener) activity;
    }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh tag per instance limits cancelAll to this fragment's own requests.
        requestTag = UUID.randomUUID().toString();
    }

    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_whisper_search_list, container, false);
        loadingWidget.bindViews(view, R.id.loading_bar_search);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_search);
        listView = (LoadMoreListView) view.findViewById(R.id.refresh_list_view_search);
        initOverlay((ViewGroup) view);
        return view;
    }

    /**
     * Cancels outstanding requests and detaches the keyboard listener when the fragment is
     * destroyed.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        abortRequest();
        cancelOverlay();
    }

    @Override public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
    }

    public interface OnWhisperItemClickListener {

        public void onWhisperItemClick(WhisperItem whisperItem);
    }

    /**
     * Ends a load of either kind: it clears the flag, stops both the pull and footer indicators,
     * and sets whether more pages may be requested; error paths pass false.
     */
    private void finishLoading(boolean canLoadMore) {
        loading = false;
        swipeRefresh.setRefreshing(false);
        listView.stopLoadMore();
        listView.setCanLoadMore(canLoadMore);
    }

    /**
     * loading is set only once server info exists; without it the method returns and leaves the
     * flag unchanged. showLoading picks the full-screen indicator, used for reloads and new
     * queries but not for swipe or load-more.
     */
    private void loadWhispers(boolean showLoading) {

        ServerAddress serverInfo = SessionUtil.getServerInfo(getActivity());
        if (serverInfo == null)
            return;
        loading = true;
        if (showLoading) {
            loadingWidget.showDefaultLoading();
        }
        final String mailKey = SessionUtil.getHMailKey(getActivity());
        final String sessionId = SessionUtil.getMirariaSession(getActivity());
        final String accountName = SessionUtil.getAccountName(getActivity());
        // When not logged in, a TokenRequest fetches credentials first, stores them and only then
        // starts the search; otherwise the stored session value and mail key go straight to
        // requestSearch.
        if (!SessionUtil.isLoggedIn(getActivity())) {
            // login to get session and account name
            Request<AccountCredentials> request = new TokenRequest(serverInfo.getHost(),
                    accountName, new Response.Listener<AccountCredentials>() {
                @Override public void onResponse(AccountCredentials response) {
                    SessionUtil.setSession(getActivity(), response.getPassword(),
                            response.getAccountName());
                    requestSearch(serverInfo.getHost(), response.getAccountName(),
                            response.getPassword());
                }
            }, new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError exception) {
                    Logger2.logDebug("WhisperListFragment", exception.getMessage());
                    // An error with no message starts the web auto-login; every token error also
                    // ends the load with no further pages and shows a server-error toast.
                    if (TextUtils.isEmpty(exception.getMessage())) {
                        MessengerCenterService
                                .startWebAutoLogin(getActivity());
                    }
                    finishLoading(false);
                    loadingWidget.hide();
                    Toast.makeText(getActivity(), R.string.err_groupware_server_error,
                            Toast.LENGTH_SHORT).show();
                }
            });
            request.setTag(requestTag);
            RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
        } else {
            requestSearch(serverInfo.getHost(), sessionId, mailKey);
        }
    }

    /**
     * A new query cancels any in-flight request and resets to page 1, so its results replace the
     * list instead of being appended.
     */
    public void setSearchQuery(String query) {
        abortRequest();
        page = 1;
        searchQuery = query;
        loadWhispers(true);
    }

    public int getSearchType(){
        return searchType;
    }


    public void setSearchType(int i){
        searchType = i;
    }

    public void setSearchOnly(boolean flag){
        searchOnly = flag;
    }

    /**
     * Only stores the type and flag; nothing reloads until setSearchQuery runs.
     */
    public void updateSearch(int searchType, boolean searchOnlyFlag){
        setSearchOnly(searchOnlyFlag);
        setSearchType(searchType);
    }
    /**
     * Sends the current page, query, search type and flag. hasRemain decides whether more pages
     * can load, and the page decides append. For example, page 1 with no rows shows the empty
     * message, while an empty page 3 only hides the indicator and keeps the earlier rows.
     */
    private void requestSearch(String serverUrl, final String accountName, final String sessionKey) {
        Request<WhisperListModel> request =
                new WhisperListRequest(serverUrl, accountName, sessionKey, page, searchQuery,
                        getSearchType(), isSearchOnly(),  new Response.Listener<WhisperListModel>() {
                    @Override public void onResponse(WhisperListModel response) {
                        finishLoading(response.hasRemain());
                        boolean append = page > 1;
                        listAdapter.setItems(response.getRows(), append);
                        if (response.isEmpty() && !append) {
                            loadingWidget.showDefaultMessage();
                        } else {
                            loadingWidget.hide();
                        }
                        // An expired session still renders the returned rows but blanks the stored
                        // session values.
                        if (response.isExpiredSession()) {
                            SessionUtil.setSession(getActivity(), "", "");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError exception) {
                        Logger2.logDebug("WhisperListFragment",
                                exception.getMessage() + " " + exception.getClass().getName());
                        // An authorization failure also blanks the stored session values before
                        // the shared error handling runs.
                        if (exception instanceof AuthFailureError) {
                            Logger2.logDebug("WhisperListFragment", "Un authority");
                            SessionUtil.setSession(getActivity(), "", "");
                        }
                        finishLoading(false);
                        loadingWidget.hide();
                        Toast.makeText(getActivity(), R.string.err_groupware_server_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
        request.setTag(requestTag);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
    }

    /**
     * Null args leave the fragment without arguments.
     */
    public static WhisperSearchFragment newInstance(Bundle args) {
        WhisperSearchFragment fragment = new WhisperSearchFragment();
        if (args != null){
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Releases any previous observer before attaching a new one to the freshly inflated root, so
     * repeated onCreateView calls keep a single registered listener.
     */
    private void initOverlay(ViewGroup parent) {
        cancelOverlay();
        progressOverlay = new KeyboardObserver(parent);
        progressOverlay.addListener(overlayCallback);
    }
}
