/*
 * Builds small single-colour PNGs in memory, puts one on the server as a contact photo or sends
 * one as a chat file, and then polls the UI until an ImageView shows that colour. The contact
 * check reads the source bitmap of the RoundedDrawable the row holds. The chat check draws the
 * cell's drawable onto a fresh bitmap and samples its centre, so it works with whatever Drawable
 * type the cell uses. Opening the room, sending as BOB and finding the cell all come from
 * ChatActivityTest, and so does the teardown.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import stub.server.SettingsRoutes;

/**
 * media: a contact's photo comes from the stand-in through Glide (GlideRequests, the app's Glide
 * module) into the contact row of the organisation tree; a contact without one keeps the
 * placeholder. A photo bob sends in a room comes from the stand-in into its message cell. Real pixels need Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoLoaderTest {

    @After
    public void tearDown() {
        new ChatActivityTest().tearDown();
    }

    /**
     * Creates an 8x8 ARGB_8888 bitmap filled with one colour and encodes it as PNG. PNG is
     * lossless, so decoded pixels compare exactly against the int that was passed in.
     */
    private static byte[] png(int colour) {
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * True only when the view holds a RoundedDrawable whose source bitmap has the given colour at
     * its top-left pixel. A placeholder of another type or colour gives false.
     */
    private static boolean shows(ImageView view, int colour) {
        Drawable d = view.getDrawable();
        return d instanceof RoundedDrawable && ((RoundedDrawable) d).getSourceBitmap().getPixel(0, 0) == colour;
    }

    /**
     * Looks only at rows currently attached to the ListView and matches the tv_name text exactly,
     * so a contact scrolled out of view counts as having no row.
     */
    private static ImageView photoOf(ListView tree, String name) {
        for (int i = 0; i < tree.getChildCount(); i++) {
            View row = tree.getChildAt(i);
            TextView text = row.findViewById(R.id.tv_name);
            if (text != null && name.equals(text.getText().toString())) return row.findViewById(R.id.rounded_image_photo_contact);
        }
        throw new AssertionError("no row of " + name);
    }

    @Test
    public void contactPhotoLoadsFromTheServerIntoTheContactRow() {
        // The photo is registered before login, so the contact list loaded afterwards can fetch it
        // for BOB_KEY.
        SettingsRoutes.of(AppDriver.server()).setPhoto(AppDriver.BOB_KEY, png(0xffff0000));

        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        ListView tree = home.findViewById(R.id.home_org_tree);
        // Row 0 can only be clicked once the tree has at least one attached row.
        AppDriver.idleUntil(() -> tree.getChildCount() > 0, 5000);
        tree.performItemClick(tree.getChildAt(0), 0, 0); // open the department
        AppDriver.idle(500);

        assertTrue("Bob's photo loaded through Glide", AppDriver.idleUntil(() -> shows(photoOf(tree, "Bob Lee"), 0xffff0000), 20000));
        ImageView carol = photoOf(tree, "Carol Park");
        // A drawable that is present but not in the sent colour shows that CAROL's row kept its
        // placeholder and did not reuse BOB's photo.
        assertTrue("Carol has no photo: the placeholder stays", carol.getDrawable() != null && !shows(carol, 0xffff0000));
    }

    @Test
    public void aChatPhotoLoadsFromTheServerIntoItsCell() throws Exception {
        try (ChatActivityTest.Bob bob = new ChatActivityTest.Bob()) {
            ChatActivity chat = ChatActivityTest.openRoom(bob);
            ChatActivityTest.bobSendsFile(bob, chat.getRoomKey(), "p.png", "IMAGE", png(0xff00ff00));
            assertTrue("the photo in its cell", AppDriver.idleUntil(() -> {
                ImageView cell = (ImageView) ChatActivityTest.cellOf(chat, R.id.tc_photo_msg);
                if (cell == null || cell.getDrawable() == null) return false;
                Bitmap shown = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                // A drawable paints only inside its bounds, so setting 0,0,8,8 makes it fill the
                // bitmap, and the centre pixel (4,4) is sampled rather than an edge.
                cell.getDrawable().setBounds(0, 0, 8, 8);
                cell.getDrawable().draw(new Canvas(shown));
                return shown.getPixel(4, 4) == 0xff00ff00;
            }, 20000));
        }
    }
}
