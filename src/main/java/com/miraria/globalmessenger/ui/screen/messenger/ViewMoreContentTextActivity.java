/*
 * Shows a text passed in the launch intent in a scrollable, selectable TextView built in code
 * rather than from a layout, with its links made clickable.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the whole text of a message (or a link tapped in a message) with its web links, phone
 * numbers and e-mail addresses clickable.
 */
public class ViewMoreContentTextActivity extends AppCompatActivity {
    private static final String EXTRA_TEXT = "b_k_view_more_text";

    public static void startWithText(Context context, String text) {
        Intent intent = new Intent(context, ViewMoreContentTextActivity.class);
        intent.putExtra(EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        TextView textView = new TextView(this);
        // 16 dp converted to pixels; at density 2.0 this gives 32 px on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextIsSelectable(true);
        // Set before setText because the mask is applied when the text is set.
        textView.setAutoLinkMask(Linkify.ALL);
        textView.setText(getIntent().getStringExtra(EXTRA_TEXT));
        scroll.addView(textView);
        setContentView(scroll);
    }
}
