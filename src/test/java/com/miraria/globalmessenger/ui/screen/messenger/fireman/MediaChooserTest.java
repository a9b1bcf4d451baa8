package com.miraria.globalmessenger.ui.screen.messenger.fireman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.garteno.android.mediachoice.activity.MediaChooserActivity;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.ui.screen.messenger.ChatActivity;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.patient.TransferPatientInformationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * media: choose photos from the device's media (the media store, here a provider of three image
 * rows under MediaStore's authority) in MediaChooserActivity, reached from a fire room's patient
 * form; the chooser keeps the limit the form gives and hands the chosen photos back. A video
 * chosen from the media store in a room's video picker is sent to the room.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaChooserTest {

    /** The device's media store: image rows 11, 12 and 13, newest first, and their bytes; video row 21. */
    public static class DeviceMedia extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, "bucket_id", "bucket_display_name", "_data"});
            if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                for (long id = 13; id >= 11; id--) c.addRow(new Object[]{id, 1, "Camera", null});
            } else if (uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                java.io.File clip = new java.io.File(getContext().getCacheDir(), "clip.mp4");
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(clip)) {
                    out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                c.addRow(new Object[]{21, 1, "Camera", clip.getAbsolutePath()});
            }
            return c;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            java.io.File f = new java.io.File(getContext().getCacheDir(), "media_" + uri.getLastPathSegment() + ".jpg");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            } catch (java.io.IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
            }
            return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void photosChosenFromTheMediaStoreComeBackToTheForm() {
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        ChatActivity chat = FireSteps.openRoom(FireSteps.home(AppDriver.ALICE));
        chat.<android.widget.ListView>findViewById(R.id.list_view_user_invited).performItemClick(null, 1, 1);
        AppDriver.idleUntil(() -> false, 1500);
        TransferPatientInformationActivity patients = AppDriver.next(chat, TransferPatientInformationActivity.class);
        ((EditText) patients.findViewById(R.id.edt_fire_station)).setText("Station 3");
        ((EditText) patients.findViewById(R.id.edt_safety)).setText("Safety 9");
        patients.findViewById(R.id.btn_save_user_setting_patient).performClick();
        assertTrue(AppDriver.idleUntil(() -> patients.findViewById(R.id.bt_ok) != null, 20000));

        patients.findViewById(R.id.imv_add_photo_patient).performClick();
        android.content.Intent request = shadowOf(patients).peekNextStartedActivityForResult().intent;
        MediaChooserActivity chooser = AppDriver.next(patients, MediaChooserActivity.class);
        GridView grid = (GridView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            grid.performItemClick(null, i, i);
        }
        AppDriver.idle(200);
        int limit = request.getIntExtra(MediaChooserActivity.BUNDLE_MAX_LIMIT_NUMBER, 0);
        assertEquals(Math.min(3, limit), chooser.getSelectedItems().size());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "13"), chooser.getSelectedItems().get(0));
        assertTrue(shadowOf(chooser).clickMenuItem(android.view.Menu.FIRST));

        shadowOf(patients).receiveResult(shadowOf(patients).getNextStartedActivityForResult().intent,
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppDriver.idle(300);
        RecyclerView photos = patients.findViewById(R.id.recycle_view_photo_patient);
        assertEquals(Math.min(3, limit), photos.getAdapter().getItemCount());
    }

    @Test
    public void aVideoChosenFromTheMediaStoreInARoomIsSent() {
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        ChatActivity chat = FireSteps.openRoom(FireSteps.home(AppDriver.ALICE));
        AppDriver.click(chat, R.id.kb_icVideomenu);
        RecyclerView grid = chat.findViewById(R.id.grid_view_video);
        // the first cell is the camera tile, then the device's video
        assertTrue(AppDriver.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2, 5000));
        grid.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 2000);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppDriver.click(chat, R.id.ic_send_file); // the chat bar turned into the selection bar
        assertTrue("the video is sent", AppDriver.idleUntil(() -> {
            for (String p : AppDriver.server().getReceived()) if (p.contains("NAME=\"clip.mp4\"")) return true;
            return false;
        }, 20000));
    }
}
