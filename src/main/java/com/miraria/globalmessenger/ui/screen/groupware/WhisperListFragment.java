/*
 * Shows a paged list of whispers with pull-to-refresh and load-more, plus a toolbar search mode
 * and a filter panel, both hosted as child fragments. Data flows from loadWhispers, which checks
 * support and the server address, then either requests a token through TokenRequest and saves the
 * returned credentials, or uses the stored ones, before requestWhispers fetches the current page
 * into the adapter. The isLoading flag is shared by the refresh, load-more, item-click, search and
 * write handlers so they ignore input while a request is in flight. Every request carries this
 * instance's requestTag, so onDestroy can cancel them all. The host activity must implement
 * WhisperListCallback, because onAttach casts it.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import com.android.volley.VolleyError;

import com.android.volley.Response;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperItem;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperListModel;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.component.EditTextClearView;
import com.miraria.globalmessenger.ui.component.StatusApplication;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.core.widget.loadmorelistview.LoadMoreListView;

import java.util.UUID;

import app.messenger.AccountCredentials;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.ServerAddress;
import app.messenger.TokenRequest;
import app.messenger.WhisperListAdapter;
import app.messenger.WhisperListRequest;

public class WhisperListFragment extends BaseWhisperFragment {
    private ImageView searchButton;
    private ViewGroup searchBar;
    private ViewGroup activeSearchContainer;
    private EditTextClearView searchView;
    private Toolbar toolbar;
    private StatusApplication statusView;
    private SwipeRefreshLayout refreshLayout;
    private LoadMoreListView listView;

    private WhisperListAdapter adapter;

    /**
     * A random UUID per fragment instance, so cancelAll removes only this fragment's requests from
     * the shared queue.
     */
    private String requestTag;

    /**
     * Set in loadWhispers before any request is queued and cleared in finishLoading or
     * cancelRequest; it also acts as a guard against overlapping requests.
     */
    private boolean isLoading;
    /**
     * Set from outside through setNeedsReload and consumed once in onActivityCreated to force a
     * fresh adapter and first-page load.
     */
    private boolean needsReload;
    /**
     * A 1-based page number; requestWhispers treats any value above 1 as an append.
     */
    private int page = 1;
    private int pageLimit;
    private String filterText = "";
    private WhisperListCallback listener;

    public interface WhisperListCallback {
        boolean isSessionValid();

        void onWhisperSelected(WhisperItem item);

        boolean canOpenWhisper();

        void setSearchMode(boolean enable);

        void onWriteRequested();
    }

    /**
     * Clears isLoading together with the cancel, so handlers gated on it are not left disabled
     * after the requests are dropped.
     */
    private void cancelRequest() {
        Logger2.logDebug("WhisperListFragment", "abort");
        isLoading = false;
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
    }


    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Depends on onCreateView having run, because searchView is assigned there.
     */
    public String getSearchText() {
        return searchView.getSearchText();
    }

    public void restoreStatusView() {
        if (listener != null && statusView != null) {
            statusView.restoreState();
        }
    }

    /**
     * Swaps the collapsed bar for the active search field, replaces the write action with the
     * filter action, and sets a back arrow that calls exitSearchMode. The search fragment is
     * pushed under the back-stack name "BACK_STACK_WHISPER_DETAIL", which is the name
     * exitSearchMode pops to inclusively.
     */
    public void enterSearchMode() {
        if (listener != null) {
            listener.setSearchMode(false);
        }

        searchBar.setVisibility(View.GONE);
        activeSearchContainer.setVisibility(View.VISIBLE);
        searchView.showKeyboard();
        toolbar.getMenu().findItem(R.id.menu_whisper_list_write).setVisible(false);
        toolbar.getMenu().findItem(R.id.menu_whisper_filter_search).setVisible(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeColor(getActivity(), R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSearchMode();
            }
        });

        replaceSearchContent(WhisperSearchFragment.newInstance((Bundle) null), "WHISPER_TAG_FRAGMENT_SEARCH", true, false, "BACK_STACK_WHISPER_DETAIL");
    }

    public void showStatusLoading() {
        if (listener != null && statusView != null) {
            statusView.showDisconnected();
        }
    }

    /**
     * True while search mode is active, because enterSearchMode sets the bar to GONE and
     * exitSearchMode restores it.
     */
    public boolean isSearchBarHidden() {
        return searchBar.getVisibility() == View.GONE;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (listener != null) {
            if (listener.isSessionValid()) {
                showStatusLoading();
            } else {
                restoreStatusView();
            }
        }

        // The adapter outlives view recreation, so a returning fragment reuses its rows. Only the
        // first creation, or a pending reload request, builds a new adapter and loads page 1 with
        // the full loading widget.
        if (adapter == null || needsReload) {
            adapter = new WhisperListAdapter(getActivity(), GlideHelper.getGlideRequests(this));
            page = 1;
            loadWhispers(true);
            needsReload = false;
        }

        listView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during an in-flight request stops the spinner at once instead of
                // starting a second request. Otherwise paging restarts at 1, so the response
                // replaces the rows.
                if (!isLoading) {
                    page = 1;
                    loadWhispers(false);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Incrementing before the request makes requestWhispers see page > 1 and append;
                // for example, going from page 1 to 2 appends the second page's rows.
                if (!isLoading) {
                    page++;
                    loadWhispers(false);
                } else {
                    listView.finishLoadMore();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (listener == null) {
                    return;
                }

                if (isLoading) {
                    return;
                }

                // Ignored while loading or when the host refuses. The item is marked read locally
                // and the list is redrawn before the host is told, and then the top child
                // back-stack entry is popped.
                if (listener.canOpenWhisper()) {
                    if (adapter.getCount() > 0) {
                        WhisperItem item = (WhisperItem) adapter.getItem(position);

                        if (item == null) {
                            return;
                        }

                        item.setUserReadLocal(true);
                        adapter.notifyDataSetChanged();
                        listener.onWhisperSelected(item);
                        getChildFragmentManager().popBackStack();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement WhisperListCallback.
        listener = (WhisperListCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestTag = UUID.randomUUID().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_whisper_list, container, false);

        statusView = (StatusApplication) root.findViewById(R.id.tv_status_application);
        statusView.setFinishedTask(true);

        toolbar = (Toolbar) root.findViewById(R.id.search_whisper_tool_bar);
        toolbar.inflateMenu(R.menu.menu_whisper_list);
        // The filter action is hidden until enterSearchMode shows it.
        toolbar.getMenu().findItem(R.id.menu_whisper_filter_search).setVisible(false);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();

                // Writing is offered only when SessionUtil reports whisper support, and
                // openWriteScreen adds its own loading and listener checks.
                if (itemId == R.id.menu_whisper_list_write && SessionUtil.isWhisperSupported(getContext())) {
                    openWriteScreen();
                }

                if (itemId == R.id.menu_whisper_filter_search) {
                    searchView.hideKeyboard();
                    showFilterDialog();
                }
                return true;
            }
        });

        searchBar = toolbar.findViewById(R.id.vg_search_bar);
        activeSearchContainer = toolbar.findViewById(R.id.vg_search_active);

        searchView = (EditTextClearView) toolbar.findViewById(R.id.edit_clear_view);
        searchView.setDelegate(new EditTextClearView.EditTextClearDelegate() {
            @Override
            public void onTextChanged(String text) {
            }

            @Override
            public void onSearch(String query) {
                // A query reaches the search fragment only once that fragment is attached and no
                // list request is running; otherwise the keyboard stays open and the query is
                // dropped.
                WhisperSearchFragment fragment = (WhisperSearchFragment) getChildFragmentManager().findFragmentByTag("WHISPER_TAG_FRAGMENT_SEARCH");
                if (fragment != null && fragment.isAdded() && !isLoading) {
                    fragment.setSearchQuery(query);
                    searchView.hideKeyboard();
                }
            }
        });

        searchButton = (ImageView) toolbar.findViewById(R.id.imv_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WhisperSearchFragment fragment = (WhisperSearchFragment) getChildFragmentManager().findFragmentByTag("WHISPER_TAG_FRAGMENT_SEARCH");
                if (fragment != null && fragment.isAdded() && !isLoading) {
                    fragment.setSearchQuery(searchView.getSearchText());
                    searchView.hideKeyboard();
                }
            }
        });


        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SessionUtil.isWhisperSupported(getContext())) {
                    return;
                }

                enterSearchMode();
            }
        });

        // Uses the inherited loadingWidget, which starts hidden until a load or message shows it.
        loadingWidget.bindViews(root, R.id.loading_bar);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        listView = (LoadMoreListView) root.findViewById(R.id.refresh_list_view);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any token or list request still queued under this fragment's tag.
        cancelRequest();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forces the activity's options menu to rebuild whenever this fragment gains or loses the
        // foreground.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();
    }

    public void showStatusError() {
        if (listener != null && statusView != null) {
            statusView.showDisconnected();
        }
    }

    /**
     * Reverses enterSearchMode: it clears the query, restores the write action and removes the
     * back arrow and its listener.
     */
    public void exitSearchMode() {
        if (listener != null) {
            listener.setSearchMode(true);
        }

        searchBar.setVisibility(View.VISIBLE);
        searchView.setSearchText("");
        searchView.hideKeyboard();
        activeSearchContainer.setVisibility(View.GONE);
        toolbar.getMenu().findItem(R.id.menu_whisper_list_write).setVisible(true);
        toolbar.getMenu().findItem(R.id.menu_whisper_filter_search).setVisible(false);
        toolbar.setNavigationIcon(null);
        toolbar.setNavigationOnClickListener(null);

        //if search child have been add
        WhisperSearchFragment searchFragment = (WhisperSearchFragment) getChildFragmentManager().findFragmentByTag("WHISPER_TAG_FRAGMENT_SEARCH");
        if (searchFragment != null && searchFragment.isAdded()) {
            // Pops the search fragment entry added by enterSearchMode, along with any entries
            // above it such as the filter panel.
            getChildFragmentManager().popBackStack("BACK_STACK_WHISPER_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * A false hasRemain turns off further load-more triggers; error paths always pass false.
     */
    private void finishLoading(boolean hasRemain) {
        isLoading = false;
        refreshLayout.setRefreshing(false);
        listView.finishLoadMore();
        listView.setCanLoadMore(hasRemain);
    }

    /**
     * If whisper support or a server address is missing, the method returns before isLoading is
     * set, so nothing is marked in flight. Only loadDatabase true shows the full loading widget;
     * refresh and load-more rely on their own indicators.
     */
    void loadWhispers(boolean loadDatabase) {
        if (!SessionUtil.isWhisperSupported(getContext())) {
            return;
        }

        final ServerAddress serverAddress = SessionUtil.getServerInfo(getActivity());
        if (serverAddress == null) {
            return;
        }

        isLoading = true;

        if (loadDatabase) {
            loadingWidget.showDefaultLoading();
        }

        final String sessionKey = SessionUtil.getHMailKey(getActivity());
        final String extension = SessionUtil.getMirariaSession(getActivity());
        final String userKey = SessionUtil.getNewAuthKey(getActivity());

        // Without a login, a token request runs first and its account name and password become the
        // extension and session key for requestWhispers; otherwise the stored values are used
        // directly.
        if (!SessionUtil.isLoggedIn(getActivity())) {

            Request<AccountCredentials> request = new TokenRequest(serverAddress.getHost(), userKey, new Response.Listener<AccountCredentials>() {
                @Override
                public void onResponse(AccountCredentials response) {
                    // save session key
                    SessionUtil.saveCredentials(getActivity(), response.getPassword(), response.getAccountName());
                    requestWhispers(serverAddress.getHost(), response.getAccountName(), response.getPassword());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger2.logDebug("WhisperListFragment", error.getMessage());
                    // An error with no message starts the web auto-login service. Every error path
                    // still ends loading, hides the widget and shows a server-error Toast.
                    if (TextUtils.isEmpty(error.getMessage())) {
                        MessengerCenterService.startWebAutoLogin(getActivity());
                    }

                    finishLoading(false);
                    loadingWidget.hide();

                    Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                }
            });
            request.setTag(requestTag);
            RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
        } else {
            requestWhispers(serverAddress.getHost(), extension, sessionKey);
        }
    }

    public void openWriteScreen() {
        if (isLoading || listener == null) {
            return;
        }

        listener.onWriteRequested();
    }

    /**
     * With no search fragment present, the filter opens with type 0 and only-to-me true; otherwise
     * it mirrors the search fragment's current settings.
     */
    public void showFilterDialog() {
        WhisperSearchFragment whisperSearchFragment = (WhisperSearchFragment) getChildFragmentManager().findFragmentByTag("WHISPER_TAG_FRAGMENT_SEARCH");

        int type = 0;
        boolean onlyToMe = true;

        if (whisperSearchFragment != null) {
            type = whisperSearchFragment.getSearchType();
            onlyToMe = whisperSearchFragment.isSearchOnly();
        }

        showFilterFragment("FRAGMENT_WHISPER_FILTER", type, onlyToMe);
    }

    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    private void requestWhispers(String domain, String extension, String sessionKey) {
        if (!SessionUtil.isWhisperSupported(getContext())) {
            return;
        }

        Request<WhisperListModel> request = new WhisperListRequest(domain, extension, sessionKey, page, filterText, pageLimit, false, new Response.Listener<WhisperListModel>() {
            @Override
            public void onResponse(WhisperListModel response) {
                // finishLoading runs before the rows are set, so the load-more state follows the
                // server's hasRemain for this page.
                finishLoading(response.hasRemain());
                boolean isAppend = page > 1;
                adapter.setItems(response.getRows(), isAppend);

                // An empty first page shows the layout's default message text. An empty appended
                // page just hides the widget and keeps the rows already shown.
                if (response.isEmpty() && !isAppend) {
                    loadingWidget.showDefaultMessage();
                } else {
                    loadingWidget.hide();
                }

                // An expired-session flag in an otherwise handled response clears the stored
                // credentials after the rows are applied.
                if (response.isExpiredSession()) {
                    SessionUtil.saveCredentials(getActivity(), "", "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.logDebug("WhisperListFragment", error.getMessage() + " " + error.getClass().getName());
                // Only an AuthFailureError clears the stored credentials; other errors keep them.
                if (error instanceof AuthFailureError) {
                    Logger2.logDebug("WhisperListFragment", "Un authority");
                    SessionUtil.saveCredentials(getActivity(), "", "");
                }

                finishLoading(false);
                loadingWidget.hide();

                Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
            }
        });

        request.setTag(requestTag);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
    }

    private void showFilterFragment(String tag, int searchType, boolean isSearchOnly) {
        WhisperSearchFilterFragment searchFragment = WhisperSearchFilterFragment.newInstance(searchType, isSearchOnly);
        // The filter panel is added as an unnamed back-stack entry, so a back press closes it
        // without leaving search mode.
        getChildFragmentManager().beginTransaction().replace(R.id.frame_whisper_filter_search, searchFragment, tag).addToBackStack(null).commit();
    }

    public static WhisperListFragment newInstance(Bundle args) {
        WhisperListFragment fragment = new WhisperListFragment();

        // A null args leaves the fragment without arguments rather than setting an empty Bundle.
        if (args != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }

    /**
     * animate adds slide animations for enter, exit and both pop directions. addToStack records
     * the transaction under name so it can later be popped by that name.
     */
    private void replaceSearchContent(Fragment fragment, String tag, boolean addToStack, boolean animate, String name) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        if (animate) {
            ft.setCustomAnimations(R.anim.fragment_slide_enter, R.anim.fragment_slide_exit, R.anim.fragment_slide_pop_enter, R.anim.fragment_slide_pop_exit);
        }

        ft.replace(R.id.frame_whisper_search_content, fragment, tag);

        if (addToStack) {
            ft.addToBackStack(name);
        }

        ft.commit();
    }
}
