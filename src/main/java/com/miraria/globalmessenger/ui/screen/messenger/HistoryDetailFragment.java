/*
 * Shows the message history for a uuid passed in the fragment arguments. The history is fetched
 * from the session's server with a Volley request and rendered through ChatMessageAdapter2. Each
 * response is turned into a grouped message list on a background AsyncTask, whose result updates
 * the list and the loading widget, and resets the session when the server reports it expired. The
 * initial load, pull-to-refresh and load-more all go through loadHistory, guarded by the shared
 * loading flag. Views bound in onCreateView must exist before onActivityCreated wires listeners
 * and starts the first load; onDestroy cancels pending requests by tag.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.model.history.HistoryDetailItem;
import com.miraria.globalmessenger.model.history.HistoryDetailModel;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.groupware.BaseWhisperFragment;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;
import com.garteno.core.widget.loadmorelistview.LoadMoreListView;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import app.messenger.AccountStore;
import app.messenger.ChatMessageAdapter2;
import app.messenger.FileItemList;
import app.messenger.HistoryDetailRequest;
import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.ServerAddress;

public class HistoryDetailFragment extends BaseWhisperFragment {
	public interface HistoryDetailListener {
	}

	/**
	 * True from the moment loadHistory issues a request until onLoadFinished or cancelRequests
	 * clears it; the refresh and load-more listeners read it so they don't start a fetch while one
	 * is flagged as running.
	 */
	private boolean loading;
	/**
	 * History key read from the "bundle_uuid" argument; loadHistory does nothing while it is null
	 * or empty.
	 */
	private String uuid;
	private SwipeRefreshLayout swipeRefresh;
	private ChatMessageAdapter2 adapter;
	private LoadMoreListView listView;

	/**
	 * Stores the uuid under "bundle_uuid", the key onActivityCreated reads back.
	 */
	public static HistoryDetailFragment newInstance(String uuid) {
		Bundle args = new Bundle();
		args.putString("bundle_uuid", uuid);
		return newInstance(args);
	}

	public static HistoryDetailFragment newInstance(Bundle args) {
		HistoryDetailFragment fragment = new HistoryDetailFragment();
		if (args != null) fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// uuid has to be set before the loadHistory call at the end of this method, which returns
		// early on an empty uuid.
		if (getArguments() != null) {
			uuid = getArguments().getString("bundle_uuid");
		}
		// Long-pressing a row opens the copy menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		adapter = new ChatMessageAdapter2(getActivity(), GlideHelper.getGlideRequests(this));
		listView.setAdapter(adapter);

		// While a fetch is running, a pull only stops the spinner instead of issuing a second
		// request.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!loading) {
					loadHistory(false);
				} else {
					swipeRefresh.setRefreshing(false);
				}
			}
		});
		// Same guard as refresh: a load-more during a running fetch only closes the footer; both
		// paths issue the same history request for the uuid.
		listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				if (!loading) {
					loadHistory(false);
				} else {
					listView.finishLoadMore();
				}
			}
		});
		// Only the first load shows the full loading widget; later loads rely on the swipe and
		// load-more indicators.
		loadHistory(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes attaching to an activity that does not implement HistoryDetailListener
		// fail with a ClassCastException.
		HistoryDetailListener listener = (HistoryDetailListener) activity;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final int id = item.getItemId();
		final int position = info.position;
		// Positions beyond the adapter's current count are skipped; only the copy item acts,
		// putting the message body on the clipboard as plain text.
		if (position < adapter.getCount()) {
			Message2 message = (Message2)adapter.getItem(position);
			final String text = message.getBody();
			if (id == R.id.menu_copy) {
				ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(getString(R.string.empty_string), text);
				clipboard.setPrimaryClip(clip);
			}
		}
		// The return value always comes from the superclass, whichever item was handled.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tells the host that this fragment takes part in the options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.dlg_msg_attachment_title);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.menu_general_copy, menu);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are looked up here so that onActivityCreated, which runs afterwards, can attach
		// the adapter and listeners.
		View rootView = inflater.inflate(R.layout.fragment_history_detail_list, container, false);
		loadingWidget.bindViews(rootView, R.id.loading_bar);
		swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
		listView = (LoadMoreListView)rootView.findViewById(R.id.list_view_chat_list);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the Volley requests tagged for this fragment and clears the loading flag, so
		// Volley delivers no response or error for them afterwards.
		cancelRequests();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Common end of each fetch, success or error: clears the flag, stops both progress indicators
	 * and enables load-more only when more rows remain.
	 */
	private void onLoadFinished(boolean hasRemain) {
		loading = false;
		swipeRefresh.setRefreshing(false);
		listView.finishLoadMore();
		listView.setCanLoadMore(hasRemain);
	}

	/**
	 * The adapter only exists after onActivityCreated, so earlier calls are ignored.
	 */
	public void notifyAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Key of the active account, used to tell outbound rows from inbound ones; it falls back to an
	 * empty string when no account is active.
	 */
	private String getUserId() {
		Account account = AccountStore.findActive(getActivity());
		return (account != null) ? account.getUserKey() : "";
	}

	/**
	 * Returns without setting the loading flag when there is no server or no uuid.
	 */
	private void loadHistory(boolean showProgress) {
		ServerAddress server = SessionUtil.getServerInfo(getActivity());
		if (server==null) return;
		if (TextUtils.isEmpty(uuid)) return;
		loading = true;
		if (showProgress) loadingWidget.showDefaultLoading();
		fetchHistoryDetail(server.getHost());
	}

	private void fetchHistoryDetail(String baseUrl) {
		String sessionKey = SessionUtil.getLoginKey(getActivity());
		// The response goes to LoadHistoryTask so the grouping work runs off the main thread; the
		// user key is read now, on the main thread, and is fixed for that task.
		Request<HistoryDetailModel> request = new HistoryDetailRequest(baseUrl, uuid, sessionKey, new Response.Listener<HistoryDetailModel>() {
			@Override
			public void onResponse(HistoryDetailModel model) {
				new LoadHistoryTask(HistoryDetailFragment.this, getUserId(), model).execute();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				Logger2.logError("HistoryDetailFragment", e.getMessage());
				// An error ends the fetch as if nothing remained, which disables load-more, then
				// hides the loading widget and shows a toast.
				onLoadFinished(false);
				loadingWidget.hide();
				Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
			}
		});
		// The tag must match the one that cancelRequests passes to cancelAll.
		request.setTag("HistoryDetailFragment");
		RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
	}

	private void cancelRequests() {
		loading = false;
		RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("HistoryDetailFragment");
	}

	/**
	 * Builds the message list from a server model in doInBackground and applies it in
	 * onPostExecute. The fragment is held weakly, so a fragment that has been garbage collected is
	 * skipped rather than kept alive by the task.
	 */
	private static class LoadHistoryTask extends AsyncTask<Void, Long, FileItemList> {
		private WeakReference<HistoryDetailFragment> fragmentRef;
		private String userId;
		private HistoryDetailModel model;

		public LoadHistoryTask(HistoryDetailFragment fragment, String userId, HistoryDetailModel model) {
			super();
			this.fragmentRef = new WeakReference<>(fragment);
			this.userId = userId;
			this.model = model;
		}

		@Override
		protected void onPostExecute(FileItemList fileItemList) {
			super.onPostExecute(fileItemList);
			HistoryDetailFragment fragment = fragmentRef.get();
			if (fragment!=null) {
				fragment.onLoadFinished(model.hasRemain());
				fragment.adapter.setMessages(fileItemList);
				// An empty model shows the widget's default message instead of hiding the widget.
				if (model.isEmpty()) {
					fragment.loadingWidget.showDefaultMessage();
				} else {
					fragment.loadingWidget.hide();
				}
				// On an expired session a web auto-login is started and the stored session info is
				// overwritten with empty values; the list has already been updated from this
				// model.
				if (model.isExpiredSession()) {
					Context context = fragment.getActivity();
					MessengerCenterService.startWebAutoLogin(context);
					SessionUtil.updateSessionInfo(context, "", "");
				}
			}
		}

		/**
		 * Walks the rows once, turning each into a Message2 and setting grouping flags as it goes.
		 * A row becomes hidden when the next row is from another user or starts a new day. Inbound
		 * rows start a group when the sender changes, outbound rows after another sender are
		 * marked dirty, and the first row of each day is marked readed and firstInGroup. Example:
		 * A (own, day 1), B (other, day 1), C (other, day 2) gives A hidden, readed, first; B
		 * first, hidden; C readed, first, hidden.
		 */
		private FileItemList buildMessageList() {
			FileItemList messageList = new FileItemList();
			String userId = this.userId;
			// One Calendar is reused for every day comparison in the loop.
			Calendar calendar = Calendar.getInstance();
			// dateMessage is the first row of the current day; userDateMessage is the first
			// inbound row of the current sender run, reset to null by an outbound row.
			Message2 dateMessage = null;
			Message2 userDateMessage = null;
			// Both are set to the row just added at the end of each pass, so both mean the
			// previous row.
			Message2 previousMessage1 = null;
			Message2 previousMessage2 = null;
			for (HistoryDetailItem item : model.getRows()) {
				Message2 message = new Message2();
				message.setBody(item.getMsg());
				message.setCreateDate(item.getTime());
				message.setUserKey(item.getUser());
				if (dateMessage == null) {
					dateMessage = message;
				}
				if (previousMessage2 != null) { // should be true except the first item
					if (!previousMessage2.getUserKey().equals(message.getUserKey())) {
						previousMessage2.setHidden(true);
					} else if ((previousMessage2.getCreateDate() < 90000000000000L) && (TimeUtils.isEarlierDay(calendar, previousMessage2.getCreateDate(), message.getCreateDate()) || TimeUtils.isEarlierDay(calendar, message.getCreateDate(), previousMessage2.getCreateDate()))) {
						previousMessage2.setHidden(true);
					}
				}
				if (!message.getUserKey().equals(userId)) {
					// An inbound row starts a group when it follows an outbound row
					// (userDateMessage cleared) or a different sender.
					if (userDateMessage == null) {
						message.setFirstInGroup(true);
						userDateMessage = message;
					// inbound
					} else {
						if ((previousMessage1 != null) && !message.getUserKey().equals(previousMessage1.getUserKey())) {
							message.setFirstInGroup(true);
							userDateMessage = message;
						}
					}
				// outbound
				} else {
					// An outbound row after another sender is flagged dirty; outbound rows never
					// start a group here and end the inbound run.
					if ((previousMessage1 != null) && !message.getUserKey().equals(previousMessage1.getUserKey())) {
						message.setDirty(true);
					}
					message.setFirstInGroup(false);
					userDateMessage = null;
				}
				// The first row skips this check because dateMessage is that row. When the day
				// advances, the previous day's first row is marked and the row before this one is
				// hidden.
				if (messageList.size() > 0) {
					if (TimeUtils.isEarlierDay(calendar, dateMessage.getCreateDate(), message.getCreateDate())) {
						dateMessage.setReaded(true);
						dateMessage.setFirstInGroup(true);
						if (previousMessage1 != null) {
							previousMessage1.setHidden(true);
						}
						dateMessage = message;
					}
				}
				messageList.add(message);
				previousMessage2 = message;
				previousMessage1 = previousMessage2;
			}
			// The loop only marks a day's first row once a later day arrives, so the last day's
			// first row and the final row are marked here; both are skipped for an empty model.
			if (dateMessage != null) {
				dateMessage.setReaded(true);
				dateMessage.setFirstInGroup(true);
			}
			if (previousMessage2 != null) {
				previousMessage2.setHidden(true);
			}
			return messageList;
		}

		/**
		 * Runs on the AsyncTask worker thread and reads only the model and user key captured in
		 * the constructor.
		 */
		@Override
		protected FileItemList doInBackground(Void... params) {
			return buildMessageList();
		}
	}
}
