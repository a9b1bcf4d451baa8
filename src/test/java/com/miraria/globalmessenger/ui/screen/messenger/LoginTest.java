package com.miraria.globalmessenger.ui.screen.messenger;

import static org.junit.Assert.assertTrue;

import com.miraria.globalmessenger.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** start: log in from the login screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void loginWithStandInUserReachesHome() {
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        assertTrue(AppDriver.server().isLoggedIn(AppDriver.ALICE_KEY));
    }
}
