/*
 * Hosts the patient information screens for one room and swaps fragments in frame_patient_content
 * in response to their listener callbacks. start passes the room key and an open mode; on first
 * creation mode 0 shows the create fragment and any other value shows the user setting fragment.
 * The settings screen, report list and patient detail go onto the back stack, while saving
 * settings replaces the content with the create fragment. Gallery picking and camera capture go
 * out through AppUtil with request codes 1 and 2. onActivityResult turns their results into file
 * paths for the create fragment, which it finds by tag.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.patient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.util.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.messenger.ConnectionAwareActivity;

public class TransferPatientInformationActivity extends ConnectionAwareActivity implements PatientInformationCreateFragment.PatientCreateListener,
        PatientUserSettingFragment.OnUserSettingSavedListener, PatientReportFragment.PatientSelectListener,
        PatientDetailFragment.OnPhotoSelectedListener {

    /**
     * Read from the intent in onCreate and passed to the detail fragment with the chosen patient.
     */
    private String roomId;

    /**
     * modeOpen 0 opens the create screen first; any other value opens the user setting screen.
     */
    public static void start(Activity activity, String roomId, int modeOpen) {
        Intent intent = new Intent(activity, TransferPatientInformationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_ROOM_KEY", roomId);
        bundle.putInt("EXTRA_MODE_OPEN", modeOpen);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    public void onPatientSelected(String patientId) {
        // The detail is added over the report list instead of replacing it, so the list keeps its
        // loaded pages, and back returns to it.
        PatientDetailFragment detailFragment = PatientDetailFragment.newInstance(patientId, roomId);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_patient_content, detailFragment, "TAG_PATIENT_DETAIL_FRAGMENT")
                .addToBackStack("TAG_PATIENT_DETAIL_FRAGMENT").commit();
    }

    @Override
    public void onUserSettingSaved(String roomId) {
        // Replaced without a back stack entry, so back from the create screen does not return to
        // the settings.
        PatientInformationCreateFragment createFm = PatientInformationCreateFragment.newInstance(roomId);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_patient_content, createFm, "TAG_PATIENT_CREATE_FRAGMENT").commit();
    }

    @Override
    public void onSettingsSelected(String roomId) {
        PatientUserSettingFragment settingFragment = PatientUserSettingFragment.newInstance(roomId);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_patient_content, settingFragment, "TAG_PATIENT_SETTING_FRAGMENT")
                .addToBackStack("TAG_PATIENT_SETTING_FRAGMENT").commit();
    }

    @Override
    public void onAddPhotoRequested(int selectedCount) {
        // Request code 1 routes the result to the gallery branch of onActivityResult;
        // selectedCount is passed to the picker as given.
        AppUtil.pickMedia(this, 1, selectedCount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1: picked attachments, 2: camera capture
        if (requestCode == 1) {
            // A result with no intent, such as a cancelled pick, delivers nothing.
            if (data == null) {
                return;
            }

            Bundle bundle = data.getExtras();
            ArrayList<String> uris = bundle.getStringArrayList("files");
            ArrayList<String> paths = new ArrayList<>();
            // -1 is Activity.RESULT_OK; other result codes produce no paths.
            if ((resultCode == -1) && uris != null) {
                // If converting one URI throws, the loop stops; paths collected before it are kept
                // and still delivered below.
                try {
                    Uri[] copyUris = new Uri[uris.size()];
                    for (int i = 0; i < uris.size(); i++) {
                        String path = FileUtils.getPathFromUriString(this, uris.get(i));
                        copyUris[i] = Uri.fromFile(new File(path));
                        paths.add(path);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
            // Paths reach the create fragment only when at least one exists and that fragment is
            // present under its tag; otherwise they are dropped.
            if (paths.size() > 0) {
                PatientInformationCreateFragment fragment = (PatientInformationCreateFragment) getSupportFragmentManager()
                        .findFragmentByTag("TAG_PATIENT_CREATE_FRAGMENT");
                if (fragment != null) {
                    fragment.updatePhotos(paths);
                }
            }
        } else if (requestCode == 2) {
            // The capture target is the file URI saved by AppUtil when the camera was launched.
            Uri captureUri = AppUtil.getSavedFileUri(this);
            String path = FileUtils.getPathFromCapture(this, captureUri);

            // A cancelled capture deletes the file created for it; any other result delivers the
            // path unless it is empty.
            if (resultCode == Activity.RESULT_CANCELED) {
                FileUtils.deleteRecursively(path);
            } else {
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                ArrayList<String> paths = new ArrayList<>();
                paths.add(path);
                PatientInformationCreateFragment fragment = (PatientInformationCreateFragment) getSupportFragmentManager()
                        .findFragmentByTag("TAG_PATIENT_CREATE_FRAGMENT");
                if (fragment != null) {
                    fragment.updatePhotos(paths);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer_patient_information);
        final Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolBar.setBackgroundResource(R.color.fire_room_bg_color);
        toolBar.setNavigationIcon(HangulViewUtils.getThemedDrawable(this, R.attr.ht_ic_action_back));
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the create screen's keyboard before leaving so it does not stay open over
                // the next screen.
                PatientInformationCreateFragment createFragment = (PatientInformationCreateFragment) getSupportFragmentManager()
                        .findFragmentByTag("TAG_PATIENT_CREATE_FRAGMENT");
                if (createFragment != null) {
                    createFragment.hideKeyboard();
                }
                onBackPressed();
            }
        });

        new ArrayList<>();
        roomId = getIntent().getStringExtra("EXTRA_ROOM_KEY");
        int modeOpen = getIntent().getIntExtra("EXTRA_MODE_OPEN", 0);
        // Only on first creation; after recreation the fragment manager restores the fragments,
        // and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            if (modeOpen == 0) {
                PatientInformationCreateFragment createFragment = PatientInformationCreateFragment.newInstance(roomId);
                getSupportFragmentManager().beginTransaction().replace(R.id.
                        frame_patient_content, createFragment, "TAG_PATIENT_CREATE_FRAGMENT").commit();
            } else {
                PatientUserSettingFragment settingFragment = PatientUserSettingFragment.newInstance(roomId);
                getSupportFragmentManager().beginTransaction().replace(R.id.
                        frame_patient_content, settingFragment, "TAG_PATIENT_SETTING_FRAGMENT").commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCameraSelected(String roomKey) {
        // Request code 2 selects the camera branch of onActivityResult.
        AppUtil.captureImage(this, 2);
    }

    @Override
    public void onReportSelected(String roomKey) {
        PatientReportFragment reportFragment = PatientReportFragment.newInstance(roomKey);
        // Pushed on the back stack so back returns to the create screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_patient_content, reportFragment, "TAG_PATIENT_REPORT_FRAGMENT")
                .addToBackStack(null).commit();
    }

    @Override
    public void onPhotoListChanged(ArrayList<String> uris, int position) {

        // true asks the preview to add status bar padding to its layout.
        PhotoPreviewFragment previewFragment = PhotoPreviewFragment.newInstance(uris,
                position, true);
        // Uses its own container, frame_preview_photo, so the patient content underneath is not
        // replaced.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_preview_photo, previewFragment,
                "TAG_PATIENT_PREVIEW_FRAGMENT").addToBackStack(null).commit();
    }

    @Override
    public void onPhotoSelected(List<String> uris, int position) {
        // Photos picked from a patient's detail open in a separate activity instead of the
        // in-place preview fragment.
        PatientPreviewListPhotosActivity.start(this, uris, position);
    }

    @Override
    protected void onConnected() {

    }
}
