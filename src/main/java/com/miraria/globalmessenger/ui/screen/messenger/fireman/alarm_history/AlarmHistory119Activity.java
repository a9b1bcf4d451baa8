/*
 * Hosts the fire alarm history screens in one frame: the alarm list, or a single alarm detail when
 * the activity is started with a sequence. The list reports a chosen alarm through
 * AlarmSelectListener, and the activity pushes a detail fragment onto the back stack. The detail
 * reports a tapped phone number through CallNumberListener, and the activity confirms it in a
 * dialog before dialing. Back pops a pushed detail first and only then leaves the activity.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.alarm_history;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.messenger.ConnectionAwareActivity;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.android_permission.PermissionDialogFragment;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.util.AppUtil;

public class AlarmHistory119Activity extends ConnectionAwareActivity implements AlarmDetailFragment.CallNumberListener,
        AlarmHistoryListFragment.AlarmSelectListener {
    private AlertDialog callDialog;
    private FragmentManager fragmentManager;
    private AlarmDetailFragment detailFragment;

    /**
     * Page key 0 makes onCreate add the list fragment.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AlarmHistory119Activity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_EXTRA_PAGE_KEY", 0);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Page key 1 tells onCreate to add the detail fragment for dsrSeq; start() passes 0, which
     * adds the alarm list.
     */
    public static void startWithDsrSeq(Context context, String dsrSeq) {
        Intent intent = new Intent(context, AlarmHistory119Activity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_EXTRA_PAGE_KEY", 1);
        bundle.putString("BUNDLE_EXTRA_DSR_SEQ_KEY", dsrSeq);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
    @Override
    protected void onConnected() {

    }

    @Override
    public void onCallNumberClick(final String number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(number);
        builder.setPositiveButton(R.string.common_call, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callNumber(number);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        callDialog = builder.create();
        callDialog.show();
    }

    /** An alarm of the list opens its detail above it; back returns to the list. */
    @Override
    public void onAlarmSelected(String dsrSeq, String carId) {
        detailFragment = AlarmDetailFragment.newInstanceWithDsrSeq(dsrSeq);
        getSupportFragmentManager().beginTransaction().add(R.id.frame_push_alarm,
                detailFragment, "FRAGMENT_ALARM_HISTORY_DETAIL_TAG").addToBackStack(null).commit();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onBackPressed() {
        // A pushed detail is popped first, and with an empty back stack the default handling
        // finishes the activity. A detail opened by startWithDsrSeq is not on the back stack, so
        // back closes the activity directly.
        fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            fragmentManager.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_alarm119);
        fragmentManager = getSupportFragmentManager();
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setBackgroundResource(R.color.fire_room_bg_color);
        // The toolbar's back arrow behaves like the back key.
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // On recreation the fragment manager restores the fragments itself, so adding them again
        // here would put a second copy in the frame.
        if (savedInstanceState == null) {
            // If the extra is missing it defaults to 0, so the list is shown.
            if (getIntent().getIntExtra("BUNDLE_EXTRA_PAGE_KEY", 0) == 1) {
                // This detail is added without addToBackStack, so it is the root of the screen.
                detailFragment = AlarmDetailFragment.newInstanceWithDsrSeq(getIntent().getStringExtra("BUNDLE_EXTRA_DSR_SEQ_KEY"));
                getSupportFragmentManager().beginTransaction().add(R.id.frame_push_alarm,
                        detailFragment, "FRAGMENT_ALARM_HISTORY_DETAIL_TAG").commit();
            } else {
                getSupportFragmentManager().beginTransaction().add(R.id.frame_push_alarm,
                        new AlarmHistoryListFragment(), "FRAGMENT_ALARM_HISTORY_LIST_TAG").commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Dials at once when CALL_PHONE is granted. Otherwise it only shows the permission dialog,
     * passing 4 and the permission, and does not dial during this call.
     */
    public void callNumber(String number) {
        if (PermissionUtils.isPermissionGranted(this, Manifest.permission.CALL_PHONE)) {
            AppUtil.dial(this, number, getString(R.string.intent_phone_call_error));
        } else {
            PermissionDialogFragment.newInstance(
                    PermissionUtils.getCallPhonePermissionMessage(this),
                    4, new String[]{Manifest.permission.CALL_PHONE}).showDialog(getSupportFragmentManager());
        }
    }
}
