/*
 * Dialog button handler that opens the file at the stored path with AppUtil.openFile, whichever
 * button is pressed, passing the path's extension and the application_not_found_error text.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import android.app.Activity;
import android.content.DialogInterface;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.util.AppUtil;

import java.io.File;

class DialogClickListener implements  DialogInterface.OnClickListener{

    final String filePath;
    final Activity activity;

    DialogClickListener(final BoardPreviewListPhotosActivity dl, final Activity activity, final String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtil.openFile(activity, new File(this.filePath), FileUtils.getFileExtension(this.filePath), 100,
                activity.getString(R.string.application_not_found_error));
    }
}
