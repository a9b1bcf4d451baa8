/*
 * Shows a paged list of bookmarked messages. A RecyclerView adapter binds each row as either a
 * file entry or a plain text entry. The host activity is cast to BookmarkListener when the
 * fragment attaches. The fragment calls loadPage for a swipe reload or for the next page, and the
 * host sends the results back through setItems and onLoadMoreComplete. The adapter keeps a cache
 * of rooms, one directory watcher for each file that is still transferring, and an auto-download
 * scheduler; watcher events go through a throttled full refresh of the list.
 */
package com.miraria.globalmessenger.ui.screen.messenger.bookmark;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;
import com.garteno.android.clouddiskexplorer.CloudDiskAdapter;
import com.garteno.core.widget.loadmorelistview.LoadMoreRecycleUniversalView;
import com.garteno.lib.widget.typecellchat.AutoLinkTextView;
import com.garteno.lib.widget.typecellchat.ImRoomViewHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import app.messenger.BatchedUpdateScheduler;
import app.messenger.ChatDataAccess;
import app.messenger.DirectoryWatcher;
import app.messenger.FileItemList;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import app.messenger.HttpHeaders;
import com.bumptech.glide.request.RequestListener;
import app.messenger.ImageOptions;
import com.bumptech.glide.request.target.Target;
import app.messenger.ProviderFactory;
import app.messenger.ResumableFileTransfer;
import app.messenger.RoomInfo;
import app.messenger.ServerAddress;
import app.messenger.WarningOverlayBase;
import app.messenger.AccountStore;

/**
 * 북마크 메시지 목록을 보여주는 Fragment.
 */
public class BookmarkListFragment extends WarningOverlayBase {

	/**
	 * Callbacks the host activity must implement, because onAttach casts the activity to this type
	 * and throws ClassCastException if it does not match. loadPage returns whether a page request
	 * was actually started: the fragment shows the bottom spinner only when it returns true, and
	 * otherwise ends the loading state at once.
	 */
	public interface BookmarkListener {
		void onViewReady();
		boolean loadPage(boolean isReload);
		void onMessageLongClick(Message2 message);
		void openMessage(Message2 message, String accountId);
		void onProfileClick(String userKey);
		void onRoomClick(String accountId);
		void onForward(RoomInfo messages);
		boolean canOpenFile(String filePath, String number);
		void onAutoDownload(Message2 message, String accountId);
	}

	/**
	 * These views and the adapter are created in onCreateView. showEmptyState, setItems and
	 * onLoadMoreComplete use them without null checks, so they may be called only after the view
	 * exists.
	 */
	private BookmarkAdapter adapter;
	private LoadMoreRecycleUniversalView listView;
	private TextView emptyView;
	private ProgressBar progressBar;
	private ProgressBar bottomProgress;
	private SwipeRefreshLayout refreshLayout;

	/**
	 * Set in onAttach and cleared in onDetach. The adapter's click handlers read it through
	 * fragment.listener and check it for null, but the load-more and swipe-refresh callbacks call
	 * it directly.
	 */
	private BookmarkListener listener;

	/**
	 * 추가 로드가 끝나면 더 불러오기 상태를 복구하고 하단 진행 표시를 숨긴다.
	 */
	public void onLoadMoreComplete() {
		if (listView != null) {
			listView.setCanLoadMore(true);
			listView.stopLoading();
		}
		// This line is not guarded like listView, so the method needs onCreateView to have run
		// first.
		bottomProgress.setVisibility(View.GONE);
	}

	/**
	 * 현재 화면이 리스트 하단(스크롤 끝)인지 반환한다. 리스트가 없으면 false를 반환한다.
	 */
	public boolean canLoadMore() {
		if (listView != null) {
			return listView.isAtBottom();
		}
		return false;
	}

	/**
	 * 파일 감시자를 모두 해제하고 채팅방 캐시를 비운다.
	 */
	public void clearItems() {
		// Only watchers and the room cache are cleared; the rows stay until setItems replaces
		// them, and room names are looked up again on the next bind.
		if(adapter != null) {
			adapter.clearWatchers();
			adapter.senderCache.clear();
		}
	}

