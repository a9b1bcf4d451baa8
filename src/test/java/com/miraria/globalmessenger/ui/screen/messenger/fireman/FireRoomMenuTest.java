/*
 * Drives the fire room's options menu through Robolectric as alice and checks where each item
 * leads. The map and map-explore screens load room-keyed addresses, and those addresses answer
 * over https. The SOP browser lists the folders, files and links that FireSteps.routes() was
 * given, opens a file in a viewer and finds it by search. Car status and the survey open addresses
 * built from the room and the fire code. Every test starts from fireRoom(), and menu() clicks an
 * item and takes the activity it started; the remaining helpers search the view tree for a
 * WebView, a RecyclerView row or the last view with an id.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman;

import static com.miraria.globalmessenger.ui.screen.messenger.fireman.FireSteps.ROOM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.ui.component.EditTextClearView;
import com.miraria.globalmessenger.ui.screen.messenger.ChatActivity;
import com.miraria.globalmessenger.ui.screen.messenger.ChatFilesTest;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.carstatus.CarStatusWebViewActivity;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.sop.SOPCategory119Activity;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.survey.SurveyWebViewActivity;
import com.miraria.globalmessenger.ui.screen.messenger.map.FireMapActivity;
import com.miraria.globalmessenger.ui.screen.messenger.map.FireMapExploreActivity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** fire119: the fire room's menu: map and map explore, SOP, car status and surveys. */
@RunWith(RobolectricTestRunner.class)
public class FireRoomMenuTest {

    /**
     * Runs after each test, passed or failed, so the next test's login begins from AppDriver's
     * reset.
     */
    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    /**
     * Logs alice in to home through FireSteps and opens the fire room; each test here starts from
     * this ChatActivity.
     */
    private static ChatActivity fireRoom() {
        return FireSteps.openRoom(FireSteps.home(AppDriver.ALICE));
    }

    /**
     * Clicks the options item on the shadow of from, then takes the activity that click started,
     * typed as cls; chaining works, as with menu(map, R.id.menu_fire_map_explore, ...) from the
     * map screen.
     */
    private static <T extends Activity> T menu(Activity from, int item, Class<T> cls) {
        shadowOf(from).clickMenuItem(item);
        return AppDriver.next(from, cls);
    }

    /**
     * Depth-first in child order: returns the first WebView at or below v, or null when the
     * subtree holds none.
     */
    static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /**
     * Searches the whole window from the decor view, fails if there is no web view, then idles up
     * to 5000 ms for the shadow to record a loaded URL.
     */
    private static String loaded(Activity a) {
        WebView w = webView(a.getWindow().getDecorView());
        assertNotNull("a web view on " + a, w);
        AppDriver.idleUntil(() -> shadowOf(w).getLastLoadedUrl() != null, 5000);
        return shadowOf(w).getLastLoadedUrl();
    }

