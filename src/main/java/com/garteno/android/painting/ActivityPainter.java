/*
 * onCreate reads the save directory, the return-result flag and an optional background URI, then
 * makes a PaintView the whole content. Pen and Eraser set the view's paint from their popup and
 * follow later changes, Undo drops the last stroke, and Save renders the view into a bitmap and
 * writes a PNG with a time-based name. PaintView keeps strokes and their paints in two parallel
 * lists that must stay the same length.
 */
package com.garteno.android.painting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.messenger.PaintPopupWindow;
import app.messenger.PenStylePopup;
import app.messenger.SaveResult;

/**
 * Painting on a photo (the intent data, when given) or on a blank white page. The user draws with
 * a finger; Undo takes back the last stroke, Save writes a PNG into the directory of the "p"
 * extra. Opened by another screen ("another_app" true, as AppUtil.openPainter does) the saved file
 * goes back to the caller as the "r" extra, a SaveResult named with the file path, and the
 * activity closes. Pen opens the pen style popup
 * (style, colour, width) and Eraser the eraser popup (width, clear all); the chosen paint is used
 * for the next strokes.
 */
public class ActivityPainter extends AppCompatActivity {
    private static final int MENU_UNDO = Menu.FIRST;
    private static final int MENU_SAVE = Menu.FIRST + 1;
    private static final int MENU_PEN = Menu.FIRST + 2;
    private static final int MENU_ERASER = Menu.FIRST + 3;

