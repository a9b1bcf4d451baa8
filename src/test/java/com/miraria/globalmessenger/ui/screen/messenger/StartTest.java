/*
 * Covers the app's start sequence across several launches inside a single test, with
 * AppDriver.closeApp and AppDriver.launch between them; launch returns the first activity shown,
 * so each test can check what carries over from one start to the next. The notice and permission
 * screens appear only on the first start. On later starts, the app goes to home or to login
 * depending on whether auto login was ticked at the last login, and logging out from settings
 * sends a LOGOUT packet and clears that choice.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.android_permission.PersonalSplashScreenActivity;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.testing.StandInClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import stub.server.MessengerServer;

/** start: the splash and the first screens, auto login on the next start, log out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void startShowsTheSplashThenTheNoticeAndPermissionsOnceThenTheLoginScreen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(splash.get().findViewById(R.id.tv_name));
        // Advancing the main looper by 900 ms, just under a second, with no activity started
        // proves the splash does not move on early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull("the splash stays for a second", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // The splash is closed before launchToLogin so that only one start is in progress.
        splash.close();

        LoginActivity login = AppDriver.launchToLogin();
        // After launchToLogin, the notice is agreed and every permission is granted, which shows
        // launchToLogin went through those screens.
        assertTrue(PersonalSplashScreenActivity.isAgreed(login));
        assertTrue(PermissionUtils.hasAllPermissionsGranted(login));
        assertNotNull(login.findViewById(R.id.ed_password));
        // the notice and the permissions are asked once: the next start goes straight to login
        AppDriver.closeApp();
        assertTrue(AppDriver.launch() instanceof LoginActivity);
        // a login with auto login left unticked is asked for again on the next start
        AppDriver.loginToHome(AppDriver.CAROL);
        AppDriver.closeApp();
        assertTrue(AppDriver.launch() instanceof LoginActivity);
    }

    @Test
    public void autoLoginOnTheNextStartReachesHomeLogsInAgainAndSyncsWhatCameMeanwhile() throws Exception {
        MessengerServer server = AppDriver.server();
        LoginActivity login = AppDriver.launchToLogin();
        ((CheckBox) login.findViewById(R.id.check_box_auto_login)).setChecked(true);
        AppDriver.typeLogin(login, server.getDomain(), AppDriver.ALICE, AppDriver.ALICE_PASSWORD);
        AppDriver.click(login, R.id.bt_login);
        // HomeActivity starts only after the server answers, so the test polls for it and then
        // uses AppDriver.next to take that started activity from the login screen.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.hasStarted(HomeActivity.class), 20000));
        AppDriver.next(login, HomeActivity.class);
        AppDriver.closeApp();
        // Waiting until the server no longer counts ALICE_KEY as logged in makes sure the app
        // misses BOB's room and message while it is away, so they can only arrive by sync.
        assertTrue(AppDriver.idleUntil(() -> !server.isLoggedIn(AppDriver.ALICE_KEY), 5000));
        String roomKey;
        try (StandInClient bob = StandInClient.login(server, AppDriver.BOB, AppDriver.BOB_PASSWORD)) {
            bob.send("<CHAT><ROOMCREATE TAG=\"\" ALIAS=\"\"><ROOM WHO=\"" + AppDriver.ALICE_KEY + "\"/></ROOMCREATE></CHAT>");
            // The regex cuts the ROOMKEY value out of the creation reply; for example,
            // ROOMKEY="r7" yields "r7".
            roomKey = bob.await("<ROOMCREATE RESULT=\"1\"", 20000).replaceAll(".*ROOMKEY=\"([^\"]*)\".*", "$1");
            bob.send("<CHAT><MSG ROOMKEY=\"" + roomKey + "\" CLIENTKEY=\"b1\" EMOTICON=\"\">While you were away</MSG></CHAT>");
            // BOB receiving his own message back confirms the server accepted it before his client
            // is closed.
            assertFalse(bob.await("While you were away", 20000).isEmpty());
        }
        // Packets already received are counted so that the later subList holds only what the
        // relaunch sent.
        int before = server.getReceived().size();

        Activity next = AppDriver.launch();
        assertTrue("next start: " + next, next instanceof HomeActivity);
        assertTrue(AppDriver.idleUntil(() -> server.isLoggedIn(AppDriver.ALICE_KEY), 20000));
        // the service logged in again by itself, with the stored account's user key
        List<String> got = server.getReceived().subList(before, server.getReceived().size());
        // The automatic login sends ID set to ALICE_KEY and an empty PASS.
        assertTrue(got.stream().anyMatch(p -> p.contains("<LOGIN ID=\"" + AppDriver.ALICE_KEY + "\" PASS=\"\"")));
        // the re-login's sync brings the room bob made meanwhile, with his message, into the list
        AppDriver.click(next, R.id.tab_chat);
        ListView rooms = next.findViewById(R.id.home_room_list);
        // The room list fills asynchronously, so the test polls until BOB's room appears with
        // exactly one unread message. The assertion message lists the packets sent since the
        // relaunch to help when the wait fails.
        assertTrue("synced: " + server.getReceived().subList(before, server.getReceived().size()), AppDriver.idleUntil(() -> {
            for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
                Object o = rooms.getAdapter().getItem(i);
                if (o instanceof ChatRoom && roomKey.equals(((ChatRoom) o).getRoomKey())) return ((ChatRoom) o).getUnreadCount() == 1;
            }
            return false;
        }, 20000));
        // its row shows his message, which came with the room in the sync
        int row = -1;
        // A second scan finds the room's position; the previous wait already proved the room is
        // present, so row is never left at -1 here.
        for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
            Object o = rooms.getAdapter().getItem(i);
            if (o instanceof ChatRoom && roomKey.equals(((ChatRoom) o).getRoomKey())) row = i;
        }
        // getView with no recycled view builds a fresh row, whose tv_last_msg must show the synced
        // message.
        assertEquals("While you were away", ((TextView) rooms.getAdapter().getView(row, null, rooms).findViewById(R.id.tv_last_msg)).getText().toString());
    }

    @Test
    public void logoutFromTheSettingsGoesBackToTheLoginScreen() {
        HomeActivity home = AppDriver.loginToHome(AppDriver.CAROL);
        AppDriver.click(home, R.id.tab_setting);
        AppDriver.click(home, R.id.imv_logout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Logging out asks for confirmation, and the positive button of the latest AlertDialog
        // confirms it.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        // The login screen must be started from home while home finishes; the server then drops
        // CAROL_KEY and records a LOGOUT packet.
        LoginActivity login = AppDriver.next(home, LoginActivity.class);
        assertTrue(home.isFinishing());
        assertTrue(AppDriver.idleUntil(() -> !AppDriver.server().isLoggedIn(AppDriver.CAROL_KEY), 20000));
        assertTrue(AppDriver.server().getReceived().stream().anyMatch(p -> p.contains("<LOGOUT")));
        assertFalse(login.isFinishing());
        // the next start asks for the login again
        AppDriver.closeApp();
        assertTrue(AppDriver.launch() instanceof LoginActivity);
    }
}
