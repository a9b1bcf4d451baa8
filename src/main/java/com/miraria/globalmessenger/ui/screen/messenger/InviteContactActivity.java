/*
 * A contact picker that loads the roster into InviteContactFragment and returns the chosen user
 * keys and names to the caller. The initial selection and options come from intent extras on a
 * fresh start, or from saved state after recreation. Two loaders feed the list: loader 1 builds
 * the full roster tree, and loader 2 answers searches. Loader 1 is restarted when the roster
 * content URI changes or the activity starts. Between onStart and onStop, a roster content
 * observer and a file watcher on the time-card cache keep the list current. Both are torn down in
 * onStop.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.miraria.bravotalk.R;
import com.miraria.core.widget.treeview.TreeState;
import com.miraria.globalmessenger.provider.CodeFlags;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.ArrayList;
import java.util.Vector;

import app.messenger.ConnectionAwareActivity;
import app.messenger.ContactListLoader;
import app.messenger.ContactListLoader2;
import app.messenger.ContactTimeCardCache;
import app.messenger.DirectoryWatcher;
import app.messenger.ProviderRegistry;
import app.messenger.TreeNodeList;

public class InviteContactActivity extends ConnectionAwareActivity implements InviteContactFragment.InviteListener,
        LoaderManager.LoaderCallbacks<Vector> {

    private InviteContactFragment contactFragment;
    /**
     * The latest tree from either loader. It is handed to the fragment together with extraInfo.
     */
    private TreeNodeList contactInfo;
    /**
     * Set only by loader 1 results. Search results from loader 2 reuse whatever loader 1 last
     * delivered.
     */
    private ProviderRegistry extraInfo;

    private DirectoryWatcher watcher;

    private Handler handler = new Handler();
    private ContactObserver contentObserver = new ContactObserver(handler);
    private TreeState treeState;

    private ArrayList userKeyList;
    private ArrayList checkedUserKeyList;
    private boolean selectMode = false;
    private CodeFlags permission;
    private boolean forceShowAll = false;

    /**
     * Detaches the listener before stopping, so a change that races with onStop does not trigger a
     * cache reload or adapter refresh.
     */
    private void stopWatcher() {
        if (watcher != null) {
            watcher.setListener(null);
            watcher.stopWatching();
        }
    }

    private void startWatcher() {
        // The cache is loaded once before watching starts, so the fragment has data even if the
        // file never changes while the activity is visible.
        ContactTimeCardCache.getInstance(this).load(this);
        watcher = new DirectoryWatcher(ContactTimeCardCache.getCacheFilePath(this));
        watcher.setListener(new DirectoryWatcher.Listener() {
            @Override
            public void onChange(String path) {

                // The watcher's callback is forwarded to the UI thread, because the reload is
                // followed by an adapter refresh on the fragment.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ContactTimeCardCache.getInstance(InviteContactActivity.this).load(InviteContactActivity.this);
                        if (contactFragment != null) contactFragment.refreshAdapter();
                    }
                });
            }
        });
        watcher.startWatching();
    }

    private void registerObserver() {
        // The second argument, true, makes changes to URIs below the roster URI also notify the
        // observer.
        getContentResolver().registerContentObserver(RosterUser.rosterUri, true, contentObserver);
    }

    private void unregisterObserver() {
        getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * Tied to the activity's Handler, so onChange runs on the thread that created the activity.
     */
    private class ContactObserver extends ContentObserver {

        public ContactObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form delegates to the URI form, so both delivery paths take the
            // same reload step.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Loader 1 is restarted with the fragment's current search text, so a roster change
            // does not drop an active search filter. Nothing happens before the fragment exists.
            if (contactFragment != null) {
                String folderSearchKey = contactFragment.getSearchText2();
                Bundle bundle = new Bundle();
                bundle.putString("tcl_ext_sk", folderSearchKey);
                getSupportLoaderManager().restartLoader(1, bundle, InviteContactActivity.this);
            }
        }
    }

    /**
     * Opens the picker with the caller's extras (b_k_u_k_list: users already chosen, b_k_u_k_mode,
     * b_k_u_k_force_show_all, b_k_u_k_permission); the picked keys and names come back to
     * onActivityResult as b_k_u_k_list and b_k_n_k_list.
     */
    public static void startForResult(Activity activity, Bundle args, int requestCode) {
        // Caller extras are copied as-is. Keys absent from args fall back to the defaults read in
        // onCreate, for example false for the mode flags.
        Intent intent = new Intent(activity, InviteContactActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public TreeState getTreeState() {
        return this.treeState;
    }

    @Override
    public void onSearchChanged(String folderSearchKey) {
        Bundle bundle = new Bundle();
        bundle.putString("tcl_ext_sk", folderSearchKey);
        // Searches go to loader 2. Restarting it discards any load still running for the previous
        // text.
        getSupportLoaderManager().restartLoader(2, bundle, this);
    }

    public CodeFlags getPermission() {
        // Falls back lazily to an empty CodeFlags(0) when neither the intent nor the saved state
        // supplied a permission, so callers never receive null.
        if (this.permission == null) {
            this.permission = new CodeFlags(0);
        }
        return this.permission;
    }
    public boolean isSelectMode() {
        return selectMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        setTitle(getString(R.string.contact_tab_contacts));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        toolbar.setNavigationIcon(getDrawerToggleDelegate().getThemeUpIndicator());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contactFragment != null) {
                    contactFragment.clearSearchBar();
                }
                onBackPressed();
            }
        });
        // A fresh launch reads the intent extras, builds a multi-choice TreeState and adds the
        // fragment.
        if (savedInstanceState == null) {
            userKeyList = getIntent().getStringArrayListExtra("b_k_u_k_list");
            checkedUserKeyList = getIntent().getStringArrayListExtra("b_k_u_k_checked_list");
            selectMode = getIntent().getBooleanExtra("b_k_u_k_mode", false);
            forceShowAll = getIntent().getBooleanExtra("b_k_u_k_force_show_all", false);
            permission = getIntent().getParcelableExtra("b_k_u_k_permission");


            // The TreeState is created here and saved as a Serializable in onSaveInstanceState, so
            // selections survive recreation.
            treeState = new TreeState();
            treeState.setSingleChoice(false);
            treeState.setUserKeys(userKeyList);
            treeState.addCheckedKeys(checkedUserKeyList);

            contactFragment = InviteContactFragment.newInstance(null);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_invite, contactFragment, "fragment_invite_tag")
                    .commit();


        } else {
            // On recreation, state comes from the bundle written in onSaveInstanceState. The
            // fragment manager has already restored the fragment, so it is looked up by tag rather
            // than added again, which would create a duplicate.
            treeState = (TreeState) savedInstanceState.getSerializable("SAVE_INSTANCE_TREE_STATE");
            userKeyList = savedInstanceState.getStringArrayList("SAVE_INSTANCE_LIST_USER_KEY_ONLINE");
            contactFragment = (InviteContactFragment) getSupportFragmentManager().findFragmentByTag("fragment_invite_tag");
            checkedUserKeyList = savedInstanceState.getStringArrayList("SAVE_INSTANCE_LIST_USER_KEY_CHECKED_ONLINE");
            selectMode = savedInstanceState.getBoolean("b_k_u_k_mode", false);
            forceShowAll = savedInstanceState.getBoolean("b_k_u_k_force_show_all", false);
            permission = savedInstanceState.getParcelable("b_k_u_k_permission");
        }
        // Both loaders start with no search text; later searches restart them with a bundle.
        getSupportLoaderManager().initLoader(1, null, this);
        getSupportLoaderManager().initLoader(2, null, this);
    }

    @Override
    public Loader<Vector> onCreateLoader(int id, Bundle args) {

        if(id == 1) {

            String folderSearchKey = null;
            if (args != null) {
                folderSearchKey = args.getString("tcl_ext_sk");
            }
            // forceShowAll overrides the user's online-only preference. When it is true, offline
            // users are always listed.
            boolean showOnlineOnly = forceShowAll ? false : SessionUtil.isShowOnlineUserOnly(this);
            return new ContactListLoader<Vector>(this, RosterUser.rosterUri, null, null, folderSearchKey, showOnlineOnly, true);
        }else if(id == 2) {

            String folderSearchKey = null;
            if (args != null) {
                folderSearchKey = args.getString("tcl_ext_sk");
            }
            boolean showOnlineOnly = forceShowAll ? false : SessionUtil.isShowOnlineUserOnly(this);
            return new ContactListLoader2<Vector>(this, folderSearchKey, 0, showOnlineOnly, null, null);
        }
        // Only ids 1 and 2 are used with this activity's loader manager.
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Vector> loader) {
        if (contactFragment != null) {
            // When loader data is invalidated, the fragment redraws its tree.
            contactFragment.refreshTree();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("b_k_u_k_mode", this.selectMode);
        outState.putBoolean("b_k_u_k_force_show_all", this.forceShowAll);
        outState.putSerializable("SAVE_INSTANCE_TREE_STATE", treeState);
        outState.putStringArrayList("SAVE_INSTANCE_LIST_USER_KEY_ONLINE", this.userKeyList);
        outState.putStringArrayList("SAVE_INSTANCE_LIST_USER_KEY_CHECKED_ONLINE", this.checkedUserKeyList);
        outState.putParcelable("b_k_u_k_permission", this.permission);
    }


    @Override
    protected void onConnected() {

    }

    @Override
    protected void onDisconnected() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (contactFragment != null) {
            String folderSearchKey = contactFragment.getSearchText2();
            Bundle bundle = new Bundle();
            bundle.putString("tcl_ext_sk", folderSearchKey);
            // The observer is unregistered while stopped, so roster changes made in that time are
            // picked up by this restart on return.
            getSupportLoaderManager().restartLoader(1, bundle, this);
        }
        registerObserver();
        startWatcher();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterObserver();
        stopWatcher();
    }

    public boolean isForceShowAll() {
        return forceShowAll;
    }

    @Override
    public void onLoadFinished(Loader<Vector> loader, Vector data) {
        if(loader instanceof ContactListLoader) {

            // Loader 1 results are positional: index 0 is the tree and index 3 is the registry
            // kept for later search results.
            contactInfo = (TreeNodeList) data.get(0);
            extraInfo = (ProviderRegistry) data.get(3);
            Vector depts = (Vector) data.get(6);
            Vector orgUsers = (Vector) data.get(7);

            if (contactFragment != null) {
                contactFragment.updateList(contactInfo, extraInfo);
            }
        }else if(loader instanceof ContactListLoader2) {
            // A null result from loader 2 leaves the list unchanged.
            if(data==null) return;
            String text;
            // Element 1 carries the search text the results were built for. A result with fewer
            // than two elements counts as the empty search text.
            if (data != null && data.size() > 1) text = data.get(1).toString();
            else text = "";

            // only apply results that belong to the current search text
            if (contactFragment != null && text.equals(contactFragment.getSearchText2())) {
                // Results for older search text are dropped. For example, after typing "ab" then
                // "abc", a late result tagged "ab" no longer matches and is ignored.
                contactInfo = (TreeNodeList) data.get(0);
                contactFragment.updateList(contactInfo, extraInfo);
            }
        }
    }

    @Override
    public void onInvite(ArrayList<String> userKeys, ArrayList<String> names) {
        // The chosen keys and names go back as parallel lists under the same extra keys callers
        // read in onActivityResult.
        Intent intent = new Intent();
        intent.putExtra("b_k_u_k_list", userKeys);
        intent.putExtra("b_k_n_k_list", names);
        setResult(RESULT_OK, intent);
        finish();
    }
}