	/**
	 * 빈 상태 메시지를 숨기고, 목록이 비어 있으면 로딩 진행 표시를 보여준다.
	 */
	public void showEmptyState() {
		emptyView.setVisibility(View.GONE);
		// The spinner appears only while there are no rows, so a reload over an existing list
		// leaves the rows visible.
		if (adapter != null && adapter.getItemCount() <= 0) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 프래그먼트가 액티비티와 바인딩될 때 콜백 리스너를 보관해 선택 이벤트를 전달한다.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (BookmarkListener) activity;
	}

	/**
	 * 프래그먼트 레이아웃을 부풀리고 Glide와 리스트 어댑터를 연결해 썸네일 로딩 환경을 만든다.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_bookmark_list_all, container, false);

		progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar_etc);
		// The first spinner is shown only while the messenger service runs, because a load is
		// expected only then.
		progressBar.setVisibility(MessengerCenterService.isServiceRunning(getActivity()) ? View.VISIBLE : View.GONE);
		bottomProgress = (ProgressBar) contentView.findViewById(R.id.progress_bar_image_bottom);

		listView = (LoadMoreRecycleUniversalView) contentView.findViewById(R.id.fl_listview_file);
		listView.setItemAnimator(new DefaultItemAnimator());
		listView.addItemDecoration(new DividerItemDecoration(listView.getContext(), DividerItemDecoration.VERTICAL));
		emptyView = (TextView) contentView.findViewById(R.id.fl_file_nofile);

		// The adapter keeps this fragment so that its row handlers can reach the listener and
		// openMessageMenu.
		adapter = new BookmarkAdapter(getActivity(), GlideHelper.getGlideRequests(this), this);
		listView.setAdapter(adapter);

		emptyView.setVisibility(View.GONE);

		// The adapter is already attached here, so the host may answer onViewReady by calling
		// setItems right away.
		if(listener != null) {
			listener.onViewReady();
		}

		listView.setOnLoadMoreListener(new LoadMoreRecycleUniversalView.OnRecycleLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// When no page request starts, stopLoading resets the list's loading state so it
				// does not stay stuck. When a request starts, the host must later call
				// onLoadMoreComplete.
				if(listener.loadPage(false)) {
					bottomProgress.setVisibility(View.VISIBLE);
				}else{
					listView.stopLoading();
				}
			}
		});

		refreshLayout = (SwipeRefreshLayout)contentView.findViewById(R.id.swipe_refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Without the service no result would arrive to call setItems with refresh true,
				// so the refresh indicator is turned off right away.
				if (MessengerCenterService.isServiceRunning(getActivity())) {
					listener.loadPage(true);
				}else{
					refreshLayout.setRefreshing(false);
				}
			}
		});


		return contentView;
	}

	/**
	 * 화면 파기 시 어댑터의 자동 다운로드 작업을 정리한다.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// Drops any pending auto-download batches so they do not run after the screen is gone.
			adapter.release();
		}
	}

	/**
	 * 액티비티와의 연결이 끊길 때 리스너 참조를 지운다.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Once this is cleared, the adapter's row handlers ignore taps, because each one checks
		// fragment.listener for null.
		listener = null;
	}

	/**
	 * 어댑터에 데이터 변경을 알려 리스트를 다시 그린다.
	 */
	public void refreshList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 메시지 롱클릭 이벤트를 리스너에 전달한다.
	 */
	private void openMessageMenu(Message2 message) {
		if(listener != null) {
			listener.onMessageLongClick(message);
		}
	}

	/**
	 * 인자로 전달된 번들을 붙여 Fragment 인스턴스를 생성한다.
	 */
	public static BookmarkListFragment newInstance(Bundle arguments) {
		BookmarkListFragment fragment = new BookmarkListFragment();

		// A null bundle leaves the fragment without arguments.
		if (arguments != null) {
			fragment.setArguments(arguments);
		}

		return fragment;
	}

	public void reset() {

	}

