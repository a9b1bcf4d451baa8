/*
 * Hosts the screen for writing or editing a board post in a room. It reads the room key, room name
 * and item from the launch intent, embeds a BoardWriteFragment and serves as its host.
 * Bottom-sheet menu actions launch camera, gallery, painter, file or cloud pickers. Their results
 * return through onActivityResult, become BoardAttachment objects and go to the fragment found
 * under FRAGMENT_BOARD_WRITE_TAG. Removing an attachment passes through a confirmation dialog, and
 * for files already on the server through a delete request, before the fragment drops it. A save
 * finishes with RESULT_OK, and back navigation is first offered to the fragment so it can guard
 * the draft.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import com.android.volley.VolleyError;

import com.android.volley.Response;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.android_permission.PermissionDialogFragment;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.client.groupware.board.model.BoardItem;
import com.miraria.globalmessenger.client.groupware.board.model.ResultResponse;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.android.clouddiskexplorer.CloudDiskFileExplorer;
import com.garteno.lib.widget.popupmenuchat.KBMenuChat;
import com.garteno.lib.widget.popupmenuchat.MediaBucketFragment;

import java.util.ArrayList;
import java.util.List;

import app.messenger.AccountStore;
import app.messenger.AuthSession;
import app.messenger.BoardFileDeleteRequest;
import app.messenger.ConfirmDialogFragment;
import app.messenger.ConnectionAwareActivity;
import app.messenger.ContactRecord;
import app.messenger.MessageGroup;
import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.SaveResult;
import app.messenger.ServerAddress;

/**
 * Implements the fragment's WriteListener along with the permission, confirm and media-bucket
 * callbacks, so dialog and picker results all arrive in this activity.
 */
