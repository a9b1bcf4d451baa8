package com.miraria.globalmessenger.ui.screen.groupware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.miraria.globalmessenger.testing.AppDriver.texts;
import static com.miraria.globalmessenger.testing.AppDriver.waitForText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.ui.screen.messenger.InviteContactActivity;
import com.garteno.android.clouddiskexplorer.CloudDiskFileExplorer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.GroupwareRoutes;

/** groupware: the whisper tab of home (list, detail, write, search). */
@RunWith(RobolectricTestRunner.class)
public class WhisperTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    private static GroupwareRoutes gw() {
        // Looked up from AppDriver.server() on each call, so it always refers to the server of the
        // test that is running.
        return GroupwareRoutes.of(AppDriver.server());
    }

    /** alice logs in and taps the whisper tab. */
    private static HomeActivity openWhispers() {
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        // Waits, idling the app for up to 20 s, until home has loaded the logged-in user, so the
        // tab tap comes after login has finished.
        assertTrue("home knows alice", AppDriver.idleUntil(() -> home.getCurrentUser() != null, 20000));
        AppDriver.click(home, R.id.tab_whisper);
        return home;
    }

    @Test
    public void listShowsTheUsersWhispers() {
        gw().addWhisper(AppDriver.BOB, "Coffee at three?", AppDriver.ALICE);
        // Addressed only to carol, so it must never reach alice's list. The last assertion checks
        // exactly that.
        gw().addWhisper(AppDriver.BOB, "Only for carol", AppDriver.CAROL);
        HomeActivity home = openWhispers();
        // texts renders each view's text in brackets, so a bracketed needle matches a whole text
        // and not a fragment of a longer one.
        waitForText(home, "[Coffee at three?]");
        waitForText(home, "[Bob Lee]");
        assertTrue(!texts(home.getWindow().getDecorView()).contains("Only for carol"));
    }

    private static ListView list(HomeActivity home) {
        // Looked up inside the tab's frame because refresh_list_view is an id that other screens,
        // such as the detail, also use.
        return home.findViewById(R.id.frame_whisper_main).findViewById(R.id.refresh_list_view);
    }

    /** Taps the first whisper of the list: its conversation opens. */
    private static WhisperDetailActivity openFirst(HomeActivity home, String text) {
        waitForText(home, "[" + text + "]");
        // Position 0 is the newest entry; the caller first waits for that whisper's text so the
        // row exists.
        list(home).performItemClick(null, 0, 0);
        return AppDriver.next(home, WhisperDetailActivity.class);
    }

    private static void menu(Activity a, int toolbarId, int itemId) {
        androidx.appcompat.widget.Toolbar bar = a.findViewById(toolbarId);
        // Runs the toolbar item's action by id, as a tap on it would, without needing the item's
        // view laid out. The 300 ms idle lets the started screen or panel appear.
        bar.getMenu().performIdentifierAction(itemId, 0);
        AppDriver.idle(300);
    }

    @Test
    public void detailShowsTheConversation() {
        gw().addWhisper(AppDriver.BOB, "Are you in today?", AppDriver.ALICE);
        // The later whisper is the one tapped in the list, yet the detail must show both of bob's
        // whispers. Its second recipient, carol, does not split the conversation.
        gw().addWhisper(AppDriver.BOB, "The printer is fixed", AppDriver.ALICE, AppDriver.CAROL);
        HomeActivity home = openWhispers();
        WhisperDetailActivity detail = openFirst(home, "The printer is fixed");
        waitForText(detail, "[Are you in today?]");
        androidx.recyclerview.widget.RecyclerView messages = detail.findViewById(R.id.refresh_list_view);
        assertEquals("both whispers of bob", 2, messages.getAdapter().getItemCount());
        String shown = texts(detail.getWindow().getDecorView());
        // (?s) lets . cross line breaks in the joined texts. The pattern needs a bracketed
        // four-digit year, two-digit month and day, then hours:minutes.
        assertTrue("a date and time: " + shown, shown.matches("(?s).*\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}\\].*"));
    }

    @Test
    public void whisperIsWrittenToTwoRecipients() throws Exception {
        HomeActivity home = openWhispers();
        AppDriver.idle(500);
        menu(home, R.id.search_whisper_tool_bar, R.id.menu_whisper_list_write);
        WhisperWriteActivity write = AppDriver.next(home, WhisperWriteActivity.class);
        pickRecipients(write, "Bob Lee", "Carol Park");
        // Send is tapped a second time while the first upload still runs: one whisper is sent
        send(write, "Team lunch on Friday", true);
        AppDriver.idle(2000);
        // whispersOf lists each whisper a user holds as "text -> recipient names". Exactly one
        // entry proves the second Send tap produced no duplicate.
        assertEquals(Arrays.asList("Team lunch on Friday -> Bob Lee,Carol Park"), gw().whispersOf(AppDriver.ALICE));
        // The recipient holds the very same single whisper as its sender.
        assertEquals(gw().whispersOf(AppDriver.ALICE), gw().whispersOf(AppDriver.CAROL));
    }

    /** Picks recipients of the Sales group from the write screen's contact picker. */
    private static void pickRecipients(WhisperWriteActivity write, String... names) {
        AppDriver.click(write, R.id.wp_write_add_contact);
        // Peeked, not taken, before AppDriver.next starts the picker. The request intent is needed
        // again to hand the picker's result back.
        Intent request = shadowOf(write).peekNextStartedActivityForResult().intent;
        InviteContactActivity invite = AppDriver.next(write, InviteContactActivity.class);
        ListView tree = invite.findViewById(R.id.list_view_org_room);
        // The organisation tree loads asynchronously, so the group row is waited for before
        // anything is clicked.
        assertTrue(AppDriver.idleUntil(() -> rows(tree, invite).contains("Sales"), 20000));
        clickRow(tree, rows(tree, invite).indexOf("Sales"));
        // Rows are read again before each click because expanding the group changes the adapter.
        // clickRow fails with "row -1" when a name is missing.
        for (String name : names) clickRow(tree, rows(tree, invite).indexOf(name));
        AppDriver.click(invite, R.id.bt_send);
        // Robolectric does not route a finished activity's result back by itself, so the picker's
        // result intent is given to the write screen here.
        shadowOf(write).receiveResult(request, Activity.RESULT_OK, shadowOf(invite).getResultIntent());
        AppDriver.controller(invite).pause().stop().destroy();
        // Ends the picker and brings the write screen back to the foreground, as returning from
        // the picker would on a device.
        AppDriver.controller(write).restart().resume();
        AppDriver.idle(300);
    }

    /** Chooses Send with the text typed in the editor; waits until the stand-in keeps alice's whisper. */
    private static void send(WhisperWriteActivity write, String text) throws Exception {
        send(write, text, false);
    }

    /** As send; with tapAgain, Send is tapped again at once, before the upload's answer comes. */
    private static void send(WhisperWriteActivity write, String text, boolean tapAgain) throws Exception {
        // Robolectric's web view loads no page and runs no script: the test reads the page the editor
        // asks for from the app's assets and tells the editor it has loaded, as a web engine would
        android.webkit.WebView editor = write.findViewById(R.id.html_editor);
        String url = shadowOf(editor).getLastLoadedUrl();
        String page = new String(write.getAssets().open(url.replace("file:///android_asset/", "")).readAllBytes(), "UTF-8");
        // The editor waits for this callback before it treats the page as ready; without it the
        // Send action would reach no page.
        shadowOf(editor).getWebViewClient().onPageFinished(editor, url);
        AppDriver.idle(300);
        menu(write, R.id.toolBar_write_whisper, R.id.menu_whisper_write_send);
        String script = shadowOf(editor).getLastEvaluatedJavascript();
        // Keeps only the called function's dotted name. For example "javascript:RE.f(1)" becomes
        // "RE.f".
        String function = script.replaceAll("^javascript:(RE\\.\\w+)\\(.*", "$1");
        assertTrue("the page defines " + script, page.contains(function + " = function"));
        // Together with the check above, this ties the simulated bridge call below to what the
        // page's script really does when the app asks for content.
        assertTrue("the page hands back what was typed", page.contains("NHAN.onGetContent("));
        // what the page's script does: hand the typed text to the bridge
        ((WhisperWriteActivity.JavascriptBridge) shadowOf(editor).getJavascriptInterface("NHAN")).onGetContent(text);
        if (tapAgain) {
            // Clears the shadow's last evaluated script to "", so the check below can tell whether
            // the second tap asked the page for content again.
            editor.evaluateJavascript("", null);
            androidx.appcompat.widget.Toolbar bar = write.findViewById(R.id.toolBar_write_whisper);
            bar.getMenu().performIdentifierAction(R.id.menu_whisper_write_send, 0);
            // the page hands the text back only when the editor asks for it again
            if (script.equals(shadowOf(editor).getLastEvaluatedJavascript())) {
                ((WhisperWriteActivity.JavascriptBridge) shadowOf(editor).getJavascriptInterface("NHAN")).onGetContent(text);
            }
        }
        // The latest toast goes into the failure message, so a refused send explains itself.
        assertTrue("the stand-in keeps it; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(),
                AppDriver.idleUntil(() -> !gw().whispersOf(AppDriver.ALICE).isEmpty(), 20000));
    }

    @Test
    public void searchFindsWhispersByText() {
        gw().addWhisper(AppDriver.BOB, "Budget draft attached", AppDriver.ALICE);
        gw().addWhisper(AppDriver.CAROL, "See you at the gym", AppDriver.ALICE);
        HomeActivity home = openWhispers();
        waitForText(home, "[See you at the gym]");
        View tab = home.findViewById(R.id.frame_whisper_main);
        // Opens the search mode that hides the bar and shows the text field.
        tab.findViewById(R.id.vg_search_bar).performClick();
        AppDriver.idle(300);
        ((EditText) ((ViewGroup) tab.findViewById(R.id.edit_clear_view)).getChildAt(0)).setText("gym");
        tab.findViewById(R.id.imv_search).performClick();
        View results = tab.findViewById(R.id.frame_whisper_search_content);
        assertTrue("found: " + texts(results), AppDriver.idleUntil(() -> texts(results).contains("[See you at the gym]"), 20000));
        // A whisper whose text does not contain the query must not be listed.
        assertTrue(!texts(results).contains("Budget draft"));

        ((EditText) ((ViewGroup) tab.findViewById(R.id.edit_clear_view)).getChildAt(0)).setText("holiday");
        tab.findViewById(R.id.imv_search).performClick();
        TextView message = results.findViewById(R.id.widget_message);
        // A query that matches nothing must show a non-empty message, not just an empty list.
        assertTrue("no match says so: " + texts(results), AppDriver.idleUntil(() -> message.isShown() && message.getText().length() > 0, 20000));

        // the filter panel is opened, then the toolbar's back leaves search mode with the results
        menu(home, R.id.search_whisper_tool_bar, R.id.menu_whisper_filter_search);
        androidx.appcompat.widget.Toolbar bar = home.findViewById(R.id.search_whisper_tool_bar);
        assertTrue("back shown", clickNavigation(bar));
        AppDriver.idle(300);
        assertTrue("search bar back", tab.findViewById(R.id.vg_search_bar).isShown());
        // Leaving search mode removes every view from the results frame, so stale results cannot
        // show on the next search.
        assertEquals("search results closed: " + texts(results), 0, ((ViewGroup) results).getChildCount());
    }

    /** Taps the toolbar's navigation button. */
    private static boolean clickNavigation(androidx.appcompat.widget.Toolbar bar) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            // The navigation button is the toolbar's ImageButton drawing the very navigation icon
            // object (reference equality). Without one the method returns false, which fails the
            // caller's assertion.
            if (v instanceof android.widget.ImageButton && ((android.widget.ImageButton) v).getDrawable() == bar.getNavigationIcon()) {
                return v.performClick();
            }
        }
        return false;
    }

    @Test
    public void whisperIsDeletedFromTheConversation() {
        gw().addWhisper(AppDriver.BOB, "Ignore this one", AppDriver.ALICE);
        HomeActivity home = openWhispers();
        WhisperDetailActivity detail = openFirst(home, "Ignore this one");
        waitForText(detail, "[Ignore this one]");
        androidx.recyclerview.widget.RecyclerView messages = detail.findViewById(R.id.refresh_list_view);
        // longClick walks the list's views depth-first, so the first long-clickable message row
        // takes the press.
        assertTrue("a message takes a long press", longClick(messages));
        AppDriver.idle(300);
        // The quick action menu is a dialog fragment found by its tag; its view ids come from the
        // dialog's own layout.
        androidx.fragment.app.DialogFragment menu = (androidx.fragment.app.DialogFragment)
                detail.getSupportFragmentManager().findFragmentByTag("WhisperQuickActionDialog");
        menu.getDialog().findViewById(R.id.tv_delete_message).performClick();
        assertTrue("deleted for alice", AppDriver.idleUntil(() -> gw().whispersOf(AppDriver.ALICE).isEmpty(), 20000));
        // Deleting removes the whisper only from alice's side; bob still holds his sent copy.
        assertEquals(Arrays.asList("Ignore this one -> Alice Kim"), gw().whispersOf(AppDriver.BOB));
        assertTrue(AppDriver.idleUntil(() -> messages.getAdapter().getItemCount() == 0, 5000));
    }

    @Test
    public void fileOfAWhisperIsSavedToTheCloudDisk() {
        gw().addWhisperWithFile(AppDriver.BOB, "Slides", "slides.txt", "slide one".getBytes(), AppDriver.ALICE);
        HomeActivity home = openWhispers();
        WhisperDetailActivity detail = openFirst(home, "Slides");
        androidx.recyclerview.widget.RecyclerView messages = detail.findViewById(R.id.refresh_list_view);
        // longClick needs the message cells to exist, so the test waits until the list has laid
        // out a child.
        assertTrue(AppDriver.idleUntil(() -> messages.getChildCount() > 0, 20000));
        assertTrue("the file takes a long press", longClick(messages));
        AppDriver.idle(300);
        androidx.fragment.app.DialogFragment menu = (androidx.fragment.app.DialogFragment)
                detail.getSupportFragmentManager().findFragmentByTag("WhisperQuickActionDialog");
        menu.getDialog().findViewById(R.id.tv_save_clouddisk).performClick();
        // Folder key "0" is the same key the next test passes as the parent of its Documents
        // folder.
        assertTrue("saved to the cloud disk", AppDriver.idleUntil(() -> gw().cloudNames("0").contains("slides.txt"), 20000));
    }

    @Test
    public void cloudDiskFilesAreAttachedToAWhisper() throws Exception {
        // addCloudEntry returns the key of the entry it made; that key is the parent under which
        // report.txt is added.
        String docs = gw().addCloudEntry("0", "Documents", null);
        gw().addCloudEntry(docs, "report.txt", "figures".getBytes());
        HomeActivity home = openWhispers();
        AppDriver.idle(500);
        menu(home, R.id.search_whisper_tool_bar, R.id.menu_whisper_list_write);
        WhisperWriteActivity write = AppDriver.next(home, WhisperWriteActivity.class);
        AppDriver.click(write, R.id.kb_icMoremenu);
        android.widget.GridView more = write.findViewById(R.id.grid_view_more);
        int at = -1;
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            // The attach menu is searched by item key rather than position. The last match wins,
            // and at stays -1 when there is none.
            if ("clouddisk".equals(((app.messenger.MenuAdapter) more.getAdapter()).getItemKey(i))) at = i;
        }
        assertTrue("the attach menu offers the cloud disk", at >= 0);
        more.performItemClick(more.getAdapter().getView(at, null, more), at, at);
        Intent request = shadowOf(write).peekNextStartedActivityForResult().intent;
        CloudDiskFileExplorer explorer = AppDriver.next(write, CloudDiskFileExplorer.class);
        ListView files = explorer.findViewById(R.id.list_view);
        waitForText(explorer, "[Documents]");
        clickRow(files, 0);
        waitForText(explorer, "[report.txt]");
        // The opened folder gets a list of its own, as the second child of frame_content; the
        // top-level list stays underneath.
        ListView inFolder = ((ViewGroup) explorer.findViewById(R.id.frame_content)).getChildAt(1).findViewById(R.id.list_view);
        clickRow(inFolder, 0);
        menu(explorer, R.id.toolBar, R.id.menu_send_file);
        // The explorer finishes only once it has set the chosen file as its result, which
        // receiveResult passes on below.
        assertTrue("the explorer hands the file back", AppDriver.idleUntil(explorer::isFinishing, 20000));
        shadowOf(write).receiveResult(request, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        AppDriver.controller(explorer).pause().stop().destroy();
        AppDriver.controller(write).restart().resume();
        waitForText(write, "[report.txt]");
        pickRecipients(write, "Bob Lee");
        send(write, "This week's figures");
        assertEquals(Arrays.asList("This week's figures -> Bob Lee [report.txt, 7 bytes]"), gw().whispersOf(AppDriver.BOB));
    }

    /** Long-presses the first view of the tree that takes long presses. */
    private static boolean longClick(View v) {
        // Pre-order: a long-clickable parent takes the press before any of its children are looked
        // at.
        if (v.isLongClickable()) {
            v.performLongClick();
            return true;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (longClick(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    private static void clickRow(ListView list, int row) {
        assertTrue("row " + row, row >= 0);
        // The item id comes from the adapter, as a real row tap would report it.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        AppDriver.idle(300);
    }

    private static List<String> rows(ListView tree, Activity a) {
        List<String> names = new ArrayList<String>();
        Adapter adapter = tree.getAdapter();
        // A null adapter gives an empty list, so callers waiting on a name simply keep idling
        // until it is set.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            // Group rows are named by their display name and user rows by their name in that
            // context; anything else falls back to String.valueOf.
            names.add(o instanceof KeywordGroup ? ((KeywordGroup) o).getDisplayName()
                    : o instanceof RosterUser ? ((RosterUser) o).getName(a) : String.valueOf(o));
        }
        return names;
    }
}
