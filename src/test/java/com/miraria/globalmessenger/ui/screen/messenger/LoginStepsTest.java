/*
 * Tests the two login-screen paths that the test server answers: the OTP step, turned on with
 * setWebLogin, and the forgot-password form. Each test launches LoginActivity through AppDriver,
 * fills fields and clicks buttons, then waits for a toast or a started HomeActivity. It then
 * checks what MessengerServer recorded: the issued OTP code, the messages it received and the
 * recovery requests.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.MessengerServer;

/** start: the OTP step of web login and forgot password, each answered by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginStepsTest {

    /**
     * Runs after every test so AppDriver's cleanup is never skipped, even after a failure.
     */
    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void otpStepAsksForTheCodeRefusesAWrongOneAndLogsInWithTheRightOne() {
        MessengerServer server = AppDriver.server();
        // Turned on before the login screen launches, so this login goes through the OTP step.
        server.setWebLogin(true);
        LoginActivity login = AppDriver.launchToLogin();
        AppDriver.typeLogin(login, server.getDomain(), AppDriver.BOB, AppDriver.BOB_PASSWORD);
        AppDriver.click(login, R.id.bt_login);
        assertTrue("the OTP screen opens", AppDriver.idleUntil(() -> login.findViewById(R.id.ed_otp) != null, 20000));
        assertNotNull(server.getLastOtpCode());

        ((EditText) login.findViewById(R.id.ed_otp)).setText("000000".equals(server.getLastOtpCode()) ? "111111" : "000000");
        AppDriver.click(login, R.id.bt_next);
        assertTrue(AppDriver.idleUntil(() -> "The OTP code is wrong.".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // A refused code must send nothing to the server.
        assertTrue(server.getReceived().isEmpty());

        ((EditText) login.findViewById(R.id.ed_otp)).setText(server.getLastOtpCode());
        AppDriver.click(login, R.id.bt_next);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.hasStarted(HomeActivity.class), 20000));
        AppDriver.next(login, HomeActivity.class);
        assertTrue(server.isLoggedIn(AppDriver.BOB_KEY));
        // The first message the server received carries HTTPLOGIN="1", marking the login that
        // passed the OTP step.
        assertTrue(server.getReceived().get(0).contains("HTTPLOGIN=\"1\""));
    }

    @Test
    public void forgotPasswordSendsTheRecoveryAndShowsTheAnswer() {
        MessengerServer server = AppDriver.server();
        LoginActivity login = AppDriver.launchToLogin();
        // Leaves the user ID and password blank and fills in only the domain.
        AppDriver.typeLogin(login, server.getDomain(), "", "");
        // the link is hidden by LoginFragment.loadSavedValues; its click is what opens the screen
        AppDriver.click(login, R.id.tv_forgot_password);
        AppDriver.idle(300);
        ((EditText) login.findViewById(R.id.ed_user_id)).setText(AppDriver.CAROL);
        ((EditText) login.findViewById(R.id.ed_name)).setText("Nobody");
        AppDriver.click(login, R.id.bt_send);
        // The expected refusal is the string resource with the server's reason put into its
        // placeholder.
        String refused = String.format(login.getString(R.string.login_send_reset_password_to_phone_failed),
                "No user with this ID and name.");
        assertTrue(AppDriver.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 20000));

        ((EditText) login.findViewById(R.id.ed_name)).setText("Carol Park");
        AppDriver.click(login, R.id.bt_send);
        String sent = login.getString(R.string.login_send_reset_password_to_phone_success);
        assertTrue(AppDriver.idleUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Only the accepted request is recorded, as user ID and name; the refused "Nobody" request
        // is absent.
        assertEquals("[carol:Carol Park]", server.getRecoveries().toString());
    }
}
