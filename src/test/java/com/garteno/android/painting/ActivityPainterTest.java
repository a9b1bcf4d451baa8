package com.garteno.android.painting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.messenger.SaveResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * media: paint on a photo and save it, in the app (GlobalMessenger). Real pixels need
 * Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityPainterTest {

    private static void stroke(View v, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));
    }

    @Test
    public void strokeOnPhotoIsSavedAndUndoTakesBackTheLast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap blue = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(photo);
        blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        File dir = new File(app.getFilesDir(), "painted");

        Intent intent = new Intent(app, ActivityPainter.class).setData(Uri.fromFile(photo))
                .putExtra("p", dir.getAbsolutePath()).putExtra("ir", true);
        ActivityPainter a = Robolectric.buildActivity(ActivityPainter.class, intent).setup().get();
        View paint = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        int w = paint.getWidth(), h = paint.getHeight();
        assertTrue(w > 0 && h > 0);
        // the photo is scaled to fit the width and centred: rows h/2 - w/4 and h/2 + w/4 lie on it
        stroke(paint, w / 4f, w * 3 / 4f, h / 2f - w / 4f);
        stroke(paint, w / 4f, w * 3 / 4f, h / 2f + w / 4f);
        ShadowActivity shadow = shadowOf(a);
        assertTrue(shadow.clickMenuItem(1)); // Undo
        assertTrue(shadow.clickMenuItem(2)); // Save

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        SaveResult result = shadow.getResultIntent().getParcelableExtra("r");
        File saved = new File(result.getName());
        assertEquals(dir, saved.getParentFile());
        FileInputStream in = new FileInputStream(saved);
        Bitmap png = BitmapFactory.decodeStream(in);
        in.close();
        assertEquals(w, png.getWidth());
        assertEquals(Color.RED, png.getPixel(w / 2, h / 2 - w / 4));
        assertEquals(Color.BLUE, png.getPixel(w / 2, h / 2 + w / 4));
        assertEquals(Color.WHITE, png.getPixel(w / 2, 1));
    }
}