    /** What the stand-in serves at the address (the web view itself loads nothing here). */
    private static String page(String url) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url.replace("http://", "https://")).openConnection();
        return c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Clicks the list row showing the text. */
    private static void clickRow(Activity a, String text) {
        // The list fills after its data arrives, so this waits up to 20 s for the row. The row is
        // then looked up again because the lambda's result is not kept. The 500 ms idle lets
        // whatever the click starts run before the caller goes on.
        assertTrue(AppDriver.idleUntil(() -> row(a.getWindow().getDecorView(), text) != null, 20000));
        row(a.getWindow().getDecorView(), text).performClick();
        AppDriver.idle(500);
    }

    private static View row(View v, String text) {
        // An invisible subtree is skipped whole, so rows of a view hidden behind the current one
        // are not matched; a plain view has no rows.
        if (v.getVisibility() != View.VISIBLE || !(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // A child counts as a row only when its parent is a RecyclerView. Matching the
            // bracketed form "[Fire]" keeps a row named "Building fire.txt" from matching "Fire".
            if (g instanceof androidx.recyclerview.widget.RecyclerView && FireSteps.textsOf(c).contains("[" + text + "]")) return c;
            View r = row(c, text);
            if (r != null) return r;
        }
        return null;
    }

    /** Whether the row showing the text shows a photo that Glide loaded in its image view. */
    private static boolean thumbnail(Activity a, String text, int id) {
        View r = row(a.getWindow().getDecorView(), text);
        // True only when the row exists and its image view holds a BitmapDrawable; a placeholder
        // of any other drawable type reads as not loaded yet.
        return r != null && ((ImageView) r.findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void mapAndExploreShowTheRoomsPages() throws Exception {
        // The room screen's map item opens the map, whose URL must carry this room's key.
        FireMapActivity map = menu(fireRoom(), R.id.menu_fire_room_map, FireMapActivity.class);
        String url = loaded(map);
        assertTrue(url, url.contains("/ngw/fireman/view/map?room_key=" + ROOM));
        // The address the web view was given must also answer with status 200 when fetched
        // directly.
        assertTrue(page(url).startsWith("200 "));

        // Explore is a menu item of the map screen, not of the room.
        FireMapExploreActivity explore = menu(map, R.id.menu_fire_map_explore, FireMapExploreActivity.class);
        url = loaded(explore);
        assertTrue(url, url.startsWith("https://" + AppDriver.server().getDomain() + "/ngw/fireman/view/map_history?room_key=" + ROOM));
        assertTrue(page(url).contains("Fire map history"));
    }

    @Test
    public void sopCategoriesSubCategoriesFilesAndSearch() throws Exception {
        // addSop returns the new entry's key, which the next calls use as the parent. Entries
        // under "0" are the ones the first screen lists: Fire, Rescue and Hydrants.png.
        String fire = FireSteps.routes().addSop("0", "Fire", "folder", null);
        FireSteps.routes().addSop("0", "Rescue", "folder", null);
        FireSteps.routes().addSop("0", "Hydrants.png", "file", ChatFilesTest.png());
        FireSteps.routes().addSop(fire, "Building fire.txt", "file", "Cut the power, then ventilate.".getBytes("UTF-8"));
        FireSteps.routes().addSop(fire, "example.org/sop", "url", null);
        FireSteps.routes().addSop(fire, "Floor plan.png", "file", ChatFilesTest.png());
        SOPCategory119Activity sop = menu(fireRoom(), R.id.menu_fire_room_sop, SOPCategory119Activity.class);
        FireSteps.waitForText(sop, "Rescue");
        // Splitting on every "[Fire]" or "[Rescue]" yields one piece more than there are matches.
        // For example, "a[Fire]b[Rescue]c" gives 3 pieces, so 3 - 1 = 2. The limit -1 keeps
        // trailing empty pieces, so a match at the very end is still counted.
        assertEquals("the categories stored, once each", 2, FireSteps.texts(sop).split("\\[(Fire|Rescue)\\]", -1).length - 1);
        assertTrue("a category's photo shows", AppDriver.idleUntil(() -> thumbnail(sop, "Hydrants.png", R.id.imv_category), 20000));
        clickRow(sop, "Fire");
        FireSteps.waitForText(sop, "example.org/sop");
        // Inside Fire, the photo file's row must get a Glide bitmap in its own image view id.
        assertTrue("a photo file's preview shows", AppDriver.idleUntil(() -> thumbnail(sop, "Floor plan.png", R.id.imv_sop_sub_category), 20000));
        // the previews' addresses carry the login key: they go over https only
        assertTrue(FireSteps.routes().sopReviews.toString(), FireSteps.routes().sopReviews.stream().allMatch(r -> r.startsWith("https://")));
        // an address row shows no file size
        assertEquals(View.GONE, row(sop.getWindow().getDecorView(), "example.org/sop").findViewById(R.id.tv_size_sop_sup_cate).getVisibility());

        // a file downloads and opens in a viewer
        clickRow(sop, "Building fire.txt");
        // Waiting with peek leaves the intent in place; the next line then takes it.
        assertTrue(AppDriver.idleUntil(() -> shadowOf(sop).peekNextStartedActivity() != null, 20000));
        Intent view = shadowOf(sop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a content URI; reading it back must give the stored text unchanged.
        try (java.io.InputStream in = sop.getContentResolver().openInputStream(view.getData())) {
            assertEquals("Cut the power, then ventilate.", new String(in.readAllBytes(), "UTF-8"));
        }

        // search finds it by name
        sop.onBackPressed();
        // Lets the back press return to the category list before the search is used.
        AppDriver.idle(500);
        // menu_search is clicked once to bring up the edit_clear_view that is filled next, and
        // once more after the text is set.
        shadowOf(sop).clickMenuItem(R.id.menu_search);
        AppDriver.idle(300);
        ((EditTextClearView) sop.findViewById(R.id.edit_clear_view)).setSearchText("Building");
        shadowOf(sop).clickMenuItem(R.id.menu_search);
        FireSteps.waitForText(sop, "Building fire.txt");
    }

    /** An SOP folder that was empty gets an entry: a pull to refresh lists it and drops the empty text. */
    @Test
    public void emptySopFolderListsAnEntryAddedBeforeARefresh() {
        // A folder at the top level with nothing in it yet.
        String water = FireSteps.routes().addSop("0", "Water", "folder", null);
        SOPCategory119Activity sop = menu(fireRoom(), R.id.menu_fire_room_sop, SOPCategory119Activity.class);
        clickRow(sop, "Water");
        // The newest sub-list's empty-text view is captured once; the same object is checked again
        // after the refresh, so the refresh must reuse it.
        View empty = last(sop.getWindow().getDecorView(), R.id.sop_file_nofile, null);
        assertTrue("the empty folder shows its empty text", AppDriver.idleUntil(() -> empty.getVisibility() == View.VISIBLE, 20000));
        // The server now has the entry, but the open list still shows the folder as empty until it
        // reloads.
        FireSteps.routes().addSop(water, "example.org/hydrants", "url", null);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) last(sop.getWindow().getDecorView(), R.id.swipe_container, null);
        try {
            // The OnRefreshListener is read from the private mListener field and called directly,
            // which runs what a completed pull to refresh runs.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test here instead of surfacing as a checked
            // exception.
            throw new AssertionError(e);
        }
        FireSteps.waitForText(sop, "example.org/hydrants");
        // A listed entry must hide the empty text again.
        assertEquals(View.GONE, empty.getVisibility());
    }

    /** The last view of the tree with the id (the newest fragment's). */
    private static View last(View v, int id, View found) {
        // Pre-order walk that overwrites found on every match, so the result is the match visited
        // last in child order; the caller passes null to mean none found yet.
        if (v.getId() == id) found = v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found = last(((ViewGroup) v).getChildAt(i), id, found);
        }
        return found;
    }

    @Test
    public void carStatusAndSurveyOpenAddressesFromTheRoom() {
        ChatActivity chat = fireRoom();
        CarStatusWebViewActivity car = menu(chat, R.id.menu_fire_room_car_status, CarStatusWebViewActivity.class);
        String url = loaded(car);
        // The car status address must carry the room key and, after it, a login_key parameter.
        assertTrue(url, url.startsWith("https://" + AppDriver.server().getDomain() + "/ngw/fireman/patient/view_car_status/?room_key=" + ROOM + "&login_key="));
        // A value must follow login_key=, so an empty key fails.
        assertTrue(url, !url.endsWith("login_key="));

        // The survey item is clicked on the same room screen the car status was opened from.
        SurveyWebViewActivity survey = menu(chat, R.id.menu_fire_room_survey_2, SurveyWebViewActivity.class);
        // Compared whole, so any change in a parameter, its order or the number formatting fails.
        assertEquals("https://forms.example/mobile/tpm.asp?str1=" + FireSteps.FIRE_CODE + "&str2=37.5665&str3=126.9780", loaded(survey));
    }
}
