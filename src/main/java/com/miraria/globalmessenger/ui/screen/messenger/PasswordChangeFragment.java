/*
 * Shows the server's password change page in a web view, opened for a login token passed as an
 * argument. When the page navigates to its closing URL, the host activity is told once through
 * PasswordChangeDelegate. That delegate is set in onAttach and cleared in onDetach.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.ui.component.SpeedUpWebView;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;

import app.messenger.WarningOverlayBase;

public class PasswordChangeFragment extends WarningOverlayBase {

    private SpeedUpWebView webView;
    private com.miraria.globalmessenger.ui.component.LoadingWidget loadingWidget;
    private PasswordChangeDelegate delegate;
    private Handler handler = new Handler();
    private boolean resetDone = false;

    /**
     * The token is stored as an argument, because getPasswordChangeUrl reads it back from there
     * when the view is created.
     */
    public static PasswordChangeFragment newInstance(String token) {
        PasswordChangeFragment fragment = new PasswordChangeFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_TOKEN", token);
        fragment.setArguments(args);
        return fragment;
    }

    private String getPasswordChangeUrl() {
        String token = getArguments().getString("EXTRA_TOKEN");
        return String.format(Locale.ENGLISH, "%s%s/ngw/passwordchangeview.php?login_key=%s&lang=%s",
                "https://", SessionUtil.getLastDomain(getContext()), token, Locale.getDefault().getLanguage());
    }

    public interface PasswordChangeDelegate {
        void onPasswordChanged();
    }

    private void setupWebView() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page signals completion by loading a URL ending in "close=1". resetDone
                // ensures the delegate is called only once, even if that page finishes loading
                // more than once.
                if (url.endsWith("/passwordchangeview.php?close=1") && !resetDone) {
                    resetDone = true;
                    // The callback is posted to the handler rather than called inside
                    // onPageFinished, and it checks for null because the fragment may have been
                    // detached before the post runs.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (delegate != null) {
                                delegate.onPasswordChanged();
                            }
                        }
                    });
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PasswordChangeDelegate; any other host makes attachment
        // fail with ClassCastException.
        if (activity instanceof PasswordChangeDelegate)
            delegate = (PasswordChangeDelegate)activity;
        else
            throw new ClassCastException(activity.toString() +
                    "must implement LoginResetPasswordFragmentDelegate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_reset_password, container, false);
        loadingWidget = new com.miraria.globalmessenger.ui.component.LoadingWidget();
        ViewGroup vgContainer = v.findViewById(R.id.vg_container);
        loadingWidget.bindViews(vgContainer,  R.id.loading_bar);
        webView = v.findViewById(R.id.speed_web_view);
        Toolbar toolbar = v.findViewById(R.id.toolBar);
        // The back icon is resolved from the current theme attribute, so it follows the active
        // theme.
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(getContext(), R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is ignored once the fragment is no longer attached to a fragment manager.
                if (getFragmentManager() != null)
                    getFragmentManager().popBackStack();
            }
        });
        // The web view clients are installed before loadUrl, so the first page load already
        // reports to onPageFinished.
        setupWebView();
        String webLoadUrl = getPasswordChangeUrl();
        if(!TextUtils.isEmpty(webLoadUrl))
            webView.loadUrl(webLoadUrl);
        else
            loadingWidget.showDefaultLoading();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        delegate = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
