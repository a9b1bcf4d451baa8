/*
 * Browses firefighting SOP documents through fragments stacked in one frame: a root category list,
 * subcategory levels opened by id, a toolbar search pane and a recent-files list. The fragments
 * call back into this activity through the listener interfaces it implements. Selecting a file
 * checks the local record and the size on disk, then either opens the file at once or runs a
 * DownloadTask on a background thread. That task drives a progress dialog and opens the file when
 * it finishes. The room key from the launching intent goes to every fragment and into the download
 * URL, and the isResumed flag gates fragment commits and dialog updates.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.sop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.client.fire119.sop119.SOPSubCategoryResponse;
import com.miraria.globalmessenger.provider.SopFileRecord;
import com.miraria.globalmessenger.ui.component.EditTextClearView;
import com.miraria.globalmessenger.ui.screen.messenger.MirariaPreviewImageFileActivity;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.FileStorage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import app.messenger.ConnectionAwareActivity;
import app.messenger.DownloadCallback;
import app.messenger.HttpDownloader;
import app.messenger.SopFileDao;

public class SOPCategory119Activity extends ConnectionAwareActivity
        implements SopCategoryFragment.OnCategoryClickListener, SopSubCategoryFragment.SubCategoryListener, EditTextClearView.EditTextClearDelegate, SopFileListFragment.FileListener {

    /**
     * Support fragment manager, cached in onCreate and fetched again in onBackPressed; most
     * transactions here go through it.
     */
    private FragmentManager fragmentManager;
    private SopCategoryFragment categoryFragment;
    private ViewGroup searchContainer;
    private EditTextClearView searchView;
    /**
     * Room key, read from the launching intent on first creation and from saved state after
     * recreation; passed to each fragment created here and into the download URL.
     */
    private String roomKey;
    /**
     * Package-visible so the static DownloadTask can update and dismiss it through its activity
     * reference; each download builds a new dialog here.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onConnected() {

    }

    /**
     * Builds a new horizontal progress dialog whose Cancel button stops the current download.
     * Because it is not cancelable, only that button or the task's callbacks close it. It is shown
     * only while isResumed is set; otherwise it exists but stays hidden, and the progress
     * callbacks skip it because isShowing is false.
     */
    private void showDownloadDialog() {
        progressDialog = new ProgressDialog(SOPCategory119Activity.this);
        progressDialog.setTitle(getResources().getString(R.string.dialog_download_title));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads downloadTask when clicked, so it cancels whichever task
                        // downloadSopFile stored after this dialog was built.
                        if (downloadTask != null)
                            downloadTask.cancel();

                        if (progressDialog != null && isResumed)
                            progressDialog.dismiss();
                    }
                });
            }
        });

        progressDialog.setCancelable(false);
        if (isResumed)
            progressDialog.show();
    }

    /**
     * Search mode is tracked only by the toolbar container's visibility; there is no separate
     * flag.
     */
    private boolean isSearchVisible() {
        return searchContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Opening shows the toolbar field and puts a new search fragment, with a back-stack entry,
     * into the search frame. Closing clears the text, hides the field and pops the top entry. Both
     * paths rebuild the options menu so onPrepareOptionsMenu can switch the actions.
     */
    private void setSearchVisible(boolean isShow) {
        if (isShow) {
            // Committing a transaction after onSaveInstanceState throws, so opening is skipped
            // while not resumed.
            if (!isResumed) return;

            searchContainer.setVisibility(View.VISIBLE);
            searchView.show();

            SopSearchCategoryFragment categoryFragment = SopSearchCategoryFragment.newInstance(roomKey);

            fragmentManager.beginTransaction()
                    .replace(R.id.frame_search_category, categoryFragment, "FRAGMENT_SOP_SEARCH_TAG")
                    .addToBackStack("FRAGMENT_SOP_SEARCH_TAG")
                    .commit();
        } else {
            searchContainer.setVisibility(View.GONE);
            // Clearing the text here means the next opening starts with an empty field.
            searchView.setSearchText("");
            searchView.hide();

            SopSearchCategoryFragment fragment = (SopSearchCategoryFragment) fragmentManager
                    .findFragmentByTag("FRAGMENT_SOP_SEARCH_TAG");
            // Pops only while the search fragment is attached and the activity is resumed, for the
            // same commit-after-save reason as above.
            if (fragment != null && fragment.isAdded() && isResumed) {
                getSupportFragmentManager().popBackStack();
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Adds the subcategory fragment on top of the current level in the same frame, so the previous
     * level stays beneath it and back returns to it. The back-stack entry is named after the id,
     * and the fragment shares the root category's tag. Does nothing while not resumed.
     */
    private void showSubCategory(String id) {
        if (isResumed) {
            SopSubCategoryFragment fragment = SopSubCategoryFragment.newInstance(id, roomKey);
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fragment_slide_enter, R.anim.fragment_slide_exit,
                            R.anim.fragment_slide_pop_enter, R.anim.fragment_slide_pop_exit)
                    .add(R.id.frame_sop_category, fragment, "FRAGMENT_SOP_CATEGORY_TAG")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(id)
                    .commit();
        }

    }

    @Override
    public void onCategoryClicked(String id) {
        showSubCategory(id);
    }

    /**
     * An empty back stack finishes the activity as usual. With exactly one entry while search is
     * open, closing search replaces a bare pop, so the toolbar field is hidden along with the
     * fragment. For example, root, then subcategory A, then B gives two entries: back pops B, then
     * A, then leaves.
     */
    @Override
    public void onBackPressed() {
        fragmentManager = getSupportFragmentManager();

        int stackCount = fragmentManager.getBackStackEntryCount();

        if (stackCount == 0) {
            super.onBackPressed();
        } else {
            if (stackCount == 1 && isSearchVisible()) {
                setSearchVisible(false);
                return;
            }
            fragmentManager.popBackStack();
        }
    }

    /**
     * Sets up the toolbar and search field, then adds the root category fragment only on first
     * creation. After recreation the fragment manager restores the fragments itself, so this code
     * only looks the root one up by tag and reads the room key back from saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sopcategory119);

        setTitle(getString(R.string.fireman_sop_item));

        fragmentManager = getSupportFragmentManager();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setBackgroundResource(R.color.fire_room_bg_color);
        toolbar.setNavigationIcon(HangulViewUtils.getThemedDrawable(this, R.attr.ht_ic_action_back));
        // The navigation arrow closes search first when it is open; otherwise it acts like the
        // back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSearchVisible()) {
                    setSearchVisible(false);
                } else {
                    onBackPressed();
                }
            }
        });

        searchContainer = (ViewGroup) toolbar.findViewById(R.id.vg_search_active);
        searchView = (EditTextClearView) toolbar.findViewById(R.id.edit_clear_view);

        // Text edits and submits from the field arrive through onTextChanged and onSearch below.
        searchView.setDelegate(this);

        if (savedInstanceState == null) {
            //room key is here
            roomKey = getIntent().getStringExtra("BUNDLE_EXTRA_ROOM_KEY");

            categoryFragment = SopCategoryFragment.newInstance(roomKey);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_sop_category, categoryFragment, "FRAGMENT_SOP_CATEGORY_TAG")
                    .commit();
        } else {
            roomKey = savedInstanceState.getString("BUNDLE_EXTRA_ROOM_KEY");

            categoryFragment = (SopCategoryFragment) getSupportFragmentManager()
                    .findFragmentByTag("FRAGMENT_SOP_CATEGORY_TAG");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sop_119, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the last started download task, if any, when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadTask != null)
            downloadTask.cancel();
    }

    /**
     * The search action has two roles: the first tap opens the field, and a tap while it is open
     * submits the current text. Recent files is added over the category frame with its own
     * back-stack entry.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_search) {
            if (isSearchVisible()) {
                onSearch(searchView.getSearchText());
            } else {
                setSearchVisible(true);
            }
        } else if (id == R.id.menu_recent_files) {
            SopFileListFragment recentFragment = SopFileListFragment.newInstance(roomKey);
            fragmentManager.beginTransaction()
                    .add(R.id.frame_sop_category, recentFragment, "FRAGMENT_SOP_RECENT_TAG")
                    .addToBackStack("FRAGMENT_SOP_RECENT_TAG")
                    .commit();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While search is open, only recent files is hidden, so the search icon stays as the submit
     * button. Otherwise both actions show only when no fragment carries the recent-files tag.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean isShow;
        if (isSearchVisible()) {
            isShow = false;
            menu.findItem(R.id.menu_recent_files).setVisible(isShow);
        } else {
            isShow = fragmentManager.findFragmentByTag("FRAGMENT_SOP_RECENT_TAG") == null;
            menu.findItem(R.id.menu_recent_files).setVisible(isShow);
            menu.findItem(R.id.menu_search).setVisible(isShow);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the reset in onSaveInstanceState; from here on, fragment commits and dialog
        // calls are allowed again.
        isResumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("BUNDLE_EXTRA_ROOM_KEY", roomKey);
        // Cleared here because fragment commits after state is saved throw IllegalStateException.
        isResumed = false;
    }


    @Override
    public void onSubCategorySelected(SOPSubCategoryResponse.SubCategory subCategory) {
        showSubCategory(subCategory.getId());
    }

    /**
     * Read on the UI thread, including by runnables that DownloadTask posts through runOnUiThread.
     */
    private boolean isResumed = false;

    /**
     * The most recently started download; the dialog's Cancel button and onDestroy cancel it.
     */
    private DownloadTask downloadTask;

    /**
     * Replaces any visible dialog with a new one and empties the destination by deleting and
     * recreating the file. It then builds the download URL from the session's last domain and
     * login key, and runs a DownloadTask on a new thread. Exceptions while preparing are only
     * printed.
     */
    private void downloadSopFile(SOPSubCategoryResponse.SubCategory.FilesBean filesBean) {

        if (filesBean == null) return;

        if (progressDialog != null && (progressDialog.isShowing()))
            progressDialog.dismiss();
        showDownloadDialog();

        String filePath = FileStorage.resolveDownloadFile(this, filesBean.getId());
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            String domain = SessionUtil.getLastDomain(this);
            String loginKey = SessionUtil.getLoginKey(this);

            String cn = filesBean.getCn();
            String id = filesBean.getId();

            // Joins scheme, domain and path, then adds cn, id, room key and login key as query
            // parameters in that order.
            String urlDownload = String.format(Locale.ENGLISH,
                    "%s%s/ngw/admin/messenger/down_119_sop_attach?cn=%s&id=%s&room_key=%s&login_key=%s",
                    "https://", domain, cn, id, roomKey, loginKey);

            downloadTask = new DownloadTask(this, filesBean, urlDownload, file, null);
            new Thread(downloadTask).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the local copy only when a stored record matches this name and id, the file exists,
     * and its length equals the size the server reported. For example, with a record present, a
     * server size of 2048 and a file length of 1024, it downloads again. Photos go to the image
     * preview screen, other files to openFile.
     */
    @Override
    public void onFilesSelected(SOPSubCategoryResponse.SubCategory.FilesBean filesBean) {
        if (filesBean == null) return;

        SopFileRecord sopFile = SopFileDao.getInstance().findSopFile(this, filesBean.getOrgname(), filesBean.getId());


        String filePath = FileStorage.resolveDownloadFile(this, filesBean.getId());

        File file = new File(filePath);
        if ((sopFile != null && file.exists()) && (file.length() == filesBean.getFile_size())) {

            if (filesBean.isIs_photo()) {
                MirariaPreviewImageFileActivity.startWithFilePath(this, filePath, filesBean.getOrgname());
            } else {
                openFile(this, file, filesBean.getOrgname());
            }
        } else
            downloadSopFile(filesBean);
    }

    /**
     * Runs one HTTP download and reports back through the activity, which it holds only through a
     * weak reference. run() resolves that reference once, and the callbacks post dialog and
     * navigation changes to the UI thread.
     */
    static class DownloadTask implements Runnable {

        WeakReference<SOPCategory119Activity> activityRef;

        private String url;

        private File file;

        SOPSubCategoryResponse.SubCategory.FilesBean bean;

        private Map<String, String> headers;

        private HttpDownloader httpTask;

        public DownloadTask(SOPCategory119Activity frag, SOPSubCategoryResponse.SubCategory.FilesBean bean, String url, File destFile, Map<String, String> headers) {

            activityRef = new WeakReference<>(frag);
            this.url = url;
            this.file = destFile;
            this.bean = bean;
            this.headers = headers;

            // The downloader is created here so that cancel() can reach it even before run()
            // starts.
            this.httpTask = new HttpDownloader(frag);
        }

        @Override
        public void run() {

            try {
                // A one-element array lets the anonymous callback store the total announced in
                // onStart and read it in onProgress.
                final long[] totalSize = {0};

                SOPCategory119Activity activity = activityRef.get();

                httpTask.download(url, "GET", headers, null, file, new DownloadCallback() {

                    @Override
                    public void onStart(String key, final File file, long total) {
                        Logger2.logInfo("SOPCategory119Activity", "download_start File: " + file.getAbsolutePath());
                        totalSize[0] = total;
                    }

                    @Override
                    public void onProgress(String key, File file, long downloadSize) {
                        // Percent downloaded: 512 of 2048 bytes gives 25.0. Float division means a
                        // zero total gives Infinity or NaN instead of throwing.
                        final float p = (float) (downloadSize * 100) / totalSize[0];
                        Logger2.logInfo("SOPCategory119Activity", "download_start File: " + p);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.progressDialog != null && activity.progressDialog.isShowing() && activity.isResumed) {
                                    activity.progressDialog.setProgress((int) p);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCompleted(String key, String url, File file) {
                        Logger2.logInfo("SOPCategory119Activity", "download_completed update: " + file);
                        SopFileDao.getInstance().insertSopFile(activity, new SopFileRecord(bean.getOrgname(),
                                bean.getId(), "file", bean.getFilesize(), System.currentTimeMillis()));

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (activity.progressDialog != null && activity.progressDialog.isShowing() && activity.isResumed) {
                                    Logger2.logDebug("Dismiss", "STATUS_SUCCESSFUL");
                                    activity.progressDialog.setProgress(100);
                                    activity.progressDialog.dismiss();
                                }

                                if (activity.isResumed) {

                                    if (bean.isIs_photo()) {
                                        MirariaPreviewImageFileActivity.startWithFilePath(activity, file.getAbsolutePath(), bean.getOrgname());
                                    } else {
                                        activity.openFile(activity, file, bean.getOrgname());
                                    }
                                }

                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String key, File file, Throwable cause) {

                        Logger2.logInfo("SOPCategory119Activity", "download_error: " + cause.getMessage());

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (activity.progressDialog != null && activity.progressDialog.isShowing() && activity.isResumed) {
                                    Logger2.logDebug("Dismiss", "STATUS_SUCCESSFUL");
                                    activity.progressDialog.dismiss();
                                }

                                Toast.makeText(activity, "Download Error", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Delegates to the downloader; it is called from the UI thread while run() may be active
         * on the worker thread.
         */
        public void cancel() {
            httpTask.cancel();
        }
    }

    /**
     * Picks a file or content URI and takes the MIME type from the extension of the display name.
     * It then starts an ACTION_VIEW intent. If no app handles the intent, the exception is only
     * printed, so the user sees nothing.
     */
    final void openFile(Activity activity, File file, String fileName) {

        Uri path;
        if (Build.VERSION.SDK_INT < 24)
            path = Uri.fromFile(file);
        else
            path = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext()
                            .getPackageName() + ".fileprovider", file);

        String mimeType = AppUtil.getMimeType(activity, FileUtils.getExtension(fileName));


        Intent intent = new Intent(Intent.ACTION_VIEW);

        // HTML files are passed as a FileProvider content URI, with the authority
        // "<package>.fileprovider" and read permission granted to the viewer. Other types are
        // passed as a file URI below API 24, and as a FileProvider content URI from API 24.
        if ("text/html".equalsIgnoreCase(mimeType)) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Uri photoURI = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext()
                            .getPackageName() + ".fileprovider", file);
            Logger2.logDebug("URI", photoURI.getPath());

            intent.setDataAndType(photoURI, mimeType);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(path, mimeType);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public void onTextChanged(String text) {

    }

    @Override
    public void onSearch(String query) {
        if (TextUtils.isEmpty(query)) return;

        searchView.hide();
        SopSearchCategoryFragment fragment = (SopSearchCategoryFragment) fragmentManager.findFragmentByTag("FRAGMENT_SOP_SEARCH_TAG");
        if (fragment != null && fragment.isAdded()) {
            fragment.searchCategories(true, query);
        }

    }

    @Override
    public void onFileSelected(SopFileRecord file, boolean image) {
        String filePath = FileStorage.resolveDownloadFile(this, file.getFileKey());
        File f = new File(filePath);
        if (image) {
            MirariaPreviewImageFileActivity.startWithFilePath(this, filePath, file.getFileName());
        } else {
            openFile(this, f, file.getFileName());
        }
    }

    /**
     * Launches with the literal non_room_key as the room key.
     */
    public static void start4(Context context) {
        startWithRoomKey(context, "non_room_key");
    }

    /**
     * The room key travels under BUNDLE_EXTRA_ROOM_KEY, the same key that onCreate reads and
     * onSaveInstanceState writes.
     */
    public static void startWithRoomKey(Context context, String roomKey) {
        Intent intent = new Intent(context, SOPCategory119Activity.class);
        Bundle b = new Bundle();
        b.putString("BUNDLE_EXTRA_ROOM_KEY", roomKey);
        intent.putExtras(b);
        context.startActivity(intent);
    }


}
