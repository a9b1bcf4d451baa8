package com.miraria.globalmessenger.ui.screen.messenger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.garteno.android.painting.ActivityPainter;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.testing.StandInClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * media: paint a note in a room (the attach menu's note item opens the painter) and save it: the
 * painting goes back to the chat and reaches bob as a photo. Real pixels need Robolectric's
 * native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityPainterTest {

    @After
    public void tearDown() {
        // Reuses the chat tests' teardown, which destroys every screen that ChatActivityTest.next
        // and openRoom recorded, then resets AppDriver.
        new ChatActivityTest().tearDown();
    }

    private static void stroke(View v, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up at one height, 10 ms apart, draw a single horizontal line from x0 to
        // x1.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));
    }

    @Test
    public void aNotePaintedInARoomIsSavedAndSentAndUndoTakesBackTheLastStroke() throws Exception {
        try (ChatActivityTest.Bob bob = new ChatActivityTest.Bob()) {
            ChatActivity chat = ChatActivityTest.openRoom(bob);
            AppDriver.click(chat, R.id.kb_icMoremenu);
            GridView more = chat.findViewById(R.id.grid_view_more);
            int at = -1;
            for (int i = 0; i < more.getAdapter().getCount(); i++) {
                // The note item is found by its key; its position in the grid is not relied on.
                if ("writenote".equals(((app.messenger.MenuAdapter) more.getAdapter()).getItemKey(i))) at = i;
            }
            more.performItemClick(more.getAdapter().getView(at, null, more), at, at);
            Intent request = shadowOf(chat).peekNextStartedActivityForResult().intent;
            // Opened through ChatActivityTest.next, so the painter is also destroyed at teardown.
            ActivityPainter painter = ChatActivityTest.next(chat, ActivityPainter.class);

            // The painting view is the content's first child; its size is the view's laid-out size
            // in the test's screen.
            View paint = ((ViewGroup) painter.findViewById(android.R.id.content)).getChildAt(0);
            int w = paint.getWidth(), h = paint.getHeight();
            stroke(paint, w / 4f, w * 3 / 4f, h / 4f);
            // The second stroke, at three quarters of the height, is the one the undo below must
            // remove.
            stroke(paint, w / 4f, w * 3 / 4f, h * 3 / 4f);
            ShadowActivity shadow = shadowOf(painter);
            assertTrue(shadow.clickMenuItem(1)); // Undo
            // barItem also checks that Save sits in the action bar above the content before it is
            // tapped.
            assertTrue(ChatActivityTest.barItem(painter, "Save").performClick());
            assertTrue(painter.isFinishing());

            AppDriver.controller(painter).pause().stop().destroy();
            // Restarted, given the result, then resumed: the same order Android uses, where the
            // result arrives before the screen resumes.
            AppDriver.controller(chat).restart();
            shadowOf(chat).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
            AppDriver.controller(chat).resume();
            // The chat offers the picture to bob in a packet whose file name begins with "paint_".
            String offer = bob.await("NAME=\"paint_");
            assertNotNull("painting sent", offer);
            Map<String, String> get = new HashMap<>();
            get.put("MIRARIA_MODE", "get");
            // Takes the SERVERFILENAME attribute out of the offer packet; (?s) lets the pattern
            // cross line breaks.
            get.put("MIRARIA_SERVERFILENAME", offer.replaceAll("(?s).*SERVERFILENAME=\"([^\"]*)\".*", "$1"));
            get.put("MIRARIA_SENDER", AppDriver.BOB_KEY);
            // An empty POST body with the mode header set to "get" makes the file route answer
            // with the stored picture's bytes.
            byte[] sent = StandInClient.post(AppDriver.server(), "/winapp/jdoe/messenger_file.php", get, new byte[0]);
            Bitmap png = BitmapFactory.decodeByteArray(sent, 0, sent.length);
            int pw = png.getWidth(), ph = png.getHeight();
            // the chat sends images recompressed: the stroke is red, the undone one's row white
            int kept = png.getPixel(pw / 2, ph / 4), undone = png.getPixel(pw / 2, ph * 3 / 4);
            assertTrue(Color.red(kept) > 200 && Color.green(kept) < 60);
            // The undone row must be light (red and green both above 200), so the second stroke is
            // missing from the saved picture.
            assertTrue(Color.red(undone) > 200 && Color.green(undone) > 200);
        }
    }
}
