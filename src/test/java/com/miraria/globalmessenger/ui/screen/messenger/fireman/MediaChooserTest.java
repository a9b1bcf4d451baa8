/*
 * Registers DeviceMedia under MediaStore's authority, so the app's media queries and file opens
 * reach it, and then drives two flows. In the first, a fire room's patient form opens
 * MediaChooserActivity; three photos are tapped, the limit from the form's request is checked, and
 * the chosen URIs return by activity result into the form's photo list. In the second, photos and
 * then a video are picked in a chat with bob from the room's own grids and sent; the test waits
 * for bob to receive packets that name the files. DeviceMedia builds its rows on every query,
 * writing their bytes into the cache directory, and openFile returns a small file for any URI.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.miraria.globalmessenger.ui.screen.messenger.ChatActivityTest;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.patient.TransferPatientInformationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * media: choose photos from the device's media (the media store, here a provider of three image
 * rows under MediaStore's authority) in MediaChooserActivity, reached from a fire room's patient
 * form; the chooser keeps the limit the form gives and hands the chosen photos back. Photos and a
 * video chosen from the media store in a room's own photo and video pickers reach bob.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaChooserTest {

    /**
     * The device's media store: image rows 11, 12 and 13 (photo_11.png ...), newest first, and their
     * bytes; video row 21. As a real one, it answers only the columns asked for and rejects others.
     */
    public static class DeviceMedia extends ContentProvider {
        /**
         * The only columns known here; a null projection means all of them in this order.
         */
        private static final java.util.List<String> COLUMNS = java.util.Arrays.asList(MediaStore.MediaColumns._ID,
                "bucket_id", "bucket_display_name", "_data", "_display_name");

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as ready.
            return true;
        }

        /**
         * Writes data into the cache directory under name, replacing any earlier file, and returns
         * the absolute path that becomes the _data column. query cannot throw a checked exception,
         * so an IOException is rethrown unchecked.
         */
        private String file(String name, byte[] data) {
            java.io.File f = new java.io.File(getContext().getCacheDir(), name);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                out.write(data);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return f.getAbsolutePath();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every requested column is checked before any row is built, so one unknown name fails
            // the whole query.
            String[] columns = projection == null ? COLUMNS.toArray(new String[0]) : projection;
            for (String column : columns) {
                if (!COLUMNS.contains(column)) throw new IllegalArgumentException("Invalid column " + column);
            }
            MatrixCursor c = new MatrixCursor(columns);
            // The URI is matched by prefix, so the images table URI and any item URI under it,
            // such as .../media/13, get all three rows. A URI under neither table gets an empty
            // cursor with the requested columns.
            if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                // Counting down adds ids 13, 12, 11, giving newest first; position 0 in a picker
                // is therefore photo_13.png.
                for (long id = 13; id >= 11; id--) {
                    String name = "photo_" + id + ".png";
                    // Every query rewrites the files, so the paths in _data always exist.
                    add(c, columns, id, name, file(name, com.miraria.globalmessenger.ui.screen.messenger.ChatFilesTest.png()));
                }
            } else if (uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                // The videos table holds one row, id 21, named clip.mp4.
                add(c, columns, 21, "clip.mp4", file("clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}));
            }
            return c;
        }

        /**
         * Fills a map with every known column, then copies out only the requested ones in their
         * requested order. For example, the projection {"_display_name", "_id"} gives
         * {"photo_13.png", 13}. Every row shares bucket 1, "Camera", so the device shows a single
         * album.
         */
        private static void add(MatrixCursor c, String[] columns, long id, String name, String path) {
            java.util.Map<String, Object> row = new java.util.HashMap<>();
            row.put(MediaStore.MediaColumns._ID, id);
            row.put("bucket_id", 1);
            row.put("bucket_display_name", "Camera");
            row.put("_data", path);
            row.put("_display_name", name);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            c.addRow(values);
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Ignores mode and the table. For any URI it writes the same four bytes to media_<last
            // segment>.jpg, e.g. media_13.jpg for .../media/13, and opens that file read-only.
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
            // Reports image/jpeg for every URI, the video's included.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: nothing is stored, and insert gives null while delete and
            // update report 0 rows.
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
        // Uses ChatActivityTest's cleanup through a fresh instance, because its tearDown is an
        // instance method.
        new ChatActivityTest().tearDown();
    }

    @Test
    public void photosChosenFromTheMediaStoreComeBackToTheForm() {
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        ChatActivity chat = FireSteps.openRoom(FireSteps.home(AppDriver.ALICE));
        // Clicks position 1 of the invited-user list without a view, which leads to the patient
        // form taken next.
        chat.<android.widget.ListView>findViewById(R.id.list_view_user_invited).performItemClick(null, 1, 1);
        // The condition never holds, so this always idles the full 1500 ms.
        AppDriver.idleUntil(() -> false, 1500);
        TransferPatientInformationActivity patients = AppDriver.next(chat, TransferPatientInformationActivity.class);
        ((EditText) patients.findViewById(R.id.edt_fire_station)).setText("Station 3");
        ((EditText) patients.findViewById(R.id.edt_safety)).setText("Safety 9");
        patients.findViewById(R.id.btn_save_user_setting_patient).performClick();
        // The form's save is done once bt_ok exists in the view tree.
        assertTrue(AppDriver.idleUntil(() -> patients.findViewById(R.id.bt_ok) != null, 20000));

        patients.findViewById(R.id.imv_add_photo_patient).performClick();
        // Peeked, not taken: the same request is taken again below to deliver the result, and its
        // extras give the limit.
        android.content.Intent request = shadowOf(patients).peekNextStartedActivityForResult().intent;
        MediaChooserActivity chooser = AppDriver.next(patients, MediaChooserActivity.class);
        // The chooser's grid is the first child of the content frame.
        GridView grid = (GridView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // One cell per image row of DeviceMedia.
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            grid.performItemClick(null, i, i);
        }
        AppDriver.idle(200);
        // With no limit extra the default is 0, so the checks expect min(3, 0) = 0 selections. A
        // limit of 2 expects 2, and any limit of 3 or more expects 3.
        int limit = request.getIntExtra(MediaChooserActivity.BUNDLE_MAX_LIMIT_NUMBER, 0);
        assertEquals(Math.min(3, limit), chooser.getSelectedItems().size());
        // Position 0 was tapped first and the rows come newest first, so the first selected URI
        // ends in 13.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "13"), chooser.getSelectedItems().get(0));
        // Confirms with the chooser's OK bar item; performClick is true when a listener handled
        // it.
        assertTrue(ChatActivityTest.barItem(chooser, chooser.getString(android.R.string.ok)).performClick());

        // Robolectric does not deliver the result by itself. Handing the chooser's code and intent
        // to patients against its own request runs the form's onActivityResult.
        shadowOf(patients).receiveResult(shadowOf(patients).getNextStartedActivityForResult().intent,
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppDriver.idle(300);
        RecyclerView photos = patients.findViewById(R.id.recycle_view_photo_patient);
        // The form's photo list must hold exactly the number of photos the chooser kept.
        assertEquals(Math.min(3, limit), photos.getAdapter().getItemCount());
    }

    /** The grid laid out as on a screen; its cell at position, clicked. */
    private static void tap(RecyclerView grid, int position) {
        // An unmeasured RecyclerView binds no holders, so findViewHolderForAdapterPosition would
        // return null. Measuring and laying it out at 1000 by 2000 px binds its cells first.
        grid.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 2000);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void photosAndAVideoChosenFromTheMediaStoreInARoomReachBob() throws Exception {
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        // Try-with-resources closes bob when the test ends, even when an assertion fails.
        try (ChatActivityTest.Bob bob = new ChatActivityTest.Bob()) {
            ChatActivity chat = ChatActivityTest.openRoom(bob);
            AppDriver.click(chat, R.id.kb_icPhotomenu);
            RecyclerView photos = chat.findViewById(R.id.grid_view_photo);
            // the first cell is the camera tile, then the device's three photos
            assertTrue("the room's photo picker loads", AppDriver.idleUntil(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 4, 20000));
            // the folder name opens the device's albums (all photos, then Camera); a second tap closes them
            AppDriver.click(chat, R.id.vg_bucketName);
            // Two albums: all photos, then the one Camera bucket that every DeviceMedia row
            // shares.
            assertTrue("the album list opens", AppDriver.idleUntil(() -> {
                RecyclerView albums = chat.findViewById(R.id.listViewFromMediaChooser);
                return albums != null && albums.isShown() && albums.getAdapter() != null && albums.getAdapter().getItemCount() == 2;
            }, 20000));
            AppDriver.click(chat, R.id.vg_bucketName);
            // The second tap removes the album list from the view tree, not only hides it.
            assertTrue("the album list closes", AppDriver.idleUntil(() -> chat.findViewById(R.id.listViewFromMediaChooser) == null, 20000));
            // Position 0 is the camera tile, so positions 1 and 2 are photo_13.png and
            // photo_12.png.
            tap(photos, 1);
            tap(photos, 2);
            AppDriver.click(chat, R.id.ic_send_file); // the chat bar turned into the selection bar
            // bob must receive a packet naming each picked file.
            assertNotNull("photo_13.png", bob.await("NAME=\"photo_13.png\""));
            assertNotNull("photo_12.png", bob.await("NAME=\"photo_12.png\""));

            AppDriver.click(chat, R.id.kb_icVideomenu);
            // The video picker is a separate grid, opened from its own keyboard icon.
            RecyclerView videos = chat.findViewById(R.id.grid_view_video);
            // the first cell is the camera tile, then the device's video
            assertTrue(AppDriver.idleUntil(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() == 2, 20000));
            // Position 1, after the camera tile, is clip.mp4, the videos table's only row.
            tap(videos, 1);
            AppDriver.click(chat, R.id.ic_send_file);
            assertNotNull("the video is sent", bob.await("NAME=\"clip.mp4\""));
        }
    }
}
