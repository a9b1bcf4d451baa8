/*
 * Builds the row in code: a square image, a name that takes the spare width and the size at the
 * right end, all centred vertically; callers fill the three public views directly.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One attachment row under a board post in the list: thumbnail or type icon, name and size. */
public class BoardAttachmentItem extends LinearLayout {
    public final ImageView imageView;
    public final TextView nameText;
    public final TextView sizeText;

    public BoardAttachmentItem(Context context) {
        this(context, null);
    }

    public BoardAttachmentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 40 dp in pixels, used for the square image and, divided by five, for the 8 dp gap before
        // the name.
        int icon = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(icon, icon));
        nameText = new TextView(context);
        nameText.setSingleLine(true);
        // Zero width with weight 1 gives the name only the room the image and size leave, so a
        // long name is cut on its single line.
        LayoutParams nameParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        nameParams.leftMargin = icon / 5;
        addView(nameText, nameParams);
        sizeText = new TextView(context);
        addView(sizeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
