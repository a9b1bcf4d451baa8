/*
 * Hosts the whisper screens in one frame, swapping the list, detail and write fragments by tag and
 * feeding them roster data and picked files. The launching intent picks the starting fragments.
 * After that, list selection and write requests replace the frame, and the detail and write
 * screens are pushed onto the back stack. While the activity is started, a content observer on the
 * roster URI restarts loader 1. Its result replaces the shared ProviderRegistry cache and
 * refreshes whichever of the three fragments are present. Results from camera, file and cloud-disk
 * pickers become attachment vectors for the visible detail or write fragment, and permission
 * grants continue into camera capture.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.core.widget.theme.ThemeItemValue;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.android_permission.PermissionDialogFragment;
import com.miraria.globalmessenger.model.whisper.AttachmentFile;
import com.miraria.globalmessenger.model.whisper.ClouddiskAttachmentFile;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperItem;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.android.clouddiskexplorer.CloudDiskFileExplorer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.messenger.AudioStatusEvent;
import app.messenger.AuthSession;
import app.messenger.ChatThemeManager;
import app.messenger.ConnectionAwareActivity;
import app.messenger.ContactRecord;
import app.messenger.RosterMapLoader;
import app.messenger.ProviderRegistry;
import app.messenger.ReplyPayload;
import app.messenger.RequestManager;
import app.messenger.SaveResult;
import app.messenger.WhisperItemListener;

/**
 * Serves as the callback target for its three fragments, the roster loader, the voice player and
 * permission dialogs, so fragments reach each other through this activity and the tags it assigns.
 */
