/*
 * Drives the patient-information flow of a fire room under Robolectric. Each test opens a room
 * through FireSteps, reaches TransferPatientInformationActivity from the room's drawer list, and
 * checks both the screens and the records that FireSteps.routes() holds. The first test saves a
 * setting, attaches two files through a chooser result, then checks the stored row, the report
 * list and the detail. The second seeds a record as alice and checks it from bob's side, including
 * a refresh and the photo preview. The third checks the message shown once the session has ended.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman;

import static com.miraria.globalmessenger.ui.screen.messenger.fireman.FireSteps.ROOM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.garteno.android.mediachoice.activity.MediaChooserActivity;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.ui.screen.messenger.ChatActivity;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.patient.PatientPreviewListPhotosActivity;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.patient.TransferPatientInformationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** fire119: patient information of a fire room: setting, create with photos, report list, detail. */
@RunWith(RobolectricTestRunner.class)
public class PatientTest {

    /**
     * Runs after every test, whether it passed or failed, so whatever AppDriver set up for one
     * test is torn down before the next.
     */
    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    /** The room's drawer row "patient information" (menu id 10, second row of a fire room). */
    private static TransferPatientInformationActivity openPatients(ChatActivity chat) {
        ListView options = chat.findViewById(R.id.list_view_user_invited);
        // performItemClick takes position 1 and id 1, the second drawer row, and no row view is
        // passed.
        options.performItemClick(null, 1, 1);
        // The condition never holds, so this wait ends only at its 1500 limit, which gives the
        // click time to start the next screen.
        AppDriver.idleUntil(() -> false, 1500);
        // AppDriver.next is used to get the activity the chat started, typed as the patient
        // screen.
        return AppDriver.next(chat, TransferPatientInformationActivity.class);
    }

    private static String photo(Activity a, String name) throws Exception {
        File f = new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        return Uri.fromFile(f).toString();
    }

    @Test
    public void createWithPhotosThenReportAndDetail() throws Exception {
        // Alice opens the fire room from her home screen.
        ChatActivity chat = FireSteps.openRoom(FireSteps.home(AppDriver.ALICE));
        TransferPatientInformationActivity patients = openPatients(chat);

        // no setting yet: the setting screen comes first
        ((EditText) patients.findViewById(R.id.edt_fire_station)).setText("Station 3");
        ((EditText) patients.findViewById(R.id.edt_safety)).setText("Safety 9");
        // With no setting saved yet, the setting form must be filled and saved before the patient
        // form can appear.
        patients.findViewById(R.id.btn_save_user_setting_patient).performClick();
        // bt_ok belongs to the patient form, so polling for it until the 20000 limit waits for the
        // setting screen to be replaced.
        assertTrue(AppDriver.idleUntil(() -> patients.findViewById(R.id.bt_ok) != null, 20000));

        // two photos from the chooser, then the form
        patients.findViewById(R.id.imv_add_photo_patient).performClick();
        // The click starts the chooser for a result. Taking that request from the shadow both
        // checks its target and gives the intent that receiveResult must be matched against.
        Intent pick = shadowOf(patients).getNextStartedActivityForResult().intent;
        assertEquals(MediaChooserActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<String> files = new ArrayList<>();
        files.add(photo(patients, "a.jpg"));
        files.add(photo(patients, "b.jpg"));
        // Delivers RESULT_OK with two file URIs under "files", in place of the chooser, into the
        // activity's result handling.
        shadowOf(patients).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("files", files));
        ((EditText) patients.findViewById(R.id.edt_symptom)).setText("Burns on the arm");
        patients.findViewById(R.id.bt_ok).performClick();
        assertTrue(FireSteps.toastShown("Patient information saved"));

        // The saved record is read back from the routes the app talked to.
        List<Map<String, Object>> saved = FireSteps.routes().getPatients();
        assertEquals(1, saved.size());
        Map<String, Object> row = saved.get(0);
        // room_key and dsr_seq tie the record to the room and to the fire code, and the photo list
        // holds one entry per chosen file, so 2.
        assertEquals(ROOM, row.get("room_key"));
        assertEquals(FireSteps.FIRE_CODE, row.get("dsr_seq"));
        assertEquals("Station 3", row.get("fire_station"));
        assertEquals(2, ((List<?>) row.get("photo")).size());

        // the report list shows it, and its detail
        shadowOf(patients).clickMenuItem(R.id.menu_patient_report);
        FireSteps.waitForText(patients, "Burns on the arm");
        FireSteps.waitForText(patients, "1 ");
        RecyclerView list = patients.findViewById(R.id.recycle_view);
        // Tapping the first row opens that record's detail in the same activity, so the following
        // waits still look in patients.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        FireSteps.waitForText(patients, "Station 3");
        FireSteps.waitForText(patients, "North hospital");
    }