	/**
	 * refresh true marks a full reload: it hides the first spinner and the swipe indicator, and
	 * after the copy it decides on the empty message. For example, a reload that returns no rows
	 * gives a count of 0 and shows emptyView, while a page load (false) never changes the empty
	 * message.
	 */
	public void setItems(FileItemList items, boolean refresh) {
		if(refresh) {
			progressBar.setVisibility(View.GONE);
			refreshLayout.setRefreshing(false);
		}

		adapter.setItems(items);
		if(refresh){
			emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Binds Message2 rows to ImRoomViewHolder. It implements ProviderFactory so that room display
	 * names and sender names can resolve roster users through the host activity.
	 */
	private static class BookmarkAdapter extends RecyclerView.Adapter<ImRoomViewHolder> implements ProviderFactory {

		/**
		 * Rooms keyed by the message's thumbnail URL value, which getRoom uses as a room key. Only
		 * rooms that were found are stored, so a key with no room is queried again on every bind.
		 */
		private HashMap<String, ChatRoom> senderCache = new HashMap<String, ChatRoom>();
		/**
		 * Created while the adapter is constructed in onCreateView, so it is tied to that thread's
		 * looper, and notifyRunnable runs there.
		 */
		private Handler handler = new Handler();
		/**
		 * Time in milliseconds of the last scheduleRefresh call; it is used for throttling.
		 */
		long lastNotifyTime = 0;

		private Runnable notifyRunnable = new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		};

		private Activity activity;

		private RequestManager requestManager;
		LayoutInflater inflater;
		private ImageOptions placeholderOptions;
		private ImageOptions errorOptions;
		private boolean thumbnailEnabled;
		/**
		 * At most one watcher per file path. Entries are added by watchDirectory and removed by
		 * releaseWatcher or clearWatchers.
		 */
		private HashMap<String, DirectoryWatcher> watchers = new HashMap<String, DirectoryWatcher>();

		private ThumbnailLoader thumbnailLoader;
		private boolean autoLoadThumbnail;
		private ConstraintSet constraintSet;
		private BatchedUpdateScheduler autoDownloader;
		private int imageSize;
		/**
		 * The adapter keeps its own list container. setItems empties it and refills it from the
		 * argument rather than keeping the caller's list.
		 */
		private FileItemList items = new FileItemList();
		private BookmarkListFragment fragment;

		public BookmarkAdapter(Activity activity, RequestManager requestManager, BookmarkListFragment fragment) {
			this.constraintSet = new ConstraintSet();
			this.activity = activity;
			this.fragment = fragment;
			// Both session flags are checked once here and also passed to the auto-downloader.
			// autoLoadThumbnail picks the server-thumbnail path in onBindViewHolder.
			autoLoadThumbnail = SessionUtil.hasSupportApi(activity, "HTTPTHUMBNAILONE");
			this.thumbnailLoader = new ThumbnailLoader(this);
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			thumbnailEnabled = SessionUtil.hasSupportApi(activity, "GETTHUMBNAIL");
			this.requestManager = requestManager;
			imageSize = ImageHelper.getImageSize(activity);
			placeholderOptions = ImageHelper.createRequestOptions();

			// Used for real image and thumbnail loads, while placeholderOptions is used for icon
			// drawables.
			this.errorOptions = new ImageOptions()
					.setPlaceholder(R.drawable.tc_bg_error)
					.setSize(imageSize)
					.centerCrop()
					.build();

			autoDownloader = new BatchedUpdateScheduler(activity, autoLoadThumbnail, thumbnailEnabled);

		}

		/**
		 * The listener is detached before stopWatching so that a late change event cannot schedule
		 * a refresh. Removing the entry lets watchDirectory create a new watcher for the same path
		 * later.
		 */
		private void releaseWatcher(String filePath) {
			DirectoryWatcher directoryWatcher = watchers.get(filePath);
			if(directoryWatcher != null) {
				directoryWatcher.setListener(null);
				directoryWatcher.stopWatching();
				watchers.remove(filePath);
			}
		}

		@Override
		public int getItemCount() {
			return items == null ? 0 : items.size();
		}

		private String resolveFilePath(String roomKey){
			// Gives the local state path for a key. onBindViewHolder reads download progress and
			// status from this path.
			return ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(activity), roomKey);
		}

		/**
		 * Reads from the cache first and falls back to ChatDataAccess.
		 */
		private ChatRoom getRoom(String roomKey) {
			ChatRoom room = senderCache.get(roomKey);
			if (room == null) {
				room = ChatDataAccess.getInstance().getFullRoomByRoomKey(activity, roomKey);
				if (room != null) {
					senderCache.put(roomKey, room);
				}
			}

			return room;
		}

		public void release() {
			if (autoDownloader != null) {
				autoDownloader.clear();
			}
		}

		@Override
		public ImRoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.im_item_room, parent, false);
			final ImRoomViewHolder holder = new ImRoomViewHolder(view);

