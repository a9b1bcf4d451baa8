package com.miraria.globalmessenger.ui.screen.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.miraria.bravotalk.R;
import com.miraria.lib.pjsipclient.CallActionHandler;
import com.miraria.lib.pjsipclient.CallInfo;
import com.miraria.lib.pjsipclient.SipClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * calls-location: place a voice call through the SIP stand-in and follow it on the call screen.
 * The app's Application (GlobalMessenger) does not compile yet, so the plain Application is used;
 * this test moves behind the app's start once it does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InCallActivityTest {

    @Test
    public void placedCallShowsNumberAndClosesWhenStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SipClient client = new SipClient();
        client.setServer("127.0.0.1");
        client.setMyPhone("1001");
        client.setPassword("pw");
        CallActionHandler.start(app, client);
        int id = CallActionHandler.makeCall(app, null, "1002", false);
        assertTrue(id >= 0);

        Intent intent = new Intent(app, InCallActivity.class)
                .putExtra("com.miraria.lib.pjsipclient.bundle.callInfo", new CallInfo("1001", id, null))
                .putExtra("bundle_extra_user_key", "1002");
        ActivityController<InCallActivity> c = Robolectric.buildActivity(InCallActivity.class, intent).setup();
        InCallActivity a = c.get();
        ShadowLooper.idleMainLooper();
        assertEquals("1002", ((TextView) a.findViewById(R.id.tv_number)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.tv_status)).getText().length() > 0);
        assertFalse(a.isFinishing());

        CallActionHandler.stopCall(app, true);
        // the screen closes from its quit timer (a real 500 ms java.util.Timer) after the stack stops
        for (int waited = 0; !a.isFinishing() && waited < 5000; waited += 50) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
    }
}
