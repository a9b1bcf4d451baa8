/*
 * Hosts the whisper tab as a container that swaps list, detail and write child fragments inside
 * frame_whisper_main and routes host events to them. The permission text and the main frame are
 * always shown as opposites, driven by whether the current user's key info is valid. The list is
 * attached once per view while the activity is visible. handleAction clears the child back stack
 * before showing a detail or write screen. Activity and permission results arrive through
 * onActivityResult and the static handlePermissionResult, turning picked or captured media into
 * attachments for the visible detail or write fragment.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.model.whisper.AttachmentFile;
import com.miraria.globalmessenger.model.whisper.AttachmentForward;
import com.miraria.globalmessenger.model.whisper.ClouddiskAttachmentFile;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.util.AppUtil;
import com.garteno.android.clouddiskexplorer.CloudDiskFileExplorer;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import app.messenger.AudioStatusEvent;
import app.messenger.AuthSession;
import app.messenger.ConnectionAwareActivity;
import app.messenger.ContactRecord;
import app.messenger.ReplyPayload;
import app.messenger.SaveResult;
import app.messenger.WarningOverlayBase;

public class WhisperTabFragment extends WarningOverlayBase {

	private TextView permissionText;
	private ViewGroup mainFrame;
	/**
	 * Set when the list transaction is committed, because findFragmentByTag can still return null
	 * until a committed transaction executes; the flag stops a second list from being added. It is
	 * reset in onCreateView for each new view.
	 */
	private boolean listAttached;

	/**
	 * Visibility of the permission text, and the main frame takes the opposite. It starts at 0,
	 * which is View.VISIBLE, so the permission text shows and the frame stays hidden until a user
	 * with valid key info is seen.
	 */
	private int contentVisibility = 0;

	/*
	 * Whisper provider
	 */
	private RosterUser getWhisperProvider() {
		// Requires the host to be a HomeActivity; returns null while detached.
		HomeActivity actv = (HomeActivity) getActivity();
		if (actv != null) {
			return actv.getCurrentUser();
		}
		return null;
	}


	/**
	 * Child transactions only run while the host activity reports itself visible.
	 */
	private boolean isPermitted() {
		ConnectionAwareActivity actv = (HomeActivity) getActivity();
		return actv != null && actv.isActivityVisible();
	}
	public void forwardWhisper(WhisperDetailItem item, boolean isSelf) {
		// Forwarding is refused for a file kept on a remote server whose remote copy no longer
		// exists, unless the whisper is the user's own.
		if (item.getFile() != null
				&& item.getFile().getRemote_server()
				&& !item.getFile().getRemote_file_exist() && !isSelf) {
			Toast.makeText(
					getActivity(),
					R.string.whisper_detail_forward_error,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Without a file the attachment list stays null; with one, a single prev_files entry
		// carries the file's name, numbers, size and the whisper number.
		ArrayList<AttachmentForward> attachmentsForward = null;
		if (item.getFile() != null) {
			attachmentsForward = new ArrayList<AttachmentForward>();
			attachmentsForward
					.add(new AttachmentForward(
							"prev_files",
							item.getFile().getFilename(),
							item.getFile().getFile_no(),
							item.getFile().getFile_cn(),
							true,
							item.getFile().getFilesize(),
							item.getNo()));
		}
		// The write screen opens with the memo as reply text, slides in and goes on the back
		// stack.
		showFragment(
				WhisperWriteFragment.newInstanceWithReply(
						item.getMemo(),
						attachmentsForward), "FRAGMENT_WHISPER_WRITE", true,
				true);
	}
	public void refreshList() {
		// Any exception here, including a failed cast, is swallowed.
		try {
			WhisperListFragment listFragment = (WhisperListFragment) getChildFragmentManager()
					.findFragmentByTag("FRAGMENT_WHISPER_LIST");
			if (listFragment != null) {
				listFragment.loadWhispers(true);
			}
		} catch (Exception e) {
		}
	}
	/*
	 * Handle action
	 */
	public void handleAction(int action, ReplyPayload payload,
			ArrayList<String> recivers) {
		// Visibility is updated before the permission check, so it follows the user's key info
		// even while the activity is hidden. Action 0 only ensures the list, 1 shows detail for a
		// non-null payload, and 2 opens the write screen with the given receivers; any other value
		// just clears the back stack.
		RosterUser provider = getWhisperProvider();

		if (provider != null) {
			contentVisibility = provider.getUserKeyInfo().isValid() ? View.GONE : View.VISIBLE;
		}
		if (permissionText != null) {
			permissionText.setVisibility(contentVisibility);
		}
		if (mainFrame != null) {
			mainFrame.setVisibility(contentVisibility == View.GONE ? View.VISIBLE : View.GONE);
		}

		if (!isPermitted()) {
			return;
		}

		if (getChildFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_LIST") == null
				&& !listAttached) {
			// if list not attached yet then attach it
			showFragment(WhisperListFragment.newInstance(null),
					"FRAGMENT_WHISPER_LIST", false, false);
			listAttached = true;
		}

		// none action
		if (action == 0) {
			return;
		}

		// pop back the to first fragment and show the appropriate one base on
		// action
		getChildFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);


		// The detail screen goes on the back stack under its own name, so it can later be popped
		// by that name.
		if (action == 1) {
			// acction detail show the whisper detail

			if (payload != null)
				showFragment(WhisperDetailFragment.newInstance(payload),
						"FRAGMENT_WHISPER_DETAIL", true, false,
						"BACK_STACK_WHISPER_DETAIL");

		} else if (action == 2) {
			// action whisper write
		 Bundle args = new Bundle();
		 args.putStringArrayList("b_e_p_m_c_t_l", recivers);
			    showFragment(WhisperWriteFragment.newInstance(args), "FRAGMENT_WHISPER_WRITE",
								     true, false);
		}
	}

	public void refreshListView() {
		try {
			WhisperListFragment listFragment = (WhisperListFragment) getChildFragmentManager()
					.findFragmentByTag("FRAGMENT_WHISPER_LIST");
			if (listFragment != null) {
				listFragment.showStatusError();
			}
		} catch (Exception e) {
		}
	}


	/*
	 * Handle back pressed
	 */
	public boolean handleBackPressed() {
		// Back is consumed only when the list is visible and isSearchBarHidden returns true, in
		// which case it leaves search mode; false lets the host handle back.
		WhisperListFragment listFragment = (WhisperListFragment) getChildFragmentManager()
				.findFragmentByTag("FRAGMENT_WHISPER_LIST");
		if (listFragment != null && listFragment.isVisible()) {
			// check if search bar hidden
			if (listFragment.isSearchBarHidden()) {
				listFragment.exitSearchMode();
				return true;
			}
		}
		return false;
	}

	public void popListBackStack() {
		try {
			Fragment listFragment = (WhisperListFragment) getChildFragmentManager()
					.findFragmentByTag("FRAGMENT_WHISPER_LIST");
			if (listFragment != null) {
				// Pops one entry from the list's own child stack, not from this tab's stack.
				listFragment.getChildFragmentManager().popBackStack();
			}
		} catch (Exception e) {
		}

	}

	public void updateTitle( ) {
		// Calls getActivity without a null check and casts to HomeActivity, so it must run while
		// attached to a HomeActivity; it repeats the visibility update of handleAction.
		getActivity().setTitle(getString(R.string.whisper_list_title));
		RosterUser provider = ((HomeActivity) getActivity()).getCurrentUser();

		if (provider != null) {
			contentVisibility = provider.getUserKeyInfo().isValid() ? View.GONE : View.VISIBLE;
		}
		if (permissionText != null) {
			permissionText.setVisibility(contentVisibility);
		}
		if (mainFrame != null) {
			mainFrame.setVisibility(contentVisibility == View.GONE ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_whisper_tab,
				container, false);
		permissionText = (TextView) view.findViewById(R.id.tv_permission);
		permissionText.setVisibility(contentVisibility);
		mainFrame = (ViewGroup) view.findViewById(R.id.frame_whisper_main);
		mainFrame.setVisibility(contentVisibility== View.GONE ? View.VISIBLE : View.GONE);
		// A new view starts without an attached list, so the next onResume or handleAction
		// attaches one.
		listAttached = false;
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isPermitted()) {
			return;
		}

		// Same one-time list attachment as handleAction, for when the tab resumes without an
		// action.
		if (getChildFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_LIST") == null
				&& !listAttached) {
			// if list not attached yet then attach it
			showFragment(WhisperListFragment.newInstance(null),
					"FRAGMENT_WHISPER_LIST", false, false);
			listAttached = true;
		}
	}

	public void notifyListShown() {
		try {
			WhisperListFragment listFragment = (WhisperListFragment) getChildFragmentManager()
					.findFragmentByTag("FRAGMENT_WHISPER_LIST");
			if (listFragment != null) {
				listFragment.showStatusLoading();
			}
		} catch (Exception e) {

		}
	}


	private void handleAttachmentResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Codes 2 to 8 and 10 are attachment results; they are dropped when neither a detail nor a
		// write fragment is present. Each branch returns on RESULT_CANCELED, and codes with no
		// branch leave the vector empty so nothing is delivered.
		WhisperDetailFragment detailFragment = (WhisperDetailFragment) getChildFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_DETAIL");
		WhisperWriteFragment detailWriteFragment = (WhisperWriteFragment) getChildFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_WRITE");
		// attachment results are only taken while a detail or write fragment exists
		if ((requestCode == 2 ||
				requestCode == 7 ||
				requestCode == 3 ||
				requestCode == 4 ||
				requestCode == 5 ||
				requestCode == 6 ||
				requestCode == 8 ||
				requestCode == 10)
				&& detailFragment == null && detailWriteFragment == null)    {
			return;
		}

		Vector<AttachmentFile> attachments = new Vector<AttachmentFile>();
		// Codes 2 and 7 read the file saved at AppUtil's saved URI; code 2, the photo capture
		// started by handlePermissionResult, becomes a plain file, and code 7 is added with the
		// hanbirovoice type.
		if (requestCode == 2 || requestCode == 7) {
			if (resultCode == Activity.RESULT_CANCELED)
				return;
			Uri capturedMedia = AppUtil.getSavedFileUri(activity);
			String path = FileUtils.getPathFromUri(activity, capturedMedia);

			if (requestCode == 2) {
				attachments.add(new AttachmentFile("file", new File(path)));
			} else {
				attachments.add(new AttachmentFile("hanbirovoice", new File(path), 2));
			}
		} else if (requestCode == 3) {
			if (resultCode == Activity.RESULT_CANCELED)
				return;
			// Code 3 takes the path from the returned intent's data URI; handlePermissionResult
			// starts video capture with this code.
			Uri capturedMedia = data.getData();
			String path = FileUtils.getPathFromUri(activity, capturedMedia);
			attachments.add(new AttachmentFile("file", new File(path)));
		} else if (requestCode == 6) {
			if (resultCode == Activity.RESULT_CANCELED)
				return;
			// Code 6 reads a SaveResult from the r extra and resolves its name to a path.
			SaveResult result = data.getParcelableExtra("r");
			String path = FileUtils.getPathFromUriString(activity, result.getName());
			attachments.add(new AttachmentFile("file", new File(path)));
		} else if (requestCode == 4 || requestCode == 5
				|| requestCode == 8) {
			if (resultCode == Activity.RESULT_CANCELED)
				return;
			// Codes 4, 5 and 8 return a files string list, and each entry becomes one attachment.
			ArrayList<String> files = data.getExtras().getStringArrayList("files");
			for (String filePath : files) {
				String path = FileUtils.getPathFromUriString(activity, filePath);
				attachments.add(new AttachmentFile("file", new File(path)));
			}
		} else if (requestCode == 10) {
			if (resultCode == Activity.RESULT_CANCELED)
				return;
			// Code 10 maps each cloud-disk result to a webdisk attachment, passing the record's
			// fields through in order.
			for (ContactRecord file : CloudDiskFileExplorer.getResultFiles(data)) {
				attachments.add(new ClouddiskAttachmentFile("webdisk", file.getPhone(), file.getName(),
						file.getEmail(), file.getTimestamp(), file.getMemo()));
			}

		}
		if (attachments.size() > 0) {
			// A visible detail fragment takes priority, otherwise a visible write fragment
			// receives the files; if neither is visible they are dropped.
			if (detailFragment != null && detailFragment.isVisible()) {
				detailFragment.onFilesPicked(attachments);
			} else if (detailWriteFragment != null && detailWriteFragment.isVisible()) {
				detailWriteFragment.setAttachments(attachments);
			}
		}
	}

	public void applySearch(int searchType, boolean searchOnly) {
		try {
			WhisperListFragment listFragment = (WhisperListFragment) getChildFragmentManager()
					.findFragmentByTag("FRAGMENT_WHISPER_LIST");
			if (listFragment != null) {
				// Pops the list's child stack first. It then reruns the search fragment with the
				// new type and flag, using the list's current search text, and setSearchQuery
				// restarts at page 1.
				listFragment.getChildFragmentManager().popBackStack();
				WhisperSearchFragment fragment = (WhisperSearchFragment)listFragment
						.getChildFragmentManager().findFragmentByTag("WHISPER_TAG_FRAGMENT_SEARCH");
				if (fragment != null) {
					fragment.updateSearch(searchType, searchOnly);
					fragment.setSearchQuery(listFragment.getSearchText());
				}
			}
		} catch (Exception e) {
		}
	}

	public void refreshDetail(AudioStatusEvent event) {
		try {
			// The event is not used; the detail fragment's adapter is just redrawn if the fragment
			// exists.
			WhisperDetailFragment listFragment = (WhisperDetailFragment) getChildFragmentManager()
					.findFragmentByTag("FRAGMENT_WHISPER_DETAIL");
			if (listFragment != null) {
				listFragment.refreshAdapter();
			}
		} catch (Exception e) {
		}
	}

	/*
	 * Handle Permission
	 */
	public static boolean handlePermissionResult(Activity activity, int requestCode, @NonNull String[] permissions,
										@NonNull int[] grantResults) {

		// Permission grants go on to the camera: granting request 1 takes a photo (result 2), and
		// granting 2 records a video (result 3). Each step clears the visible and authorized flags so
		// the permission dialog is not treated as leaving the app. Codes 1 to 3 are always
		// consumed, even when denied.
		if (requestCode == 1) {
			// An empty grant array counts as denied.
			if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				GlobalMessenger.appVisible = false;
				AuthSession.from(activity).setLockPending(false);
				AppUtil.captureImage(activity, 2);
			}
			return true;
		}
		if (requestCode == 2) {
			if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				GlobalMessenger.appVisible = false;
				AuthSession.from(activity).setLockPending(false);
				AppUtil.captureVideo(activity, 3);
			}
			return true;
		}
		if (requestCode == 3) {
			return true;
		}
		// Any other code returns false so the caller can route it elsewhere.
		return false;
	}

	/*
	 * OnActivityResult
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

		// Attachment handling runs before the cancel check because it checks RESULT_CANCELED per
		// code itself.
		handleAttachmentResult(activity, requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}


		if (requestCode == 9) {
			// Code 9 returns the chosen receivers for an open write fragment.
			ArrayList<String> recivers = data.getStringArrayListExtra("b_k_u_k_list");
			WhisperWriteFragment wFrag = (WhisperWriteFragment) getChildFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_WRITE");
			if (wFrag != null){
				wFrag.setSelectedContacts(recivers);
			}
		}

		// Codes 1000 and 1001 flag the list for reload and call its onActivityCreated(null)
		// directly, so the flag is acted on without waiting for a lifecycle pass.
		if (requestCode == 1000
				|| requestCode == 1001) {
			WhisperListFragment listFragment = (WhisperListFragment) getChildFragmentManager()
					.findFragmentByTag("FRAGMENT_WHISPER_LIST");
			if (listFragment != null) {
				listFragment.setNeedsReload(true);
				listFragment.onActivityCreated(null);
			}
		}

	}


	/**
	 * Replaces whatever child sits in frame_whisper_main, so only one child is shown at a time,
	 * and the animation set covers enter, exit and both pop directions. commit() runs
	 * asynchronously and throws IllegalStateException if called after the host has saved its
	 * state.
	 */
	private void showFragment(Fragment fragment, String tag, boolean addBackStack, boolean isAnimate,
							  String backStackName) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		if (isAnimate) {
			ft.setCustomAnimations(R.anim.fragment_slide_enter, R.anim.fragment_slide_exit, R.anim.fragment_slide_pop_enter, R.anim.fragment_slide_pop_exit);
		}
		ft.replace(R.id.frame_whisper_main, fragment, tag);
		if (addBackStack) {
			ft.addToBackStack(backStackName);
		}
		ft.commit();
	}

	/**
	 * When addBackStack is true, the entry is added to the back stack without a name.
	 */
	private void showFragment(Fragment fragment, String tag, boolean addBackStack, boolean isAnimate) {
		showFragment(fragment, tag, addBackStack, isAnimate, null);
	}
}