			holder.viewAllText.setText(R.string.chat_view_all);

			// Runs once per holder, because it removes itself on the first pre-draw, after layout,
			// when isExceedingMaxLines can be judged. Returning true lets the draw go on.
			holder.titleText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					holder.titleText.getViewTreeObserver().removeOnPreDrawListener(this);
					holder.viewAllText.setVisibility(holder.titleText.isExceedingMaxLines() ? View.VISIBLE : View.INVISIBLE);
					return true;
				}
			});

			return holder;
		}

		/**
		 * Change events go through scheduleRefresh instead of notifying directly, so bursts of
		 * file writes collapse into few redraws.
		 */
		private void watchDirectory(final String filePath) {
			if(!watchers.containsKey(filePath)) {
				DirectoryWatcher directoryWatcher = new DirectoryWatcher(filePath);
				directoryWatcher.setListener(new DirectoryWatcher.Listener() {
					@Override
					public void onChange(String filePath) {
						scheduleRefresh();
					}
				});
				watchers.put(filePath, directoryWatcher);
				directoryWatcher.startWatching();
			}
		}



		public void setItems(FileItemList queries){
			items.clear();
			if(queries != null){
				items.addAll(queries);
			}
			// A full dataset change, so every visible row is bound again and watchers are
			// re-evaluated.
			notifyDataSetChanged();
		}

		/**
		 * Each call removes any pending runnable, so at most one notify is queued. For example,
		 * with the last call at 1000 ms, a call at 1200 ms (past 1120) posts at once, while a call
		 * at 1050 ms posts with a 50 ms delay. Events arriving closer than 50 ms apart keep
		 * pushing the notify back.
		 */
		private void scheduleRefresh() {
			handler.removeCallbacks(notifyRunnable);

			long ct = System.currentTimeMillis();
			if(ct > lastNotifyTime +120) {
				handler.post(notifyRunnable);
			}else{
				handler.postDelayed(notifyRunnable, 50);
			}
			lastNotifyTime = ct;
		}

		@Override
		public void onViewRecycled(@NonNull ImRoomViewHolder holder) {
			super.onViewRecycled(holder);

			// Cancels the Glide request on roomImage so that a late result cannot land in a holder
			// reused for another row.
			requestManager.clear(holder.roomImage);
		}

		@Override
		public void onBindViewHolder(final ImRoomViewHolder holder, int position) {
			final Message2 message = items.get(position);


			// Rows with a file show name, size, time, progress or error, and a preview. Rows
			// without a file show the body preview instead.
			final MessageDetail file = message.getFile();
			if(file != null){
				holder.titleText.setText(file.getFileName());
				holder.fileSize.setVisibility(View.VISIBLE);
				holder.fileSize.setText(CloudDiskAdapter.formatFileSize(""+file.getFileSize()));
				holder.timeText.setText(TimeUtils.formatDateTime(activity, message.getCreateDate()));

				// The path comes from the file key. If that path is empty, it is built again from
				// the joined thumbnail URL and message number.
				String filePath = resolveFilePath(file.getFileKey());
				if(TextUtils.isEmpty(filePath)){
					filePath = resolveFilePath(Message2.joinKey(message.getThumbnailUrl(), message.getNumber()));
				}

				// Progress and status are both read from the same state path.
				int progress = FeatureUtils.getDownloadPercent(file, filePath);
				int downloadState = FeatureUtils.getFileStatus(file, filePath);

				// 다운로드 상태에 따라 오류 아이콘, 진행 표시, 자동 다운로드 여부와 디렉터리 감시를 정한다.
				int visibility;
				int progressVisibility;
				boolean autoDownload;
				// States 2, 8 and 0 hide the error icon and progress and allow auto-download.
				// States 3, 5, 6 and 7 show the error icon and block auto-download. Any other
				// state is treated as still in progress: its path is watched so that file changes
				// redraw the row. The watcher is released in every other branch.
				if(downloadState == 2 || downloadState == 8) {
					releaseWatcher(filePath);
					visibility = View.INVISIBLE;
					progressVisibility = View.GONE;
					autoDownload = true;
				}else if(downloadState == 3 || downloadState == 5 || downloadState == 7 || downloadState == 6) {
					releaseWatcher(filePath);
					visibility = View.VISIBLE;
					progressVisibility = View.GONE;
					autoDownload = false;
				}else if(downloadState == 0) {
					releaseWatcher(filePath);
					visibility = View.INVISIBLE;
					progressVisibility = View.GONE;
					autoDownload = true;
				}else{
					watchDirectory(filePath);
					visibility = View.INVISIBLE;
					progressVisibility = View.VISIBLE;
					autoDownload = false;
				}

				holder.errorIcon.setVisibility(visibility);
				holder.fileProgress.setVisibility(progressVisibility);
				holder.fileProgress.setProgress(progress);
				// Inverts the error visibility. For example, state 3 makes the error icon VISIBLE,
				// so the content layout and resource image become GONE.
				visibility = visibility == View.VISIBLE ? View.GONE : View.VISIBLE;
				holder.contentLayout.setVisibility(visibility);
				holder.resourceImage.setVisibility(visibility);

				// Decides both whether the full file is loaded as the image and whether the
				// forward button shows.
				boolean showMenu = file.isFileComplete();

				// 메시지 유형에 따라 재생 아이콘, 썸네일 또는 파일 아이콘을 표시한다.
				if(message.getType() == 7){
					int btnIcon = R.drawable.tc_ic_play_in;

					if(fragment.listener != null && fragment.listener.canOpenFile(file.getFilePath(), message.getNumber())){
						btnIcon = R.drawable.tc_ic_pause_in;
					}

					requestManager.load(btnIcon).apply(placeholderOptions).into(holder.resourceImage);
					holder.contentLayout.setVisibility(View.GONE);
				}else if(message.getType() == 2 || message.getType() == 3){
					holder.resourceImage.setVisibility(View.GONE);
					int ret = 0;

					File thumbnailFile = file.findThumbnail(activity, message.getThumbnailUrl(), message.getNumber());
					int drawable = R.drawable.tc_ic_default;
					if(thumbnailFile == null){
						drawable = FileIconResolver.getIconForExtension(FileUtils.getFileExtension(file.getFileName()));
						ret = 1;
					}

					// The layout is first sized from the file path, then resized with the real
					// aspect ratio once Glide decodes the image. Returning false lets Glide still
					// set the drawable.
					if(showMenu){
						loadThumbnail(holder.contentLayout, holder.roomImage, message, file.getFilePath(), false);

						final Message2 finalResult = message;

						requestManager.load(file.getFilePath()).apply(errorOptions).listener(new RequestListener<Drawable>() {
							@Override
							public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {

								String ratio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());

								loadThumbnail(holder.contentLayout, holder.roomImage, finalResult, ratio);

								return false;
							}

							@Override
							public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
								return false;
							}
						}).into(holder.roomImage);
					}else{
						// Without server thumbnails, a missing local thumbnail shows the extension
						// icon as a placeholder-sized preview; otherwise the local thumbnail file
						// is loaded.
						if(!autoLoadThumbnail){
							if(ret != 0){
								loadThumbnail(holder.contentLayout, holder.roomImage, message, file.getFilePath(), true);
								final Message2 finalResult = message;
								requestManager.load(drawable).apply(placeholderOptions).listener(new RequestListener<Drawable>() {
									@Override
									public boolean onResourceReady(Drawable thumbnail, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
										String ratio = GlobalMessenger.getAspectRatio(thumbnail.getIntrinsicWidth(), thumbnail.getIntrinsicHeight());

										loadThumbnail(holder.contentLayout, holder.roomImage, finalResult, ratio);
										return false;
									}

									@Override
									public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
										return false;
									}
								}).into(holder.roomImage);
							}else{
								loadThumbnail(holder.contentLayout, holder.roomImage, message, thumbnailFile.getPath(), false);
								final Message2 finalResult = message;
								requestManager.load(thumbnailFile).apply(errorOptions).listener(new RequestListener<Drawable>() {
									@Override
									public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {


										String ratio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());

										loadThumbnail(holder.contentLayout, holder.roomImage, finalResult, ratio);

										return false;
									}

									@Override
									public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
										return false;
									}
								}).into(holder.roomImage);
							}

						}else{
							// Fetches the thumbnail from the server; errorOptions fills
							// ThumbnailLoader's placeholderOptions parameter.
							thumbnailLoader.loadImage(activity, requestManager, errorOptions, message.getThumbnailUrl(), message, holder.roomImage, holder.contentLayout);
						}
					}

					// Queues the room key and message with the auto-downloader when no local
					// thumbnail exists, and otherwise withdraws any pending entry.
					if(ret != 0){
						autoDownloader.update(message.getThumbnailUrl(), message);
					}else {
						autoDownloader.removePending(message.getThumbnailUrl(), message);
					}

					// Only incomplete type 2 files can auto-download, and only when the download
					// state allowed it.
					if(!showMenu && message.getType() == 2){
						autoDownloadFile(message, message.getThumbnailUrl(), autoDownload);
					}
				}else{
					// Every other type shows the extension icon, with no content preview.
					int drawable = FileIconResolver.getIconForExtension(FileUtils.getFileExtension(file.getFileName()));

					holder.contentLayout.setVisibility(View.GONE);

					requestManager.load(drawable).apply(placeholderOptions).into(holder.resourceImage);
				}

				holder.cloudButton.setVisibility(message.getFile().isSupportCloudDisk() ? View.VISIBLE : View.GONE);
				holder.forwardButton.setVisibility(showMenu ? View.VISIBLE : View.GONE);
			}else{
				// A bookmark without a file is shown with a fixed icon, its body preview and an
				// always-visible forward button.
				holder.forwardButton.setVisibility(View.VISIBLE);
				holder.cloudButton.setVisibility(View.GONE);
				holder.contentLayout.setVisibility(View.GONE);
				holder.resourceImage.setVisibility(View.VISIBLE);
				requestManager.load(R.drawable.ic_right_menu_important_message).apply(placeholderOptions).into(holder.resourceImage);
				holder.errorIcon.setVisibility(View.GONE);
				holder.fileProgress.setVisibility(View.GONE);
				holder.titleText.setText(message.getBodyPreview());
				holder.fileSize.setVisibility(View.GONE);
				holder.timeText.setText(TimeUtils.formatDateTime(activity, message.getCreateDate()));
			}

			// Handlers are set again on every bind so that they capture this row's message and not
			// the one a recycled holder showed before.
			holder.cloudButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessengerCenterService.startSaveClouddiskFile(fragment.getActivity(), message.getThumbnailUrl(), message.getNumber(), message.getCreateDate());
				}
			});

			holder.forwardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sender name is looked up through the host activity, with an empty name
					// when the sender is unknown.
					RosterUser data = createProvider(message.getSenderKey());

					RoomInfo room = new RoomInfo(message, data != null ? data.getName(activity) : "");
					if(fragment.listener != null){
						fragment.listener.onForward(room);
					}
				}
			});

			holder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessengerCenterService.sendBookmarkDelete(activity, message.getThumbnailUrl(), message.getNumber(), message.getNumber());
				}
			});

			holder.viewAllText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(fragment.listener != null) {
						fragment.listener.onProfileClick(message.getBody());
					}
				}
			});

			ChatRoom room = getRoom(message.getThumbnailUrl());
			if(room != null) {
				SpannableString content = new SpannableString(room.getDisplayName(activity, this));
				// The underline marks the room name as tappable; its click handler calls
				// onRoomClick.
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

				holder.nameText.setText(content);
			}else{
				holder.nameText.setText("");
			}

			RosterUser data = createProvider(message.getSenderKey());
			if(data != null){
				// Locale.ENGLISH fixes the format of "name sent:".
				holder.senderName.setText(String.format(Locale.ENGLISH, "%s %s:", data.getName(activity), activity.getString(R.string.common_sent)));
			}else{
				holder.senderName.setText("");
			}

			holder.roomItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(fragment.listener != null){
						fragment.listener.openMessage(message, message.getThumbnailUrl());
					}
				}
			});

			holder.roomItem.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					fragment.openMessageMenu(message);
					return true;
				}
			});

			holder.titleText.setDelegate(new AutoLinkTextView.OnLinkLongPressListener() {
				@Override
				public void onLinkLongPress() {
					fragment.openMessageMenu(message);
				}
			});

			holder.nameText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(fragment.listener != null){
						fragment.listener.onRoomClick(message.getThumbnailUrl());
					}
				}
			});

			// Covers rebinds of holders whose one-shot pre-draw check has already run.
			holder.viewAllText.setVisibility(holder.titleText.isExceedingMaxLines() ? View.VISIBLE : View.INVISIBLE);
		}

		private void autoDownloadFile(Message2 message, String roomKey, boolean autoDownload) {
			if(fragment.listener != null) {
				// All three must hold: a listener is present, the download state allowed it, and
				// the message reports that its file is small enough.
				if(autoDownload && message.isFileSmallEnough()) {
					Logger2.logDebug("DKM", message.getFile().getFileName() + " allow auto " + autoDownload);
					fragment.listener.onAutoDownload(message, roomKey);
				}
			}
		}

		@Override
		public RosterUser createProvider(String data) {
			// Sender lookup depends on the host being a BookMarkListActivity; a null activity
			// gives null.
			BookMarkListActivity activity = (BookMarkListActivity) this.activity;
			if (activity != null) {
				return activity.findRoomProvider(data);
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			// The id equals the position, so it does not follow an item when the list changes.
			return position;
		}

		public void clearWatchers() {
			// Detaches each listener before stopping the watcher so that no refresh is scheduled
			// while clearing.
			for(DirectoryWatcher watcher: watchers.values()) {
				watcher.setListener(null);
				watcher.stopWatching();
			}
			watchers.clear();
		}

		private void loadThumbnail(ConstraintLayout layout, ImageView imageView, Message2 row, String filePath, boolean isPlaceHolder) {
			// Applies the ratio taken from the path, with isPlaceHolder choosing placeholder
			// sizing; it runs before an image load.
			GlobalMessenger.applyPhotoRatio(null, layout, constraintSet, imageView, row, filePath, isPlaceHolder);
		}

		private void loadThumbnail(ConstraintLayout layout, ImageView imageView, Message2 row, String filePath) {
			// Called after decoding with a computed ratio string, and only re-applies the layout
			// when the ratio changed.
			GlobalMessenger.applyPhotoRatioIfChanged(null, layout, constraintSet, imageView, row, filePath);
		}

		/**
		 * Reads the server host and user key once, when it is built. It holds the adapter weakly
		 * so that pending loads do not keep it alive.
		 */
		private static class ThumbnailLoader {

			private String serverHost;
			private String userKey;
			private WeakReference<BookmarkAdapter> adapterRef;

			ThumbnailLoader(BookmarkAdapter adapter) {
				ServerAddress serverInfo = SessionUtil.getServerInfo(adapter.activity);
				serverHost = serverInfo != null ? serverInfo.getHost() : "";

				Account account = AccountStore.getCurrentAccount(adapter.activity);
				userKey = account != null ? account.getUserKey() : "";
				this.adapterRef = new WeakReference<BookmarkAdapter>(adapter);
			}

			void loadImage(Context context, final RequestManager requestManager, ImageOptions placeholderOptions, final String accountId, Message2 message, ImageView imageView, final ConstraintLayout layout) {

				// No request is made when the host, user key, room key or message number is empty.
				if (TextUtils.isEmpty(serverHost) || TextUtils.isEmpty(userKey) || TextUtils.isEmpty(accountId) || TextUtils.isEmpty(message.getNumber())) {
					return;
				}

				BookmarkAdapter adapter = adapterRef.get();
				if (adapter == null) {
					return;
				}

				if(layout != null) {
					// Resets the preview layout to an empty path before the network load starts.
					adapter.loadThumbnail(layout, imageView, message, "", false);
				}

				// The URL carries the create date, number and room key as parameters, and the
				// headers repeat them along with a fresh auth key and the user key.
				String url = String.format(Locale.ENGLISH, "%s%s/winapp/jdoe/messenger_thumb_one.php?timestamp=%s&number=%s&roomkey=%s",
						"https://", serverHost, message.getCreateDate() + "", message.getNumber(), accountId);

				GlideUrl glideUrl = new GlideUrl(url, HttpHeaders.fileInfoHeaders(SessionUtil.getNewAuthKey(context), userKey, message.getCreateDate() + "", message.getNumber(), accountId));

				final Message2 finalResult = message;

				requestManager.load(glideUrl).apply(placeholderOptions).listener(new RequestListener<Drawable>() {
					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
						if(layout != null) {
							// Read the adapter again here, since it may have been collected while
							// the request was in flight.
							BookmarkAdapter adapter = adapterRef.get();
							if (adapter != null) {
								String ratio = GlobalMessenger.getAspectRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());

								adapter.loadThumbnail(layout, imageView, finalResult, ratio);
							}
						}
						return false;
					}

					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						return false;
					}
				}).into(imageView);

			}


		}
	}
}
