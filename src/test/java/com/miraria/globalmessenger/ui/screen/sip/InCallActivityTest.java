/*
 * Runs the app's voice-call flows under Robolectric: each test logs Alice in through AppDriver,
 * moves the call on from the test side, and then checks the dialer (MirariaSipActivity), the call
 * screen (InCallActivity), the missed-call notification or the room's call records. The test side
 * moves calls through CallsRoutes (answer, decline, hang up, ring Alice) and, where a SIP leg is
 * needed, through the nested Phone account. setUp must give the server's users their SIP numbers
 * before any login, because the app only learns them with the contact list. Nearly every check
 * polls with AppDriver.idleUntil, since each screen and server record arrives asynchronously. The
 * helpers below are shared between tests; the tests share no state but the fields that tearDown
 * cleans up.
 */
package com.miraria.globalmessenger.ui.screen.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.andexert.library.RippleView;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.testing.StandInClient;
import com.miraria.globalmessenger.ui.screen.messenger.ChatActivity;
import com.miraria.globalmessenger.ui.screen.messenger.ContactInfoFragment;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.lib.pjsipclient.CallActionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

import app.messenger.ChatDataAccess;
import app.messenger.ContactProviderHelper;
import common.SipAudioManager;
import stub.server.HomeRoutes;
import stub.server.CallsRoutes;
import stub.server.MessengerServer;

