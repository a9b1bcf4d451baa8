/*
 * Activity that lets the user browse a cloud disk and return chosen files to the caller.
 * createIntent packs login details and a source code into extras. onCreate saves changed
 * credentials to CloudDiskPrefs and shows the root FileExplorerFragment, and each directory click
 * stacks another fragment tagged by its key. The send menu item posts the notices held in
 * NoticeRegistry as an XML list request. Its ItemList response goes to UploadTask on a worker
 * thread, which sets each record's memo and then, on the UI thread, sets RESULT_OK with the list
 * and finishes. onStop stops that task and cancels requests tagged with the activity name.
 */
package com.garteno.android.clouddiskexplorer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import com.android.volley.VolleyError;
import app.messenger.AttachmentListRequest;
import app.messenger.CloudDiskPrefs;
import app.messenger.CloudDir;
import app.messenger.ContactRecord;
import app.messenger.ImageCacheManager;
import app.messenger.ItemList;
import app.messenger.NoticeRegistry;
import com.android.volley.Request;
import com.android.volley.Response;

public class CloudDiskFileExplorer extends AppCompatActivity implements FileExplorerFragment.DirectoryListener, SortDialogFragment.SortListener {
	
	/**
	 * Identifies the calling app; only its integer code travels in the intent, under
	 * BUNDLE_FROM_APP.
	 */
	public enum AppSource {
		
		UNKNOWN(0),
		MESSENGER(1),
		GROUPWARE(2);
		
		private final int code;
		
		private AppSource(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
	
	/**
	 * Intent extra and saved-state keys; BUNDLE_RESULT carries the returned file list back to the
	 * caller, which reads it through getResultFiles.
	 */
	private static final String BUNDLE_DOMAIN = "BUNDLE_DOMAIN";
	private static final String BUNDLE_USER_NAME = "BUNDLE_USER_NAME";
	private static final String BUNDLE_PASSWORD = "BUNDLE_PASSWORD";
	private static final String BUNDLE_DEVICE_ID = "BUNDLE_DEVICE_ID";
	private static final String BUNDLE_FROM_APP = "BUNDLE_FROM_APP";
	private static final String BUNDLE_RESULT = "BUNDLE_RESULT";
	private static final String BUNDLE_ACTIVE_FRAGMENT_TAG = "BUNDLE_ACTIVE_FRAGMENT_TAG";
	
	private ProgressBar progressBar;
	private UploadTask uploadTask;
	
	/**
	 * Tag of the fragment most recently shown, which onSortChanged uses to find the fragment to
	 * refresh; it is kept across recreation through the saved state.
	 */
	private String activeFragmentTag;

	/**
	 * Worker that fills in each record's memo off the UI thread, then delivers the list as the
	 * activity result. The activity is held weakly, so if it has been collected no result is
	 * delivered, though running is still cleared.
	 */
	private static class UploadTask implements Runnable {
		private ArrayList<ContactRecord> files;
		private boolean running;
		private Thread thread;
		private WeakReference<CloudDiskFileExplorer> activityRef;
		
		public UploadTask(CloudDiskFileExplorer activity, ArrayList<ContactRecord> files) {
			this.activityRef = new WeakReference<CloudDiskFileExplorer>(activity);
			this.files = files;
		}

		@Override
		public void run() {
			final CloudDiskFileExplorer activity = activityRef.get();
			if (activity != null) {
				for (ContactRecord file : files) {
					file.setMemo(getFilePath(activity, file));
				}
			}
			running = false;
			if (activity != null) {
				// setResult and finish must run on the UI thread, so the worker posts them there.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent data = new Intent();
						data.putExtra(BUNDLE_RESULT, files);
						activity.setResult(RESULT_OK, data);
						activity.finish();
					}
				});
			}
		}
		
		private String getFilePath(Context context, ContactRecord file) {
			String path = "";
			if (isImage(file.getName())) {
				
			} else {
				
			}
			return path;
		}
		
		/**
		 * Classifies by the text after the last dot, lower-cased: "Photo.JPG" gives "jpg" and
		 * true. With no dot, lastIndexOf gives -1, so the whole lower-cased name is compared as
		 * the extension.
		 */
		private static boolean isImage(String name) {
			boolean isImage = false;
			int lastDotIndex = name.lastIndexOf(".");
			String extension = name.substring(lastDotIndex + 1).toLowerCase();
			isImage = (extension.equals("jpg") || extension.equals("png") || extension.equals("gif") || extension.equals("bmp"));
			return isImage;
		}
		
		/**
		 * Clears running and interrupts the worker; it is synchronized with start so thread is not
		 * read while start is replacing it.
		 */
		private synchronized void stop() {
			running = false;
			try {
				if (thread != null) {
					thread.interrupt();
				}
			} catch (Exception ignore) {
			}
		}
		
