/*
 * Manages push keywords. The shown list comes from KeywordStore and is reloaded when the push
 * keyword provider changes or a completion broadcast arrives. The provider observer is active
 * between onStart and onStop; the receiver is active from onCreate to onDestroy. Adding and
 * deleting only send requests through MessengerCenterService, and the waiting flag locks input
 * until the answer with the matching type arrives or the connection drops. onStart and every
 * reconnect ask the service for the list again.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.provider.KeywordEntry;
import com.miraria.globalmessenger.provider.PushKeywordProvider;
import com.miraria.globalmessenger.service.MessengerCenterService;

import java.util.ArrayList;
import java.util.UUID;

import app.messenger.ConnectionAwareActivity;
import app.messenger.KeywordStore;

/**
 * Push keywords: messages containing one of them notify even in rooms whose alerts are off. The
 * list is the push keyword provider's content, refreshed from the server on start; adding and
 * deleting go to the server through the service, whose answers (broadcast
 * "push_keyword_completed" with type 1 add, 2 delete, 3 list) update the provider and this screen.
 */
public class SettingExtensionPushKeywordActivity extends ConnectionAwareActivity {

    /**
     * Local broadcast sent when a keyword request ends; its type and result come in the two extras
     * below.
     */
    private static final String ACTION_COMPLETED = "com.miraria.globalmessenger.action.broadcast.push_keyword_completed";
    private static final String EXTRA_TYPE = "com.miraria.globalmessenger.extra.msg.general_type";
    private static final String EXTRA_RESULT = "com.miraria.globalmessenger.extra.msg.general_result";

    private EditText keywordField;
    private Button addButton;
    private ListView listView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private KeywordAdapter adapter;

    /** Key id of the keyword whose deletion is waiting for the server's answer. */
    private String pendingDeleteId;
    /**
     * True while an add or delete awaits its answer. It blocks new requests and drives the
     * progress bar.
     */
    private boolean waiting;

    /**
     * The handler runs on the main looper, so onChange and the adapter update it triggers run on
     * the UI thread.
     */
    private final ContentObserver keywordObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            reloadList();
        }
    };

    private final BroadcastReceiver completedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(EXTRA_TYPE, 0);
            // A missing result reads as -1 and counts as failure, like 0; only a value above 0 is
            // success.
            int result = intent.getIntExtra(EXTRA_RESULT, -1);
            if (type == 1) {
                setWaiting(false);
                if (result > 0) {
                    // Only the field is cleared here; the new keyword appears through the reload
                    // below and the provider observer.
                    keywordField.setText("");
                } else {
                    Toast.makeText(SettingExtensionPushKeywordActivity.this, R.string.push_keyword_add_failed, Toast.LENGTH_SHORT).show();
                }
            } else if (type == 2) {
                setWaiting(false);
                if (result > 0) {
                    if (!TextUtils.isEmpty(pendingDeleteId)) {
                        // The local entry is removed only once the server confirms.
                        // pendingDeleteId says which entry, because the broadcast carries no id.
                        KeywordStore.getInstance().deleteKeyword(SettingExtensionPushKeywordActivity.this, pendingDeleteId);
                    }
                } else {
                    Toast.makeText(SettingExtensionPushKeywordActivity.this, R.string.push_keyword_delete_failed, Toast.LENGTH_SHORT).show();
                }
                // Cleared after success and failure alike, so a later answer cannot remove this
                // entry again.
                pendingDeleteId = null;
            }
            // Runs for every type, including the list answer, which needs only a reload.
            reloadList();
        }
    };

    public static void launch(Context context) {
        context.startActivity(new Intent(context, SettingExtensionPushKeywordActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_push_keyword);
        setTitle(getString(R.string.setting_extension_push_keyword_title));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        keywordField = (EditText) findViewById(R.id.ed_input);
        addButton = (Button) findViewById(R.id.bt_add_keyword);
        listView = (ListView) findViewById(R.id.list_push_keyword);
        emptyText = (TextView) findViewById(R.id.tv_empty_keyword);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        adapter = new KeywordAdapter();
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyText);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addKeyword();
            }
        });
        setWaiting(false);
        // Registered here rather than in onStart, so an answer that arrives while the screen is
        // stopped still clears waiting.
        LocalBroadcastManager.getInstance(this).registerReceiver(completedReceiver, new IntentFilter(ACTION_COMPLETED));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passing true also reports changes to URIs below CONTENT_URI.
        getContentResolver().registerContentObserver(PushKeywordProvider.CONTENT_URI, true, keywordObserver);
        // Shows the local list first, so something is visible before the server answers.
        reloadList();
        MessengerCenterService.startPushKeywordList(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getContentResolver().unregisterContentObserver(keywordObserver);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(completedReceiver);
        super.onDestroy();
    }

    @Override
    protected void onConnected() {
        MessengerCenterService.startPushKeywordList(this);
    }

    @Override
    protected void onDisconnected() {
        // After a drop no answer may come, so the button is unlocked rather than left disabled.
        setWaiting(false);
    }

    private void reloadList() {
        adapter.setItems(KeywordStore.getInstance().loadKeywords(this));
    }

    private void setWaiting(boolean value) {
        waiting = value;
        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        addButton.setEnabled(!value);
    }

    private void addKeyword() {
        String keyword = keywordField.getText().toString().trim();
        // The text is trimmed first, so "  " counts as empty and " lunch " is sent as "lunch".
        if (TextUtils.isEmpty(keyword) || waiting) {
            return;
        }
        // Case-insensitive duplicate check against the shown list: "Lunch" is refused when "lunch"
        // already exists.
        for (KeywordEntry entry : adapter.items) {
            if (keyword.equalsIgnoreCase(entry.getKeyword())) {
                Toast.makeText(this, R.string.push_keyword_exists, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The service drops requests while it has no connection, so none is sent then.
        if (!isConnected()) {
            Toast.makeText(this, R.string.push_keyword_add_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        setWaiting(true);
        // A fresh random UUID becomes the keyword's key id, which a later delete uses.
        MessengerCenterService.addPushKeyword(this, UUID.randomUUID().toString(), keyword);
    }

    private void confirmDelete(final KeywordEntry entry) {
        // While a request is pending, the delete dialog is not offered.
        if (waiting) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_confirm_title)
                .setMessage(getString(R.string.push_keyword_delete_confirm, entry.getKeyword()))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The connection is checked when OK is tapped, because it may drop while
                        // the dialog is open.
                        if (!isConnected()) {
                            Toast.makeText(SettingExtensionPushKeywordActivity.this, R.string.push_keyword_delete_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Stored before the request so the completion broadcast knows which entry
                        // to remove locally.
                        pendingDeleteId = entry.getKeyId();
                        setWaiting(true);
                        MessengerCenterService.startPushKeywordDel(SettingExtensionPushKeywordActivity.this, entry.getKeyId());
                    }
                })
                .show();
    }

    private class KeywordAdapter extends BaseAdapter {
        private ArrayList<KeywordEntry> items = new ArrayList<>();

        void setItems(ArrayList<KeywordEntry> keywords) {
            // The list is replaced by reference, not copied; addKeyword's duplicate check reads
            // this same list.
            items = keywords;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public KeywordEntry getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; no stable ids are used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_push_keyword_item, parent, false);
            }
            final KeywordEntry entry = items.get(position);
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(entry.getKeyword());
            ImageView deleteView = (ImageView) convertView.findViewById(R.id.imv_delete_keyword);
            // Set on every bind, because a recycled row would otherwise delete the entry it showed
            // before.
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(entry);
                }
            });
            return convertView;
        }
    }
}
