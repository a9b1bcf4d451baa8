/*
 * Follows one message from another client to a notification and back again. ALICE logs in and the
 * app is closed, then a StandInClient logged in as BOB creates a room with ALICE_KEY and sends a
 * message, and AppDriver.deliverPushes hands the resulting push to the app. The test fills the
 * notification's reply action with typed text the same way the system UI does and fires its
 * PendingIntent. It then checks that BOB's connection receives the reply attributed to ALICE_KEY,
 * that the success toast shows and that the notification is cleared. The try-with-resources closes
 * BOB's client even when an assertion fails.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.testing.StandInClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.MessengerServer;

/** start: a new message while the app is away shows a notification, and a reply from it reaches the room. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void newMessageNotifiesAndTheReplyFromTheNotificationReachesTheRoom() throws Exception {
        MessengerServer server = AppDriver.server();
        AppDriver.loginToHome(AppDriver.ALICE);
        AppDriver.closeApp();

        try (StandInClient bob = StandInClient.login(server, AppDriver.BOB, AppDriver.BOB_PASSWORD)) {
            bob.send("<CHAT><ROOMCREATE TAG=\"\" ALIAS=\"\"><ROOM WHO=\"" + AppDriver.ALICE_KEY + "\"/></ROOMCREATE></CHAT>");
            String created = bob.await("<ROOMCREATE RESULT=\"1\"", 20000);
            // The regex keeps only the ROOMKEY attribute of the creation reply; for example, a
            // reply containing ROOMKEY="r7" yields "r7". If there is no such attribute, the whole
            // string stays unchanged.
            String roomKey = created.replaceAll(".*ROOMKEY=\"([^\"]*)\".*", "$1");
            bob.send("<CHAT><MSG ROOMKEY=\"" + roomKey + "\" CLIENTKEY=\"b1\" EMOTICON=\"\">Lunch at noon?</MSG></CHAT>");
            // Polling until deliverPushes reports at least one push for ALICE_KEY ensures the
            // message reached the server and was pushed before any notification is inspected.
            assertTrue(AppDriver.idleUntil(() -> AppDriver.deliverPushes(AppDriver.ALICE_KEY) > 0, 20000));

            Context app = RuntimeEnvironment.getApplication();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Exactly one notification is expected, so its title must be BOB's display name and
            // its text must contain the message body.
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("Bob Lee", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Lunch at noon?"));

            NotificationCompat.Action reply = NotificationCompat.getAction(n, 0);
            assertNotNull("the notification offers a reply", reply);
            Intent typed = new Intent();
            Bundle text = new Bundle();
            // The typed text is stored under the result key of the action's first RemoteInput,
            // which is where the app's reply handler reads it.
            text.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "On my way");
            RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
            // Sending the action's PendingIntent with the filled intent delivers the reply just as
            // a tap on the notification's send button would.
            reply.getActionIntent().send(app, 0, typed);

            // With a zero wait, await only checks what BOB has received so far and returns an
            // empty string when nothing matches, so idleUntil keeps the app running between
            // checks.
            assertTrue(AppDriver.idleUntil(() -> !bob.await("On my way", 0).isEmpty(), 20000));
            String toMe = bob.await("On my way", 0);
            assertTrue("bob gets the reply: " + toMe, toMe.contains("USERKEY=\"" + AppDriver.ALICE_KEY + "\""));
            String done = app.getString(R.string.common_successed_reply);
            assertTrue(AppDriver.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()), 20000));
            // After the reply is sent, the app removes the notification, leaving none.
            assertEquals(0, shadowOf(nm).getAllNotifications().size());
        }
    }
}
