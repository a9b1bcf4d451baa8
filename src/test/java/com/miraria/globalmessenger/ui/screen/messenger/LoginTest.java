/*
 * Drives the login screen through AppDriver against the MessengerServer that AppDriver.server()
 * provides, and checks each outcome on both sides: the activity's state and its toasts in the app,
 * and the server's login state and received packets. One test logs in successfully, and the others
 * cover a refused password, input rejected before any network contact, and an unreachable address.
 * AppDriver.tearDown runs after every test, so no test relies on a session left by another.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** start: log in from the login screen against the stand-in, and the login's errors. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void loginWithStandInUserReachesHome() {
        // loginToHome runs the whole login and returns the home screen, so both sides must agree:
        // home is still open and the server counts ALICE_KEY as logged in.
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        assertFalse(home.isFinishing());
        assertTrue(AppDriver.server().isLoggedIn(AppDriver.ALICE_KEY));
    }

    @Test
    public void wrongPasswordShowsTheServersRefusal() {
        LoginActivity login = AppDriver.launchToLogin();
        AppDriver.typeLogin(login, AppDriver.server().getDomain(), AppDriver.ALICE, "not-her-password");
        AppDriver.click(login, R.id.bt_login);
        String refused = login.getString(R.string.err_login_auth_error);
        // The refusal arrives asynchronously, so the test polls for up to 20 seconds until the
        // latest toast equals err_login_auth_error instead of checking once.
        assertTrue(AppDriver.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // A further 500 ms lets anything that follows the refusal run before the test checks that
        // the login screen stayed open and the server holds no session.
        AppDriver.idle(500);
        assertFalse(login.isFinishing());
        assertFalse(AppDriver.server().isLoggedIn(AppDriver.ALICE_KEY));
        // The first packet the server received carries the typed password, which shows the request
        // really reached the server and was refused there.
        assertTrue(AppDriver.server().getReceived().get(0).contains("PASS=\"not-her-password\""));
    }

    @Test
    public void anEmptyFieldOrAnAddressWithAPortIsRefusedBeforeAnythingIsSent() {
        LoginActivity login = AppDriver.launchToLogin();
        AppDriver.typeLogin(login, AppDriver.server().getDomain(), AppDriver.ALICE, "");
        AppDriver.click(login, R.id.bt_login);
        AppDriver.idle(300);
        // An empty password gives login_error_msg, and a domain with a port gives the separate
        // login_error_msg_1.
        assertEquals(login.getString(R.string.login_error_msg), ShadowToast.getTextOfLatestToast());

        AppDriver.typeLogin(login, AppDriver.server().getDomain() + ":80", AppDriver.ALICE, AppDriver.ALICE_PASSWORD);
        AppDriver.click(login, R.id.bt_login);
        AppDriver.idle(300);
        assertEquals(login.getString(R.string.login_error_msg_1), ShadowToast.getTextOfLatestToast());
        // No packet arrived and no MessengerCenterService exists, which proves both checks run
        // before the app contacts the server at all.
        assertTrue(AppDriver.server().getReceived().isEmpty());
        assertEquals(null, AppDriver.service(MessengerCenterService.class));
    }

    @Test
    public void anUnreachableServerEndsTheLoginWithTheNetworkError() {
        LoginActivity login = AppDriver.launchToLogin();
        // the stand-ins take 127.0.0.2 to .250: nothing listens on .251
        AppDriver.typeLogin(login, "127.0.0.251", AppDriver.ALICE, AppDriver.ALICE_PASSWORD);
        AppDriver.click(login, R.id.bt_login);
        String error = login.getString(R.string.err_login_network_error);
        // Up to 30 seconds are allowed for err_login_network_error to appear.
        assertTrue(AppDriver.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 30000));
        // The latest dialog is the login's progress, and it must be dismissed once the error ends
        // the attempt.
        assertFalse("the progress is gone", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
    }
}
