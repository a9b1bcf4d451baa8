/*
 * Tests two message-history searches of the fire room under Robolectric: FastHistoryActivity,
 * reached from the room's drawer, and HistoryActivity, started from home. Messages are put on the
 * test server with FireSteps.routes().addMessage. Each test types text into the EditTextClearView
 * and starts the search. Some then set a 7-day or 30-day period by clicking the filter's buttons
 * by label, and rows are read back by their bracketed texts. Further tests open a result's detail
 * to check which rows show a time, page past the first page, and let an expired session clear the
 * stored keys.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman;

import static com.miraria.globalmessenger.ui.screen.messenger.fireman.FireSteps.ROOM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.model.fasthistory.FastHistoryItem;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.ui.component.EditTextClearView;
import com.miraria.globalmessenger.ui.screen.messenger.ChatActivity;
import com.miraria.globalmessenger.ui.screen.messenger.HistoryActivity;
import com.miraria.globalmessenger.ui.screen.messenger.HistoryDetailActivity;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.ui.screen.messenger.history.FastHistoryActivity;
import com.miraria.globalmessenger.ui.screen.messenger.history.FastHistoryDetailActivity;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** fire119: the room's message history search with a date filter, its detail, and an ended session. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Milliseconds in a day.
     */
    private static final long DAY = 86400000L;

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    /** The room's drawer, opened by a swipe from the window's right edge: the search button of the option bar. */
    private static FastHistoryActivity openHistory() {
        // The messages are added before the room opens, so the first search already finds them.
        addMessages();
        ChatActivity chat = FireSteps.openRoom(FireSteps.home(AppDriver.ALICE));
        AppDriver.openDrawer(chat);
        ListView options = chat.findViewById(R.id.list_view_user_invited);
        // The option bar is the first child of the drawer's list. AppDriver.touch must return true
        // for its search button.
        assertTrue("search shown", AppDriver.touch(options.getChildAt(0).findViewById(R.id.option_search_chat), false));
        return AppDriver.next(chat, FastHistoryActivity.class);
    }

    private static void addMessages() {
        // The two messages lie ten days and one minute back, so a 7-day period keeps only the
        // newer one while the first, wider range keeps both.
        long now = System.currentTimeMillis();
        FireSteps.routes().addMessage(ROOM, "FIRECHAT", "Fire room", AppDriver.ALICE_KEY + "," + AppDriver.BOB_KEY,
                AppDriver.BOB_KEY, "Bob Lee", "old report from the scene", now - 10 * DAY);
        FireSteps.routes().addMessage(ROOM, "FIRECHAT", "Fire room", AppDriver.ALICE_KEY + "," + AppDriver.BOB_KEY,
                AppDriver.ALICE_KEY, "Alice Kim", "water supply report", now - 60000);
    }

    private static void search(FastHistoryActivity history, String text) {
        ((EditTextClearView) history.findViewById(R.id.edit_clear_view)).setSearchText(text);
        // onSearch is called directly after the text is set. The 1500 ms idle gives the answer
        // time to arrive and the list time to redraw.
        history.onSearch(text);
        AppDriver.idle(1500);
    }

    private static List<String> rows(FastHistoryActivity history) {
        ListView list = history.findViewById(R.id.list_view_chat_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out rows are read: child i sits at adapter position
            // getFirstVisiblePosition() + i. Rows whose item is not a FastHistoryItem are skipped.
            if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) instanceof FastHistoryItem) out.add(FireSteps.textsOf(list.getChildAt(i)));
        }
        return out;
    }

    /** The messages of the list's rows, shown or not. */
    private static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Reads the adapter rather than the laid-out children, so rows scrolled off screen
            // count. The message comes from getSEARCH_MESSAGE.
            if (list.getItemAtPosition(i) instanceof FastHistoryItem) out.add(((FastHistoryItem) list.getItemAtPosition(i)).getSEARCH_MESSAGE());
        }
        return out;
    }

    @Test
    public void searchWithDateFilterThenDetail() {
        FastHistoryActivity history = openHistory();
        // the first range is the last 300 days, oldest first
        search(history, "report");
        List<String> found = rows(history);
        assertEquals(2, found.size());
        // Oldest first, so the ten-day-old message is row 0.
        assertTrue(found.get(0).contains("old report from the scene"));

        // the filter's 7-day period leaves the older message out
        shadowOf(history).clickMenuItem(R.id.menu_filter_open);
        AppDriver.idle(300);
        FireSteps.waitForText(history, "7d");
        // clickButton walks the whole window, so the filter's buttons are found wherever they are
        // placed.
        clickButton(history.getWindow().getDecorView(), "7d");
        clickButton(history.getWindow().getDecorView(), history.getString(android.R.string.ok));
        AppDriver.idle(300);
        // The rows are read after a fresh search with the 7-day period set.
        search(history, "report");
        found = rows(history);
        assertEquals(1, found.size());
        assertTrue(found.get(0).contains("water supply report"));

        ListView list = history.findViewById(R.id.list_view_chat_list);
        // Row 0 is the only result. Its detail shows the room's history, which holds both
        // messages.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        FastHistoryDetailActivity detail = AppDriver.next(history, FastHistoryDetailActivity.class);
        FireSteps.waitForText(detail, "water supply report");
        FireSteps.waitForText(detail, "old report from the scene");
    }

    /** Two messages of bob a minute apart form one run: only the later one shows its time. */
    @Test
    public void detailShowsTheTimeOnlyUnderTheLastMessageOfARun() {
        long now = System.currentTimeMillis();
        // Three and two minutes back, 60000 ms apart, both from bob.
        FireSteps.routes().addMessage(ROOM, "FIRECHAT", "Fire room", AppDriver.ALICE_KEY + "," + AppDriver.BOB_KEY,
                AppDriver.BOB_KEY, "Bob Lee", "first hose report", now - 180000);
        FireSteps.routes().addMessage(ROOM, "FIRECHAT", "Fire room", AppDriver.ALICE_KEY + "," + AppDriver.BOB_KEY,
                AppDriver.BOB_KEY, "Bob Lee", "second hose report", now - 120000);
        FastHistoryActivity history = openHistory();
        search(history, "hose");
        FireSteps.waitForText(history, "first hose report");
        ListView list = history.findViewById(R.id.list_view_chat_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            if (FireSteps.textsOf(list.getChildAt(i)).contains("first hose report")) {
                // The row is clicked at its adapter position, which differs from the child index
                // when the list is scrolled.
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                break;
            }
        }
        // The search's own two messages come from openHistory. The detail must hold them too.
        FastHistoryDetailActivity detail = AppDriver.next(history, FastHistoryDetailActivity.class);
        FireSteps.waitForText(detail, "second hose report");
        FireSteps.waitForText(detail, "water supply report");
        assertEquals("no time under the first message of the run", View.GONE, footerTime(detail, "first hose report"));
        assertEquals("the time under the last message of the run", View.VISIBLE, footerTime(detail, "second hose report"));
    }

    /** The visibility of the time under the detail's row that shows the text. */
    private static int footerTime(FastHistoryDetailActivity detail, String text) {
        ListView list = detail.findViewById(R.id.list_view_chat_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The whole bracketed text is matched so "first hose report" picks its own row only.
            if (FireSteps.textsOf(row).contains("[" + text + "]")) return row.findViewById(R.id.tc_footer_time).getVisibility();
        }
        throw new AssertionError("no row shows " + text + ": " + FireSteps.texts(detail));
    }

    @Test
    public void newFilterAfterFurtherPagesSearchesFromTheFirstRow() {
        FastHistoryActivity history = openHistory();
        long now = System.currentTimeMillis();
        // 25 messages one second apart from two minutes back: i = 0 at now - 120000, down to i =
        // 24 at now - 144000. With the two from addMessages that makes 27 matches.
        for (int i = 0; i < 25; i++) {
            FireSteps.routes().addMessage(ROOM, "FIRECHAT", "Fire room", AppDriver.ALICE_KEY + "," + AppDriver.BOB_KEY,
                    AppDriver.ALICE_KEY, "Alice Kim", "hydrant report " + i, now - 120000 - i * 1000L);
        }
        search(history, "report");
        // scrolling to the end brings the next page: all 27 of the last 300 days
        ListView list = history.findViewById(R.id.list_view_chat_list);
        // Selecting the last row scrolls to the end, which loads the next page.
        list.setSelection(list.getCount() - 1);
        // 27 = 25 + 2 once every page is in.
        assertTrue(AppDriver.idleUntil(() -> items(list).size() == 27, 5000));
        assertTrue(items(list).contains("old report from the scene"));

        // with the text typed again while the filter is open, its 7-day period shows its own
        // results, the older message no longer among them
        shadowOf(history).clickMenuItem(R.id.menu_filter_open);
        AppDriver.idle(300);
        FireSteps.waitForText(history, "7d");
        ((EditTextClearView) history.findViewById(R.id.edit_clear_view)).setSearchText("report");
        clickButton(history.getWindow().getDecorView(), "7d");
        clickButton(history.getWindow().getDecorView(), history.getString(android.R.string.ok));
        AppDriver.idle(1500);
        List<String> found = items(history.findViewById(R.id.list_view_chat_list));
        assertFalse(found.toString(), found.contains("old report from the scene"));
        // "hydrant report 24" is the oldest message inside 7 days (now - 144000). The newer "water
        // supply report" is at now - 60000. So with the oldest first, the list must start over
        // from its first row rather than keep the earlier pages.
        assertEquals("hydrant report 24", found.get(0));
    }

    @Test
    public void expiredSessionShowsTheEmptyMessageAndLogsInAgain() {
        FastHistoryActivity history = openHistory();
        Application app = RuntimeEnvironment.getApplication();
        // The server stops accepting the current login key.
        FireSteps.routes().expireSession(SessionUtil.getLoginKey(app));
        ((EditTextClearView) history.findViewById(R.id.edit_clear_view)).setSearchText("report");
        // The session is non-empty beforehand, so the empty string later shows that it was
        // cleared.
        assertFalse(SessionUtil.getMirariaSession(app).isEmpty());
        history.onSearch("report");
        // the answer leaves the list empty with its message, and the web session is dropped for a new login
        FireSteps.waitForText(history, "No messages found.");
        // Both the session and the key are emptied after the rejected answer.
        assertEquals("", SessionUtil.getMirariaSession(app));
        assertEquals("", SessionUtil.getHMailKey(app));
        assertTrue(rows(history).isEmpty());
        FireSteps.waitForText(history, "No messages found.");
    }

    /**
     * The older history list with its date filter, then a message's room history. Nothing in the
     * first commit starts HistoryActivity: after a real login the test starts it through its own starter.
     */
    @Test
    public void olderHistorySearchWithDateFilterThenDetail() {
        addMessages();
        HomeActivity home = FireSteps.home(AppDriver.ALICE);
        HistoryActivity.start(home, null);
        HistoryActivity history = AppDriver.next(home, HistoryActivity.class);
        // the first range is the last 7 days: the older message is left out
        searchOld(history, "report");
        FireSteps.waitForText(history, "water supply report");
        assertFalse(FireSteps.texts(history).contains("old report from the scene"));

        // the filter's 30-day period takes it in
        shadowOf(history).clickMenuItem(R.id.menu_filter_open);
        FireSteps.waitForText(history, "30d");
        clickButton(history.getWindow().getDecorView(), "30d");
        clickButton(history.getWindow().getDecorView(), history.getString(android.R.string.ok));
        // The search runs again once the 30-day period is chosen.
        searchOld(history, "report");
        FireSteps.waitForText(history, "old report from the scene");

        ListView list = history.findViewById(R.id.list_view_chat_list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        HistoryDetailActivity detail = AppDriver.next(history, HistoryDetailActivity.class);
        FireSteps.waitForText(detail, "water supply report");
        FireSteps.waitForText(detail, "old report from the scene");
    }

    /** Two messages of bob on one day (yesterday): only the later one, which ends his run, shows its time. */
    @Test
    public void historyDetailShowsTheTimeOnlyAtTheEndOfARun() {
        // Yesterday at 00:05 and 00:06: both fall on one day whatever the time now, and they are
        // 60000 ms apart.
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
        yesterday.set(java.util.Calendar.HOUR_OF_DAY, 0);
        yesterday.set(java.util.Calendar.MINUTE, 5);
        long first = yesterday.getTimeInMillis();
        long second = first + 60000;
        FireSteps.routes().addMessage(ROOM, "FIRECHAT", "Fire room", AppDriver.ALICE_KEY + "," + AppDriver.BOB_KEY,
                AppDriver.BOB_KEY, "Bob Lee", "first engine report", first);
        FireSteps.routes().addMessage(ROOM, "FIRECHAT", "Fire room", AppDriver.ALICE_KEY + "," + AppDriver.BOB_KEY,
                AppDriver.BOB_KEY, "Bob Lee", "second engine report", second);
        HomeActivity home = FireSteps.home(AppDriver.ALICE);
        HistoryActivity.start(home, null);
        HistoryActivity history = AppDriver.next(home, HistoryActivity.class);
        searchOld(history, "engine");
        FireSteps.waitForText(history, "first engine report");

        ListView list = history.findViewById(R.id.list_view_chat_list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        HistoryDetailActivity detail = AppDriver.next(history, HistoryDetailActivity.class);
        FireSteps.waitForText(detail, "second engine report");
        String firstRow = row(detail, "first engine report");
        String secondRow = row(detail, "second engine report");
        // The time is matched as the whole bracketed text that TimeUtils.formatTime gives for each
        // timestamp.
        assertFalse(firstRow, firstRow.contains("[" + TimeUtils.formatTime(detail, first) + "]"));
        assertTrue(secondRow, secondRow.contains("[" + TimeUtils.formatTime(detail, second) + "]"));
    }

    /** The shown texts of the detail's row that holds the text. */
    private static String row(HistoryDetailActivity detail, String text) {
        // Only laid-out rows are searched. The error lists the whole screen.
        ListView list = detail.findViewById(R.id.list_view_chat_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            String shown = FireSteps.textsOf(list.getChildAt(i));
            if (shown.contains("[" + text + "]")) return shown;
        }
        throw new AssertionError(text + " not in " + FireSteps.texts(detail));
    }

    private static void searchOld(HistoryActivity history, String text) {
        ((EditTextClearView) history.findViewById(R.id.edit_clear_view)).setSearchText(text);
        // The search icon runs the search. 300 ms lets the list fill.
        history.findViewById(R.id.imv_search).performClick();
        AppDriver.idle(300);
    }

    private static void clickButton(View v, String text) {
        // contentEquals is used because getText returns a CharSequence. The return only ends this
        // branch, so every button in the tree with the label is clicked.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            v.performClick();
            return;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) clickButton(((android.view.ViewGroup) v).getChildAt(i), text);
        }
    }
}
