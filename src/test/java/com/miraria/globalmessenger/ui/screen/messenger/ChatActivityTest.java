/*
 * Robolectric tests that drive the chat screen as alice, with bob as a second client logged in
 * over the packet protocol to the server AppDriver runs. Each test makes bob's room with alice and
 * opens it through the home room list. It then acts on views and checks what bob's client received
 * or what packets the server recorded. Helpers lay out RecyclerViews at a fixed size before
 * searching their children, and they poll with idleUntil for up to 20000 ms of app time. Screens
 * taken through next, and controllers of recreated screens, go into static lists that tearDown
 * destroys after every test.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import com.miraria.globalmessenger.testing.StandInClient;

/** chat: a room opened from the room list; text, typing, read marks, emoji, files, bookmarks, the file list, room options, forward. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Screens to destroy after the test. next inserts at index 0, so later screens are torn down
     * before earlier ones, while openRoom appends home at the end.
     */
    private static final List<android.app.Activity> opened = new java.util.ArrayList<>();

    /** Opens the next screen the app started, and closes it after the test. */
    static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> cls) {
        // Recording the screen here ties its lifetime to the current test.
        T a = AppDriver.next(from, cls);
        opened.add(0, a);
        return a;
    }

    /** Controllers of screens made anew (turned), whose new activity the driver does not know. */
    private static final List<org.robolectric.android.controller.ActivityController<?>> remade = new java.util.ArrayList<>();

    @After
    public void tearDown() {
        // their broadcast receivers would outlive the test
        for (android.app.Activity a : opened) {
            // Screens a test already destroyed itself, such as the preview and the forward
            // selector, are skipped, and so are screens without a controller known to the driver.
            if (!a.isDestroyed() && AppDriver.controller(a) != null) AppDriver.controller(a).pause().stop().destroy();
        }
        opened.clear();
        // Recreated screens are destroyed through their own controllers, because
        // AppDriver.controller would not find the new activity.
        for (org.robolectric.android.controller.ActivityController<?> c : remade) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        remade.clear();
        // AppDriver's own cleanup runs after all screens are gone.
        AppDriver.tearDown();
    }

    /** Bob, logged in over the packet protocol from outside the app. */
    public static final class Bob implements AutoCloseable {
        /**
         * Bob's packet connection: send writes to it, and await and find read what it has
         * received.
         */
        final StandInClient peer;

        public Bob() throws IOException {
            // Logs in to the same server the app talks to, so packets between alice and bob pass
            // through it.
            peer = StandInClient.login(AppDriver.server(), AppDriver.BOB, AppDriver.BOB_PASSWORD);
        }

        void send(String body) throws IOException {
            peer.send(body);
        }

        /** The first packet holding text, waiting while the app runs. */
        public String await(String text) {
            // Polls find while the app idles, for up to 20000 ms; it returns null if the text
            // never arrives, so callers assert non-null.
            AppDriver.idleUntil(() -> find(text) != null, 20000);
            return find(text);
        }

        String find(String text) {
            String p = peer.await(text, 0);
            // An empty result from peer.await becomes null, which await's polling condition and
            // the tests' assertEquals(null, ...) checks rely on.
            return p.isEmpty() ? null : p;
        }

        /** A room bob made with alice and wrote in; returns its key. */
        String roomWithAlice() {
            // Adds the room directly on the server with bob's and alice's keys as members, before
            // alice has logged in.
            return stub.server.HomeRoutes.addRoom(AppDriver.server(), "", new String[]{AppDriver.BOB_KEY, AppDriver.ALICE_KEY}, "Plans").key;
        }

        @Override
        public void close() throws IOException {
            peer.close();
        }
    }

    /** Logs alice in, opens the room list and the room with bob as she would. */
    public static ChatActivity openRoom(Bob bob) throws Exception {
        // Made before login, so alice's room list already holds this room at row 0.
        bob.roomWithAlice();
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        AppDriver.click(home, R.id.tab_chat);
        ListView rooms = home.findViewById(R.id.home_room_list);
        // Right after the tab switch the adapter can be unset or empty; clicking before it fills
        // would fail.
        assertTrue("room in the list", AppDriver.idleUntil(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() > 0, 20000));
        // Clicking row 0 relies on bob's room being alice's first room.
        rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
        // home is appended so that tearDown destroys it too.
        opened.add(home);
        return next(home, ChatActivity.class);
    }

    /** The message cell showing text (laid out as on a screen), or null. */
    static android.view.View cell(ChatActivity chat, String text) {
        RecyclerView list = chat.findViewById(R.id.list_view);
        // Measuring and laying out at 1000 by 4000 pixels makes the RecyclerView bind child cells
        // that can be searched.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tc_txt_msg);
            // The text must match exactly, and the whole cell is returned, not its TextView.
            if (t != null && t.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }


    static boolean shows(ChatActivity chat, String text) {
        return AppDriver.idleUntil(() -> cell(chat, text) != null, 20000);
    }

    /**
     * Sets the field directly instead of sending key events.
     */
    static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edtMessage)).setText(text);
        // Idling 100 ms lets work posted to the main looper run before the next step.
        AppDriver.idle(100);
    }

    @Test
    public void sendsTextAndNotAnEmptyOne() throws Exception {
        AppDriver.server().addServerXml("<sip>0</sip>"); // no VoIP server: a message the server has not confirmed shows as not sent
        try (Bob bob = new Bob()) {
            ChatActivity chat = openRoom(bob);
            // Three spaces count as empty, so pressing send must produce no MSG packet for bob.
            type(chat, "   ");
            AppDriver.click(chat, R.id.kb_icSend);
            // past the send button's 400 ms cooldown (app time, whatever the machine's speed)
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            // Bob must hold no MSG packet at all at this point.
            assertEquals(null, bob.find("<MSG "));

            type(chat, "hello bob");
            AppDriver.click(chat, R.id.kb_icSend);
            // Bob's copy holds the body between the MSG tags.
            assertNotNull("bob gets it", bob.await(">hello bob</MSG>"));
            assertTrue(shows(chat, "hello bob"));
            // delivered: no resend icon; a message the stand-in leaves unanswered shows it
            assertTrue("delivered", AppDriver.idleUntil(() -> !cell(chat, "hello bob").findViewById(R.id.ic_resend).isShown(), 20000));
            // Installs a MSG handler that returns null, so the server leaves messages unanswered.
            // The handler it returns is reinstalled further down, so MSG packets get answered
            // again.
            stub.server.MessengerServer.PacketHandler relay = AppDriver.server().addPacketHandler("MSG", (c, t, a, x) -> null);
            // Idles 500 ms so the send button's cooldown from the previous send has passed.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            type(chat, "still there?");
            AppDriver.click(chat, R.id.kb_icSend);
            assertTrue(shows(chat, "still there?"));
            assertTrue("resend", cell(chat, "still there?").findViewById(R.id.ic_resend).isShown());

            // the app goes and starts again: the message left unsent still shows its resend icon, and a tap sends it
            String room = chat.getRoomKey();
            // After closeApp, the room is reopened directly by its key instead of through the room
            // list.
            AppDriver.closeApp();
            ChatActivity again = AppDriver.openRoom(AppDriver.loginToHome(AppDriver.ALICE), room);
            assertTrue(shows(again, "still there?"));
            assertTrue("resend after a new start", cell(again, "still there?").findViewById(R.id.ic_resend).isShown());
            // Confirms the unanswered message never reached bob before the resend.
            assertEquals("bob never got it", null, bob.find(">still there?</MSG>"));
            AppDriver.server().addPacketHandler("MSG", relay);
            // touch with false is a tap, while quickActions passes true for a long press; the
            // assertion uses touch's return value.
            assertTrue(AppDriver.touch(cell(again, "still there?").findViewById(R.id.ic_resend), false));
            assertNotNull("bob gets it", bob.await(">still there?</MSG>"));
        }
    }

    @Test
    public void showsTheUnreadMarkOfAlicesMessageUntilBobReadsIt() throws Exception {
        try (Bob bob = new Bob()) {
            ChatActivity chat = openRoom(bob);
            type(chat, "did you read it");
            AppDriver.click(chat, R.id.kb_icSend);
            // Extracts the NUMBER attribute from bob's copy of the MSG so bob's read mark can name
            // the message; ...NUMBER="17"... gives "17".
            String number = bob.await(">did you read it</MSG>").replaceAll("(?s).*NUMBER=\"([^\"]*)\".*", "$1");
            // The seen counter reads 1 while one member, bob, has not read the message.
            assertTrue("unread by bob", AppDriver.idleUntil(() -> cell(chat, "did you read it") != null
                    && "1".equals(((TextView) cell(chat, "did you read it").findViewById(R.id.tc_num_seen)).getText().toString()), 20000));

            // Bob's MSGREAD for that room, message number and his user key is what should hide the
            // counter.
            bob.send("<CHAT><MSGREAD ROOMKEY=\"" + chat.getRoomKey() + "\" MESSAGE_NUMBER=\"" + number + "\" USERKEY=\"" + AppDriver.BOB_KEY + "\" ></MSGREAD></CHAT>");
            assertTrue("read by bob", AppDriver.idleUntil(() ->
                    cell(chat, "did you read it").findViewById(R.id.tc_num_seen).getVisibility() == android.view.View.GONE, 20000));
        }
    }

    @Test
    public void showsBobsTypingAndText() throws Exception {
        try (Bob bob = new Bob()) {
            ChatActivity chat = openRoom(bob);
            String room = chat.getRoomKey();
            // A TYPING packet with STATUS 1 and bob's nickname, which should make the typing line
            // visible and name bob.
            bob.send("<CHAT><TYPING ROOMKEY=\"" + room + "\" USERKEY=\"" + AppDriver.BOB_KEY + "\" NICKNAME=\"Bob Lee\" STATUS=\"1\"></TYPING></CHAT>");
            TextView typing = chat.findViewById(R.id.tv_chat_typing);
            assertTrue(AppDriver.idleUntil(() -> typing.getVisibility() == android.view.View.VISIBLE, 20000));
            assertTrue(typing.getText().toString().contains("Bob"));

            // An incoming MSG from bob's user key with an empty EMOTICON attribute and a plain
            // text body.
            bob.send("<CHAT><MSG ROOMKEY=\"" + room + "\" CLIENTKEY=\"b1\" USERKEY=\"" + AppDriver.BOB_KEY + "\" EMOTICON=\"\">hi alice</MSG></CHAT>");
            assertTrue(shows(chat, "hi alice"));

            // as the screen draws it: the toolbar names the room as the room list does, the list
            // shows the message above the chat bar, whose icons, text field and send button are one row
            android.view.View toolbar = chat.findViewById(R.id.toolBar);
            // The pattern allows one optional space after the name, and the dump of the toolbar's
            // texts serves as the failure message.
            assertTrue(AppDriver.texts(toolbar), AppDriver.idleUntil(() -> AppDriver.texts(toolbar).matches("\\[Bob Lee ?\\]"), 20000));
            RecyclerView list = chat.findViewById(R.id.list_view);
            // Forces a layout pass so the list's height and child positions are those of the drawn
            // screen.
            list.requestLayout();
            AppDriver.idle(100);
            assertTrue("list height " + list.getHeight(), list.getHeight() > 0);
            // The last laid-out child holds the newest message.
            TextView shown = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.tc_txt_msg);
            assertEquals("hi alice", shown.getText().toString());
            assertTrue(shown.getGlobalVisibleRect(new android.graphics.Rect()));
            // Each control must sit to the right of the previous one, with a middle height within
            // 1 pixel. For example, photo at {0, 1800} followed by video at {120, 1801} passes.
            int[] row = place(chat, R.id.kb_icPhotomenu);
            for (int id : new int[]{R.id.kb_icVideomenu, R.id.kb_icRecordmenu, R.id.kb_icMoremenu, R.id.edtMessage, R.id.kb_icSend}) {
                int[] next = place(chat, id);
                assertTrue(chat.getResources().getResourceEntryName(id) + " in the row", next[0] > row[0] && Math.abs(next[1] - row[1]) <= 1);
                row = next;
            }
            android.view.View input = chat.findViewById(R.id.edtMessage);
            // A width of more than twice the send button's counts as the field filling the rest of
            // the row.
            assertTrue("the text field takes the width", input.getWidth() > chat.findViewById(R.id.kb_icSend).getWidth() * 2);
        }
    }

    /** The options menu item showing title in the screen's action bar, above the screen's content. */
    public static android.view.View barItem(android.app.Activity a, String title) {
        // Searches the whole window decor, where the action bar lives, not just the content view.
        android.view.View decor = a.getWindow().getDecorView();
        android.view.View item = shown(decor, title);
        assertNotNull("'" + title + "' shown on " + a.getClass().getSimpleName() + ": " + AppDriver.texts(decor), item);
        int[] at = new int[2];
        item.getLocationOnScreen(at);
        int[] content = new int[2];
        a.findViewById(android.R.id.content).getLocationOnScreen(content);
        // The content's top must be at or below the item's bottom edge, so the bar sits above the
        // content.
        assertTrue("the content starts below the bar", content[1] >= at[1] + item.getHeight());
        return item;
    }

    private static android.view.View shown(android.view.View v, String text) {
        // Hidden subtrees are skipped whole, so a matching TextView under a GONE or INVISIBLE
        // parent is not returned.
        if (v.getVisibility() != android.view.View.VISIBLE) return null;
        // A zero width means the view was never laid out, so it does not count as shown.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.getWidth() > 0) return v;
        if (v instanceof android.view.ViewGroup) {
            // Depth-first search in child order, where the first match wins.
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = shown(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Where the view is on the screen: its left and its middle height. */
    static int[] place(ChatActivity chat, int id) {
        android.view.View v = chat.findViewById(id);
        assertTrue(chat.getResources().getResourceEntryName(id) + " shown", v.isShown() && v.getWidth() > 0);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // Returns the left x and the middle y; a top of 1800 with a height of 40 gives {x, 1820}.
        return new int[]{at[0], at[1] + v.getHeight() / 2};
    }

    @Test
    public void picksAndSendsAnEmoji() throws Exception {
        try (Bob bob = new Bob()) {
            ChatActivity chat = openRoom(bob);
            AppDriver.click(chat, R.id.kb_icEmoticon);
            // Gives the emoji panel time to open before it is laid out.
            AppDriver.idle(300);
            RecyclerView emoji = chat.findViewById(R.id.recycle_view_emoji);
            emoji.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY));
            // Laid out at 1000 by 1000 pixels so the picker binds cells to search.
            emoji.layout(0, 0, 1000, 1000);
            android.view.View face = null;
            for (int i = 0; i < emoji.getChildCount() && face == null; i++) {
                // Only cells of adapter view type 0 are taken, and the loop stops at the first
                // one.
                if (emoji.getAdapter().getItemViewType(emoji.getChildAdapterPosition(emoji.getChildAt(i))) == 0) face = emoji.getChildAt(i);
            }
            String picked = ((TextView) face.findViewById(R.id.emojPopup)).getText().toString();
            assertEquals("😀", picked);
            face.performClick();
            // The picked emoji becomes the message body, which bob receives between MSG tags.
            AppDriver.click(chat, R.id.kb_icSend);
            assertNotNull(bob.await(">" + picked + "</MSG>"));
        }
    }

    /** The quick action dialog a long press on the message's text opens (pressed again if the list reloads meanwhile). */
    static app.messenger.QuickActionDialog quickActions(ChatActivity chat, String text) {
        // A one-element array, so the lambda can hand its result out.
        app.messenger.QuickActionDialog[] dialog = {null};
        assertTrue("quick actions", AppDriver.idleUntil(() -> {
            // Presses again on every poll, so if the list reloaded and the old cell was replaced,
            // the press lands on the new one.
            AppDriver.touch(cell(chat, text).findViewById(R.id.tc_txt_msg), true);
            for (androidx.fragment.app.Fragment f : chat.getSupportFragmentManager().getFragments()) {
                // Keeps the last QuickActionDialog among the screen's fragments.
                if (f instanceof app.messenger.QuickActionDialog) dialog[0] = (app.messenger.QuickActionDialog) f;
            }
            return dialog[0] != null;
        }, 20000));
        return dialog[0];
    }

    @Test
    public void bookmarksAMessageAndListsIt() throws Exception {
        try (Bob bob = new Bob()) {
            ChatActivity chat = openRoom(bob);
            type(chat, "keep this");
            AppDriver.click(chat, R.id.kb_icSend);
            assertTrue(shows(chat, "keep this"));
            // The important-message action bookmarks the text.
            quickActions(chat, "keep this").getView().findViewById(R.id.tv_important_message).performClick();
            assertTrue("bookmark mark", AppDriver.idleUntil(() -> cell(chat, "keep this").findViewById(R.id.tc_bookmark).getVisibility() == android.view.View.VISIBLE, 20000));
            // A real PNG's bytes, compared later with the file the preview opens.
            byte[] png = ChatFilesTest.png();
            bobSendsFile(bob, chat.getRoomKey(), "p.png", "IMAGE", png);
            // Presses and bookmarks the photo in one poll, because its cell appears only after
            // bob's upload has finished.
            assertTrue("photo bookmarked", AppDriver.idleUntil(() -> {
                android.view.View photo = cellOf(chat, R.id.tc_photo_msg);
                if (photo == null) return false;
                AppDriver.touch(photo, true);
                for (androidx.fragment.app.Fragment f : chat.getSupportFragmentManager().getFragments()) {
                    if (f instanceof app.messenger.QuickActionDialog) {
                        ((app.messenger.QuickActionDialog) f).getView().findViewById(R.id.tv_important_message).performClick();
                        return true;
                    }
                }
                return false;
            }, 20000));

            // The drawer's important-message option opens this room's bookmark list.
            option(chat, R.string.chat_option_important_message);
            com.miraria.globalmessenger.ui.screen.messenger.bookmark.BookMarkListByRoomKeyActivity first =
                    next(chat, com.miraria.globalmessenger.ui.screen.messenger.bookmark.BookMarkListByRoomKeyActivity.class);
            RecyclerView firstList = first.findViewById(R.id.fl_listview_file);
            // Two bookmarks are expected: the text and the photo.
            assertTrue("listed by room", AppDriver.idleUntil(() -> firstList.getAdapter() != null && firstList.getAdapter().getItemCount() == 2, 20000));
            // turned, the screen is made anew (the old one drops the rows it kept) and fetches the room's list again
            org.robolectric.android.controller.ActivityController<com.miraria.globalmessenger.ui.screen.messenger.bookmark.BookMarkListByRoomKeyActivity> turned =
                    AppDriver.controller(first).recreate();
            // The old instance stays in opened; the new one is reachable only through this
            // controller.
            remade.add(turned);
            com.miraria.globalmessenger.ui.screen.messenger.bookmark.BookMarkListByRoomKeyActivity byRoom = turned.get();
            RecyclerView list = byRoom.findViewById(R.id.fl_listview_file);
            android.view.View spinner = byRoom.findViewById(R.id.progress_bar_etc);
            // The hidden spinner shows the refetch has finished, not just that rows exist.
            assertTrue("listed again when turned", AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                    && spinner.getVisibility() == android.view.View.GONE, 20000));
            // the photo's row names its room (the key its tap opens the photo in)
            list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
            // Laid out again so the rows' view holders exist to inspect.
            list.layout(0, 0, 1000, 4000);
            boolean photoRow = false;
            for (int i = 0; i < list.getChildCount(); i++) {
                // Each row's holder is cast to ImRoomViewHolder to read its title and name texts.
                com.garteno.lib.widget.typecellchat.ImRoomViewHolder row = (com.garteno.lib.widget.typecellchat.ImRoomViewHolder) list.getChildViewHolder(list.getChildAt(i));
                if ("p.png".equals(row.titleText.getText().toString())) {
                    photoRow = true;
                    // The photo's row names bob's one-to-one room with his display name.
                    assertEquals("the row names its room", "Bob Lee", row.nameText.getText().toString().trim());
                }
            }
            assertTrue(photoRow);
            // a tap on the photo's row downloads it from the file service; its download opens the preview
            for (int i = 0; i < list.getChildCount(); i++) {
                com.garteno.lib.widget.typecellchat.ImRoomViewHolder row = (com.garteno.lib.widget.typecellchat.ImRoomViewHolder) list.getChildViewHolder(list.getChildAt(i));
                if ("p.png".equals(row.titleText.getText().toString())) {
                    // The tap goes to the row's item view and must reach a shown view.
                    assertTrue("the photo's row shown", AppDriver.touch(row.roomItem, false));
                    break;
                }
            }
            assertTrue("photo preview", AppDriver.idleUntil(() -> AppDriver.hasStarted(com.miraria.globalmessenger.ui.screen.messenger.MirariaSecretPreviewImageActivity.class), 20000));
            com.miraria.globalmessenger.ui.screen.messenger.MirariaSecretPreviewImageActivity preview =
                    next(byRoom, com.miraria.globalmessenger.ui.screen.messenger.MirariaSecretPreviewImageActivity.class);
            // The preview gets a file path in the b_ext_url_path extra, and that file must hold
            // exactly the bytes bob uploaded.
            org.junit.Assert.assertArrayEquals(png, java.nio.file.Files.readAllBytes(new java.io.File(preview.getIntent().getStringExtra("b_ext_url_path")).toPath()));
            // The preview text going GONE is taken as the photo having loaded.
            assertTrue("photo shown", AppDriver.idleUntil(() -> preview.findViewById(R.id.tv_preview).getVisibility() == android.view.View.GONE, 20000));
            // Destroyed here, so tearDown later skips it as already destroyed.
            AppDriver.controller(preview).pause().stop().destroy();

            // Opens the all-rooms bookmark list from the room bookmark screen.
            com.miraria.globalmessenger.ui.screen.messenger.bookmark.BookMarkListActivity.start(byRoom, null);
            com.miraria.globalmessenger.ui.screen.messenger.bookmark.BookMarkListActivity all =
                    next(byRoom, com.miraria.globalmessenger.ui.screen.messenger.bookmark.BookMarkListActivity.class);
            RecyclerView allList = all.findViewById(R.id.fl_listview_file);
            assertTrue("listed for all rooms", AppDriver.idleUntil(() -> allList.getAdapter() != null && allList.getAdapter().getItemCount() == 2, 20000));
            // a finger on a row's remove button deletes its bookmark at the stand-in, and the row goes
            assertTrue("rows shown", AppDriver.idleUntil(() -> allList.findViewHolderForAdapterPosition(0) != null, 20000));
            com.garteno.lib.widget.typecellchat.ImRoomViewHolder gone = (com.garteno.lib.widget.typecellchat.ImRoomViewHolder) allList.findViewHolderForAdapterPosition(0);
            String goneTitle = gone.titleText.getText().toString();
            assertTrue("remove shown", AppDriver.touch(gone.removeButton, false));
            // The server records every packet it received, and a BOOKMARKDEL among them shows the
            // delete was sent.
            assertTrue("stand-in got the delete", AppDriver.idleUntil(() -> AppDriver.server().getReceived().stream().anyMatch(p -> p.contains("<BOOKMARKDEL")), 20000));
            // One row must remain, and its title must differ from the removed one's.
            assertTrue("row gone", AppDriver.idleUntil(() -> allList.getAdapter().getItemCount() == 1 && allList.findViewHolderForAdapterPosition(0) != null
                    && !goneTitle.equals(((com.garteno.lib.widget.typecellchat.ImRoomViewHolder) allList.findViewHolderForAdapterPosition(0)).titleText.getText().toString()), 20000));
            // the toolbar's back button leaves the list
            androidx.appcompat.widget.Toolbar bar = all.findViewById(R.id.toolBar);
            android.view.View back = null;
            // Takes the last ImageButton child of the toolbar as the navigation button.
            for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof android.widget.ImageButton) back = bar.getChildAt(i);
            assertTrue("back shown", AppDriver.touch(back, false));
            assertTrue("left the list", all.isFinishing());
        }
    }

    /** The drawer's option rows, by their title. */
    static android.view.View option(ChatActivity chat, int title) {
        // Rows are built through the adapter's getView rather than read from laid-out children, so
        // the drawer need not be open.
        ListView options = chat.findViewById(R.id.list_view_user_invited);
        String text = chat.getString(title);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            android.view.View row = options.getAdapter().getView(i, null, options);
            TextView t = row.findViewById(R.id.tv_title);
            if (t != null && t.getText().toString().equals(text)) {
                // Clicks with position and id both set to i, then idles so the chosen screen or
                // dialog can start.
                options.performItemClick(row, i, i);
                AppDriver.idle(300);
                return row;
            }
        }
        // Fails the test when no row has this title.
        throw new AssertionError("no option " + text);
    }

    /** Bob offers a file in the room and uploads its bytes, as his client does. */
    static void bobSendsFile(Bob bob, String room, String name, String type, byte[] data) throws Exception {
        // First step: announces size, type and name, with CLIENTKEY c-<name> so the server's
        // answer can be matched.
        bob.send("<FILE><HTTPFILEREQ SIZE=\"" + data.length + "\" ROOMKEY=\"" + room + "\" FILETYPE=\"" + type + "\" PATH=\"" + name
                + "\" NAME=\"" + name + "\" CLIENTKEY=\"c-" + name + "\" RECVER=\"" + AppDriver.ALICE_KEY + "|\"></HTTPFILEREQ></FILE>");
        String res = bob.await("CLIENTKEY=\"c-" + name + "\"></HTTPFILERES>");
        // The FILEKEY from the answer, where FILEKEY="f42" gives f42, links the upload and the
        // finish to this file.
        String key = res.replaceAll("(?s).*FILEKEY=\"([^\"]*)\".*", "$1");
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        headers.put("MIRARIA_FILEKEY", key);
        headers.put("MIRARIA_SENDER", AppDriver.BOB_KEY);
        // Uploads the bytes over HTTP with the file key and bob's user key as headers.
        StandInClient.post(AppDriver.server(), "/winapp/jdoe/messenger_file.php", headers, data);
        bob.send("<FILE><HTTPFILEFINISH FILEKEY=\"" + key + "\" ROOMKEY=\"" + room + "\" RECVER=\"" + AppDriver.ALICE_KEY + "|\"></HTTPFILEFINISH></FILE>");
        // The server's RESULT="1" answer for this key confirms the file is in place before the
        // test goes on.
        assertNotNull(bob.await("<HTTPFILEFINISH RESULT=\"1\" CLOUDDISK=\"1\" FILEKEY=\"" + key + "\""));
    }

    @Test
    public void receivesAPhotoAndListsTheRoomsFiles() throws Exception {
        try (Bob bob = new Bob()) {
            ChatActivity chat = openRoom(bob);
            // Only a PNG's four signature bytes, which is enough for the photo cell to appear.
            bobSendsFile(bob, chat.getRoomKey(), "p.png", "IMAGE", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            assertTrue("photo cell", AppDriver.idleUntil(() -> cellOf(chat, R.id.vg_photo_thumbnail) != null, 20000));
            bobSendsFile(bob, chat.getRoomKey(), "notes.txt", "ETC", "plan".getBytes());
            option(chat, R.string.chat_option_file_list);
            com.miraria.globalmessenger.ui.screen.messenger.filelist.FileListActivity files =
                    next(chat, com.miraria.globalmessenger.ui.screen.messenger.filelist.FileListActivity.class);
            RecyclerView list = files.findViewById(R.id.fl_listview_file);
            // The first tab lists one item.
            assertTrue("listed", AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 20000));
            // the files tab slides the file list in, the screen drawing its frames
            com.google.android.material.tabs.TabLayout tabs = files.findViewById(R.id.tabs);
            // Tab 1 is the files tab.
            assertTrue("files tab", AppDriver.touch(tabs.getTabAt(1).view, false));
            android.view.View screen = files.getWindow().getDecorView();
            // Drawing the decor into an offscreen bitmap on every poll advances the slide; the
            // list is in place once its left edge in the window reaches 0.
            android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
            assertTrue("file list shown", AppDriver.idleUntil(() -> {
                screen.draw(frame);
                int[] at = new int[2];
                list.getLocationInWindow(at);
                return at[0] == 0;
            }, 20000));
            // a tap on the file's row downloads it: the file is kept under its name with its bytes
            assertTrue("the file's row shown", AppDriver.touch(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.fl_item_file_vg), false));
            // The app's own FileStorage resolves where notes.txt is kept.
            java.io.File kept = new java.io.File(com.miraria.globalmessenger.FileStorage.resolveDownloadFile(files, "notes.txt"));
            // Four bytes, the length of "plan", mean the download is complete.
            assertTrue("download done", AppDriver.idleUntil(() -> kept.length() == 4, 20000));
            // a tap again opens the kept file in a viewer
            assertTrue("the file's row shown again", AppDriver.touch(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.fl_item_file_vg), false));
            // Robolectric records started activities instead of launching them, so the viewer's
            // intent is read from that record.
            assertTrue("a viewer opens", AppDriver.idleUntil(() -> org.robolectric.Shadows.shadowOf(files).peekNextStartedActivityForResult() != null, 20000));
            Intent view = org.robolectric.Shadows.shadowOf(files).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The viewer's data path points at the kept file, which holds "plan".
            assertEquals("plan", new String(java.nio.file.Files.readAllBytes(new java.io.File(view.getData().getPath()).toPath())));
        }
    }

    @Test
    public void roomOptionsShowMembersSwitchNotificationsOpenWallpaperAndLeave() throws Exception {
        try (Bob bob = new Bob()) {
            ChatActivity chat = openRoom(bob);
            String room = chat.getRoomKey();
            ListView options = chat.findViewById(R.id.list_view_user_invited);
            // The member rows' items are user keys, and bob's key among them shows he is a member.
            assertTrue("bob among the members", AppDriver.idleUntil(() -> {
                for (int i = 0; i < options.getAdapter().getCount(); i++) {
                    if (AppDriver.BOB_KEY.equals(String.valueOf(options.getAdapter().getItem(i)))) return true;
                }
                return false;
            }, 20000));

            assertTrue("the members row counts them", AppDriver.idleUntil(() -> {
                for (int i = 0; i < options.getAdapter().getCount(); i++) {
                    TextView members = options.getAdapter().getView(i, null, options).findViewById(R.id.tv_member_in_group);
                    // Only the first row that has a member count is checked; with alice and bob it
                    // reads "Members (2)".
                    if (members != null) return members.getText().toString().equals("Members (2)");
                }
                return false;
            }, 20000));

            // the option bar, the drawer's first row, as the opened drawer shows it
            AppDriver.openDrawer(chat);
            // Unlike option, this reads laid-out children, so openDrawer has to come first.
            assertTrue("notifications shown", AppDriver.touch(options.getChildAt(0).findViewById(R.id.option_notify_chat), false));
            // Reads the room's push alert setting from the app's stored room.
            assertTrue("notifications off", AppDriver.idleUntil(() ->
                    !app.messenger.ChatDataAccess.getInstance().findRoomByRoomKey(chat, room).isPushAlertOn(), 20000));

            assertTrue("chat settings shown", AppDriver.touch(options.getChildAt(0).findViewById(R.id.option_setting_chat), false));
            assertTrue("wallpaper setting", AppDriver.hasStarted(com.miraria.globalmessenger.ui.screen.messenger.setting.SettingExtensionDisplayActivity.class));

            option(chat, R.string.chat_option_leave_room);
            // The leave confirmation is a ConfirmDialogFragment among the chat's fragments.
            androidx.fragment.app.DialogFragment confirm = null;
            for (androidx.fragment.app.Fragment f : chat.getSupportFragmentManager().getFragments()) {
                if (f instanceof app.messenger.ConfirmDialogFragment) confirm = (androidx.fragment.app.DialogFragment) f;
            }
            ((android.app.AlertDialog) confirm.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the leave run before checking that the screen is finishing.
            AppDriver.idle(500);
            assertTrue(chat.isFinishing());
            assertTrue("bob sees alice leave", AppDriver.idleUntil(() -> {
                // A ROOMOUT packet at the server is the leave that bob's side would be told of.
                for (String p : AppDriver.server().getReceived()) if (p.contains("<ROOMOUT")) return true;
                return false;
            }, 20000));
        }
    }

    @Test
    public void forwardsAMessage() throws Exception {
        try (Bob bob = new Bob()) {
            ChatActivity chat = openRoom(bob);
            type(chat, "pass it on");
            AppDriver.click(chat, R.id.kb_icSend);
            assertTrue(shows(chat, "pass it on"));
            quickActions(chat, "pass it on").getView().findViewById(R.id.tv_forward).performClick();
            AppDriver.idle(300);
            // Type 0 picks a contact row.
            forward(chat, "Carol", 0);
            // carol has no room with alice yet: the app makes one and sends the text into it
            assertTrue("forwarded as text", AppDriver.idleUntil(() -> {
                // The text must arrive in a room other than this chat's, the one made with carol.
                for (String p : AppDriver.server().getReceived()) if (p.contains("EMOTICON=\"\">pass it on</MSG>") && !p.contains(chat.getRoomKey())) return true;
                return false;
            }, 20000));

            // forwarded into bob's room, chosen among the rooms
            quickActions(chat, "pass it on").getView().findViewById(R.id.tv_forward).performClick();
            AppDriver.idle(300);
            // Type 1 picks a room row, bob's room.
            forward(chat, "Bob", 1);
            assertTrue("forwarded into the room", AppDriver.idleUntil(() -> {
                int n = 0;
                for (String p : AppDriver.server().getReceived()) if (p.contains("<MSG ROOMKEY=\"" + chat.getRoomKey() + "\"") && p.contains(">pass it on</MSG>")) n++;
                // Two MSG packets with this text for the chat's room are expected: the original
                // send and the forward.
                return n == 2;
            }, 20000));
        }
    }

    /** In the room selector the app opened: searches, picks the first row of the type (0 a contact, 1 a room) and sends. */
    static void forward(ChatActivity chat, String search, int type) {
        // Taken through next, so it is in opened; it is destroyed at the end of this method and
        // tearDown then skips it.
        com.miraria.globalmessenger.ui.screen.messenger.contact_room_selector.ContactRoomSelectorActivity selector =
                next(chat, com.miraria.globalmessenger.ui.screen.messenger.contact_room_selector.ContactRoomSelectorActivity.class);
        ((com.miraria.globalmessenger.ui.component.EditTextClearView) selector.findViewById(R.id.edit_clear_view)).setSearchText(search);
        RecyclerView found = selector.findViewById(R.id.list_view_org_room);
        int[] row = {-1};
        assertTrue(search + " is found", AppDriver.idleUntil(() -> {
            // Scans adapter positions, not laid-out children, for the first row of the wanted
            // type.
            for (int i = 0; found.getAdapter() != null && i < found.getAdapter().getItemCount() && row[0] < 0; i++) {
                if (found.getAdapter().getItemViewType(i) == type) row[0] = i;
            }
            return row[0] >= 0;
        }, 20000));
        found.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        // Laid out so that the chosen position has a view holder to click.
        found.layout(0, 0, 1000, 4000);
        // Clicking the row opens the QuickForwardDialog for that target.
        found.findViewHolderForAdapterPosition(row[0]).itemView.performClick();
        AppDriver.idle(300);
        app.messenger.QuickForwardDialog dialog = null;
        for (androidx.fragment.app.Fragment f : selector.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.messenger.QuickForwardDialog) dialog = (app.messenger.QuickForwardDialog) f;
        }
        dialog.getView().findViewById(R.id.bt_send).performClick();
        AppDriver.idle(300);
        // Sending must finish the selector.
        assertTrue(selector.isFinishing());
        AppDriver.controller(selector).pause().stop().destroy();
        // The chat is restarted and resumed by hand, so later steps work on a resumed chat screen.
        AppDriver.controller(chat).restart().resume();
    }

    /** The first message cell's view of this id, or null. */
    static android.view.View cellOf(ChatActivity chat, int id) {
        // Called with empty text only for its layout side effect, and its result is ignored.
        cell(chat, "");
        RecyclerView list = chat.findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View v = list.getChildAt(i).findViewById(id);
            // Returns the first child, in layout order, that has a view with this id.
            if (v != null) return v;
        }
        return null;
    }
}