    private PaintView paintView;
    private String saveDir;
    private boolean imageResult;
    private PenStylePopup penPopup;
    private PaintPopupWindow eraserPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        saveDir = intent.getStringExtra("p");
        if (saveDir == null) {
            // Without the p extra the picture goes to the app's internal files directory.
            saveDir = getFilesDir().getAbsolutePath();
        }
        imageResult = intent.getBooleanExtra("another_app", false);
        // A null or unreadable URI gives a null bitmap, and the view then paints on white only.
        paintView = new PaintView(this, loadBackground(intent.getData()));
        setContentView(paintView);
    }

    private Bitmap loadBackground(Uri uri) {
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            // decodeStream returns null for data that is not an image, which is handled like
            // having no background.
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_PEN, Menu.NONE, "Pen").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_ERASER, Menu.NONE, "Eraser").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_UNDO, Menu.NONE, "Undo").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_PEN) {
            showPenPopup(anchorOf(MENU_PEN));
            return true;
        }
        if (item.getItemId() == MENU_ERASER) {
            showEraserPopup(anchorOf(MENU_ERASER));
            return true;
        }
        if (item.getItemId() == MENU_UNDO) {
            paintView.undo();
            return true;
        }
        if (item.getItemId() == MENU_SAVE) {
            File file = save();
            // A failed save keeps the activity open with a toast, in either mode.
            if (file == null) {
                Toast.makeText(this, "Save failed", Toast.LENGTH_SHORT).show();
            } else if (imageResult) {
                SaveResult result = new SaveResult();
                // Only the absolute path goes back, as the SaveResult's name; the caller reads the
                // file from there.
                result.setName(file.getAbsolutePath());
                Intent data = new Intent();
                data.putExtra("r", result);
                setResult(RESULT_OK, data);
                finish();
            } else {
                Toast.makeText(this, file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The menu item's view in the action bar, or the painting when the item is in the overflow. */
    private View anchorOf(int itemId) {
        View view = findViewById(itemId);
        return view != null ? view : paintView;
    }

    void showPenPopup(View anchor) {
        // Made once and reused, so the same popup and its listener serve every opening.
        if (penPopup == null) {
            penPopup = new PenStylePopup(this);
            penPopup.setOnPaintChangeListener(new PenStylePopup.OnPaintChangeListener() {
                @Override
                public void onPaintChanged(Paint paint, int currentStyle) {
                    // Each change replaces the paint for later strokes; strokes already drawn keep
                    // theirs.
                    paintView.setPaint(paint);
                }
            });
        }
        // Applied on opening so that switching back from the eraser restores the pen's paint even
        // if nothing is changed.
        paintView.setPaint(penPopup.getPaint());
        penPopup.showAt(anchor);
    }

    void showEraserPopup(View anchor) {
        if (eraserPopup == null) {
            eraserPopup = new PaintPopupWindow(this);
            eraserPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            eraserPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            eraserPopup.setOnPaintListener(new PaintPopupWindow.PaintListener() {
                @Override
                public void onPaintChanged(Paint paint) {
                    paintView.setPaint(paint);
                }

                @Override
                public void onPaintCleared() {
                    // Clearing all removes every stroke but keeps the background photo.
                    paintView.clear();
                }
            });
        }
        // Opening the eraser selects its paint at once, so the next stroke erases.
        paintView.setPaint(eraserPopup.getPaint());
        eraserPopup.showAsDropDown(anchor, 0, 10);
    }

    /**
     * Writes the picture as PNG; null when the directory or the file cannot be written.
     */
    File save() {
        File dir = new File(saveDir);
        // An existing directory passes; a missing one is created with its parents, and failure
        // gives null.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The current time in milliseconds goes into the name, so saves made at different moments
        // get different files.
        File file = new File(dir, "paint_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality is ignored for PNG, which is lossless; false from compress means no usable
            // image was written.
            if (!paintView.render().compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Shows the background scaled to fit and the strokes over it. Each stroke keeps a copy of the
     * paint it was drawn with; the strokes lie on their own layer, so an eraser stroke (CLEAR
     * mode) removes strokes but not the photo.
     */
    static class PaintView extends View {
        private final Bitmap background;
        /**
         * Parallel to strokePaints: index i of one pairs with index i of the other, so every add
         * and remove must touch both.
         */
        private final List<Path> strokes = new ArrayList<Path>();
        private final List<Paint> strokePaints = new ArrayList<Paint>();
        private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The stroke being drawn, null between gestures; during a gesture it is the last entry of
         * strokes.
         */
        private Path current;

        PaintView(Context context, Bitmap background) {
            super(context);
            this.background = background;
            // Default pen until a popup supplies one: red, round joins and caps, 6 dp wide (18 px
            // at density 3.0).
            strokePaint.setColor(Color.RED);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        }

        void undo() {
            if (!strokes.isEmpty()) {
                strokes.remove(strokes.size() - 1);
                strokePaints.remove(strokePaints.size() - 1);
                invalidate();
            }
        }

        /** The paint for the next strokes (copied, so later changes to it do not alter them). */
        void setPaint(Paint paint) {
            // Strokes started before the next call share this copy, which is never changed
            // afterwards.
            strokePaint = new Paint(paint);
        }

        void clear() {
            strokes.clear();
            strokePaints.clear();
            invalidate();
        }

        Bitmap render() {
            // Raised to at least 1 because createBitmap rejects zero sizes, as before the first
            // layout.
            int width = Math.max(getWidth(), 1);
            int height = Math.max(getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // draw goes through onDraw, so the PNG holds the white ground, the fitted photo and
            // the strokes as shown on screen.
            draw(new Canvas(bitmap));
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            if (background != null) {
                // Fit scale keeps the aspect ratio: a 2000x1000 photo in a 1000x1000 view scales
                // by 0.5 to 1000x500 and is centred with top (1000−500)/2 = 250.
                float scale = Math.min((float) getWidth() / background.getWidth(),
                        (float) getHeight() / background.getHeight());
                int w = Math.round(background.getWidth() * scale);
                int h = Math.round(background.getHeight() * scale);
                int left = (getWidth() - w) / 2;
                int top = (getHeight() - h) / 2;
                canvas.drawBitmap(background, null, new Rect(left, top, left + w, top + h), null);
            }
            // restoreToCount later composites this layer onto the canvas; without the layer a
            // CLEAR stroke would cut through the photo and the white ground too.
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            for (int i = 0; i < strokes.size(); i++) {
                canvas.drawPath(strokes.get(i), strokePaints.get(i));
            }
            canvas.restoreToCount(layer);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    current = new Path();
                    current.moveTo(event.getX(), event.getY());
                    strokes.add(current);
                    // The stroke takes the paint current at touch-down; a paint chosen mid-gesture
                    // applies only from the next stroke.
                    strokePaints.add(strokePaint);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Guards against a move that arrives with no stroke begun, for example after a
                    // cancel.
                    if (current != null) {
                        current.lineTo(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Ending the gesture keeps the stroke; only the reference to it is dropped.
                    current = null;
                    break;
                default:
                    // Other actions, such as extra pointers going down, are reported unhandled and
                    // add nothing.
                    return false;
            }
            invalidate();
            // Returning true for the down event is what lets the view receive the move and up
            // events that follow.
            return true;
        }
    }
}
