/*
 * Tests a room's board under Robolectric: each test logs alice into a three-member room, reaches
 * the board list through the room's option drawer, and exercises posts, comments and attachments
 * against the server's groupware routes. The routes' stored posts are read back to check exactly
 * what the app sent. openBoard must run before any call that uses the room field, since it creates
 * the room and sets it. Posts added on the server afterwards only show once the list's onRefresh
 * runs. Screen changes are driven by hand: back hands a finished screen's result to the one
 * beneath, and pick answers the latest dialog.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.miraria.globalmessenger.testing.AppDriver.texts;
import static com.miraria.globalmessenger.testing.AppDriver.waitForText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.ui.screen.messenger.ChatActivity;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import java.util.Collections;

import stub.server.GroupwareRoutes;
import stub.server.HomeRoutes;

/** groupware: the board of a room, reached from the room's option drawer. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    /**
     * Key of the room openBoard creates; groupware calls that use it must come after openBoard.
     */
    private String room;

    @After
    public void tearDown() {
        // Resets AppDriver's shared app and server state after each test.
        AppDriver.tearDown();
    }

    private GroupwareRoutes gw() {
        // Looks up the groupware routes of AppDriver's current server on each call.
        return GroupwareRoutes.of(AppDriver.server());
    }

    /** alice logs in, opens her room with bob and carol from the room list and picks "Board" in its options. */
    private BoardListActivity openBoard() {
        // Creates the room on the server with alice, bob and carol as members and a first message,
        // keeping only its key.
        room = HomeRoutes.addRoom(AppDriver.server(), "Team", new String[]{AppDriver.ALICE_KEY, AppDriver.BOB_KEY, AppDriver.CAROL_KEY}, "hi").key;
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        ChatActivity chat = AppDriver.openRoom(home, room);
        ListView options = chat.findViewById(R.id.list_view_user_invited);
        String board = chat.getString(R.string.chat_option_board);
        // The options list fills after the room opens, so it is polled for up to 5000 ms.
        assertTrue("the options offer the board", AppDriver.idleUntil(() -> row(options, board) >= 0, 5000));
        // The row is looked up again for the click, so the position matches the list as it is now.
        options.performItemClick(null, row(options, board), 0);
        return AppDriver.next(chat, BoardListActivity.class);
    }

    private static int row(ListView list, String text) {
        // Only laid-out children are searched, so getFirstVisiblePosition turns a child index into
        // an adapter position; with rows from position 3 shown, the second child gives 4. Returns
        // -1 when no shown row has the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("[" + text + "]")) return list.getFirstVisiblePosition() + i;
        }
        return -1;
    }

    @Test
    public void listShowsTheRoomsPosts() {
        AppDriver.server();
        BoardListActivity list = openBoard();
        // A post in another room checks that the list keeps only this room's posts, and the
        // attachment's name must show with its post.
        gw().addPost(room, AppDriver.BOB_KEY, "0", "Lunch at noon", Collections.singletonMap("menu.txt", "soup".getBytes()));
        gw().addPost("other-room", AppDriver.BOB_KEY, "0", "Not here", null);
        list.onRefresh();
        waitForText(list, "[Lunch at noon]");
        waitForText(list, "[menu.txt]");
        assertTrue(!texts(list.getWindow().getDecorView()).contains("Not here"));
    }

    /** Opens the first post of the list (the newest) by tapping it. */
    private static BoardDetailActivity openFirstPost(BoardListActivity list, String text) {
        // Waits for the post's text before tapping, since the container lookup finds nothing until
        // the list has rows.
        waitForText(list, "[" + text + "]");
        list.findViewById(R.id.vg_item_board_container).performClick();
        return AppDriver.next(list, BoardDetailActivity.class);
    }

    /** The finished screen hands its result back to the one under it, which comes to the front again. */
    static void back(Activity finished, Activity under) {
        // The finished screen's own starting intent serves as the request when its code and data
        // are delivered below; only then is it destroyed and the screen below restarted and
        // resumed, with the idle letting that screen's work run.
        shadowOf(under).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppDriver.controller(finished).pause().stop().destroy();
        AppDriver.controller(under).restart().resume();
        AppDriver.idle(200);
    }

    /** Picks a row of the dialog shown last (a list of actions) or its OK button. */
    private static void pick(int item) {
        AppDriver.idle(100);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // A negative item taps OK on a platform AlertDialog, any other value taps that row of an
        // androidx AlertDialog's list; pick(1) then pick(-1) chooses the second action and
        // confirms it.
        if (item < 0) ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getListView().performItemClick(null, item, item);
        AppDriver.idle(100);
    }

    @Test
    public void postOpensWithItsCommentsAndAttachments() throws Exception {
        AppDriver.server();
        BoardListActivity list = openBoard();
        // addPost returns the new post's id, which the comment and reader calls use.
        String post = gw().addPost(room, AppDriver.BOB_KEY, "0", "Trip plan", Collections.singletonMap("route.pdf", "pdf".getBytes()));
        gw().addComment(post, AppDriver.CAROL_KEY, "Count me in");
        list.onRefresh();
        BoardDetailActivity detail = openFirstPost(list, "Trip plan");
        // The title lists the other two members and leaves alice out.
        assertEquals("Bob Lee, Carol Park", detail.getTitle().toString().trim());
        waitForText(detail, "[Count me in]");
        waitForText(detail, "[route.pdf]");
        assertTrue(texts(detail.getWindow().getDecorView()).contains("[Trip plan]"));
        assertTrue("the stand-in marks the post read by alice", AppDriver.idleUntil(() -> gw().readersOf(post).contains(AppDriver.ALICE_KEY), 20000));

        // a tap downloads the attachment and opens it in a viewer
        row(detail.getWindow().getDecorView(), "route.pdf").performClick();
        // The next started activity is only peeked while polling, so it can still be taken and
        // checked after.
        assertTrue("a viewer opens", AppDriver.idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null, 20000));
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer's data path must point at a file holding the attachment's bytes.
        assertEquals("pdf", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));
    }

    /** The row of a list (a RecyclerView) that shows the text. */
    private static View row(View v, String text) {
        // Searches depth-first and returns a child only when its parent is a RecyclerView, so a
        // match on a label deep inside a row yields the whole row; null when nothing matches.
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (g instanceof androidx.recyclerview.widget.RecyclerView && texts(c).contains("[" + text + "]")) return c;
            View r = row(c, text);
            if (r != null) return r;
        }
        return null;
    }

    @Test
    public void writtenPostWithAnAttachmentIsListed() throws Exception {
        BoardListActivity list = openBoard();
        shadowOf(list).clickMenuItem(R.id.menu_board_write);
        BoardWriteActivity write = AppDriver.next(list, BoardWriteActivity.class);
        // The write screen is titled with the same other members as a post.
        assertEquals("Bob Lee, Carol Park", write.getTitle().toString().trim());
        ((EditText) write.findViewById(R.id.ed_chat)).setText("Minutes of today");
        // The attachment lives in the write screen's cache folder.
        File file = new File(write.getCacheDir(), "minutes.txt");
        Files.write(file.toPath(), "all agreed".getBytes());
        assertTrue(AppDriver.touch(write.findViewById(R.id.kb_ic_attach_file), false));
        // The chooser is never run; its result is given straight back as RESULT_OK with one plain
        // path under "files".
        Intent chooser = shadowOf(write).getNextStartedActivityForResult().intent;
        ArrayList<String> files = new ArrayList<>(Collections.singletonList(file.getPath()));
        shadowOf(write).receiveResult(chooser, Activity.RESULT_OK, new Intent().putStringArrayListExtra("files", files));
        waitForText(write, "[minutes.txt]");
        shadowOf(write).clickMenuItem(R.id.menu_board_send);
        // a second tap while the attachment uploads sends nothing more
        shadowOf(write).clickMenuItem(R.id.menu_board_send);
        // Waits up to 20000 ms for the upload and send to finish and close the screen.
        assertTrue("the write screen closes", AppDriver.idleUntil(write::isFinishing, 20000));
        // The extra second lets any second send reach the server before the stored posts are
        // checked.
        AppDriver.idle(1000);
        // postsOf gives each post as its body followed by its comments in brackets, so this single
        // entry means one post and no comments.
        assertEquals(Collections.singletonList("Minutes of today []"), gw().postsOf(room));
        back(write, list);
        waitForText(list, "[Minutes of today]");
        waitForText(list, "[minutes.txt]");
    }

    @Test
    public void postWithAnEmptyBodyWarnsAndIsNotSent() {
        BoardListActivity list = openBoard();
        shadowOf(list).clickMenuItem(R.id.menu_board_write);
        BoardWriteActivity write = AppDriver.next(list, BoardWriteActivity.class);
        shadowOf(write).clickMenuItem(R.id.menu_board_send);
        AppDriver.idle(500);
        // An empty body only shows the warning toast: the screen stays open and nothing is stored.
        assertEquals(write.getString(R.string.whisper_detail_warning_message), ShadowToast.getTextOfLatestToast());
        assertFalse(write.isFinishing());
        assertTrue(gw().postsOf(room).isEmpty());
    }

    @Test
    public void commentIsAddedAndDeleted() {
        AppDriver.server();
        BoardListActivity list = openBoard();
        gw().addPost(room, AppDriver.BOB_KEY, "0", "Who brings cake?", null);
        list.onRefresh();
        BoardDetailActivity detail = openFirstPost(list, "Who brings cake?");
        // The comment box is shown after the post loads, so the test waits for it before typing.
        AppDriver.idleUntil(() -> detail.findViewById(R.id.vg_comment).getVisibility() == View.VISIBLE, 20000);
        ((EditText) detail.findViewById(R.id.edt_comment_board)).setText("I do");
        AppDriver.click(detail, R.id.btn_post_comment_board);
        waitForText(detail, "[I do]");
        assertEquals(Collections.singletonList("Who brings cake? [I do]"), gw().postsOf(room));

        // A long press on the comment opens its action list for pick.
        detail.findViewById(R.id.vg_board_comment).performLongClick();
        pick(1);
        pick(-1);
        assertTrue("the comment is gone", AppDriver.idleUntil(() -> !texts(detail.getWindow().getDecorView()).contains("[I do]"), 20000));
        // The post remains, now with an empty comment list.
        assertEquals(Collections.singletonList("Who brings cake? []"), gw().postsOf(room));
    }

    @Test
    public void ownPostIsDeleted() {
        AppDriver.server();
        BoardListActivity list = openBoard();
        // The post is written with alice's key, so it is her own.
        gw().addPost(room, AppDriver.ALICE_KEY, "0", "Wrong room, sorry", null);
        list.onRefresh();
        BoardDetailActivity detail = openFirstPost(list, "Wrong room, sorry");
        AppDriver.idle(500);
        // The header's option button on the post opens its actions for pick.
        detail.findViewById(R.id.imv_board_header_option).performClick();
        pick(1);
        pick(-1);
        assertTrue("the post closes", AppDriver.idleUntil(detail::isFinishing, 20000));
        // The server must hold no posts for the room once the post screen closes.
        assertTrue(gw().postsOf(room).isEmpty());
        back(detail, list);

        // after the screen turns, a post is deleted from the list, which then shows the next one
        gw().addPost(room, AppDriver.ALICE_KEY, "0", "Turned around", null);
        // recreate stands in for the screen turning; the new list instance from get is used from
        // here on.
        BoardListActivity turned = AppDriver.controller(list).recreate().get();
        waitForText(turned, "[Turned around]");
        // The first option button on the recreated list belongs to its first post.
        turned.findViewById(R.id.imv_board_header_option).performClick();
        pick(1);
        pick(-1);
        assertTrue("the post is deleted", AppDriver.idleUntil(() -> gw().postsOf(room).isEmpty(), 20000));
        gw().addPost(room, AppDriver.ALICE_KEY, "0", "Written after", null);
        // A post added after the delete must show on refresh, so the list keeps working after
        // removing a row.
        turned.onRefresh();
        waitForText(turned, "[Written after]");
    }

    @Test
    public void cloudDiskExplorerListsItsFolders() {
        AppDriver.server();
        // addCloudEntry returns the new entry's id, used below as report.txt's parent; null
        // content makes Documents and Photos folders under "0".
        String docs = gw().addCloudEntry("0", "Documents", null);
        gw().addCloudEntry("0", "Photos", null);
        gw().addCloudEntry(docs, "report.txt", "figures".getBytes());
        BoardListActivity list = openBoard();
        shadowOf(list).clickMenuItem(R.id.menu_board_write);
        BoardWriteActivity write = AppDriver.next(list, BoardWriteActivity.class);
        // The cloud disk button on the write screen opens the explorer.
        assertTrue(AppDriver.touch(write.findViewById(R.id.kb_ic_clouddisk), false));
        com.garteno.android.clouddiskexplorer.CloudDiskFileExplorer explorer =
                AppDriver.next(write, com.garteno.android.clouddiskexplorer.CloudDiskFileExplorer.class);
        // Only the top-level folders are checked.
        waitForText(explorer, "[Documents]");
        waitForText(explorer, "[Photos]");
    }
}
