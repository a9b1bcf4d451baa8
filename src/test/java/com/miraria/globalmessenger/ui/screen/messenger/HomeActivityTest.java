/*
 * Drives the home screen under Robolectric after AppDriver logs Alice in to its test server. It
 * checks the tabs, the organisation tree, search, contact info and its chat button, status and
 * nickname changes, invitations and the room list's quick actions. Where a test needs rooms, it
 * seeds them through HomeRoutes before login. It then acts on views and menu items and polls with
 * AppDriver.idleUntil until the change appears in a list adapter, the contact provider or the
 * server's ProtocolRoutes room table. The helpers read rows straight from adapters rather than
 * from laid-out screens, and tapRipple draws a ripple view until it reports its click.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.testing.StandInClient;
import com.miraria.globalmessenger.ui.component.GlobalMessengerSearchBarView;

import app.messenger.ChatDataAccess;
import app.messenger.ContactProviderHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stub.server.HomeRoutes;
import stub.server.ProtocolRoutes;

/** home: the home screen after login, its contacts tree, search, contact info, status and nickname, rooms. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Runs after every test, including failed ones, so AppDriver's cleanup is never skipped.
     */
    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void homeShowsTabsAndTheOrganisationTree() {
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        // Each of the four tab buttons must be visible as soon as home is shown.
        for (int tab : new int[]{R.id.tab_contacts, R.id.tab_chat, R.id.tab_whisper, R.id.tab_setting}) {
            assertEquals(View.VISIBLE, home.findViewById(tab).getVisibility());
        }
        // The tree fills after login, so rowOf returns -1 until a "Sales" row exists; the poll
        // gives it up to 20000 ms.
        assertTrue("the tree shows the department", AppDriver.idleUntil(() -> rowOf(home, "Sales") >= 0, 20000));
        // The department starts folded, so its members have no rows until it is clicked.
        assertFalse("folded at first", rows(home).contains("Bob Lee"));
        // Clicking the department row unfolds it, and clickRow idles 300 ms so the adapter has the
        // new rows before they are read again.
        clickRow(home.findViewById(R.id.home_org_tree), rowOf(home, "Sales"));
        List<String> rows = rows(home);
        assertTrue(rows.toString(), rows.contains("Bob Lee") && rows.contains("Carol Park"));
        // Alice is the logged-in user, so the tree lists only the others in her department.
        assertFalse("my own entry is not listed", rows.contains("Alice Kim"));

        // The chat tab swaps the contacts group for the room list, so one view must be visible and
        // the other gone.
        AppDriver.click(home, R.id.tab_chat);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_room_list).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.vg_home_contacts).getVisibility());
        AppDriver.click(home, R.id.tab_whisper);
        assertNotNull(home.getWhisperFragment());
        assertEquals(View.VISIBLE, home.findViewById(R.id.frame_home_fragment).getVisibility());
        // The settings tab is checked through the activity title, which it replaces.
        AppDriver.click(home, R.id.tab_setting);
        assertEquals(home.getString(R.string.setting_list_title), home.getTitle().toString());
        AppDriver.click(home, R.id.tab_contacts);
        assertEquals(View.VISIBLE, home.findViewById(R.id.vg_home_contacts).getVisibility());
    }

    @Test
    public void searchFindsAContactByNameAndNothingForAnUnknownOne() {
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        GlobalMessengerSearchBarView bar = home.findViewById(R.id.home_search_bar);
        // Search results go to a RecyclerView inside frame_home_fragment, which searchTexts binds
        // row by row.
        bar.setSearchText("Carol");
        assertTrue("Carol is found", AppDriver.idleUntil(() -> searchTexts(home).contains("Carol Park"), 20000));
        assertFalse(searchTexts(home).contains("Bob Lee"));

        // Both conditions are needed because the list updates later: Carol's row can still be
        // there until the no-result text replaces it.
        bar.setSearchText("Zebedee");
        String noResult = home.getString(R.string.common_search_no_result);
        assertTrue("nothing is found", AppDriver.idleUntil(() -> !searchTexts(home).contains("Carol Park")
                && searchTexts(home).contains(noResult), 20000));
        assertFalse(searchTexts(home).contains("Bob Lee"));
    }

    @Test
    public void contactInfoOpensFromTheTreeAndItsChatOpensTheRoomWithTheContact() {
        // Seeds a room with Bob and Alice and one message before login, so the app already knows
        // this room when the chat is opened.
        ProtocolRoutes.Room withBob = HomeRoutes.addRoom(AppDriver.server(), "", new String[]{AppDriver.BOB_KEY, AppDriver.ALICE_KEY}, "hi");
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        assertTrue(AppDriver.idleUntil(() -> rowOf(home, "Sales") >= 0, 20000));
        ListView tree = home.findViewById(R.id.home_org_tree);
        clickRow(tree, rowOf(home, "Sales"));
        // Rows are looked up again after unfolding, because unfolding shifts the indexes below
        // "Sales".
        clickRow(tree, rowOf(home, "Bob Lee"));
        // The contact info opens as a fragment under this tag and is drawn into
        // frame_home_fragment.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("fragment_home_contact_info"));
        View info = home.findViewById(R.id.frame_home_fragment);
        TextView name = info.findViewById(R.id.tv_full_name);
        assertEquals("Bob Lee", name.getText().toString());

        // Chat: the room alice and bob have
        tapRipple(info.findViewById(R.id.ripple_chat), () -> AppDriver.hasStarted(ChatActivity.class));
        // AppDriver.next takes the ChatActivity that the ripple started.
        ChatActivity chat = AppDriver.next(home, ChatActivity.class);
        // The chat screen must take the seeded room's key, so no second room is made for Bob.
        assertEquals(withBob.key, chat.getRoomKey());

        // with carol there is none yet: the stand-in makes it, and the chat screen is carol's
        AppDriver.controller(home).restart().resume();
        clickRow(tree, rowOf(home, "Carol Park"));
        tapRipple(home.findViewById(R.id.frame_home_fragment).findViewById(R.id.ripple_chat), () -> AppDriver.hasStarted(ChatActivity.class));
        ChatActivity carol = AppDriver.next(home, ChatActivity.class);
        // No room with Carol exists yet, so the screen starts from the ChatRoomState in the
        // intent, which carries only Carol's user key.
        assertEquals(AppDriver.CAROL_KEY, ((app.messenger.ChatRoomState) carol.getIntent().getParcelableExtra("b_k_c_state")).getUserKey());
        // roomWith needs the exact member set, so only a room of Alice and Carol alone matches.
        assertTrue("the room with carol", AppDriver.idleUntil(() -> roomWith(AppDriver.ALICE_KEY, AppDriver.CAROL_KEY) != null, 20000));
        ProtocolRoutes.Room withCarol = roomWith(AppDriver.ALICE_KEY, AppDriver.CAROL_KEY);
        // The key arrives once the server has made the room, so the chat screen is polled until it
        // holds it.
        assertTrue("the chat screen takes the new room", AppDriver.idleUntil(() -> withCarol.key.equals(carol.getRoomKey()), 20000));
        ChatActivityTest.type(carol, "hello carol");
        AppDriver.click(carol, R.id.kb_icSend);
        assertTrue("the text reaches the room with carol", AppDriver.idleUntil(() -> {
            // The message list is scanned while holding the same routes monitor that roomWith
            // takes.
            synchronized (ProtocolRoutes.of(AppDriver.server())) {
                for (ProtocolRoutes.Msg m : withCarol.messages) {
                    if ("hello carol".equals(m.text) && AppDriver.ALICE_KEY.equals(m.sender)) return true;
                }
                return false;
            }
        }, 20000));
    }

    @Test
    public void myStatusAndNicknameChangeAndTheStandInKeepsThem() {
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        // The current user loads after login, and the settings tab depends on it, so the test
        // waits for it first.
        assertTrue(AppDriver.idleUntil(() -> home.getCurrentUser() != null, 20000));

        AppDriver.click(home, R.id.tab_setting);

        shadowOf(home).clickMenuItem(R.id.mnu_home_status);
        StatusActivity status = AppDriver.next(home, StatusActivity.class);
        ListView statuses = status.findViewById(R.id.list_status);
        clickRow(statuses, 1); // away, status 2 (the list starts at status 1)
        // me reads Alice's row from the contact provider and can return null, hence the null check
        // before the status.
        assertTrue("my status is away", AppDriver.idleUntil(() -> me(home) != null && me(home).getStatus() == 2, 20000));
        // Restarting home after StatusActivity makes the settings tab bind again with the new
        // status.
        AppDriver.controller(home).restart().resume();
        // The expected icon is the resource id that PresenceStatusHelper gives status 2, compared
        // with what statusIcons collects.
        int away = com.miraria.globalmessenger.util.PresenceStatusHelper.fromOrdinal(2).getIconResId();
        assertTrue("the settings tab shows me away", AppDriver.idleUntil(() -> statusIcons(home).contains(away), 20000));

        shadowOf(home).clickMenuItem(R.id.mnu_home_nick_name);
        NickNameActivity nick = AppDriver.next(home, NickNameActivity.class);
        ((EditText) nick.findViewById(R.id.ed_nick_name)).setText("Ali");
        // This overload treats NickNameActivity finishing as the ripple's report, so the save
        // counts as done only once the screen closes.
        tapRipple(nick, R.id.ripple_nickName);
        assertTrue("my nickname is Ali", AppDriver.idleUntil(() -> me(home) != null && "Ali".equals(me(home).getNickName()), 20000));
        AppDriver.controller(home).restart().resume();
        TextView nickOnTab = home.findViewById(R.id.tv_status);
        // The tab wraps the nickname in brackets, e.g. "Ali" is shown as "(Ali)".
        assertTrue("the settings tab shows it", AppDriver.idleUntil(() -> "(Ali)".equals(nickOnTab.getText().toString()), 20000));
        shadowOf(home).clickMenuItem(R.id.mnu_home_nick_name);
        NickNameActivity again = AppDriver.next(home, NickNameActivity.class);
        // Reopening the screen must prefill the saved nickname.
        assertEquals("Ali", ((EditText) again.findViewById(R.id.ed_nick_name)).getText().toString());


        // the app forgets both; the contact list the stand-in sends again has them
        ContactProviderHelper.getInstance().updateContactStatus(home, 1, AppDriver.ALICE_KEY);
        ContactProviderHelper.getInstance().updateContactNickName(home, "Alice Kim", AppDriver.ALICE_KEY);
        // Pushes a USER message with MODE MOD to Alice's connection, so the app must take the
        // values from the server's list again.
        AppDriver.server().sendTo(AppDriver.ALICE_KEY, "<USER><COMPANYUSER MODE=\"MOD\" LASTMODIFIED_USERLIST=\"1\"/></USER>");
        // Passes only if the values from the server overwrite the local status 1 and the name
        // "Alice Kim".
        assertTrue("the stand-in kept them", AppDriver.idleUntil(() -> me(home) != null && me(home).getStatus() == 2
                && "Ali".equals(me(home).getNickName()), 20000));
    }

    @Test
    public void invitedContactsMakeANewRoom() {
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        shadowOf(home).clickMenuItem(R.id.mnu_home_invite);
        // The request intent is peeked before next() takes the activity, so the result can be sent
        // back to home at the end.
        Intent request = shadowOf(home).peekNextStartedActivityForResult().intent;
        InviteContactActivity invite = AppDriver.next(home, InviteContactActivity.class);
        ListView tree = invite.findViewById(R.id.list_view_org_room);
        assertTrue(AppDriver.idleUntil(() -> rowOf(tree, invite, "Sales") >= 0, 20000));
        // Sales is unfolded first, then Bob's and Carol's rows are clicked to select them.
        clickRow(tree, rowOf(tree, invite, "Sales"));
        for (String name : new String[]{"Bob Lee", "Carol Park"}) {
            clickRow(tree, rowOf(tree, invite, name));
        }
        AppDriver.click(invite, R.id.bt_send);
        // Send must finish the invite screen, leaving its result intent for home.
        assertTrue(invite.isFinishing());
        // Robolectric does not return results by itself, so the invite's result intent is given to
        // home as RESULT_OK for the same request.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(invite).getResultIntent());

        assertTrue("the stand-in made the room", AppDriver.idleUntil(() -> roomWith(AppDriver.ALICE_KEY,
                AppDriver.BOB_KEY, AppDriver.CAROL_KEY) != null, 20000));
        String key = roomWith(AppDriver.ALICE_KEY, AppDriver.BOB_KEY, AppDriver.CAROL_KEY).key;
        // the app keeps it as an active room (the list shows a room once it has a message)
        assertTrue("the app keeps it", AppDriver.idleUntil(() -> {
            // The room is looked up in the app's own store by the key the server gave it, since
            // the room list would not show it yet.
            ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(home, key);
            return room != null && room.getStatus() == 1;
        }, 20000));
    }

    @Test
    public void roomListShowsUnreadCountsAndQuickActionsRenameTagFavouriteAndLeave() {
        // Seeds a three-member room with three messages and a second room with Alice and Carol,
        // both before login.
        ProtocolRoutes.Room team = HomeRoutes.addRoom(AppDriver.server(), "",
                new String[]{AppDriver.BOB_KEY, AppDriver.ALICE_KEY, AppDriver.CAROL_KEY}, "hello", "plans at ten", "bring coffee");
        HomeRoutes.addRoom(AppDriver.server(), "", new String[]{AppDriver.ALICE_KEY, AppDriver.CAROL_KEY}, "see you");
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        AppDriver.click(home, R.id.tab_chat);
        // The room list fills after login, so the test waits for exactly the two seeded rooms.
        assertTrue("both rooms listed", AppDriver.idleUntil(() -> roomAdapter(home).getCount() == 2, 20000));
        // with the service running the room list marks a room with new messages as 1 (RoomListLoader.queryOptimizedRooms)
        assertEquals(1, room(home, team.key).getUnreadCount());
        // The row's status view shows the unread count as text, here "1".
        assertEquals("1", rowText(home, team.key, R.id.imv_room_status));
        assertEquals("the chat tab counts the rooms with new messages", "1", ((TextView) home.findViewById(R.id.home_menu).findViewById(R.id.tv_badge)).getText().toString());

        // select is repeated before every action, so each menu click acts on a freshly selected
        // team room.
        select(home, team.key);
        shadowOf(home).clickMenuItem(R.id.mnu_room_rename);
        // confirm types the new name into the dialog under this tag and presses OK.
        confirm(home, "dialog_room_name", "Coffee club");
        assertTrue("renamed", AppDriver.idleUntil(() -> "Coffee club".equals(rowText(home, team.key, R.id.tv_name)), 20000));

        select(home, team.key);
        shadowOf(home).clickMenuItem(R.id.mnu_room_tag);
        confirm(home, "dialog_room_tag", "work");
        assertTrue("tagged", AppDriver.idleUntil(() -> room(home, team.key) != null && "work".equals(room(home, team.key).getRoomTag()), 20000));
        // The tag must reach both the app's room and the server's record for Alice.
        assertEquals("work", HomeRoutes.of(AppDriver.server()).tag(AppDriver.ALICE_KEY, team.key));

        select(home, team.key);
        shadowOf(home).clickMenuItem(R.id.mnu_room_favourite);
        assertTrue("favourite", AppDriver.idleUntil(() -> room(home, team.key) != null && room(home, team.key).isFavourite(), 20000));

        select(home, team.key);
        shadowOf(home).clickMenuItem(R.id.mnu_room_leave);
        // room returns null once the row has left the adapter.
        assertTrue("left", AppDriver.idleUntil(() -> room(home, team.key) == null, 20000));
        // The server must also have removed Alice from the room's members.
        assertFalse(team.members.contains(AppDriver.ALICE_KEY));
    }

    @Test
    public void aNameForAllMembersReachesTheOthersAndAPrivateOneDoesNot() throws Exception {
        ProtocolRoutes.Room room = HomeRoutes.addRoom(AppDriver.server(), "",
                new String[]{AppDriver.BOB_KEY, AppDriver.ALICE_KEY}, "hi");
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        // Bob logs in as a second client, closed by try-with-resources when the test ends, so the
        // test can see what he receives.
        try (StandInClient bob = StandInClient.login(AppDriver.server(), AppDriver.BOB, AppDriver.BOB_PASSWORD)) {
            AppDriver.click(home, R.id.tab_chat);
            assertTrue(AppDriver.idleUntil(() -> room(home, room.key) != null, 20000));

            select(home, room.key);
            shadowOf(home).clickMenuItem(R.id.mnu_room_rename);
            // With the radio left as it is, the name is stored only as Alice's private name on the
            // server.
            confirm(home, "dialog_room_name", "Just mine");
            assertTrue(AppDriver.idleUntil(() -> "Just mine".equals(rowText(home, room.key, R.id.tv_name)), 20000));
            assertEquals("Just mine", HomeRoutes.of(AppDriver.server()).privateName(AppDriver.ALICE_KEY, room.key));

            select(home, room.key);
            shadowOf(home).clickMenuItem(R.id.mnu_room_rename);
            // Waits so the dialog is shown before its radio button is clicked.
            AppDriver.idle(300);
            DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog_room_name");
            dialog.getDialog().findViewById(R.id.rad_public).performClick();
            // The group must register the public choice before confirm types the name.
            assertEquals(R.id.rad_public, ((RadioGroup) dialog.getDialog().findViewById(R.id.rad_group_private_public)).getCheckedRadioButtonId());
            confirm(home, "dialog_room_name", "Lunch");
            // bob.await returns the text that contains NAME="Lunch", and that text must name this
            // room's key.
            assertTrue("bob is told", bob.await("NAME=\"Lunch\"", 20000).contains("ROOMKEY=\"" + room.key + "\""));
            // Within a short 100 ms wait, Bob gets no text with the private name.
            assertEquals("", bob.await("Just mine", 100));
            assertEquals("Lunch", HomeRoutes.of(AppDriver.server()).publicName(room.key));
        }
    }

    // ---- helpers

    private static RosterUser me(HomeActivity home) {
        // Returns Alice's contact row, or null while the contacts are not loaded, which is why
        // callers check for null.
        return ContactProviderHelper.getInstance().queryContactByUserKey(home, AppDriver.ALICE_KEY);
    }

    /** The icons the settings tab shows beside my photo (my status, and how I am online). */
    private static List<Integer> statusIcons(HomeActivity home) {
        // Only visible views with a drawable count, so the list can hold zero, one or two resource
        // ids.
        List<Integer> icons = new ArrayList<Integer>();
        for (int id : new int[]{R.id.imv_status, R.id.imv_status_dual}) {
            android.widget.ImageView v = home.findViewById(id);
            if (v.getVisibility() == View.VISIBLE && v.getDrawable() != null) icons.add(shadowOf(v.getDrawable()).getCreatedFromResId());
        }
        return icons;
    }

    /** A tap on a RippleView: it reports the click when its ripple has been drawn to the end. */
    private static void tapRipple(Activity a, int id) {
        // Uses the activity finishing as the sign that the ripple reported its click.
        tapRipple(a.findViewById(id), a::isFinishing);
    }

    /**
     * Sends a down and an up at (5, 5) 50 ms apart, then draws the view up to 200 times with 5 ms
     * of idling each, about one second, until reported holds.
     */
    private static void tapRipple(View v, java.util.function.BooleanSupplier reported) {
        assertNotNull("the button is shown", v);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Views that were never laid out can be 0×0, and createBitmap rejects a zero size, so each
        // side is at least 1.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200 && !reported.getAsBoolean(); i++) {
            v.draw(canvas);
            AppDriver.idle(5);
        }
        assertTrue("the ripple reported the tap", reported.getAsBoolean());
    }

    private static void clickRow(ListView list, int row) {
        // rowOf gives -1 for a missing name, and this assertion names the row instead of failing
        // later inside the adapter.
        assertTrue("row " + row, row >= 0);
        // Calls the item click listener with a null view and the adapter's id, so no laid-out row
        // is needed.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        AppDriver.idle(300);
    }

    private static List<String> rows(Activity a) {
        // Reads the home screen's organisation tree.
        return rows(a.findViewById(R.id.home_org_tree), a);
    }

    private static int rowOf(HomeActivity home, String name) {
        return rowOf(home.findViewById(R.id.home_org_tree), home, name);
    }

    private static int rowOf(ListView tree, Activity a, String name) {
        // indexOf gives the first row with this label, or -1 when none has it.
        return rows(tree, a).indexOf(name);
    }

    private static List<String> rows(ListView tree, Activity a) {
        List<String> names = new ArrayList<String>();
        Adapter adapter = tree.getAdapter();
        // An adapter that is not set yet yields an empty list, so pollers simply see no rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            // Groups show their display name and users their name for this context; any other item
            // falls back to String.valueOf.
            names.add(o instanceof KeywordGroup ? ((KeywordGroup) o).getDisplayName()
                    : o instanceof RosterUser ? ((RosterUser) o).getName(a) : String.valueOf(o));
        }
        return names;
    }

    /** The texts of the search list's rows: contact and room names, and "no result". */
    private static List<String> searchTexts(HomeActivity home) {
        // Returns an empty list while the search fragment or its adapter is not there yet.
        List<String> texts = new ArrayList<String>();
        RecyclerView list = home.findViewById(R.id.frame_home_fragment).findViewById(R.id.list_view_org_room);
        if (list == null || list.getAdapter() == null) return texts;
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The list is never laid out, so every row is built and bound in a fresh holder to
            // read its texts.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Collects whichever of the two text views a row type has, e.g. a contact's name or
            // the no-result message.
            for (int id : new int[]{R.id.tv_name, R.id.tv_information}) {
                TextView text = holder.itemView.findViewById(id);
                if (text != null) texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static Adapter roomAdapter(HomeActivity home) {
        return ((ListView) home.findViewById(R.id.home_room_list)).getAdapter();
    }

    private static int roomRow(HomeActivity home, String key) {
        Adapter adapter = roomAdapter(home);
        // Skips special rooms and items that are not ChatRoom; returns -1 when no room has the
        // key.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            if (o instanceof ChatRoom && !((ChatRoom) o).isSpecialRoom() && key.equals(((ChatRoom) o).getRoomKey())) return i;
        }
        return -1;
    }

    private static ChatRoom room(HomeActivity home, String key) {
        int row = roomRow(home, key);
        // Takes the room from the adapter, so it reflects what the list currently shows.
        return row < 0 ? null : (ChatRoom) roomAdapter(home).getItem(row);
    }

    /** The text of a view of the room's row, or null while the room is not listed or the view not shown. */
    private static String rowText(HomeActivity home, String key, int viewId) {
        int row = roomRow(home, key);
        if (row < 0) return null;
        ListView list = home.findViewById(R.id.home_room_list);
        // A null convertView makes the adapter build a fresh row, so the text matches the current
        // data.
        View v = roomAdapter(home).getView(row, null, list).findViewById(viewId);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    /** A long click on the room's row: the list goes into selection with that room selected. */
    private static void select(HomeActivity home, String key) {
        ListView list = home.findViewById(R.id.home_room_list);
        int row = roomRow(home, key);
        // Calls the long-click listener directly, with the row as both position and id, and
        // asserts that the listener consumed the click.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, row, row));
        AppDriver.idle(200);
    }

    private static void confirm(HomeActivity home, String dialogTag, String text) {
        // Idles before looking the dialog up, because it only appears after the menu click has
        // been handled.
        AppDriver.idle(300);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(dialogTag);
        assertNotNull(dialogTag, dialog);
        ((EditText) dialog.getDialog().findViewById(R.id.ed_input)).setText(text);
        // performClick returns true only when a listener handled the click; the idle after it lets
        // the change go out.
        assertTrue(dialog.getDialog().findViewById(R.id.bt_ok).performClick());
        AppDriver.idle(300);
    }

    private static ProtocolRoutes.Room roomWith(String... members) {
        ProtocolRoutes p = ProtocolRoutes.of(AppDriver.server());
        synchronized (p) {
            // Matches on equal size plus containsAll, e.g. roomWith(ALICE, CAROL) never matches
            // the three-member room.
            for (ProtocolRoutes.Room r : p.rooms.values()) {
                if (r.members.size() == members.length && r.members.containsAll(java.util.Arrays.asList(members))) return r;
            }
        }
        return null;
    }
}
