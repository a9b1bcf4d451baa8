/*
 * Abstract screen that shows the single page from getUrl in a WebView under a toolbar whose back
 * icon acts like the back key. onCreate sets the window colour, the loading widget, the toolbar
 * and the WebView clients before loading. When the subclass returns no URL, it shows the loading
 * widget's default message instead.
 */
package app.messenger;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.ui.component.LoadingWidget;
import com.miraria.globalmessenger.ui.component.SpeedUpWebView;

public abstract class FiremanWebActivity extends ConnectionAwareActivity {

    private SpeedUpWebView webView;
    protected LoadingWidget loadingController;

    protected abstract String getUrl();

    @Override
    protected void onConnected() {

    }

    private void setupWebView() {
        // Setting a WebViewClient, even an empty one, keeps link navigation inside this WebView
        // instead of handing URLs to another app.
        WebViewClient webViewClient = new WebViewClient() {
        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.fire_room_bg_color)));
        setContentView(R.layout.activity_fireman_webview);

        loadingController = new LoadingWidget();
        ViewGroup vgContainer = findViewById(R.id.vg_container);
        loadingController.bindViews(vgContainer, R.id.loading_bar);
        webView = findViewById(R.id.speed_web_view);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setBackgroundResource(R.color.fire_room_bg_color);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The clients must be set before loadUrl so the first navigation already goes through
        // them.
        setupWebView();
        String url = getUrl();
        // Null and empty both count as no URL.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        } else {
            loadingController.showDefaultMessage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
