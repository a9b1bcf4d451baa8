/*
 * Helpers shared by the fire-service tests. They register the fire room on the test server and log
 * a user in to home. They open the room and read what a screen shows. What is shown is the visible
 * TextViews' texts, each wrapped in square brackets and joined in tree order. The brackets let
 * callers match a whole text with "[" + text + "]" instead of any substring. Waits go through
 * AppDriver.idleUntil with a 20000 ms limit.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.ui.screen.messenger.ChatActivity;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;

import org.robolectric.shadows.ShadowToast;

import stub.server.Fire119Routes;

/** Shared steps of the fire-service tests. */
final class FireSteps {
    static final String ROOM = "F1";
    static final String FIRE_CODE = "FC7";

    private FireSteps() {
    }

    static Fire119Routes routes() {
        return Fire119Routes.of(AppDriver.server());
    }

    /** Logs the user in (alice and bob share the fire room ROOM) and returns home. */
    static HomeActivity home(String user) {
        // The room is added before login, on each call, with alice's and bob's keys as members.
        // Its fireGps is what the survey address carries.
        Fire119Routes.addFireRoom(AppDriver.server(), ROOM, "Fire room", FIRE_CODE, new String[]{AppDriver.ALICE_KEY, AppDriver.BOB_KEY}, "On scene")
                .fireGps = "37.5665,126.9780";
        return AppDriver.loginToHome(user);
    }

    /** Opens the fire room from home's room tab, as the user does. */
    static ChatActivity openRoom(HomeActivity home) {
        return AppDriver.openRoom(home, ROOM);
    }

    /** Idles until the view tree of the activity shows the text. */
    static void waitForText(Activity a, String text) {
        // On failure the message lists everything the screen showed.
        assertTrue("'" + text + "' on " + a.getClass().getSimpleName() + ": " + texts(a),
                AppDriver.idleUntil(() -> texts(a).contains(text), 20000));
    }

    static String texts(Activity a) {
        return textsOf(a.getWindow().getDecorView());
    }

    static String textsOf(View v) {
        StringBuilder sb = new StringBuilder();
        walk(v, sb);
        return sb.toString();
    }

    private static void walk(View v, StringBuilder sb) {
        // A hidden or gone view hides its whole subtree, so nothing under it is appended.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), sb);
    }

    static boolean toastShown(String text) {
        // Only the latest toast is compared, so a matching toast followed by another one is not
        // seen.
        return AppDriver.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }
}