		/**
		 * Sets running before launching, so onResponse does not start a second thread while this
		 * one works.
		 */
		private synchronized void start() {
			running = true;
			try {
				thread = new Thread(this);
				thread.start();
			} catch (Exception ignore) {
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared notice list and the image cache when the activity is destroyed, so the
		// next explorer session starts empty.
		NoticeRegistry.getInstance().getNotices().clear();
		ImageCacheManager.getInstance(this).clearCache();
	}

	/**
	 * Builds the XML from the notices currently in NoticeRegistry and queues it on the shared
	 * Volley queue from ImageCacheManager. The task is created once per activity, so later
	 * responses reuse the first response's list; it is started only when not already running.
	 */
	private void sendFile() {
		String listXml = AttachmentListRequest.buildAttachmentListXml(this, NoticeRegistry.getInstance().getNotices());
		Request<ItemList> request = new AttachmentListRequest(
				CloudDiskFileExplorer.this,
				listXml,
				new Response.Listener<ItemList>() {
					@Override
					public void onResponse(ItemList response) {
						if (uploadTask == null) {
							uploadTask = new UploadTask(CloudDiskFileExplorer.this, response);
						}
						if (!uploadTask.running) {
							uploadTask.start();
						}
					}

				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the spinner shown by onOptionsItemSelected is hidden again
						// and a short network error toast appears.
						progressBar.setVisibility(View.GONE);
						Toast.makeText(CloudDiskFileExplorer.this, R.string.clouddisk_explorer_error_network, Toast.LENGTH_SHORT).show();
					}

				});
		// The tag lets onStop cancel this request with cancelAll.
		request.setTag("CloudDiskFileExplorer");
		ImageCacheManager.getInstance(this).addRequest(request);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_clouddisk_explorer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_send_file) {
			// The progress bar stays visible until an error response or until the activity
			// finishes.
			progressBar.setVisibility(View.VISIBLE);
			sendFile();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_ACTIVE_FRAGMENT_TAG, activeFragmentTag);
	}
	
	/**
	 * Also records the result as the active tag. Example: path "abc" gives
	 * "FRAGMENT_FILE_EXPLORER_abc", and the root "" gives "FRAGMENT_FILE_EXPLORER_".
	 */
	private String fragmentTag(String currentPath) {
		activeFragmentTag = String.format(Locale.ENGLISH, "FRAGMENT_FILE_EXPLORER_%s", currentPath);
		return activeFragmentTag;
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clouddisk_file_explorer);
		setTitle(R.string.clouddisk_explorer_title);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		toolbar.setNavigationIcon(getDrawerToggleDelegate().getThemeUpIndicator());
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Only on first creation; after recreation the fragment manager restores the fragments
		// itself, so adding the root again would duplicate it, and only the active tag is read
		// back.
		if (savedInstanceState == null) {
			String domain = getIntent().getStringExtra(BUNDLE_DOMAIN);
			String userName = getIntent().getStringExtra(BUNDLE_USER_NAME);
			String password = getIntent().getStringExtra(BUNDLE_PASSWORD);
			String deviceId = getIntent().getStringExtra(BUNDLE_DEVICE_ID);
			CloudDiskPrefs prefs = CloudDiskPrefs.getInstance(this);
			// Stored settings are replaced, and the cloud session token cleared, only when user
			// name, password or domain differ; a changed device id alone is not saved.
			if (!prefs.getUsername().equals(userName) || !prefs.getPassword().equals(password) || !prefs.getDomain().equals(domain)) {
				prefs.setDomain(domain);
				prefs.setUsername(userName);
				prefs.setPassword(password);
				prefs.setDeviceId(deviceId);
				prefs.setToken("");
				prefs.save();
			}
			// The root fragment is not put on the back stack, so Back from the root closes the
			// activity.
			showFragment(FileExplorerFragment.newInstance("", ".."), fragmentTag(""), false, false);
		} else {
			activeFragmentTag = savedInstanceState.getString(BUNDLE_ACTIVE_FRAGMENT_TAG);
		}
	}
	
	/**
	 * Builds the launch intent; the caller starts it for a result and reads the files with
	 * getResultFiles.
	 */
	public static Intent createIntent(Context context, String domain, String userName, String password, String deviceId, AppSource source) {
		Intent intent = new Intent(context, CloudDiskFileExplorer.class);
		intent.putExtra(BUNDLE_DOMAIN, domain);
		intent.putExtra(BUNDLE_USER_NAME, userName);
		intent.putExtra(BUNDLE_PASSWORD, password);
		intent.putExtra(BUNDLE_FROM_APP, source.getCode());
		intent.putExtra(BUNDLE_DEVICE_ID, deviceId);
		return intent;
	}
	
	public static ArrayList<ContactRecord> getResultFiles(Intent data) {
		return data.getParcelableArrayListExtra(BUNDLE_RESULT);
	}

	@Override
	public void onDirectoryClicked(CloudDir cloudDir, String title) {
		// Each directory adds a new fragment and a back-stack entry, so Back returns to the parent
		// listing.
		showFragment(FileExplorerFragment.newInstance(cloudDir.key, title), fragmentTag(cloudDir.key), true, true);
	}
	
	@Override
	public void onSortChanged() {
		FileExplorerFragment fragment = (FileExplorerFragment) getSupportFragmentManager().findFragmentByTag(activeFragmentTag);
		if (fragment != null) {
			fragment.refresh();
		}
	}

	/**
	 * Fragments are added, not replaced, so earlier listings stay in the container beneath the new
	 * one.
	 */
	private void showFragment(Fragment fragment, String tag, boolean addToBackStack, boolean animate) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.frame_content, fragment, tag);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (uploadTask != null) {
			uploadTask.stop();
		}
		ImageCacheManager.getInstance(this).getRequestQueue().cancelAll("CloudDiskFileExplorer");
	}
}
