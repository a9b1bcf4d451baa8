/*
 * Builds and swaps the panels of a chat input area: a photo picker, a video picker, a voice
 * recorder, a grid of extra actions and an emoji pager. openMenu routes an item id into one show
 * method, which inflates a layout and places it either in keyboardPanel or, for the two media
 * pickers, in menuContainer, while setting the bottom sheet's peek height. A global layout
 * listener on the anchor measures the soft keyboard, stores its height in shared preferences and
 * resizes the keyboard panel from it. Recording runs through a long-press drag whose drop targets
 * decide, when the drag ends, whether to discard, keep recording hands-free, or stop and send.
 * Selections, the recent-emoji list (kept as JSON) and user actions go out through
 * ChatMenuCallback and the two chat listeners.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.lib.pjsipclient.util.DeviceUtils;
import com.garteno.core.widget.loadmorelistview.LoadMoreRecycleUniversalView;
import com.garteno.lib.widget.popupmenuchat.emoj.EmojRecentList;
import com.garteno.lib.widget.popupmenuchat.emoj.Emoji;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.messenger.EmoticonItem;
import app.messenger.EmoticonPagerAdapter;
import app.messenger.LinkItem;
import app.messenger.MediaItem;
import app.messenger.MenuAdapter;
import app.messenger.IndexedLabel;
import app.messenger.MessageGroup;
import app.messenger.GalleryLoadTask;
import app.messenger.PlaceSuggestion;
import app.messenger.StorageState;
import app.messenger.VideoBucketLoader;

/**
 * The per-menu view fields below are overwritten each time a menu is built, so the public refresh
 * and selection methods always act on the views of the most recently shown menu.
 */
public class ChatPopupMenu {
    private VideoPickerListener videoPickerListener;
    private PhotoPickerListener photoPickerListener;

    private PhotoAdapter photoAdapter;
    private VideoAdapter videoAdapter;

    private BottomSheetBehavior sheetBehavior;
    private LayoutInflater inflater;
    private View anchorView;
    private KBView keyboardPanel;
    private View bottomPanel;
    private View parentView;

    /**
     * Id of the menu on screen, or -1 when none is shown. openMenu returns early when asked for
     * the same id again, so resetMenuType must run before that menu can be rebuilt.
     * reopenMediaMenu and closeRecordMenu also branch on this value.
     */
    private int currentMenu = -1;

    /**
     * Reused on every layout pass as the output buffer of getWindowVisibleDisplayFrame.
     */
    private final Rect visibleFrame = new Rect();
    /**
     * Last keyboard height computed by the layout listener, in pixels. It is updated on every
     * pass, including passes where the keyboard is judged hidden.
     */
    private int keyboardHeight;
    private boolean keyboardVisible;

    private Gson gson;
    /**
     * Preferences file holding the measured "kb_height" and the recent-emoji JSON under
     * "kb_popup_emoj_unicode_recent_list".
     */
    private SharedPreferences prefs;
    private Activity activity;

    private ChatMenuCallback menuCallback;
    private KBMenuChat.ChatListener chatListener;
    private KBMenuChat.BoardListener boardListener;

    // Views trong Record Panel
    private FrameLayout recordButton;
    private TextView titleRecordText;
    private ViewGroup removeRecordButton;
    private ImageView removeRecordIcon;
    private ViewGroup freeHandButton;
    private ImageView freeRecordIcon;
    private TextView decRecordText;
    private ImageView recordIcon;
    private Chronometer recordChronometer;
    private AudioRecorder audioRecorder;
    private FrameLayout timeRecordView;

    private TextView selectedCountText;
    private TextView bucketNameText;
    private ViewGroup albumFrame;

    /**
     * Replaced by a new file for each recording in initRecorder, so every long press writes to a
     * fresh file.
     */
    private File recordFile = null;
    private ViewGroup touchView;
    /**
     * Set to true by a drop on the hands-free button. It is cleared when the drag exits that
     * button and in resetRecordView, and handleRecordRelease reads it.
     */
    private boolean overFreeHand;

    private int photoBucketId;
    private int videoBucketId;
    /**
     * Set as a side effect of createRecordPath, so it always names the latest file created;
     * sendRecordFile passes it on.
     */
    private String recordFilePath;
    /**
     * When true, the handler sends the file on receiving the stop message (code 1) and then clears
     * the flag. It must therefore be set before the recorder is stopped.
     */
    private boolean sendAfterRecord;
    ViewGroup menuContainer;

    private ScrollPositionListener scrollListener;