public class WhisperActivity extends ConnectionAwareActivity implements WhisperListFragment.WhisperListCallback,
                                                                        WhisperDetailFragment.WhisperDetailCallback,
                                                                        LoaderManager.LoaderCallbacks<Vector>,
                                                                        WhisperItemListener,
                                                                        VoicePlayer.PlaybackListener,
                                                                        WhisperWriteFragment.OnWhisperWriteListener,
                                                                        PermissionDialogFragment.PermissionDialogListener {

    /**
     * Created when the activity instance is built, so observer notifications are posted to that
     * thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * One observer per activity instance, reused by every register and unregister pair in onStart
     * and onStop.
     */
    private WhisperChangeObserver contentObserver = new WhisperChangeObserver(handler);
    /**
     * Holds the latest roster providers; onLoadFinished clears it and copies the loader's registry
     * in, so it reflects only the newest load.
     */
    private ProviderRegistry loaderCache;
    /**
     * Voice playback helper built in onCreate with this activity as its PlaybackListener and
     * released in onDestroy.
     */
    private VoicePlayer presenter;

    private void unregisterObserver()
    {
        getContentResolver().unregisterContentObserver(contentObserver);
    }

    private void registerObserver()
    {
        // notifyForDescendants is true, so a change to any URI under the roster URI also restarts
        // the loader.
        getContentResolver().registerContentObserver(RosterUser.rosterUri, true,contentObserver);
    }

    @Override
    public boolean canOpenWhisper()
    {
        return SessionUtil.isWhisperSupported(this);
    }

    @Override
    public void onUserClick(RosterUser user) {

    }

    @Override
    public void onWhisperSelected(WhisperItem whisperItem)
    {
        // Detail is pushed with animation under the back-stack name BACK_STACK_WHISPER_DETAIL, so
        // Back pops it and restores the list underneath.
        replaceFragment(WhisperDetailFragment.newInstance(whisperItem.getDisplayName(), whisperItem.getU2u(), whisperItem.getUcn(), whisperItem.getUserno()), "FRAGMENT_WHISPER_DETAIL", true, true, "BACK_STACK_WHISPER_DETAIL");
    }

    @Override
    public void onWriteRequested()
    {
        // Both write entry points open an empty write screen with no bundle, animated and added to
        // the back stack.
        replaceFragmentDefault(WhisperWriteFragment.newInstance((Bundle)null), "FRAGMENT_WHISPER_WRITE", true, true);
    }

    @Override
    public void openWriteScreen()
    {
        replaceFragmentDefault(WhisperWriteFragment.newInstance((Bundle)null), "FRAGMENT_WHISPER_WRITE", true, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Attachments are handled before the cancel check; each attachment branch returns on
        // RESULT_CANCELED by itself.
        handleActivityAttachments(requestCode,resultCode,data);

        // Only a cancelled result reaches the superclass; other results end here after handling.
        if(resultCode == Activity.RESULT_CANCELED)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        else if(requestCode == 9)
        {
            // Request 9 returns the chosen contact keys, which go to the write fragment if it is
            // in the manager; without that fragment the keys are dropped.
            ArrayList<String> selectedUserKeys = data.getStringArrayListExtra("b_k_u_k_list");
            WhisperWriteFragment fragment = (WhisperWriteFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_WRITE");
            if(fragment != null)
                fragment.setSelectedContacts(selectedUserKeys);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_whisper);

        // Built before onStart starts the loader, because onLoadFinished clears and fills this
        // instance.
        loaderCache = new ProviderRegistry();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);

        setTitle(getString(R.string.groupware));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RequestManager.getInstance(this);

        presenter = new VoicePlayer(this);

        // The launching intent decides the first fragments; later intents to a running instance
        // reach the same handler through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    public Loader<Vector> onCreateLoader(int id, Bundle args)
    {
        // Every loader id gets a RosterMapLoader; this class only ever starts id 1.
        return new RosterMapLoader<>(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        SessionUtil.setSessionCredentials(this, "", "");
        // Releases the voice player created in onCreate.
        if(presenter != null)
            presenter.release();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Re-runs intent handling, so the frame is replaced with the fragments the new intent asks
        // for.
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission grants go on to the camera: a grant for request 1 takes a photo (result 2), a
        // grant for 2 records a video (result 3). A denial or an empty result stops there.
        if (requestCode == 1)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                GlobalMessenger.appVisible = false;
                AuthSession.getInstance(this).setLockPending(false);
                // The capture results come back to onActivityResult: code 2 is read from the saved
                // file URI, code 3 from the returned data URI.
                AppUtil.captureImage(this, 2);
            }
        }
        else if (requestCode == 2)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                GlobalMessenger.appVisible = false;
                AuthSession.getInstance(this).setLockPending(false);
                AppUtil.captureVideo(this, 3);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Wallpaper is resolved for the default chat theme and sized to the full display, then set
        // as the window background on each resume.
        Point size = HangulViewUtils.getDisplaySize(this);
        ThemeItemValue itemValue = ChatThemeManager.getInstance().getChatThemeItemValue(this, "THEME_ID_DEFAULT");
        Drawable backgroundToUse = ChatThemeManager.getInstance().getWallpaperBackgroundDrawable(this, itemValue, size.x, size.y);

        Window window = getWindow();
        window.setBackgroundDrawable(backgroundToUse);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        registerObserver();
        // restartLoader rather than initLoader, so each start discards any earlier load for id 1
        // and reloads the roster cache.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // While the activity is stopped, roster changes no longer restart the loader; the next
        // onStart reloads anyway.
        unregisterObserver();

        Window window = getWindow();
        // Clears the window background, which onResume sets again.
        window.setBackgroundDrawable(null);
    }

    @Override
    protected void onConnected()
    {

    }

    @Override
    public boolean isSessionValid()
    {
        return false;
    }

    @Override
    public void onDialogResult(int id, String[] result)
    {

    }

    @Override
    protected void onDisconnected()
    {
    }

    @Override
    public void onLoaderReset(Loader<Vector> loader)
    {

    }

    @Override
    public void onLoadFinished(Loader<Vector> loader, Vector providers)
    {
        // Expects the loader's Vector to hold a ProviderRegistry at index 0; a null entry leaves
        // the cache empty after the clear.
        ProviderRegistry localCache = (ProviderRegistry)providers.get(0);
        loaderCache.clear();

        if(localCache != null)
            loaderCache.putAll(localCache);

        // Each fragment is looked up by its tag and touched only if it is in the manager; the
        // write screen updates its count instead of refreshing an adapter.
        WhisperListFragment whFragment = (WhisperListFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_LIST");
        if(whFragment != null)
        {
            whFragment.refreshAdapter();
        }

        WhisperDetailFragment detailFragment = (WhisperDetailFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_DETAIL");
        if(detailFragment != null)
        {
            detailFragment.refreshAdapter();
        }

        WhisperWriteFragment writeFragment = (WhisperWriteFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_WRITE");
        if(writeFragment != null)
        {
            writeFragment.updateCount();
        }
    }

    @Override
    public void onItemChanged(AudioStatusEvent event)
    {
        // Audio status changes refresh only the detail screen.
        WhisperDetailFragment detailFragment = (WhisperDetailFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_DETAIL");
        if(detailFragment != null)
        {
            detailFragment.refreshAdapter();
        }
    }

    @Override
    public void onItemPreview(WhisperDetailItem detailItem, boolean isStart)
    {
    }

    private void handleIntent(Intent intent)
    {
        // The action defaults to 0 when the extra is absent, which shows only the list; values
        // other than 0, 1 and 2 add no fragment.
        int action = intent.getIntExtra("b_e_a", 0);
        ReplyPayload pm = intent.getParcelableExtra("b_e_p_m");

        switch(action)
        {
            case 1:
                // Action 1 without a payload adds no fragment.
                if(pm == null)
                    break;

                    // The list goes in first without a back-stack entry, then the detail goes on
                    // top with one. The transactions run in call order, so Back from the detail
                    // returns to the list.
                    replaceFragmentDefault(WhisperListFragment.newInstance(null), "FRAGMENT_WHISPER_LIST", false, false);
                    replaceFragment(WhisperDetailFragment.newInstance(pm), "FRAGMENT_WHISPER_DETAIL", true, false, "BACK_STACK_WHISPER_DETAIL");

            break;
            case 0:

                replaceFragmentDefault(WhisperListFragment.newInstance(null), "FRAGMENT_WHISPER_LIST", false, false);

            break;
            case 2:

                // Compose targets from the intent are copied into a new bundle under the same key
                // for the write fragment; if the extra is missing, null is stored.
                ArrayList<String> composeTargetList = intent.getStringArrayListExtra("b_e_p_m_c_t_l");
                replaceFragmentDefault(WhisperListFragment.newInstance(null), "FRAGMENT_WHISPER_LIST", false, false);

                Bundle bundle = new Bundle();
                bundle.putStringArrayList("b_e_p_m_c_t_l", composeTargetList);

                // The write screen is pushed above the list without animation, like the detail
                // screen for action 1.
                replaceFragmentDefault(WhisperWriteFragment.newInstance(bundle), "FRAGMENT_WHISPER_WRITE", true, false);
            break;
        }
    }

    @Override
    public void onResumeFromWrite()
    {

    }

    @Override
    public void closeDetail()
    {

    }

    @Override
    public void setSearchMode(boolean searchMode)
    {

    }

    /**
     * Shared transaction builder. Every fragment goes into frame_whisper_main, so each call
     * replaces whatever screen is there.
     */
    private void replaceFragment(Fragment fragment, String tag, boolean addToBackstack, boolean anim, String backStackTag)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Custom animations apply to operations added after them, so they are set before replace;
        // the pop pair plays when this entry is popped.
        if(anim)
            transaction.setCustomAnimations(R.anim.fragment_slide_enter,R.anim.fragment_slide_exit,R.anim.fragment_slide_pop_enter, R.anim.fragment_slide_pop_exit);
        transaction.replace(R.id.frame_whisper_main, fragment, tag);

        if(addToBackstack)
            transaction.addToBackStack(backStackTag);
        // commit schedules the transaction instead of running it at once, so a fragment just added
        // is not yet found by tag.
        transaction.commit();
    }

    private void replaceFragmentDefault(Fragment fragment, String tag, boolean addToBackstack, boolean anim)
    {
        // A null back-stack name means the entry is added unnamed when addToBackstack is true.
        replaceFragment(fragment, tag, addToBackstack, anim, null);
    }

    /**
     * Turns any roster content change into a restart of loader 1, whose results refresh the open
     * fragments.
     */
    private class WhisperChangeObserver extends ContentObserver
    {
        public WhisperChangeObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // The single-argument callback forwards with a null URI, so both callback forms reach
            // the same restart.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            // The URI is ignored, and every notification reloads the whole roster registry.
            getSupportLoaderManager().restartLoader(1, null, WhisperActivity.this);
        }
    }

    /**
     * Converts capture and picker results into an AttachmentFile vector, chosen per request code
     * below, and hands it to the visible detail or write fragment.
     */
    private void handleActivityAttachments(int requestCode, int resultCode, Intent data)
    {
        WhisperDetailFragment detailFragment = (WhisperDetailFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_DETAIL");
        WhisperWriteFragment writeFragment = (WhisperWriteFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_WHISPER_WRITE");

        // Attachment codes 2 to 8 and 10 are skipped when neither the detail nor the write
        // fragment exists, since there is nowhere to deliver them. Any other code, such as 9,
        // enters but matches no branch, so the vector stays empty and nothing is delivered.
        if(!((requestCode == 2 || requestCode == 7 || requestCode == 3 ||
            requestCode == 4 || requestCode == 6 || requestCode == 8 ||
            requestCode == 5 || requestCode == 10 ) && detailFragment == null && writeFragment == null))
        {
            // Stays 0 except for code 7, which sets it to 2.
            int attachType = 0;
            Vector<AttachmentFile> result = new Vector<AttachmentFile>();


            if(requestCode == 2 || requestCode == 7) {

                if(resultCode == Activity.RESULT_CANCELED) {

                    return;
                }
                String filePath = null;

                // Codes 2 and 7 both read the file saved by the capture step, not the result
                // intent. Code 2 attaches it as type file, and code 7 as hanbirovoice with
                // attachType 2.
                filePath = FileUtils.getPathFromUri(WhisperActivity.this, AppUtil.getSavedFileUri(WhisperActivity.this));

                if(requestCode == 2){
                    result.add(new AttachmentFile("file", new File(filePath)));
                }
                else {

                    attachType = 2;
                    result.add(new AttachmentFile("hanbirovoice", new File(filePath),attachType));
                }
            }
            else if(requestCode == 3)
            {
                if(resultCode == Activity.RESULT_CANCELED) {

                    return;
                }
                // Code 3, launched for video capture after a permission grant, takes its path from
                // the result intent's data URI.
                String filePath = FileUtils.getPathFromUri(WhisperActivity.this, data.getData());
                result.add(new AttachmentFile("file", new File(filePath)));
            }
            else if(requestCode == 4 || requestCode == 6 || requestCode == 5)
            {
                if(resultCode == Activity.RESULT_CANCELED) {

                    return;
                }

                // Code 6 returns one SaveResult parcelable whose name is resolved to a path. Codes
                // 4 and 5 return a list of URI strings under files, and each string becomes one
                // attachment.
                if(requestCode == 6)
                {
                    SaveResult saverResult = data.getParcelableExtra("r");
                    String filePath = FileUtils.getPathFromUriString(WhisperActivity.this, saverResult.getName());
                    result.add(new AttachmentFile("file", new File(filePath)));
                }
                else {
                    ArrayList<String> multiFiles = data.getExtras().getStringArrayList("files");

                    for (String filePathString : multiFiles) {
                        String filePath = FileUtils.getPathFromUriString(WhisperActivity.this, filePathString);
                        result.add(new AttachmentFile("file", new File(filePath)));
                    }
                }

            }
            else if(requestCode == 8)
            {
                if(resultCode == Activity.RESULT_CANCELED) {

                    return;
                }

                // Code 8 reads the same files list as codes 4 and 5.
                ArrayList<String> multiFiles = data.getExtras().getStringArrayList("files");

                for(String filePathString : multiFiles)
                {
                    String filePath = FileUtils.getPathFromUriString(WhisperActivity.this, filePathString);
                    result.add(new AttachmentFile("file", new File(filePath)));
                }

            }
            else if(requestCode == 10)
            {
                if(resultCode == Activity.RESULT_CANCELED) {

                    return;
                }
                // Cloud-disk picks become ClouddiskAttachmentFile entries built from each record's
                // fields, not local File objects.
                List<ContactRecord> webDiskResult = CloudDiskFileExplorer.getResultFiles(data);

                for(ContactRecord rec : webDiskResult)
                {
                    result.add(new ClouddiskAttachmentFile("webdisk", rec.getPhone(), rec.getName(), rec.getEmail(), rec.getTimestamp(),rec.getAddress()));

                }

            }

            // The detail fragment gets the files when it is visible; the write fragment gets them
            // only when the detail is not visible. For example, two files from code 4 with only
            // the write screen showing go to setAttachments. If neither fragment is visible, the
            // files are dropped.
            if(result.size() > 0) {

                if(detailFragment != null && detailFragment.isVisible())
                    detailFragment.onFilesPicked(result);
                else if(writeFragment != null && writeFragment.isVisible())
                {
                    writeFragment.setAttachments(result);
                }
            }

        }
    }
}
