package com.miraria.globalmessenger.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.testing.StandInClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Arrays;
import java.util.List;

import app.messenger.ChatDataAccess;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.ui.screen.messenger.ChatActivity;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import app.messenger.ContactProviderHelper;
import stub.server.MessengerServer;
import stub.server.ProtocolRoutes;

/** protocol: the packets the app exchanges with the messenger server after login, and their effects. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolJobsTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Looks the room up in Alice's provider each time, so callers see the latest stored row or
     * null.
     */
    private static ChatRoom room(String key) {
        return ChatDataAccess.getInstance().findRoomByRoomKey(app(), key);
    }

    /**
     * Returns an empty list when the room is unknown. The cursor is closed in `finally` even if
     * building a `Message2` throws.
     */
    private static List<Message2> messages(String roomKey) {
        List<Message2> list = new ArrayList<Message2>();
        ChatRoom room = room(roomKey);
        if (room == null) return list;
        Cursor c = ChatDataAccess.getInstance().queryMessagesByRoomId(app(), room.getRoomId(), 0, 0);
        try {
            while (c != null && c.moveToNext()) list.add(new Message2(c));
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    /**
     * The first stored message whose body equals the text, or null; file messages are found by
     * file name this way.
     */
    private static Message2 message(String roomKey, String body) {
        for (Message2 m : messages(roomKey)) {
            if (body.equals(m.getBody())) return m;
        }
        return null;
    }

    /** The peer creates a room with alice and returns its key. */
    private static String roomWithAlice(StandInClient peer) throws Exception {
        // Bob invites only Alice, named in the ROOM element, and the room is titled "Plans".
        peer.send("<CHAT><ROOMCREATE TAG=\"Plans\"><ROOM WHO=\"" + AppDriver.ALICE_KEY + "\" NAME=\"Alice Kim\"></ROOM></ROOMCREATE></CHAT>");
        String created = peer.await("<ROOMCREATE RESULT=\"1\"", 5000);
        assertFalse(created.isEmpty());
        // `(?s)` lets `.` span line breaks, so the ROOMKEY attribute is extracted from a packet of
        // several lines; with no such attribute the whole packet would come back unchanged.
        return created.replaceAll("(?s).*ROOMKEY=\"([^\"]*)\".*", "$1");
    }

    /** Runs the app until the peer got a packet that contains the text; returns it or null. */
    private static String peerGets(StandInClient peer, String text) {
        // `await` with timeout 0 only checks what the peer has already received, so the app is
        // idled between checks until the packet appears or 20 s pass; the second `await` fetches
        // it.
        AppDriver.idleUntil(() -> !peer.await(text, 0).isEmpty(), 20000);
        String p = peer.await(text, 0);
        return p.isEmpty() ? null : p;
    }

    /** POSTs to the stand-in's file service with the given headers; returns the answer's bytes. */
    private static byte[] postFile(MessengerServer server, Map<String, String> headers, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.getDomain() + "/winapp/jdoe/messenger_file.php").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Bob offers a file in the room as the app does: offer, upload, finish. */
    private static void bobOffersFile(MessengerServer server, StandInClient bob, String roomKey, String name) throws Exception {
        // SIZE="4" matches the four bytes of "plan" uploaded below. The trailing "|" ends the
        // receiver list.
        bob.send("<FILE><HTTPFILEREQ SIZE=\"4\" ROOMKEY=\"" + roomKey + "\" FILETYPE=\"ETC\" PATH=\"" + name + "\" NAME=\"" + name
                + "\" CLIENTKEY=\"b2\" RECVER=\"" + AppDriver.ALICE_KEY + "|\"></HTTPFILEREQ><THUMBNAIL></THUMBNAIL></FILE>");
        String res = bob.await("NAME=\"" + name + "\" FILEKEY=", 5000);
        assertTrue(res.contains("<HTTPFILERES RESULT=\"1\""));
        // The FILEKEY from Bob's answer ties the upload and the finish packet to this offer.
        String fileKey = res.replaceAll("(?s).*FILEKEY=\"([^\"]*)\".*", "$1");
        Map<String, String> put = new LinkedHashMap<String, String>();
        put.put("MIRARIA_MODE", "put");
        put.put("MIRARIA_FILEKEY", fileKey);
        put.put("MIRARIA_SENDER", AppDriver.BOB_KEY);
        put.put("Content-Type", "application/octet-stream");
        // The upload must be answered with RESULT="1" before the finish packet is sent, so the
        // transfer is complete when Alice is told.
        assertTrue(new String(postFile(server, put, "plan".getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8).contains("RESULT=\"1\""));
        bob.send("<FILE><HTTPFILEFINISH SENDER=\"" + AppDriver.BOB_KEY + "\" FILEKEY=\"" + fileKey + "\" ROOMKEY=\"" + roomKey
                + "\" RECVER=\"" + AppDriver.ALICE_KEY + "|\" TYPE=\"UPLOAD\"></HTTPFILEFINISH></FILE>");
    }

    /** The room's messages are on the screen (its list laid out as on a device); true. */
    private static boolean shows(ChatActivity chat) {
        // Measuring and laying out the list at 1000×4000 makes the `RecyclerView` bind its rows as
        // a device would, so the screen's visible-row work runs. Always true, so it can be chained
        // in idle conditions to lay out on every poll.
        RecyclerView list = chat.findViewById(R.id.list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return true;
    }

    /** How many ROOMONE requests the stand-in got. */
    private static int roomOnes(MessengerServer server) {
        // Counts over every packet the server has received since it started, not only since the
        // screen opened.
        int n = 0;
        for (String p : server.getReceived()) {
            if (p.contains("<ROOMONE")) n++;
        }
        return n;
    }

    private static void say(StandInClient peer, String roomKey, String clientKey, String text) throws Exception {
        // Each message is attributed to Bob through USERKEY, whoever the peer is; callers give
        // each a distinct client key.
        peer.send("<CHAT><MSG ROOMKEY=\"" + roomKey + "\" CLIENTKEY=\"" + clientKey + "\" USERKEY=\"" + AppDriver.BOB_KEY
                + "\" EMOTICON=\"\">" + text + "</MSG></CHAT>");
    }

    @Test
    public void afterLoginContactListAndRoomListFillTheProviders() throws Exception {
        MessengerServer server = AppDriver.server();
        String roomKey;
        // Bob's session closes before Alice logs in, so the room and message must reach her
        // through the lists sent after login.
        try (StandInClient bob = StandInClient.login(server, AppDriver.BOB, AppDriver.BOB_PASSWORD)) {
            roomKey = roomWithAlice(bob);
            say(bob, roomKey, "c1", "hello alice");
            assertFalse(bob.await("hello alice", 5000).isEmpty());
        }
        AppDriver.loginToHome(AppDriver.ALICE);
        // Waits both for Carol's contact and for the room before the detail checks.
        assertTrue("contacts and rooms arrive", AppDriver.idleUntil(() ->
                ContactProviderHelper.getInstance().queryContactByUserKey(app(), AppDriver.CAROL_KEY) != null
                        && room(roomKey) != null, 15000));
        assertEquals("Bob Lee", ContactProviderHelper.getInstance().queryContactByUserKey(app(), AppDriver.BOB_KEY).getAlias());
        ChatRoom room = room(roomKey);
        assertEquals("hello alice", room.getLastServerMsgBody());
        // Bob's one message must count as unread, since Alice has not opened the room.
        assertEquals(1, room.getUnreadCount());
    }

    @Test
    public void messagesGoBetweenTwoLoggedInUsersAndTheRoomAppearsForBoth() throws Exception {
        MessengerServer server = AppDriver.server();
        AppDriver.loginToHome(AppDriver.ALICE);
        try (StandInClient bob = StandInClient.login(server, AppDriver.BOB, AppDriver.BOB_PASSWORD)) {
            // alice creates a room with bob: both get it
            MessengerCenterService.registerRoom(app(), new ArrayList<String>(Arrays.asList(AppDriver.BOB_KEY)),
                    new ArrayList<String>(Arrays.asList("Bob Lee")), "Lunch");
            String created = peerGets(bob, "<ROOMCREATE RESULT=\"1\"");
            assertNotNull("bob gets the room", created);
            String roomKey = created.replaceAll("(?s).*ROOMKEY=\"([^\"]*)\".*", "$1");
            assertTrue("alice gets the room", AppDriver.idleUntil(() -> room(roomKey) != null, 20000));

            // bob writes: alice's app stores it and acknowledges it
            say(bob, roomKey, "b1", "see you at noon");
            assertTrue(AppDriver.idleUntil(() -> message(roomKey, "see you at noon") != null, 20000));
            assertEquals(AppDriver.BOB_KEY, message(roomKey, "see you at noon").getUserKey());

            // alice writes: bob gets it
            MessengerCenterService.sendMessage(app(), roomKey, "a1", AppDriver.ALICE_KEY, "", "fine");
            // NUMBER="2" marks the room's second message, Alice's after Bob's "see you at noon".
            // The second `peerGets` finds the same packet again to check its text.
            assertNotNull("bob gets alice's message", peerGets(bob, "USERKEY=\"" + AppDriver.ALICE_KEY + "\" NUMBER=\"2\""));
            assertTrue(peerGets(bob, "USERKEY=\"" + AppDriver.ALICE_KEY + "\" NUMBER=\"2\"").contains(">fine</MSG>"));
        }
    }

    @Test
    public void readMarksAndTypingReachTheOtherSide() throws Exception {
        MessengerServer server = AppDriver.server();
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        try (StandInClient bob = StandInClient.login(server, AppDriver.BOB, AppDriver.BOB_PASSWORD)) {
            String roomKey = roomWithAlice(bob);
            say(bob, roomKey, "b1", "are you there");
            assertTrue(AppDriver.idleUntil(() -> message(roomKey, "are you there") != null, 20000));

            // Bob's one message must show as one unread before Alice opens the room, so the later
            // 0 proves the read.
            assertTrue(AppDriver.idleUntil(() -> room(roomKey).getUnreadCount() == 1, 20000));

            // alice opens the room from the room list: her read mark goes to bob, the room is read
            AppDriver.click(home, R.id.tab_chat);
            ListView rooms = home.findViewById(R.id.home_room_list);
            assertTrue(AppDriver.idleUntil(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() > 0, 20000));
            // Clicks the first row of the room list; with Bob's room the only one Alice has, that
            // opens it.
            rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
            ChatActivity chat = AppDriver.next(home, ChatActivity.class);
            assertNotNull("bob sees alice read his message", peerGets(bob, "USERKEY=\"" + AppDriver.ALICE_KEY + "\"></MSGREAD>"));
            assertTrue("her room is read", AppDriver.idleUntil(() -> shows(chat) && room(roomKey).getUnreadCount() == 0, 20000));
            // the open room asks the server for its members on a change only: once the opening's
            // requests are answered, none while nothing changes
            int[] asked = {-1};
            long[] since = {0};
            AppDriver.idleUntil(() -> {
                if (shows(chat) && roomOnes(server) != asked[0]) {
                    asked[0] = roomOnes(server);
                    since[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - since[0] >= 1000;
            }, 20000);
            // `shows` is always true, so this idles the open screen for the full 3 s while laying
            // out its list on each poll.
            AppDriver.idleUntil(() -> !shows(chat), 3000);
            // Any ROOMONE sent during those idle seconds changes the count and fails here.
            assertEquals("ROOMONE while nothing changed", asked[0], roomOnes(server));
            MessengerCenterService.sendTyping(app(), roomKey, AppDriver.ALICE_KEY, "Alice", 1);
            assertNotNull("bob sees alice typing", peerGets(bob, "NICKNAME=\"Alice\" STATUS=\"1\"></TYPING>"));

            // bob's typing reaches alice's open room
            List<Intent> typing = new ArrayList<Intent>();
            // Listens on Alice's local broadcasts for the typing action the open room receives.
            LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    typing.add(intent);
                }
            }, new IntentFilter("com.miraria.globalmessenger.action.broadcast.typing.msg"));
            bob.send("<CHAT><TYPING ROOMKEY=\"" + roomKey + "\" USERKEY=\"" + AppDriver.BOB_KEY + "\" NICKNAME=\"Bob\" STATUS=\"1\"></TYPING></CHAT>");
            assertTrue("alice sees bob typing", AppDriver.idleUntil(() -> !typing.isEmpty(), 20000));
            // The broadcast must name Bob as the typer through the room-user-key extra.
            assertEquals(AppDriver.BOB_KEY, typing.get(0).getStringExtra("com.miraria.globalmessenger.extra.room.user.key"));

            // alice writes in the open room: stored as she sends it, the server's answer numbers that
            // row, no second copy; the room's history names bob as not having read it; bob reads it
            ((android.widget.EditText) chat.findViewById(R.id.edtMessage)).setText("yes");
            // Sends through the screen's own send button, so the stored row comes from the
            // screen's path.
            AppDriver.click(chat, R.id.kb_icSend);
            String mine = peerGets(bob, ">yes</MSG>");
            assertNotNull(mine);
            // The row must gain a number from the server's answer, proving the answer updated the
            // row sent.
            assertTrue(AppDriver.idleUntil(() -> message(roomKey, "yes") != null && !android.text.TextUtils.isEmpty(message(roomKey, "yes").getNumber()), 20000));
            // Exactly one "yes" row proves the answer updated the stored row instead of adding a
            // copy.
            assertEquals(1, messages(roomKey).stream().filter(m -> "yes".equals(m.getBody())).count());
            // The number is taken from the packet Bob got, so his read mark below names the same
            // message.
            String number = mine.replaceAll("(?s).*NUMBER=\"([^\"]*)\".*", "$1");
            // Asks the server for the room's history so Alice's copy of "yes" gets its unread
            // count.
            MessengerCenterService.startGetTalk(app(), roomKey, 0L, "", 20, "");
            // One unread, Bob's, before his read mark.
            assertTrue(AppDriver.idleUntil(() -> message(roomKey, "yes") != null && message(roomKey, "yes").getCountUnreaded() == 1, 20000));
            bob.send("<CHAT><MSGREAD ROOMKEY=\"" + roomKey + "\" MESSAGE_NUMBER=\"" + number + "\" USERKEY=\"" + AppDriver.BOB_KEY + "\" ></MSGREAD></CHAT>");
            // After Bob's MSGREAD with that number, the count must drop to 0.
            assertTrue("alice sees bob read her message", AppDriver.idleUntil(() -> message(roomKey, "yes").getCountUnreaded() == 0, 20000));
        }
    }

    @Test
    public void aFileOfferedInARoomIsTransferredAndBothSidesSeeIt() throws Exception {
        MessengerServer server = AppDriver.server();
        AppDriver.loginToHome(AppDriver.ALICE);
        try (StandInClient bob = StandInClient.login(server, AppDriver.BOB, AppDriver.BOB_PASSWORD)) {
            String roomKey = roomWithAlice(bob);
            assertTrue(AppDriver.idleUntil(() -> room(roomKey) != null, 20000));
            File file = new File(app().getFilesDir(), "notes.txt");
            Files.write(file.toPath(), "minutes of the meeting".getBytes(StandardCharsets.UTF_8));
            // Alice offers a local file to Bob through the app's HTTP file path, with the category
            // taken from the file name.
            MessengerCenterService.sendFileHttp(app(), roomKey, file.getPath(), file.getName(), FileTypeUtil.getFileCategory(file.getName()),
                    new ArrayList<String>(Arrays.asList(AppDriver.BOB_KEY)), file.length(), false);
            String offer = peerGets(bob, "NAME=\"notes.txt\" PATH=\"\"");
            assertNotNull("bob is offered alice's file", offer);
            String serverFileName = offer.replaceAll("(?s).*SERVERFILENAME=\"([^\"]*)\".*", "$1");
            Map<String, String> get = new LinkedHashMap<String, String>();
            get.put("MIRARIA_MODE", "get");
            get.put("MIRARIA_SERVERFILENAME", serverFileName);
            get.put("MIRARIA_SENDER", AppDriver.BOB_KEY);
            // Downloading in "get" mode as Bob must return exactly the text Alice wrote, proving
            // her upload completed.
            assertEquals("minutes of the meeting", new String(postFile(server, get, new byte[0]),
                    StandardCharsets.UTF_8));
            // Checked at once, not polled: Alice's app has already stored the file message by the
            // time Bob received the offer.
            assertNotNull("alice sees her file in the room", message(roomKey, "notes.txt"));

            // bob offers a file as the app does (offer, upload, finish): alice's room shows it
            bobOffersFile(server, bob, roomKey, "plan.txt");
            assertTrue("alice sees bob's file", AppDriver.idleUntil(() -> message(roomKey, "plan.txt") != null, 20000));
            // The stored file message must be attributed to Bob, not to Alice.
            assertEquals(AppDriver.BOB_KEY, message(roomKey, "plan.txt").getUserKey());
        }
    }

    @Test
    public void anAnswerCarryingAnErrorCodeShowsThatError() throws Exception {
        MessengerServer server = AppDriver.server();
        AppDriver.loginToHome(AppDriver.ALICE);
        try (StandInClient bob = StandInClient.login(server, AppDriver.BOB, AppDriver.BOB_PASSWORD)) {
            String roomKey = roomWithAlice(bob);
            bobOffersFile(server, bob, roomKey, "plan.txt");
            assertTrue(AppDriver.idleUntil(() -> message(roomKey, "plan.txt") != null, 20000));
            Message2 file = message(roomKey, "plan.txt");
            // Saving uses the file message's number and creation date, as stored by Alice's app.
            MessengerCenterService.startSaveClouddiskFile(app(), roomKey, file.getNumber(), file.getCreateDate());
            assertTrue(AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
            assertEquals("plan.txt was saved to the cloud disk.", ShadowToast.getTextOfLatestToast());
            // the server refuses a second save of the same file with RESULT -2
            MessengerCenterService.startSaveClouddiskFile(app(), roomKey, file.getNumber(), file.getCreateDate());
            // Waiting for a second toast, rather than any toast, keeps the first success message
            // from passing this check.
            assertTrue(AppDriver.idleUntil(() -> ShadowToast.shownToastCount() == 2, 20000));
            // The refused second save must show the failure text for the same file.
            assertEquals("Saving plan.txt to the cloud disk failed.", ShadowToast.getTextOfLatestToast());
        }
    }
}
