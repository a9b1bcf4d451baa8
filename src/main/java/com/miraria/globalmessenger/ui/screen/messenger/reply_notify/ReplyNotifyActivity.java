/*
 * Shows the stored notifications of one chat room as a lock-screen popup with swipeable pages and
 * page dots, and lets the user send a reply without opening the app. onCreate wires the views and
 * the pager adapter, then loadNotifications reads the launching intent, pulls that keep id's
 * notifications from NotificationStore, picks the page to show, rebuilds the dots and hands the
 * data to the adapter. The adapter's data-set observer then moves the pager to currentPage. While
 * the activity is started, a local broadcast for a new message in the same room triggers a reload.
 * A reply goes out through RequestManager, and a "1" response cancels the notification and closes
 * the popup.
 */
package com.miraria.globalmessenger.ui.screen.messenger.reply_notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.NotificationMessage;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.ui.screen.messenger.NotificationHelper;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;
import com.garteno.lib.widget.popupmenuchat.ChatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.messenger.AccountStore;
import com.android.volley.VolleyError;
import app.messenger.MessengerBaseActivity;
import app.messenger.NotificationStore;
import app.messenger.ReplyMessageRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import app.messenger.RequestManager;
import app.messenger.ServerAddress;

public class ReplyNotifyActivity extends MessengerBaseActivity implements OnClickListener, OnPageChangeListener {
    /**
     * Prefixed to notificationKeepId to tag reply requests, so keep id 7 gives the tag "NOTIFY_7".
     */
    private static final String TAG_NOTIFY = "NOTIFY_";

    private ViewGroup exitButton;

    private NotifyPagerAdapter pagerAdapter;

    private ViewPager viewPager;
    private LinearLayout pagerDots;
    private ImageView[] dotViews;

    /**
     * Taken from the intent extra, or -1 when absent; it is both the system notification id and
     * the store key, and dismissNotification skips any negative id.
     */
    private int notificationKeepId;
    private String userKey;
    private String roomKey;
    /**
     * When non-null, the pages show a group avatar built from these keys; when null, a single
     * avatar from userKey.
     */
    private ArrayList<String> userKeyList;
    private ArrayList<NotificationMessage> notifications;

    private EditText messageEdit;
    private ImageView sendButton;
    private ProgressBar progressBar;

    /**
     * True between onResume and onPause; loadNotifications uses it to choose between jumping to
     * the last page and keeping the user's current page.
     */
    private boolean resumed;
    /**
     * Set by onPageSelected, clamped in loadNotifications and applied by the adapter observer
     * after each data change.
     */
    private int currentPage;

    /**
     * Opens HomeActivity on this room; CLEAR_TOP with SINGLE_TOP lets an existing HomeActivity on
     * top of the task receive the intent instead of stacking a new one.
     */
    private void openChatAndFinish() {
        Bundle bundle = new Bundle();
        bundle.putString("room_key", roomKey);
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("com.miraria.globalmessenger.action.notification.message_chat");
        intent.putExtras(bundle);
        startActivity(intent);

        // With no extra the id is -1, so the popup only finishes and the notification is left in
        // place.
        int notificationId = getIntent().getIntExtra(
                "com.miraria.globalmessenger.action.notification.notification_keep_id", -1);
        dismissNotification(this, notificationId, true);
    }

