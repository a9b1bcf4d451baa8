/*
 * Shows a local file in a web view under a toolbar whose back arrow acts like the system back key.
 * start packs the path into the launching intent under BUNDLE_FILE_URL, and onCreate reads it back
 * after the views and web view clients are set up. A non-empty path becomes both the title (its
 * file name) and a file URL to load. A null or empty path loads nothing and shows the loading
 * widget's default message instead.
 */
package com.miraria.globalmessenger.ui.screen.messenger.previewhtml;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.ui.component.LoadingWidget;
import com.miraria.globalmessenger.ui.component.SpeedUpWebView;

import java.io.File;

import app.messenger.ConnectionAwareActivity;

public class PreviewHTMLActivity extends ConnectionAwareActivity {

    /**
     * Any Context works here, and the path is not checked, so a null or empty value reaches
     * onCreate and takes its no-file branch.
     */
    public static void start(Context context, String filePath) {
        Intent intent = new Intent(context, PreviewHTMLActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_FILE_URL, filePath);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private static final String BUNDLE_FILE_URL = "BUNDLE_FILE_URL";

    protected LoadingWidget loadingOverlay;
    private SpeedUpWebView webView;

    private void initWebView() {
        // Setting any WebViewClient makes links followed inside this view load here instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient() {
        });
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_html);

        // process loading indicator
        loadingOverlay = new LoadingWidget();
        ViewGroup vgRoot = findViewById(R.id.vg_container);
        loadingOverlay.bindViews(vgRoot, R.id.loading_bar);

        webView = (SpeedUpWebView) findViewById(R.id.speed_web_view);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolBar.setNavigationIcon(HangulViewUtils.getThemeColor(this, R.attr.ht_ic_action_back));
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initWebView();

        String filePath = getIntent().getStringExtra(BUNDLE_FILE_URL);
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            setTitle(file.getName());
            webView.loadUrl("file://" + file.getAbsolutePath());
        } else {
            loadingOverlay.showDefaultMessage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onConnected() {

    }
}