    /** A record alice saved in the fire room is handed over to bob, the room's other member: his list, detail and photo. */
    @Test
    public void recordReachesTheRoomsOtherMember() {
        // The record goes straight into the routes as alice's, so bob never creates it himself.
        Map<String, String> fields = new java.util.HashMap<>();
        fields.put("gender", "1");
        fields.put("age", "3");
        fields.put("triage", "2");
        fields.put("symptom", "Smoke inhalation");
        // The hospital is stored as the code S1, and the list is expected to show it as South
        // hospital. Likewise age "3" is expected to show as the range 20-39.
        fields.put("transferred_hospital", "S1");
        fields.put("fire_station", "Station 5");
        fields.put("safety", "Safety 2");
        // create_time is in seconds, so the milliseconds are divided by 1000.
        fields.put("create_time", String.valueOf(System.currentTimeMillis() / 1000));
        // A short byte array serves as the record's single photo.
        FireSteps.routes().addPatient(ROOM, AppDriver.ALICE_KEY, fields, new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});

        // Bob opens the same room and has to save his own setting first, as alice did.
        TransferPatientInformationActivity patients = openPatients(FireSteps.openRoom(FireSteps.home(AppDriver.BOB)));
        ((EditText) patients.findViewById(R.id.edt_fire_station)).setText("Station 1");
        ((EditText) patients.findViewById(R.id.edt_safety)).setText("Safety 1");
        patients.findViewById(R.id.btn_save_user_setting_patient).performClick();
        assertTrue(AppDriver.idleUntil(() -> patients.findViewById(R.id.bt_ok) != null, 20000));

        shadowOf(patients).clickMenuItem(R.id.menu_patient_report);
        FireSteps.waitForText(patients, "Smoke inhalation");
        FireSteps.waitForText(patients, "South hospital");
        RecyclerView list = patients.findViewById(R.id.recycle_view);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        FireSteps.waitForText(patients, "Station 5");
        FireSteps.waitForText(patients, "20-39");

        // the record had no address; a pull to refresh after it gets one shows it
        assertFalse(FireSteps.texts(patients).contains("12 Harbor Road"));
        // The address is put into the stored row itself rather than the record being added again,
        // so only a fresh fetch can show it.
        FireSteps.routes().getPatients().get(0).put("address", "12 Harbor Road");
        // lastSwipe picks the detail's swipe layout, because the list beneath the detail has one
        // with the same id.
        pullToRefresh(lastSwipe(patients.getWindow().getDecorView(), null));
        FireSteps.waitForText(patients, "12 Harbor Road");

        // Waits for the detail's photo grid to hold the single photo. The result is not asserted;
        // the clicks that follow fail if the grid never fills.
        AppDriver.idleUntil(() -> lastRecycler(patients).getAdapter() != null && lastRecycler(patients).getAdapter().getItemCount() == 1, 5000);
        RecyclerView grid = lastRecycler(patients);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        PatientPreviewListPhotosActivity preview = AppDriver.next(patients, PatientPreviewListPhotosActivity.class);
        List<String> shown = preview.getIntent().getStringArrayListExtra("BUNDLE_EXTRA_ATTACHMENTS");
        assertEquals(1, shown.size());
        // The attachment handed to the preview is a server path under /fireman/patient_new/photo/,
        // not a local file.
        assertTrue(shown.get(0).startsWith("/fireman/patient_new/photo/"));
    }

    /** The detail's swipe layout: the last one added (the detail sits above the list). */
    private static androidx.swiperefreshlayout.widget.SwipeRefreshLayout lastSwipe(android.view.View v, androidx.swiperefreshlayout.widget.SwipeRefreshLayout found) {
        // Walks the tree depth-first in child order and overwrites found at every match, so the
        // last matching view in that order wins. The result is null when nothing matches.
        if (v instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout && v.getId() == R.id.swipe_container) found = (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) found = lastSwipe(((android.view.ViewGroup) v).getChildAt(i), found);
        }
        return found;
    }

    /** What a pull on the swipe layout does: its refresh listener runs. */
    private static void pullToRefresh(androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe) {
        try {
            // SwipeRefreshLayout keeps its OnRefreshListener in the private field mListener.
            // Reading it lets the test run the refresh without a touch gesture.
            java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A field that is missing or can't be read becomes a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** The detail's photo grid: the last RecyclerView added (the detail sits above the list). */
    private static RecyclerView lastRecycler(Activity a) {
        // The one-slot array lets the recursive collect replace the current match.
        RecyclerView[] found = new RecyclerView[1];
        collect(a.getWindow().getDecorView(), found);
        return found[0];
    }

    private static void collect(android.view.View v, RecyclerView[] found) {
        // Each RecyclerView with the id recycle_view replaces the previous match, so after the
        // walk the slot holds the last one in child order, or null.
        if (v instanceof RecyclerView && v.getId() == R.id.recycle_view) found[0] = (RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), found);
        }
    }

    @Test
    public void endedSessionShowsTheServersMessage() {
        ChatActivity chat = FireSteps.openRoom(FireSteps.home(AppDriver.ALICE));
        // The login key the chat uses is expired at the routes, so the next request made from the
        // drawer row is refused.
        FireSteps.routes().expireSession(com.miraria.globalmessenger.util.SessionUtil.getLoginKey(chat));
        ListView options = chat.findViewById(R.id.list_view_user_invited);
        options.performItemClick(null, 1, 1);
        assertTrue(FireSteps.toastShown("Your session has expired. Please log in again."));
    }
}