public class BoardWriteActivity extends ConnectionAwareActivity
		implements BoardWriteFragment.WriteListener, PermissionDialogFragment.PermissionDialogListener, ConfirmDialogFragment.ConfirmListener,
		MediaBucketFragment.BucketSelectListener {

	/**
	 * Set in onCreate, either newly created or recovered by tag after recreation; callers
	 * null-check it because the tag lookup can return nothing.
	 */
	private BoardWriteFragment writeFragment;
	private BoardItem boardItem;

	/**
	 * Shown in place of toolbar only while the bottom sheet is half expanded; see
	 * initMenuChatListener.
	 */
	private Toolbar keyboardToolbar;
	private ViewGroup bottomSheet;
	private KBMenuChat.SheetListener sheetListener;
	private KBMenuChat.BoardListener attachmentListener;

	/**
	 * Overlay above the toolbar, shown while an attachment preview is visible and set in onCreate
	 * to consume every touch.
	 */
	private View coverToolbar;
	private String roomKey;
	private Toolbar toolbar;
	/**
	 * Launches the editor for a result; the item travels as a Parcelable under EXTRA_BOARD_ITEM,
	 * and the saved item comes back under the same key from onBoardItemSaved.
	 */
	public static void startBoardWrite(Activity activity, String roomName, String roomKey, BoardItem boardItem, int requestCode) {
		Intent writeIntent = new Intent(activity, BoardWriteActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_ROOM_KEY, roomKey);
		bundle.putParcelable(EXTRA_BOARD_ITEM, boardItem );
		bundle.putString(EXTRA_ROOM_NAME, roomName);
		writeIntent.putExtras(bundle);
		activity.startActivityForResult(writeIntent, requestCode);
	}
	/**
	 * Puts the same three extras as startBoardWrite, only in a different order, so the launched
	 * screen receives identical input.
	 */
	public static void startBoardWriteNamed(Activity activity, String roomName, String roomKey, BoardItem boardItem, int requestCode) {
		Intent writeIntent = new Intent(activity, BoardWriteActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_ROOM_KEY, roomKey);
		bundle.putString(EXTRA_ROOM_NAME, roomName);
		bundle.putParcelable(EXTRA_BOARD_ITEM, boardItem);
		writeIntent.putExtras(bundle);
		activity.startActivityForResult(writeIntent, requestCode);
	}
	@Override
	protected void onConnected() {

	}

	@Override
	protected void onDisconnected() {

	}

	/**
	 * Swaps the two toolbars with the sheet state: the keyboard toolbar shows only while half
	 * expanded, and both hidden and fully expanded bring the main toolbar back.
	 */
	private void initMenuChatListener() {
		sheetListener = new KBMenuChat.SheetListener() {
			@Override
			public void onSheetHidden() {
				toolbar.setVisibility(View.VISIBLE);
				keyboardToolbar.setVisibility(View.GONE);
			}

			@Override
			public void onSheetHalfExpanded() {
				toolbar.setVisibility(View.GONE);
				keyboardToolbar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSheetExpanded() {
				toolbar.setVisibility(View.VISIBLE);
				keyboardToolbar.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * Runs after the user confirms removal in onResult. A file key marks an attachment that
	 * already exists on the server, so it is deleted there first and removed from the fragment
	 * only on success; on error a toast is shown and the attachment stays listed.
	 */
	private void deleteAttachment(BoardAttachment boardAttachment) {
		Request<ResultResponse> deleteBoardAttachmentRequest;
		// Attachments not yet uploaded only need to be removed locally
		if (TextUtils.isEmpty(boardAttachment.getFileKey())) {
			if (writeFragment != null) writeFragment.removeAttachment( boardAttachment);
			return;
		}
		deleteBoardAttachmentRequest = new BoardFileDeleteRequest(this, boardAttachment.getFileKey(), new Response.Listener<ResultResponse>() {
			@Override
			public void onResponse(ResultResponse response) {
				Logger2.logInfo("BoardWriteActivity", "Delete file Board success: " + boardAttachment.getFileKey());
				if (writeFragment != null) {
					writeFragment.removeAttachment( boardAttachment);
					// Only a server-side removal marks the fragment as having a pending send; the
					// local-only branch above leaves the flag alone.
					writeFragment.pendingSend = true;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger2.logInfo("BoardWriteActivity", error.getMessage() + " " + error.getClass().getName());
				FileTypeUtil.showCenteredToast(BoardWriteActivity.this, getString(R.string.err_groupware_server_error));
			}
		});

		// The tag lets Volley cancel all requests from this screen together through the shared
		// queue.
		deleteBoardAttachmentRequest.setTag("BoardWriteActivity");
		RequestManager.getInstance(this).getRequestQueue().add(deleteBoardAttachmentRequest);
	}


	/**
	 * Routes each bottom-sheet action: media and video selections become attachments at once,
	 * while the gallery, note, file, cloud and camera buttons start another activity whose result
	 * comes back to handleActivityResult under the matching REQUEST_BOARD_FILE_ code.
	 */
	private void initAttachmentListener() {
		attachmentListener = new KBMenuChat.BoardListener() {
			@Override
			public void onSelectionCleared() {
			}

			@Override
			public void onVideosAdded(final ArrayList<String> files) {
				attachLocalFiles(files, false);
			}

			@Override
			public void onSelectionChanged() {
			}

			@Override
			public void onMediaAdded(final ArrayList<String> mediaFiles) {
				attachLocalFiles(mediaFiles, true);
			}

			@Override
			public void onTextAdded(final String filePath) {
				attachSingleFile(filePath, false);
			}

			public void onGalleryClick() {
				Activity context = BoardWriteActivity.this;
				if (PermissionUtils.hasPermission(context, Manifest.permission.CAMERA)) {
					GlobalMessenger.appVisible = false;
					AuthSession.getInstance(context).setLockPending(false);
					AppUtil.pickImage(context, REQUEST_BOARD_FILE_PHOTO_GALLERY);
				} else {
					// The 2 passed here has the value of REQUEST_CODE_BOARD_WRITE_GALLERY, which
					// onRequestPermissionsResult matches to open the gallery after a grant.
					PermissionDialogFragment
							.newInstance(PermissionUtils.getCameraPermissionMessage(context), 2,
									new String[]{Manifest.permission.CAMERA})
							.showDialog(getSupportFragmentManager());
				}
				// Looked up by tag into a local that shadows the field; the panel is closed
				// whether or not the picker was launched.
				BoardWriteFragment writeFragment = (BoardWriteFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_BOARD_WRITE_TAG);
				if (writeFragment != null) {
					writeFragment.closeKeyboardPanel();
				}
			}

			@Override
			public void onNoteClick() {
				AppUtil.openPainter(BoardWriteActivity.this, REQUEST_BOARD_FILE_NOTE, false);
			}

			@Override
			public void onAttachClick() {
				AppUtil.pickFiles(BoardWriteActivity.this, REQUEST_BOARD_FILE_FILE);
			}

			@Override
			public void onCloudClick() {
				Activity context = BoardWriteActivity.this;
				Account account = AccountStore.findActive(context);
				ServerAddress serverAddress = SessionUtil.getServerInfo(context);
				// Without an active account or server info the cloud picker is not opened and the
				// user sees nothing.
				if(account == null || serverAddress == null)
					return;
				AppUtil.openCloudDisk(context, REQUEST_BOARD_FILE_CLOUD,
						serverAddress.getHost(), account.getUserName(), account.getPassword(), SessionUtil.getUniqueDeviceId(context));
			}

			@Override
			public void onCameraClick() {
				Activity context = BoardWriteActivity.this;
				if (PermissionUtils.hasPermission(context, Manifest.permission.CAMERA)) {
					GlobalMessenger.appVisible = false;
					AuthSession.getInstance(context).setLockPending(false);
					AppUtil.captureImage(context, REQUEST_BOARD_FILE_PHOTO_CAMERA);
				} else {
					// The 1 has the value of REQUEST_CODE_BOARD_WRITE_CAMERA, so a grant resumes
					// the capture in onRequestPermissionsResult.
					PermissionDialogFragment
							.newInstance(PermissionUtils.getCameraPermissionMessage(context), 1,
									new String[]{Manifest.permission.CAMERA})
							.showDialog(getSupportFragmentManager());
				}
				BoardWriteFragment writeFragment = (BoardWriteFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_BOARD_WRITE_TAG);
				if (writeFragment != null) {
					writeFragment.closeKeyboardPanel();
				}
			}

			@Override
			public void onPreviewHidden() {
				onPreviewVisibility(false);
			}

			@Override
			public void onPreviewCleared() {
				// Hides the cover, then calls onSelectionCleared, which has an empty body in this
				// listener.
				onPreviewVisibility(false);
				onSelectionCleared();
			}

			@Override
			public void onPreviewVisibility(boolean visible) {
				if (coverToolbar != null) {

					coverToolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			}
		};
	}

	/**
	 * These four getters expose views and listeners built in onCreate and return null if called
	 * before it runs.
	 */
	@Override
	public KBMenuChat.SheetListener getSheetListener() {
		return sheetListener;
	}

	@Override
	public KBMenuChat.BoardListener getAttachmentListener() {
		return attachmentListener;
	}

	@Override
	public Toolbar getKeyboardToolbar() {
		return keyboardToolbar;
	}

	@Override
	public ViewGroup getBottomSheet() {
		return bottomSheet;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_board_write);
		// Falls back to the generic board title when no room name was passed or the name is empty.
		String tmp = getIntent().getStringExtra(EXTRA_ROOM_NAME);
		roomKey = getIntent().getStringExtra(EXTRA_ROOM_KEY);
		boardItem = getIntent().getParcelableExtra(EXTRA_BOARD_ITEM);
		if(TextUtils.isEmpty(tmp))
			tmp = getString(R.string.chat_option_board);
		setTitle(tmp);
		toolbar = findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
		// The keyboard is closed before the back handling, which may still ask the user to confirm
		// leaving.
		toolbar.setNavigationOnClickListener((v) -> {
			if(writeFragment!= null) {
				writeFragment.onBackAction();
			}
			onBackPressed();
		});
		keyboardToolbar = findViewById(R.id.keyboard_tool_bar);

		View root = findViewById(R.id.chatlayout);
		// The cast requires the layout root to be a CoordinatorLayout; the bottom sheet is looked
		// up inside it.
		bottomSheet = ((CoordinatorLayout) root).findViewById(R.id.bottomsheet);
		coverToolbar = findViewById(R.id.viewCoverToolbar);
		// The cover swallows all touches so the toolbar beneath it cannot be used
		coverToolbar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		// Listeners are built before the fragment is added so the getters return them once the
		// fragment attaches.
		initMenuChatListener();
		initAttachmentListener();
		// On recreation the framework restores the fragment itself, so it is found by tag instead
		// of being added a second time.
		if (savedInstanceState == null) {
			writeFragment = (BoardWriteFragment) BoardWriteFragment.newInstance(roomKey, boardItem);
			getSupportFragmentManager().beginTransaction().add(R.id.frame_board_content, writeFragment, FRAGMENT_BOARD_WRITE_TAG).commit();
		} else {
			writeFragment = (BoardWriteFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_BOARD_WRITE_TAG);
		}
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {

		// Every code, canceled results included, goes to handleActivityResult before super, and
		// that method decides per code what a cancel means.
		handleActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_CANCELED) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps each picker's request code to how its result is read: the camera writes to a saved URI,
	 * the gallery returns a URI in data, the painter returns a SaveResult under "r", and the file
	 * picker returns a "files" list of URI strings.
	 */
	private void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_BOARD_FILE_PHOTO_CAMERA) {
			// The path is resolved before the result is checked so a canceled capture can delete
			// the file prepared for it.
			String tmpFile = FileUtils.resolveUriPath(BoardWriteActivity.this, AppUtil.getSavedFileUri(this));
			if (resultCode == RESULT_CANCELED) {
				FileUtils.deleteFile(tmpFile);
			} else {
				attachSingleFile(tmpFile, true);
			}
		} else if (requestCode == REQUEST_BOARD_FILE_PHOTO_GALLERY) {
			if (resultCode == RESULT_CANCELED) {
				return;
			}
			// Only RESULT_CANCELED is screened out, so data is expected to be non-null for any
			// other result.
			attachSingleFile(FileUtils.resolveUriPath(BoardWriteActivity.this, data.getData()), false);
		} else if (requestCode == REQUEST_BOARD_FILE_NOTE) {
			if (resultCode == RESULT_CANCELED) {
				return;
			}
			SaveResult saveResult = data.getParcelableExtra("r");
			attachSingleFile(FileUtils.getPathFromUriString(this, saveResult.getName()), true);
		} else if (requestCode == REQUEST_BOARD_FILE_FILE) {
			if (resultCode == RESULT_CANCELED) {
				return;
			}
			Bundle files = data.getExtras();
			// A missing "files" list attaches nothing; otherwise each URI string is converted to a
			// file path before typing.
			ArrayList<String> selectedPath = files.getStringArrayList("files");
			List<String> listFiles = new ArrayList<>();
			if (selectedPath != null) {
				for (String attach : selectedPath) {
					listFiles.add(FileUtils.getPathFromUriString(this, attach));
				}
				attachFilesByType(listFiles);
			}
		} else if (requestCode == REQUEST_BOARD_FILE_CLOUD) {
			if (resultCode == RESULT_CANCELED) {
				return;
			}
			ArrayList<ContactRecord> resultFiles = CloudDiskFileExplorer.getResultFiles(data);
			if (resultFiles != null) {
				for (ContactRecord record : resultFiles) {

				}
			}
		}
	}

	/**
	 * Gives every path in the batch the same image flag. An empty list still calls addAttachments
	 * but leaves hasChanges untouched, and if no fragment is found by tag the selection is
	 * dropped.
	 */
	private void attachLocalFiles(ArrayList<String> paths, boolean isImage) {
		BoardWriteFragment fragment = (BoardWriteFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_BOARD_WRITE_TAG);
		if (fragment != null) {
			List<BoardAttachment> fileSelected = new ArrayList<>();
			if (paths.size() > 0) {
				fragment.hasChanges = true;
				for (final String filePath : paths) {
					fileSelected.add(new BoardAttachment(filePath, isImage));
				}
			}
			fragment.addAttachments(fileSelected);
		}
	}

	/**
	 * Single-path variant that always sets hasChanges; for example, a camera capture arrives here
	 * as one path with isImage true.
	 */
	private void attachSingleFile(String filePath, boolean isImage) {
		BoardWriteFragment fragment = (BoardWriteFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_BOARD_WRITE_TAG);
		if (fragment != null) {
			List<BoardAttachment> fileSelected = new ArrayList<>();
			fileSelected.add(new BoardAttachment(filePath, isImage));
			fragment.hasChanges = true;
			fragment.addAttachments(fileSelected);
		}
	}

	/**
	 * Sets the image flag per file from its category, so a mixed pick gives mixed attachments:
	 * three paths yield three attachments, each flagged only when its category is "IMAGE".
	 */
	private void attachFilesByType(List<String> paths) {
		BoardWriteFragment fragment = (BoardWriteFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_BOARD_WRITE_TAG);
		if (fragment != null) {
			List<BoardAttachment> fileSelected = new ArrayList<>();
			if (paths.size() > 0) {
				for (final String filePath : paths) {
					boolean isImage = "IMAGE".equals(FileTypeUtil.getFileCategory(filePath));
					fileSelected.add(new BoardAttachment(filePath, isImage));
					fragment.hasChanges = true;
				}
			}
			fragment.addAttachments(fileSelected);
		}
	}

	@Override
	public void onBackPressed() {
		if (writeFragment != null) {
			// checkDraftBeforeLeave returns false when the fragment has taken over the exit, for example by
			// showing a confirmation, so the activity stays open.
			if (writeFragment.checkDraftBeforeLeave(true) == false) return;
		}
		super.onBackPressed();
	}

	/**
	 * Ends the screen with RESULT_OK and the item under EXTRA_BOARD_ITEM, the key the start
	 * methods used, so the caller reads it back in its own onActivityResult.
	 */
	@Override
	public void onBoardItemSaved(BoardItem item) {
		Intent i = new Intent();
		i.putExtra(EXTRA_BOARD_ITEM, item);
		setResult(RESULT_OK, i);
		this.finish();
	}

	/**
	 * Nothing is removed yet: the attachment travels with the dialog and returns as data in
	 * onResult under REQUEST_CODE_BOARD_DELETE_FILE.
	 */
	@Override
	public void onAttachmentRemoveRequested(BoardAttachment attachment) {
		ConfirmDialogFragment.newInstanceWithHolder(R.string.alert_confirm_title, R.string.comfirm_remove_file_selected,
				REQUEST_CODE_BOARD_DELETE_FILE, attachment).showDialog(getSupportFragmentManager());
	}

	@Override
	public void onDialogResult(int requestId, String[] permission) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Declines are ignored for every id. For REQUEST_CODE_BOARD_WRITE_PREVIOUS, a pending item in
	 * the fragment is returned as if saved; otherwise the screen closes with no result set.
	 */
	@Override
	public void onResult(boolean confirmed, int requestId, Object data) {
		if (!confirmed) return;
		if (requestId == REQUEST_CODE_BOARD_WRITE_PREVIOUS) {
			if ((writeFragment != null) && (writeFragment.getPendingItem() != null)) {
				onBoardItemSaved(writeFragment.getPendingItem());
			} else {
				finish();
			}
		}
		if (requestId == REQUEST_CODE_BOARD_DELETE_FILE) {
			deleteAttachment((BoardAttachment) data);
		}
	}

	/**
	 * A grant resumes the action its dialog began, with code 1 opening the camera and code 2 the
	 * gallery; a denial or an empty result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == BoardWriteActivity.REQUEST_CODE_BOARD_WRITE_CAMERA) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				GlobalMessenger.appVisible = false;
				AuthSession.getInstance(this).setLockPending(false);
				AppUtil.captureImage(this, REQUEST_BOARD_FILE_PHOTO_CAMERA);
			}
		} else if (requestCode == BoardWriteActivity.REQUEST_CODE_BOARD_WRITE_GALLERY) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				GlobalMessenger.appVisible = false;
				AuthSession.getInstance(this).setLockPending(false);
				AppUtil.pickImage(this, REQUEST_BOARD_FILE_PHOTO_GALLERY);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Three id spaces: REQUEST_BOARD_FILE_ codes return in handleActivityResult, the WRITE_CAMERA
	 * and WRITE_GALLERY codes return in onRequestPermissionsResult, and the PREVIOUS and
	 * DELETE_FILE ids return in onResult.
	 */
	public static final int REQUEST_CODE_BOARD_WRITE_PREVIOUS = 123450;
	public static final int REQUEST_CODE_BOARD_WRITE_CAMERA = 1;
	public static final int REQUEST_CODE_BOARD_WRITE_GALLERY = 2;
	public static final int REQUEST_CODE_BOARD_DELETE_FILE = 1002;
	public static final int REQUEST_BOARD_FILE_PHOTO_CAMERA = 2;
	public static final int REQUEST_BOARD_FILE_PHOTO_GALLERY = 3;
	public static final int REQUEST_BOARD_FILE_NOTE = 6;
	public static final int REQUEST_BOARD_FILE_FILE = 8;
	public static final int REQUEST_BOARD_FILE_CLOUD = 9;
	/**
	 * Used to add the fragment, to find it again after recreation, and to look it up in the attach
	 * helpers.
	 */
	public static final String FRAGMENT_BOARD_WRITE_TAG = "FRAGMENT_BOARD_WRITE_TAG";

	/**
	 * Keys shared by the start methods and onCreate; EXTRA_BOARD_ITEM also carries the saved item
	 * back in the result.
	 */
	private static final String EXTRA_ROOM_NAME = "extra_room_name";
	private static final String EXTRA_ROOM_KEY = "extra_room_key";
	private static final String EXTRA_BOARD_ITEM = "EXTRA_BOARD_ITEM";

	/**
	 * Uses the field rather than a tag lookup, so a selection made while no fragment is held is
	 * dropped.
	 */
	@Override
	public void onBucketSelected(MessageGroup messageGroup) {
		BoardWriteFragment fragment = writeFragment;
		if(fragment != null)
			fragment.forwardAttachment(messageGroup);
	}
}