    private void registerMessageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.miraria.globalmessenger.action.notification.reply.new_message");
        // Called from onStart and undone in onStop, so reloads happen only while the popup is
        // visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver, intentFilter);
    }

    private void unregisterMessageReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
    }

    /**
     * Only broadcasts whose room_key equals this popup's roomKey cause a reload; the reload reads
     * the same launching intent again and re-queries the store for its keep id.
     */
    private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null
                    && action.equals("com.miraria.globalmessenger.action.notification.reply.new_message")) {
                String roomKey = intent.getStringExtra("room_key");
                if (ReplyNotifyActivity.this.roomKey.equals(roomKey)) {
                    loadNotifications(getIntent());
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.bt_exit:
                // Passing -1 closes the popup but keeps the system notification and its stored
                // record.
                dismissNotification(this, -1, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Lets the popup appear over the lock screen and dismiss a non-secure keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_reply_notification);
        ViewGroup layout_main = (ViewGroup) findViewById(R.id.vg_container);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        messageEdit = (EditText) findViewById(R.id.ed_message);
        sendButton = (ImageView) findViewById(R.id.bt_send);
        exitButton = (ViewGroup) findViewById(R.id.bt_exit);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Hidden until a reply is in flight; it takes the send button's place while the request
        // runs.
        progressBar.setVisibility(View.GONE);

        pagerDots = (LinearLayout) findViewById(R.id.pager_dots);

        currentPage = 0;


        pagerAdapter = new NotifyPagerAdapter(this);
        pagerAdapter.setOnItemClickListener(new NotifyPagerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick() {
                openChatAndFinish();
            }
        });
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // setData calls notifyDataSetChanged, which lands here and moves the pager to the page
        // chosen in loadNotifications.
        pagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                viewPager.setCurrentItem(currentPage);
            }
        });
        // May finish the activity at once if the store holds no notifications for this keep id.
        loadNotifications(getIntent());

        exitButton.setOnClickListener(this);
        sendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final Context context = ReplyNotifyActivity.this;
                String message = messageEdit.getText().toString();
                String session = SessionUtil.getSessionId(context);
                ServerAddress serverAddress = SessionUtil.getServerInfo(context);
                Account account = AccountStore.getActiveAccount(context);

                // Missing account or server info ends the popup and cancels the notification,
                // since no reply can be sent.
                if (account == null || serverAddress == null) {
                    dismissNotification(context, notificationKeepId, true);
                    return;
                }
                // An empty message is ignored and the popup stays open.
                if (TextUtils.isEmpty(message)) {
                    return;
                }

                if (TextUtils.isEmpty(roomKey)
                        || TextUtils.isEmpty(session)) {
                    dismissNotification(context, notificationKeepId, true);
                    return;
                }

                // Hides the send button so it cannot be tapped again until a response or error
                // restores it.
                sendButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                Request request = new ReplyMessageRequest(serverAddress.resolveHost(),
                        roomKey, account.getUserKey(), message, session,
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String result) {
                                // Only a body that is exactly "1" after trimming counts as
                                // success; an empty or any other body is a failure.
                                if (!TextUtils.isEmpty(result) && result.trim().equals("1")) {
                                    dismissNotification(context, notificationKeepId, true);
                                    Toast.makeText(context, R.string.common_successed_reply,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, R.string.common_failed_reply,
                                            Toast.LENGTH_SHORT).show();
                                    // With -1 and false nothing is cancelled and the popup stays
                                    // open, keeping the typed text for another try.
                                    dismissNotification(context, -1, false);
                                    sendButton.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Toast.makeText(context, R.string.common_failed_reply,
                                Toast.LENGTH_SHORT).show();
                        dismissNotification(context, -1, false);
                        sendButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // Tags the request with the keep id so it can be identified in the request queue.
                request.setTag(TAG_NOTIFY + notificationKeepId);
                RequestManager.getInstance(context).add(request);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int pos) {
        // Resets every dot, then marks the selected one; this relies on dotViews having one entry
        // per page, which buildPageDots sets from the notification count.
        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i].setImageResource(R.drawable.non_active_dot);
        }
        dotViews[pos].setImageResource(R.drawable.active_dot);
        currentPage = pos;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerMessageReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterMessageReceiver();
    }

    /**
     * Example: when not resumed with 3 notifications, currentPage becomes 2, the last page; when
     * resumed on page 4 and the list shrinks to 3, it is clamped to 2; with an empty list it
     * becomes 0 and the activity finishes.
     */
    private void loadNotifications(Intent intent) {
        userKeyList = intent.getStringArrayListExtra("b_k_user_key_list");
        userKey = intent.getStringExtra("b_k_user_key");
        String content = intent.getStringExtra("b_k_content_title");
        roomKey = intent.getStringExtra("room_key");
        notificationKeepId = intent.getIntExtra(
                "com.miraria.globalmessenger.action.notification.notification_keep_id", -1);
        // Refreshes both fields from the intent each time, so a reload triggered by a broadcast
        // picks up the store's current contents.
        notifications = NotificationStore.getInstance().getDistinctNotifications(this,
                notificationKeepId);
        if (!resumed) {
            currentPage = notifications.size() - 1;
            if (currentPage < 0) {
                currentPage = 0;
            }
        } else {
            if (currentPage >= notifications.size()) {
                currentPage = notifications.size() - 1;
            }
            if (currentPage < 0) {
                currentPage = 0;
            }
        }
        if (notifications.size() > 0) {
            // Dots are rebuilt before setData so dotViews already matches the new count when
            // paging callbacks arrive.
            buildPageDots(this);
            pagerAdapter.setData(notifications, userKeyList, userKey);
        } else {
            finish();
        }
    }

    /**
     * A non-negative id cancels the system notification and deletes its stored record; finish then
     * closes the popup, so (-1, false) does nothing.
     */
    private void dismissNotification(Context context, int id, boolean finish) {
        if (id >= 0) {
            NotificationManagerCompat.from(context).cancel(id);
            NotificationStore.getInstance().deleteById(context, id);
        }
        if (finish) {
            finish();
        }
    }

    /**
     * Wraps one dot per page into centered rows that fit the popup width: each dot sits in its own
     * LinearLayout, their widths are summed, and when the sum reaches maxImageWidth the current
     * row is added and a new row starts with that dot. Example: with a limit of 300 px and dots 40
     * px wide, the eighth dot brings the sum to 320, so the first row holds seven dots and the
     * second starts at 40.
     */
    private void buildPageDots(Context context) {
        dotViews = new ImageView[notifications.size()];
        pagerDots.removeAllViews();

        int screenWidth = getResources().getDimensionPixelSize(R.dimen.popup_notification_size_width);
        // 20 dp of the popup width is held back from the dot rows.
        int maxImageWidth = screenWidth - ChatUtils.dpToPx(context, 20);
        int sumWidth = 0;
        LinearLayout imageContainer = new LinearLayout(context);
        LinearLayout.LayoutParams imageParamContainer = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        imageParamContainer.setMargins(0, 0, 0, 5);
        imageContainer.setLayoutParams(imageParamContainer);
        imageContainer.setGravity(Gravity.CENTER);
        imageContainer.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new ImageView(context);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            LayoutParams lp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(lp);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 0, 5, 0);
            dotViews[i].setLayoutParams(params);
            dotViews[i].setImageResource(R.drawable.non_active_dot);
            layout.addView(dotViews[i]);

            // The drawable's intrinsic width is passed through dpToPx before being added; the 5 px
            // side margins are not counted.
            int imageWidth = ChatUtils.dpToPx(context, dotViews[i].getDrawable().getIntrinsicWidth());
            sumWidth += imageWidth;
            if (sumWidth >= maxImageWidth) {
                // Row is full: start a new row with this dot
                pagerDots.addView(imageContainer);
                imageContainer = new LinearLayout(context);
                imageParamContainer = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                imageParamContainer.setMargins(0, 0, 0, 5);
                imageContainer.setLayoutParams(imageParamContainer);
                imageContainer.setGravity(Gravity.CENTER);
                imageContainer.setOrientation(LinearLayout.HORIZONTAL);
                imageContainer.addView(layout);
                sumWidth = ChatUtils.dpToPx(context, dotViews[i].getDrawable().getIntrinsicWidth());
                continue;
            }
            imageContainer.addView(layout);
        }
        // The last row is always added, even with a single dot; currentPage was clamped in
        // loadNotifications, so it indexes a real dot.
        pagerDots.addView(imageContainer);
        dotViews[currentPage].setImageResource(R.drawable.active_dot);
    }

    /**
     * Caches the four views of one page and is stored as the item view's tag.
     */
    static class MessageViewHolder {
        public TextView sender;
        public TextView message;
        public TextView time;
        public ImageView photo;

        public MessageViewHolder(View view) {
            sender = (TextView) view.findViewById(R.id.sender);
            message = (TextView) view.findViewById(R.id.message);
            time = (TextView) view.findViewById(R.id.time_message);
            photo = (ImageView) view.findViewById(R.id.combine_photo);
        }
    }

    /**
     * One page per NotificationMessage; every page shows the same avatar, chosen by whether
     * userKeys is set.
     */
    static class NotifyPagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;

        List<NotificationMessage> notifyMessages;
        ArrayList<String> userKeys;
        String userKey;

        int photoSize;

        private OnItemClickListener itemClickListener;

        public NotifyPagerAdapter(Context context) {
            super();
            this.context = context;

            // Read once here and used as the avatar bitmap size for every page.
            photoSize = this.context.getResources().getDimensionPixelSize(R.dimen.fragment_chat_list_photo_size_width);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ViewGroup) object);
        }

        @Override
        public int getCount() {
            // Zero until setData supplies a list, so the pager shows nothing before the first
            // load.
            return notifyMessages == null ? 0 : notifyMessages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int p) {
            // The inflater is fetched again on each call and the page is inflated without a
            // parent, then added to the pager by hand below.
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(
                    R.layout.cell_notify_message_item, null);
            MessageViewHolder holder = new MessageViewHolder(itemView);
            itemView.setTag(holder);

            NotificationMessage message = notifyMessages.get(p);
            // Renders the sender as "Name: " with Locale.ENGLISH formatting.
            holder.sender.setText(String.format(Locale.ENGLISH, "%s: ", message.getSenderName()));
            holder.message.setText(message.getBody());
            holder.photo.setImageBitmap(userKeys == null ? NotificationHelper.createAvatarBitmap(context, userKey, photoSize)
                    : NotificationHelper.createGroupAvatar(context, userKeys, photoSize));
            holder.time.setText(TimeUtils.formatTime(context, message.getCreateTime()));
            ((ViewPager) container).addView(itemView);
            // A tap anywhere on a page calls the listener, which the activity uses to open the
            // chat and close the popup.
            itemView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick();
                    }
                }
            });
            return itemView;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            itemClickListener = listener;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager destroy and rebuild every page on
            // notifyDataSetChanged, so reloaded content always shows.
            return POSITION_NONE;
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the inflated views themselves, as instantiateItem returns them.
            return view == object;
        }

        /**
         * Stores the given lists themselves and notifies observers, which triggers the activity's
         * jump to currentPage.
         */
        public void setData(List<NotificationMessage> messages, ArrayList<String> userKeys, String userKey) {
            this.notifyMessages = messages;
            this.userKeys = userKeys;
            this.userKey = userKey;
            notifyDataSetChanged();
        }

        /**
         * Fired with no arguments because every page leads to the same chat room.
         */
        interface OnItemClickListener {
            void onItemClick();
        }
    }
}