    /**
     * Only stores its collaborators and registers the layout listener; no menu is shown until
     * openMenu is called. Both bucket ids start at -1 and change only through applyMenuSelection.
     */
    public ChatPopupMenu(View anchor,
                         Activity activity,
                         ChatMenuCallback callback,
                         KBMenuChat.ChatListener chatListener,
                         KBMenuChat.BoardListener boardListener,
                         ViewGroup menuContainer,
                         View parentView,
                         TagItem item,
                         View bottomPanel,
                         BottomSheetBehavior bottomSheetBehavior,
                         KBView keyboardPanel,
                         ScrollPositionListener scrollPositionListener) {
        this.sendAfterRecord = false;

        this.activity = activity;
        this.anchorView = anchor;
        this.bottomPanel = bottomPanel;
        this.keyboardHeight = 0;
        this.keyboardVisible = false;
        this.menuCallback = callback;
        this.chatListener = chatListener;
        this.boardListener = boardListener;
        this.sheetBehavior = bottomSheetBehavior;
        this.parentView = parentView;
        this.keyboardPanel = keyboardPanel;
        this.photoBucketId = -1;
        this.videoBucketId = -1;
        this.menuContainer = menuContainer;
        this.scrollListener = scrollPositionListener;

        this.recordFile = null;
        this.overFreeHand = false;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        gson = new Gson();
        // All keyboard-height and emoji state persists in this private preferences file across
        // instances.
        prefs = activity.getSharedPreferences("kb_popup_keyboard", Context.MODE_PRIVATE);
        // From this point keyboard measurement runs on every global layout of the anchor's view
        // tree.
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Only acts when StorageState reports writable storage. The chronometer base is set to the
     * current elapsed time so the displayed time starts at zero. An exception from the recorder is
     * printed and swallowed.
     */
    private void startRecording() {
        StorageState.update();
        if (StorageState.isStorageWritable()) {
            try {
                recordChronometer.setBase(SystemClock.elapsedRealtime());
                recordChronometer.start();
                audioRecorder.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 below Lollipop. Otherwise getKeyboardOffset supplies x, which is nonzero whenever
     * any gap exists: it holds the width gap when the width is shorter, and the full display width
     * when only the height is shorter. Example: a display of 1080x2148 against a real size of
     * 1080x2280 gives (1080, 132), so the system navigation_bar_height dimension is returned
     * rather than the measured 132. When both sizes match, the offset is (0, 0) and the result is
     * 0.
     */
    private int getNavigationBarHeight() {
        Point navOffset = getKeyboardOffset(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (navOffset.x != 0) {  // Nếu thanh navigation nằm dọc (landscape)
                Resources resources = activity.getResources();
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    // The resource id is looked up by name in the "android" package; a missing
                    // resource yields 0 and the method falls through to return 0.
                    return resources.getDimensionPixelSize(resourceId);
                }
            }
        }
        return 0;
    }

    /**
     * Receives recorder status messages. The weak reference means a queued message does not keep
     * the popup alive, and messages arriving after it is collected are dropped.
     */
    private static class RecordMessageHandler extends Handler {
        WeakReference<ChatPopupMenu> activityRef;

        RecordMessageHandler(ChatPopupMenu activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatPopupMenu activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Code 0 means started and 1 means stopped; codes 3 to 8 each show an error toast. Any
            // other code, including 2, is ignored.
            switch (msg.what) {
                case 0:
                    Log.e("Record", "Record Stared");
                    break;
                case 1:
                    Log.e("Record", "Record Stoped");
                    // The flag is cleared before sending, so a repeated stop message cannot send
                    // the same file twice.
                    if (activity.sendAfterRecord) {
                        activity.sendAfterRecord = false;
                        activity.sendRecordFile();
                    }
                    break;
                case 3:
                    Toast.makeText(activity.activity, "Create File Error", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(activity.activity, "Start Rec Error", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(activity.activity, "Record Audio Error", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Toast.makeText(activity.activity, "Audio Encode Error", Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    Toast.makeText(activity.activity, "Write File Record Error", Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    Toast.makeText(activity.activity, "Close File Error", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Creates the target file first, so the recorder is built with an existing path. Then the
     * recorder is replaced and the handler attached. A file creation failure is only printed.
     */
    private void initRecorder() {
        recordFile = new File(createRecordPath(activity));
        if (!recordFile.exists()) {
            try {
                recordFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A recorder that is still running is stopped before its reference is replaced. One that
        // has already stopped is simply overwritten below.
        if (audioRecorder != null) {
            if (audioRecorder.isRecording()) {
                audioRecorder.stop();
                audioRecorder = null;
            }
        }
        int sampleRate = pickSampleRate();
        // The handler is created here, on the thread that runs the long press, so its messages are
        // delivered on that thread's looper.
        audioRecorder = new AudioRecorder(recordFile.getAbsolutePath(), sampleRate);
        audioRecorder.setHandler(new RecordMessageHandler(this));
    }

    private int pickSampleRate() {
        // The list is in ascending order, which is what makes the last accepted rate also the
        // highest one.
        int[] sampleResult = new int[]{8000, 11025, 16000, 22050, 44100, 48000};
        int sampleRate = 8000;
        // Every rate in the list is probed, and the last one the device accepts wins. The result
        // is the highest supported rate, and 8000 is the fallback when none is accepted. The
        // channel mask is mono input.
        for (int sample : sampleResult) {
            int minBuffer = AudioRecord.getMinBufferSize(sample, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for parameter combinations the device
            // does not support, so only positive sizes count as supported.
            if (minBuffer > 0) {
                sampleRate = sample;
            }
        }
        return sampleRate;
    }

    /**
     * Peek height 0 in the collapsed state keeps the bottom sheet out of view while the recorder
     * occupies keyboardPanel. The record controls stay hidden until a long press starts a
     * recording.
     */
    private void showRecordMenu() {
        sheetBehavior.setPeekHeight(0);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        ViewGroup.LayoutParams params = createFullLayoutParams();
        View menuView = inflater.inflate(R.layout.kb_popup_menu_record, null);
        menuView.setFocusableInTouchMode(true);
        // 1. Tìm view
        recordButton = menuView.findViewById(R.id.kb_btnRecord);
        titleRecordText = menuView.findViewById(R.id.kb_titleRecord);
        removeRecordButton = menuView.findViewById(R.id.kb_btnRemoveRecord);
        freeHandButton = menuView.findViewById(R.id.kb_btnFreeHand);
        removeRecordIcon = menuView.findViewById(R.id.kb_ic_remove_record);
        freeRecordIcon = menuView.findViewById(R.id.kb_ic_free_record);
        decRecordText = menuView.findViewById(R.id.kb_decRecord);
        recordIcon = menuView.findViewById(R.id.kb_icRecord);
        recordChronometer = menuView.findViewById(R.id.kb_timeRecord);
        timeRecordView = menuView.findViewById(R.id.kb_timeRecordView);
        // 2. Cấu hình ban đầu
        setRecordControlsVisible(false);
        touchView = menuView.findViewById(R.id.vg_touch_view);
        // A long press starts a system drag of the touch view. This is how the trash and lock
        // buttons receive enter, exit and drop events as the finger moves. Parents are told not to
        // intercept, so the gesture is not taken over, and only then are the controls shown and
        // recording started.
        touchView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                touchView.requestDisallowInterceptTouchEvent(true);
                // The drop targets only read the event action and never the clip data, so an empty
                // payload is enough.
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                v.startDrag(data, shadowBuilder, v, 0);
                setRecordControlsVisible(true);
                recordButton.setBackgroundResource(R.drawable.kb_record_on);
                return true;
            }
        });
        // Over Free hand
        freeHandButton.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        decRecordText.setVisibility(View.INVISIBLE);
                        timeRecordView.setVisibility(View.INVISIBLE);
                        titleRecordText.setText(activity.getString(R.string.kb_titlerecord_free));
                        titleRecordText.setTextColor(activity.getResources().getColor(R.color.kb_color_select));
                        freeRecordIcon.setImageResource(R.drawable.kb_iclocked);
                        recordIcon.setImageResource(R.drawable.kb_iclocked);
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        overFreeHand = false;
                        decRecordText.setVisibility(View.VISIBLE);
                        timeRecordView.setVisibility(View.VISIBLE);
                        freeRecordIcon.setImageResource(R.drawable.kb_icunlocked);
                        recordIcon.setImageResource(R.drawable.kb_microphone);
                        break;
                    // DRAG_ENDED goes to every view that accepted the drag. The release itself is
                    // handled only by the trash button's listener, so it runs once per drag.
                    case DragEvent.ACTION_DRAG_ENDED:
                        break;

                    case DragEvent.ACTION_DROP:
                        // ACTION_DROP reaches only the view under the finger and arrives before
                        // DRAG_ENDED. The flag is therefore set by the time the release is
                        // handled.
                        overFreeHand = true;
                        break;
                }
                return true;
            }
        });
        // Over Remove
        removeRecordButton.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        decRecordText.setVisibility(View.INVISIBLE);
                        timeRecordView.setVisibility(View.INVISIBLE);
                        recordButton.setBackgroundResource(R.drawable.kb_record_remove);
                        recordIcon.setImageResource(R.drawable.kb_trashselect);
                        titleRecordText.setText(activity.getString(R.string.kb_titlerecord_trash));
                        titleRecordText.setTextColor(activity.getResources().getColor(R.color.kb_color_trash));
                        removeRecordIcon.setImageResource(R.drawable.kb_trashselect);
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        overRemove = false;
                        decRecordText.setVisibility(View.VISIBLE);
                        timeRecordView.setVisibility(View.VISIBLE);
                        recordButton.setBackgroundResource(R.drawable.kb_record_on);
                        recordIcon.setImageResource(R.drawable.kb_microphone);
                        removeRecordIcon.setImageResource(R.drawable.kb_trashnor);
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Posting moves the release handling to a later turn of the message queue,
                        // after the framework finishes dispatching DRAG_ENDED to the views
                        // listening for it.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                handleRecordRelease();
                            }
                        });
                        break;

                    case DragEvent.ACTION_DROP:
                        overRemove = true;
                        break;
                }
                return true;
            }
        });
        // Returning false leaves touches to the long-click detection. showFreeHandSendMenu swaps
        // in a listener that consumes everything, and resetRecordView restores this one.
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        // 3. Hiển thị layout
        keyboardPanel.removeAllViews();
        keyboardPanel.addView(menuView, params);
    }

    /**
     * Set to true by a drop on the trash button and cleared on drag exit and in resetRecordView.
     * handleRecordRelease checks it first, so a trash drop wins over a hands-free drop.
     */
    private boolean overRemove;

    /**
     * The result is the content view's top minus the top of the visible window frame. Example: a
     * frame top of 63 px and a content top of 0 give -63, which the layout listener adds to its
     * keyboard estimate.
     */
    private int getStatusBarOffset() {
        Rect rect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        return (contentViewTop - statusBarHeight);
    }

    /**
     * Passes the latest recording path through onCategorySelected. An exception thrown by the
     * callback is printed rather than propagated into the handler.
     */
    private void sendRecordFile() {
        try {
            if (menuCallback != null)
                menuCallback.onCategorySelected(this.recordFilePath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every inflated menu is added with these match-parent parameters, so it fills its container.
     */
    private ViewGroup.LayoutParams createFullLayoutParams() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
    }

    /**
     * Only stops when storage is writable. Sending is not done here: it follows the handler's stop
     * message when sendAfterRecord is set.
     */
    private void stopRecording() {
        StorageState.update();
        if (StorageState.isStorageWritable()) {
            recordChronometer.stop();
            if (audioRecorder != null) {
                if (audioRecorder.isRecording()) {
                    audioRecorder.stop();
                }
            }
        }

    }

    /**
     * Restores the idle look and the pass-through touch listener and hides the controls. Hiding
     * does not stop the recorder, so callers stop it first.
     */
    private void resetRecordView() {
        overRemove = false;
        overFreeHand = false;
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        recordButton.setBackgroundResource(R.drawable.kb_record_off);
        recordIcon.setImageResource(R.drawable.kb_microphone);
        titleRecordText.setText(activity.getString(R.string.kb_titlerecord));
        titleRecordText.setTextColor(activity.getResources().getColor(R.color.kb_color_text_normal));
        removeRecordIcon.setImageResource(R.drawable.kb_trashnor);
        freeRecordIcon.setImageResource(R.drawable.kb_icunlocked);
        setRecordControlsVisible(false);
    }

    /**
     * Recording keeps running in this mode. Both the touch area and bottomPanel consume every
     * touch, so nothing behind them reacts while the lock button acts as send and the trash button
     * as exit.
     */
    private void showFreeHandSendMenu() {
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        decRecordText.setVisibility(View.VISIBLE);
        decRecordText.setText(activity.getString(R.string.kb_decrecord_free));
        timeRecordView.setVisibility(View.VISIBLE);
        freeRecordIcon.setImageResource(R.drawable.kb_send);
        removeRecordIcon.setImageResource(R.drawable.kb_ic_exit);
        bottomPanel.setVisibility(View.VISIBLE);
        bottomPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        freeHandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag must be set before closeRecordMenu stops the recorder, because the
                // handler checks it when the stop message arrives.
                sendAfterRecord = true;
                closeRecordMenu();
            }
        });
        removeRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing without the flag stops and resets the recording, but the file is not
                // sent.
                closeRecordMenu();
            }
        });
        // Tells the host that the hands-free overlay is shown; closeRecordMenu reports false when
        // it is closed.
        if (menuCallback != null) menuCallback.onVisibilityChanged(true);
    }

    /**
     * Three outcomes. A trash drop stops and resets without sending. A lock drop leaves the
     * recording running in hands-free mode. Any other release marks the file for sending, then
     * stops and resets. Example: releasing over empty space gives overRemove false and
     * overFreeHand false, so the else branch sends.
     */
    private void handleRecordRelease() {
        if (overRemove) {
            stopRecording();
            resetRecordView();
        } else if (overFreeHand) {
            showFreeHandSendMenu();
        } else {
            sendAfterRecord = true;
            stopRecording();
            resetRecordView();
        }
    }

    /**
     * Lets the next openMenu call rebuild a menu even when its id matches the current one.
     */
    public void resetMenuType() {
        this.currentMenu = -1;
    }

    /**
     * Rebuilds only the photo (0) or video (1) picker. It passes animated=true, which in
     * expandSheet means the peek height is applied at once; other menu ids do nothing.
     */
    public void reopenMediaMenu() {
        switch (this.currentMenu) {
            case 0:
                showPhotoMenu(true);
                break;
            case 1:
                showVideoMenu(true);
                break;
        }
    }

    /**
     * Acts only while the record menu (id 2) is current. It leaves currentMenu unchanged.
     */
    public void closeRecordMenu() {
        if (currentMenu == 2) {
            stopRecording();
            resetRecordView();
            bottomPanel.setVisibility(View.GONE);
            if (menuCallback != null)
                menuCallback.onVisibilityChanged(false);
        }
    }

    /**
     * Puts the bottom sheet in STATE_HIDDEN.
     */
    public void collapseSheet() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * The count comes from the shared SelectedMediaStore.images list and is shown as the label, a
     * space and the number. Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
     */
    public void refreshPhotoSelection() {
        if (selectedCountText != null)
            selectedCountText.setText(String.format(Locale.ENGLISH, "%s %d", activity.getString(R.string.kb_sum_select), SelectedMediaStore.images.size()));
        if (photoAdapter != null) photoAdapter.notifyDataSetChanged();
    }

    /**
     * The fragment is found by the shared "TAG_FRAGMENT" tag and removed only when it is a
     * MediaBucketFragment. The cast requires the host activity to be an AppCompatActivity.
     */
    public void hideAlbum() {
        if (albumFrame != null) {
            albumFrame.setVisibility(View.GONE);
        }
        FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        Fragment temp = fragmentManager.findFragmentByTag("TAG_FRAGMENT");
        if (temp instanceof MediaBucketFragment) {
            fragmentManager.beginTransaction().remove(temp).commit();
        }
    }

    /**
     * Same as refreshPhotoSelection, but counts SelectedMediaStore.videos and refreshes the video
     * adapter.
     */
    public void refreshVideoSelection() {
        if (selectedCountText != null)
            selectedCountText.setText(String.format(Locale.ENGLISH, "%s %d", activity.getString(R.string.kb_sum_select), SelectedMediaStore.videos.size()));
        if (videoAdapter != null) videoAdapter.notifyDataSetChanged();
    }

    /**
     * The bottom sheet is collapsed to zero peek and the action grid goes into keyboardPanel.
     * Which entries appear depends on the two flags passed to buildMoreItems.
     */
    private void showMoreMenu(boolean useDrive, boolean useLocation) {
        sheetBehavior.setPeekHeight(0);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        ViewGroup.LayoutParams params = createFullLayoutParams();
        View view = inflater.inflate(R.layout.kb_popup_menu_more, null);
        view.setFocusableInTouchMode(true);
        GridView gridView = view.findViewById(R.id.grid_view_more);

        ArrayList<IndexedLabel> items = buildMoreItems(useDrive, useLocation);
        final MenuAdapter adapter = new MenuAdapter(activity, items);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter maps a position back to the key string given in buildMoreItems, so
                // these case labels must match those keys. An unknown key is ignored.
                String tag = adapter.getItemKey(position);
                switch (tag) {
                    case "attachfile":
                        if (menuCallback != null) {
                            menuCallback.onAttachFileRequested();
                        }
                        break;
                    case "clouddisk":
                        if (menuCallback != null) {
                            menuCallback.onCloudRequested();
                        }
                        break;
                    case "writenote":
                        if (menuCallback != null) {
                            menuCallback.onNoteRequested();
                        }
                        break;
                    case "my_location":
                        if (menuCallback != null) {
                            menuCallback.onLocationRequested();
                        }
                        break;
                }
            }
        });
        keyboardPanel.removeAllViews();
        keyboardPanel.addView(view, params);
    }

    /**
     * Reads the stored JSON, and falls back to a new list when the value is empty or fails to
     * parse. It adds the emoji through the list itself and writes the whole list back. apply()
     * saves asynchronously.
     */
    public void saveRecentEmoji(Emoji emoji) {
        String recentEmoji = prefs.getString("kb_popup_emoj_unicode_recent_list", "");
        EmojRecentList list = null;
        if (!TextUtils.isEmpty(recentEmoji)) {
            try {
                list = gson.fromJson(recentEmoji, EmojRecentList.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (list == null) {
            list = new EmojRecentList();
        }
        list.addEmoj(activity, emoji);
        String raw = gson.toJson(list);
        prefs.edit().putString("kb_popup_emoj_unicode_recent_list", raw).apply();
    }

    /**
     * Header controls (bucket name, done, add, exit) are looked up in parentView, so the photo and
     * video pickers share them. The grid and the album frame come from the newly inflated layout.
     * The adapter is created once and reused on later openings.
     */
    private void showVideoMenu(boolean animated) {
        expandSheet(animated, 250);
        ViewGroup.LayoutParams params = createFullLayoutParams();
        View menuView = inflater.inflate(R.layout.kb_popup_menu_video, null);
        menuView.setFocusableInTouchMode(true);
        if (bucketNameText == null)
            bucketNameText = parentView.findViewById(R.id.kb_tv_bucket_name);
        ViewGroup vgBucketName = parentView.findViewById(R.id.vg_bucketName);
        TextView tvChooseDone = parentView.findViewById(R.id.tv_choose_done);
        ImageView btnAdd = parentView.findViewById(R.id.kb_ic_plus);
        ImageView btnExit = parentView.findViewById(R.id.kb_exitSelected);
        albumFrame = menuView.findViewById(R.id.kb_frame_album);
        selectedCountText = menuView.findViewById(R.id.tv_count_selected);
        // Done and add stay disabled until the checked callback reports a non-empty selection.
        tvChooseDone.setEnabled(false);
        btnAdd.setEnabled(false);
        final LoadMoreRecycleUniversalView gridView = menuView.findViewById(R.id.grid_view_video);
        // Four columns on a tablet screen, otherwise two; the spacing decoration uses the same
        // span count.
        final GridLayoutManager layoutManager = new GridLayoutManager(activity, DeviceUtils.isTabletScreen(activity) ? 4 : 2);
        gridView.setLayoutManager(layoutManager);
        int spanCount = DeviceUtils.isTabletScreen(activity) ? 4 : 2;
        int spacing = ChatUtils.dpToPx(activity, 2); // 2dp spacing
        gridView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, true));
        gridView.setItemAnimator(new DefaultItemAnimator());

        // Shows the all_image label until the loader reports the real bucket name.
        bucketNameText.setText(String.format(Locale.ENGLISH, "%s", activity.getString(R.string.all_image)));
        selectedCountText.setText(String.format(Locale.ENGLISH, "%s %d", activity.getString(R.string.kb_sum_select), SelectedMediaStore.videos.size()));
        this.videoPickerListener = new VideoPickerListener() {
            @Override
            public void onVideoChecked(boolean added, MediaItem item) {
                selectedCountText.setText(String.format(Locale.ENGLISH, "%s %d", activity.getString(R.string.kb_sum_select), SelectedMediaStore.videos.size()));
                if (!SelectedMediaStore.videos.isEmpty()) {
                    tvChooseDone.setEnabled(true);
                    btnAdd.setEnabled(true);
                } else {
                    tvChooseDone.setEnabled(false);
                    btnAdd.setEnabled(false);
                }
            }

            @Override
            public void onVideoDone() {
                if (chatListener != null) {
                    chatListener.onCameraVideoClick();
                }
                if (boardListener != null) {
                    boardListener.onCameraVideoClick();
                }
            }
        };
        if (videoAdapter == null) {
            videoAdapter = new VideoAdapter(activity,
                    GlideHelper.getGlideRequests(activity),
                    menuCallback,
                    this.videoPickerListener);
        }

        // Loads the bucket held in videoBucketId, which is -1 until applyMenuSelection stores a
        // chosen bucket's code. The adapter is attached to the grid only once the data arrives.
        VideoBucketLoader videoBucketTask = new VideoBucketLoader(activity,
                this.videoBucketId,
                new VideoBucketLoader.ResultListener() {
                    @Override
                    public void onLoaded(Context context, ArrayList<MediaItem> data, String bucketName) {
                        bucketNameText.setText(String.format(Locale.ENGLISH, "%s", bucketName));
                        videoAdapter.setItems(data);
                        gridView.setAdapter(videoAdapter);
                    }
                });
        videoBucketTask.execute();

        // Every scroll reports the first visible position to scrollListener, which is called
        // without a null check.
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                scrollListener.onFirstVisibleChanged(firstVisibleItem);
            }
        });

        // Sends whatever videoPaths currently holds without rebuilding it, and only when at least
        // one video is selected.
        tvChooseDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SelectedMediaStore.videos.isEmpty()) {
                    if (menuCallback != null) menuCallback.onVideosSelected(SelectedMediaStore.videoPaths);
                }
            }
        });

        // Rebuilds videoPaths from the selected items before sending, so the sent list matches the
        // current selection.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedMediaStore.videoPaths.clear();
                for (MediaItem mediaItem : SelectedMediaStore.videos) {
                    SelectedMediaStore.videoPaths.add(mediaItem.getPath());
                }
                if (menuCallback != null) menuCallback.onVideosSelected(SelectedMediaStore.videoPaths);
            }
        });
        // Toggles the bucket list. When the frame is visible and the fragment exists, it is
        // removed and the frame hidden. When the frame is hidden, it is shown and a new
        // MediaBucketFragment (argument 1 here, 0 in the photo menu) replaces or is added under
        // the shared tag.
        vgBucketName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                Fragment temp = fragmentManager.findFragmentByTag("TAG_FRAGMENT");
                if (albumFrame.getVisibility() == View.VISIBLE) {
                    if (temp instanceof MediaBucketFragment) {
                        fragmentManager.beginTransaction().remove(temp).commit();
                        albumFrame.setVisibility(View.GONE);
                    }
                } else {
                    albumFrame.setVisibility(View.VISIBLE);
                    if (temp instanceof MediaBucketFragment) {
                        MediaBucketFragment fragment = MediaBucketFragment.newInstance(1);
                        fragmentManager
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_down, R.anim.slide_up, R.anim.slide_down, R.anim.slide_up)
                                .replace(R.id.kb_frame_album, fragment, "TAG_FRAGMENT")
                                .commit();
                    } else {
                        MediaBucketFragment fragment = MediaBucketFragment.newInstance(1);
                        fragmentManager
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_down, R.anim.slide_up, R.anim.slide_down, R.anim.slide_up)
                                .add(R.id.kb_frame_album, fragment, "TAG_FRAGMENT")
                                .commit();
                    }
                }
            }
        });
        // A tap on the album frame closes the bucket list when the fragment is present.
        albumFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                Fragment temp = fragmentManager.findFragmentByTag("TAG_FRAGMENT");
                if (temp instanceof MediaBucketFragment) {
                    fragmentManager.beginTransaction().remove(temp).commit();
                    albumFrame.setVisibility(View.GONE);
                }
            }
        });
        // Works in two steps: the first press closes an open album list, and a press with no list
        // open reports onPickerClosed.
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (albumFrame.getVisibility() == View.VISIBLE) {
                    albumFrame.setVisibility(View.GONE);
                    FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                    Fragment temp = fragmentManager.findFragmentByTag("TAG_FRAGMENT");
                    if (temp instanceof MediaBucketFragment) {
                        fragmentManager.beginTransaction().remove(temp).commit();
                    }
                } else {
                    if (menuCallback != null) menuCallback.onPickerClosed();
                }
            }
        });
        // The pickers live in menuContainer; keyboardPanel is emptied so earlier keyboard-area
        // content does not remain.
        keyboardPanel.removeAllViews();
        menuContainer.removeAllViews();
        menuContainer.addView(menuView, params);
    }

    /**
     * Returns the full display size including system decorations. From API 17 getRealSize is used,
     * and from API 14 the raw size is read through reflection. A reflection failure, or an older
     * API, leaves (0, 0).
     */
    private Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method method = Display.class.getMethod("getRawWidth");
                size.x = (Integer) method.invoke(display);
                method = Display.class.getMethod("getRawHeight");
                size.y = (Integer) method.invoke(display);
            } catch (Exception ignored) {
            }
        }
        return size;
    }

    /**
     * Same structure as showVideoMenu, but for images. Items are PlaceSuggestion objects whose
     * getDescription supplies the path, the bucket id comes from photoBucketId, and the bucket
     * label is not preset before loading.
     */
    private void showPhotoMenu(boolean animated) {
        expandSheet(animated, 250);
        ViewGroup.LayoutParams params = createFullLayoutParams();
        View menuView = inflater.inflate(R.layout.kb_popup_menu_photo, null);
        menuView.setFocusableInTouchMode(true);
        if (bucketNameText == null)
            bucketNameText = parentView.findViewById(R.id.kb_tv_bucket_name);
        TextView tvChooseDone = parentView.findViewById(R.id.tv_choose_done);
        ImageView btnAdd = parentView.findViewById(R.id.kb_ic_plus);
        ViewGroup bucketName = parentView.findViewById(R.id.vg_bucketName);
        ImageView btnExit = parentView.findViewById(R.id.kb_exitSelected);
        albumFrame = menuView.findViewById(R.id.kb_frame_album);
        selectedCountText = menuView.findViewById(R.id.tv_count_selected);
        tvChooseDone.setEnabled(false);
        btnAdd.setEnabled(false);
        final RecyclerView gridView = menuView.findViewById(R.id.grid_view_photo);
        final GridLayoutManager layoutManager = new GridLayoutManager(activity, DeviceUtils.isTabletScreen(activity) ? 4 : 2);
        gridView.setLayoutManager(layoutManager);
        int spanCount = DeviceUtils.isTabletScreen(activity) ? 4 : 2;
        int spacing = ChatUtils.dpToPx(activity, 2); // 2dp spacing
        gridView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, true));
        gridView.setItemAnimator(new DefaultItemAnimator());
        selectedCountText.setText(String.format(Locale.ENGLISH, "%s %d", activity.getString(R.string.kb_sum_select), SelectedMediaStore.images.size()));
        this.photoPickerListener = new PhotoPickerListener() {
            @Override
            public void onPhotoChecked(boolean added, PlaceSuggestion photo) {
                selectedCountText.setText(String.format(Locale.ENGLISH, "%s %d", activity.getString(R.string.kb_sum_select), SelectedMediaStore.images.size()));
                if (!SelectedMediaStore.images.isEmpty()) {
                    tvChooseDone.setEnabled(true);
                    btnAdd.setEnabled(true);
                } else {
                    tvChooseDone.setEnabled(false);
                    btnAdd.setEnabled(false);
                }
            }

            @Override
            public void onPhotoDone() {
                if (chatListener != null) {
                    chatListener.onCameraClick();
                }
                if (boardListener != null) {
                    boardListener.onCameraClick();
                }
            }
        };
        if (photoAdapter == null) {
            photoAdapter = new PhotoAdapter(activity,
                    GlideHelper.getGlideRequests(activity),
                    menuCallback,
                    this.photoPickerListener);
        }
        // The photo bucket is loaded asynchronously. The adapter is attached to the grid only in
        // the result callback, together with the bucket name.
        GalleryLoadTask bucketTask = new GalleryLoadTask(activity, this.photoBucketId, new GalleryLoadTask.OnImagesLoadedListener() {
            @Override
            public void onImagesLoaded(Context context, ArrayList<PlaceSuggestion> data, String bucketName) {
                bucketNameText.setText(String.format(Locale.ENGLISH, "%s", bucketName));
                photoAdapter.setItems(data);
                gridView.setAdapter(photoAdapter);
            }
        });
        bucketTask.execute();

        // setOnScrollListener replaces any listener set earlier instead of adding one; only
        // onScrolled does work here.
        gridView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                scrollListener.onFirstVisibleChanged(firstVisibleItem);
            }
        });

        // Sends imagePaths as they stand, without rebuilding them and without checking for an
        // empty selection.
        tvChooseDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuCallback != null) {
                    menuCallback.onPhotosSelected(SelectedMediaStore.imagePaths);
                }
            }
        });

        // Rebuilds imagePaths from the selected items before sending.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedMediaStore.imagePaths.clear();
                for (PlaceSuggestion mediaItem : SelectedMediaStore.images) {
                    SelectedMediaStore.imagePaths.add(mediaItem.getDescription());
                }
                if (menuCallback != null)
                    menuCallback.onPhotosSelected(SelectedMediaStore.imagePaths);
            }
        });
        // Same toggle as in the video menu, opening the bucket list with argument 0.
        bucketName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                Fragment temp = fragmentManager.findFragmentByTag("TAG_FRAGMENT");
                if (albumFrame.getVisibility() == View.VISIBLE) {
                    if (temp instanceof MediaBucketFragment) {
                        fragmentManager.beginTransaction().remove(temp).commit();
                        albumFrame.setVisibility(View.GONE);
                    }
                } else {
                    albumFrame.setVisibility(View.VISIBLE);
                    if (temp instanceof MediaBucketFragment) {
                        MediaBucketFragment fragment = MediaBucketFragment.newInstance(0);
                        fragmentManager
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_down, R.anim.slide_up, R.anim.slide_down, R.anim.slide_up)
                                .replace(R.id.kb_frame_album, fragment, "TAG_FRAGMENT")
                                .commit();
                    } else {
                        MediaBucketFragment fragment = MediaBucketFragment.newInstance(0);
                        fragmentManager
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_down, R.anim.slide_up, R.anim.slide_down, R.anim.slide_up)
                                .add(R.id.kb_frame_album, fragment, "TAG_FRAGMENT")
                                .commit();
                    }
                }
            }
        });
        // A tap on the album frame closes the bucket list when the fragment is present.
        albumFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                Fragment temp = fragmentManager.findFragmentByTag("TAG_FRAGMENT");
                if (temp instanceof MediaBucketFragment) {
                    fragmentManager.beginTransaction().remove(temp).commit();
                    albumFrame.setVisibility(View.GONE);
                }
            }
        });
        // Same two-step exit as in the video menu.
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (albumFrame.getVisibility() == View.VISIBLE) {
                    albumFrame.setVisibility(View.GONE);
                    FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                    Fragment temp = fragmentManager.findFragmentByTag("TAG_FRAGMENT");
                    if (temp instanceof MediaBucketFragment) {
                        fragmentManager.beginTransaction().remove(temp).commit();
                    }
                } else {
                    if (menuCallback != null) menuCallback.onPickerClosed();
                }
            }
        });
        keyboardPanel.removeAllViews();
        menuContainer.removeAllViews();
        menuContainer.addView(menuView, params);
    }

    /**
     * Order is fixed: file, then cloud if useDrive, then note, then location if useLocation.
     * Example: useDrive=false and useLocation=true give attachfile, writenote, my_location.
     */
    private ArrayList<IndexedLabel> buildMoreItems(boolean useDrive, boolean useLocation) {
        ArrayList<IndexedLabel> result = new ArrayList<>();
        result.add(new IndexedLabel(R.drawable.kb_attach_file, activity.getString(R.string.kb_file), "attachfile"));
        if (useDrive)
            result.add(new IndexedLabel(R.drawable.kb_cloud, activity.getString(R.string.kb_cloud), "clouddisk"));
        result.add(new IndexedLabel(R.drawable.kb_writenote, activity.getString(R.string.kb_note), "writenote"));
        if (useLocation) result.add(new IndexedLabel(R.drawable.kb_location, activity.getString(R.string.kb_location), "my_location"));
        return result;
    }

    /**
     * Uses the same parse-or-new fallback as saveRecentEmoji, so a corrupt stored value yields an
     * empty list. The result comes from the list's getEmojRecentList with the given context.
     */
    public EmojRecentList getRecentEmojis(Context context) {
        String recentEmoji = prefs.getString("kb_popup_emoj_unicode_recent_list", "");
        EmojRecentList list = null;
        if (!TextUtils.isEmpty(recentEmoji)) {
            try {
                list = gson.fromJson(recentEmoji, EmojRecentList.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (list == null) {
            list = new EmojRecentList();
        }
        return list.getEmojRecentList(context);
    }

    /**
     * Returns the last stored measurement, or the default dimension before the layout listener has
     * ever stored one.
     */
    public int getKeyboardHeight() {
        return prefs.getInt("kb_height", activity.getResources().getDimensionPixelSize(R.dimen.kb_popup_default_keyboard_height));
    }

    /**
     * Showing initializes a new recorder and file and starts recording, so each long press records
     * anew. Hiding only changes visibility and does not stop the recorder.
     */
    private void setRecordControlsVisible(boolean visible) {
        if (visible) {
            initRecorder();
            removeRecordButton.setVisibility(View.VISIBLE);
            freeHandButton.setVisibility(View.VISIBLE);
            decRecordText.setVisibility(View.VISIBLE);
            decRecordText.setText(R.string.kb_decrecord_descrip);
            timeRecordView.setVisibility(View.VISIBLE);
            startRecording();
        } else {
            removeRecordButton.setVisibility(View.INVISIBLE);
            freeHandButton.setVisibility(View.INVISIBLE);
            decRecordText.setVisibility(View.INVISIBLE);
            timeRecordView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns without effect when the requested id is already current. Otherwise both listeners
     * are told of the change before the new menu is built. Ids 0 to 4 map to photo, video, record,
     * more and emoji. Any other id becomes current but shows nothing.
     */
    public void openMenu(boolean animated, TagItem item, boolean useDrive, boolean useLocation, boolean always) {
        if (this.currentMenu == item.getId()) {
            return;
        }
        if (chatListener != null)
            chatListener.onSelectionChanged();
        if (boardListener != null)
            boardListener.onSelectionChanged();
        this.currentMenu = item.getId();
        switch (item.getId()) {
            case 0:
                showPhotoMenu(animated);
                break;
            case 1:
                showVideoMenu(animated);
                break;
            case 2:
                showRecordMenu();
                break;
            case 3:
                showMoreMenu(useDrive, useLocation);
                break;
            case 4:
                // The item's name selects the emoji tab to open, and always is passed on to the
                // tab list builder.
                showEmojiMenu(item.getName(), always);
                break;
        }
    }

    /**
     * Returns the display size without some system decorations; the difference from
     * getRealScreenSize yields the navigation gap. Below API 13 it returns (0, 0).
     */
    private Point getDisplaySize(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            return new Point(0, 0);
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * The flag works the other way round from its name: animated=false applies the peek height
     * after delay milliseconds, and animated=true applies it at once. Example:
     * showPhotoMenu(false) sets the peek height 250 ms later. The peek height equals the stored
     * keyboard height, so the sheet shows as much as the keyboard would.
     */
    private void expandSheet(boolean animated, int delay) {
        Handler handler = new Handler();
        if (!animated) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sheetBehavior.setPeekHeight(getKeyboardHeight());
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }, delay);
        } else {
            sheetBehavior.setPeekHeight(getKeyboardHeight());
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    public void setCountVisible(boolean visible) {
        if (selectedCountText != null)
            selectedCountText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies a bucket chosen from the album list: it updates the label, closes the bucket
     * fragment and frame, and resets the count text. It stores the bucket code as the photo or
     * video bucket id according to the current menu, so the next rebuild loads that bucket, and
     * fills the matching adapter directly.
     */
    public void applyMenuSelection(MessageGroup item) {
        if (bucketNameText != null)
            bucketNameText.setText(String.format(Locale.ENGLISH, "%s", item.getLabel()));
        FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        Fragment temp = fragmentManager.findFragmentByTag("TAG_FRAGMENT");
        if (temp instanceof MediaBucketFragment) {
            fragmentManager.beginTransaction().remove(temp).commit();
        }
        if (albumFrame != null)
            albumFrame.setVisibility(View.GONE);
        if (selectedCountText != null)
            selectedCountText.setText(String.format(Locale.ENGLISH, "%s %d", activity.getString(R.string.kb_sum_select), SelectedMediaStore.images.size()));
        if (currentMenu == 0) {
            photoBucketId = item.getCode();
            if (photoAdapter != null) photoAdapter.setItems(item.getItems());
        } else if (currentMenu == 1) {
            videoBucketId = item.getCode();
            if (videoAdapter != null) videoAdapter.setItems(item.getAttachments());
        }
    }

    /**
     * Compares the display and real sizes. Example: display 2148x1080 against real 2280x1080 gives
     * (132, 1080); display 1080x2148 against real 1080x2280 gives (1080, 132); equal sizes give
     * (0, 0). The width is checked first.
     */
    private Point getKeyboardOffset(Context context) {
        Point dps = getDisplaySize(context);
        Point rel = getRealScreenSize(context);
        if (dps.x < rel.x) {
            return new Point(rel.x - dps.x, dps.y);
        } else if (dps.y < rel.y) {
            return new Point(dps.x, rel.y - dps.y);
        }
        return new Point();
    }

    /**
     * Recordings go to a "records" directory in the app's data directory, named
     * record_<milliseconds>.mp3. recordFilePath is set here as well, so the path that is sent
     * matches the file just created. A failed mkdirs is not checked.
     */
    private String createRecordPath(Context context) {
        File baseDir = new File(context.getApplicationInfo().dataDir, "records");
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        String fileName = String.format(Locale.ENGLISH, "record_%d.mp3", System.currentTimeMillis());
        File file = new File(baseDir, fileName);
        recordFilePath = file.getAbsolutePath();
        return file.getAbsolutePath();
    }

    /**
     * Tabs come from ChatUtils.getEmoticonTabs with the always flag. Each tab's icon is loaded
     * from a drawable resource or from an asset stream. A failure on one tab is printed, leaves
     * that tab without an icon, and the loop goes on.
     */
    private void showEmojiMenu(String key, boolean always) {
        this.sheetBehavior.setPeekHeight(0);
        this.sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        final List<LinkItem> emojiTabs = ChatUtils.getEmoticonTabs(activity, always);
        ViewGroup.LayoutParams params = createFullLayoutParams();
        View menuView = inflater.inflate(R.layout.kb_popup_menu_emoj, null);
        menuView.setFocusableInTouchMode(true);
        TabLayout tabLayout = menuView.findViewById(R.id.tabs);
        ViewPager viewPager = menuView.findViewById(R.id.pager);
        EmoticonPagerAdapter pagerAdapter = new EmoticonPagerAdapter(activity, emojiTabs, menuCallback);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        int defaultIndex = 0;
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            try {
                Drawable drawable;
                if (emojiTabs.get(i).isResourceIcon()) {
                    drawable = activity.getResources().getDrawable(emojiTabs.get(i).getIconResId());
                } else {
                    AssetManager assetManager = activity.getAssets();
                    InputStream inputStream = assetManager.open(emojiTabs.get(i).getAssetPath());
                    drawable = Drawable.createFromStream(inputStream, null);
                }
                tabLayout.getTabAt(i).setIcon(drawable);
                // The default tab is the one whose label equals key. If several match, the last
                // one wins; with no match the first tab is used.
                if (emojiTabs.get(i).getLabel().equals(key)) {
                    defaultIndex = i;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The start page is set before the listeners are attached, so opening the menu does not
        // report a tab selection.
        viewPager.setCurrentItem(defaultIndex);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (menuCallback != null) {
                    menuCallback.onEmojiTabSelected(emojiTabs.get(tab.getPosition()));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (menuCallback != null) {
                    menuCallback.onEmojiTabSelected(emojiTabs.get(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        keyboardPanel.removeAllViews();
        keyboardPanel.addView(menuView, params);
    }

    /**
     * Estimates the keyboard as the anchor's measured height minus the visible frame height. The
     * estimate counts as a keyboard only when it is at least 100dp. Example: with density 2.75 the
     * threshold is 275 px. An anchor of 2148 px and a visible frame from 63 to 1300 give 911,
     * which counts as shown. With a status offset of -63 and a navigation height of 132, the
     * stored height is 911 - 63 - 132 = 716.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            final int defaultKeyboardHeightDP = 100;
            // Only the Rect's bottom field is used, as a holder for the threshold in pixels.
            final Rect estimatedKeyboardHeight = new Rect();
            estimatedKeyboardHeight.bottom = (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultKeyboardHeightDP, anchorView.getResources().getDisplayMetrics());
            Rect r = visibleFrame;
            anchorView.getWindowVisibleDisplayFrame(r);

            int heightDiff = anchorView.getMeasuredHeight() - (r.bottom - r.top);
            int keyboardHeightCal = heightDiff + getStatusBarOffset() - getNavigationBarHeight();
            boolean isShowScreen = heightDiff >= estimatedKeyboardHeight.bottom;
            // Stores a new height only while the keyboard is judged shown and the value differs
            // from the previous pass.
            if (isShowScreen && keyboardHeight != keyboardHeightCal) {

                prefs.edit().putInt("kb_height", keyboardHeightCal).apply();
                Logger2.logDebug("kb_height", keyboardHeightCal + "");
                if (keyboardPanel.isShow()) {
                    // While the panel is shown, the window switches to adjust-pan mode and the
                    // panel is resized to the stored height.
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    Logger2.logDebug("kb_height - set to View", getKeyboardHeight() + "");
                    keyboardPanel.updateHeight(getKeyboardHeight(), true);
                }
            }
            // These run on every pass, whether or not anything was stored above.
            keyboardHeight = keyboardHeightCal;
            keyboardVisible = isShowScreen;
            // The host is notified on every layout pass: onSheetCollapsed while no keyboard is
            // detected, and onSelectionCountChanged with the height in pixels while one is.
            if (!keyboardVisible) {
                if (menuCallback != null) menuCallback.onSheetCollapsed();
            } else {
                if (menuCallback != null) menuCallback.onSelectionCountChanged(keyboardHeight);
            }
        }
    };

    /**
     * Implemented in showVideoMenu and given to VideoAdapter. The check callback updates the count
     * and the enabled state of done and add, and the done callback forwards to both listeners'
     * camera-video action.
     */
    public interface VideoPickerListener {
        void onVideoChecked(boolean added, MediaItem photo);

        void onVideoDone();
    }

    /**
     * Implemented in showPhotoMenu and given to PhotoAdapter; its callbacks work the same way as
     * the video ones, but forward to the camera action.
     */
    public interface PhotoPickerListener {
        void onPhotoChecked(boolean added, PlaceSuggestion photo);

        void onPhotoDone();
    }

    /**
     * Receives the first visible adapter position on each scroll of either media grid.
     */
    public interface ScrollPositionListener {
        void onFirstVisibleChanged(int firstVisible);
    }

    /**
     * Carries events from the menus to the host. The same instance is also handed to the photo,
     * video and emoji-pager adapters.
     */
    public interface ChatMenuCallback {
        void onPopupReset();

        /**
         * Called on each layout pass while no keyboard is detected.
         */
        void onSheetCollapsed();

        void onKeyboardRequested();

        /**
         * Receives the absolute path of the finished voice recording.
         */
        void onCategorySelected(String recordFile);

        void onAttachFileRequested();

        void onCloudRequested();

        void onNoteRequested();

        void onLocationRequested();

        void onEmojiPicked(Emoji emoji);

        void onEmojiLongClicked(Emoji emoji);

        void onEmojiTabSelected(LinkItem item);

        void onStickerPicked(EmoticonItem emoticonItem);

        void onStickerSelected(EmoticonItem emoticonItem);

        /**
         * Receives SelectedMediaStore.imagePaths, the shared list itself, which this class clears
         * and refills.
         */
        void onPhotosSelected(ArrayList<String> paths);

        void onVideosSelected(ArrayList<String> paths);

        /**
         * Called when the exit control is pressed while no album list is open.
         */
        void onPickerClosed();

        void onPreviewCleared();

        void onPhotoItemChecked(boolean isSelect, PlaceSuggestion mediaItem);

        void onVideoItemChecked(boolean isSelect, MediaItem mediaItem);

        EmojRecentList getRecentEmojis(Context context);

        /**
         * true when the hands-free recording overlay appears, false when closeRecordMenu dismisses
         * it.
         */
        void onVisibilityChanged(boolean visible);

        /**
         * Receives the keyboard height in pixels computed by the layout listener.
         */
        void onSelectionCountChanged(int keyboardHeight);
    }
}
