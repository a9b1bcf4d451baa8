/*
 * A FrameLayout header that inflates tc_header into itself and shows either a date row or a time
 * row. Every constructor calls initViews, which inflates the layout and then caches the two row
 * layouts and their text views. showDate and showTime depend on that having run. Each show call
 * makes the header visible, hides the other row and sets the text.
 */
package com.garteno.lib.widget.typecellchat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;

/**
 * Header for each chat that display continuous date/time
 */
public class TCHeader extends FrameLayout {
    private TextView dateTimeText;
    private LinearLayout dateLayout;
    private LinearLayout timeLayout;
    private TextView timeAfterText;

    public TCHeader(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public TCHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TCHeader(@NonNull Context context,
                    @Nullable AttributeSet attrs,
                    int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public void initViews(Context context) {
        // Inflating with this as the root attaches the layout as a child, so the findViewById
        // calls below can search it. Running them before the inflate would return null.
        FrameLayout.inflate(context, R.layout.tc_header, this);

        dateLayout = findViewById(R.id.tc_header_date);
        timeLayout = findViewById(R.id.tc_header_time);
        dateTimeText = findViewById(R.id.tc_header_date_time);
        timeAfterText = findViewById(R.id.tc_time_after);
    }

    /**
     * Nothing in this class hides the header again, since both show methods leave it VISIBLE. A
     * recycled row that should have no header must be hidden by its caller.
     */
    public void showDate(String date) {
        setVisibility(View.VISIBLE);
        dateLayout.setVisibility(View.VISIBLE);
        timeLayout.setVisibility(View.GONE);
        dateTimeText.setText(date);
    }

    public void showTime(String time) {
        setVisibility(View.VISIBLE);
        dateLayout.setVisibility(View.GONE);
        timeLayout.setVisibility(View.VISIBLE);
        timeAfterText.setText(time);
    }
}
