/*
 * Fragment base on WarningOverlayBase that builds a fresh LoadingWidget for subclasses in each
 * onCreate and offers an empty onBackAction hook for them to override.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import android.os.Bundle;

import com.miraria.globalmessenger.ui.component.LoadingWidget;

import app.messenger.WarningOverlayBase;

public class BaseWhisperFragment extends WarningOverlayBase {

    protected LoadingWidget loadingWidget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingWidget = new LoadingWidget();
    }

    public void onBackAction() {
    }

}