/**
 * calls-location: voice calls from the app's start, through the call signalling of the stand-in
 * and the SIP stand-in (org.pjsip.pjsua2). Alice uses the app; Bob's phone is played by the test:
 * its messenger side through CallsRoutes, its SIP side by a pjsua2 account of this process.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest {
    /**
     * Alice's SIP number, set on her server record in setUp; an incoming call reaches her app
     * through it (see the second test's Phone.call).
     */
    private static final String ALICE_SIP = "1001";
    /**
     * Bob's SIP number: the contact must carry it (checked in callBobFromContactInfo) and Phone
     * registers under it.
     */
    private static final String BOB_SIP = "1002";

    private MessengerServer server;
    private CallsRoutes calls;
    /**
     * Set only by tests that need Bob's SIP side; null otherwise, which tearDown allows for.
     */
    private Phone bobPhone;
    /**
     * A field rather than a local so callBobFromContactInfo can share the home screen with the
     * test that calls it.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        server = AppDriver.server();
        calls = CallsRoutes.of(server);
        // Set before any login: the app reads SIP numbers only when it loads the contact list.
        // Carol has none unless a test sets one, which is what hides the call item in her room.
        server.getUser(AppDriver.ALICE).sipNumber = ALICE_SIP;
        server.getUser(AppDriver.ALICE).sipPassword = "alice-sip";
        server.getUser(AppDriver.BOB).sipNumber = BOB_SIP;
    }

    @After
    public void tearDown() {
        // Ends any call the app still holds first, so no call leaks into the next test; Bob's
        // account is then shut down and the driver reset.
        CallActionHandler.stopCall(RuntimeEnvironment.getApplication(), true);
        if (bobPhone != null) bobPhone.shutdown();
        AppDriver.tearDown();
    }

    @Test
    public void callFromContactInfoShowsCallScreenWithMuteSpeakerAndHangUp() throws Exception {
        MirariaSipActivity dialer = callBobFromContactInfo();

        // the stand-in gave the call its key; Bob accepts it and the call screen opens as the
        // dialer calls his phone, which answers when the call reaches it
        CallsRoutes.Call call = calls.getCalls().get(0);
        // The first call the server recorded must be addressed to Bob's user key.
        assertEquals(AppDriver.BOB_KEY, call.to);
        // Result 1 is acceptance, as the incoming test shows when it waits for result 1 once the
        // app takes a call; 2 is decline.
        calls.answer(call.sipKey, 1);
        // 20 seconds, because the dialer only finishes once the SIP call has been placed and
        // answered by Bob's phone.
        assertTrue(AppDriver.idleUntil(dialer::isFinishing, 20000));
        InCallActivity screen = AppDriver.next(dialer, InCallActivity.class);
        assertEquals("Bob Lee", ((TextView) screen.findViewById(R.id.tv_number)).getText().toString());
        assertConnected(screen);

        // mute, hide and speaker look apart, and mute and speaker look on once tapped
        View mute = screen.findViewById(R.id.bt_mute);
        View speaker = screen.findViewById(R.id.bt_speaker);
        int muteOff = look(mute);
        int speakerOff = look(speaker);
        // Putting the three colours in a set and expecting size 3 proves no two buttons share a
        // look; if mute and hide matched, the size would be 2.
        assertEquals(3, new HashSet<>(Arrays.asList(muteOff, look(screen.findViewById(R.id.bt_hide)), speakerOff)).size());
        // The same audio manager the screen drives, read back to prove the taps changed real audio
        // state and not only the button art.
        SipAudioManager audio = SipAudioManager.getInstance(screen);
        mute.performClick();
        assertTrue(audio.isMicrophoneMute());
        assertNotEquals(muteOff, look(mute));
        speaker.performClick();
        assertTrue(audio.isSpeakerOn());
        assertNotEquals(speakerOff, look(speaker));

        // The first image inside the end-call control is the hang-up button; the screen must
        // finish at once, while Bob's side ends asynchronously.
        screen.findViewById(R.id.incall_endcall).findViewById(R.id.imv_first).performClick();
        assertTrue(screen.isFinishing());
        // Bob's phone sees DISCONNECTED only through its onCallState callback, hence the poll.
        assertTrue(AppDriver.idleUntil(() -> bobPhone.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 20000));
    }

    @Test
    public void incomingCallIsAnsweredOnTheCallScreen() throws Exception {
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        // Bob's phone does not auto-answer here; in this test it places the SIP call itself.
        bobPhone = new Phone(BOB_SIP, sipHost(), false);
        contact(AppDriver.BOB_KEY);
        // The server pushes a call from Bob to Alice; the returned key is how the test later finds
        // the call's result.
        String sipKey = calls.call(AppDriver.BOB_KEY, AppDriver.ALICE_KEY, false);
        // Gives the push time to reach the app and start the ringing screen before AppDriver.next
        // looks for it.
        AppDriver.idle(500);
        MirariaSipActivity ringing = AppDriver.next(home, MirariaSipActivity.class);
        assertEquals("Bob Lee", ((TextView) ringing.findViewById(R.id.tv_number)).getText().toString());
        allowPermissions(ringing);

        // once registered, the app takes the call; Bob's phone then rings Alice's SIP number
        assertTrue(AppDriver.idleUntil(() -> calls.find(sipKey).result == 1, 5000));
        Call bobCall = bobPhone.call("sip:" + ALICE_SIP + "@" + sipHost());
        // CONFIRMED means Alice's app answered the SIP INVITE, which is what moves the ringing
        // screen on to the call screen.
        assertTrue(AppDriver.idleUntil(() -> bobPhone.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, 20000));
        InCallActivity screen = AppDriver.next(ringing, InCallActivity.class);
        assertConnected(screen);

        // Bob ends the call from his side; the call screen must then close on its own.
        bobCall.hangup(new CallOpParam(true));
        assertTrue(AppDriver.idleUntil(screen::isFinishing, 5000));
    }

    @Test
    public void incomingCallIsDeclined() {
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        String sipKey = calls.call(AppDriver.BOB_KEY, AppDriver.ALICE_KEY, false);
        AppDriver.idle(500);
        MirariaSipActivity ringing = AppDriver.next(home, MirariaSipActivity.class);

        // The second image inside the answer control is decline; the server must record result 2
        // for the call.
        ringing.findViewById(R.id.incall_answer).findViewById(R.id.imv_second).performClick();
        assertTrue(AppDriver.idleUntil(() -> calls.find(sipKey).result == 2, 5000));
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void unansweredCallEndedByTheCalleeLeavesMissedCallNotification() throws Exception {
        MirariaSipActivity dialer = callBobFromContactInfo();

        // Bob hangs up before anyone answered, which the app must turn into a missed call.
        calls.hangUp(calls.getCalls().get(0).sipKey, AppDriver.BOB_KEY);
        NotificationManager nm = (NotificationManager) dialer.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppDriver.idleUntil(() -> missedCall(nm) != null, 5000));
        // The notification's text names the caller; its title is matched in missedCall.
        assertEquals("Bob Lee", missedCall(nm).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(dialer.isFinishing());
    }

    @Test
    public void callFromTheRoomDeclinedByTheCalleeClosesTheDialerAndIsRecordedInTheRoom() throws Exception {
        // Bob stays logged in as a client for the whole test; try-with-resources logs him out at
        // the end.
        try (StandInClient bob = StandInClient.login(server, AppDriver.BOB, AppDriver.BOB_PASSWORD)) {
            // A room with no name, Bob and Alice as members and a first message; its key is used
            // to open the room and count its records.
            String roomKey = HomeRoutes.addRoom(server, "", new String[]{AppDriver.BOB_KEY, AppDriver.ALICE_KEY}, "hi").key;
            String carolRoomKey = HomeRoutes.addRoom(server, "", new String[]{AppDriver.CAROL_KEY, AppDriver.ALICE_KEY}, "hello").key;
            home = AppDriver.loginToHome(AppDriver.ALICE);
            // Bob's phone would answer, yet the check after the decline expects its state to stay
            // null: a declined call must never reach his SIP side.
            bobPhone = new Phone(BOB_SIP, sipHost(), true);
            // Waits until the contact list is loaded, so the menu checks below see Carol without a
            // SIP number.
            contact(AppDriver.CAROL_KEY);

            // Carol has no SIP number: her room's menu offers no call
            ChatActivity carolRoom = AppDriver.openRoom(home, carolRoomKey);
            AppDriver.waitForText(carolRoom, "Carol Park");
            assertFalse(menuShows(carolRoom, R.id.menu_chat_call));
            carolRoom.onBackPressed();
            // Brings the home screen back to the front so the next openRoom starts from it.
            AppDriver.controller(home).restart().resume();

            // in her room with Bob, Alice taps Call: the dialer calls him, and he declines
            ChatActivity chat = AppDriver.openRoom(home, roomKey);
            assertTrue(menuShows(chat, R.id.menu_chat_call));
            shadowOf(chat).clickMenuItem(R.id.menu_chat_call);
            allowPermissions(chat);
            MirariaSipActivity dialer = AppDriver.next(chat, MirariaSipActivity.class);
            assertEquals("Bob Lee", ((TextView) dialer.findViewById(R.id.tv_number)).getText().toString());
            allowPermissions(dialer);
            assertTrue(AppDriver.idleUntil(() -> !calls.getCalls().isEmpty(), 5000));
            assertEquals(AppDriver.BOB_KEY, calls.getCalls().get(0).to);
            // Result 2 declines the call for Bob.
            calls.answer(calls.getCalls().get(0).sipKey, 2);
            assertTrue(AppDriver.idleUntil(dialer::isFinishing, 5000));
            assertEquals(null, bobPhone.state);

            // back in the room, its history brings the call's record, which opens no call screen
            AppDriver.controller(chat).restart().resume();
            assertTrue(AppDriver.idleUntil(() -> callRecords(chat, roomKey) == 1, 20000));
            // Loading the record must not start a new dialer.
            assertFalse(AppDriver.hasStarted(MirariaSipActivity.class));
        }
    }

    /** How many call records the app keeps for a room. */
    private static int callRecords(Context context, String roomKey) {
        // Looks up the room's local id, which the message query needs.
        ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(context, roomKey);
        int records = 0;
        try (Cursor c = ChatDataAccess.getInstance().queryMessages(context, room.getRoomId(), 0, 0)) {
            while (c.moveToNext()) {
                // Messages of type 8 are the ones counted as call records.
                if (new Message2(c).getType() == 8) records++;
            }
        }
        return records;
    }

    /** Whether the room's menu (its toolbar's) comes to show the item. */
    private static boolean menuShows(ChatActivity chat, int id) {
        // The menu belongs to the room's toolbar, so it is read from there.
        Menu menu = ((Toolbar) chat.findViewById(R.id.toolBar)).getMenu();
        // Polls up to 5 seconds because the menu is filled after the room loads; returns false
        // rather than failing, so callers can assert either way.
        return AppDriver.idleUntil(() -> menu.findItem(id) != null && menu.findItem(id).isVisible(), 5000);
    }

    @Test
    public void groupCallFromTheRoomsMenuRingsItsMembersAndItsRecordCallsThemAgain() throws Exception {
        // Carol gets a SIP number here, so every member of the group can be called.
        server.getUser(AppDriver.CAROL).sipNumber = "1003";
        try (StandInClient bob = StandInClient.login(server, AppDriver.BOB, AppDriver.BOB_PASSWORD);
             StandInClient carol = StandInClient.login(server, AppDriver.CAROL, AppDriver.CAROL_PASSWORD)) {
            String roomKey = HomeRoutes.addRoom(server, "Team", new String[]{AppDriver.BOB_KEY, AppDriver.ALICE_KEY, AppDriver.CAROL_KEY}, "hi").key;
            HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
            contact(AppDriver.CAROL_KEY);
            ChatActivity chat = AppDriver.openRoom(home, roomKey);

            // Alice taps Call in the room's menu: the room is called
            assertTrue(menuShows(chat, R.id.menu_chat_call));
            shadowOf(chat).clickMenuItem(R.id.menu_chat_call);
            allowPermissions(chat);
            MirariaSipActivity dialer = AppDriver.next(chat, MirariaSipActivity.class);
            // The dialer lists the called members joined by ", "; trim drops surrounding spaces.
            assertEquals("Bob Lee, Carol Park", ((TextView) dialer.findViewById(R.id.tv_number)).getText().toString().trim());
            allowPermissions(dialer);

            // the stand-in rings bob and carol with the room's group call
            assertTrue("server got " + server.getReceived(), AppDriver.idleUntil(() -> calls.getCalls().stream()
                    .filter(c -> c.from.equals(AppDriver.ALICE_KEY)).count() == 2, 20000));
            for (StandInClient member : new StandInClient[]{bob, carol}) {
                // Each member's client must receive a push naming Alice and the room, and it must
                // be a CREATEGROUPSIP.
                String rung = member.await("USERKEY=\"" + AppDriver.ALICE_KEY + "\" ROOMKEY=\"" + roomKey + "\"", 5000);
                assertTrue(rung, rung.contains("<CREATEGROUPSIP"));
            }

            // with the answer, Alice's dialer calls the group's conference, which the VoIP server answers
            assertTrue(AppDriver.idleUntil(dialer::isFinishing, 20000));
            InCallActivity screen = AppDriver.next(dialer, InCallActivity.class);
            assertConnected(screen);

            // she hangs up; back in the room, a tap on the call's record calls the room again
            screen.findViewById(R.id.incall_endcall).findViewById(R.id.imv_first).performClick();
            AppDriver.controller(chat).restart().resume();
            assertTrue(AppDriver.idleUntil(() -> groupCallRow(chat) != null, 20000));
            groupCallRow(chat).performClick();
            AppDriver.next(chat, MirariaSipActivity.class);
            // The first group call rang 2 members; calling again from the record rings them both
            // again, so Alice's calls reach 2 + 2 = 4.
            assertTrue(AppDriver.idleUntil(() -> calls.getCalls().stream().filter(c -> c.from.equals(AppDriver.ALICE_KEY)).count() == 4, 20000));
        }
    }

    /**
     * What a finger on the room's group call status reaches: the nearest view of its row, from
     * the status text up, that takes a click (the list laid out as on a screen), or null.
     */
    private static View groupCallRow(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.list_view);
        // The list is given an exact size and laid out by hand, because a RecyclerView only
        // creates its rows during layout; the tall 1000 by 4000 area lets many rows be bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(R.id.tc_status_call);
            while (v != null && v != list && !v.isClickable()) v = (View) v.getParent();
            // The first row that has a status text and a clickable ancestor wins; rows without one
            // give null from findViewById and are skipped.
            if (v != null && v != list) return v;
        }
        return null;
    }

    /** Alice logs in, opens Bob's contact information and taps its call button; the dialer places the call. */
    private MirariaSipActivity callBobFromContactInfo() throws Exception {
        home = AppDriver.loginToHome(AppDriver.ALICE);
        bobPhone = new Phone(BOB_SIP, sipHost(), true);
        RosterUser bob = contact(AppDriver.BOB_KEY);
        // The contact must carry the SIP number set in setUp, or the contact screen would have no
        // call to make.
        assertEquals(BOB_SIP, bob.getSipPhone());
        home.onContactClick(home, bob);
        // Lets the contact screen's fragment transaction complete before it is looked up by its
        // tag.
        AppDriver.idle(300);
        ContactInfoFragment info = (ContactInfoFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_home_contact_info");
        // Calls the ripple's completion callback directly, which is where the contact screen
        // starts the call.
        info.onComplete((RippleView) info.requireView().findViewById(R.id.ripple_voice_call));
        MirariaSipActivity dialer = AppDriver.next(home, MirariaSipActivity.class);
        allowPermissions(dialer);
        // The dialer has placed the call once the server has recorded it; callers then read the
        // first recorded call.
        assertTrue(AppDriver.idleUntil(() -> !calls.getCalls().isEmpty(), 5000));
        return dialer;
    }

    /** The call screen comes to show the connected call: no status line, its time running. */
    private static void assertConnected(InCallActivity screen) {
        TextView status = screen.findViewById(R.id.tv_status);
        Chronometer timer = screen.findViewById(R.id.elapsedTime);
        // The running timer is the sign of a connected call; on timeout the message shows what the
        // status line said instead.
        assertTrue("status " + status.getText(), AppDriver.idleUntil(() -> timer.getVisibility() == View.VISIBLE, 20000));
        assertEquals("", status.getText().toString());
    }

    /** The colour a button shows in its present state (its art's shape, clear of its word). */
    private static int look(View button) {
        // The background if the view has one, otherwise the image of an ImageView; a view with
        // neither fails with a cast error.
        Drawable shown = button.getBackground() != null ? button.getBackground() : ((ImageView) button).getDrawable();
        // getCurrent picks the layer a state list shows for the button's present state, so the
        // colour follows taps.
        Drawable art = shown.getCurrent();
        if (art instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) art).getBitmap();
            // Samples the bitmap at its horizontal centre, one sixth down from the top, above the
            // word: a 60 by 60 image is read at (30, 10).
            return b.getPixel(b.getWidth() / 2, b.getHeight() / 6);
        }
        // Shape art has no bitmap; its fill colour is used instead.
        return ((GradientDrawable) art).getColor().getDefaultColor();
    }

    /** The contact once the app has the contact list. */
    private static RosterUser contact(String userKey) {
        Context app = RuntimeEnvironment.getApplication();
        // Polls up to 20 seconds for the contact list; on timeout the message shows what the
        // server received.
        assertTrue("contact list loaded; server got " + AppDriver.server().getReceived(), AppDriver.idleUntil(
                () -> ContactProviderHelper.getInstance().queryContactByUserKey(app, userKey) != null, 20000));
        return ContactProviderHelper.getInstance().queryContactByUserKey(app, userKey);
    }

    private static Notification missedCall(NotificationManager nm) {
        // Missed-call notifications are recognised by the app's missed-call title string.
        String title = RuntimeEnvironment.getApplication().getString(R.string.call_state_miss_call);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            // contentEquals compares the title's characters, so a styled title still matches; null
            // when no such notification exists.
            if (t != null && title.contentEquals(t)) return n;
        }
        return null;
    }

    /** The SIP server the app was given: the stand-in's host. */
    private static String sipHost() {
        Application app = RuntimeEnvironment.getApplication();
        // The SIP server address the app was given with its session, so Bob's phone registers
        // where the app does.
        return SessionUtil.getVoiceIPServer(app).getSipIP(app);
    }

    /** The user allows the microphone if asked: the screen's dialog asks the system, which grants it. */
    private static void allowPermissions(FragmentActivity activity) {
        // Gives the screen time to show its permission dialog.
        AppDriver.idle(200);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Taps the positive button of any alert dialog shown in a dialog fragment, which moves
            // the screen on to the system permission request.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() instanceof AlertDialog) {
                ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf((Activity) activity).getLastRequestedPermission();
        if (request == null) return; // allowed at the start already
        // Only the microphone is granted, whatever else was requested.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        AppDriver.idle(300);
    }

    /** Bob's SIP phone: registered with the SIP stand-in, answering incoming calls when told to. */
    private static final class Phone extends Account {
        private final boolean answer;
        /**
         * Written by pjsua2 callbacks and read by the test's polling lambdas, so volatile makes
         * each write visible to the test; null until a call of this account first changes state.
         */
        volatile pjsip_inv_state state;

        Phone(String number, String host, boolean answer) throws Exception {
            this.answer = answer;
            AccountConfig config = new AccountConfig();
            config.setIdUri("sip:" + number + "@" + host);
            config.getRegConfig().setRegistrarUri("sip:" + host);
            // Digest credentials for any realm ("*"), the number as user name, data type 0 meaning
            // a plain-text password.
            config.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", number, 0, "bob-sip"));
            // Creates the account; with the registrar set, it registers Bob's number with that SIP
            // server.
            create(config);
        }

        @Override
        public void onIncomingCall(OnIncomingCallParam prm) {
            try {
                // Wraps the incoming call in a PhoneCall so its state changes reach the state
                // field.
                Call call = new PhoneCall(this, prm.getCallId());
                // Answers only when the phone was built to answer; otherwise the call is left
                // ringing.
                if (answer) call.answer(new CallOpParam(true));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        Call call(String uri) throws Exception {
            Call call = new PhoneCall(this);
            // The caller keeps the returned call, so it can hang it up later.
            call.makeCall(uri, new CallOpParam(true));
            return call;
        }

        private final class PhoneCall extends Call {
            PhoneCall(Account account) {
                super(account);
            }

            PhoneCall(Account account, int id) {
                super(account, id);
            }

            @Override
            public void onCallState(OnCallStateParam prm) {
                try {
                    // Reads the call's state on each callback; the latest callback's state is the
                    // one the test sees.
                    state = getInfo().getState();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
