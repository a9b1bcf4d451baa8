/*
 * A modal horizontal progress dialog that uploads the log file from Logger2 and reports the result
 * with a Toast. startUpload shows the dialog and hands the file to UploadOkHTTPRequest. Transfer
 * progress drives the bar, and the network callbacks are posted through a Handler so the Toasts,
 * the file deletion and dismissal run on the looper of the thread that built the dialog. The
 * dialog never closes itself unconditionally: every end path and the Cancel button go through
 * dismissIfFinished, which dismisses only when a DismissCondition has been set and reports
 * finished.
 */
package com.miraria.globalmessenger.ui.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.client.fire119.UploadOkHTTPRequest;
import com.miraria.globalmessenger.util.Logger2;

import java.io.File;
import java.io.IOException;

import app.messenger.HttpCallback;
import app.messenger.HttpCall;
import app.messenger.Node;
import app.messenger.ProgressReporter;

public class UploadProgressDialog extends ProgressDialog {

    /**
     * Lets the owner decide when the dialog may close. Without one set, the dialog stays open
     * after success, failure and cancel.
     */
    public interface DismissCondition {
        boolean isFinished();
    }

    private DismissCondition callback;
    private UploadOkHTTPRequest uploadRequest;
    /**
     * Created with the constructing thread's looper, so posted callbacks run on that thread.
     */
    private Handler handler = new Handler();

    public UploadProgressDialog(Context context) {
        super(context);
        init();
    }

    /**
     * Both checks must pass; a null callback keeps the dialog showing.
     */
    private void dismissIfFinished() {
        if (callback != null && callback.isFinished()) {
            dismiss();
        }
    }

    private void init() {
        uploadRequest = new UploadOkHTTPRequest();
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancel aborts the in-flight upload first, then closes only if the condition allows it.
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (uploadRequest != null) {
                    uploadRequest.abort();
                }

                dismissIfFinished();
            }
        });

        // Back-press and outside-touch cancelling are disabled, so the negative button is the only
        // user exit.
        setCancelable(false);
    }

    public void setCallback(DismissCondition callback) {
        this.callback = callback;
    }

    /**
     * The leading check can dismiss a dialog that is already showing before it is shown again. The
     * upload runs asynchronously, and this method returns right after starting it.
     */
    public void startUpload() {
        dismissIfFinished();
        show();

        final File logFile = Logger2.getLogFile();

        uploadRequest.startUpload(getContext(), logFile,
                new HttpCallback() {
                    @Override
                    public void onFailure(HttpCall call, final IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                dismissIfFinished();
                            }
                        });
                    }

                    @Override
                    public void onResponse(HttpCall call, Node response) {
                        // Stays null when the response or body is missing, or when JSON parsing
                        // throws. Later, that null takes the generic failure path.
                        UploadOkHTTPRequest.UploadResponse result = null;

                        try {
                            if (response != null && response.getBody() != null) {
                                String body = response.getBody().text();
                                Logger2.log("SettingExtensionFragment", body);

                                try {
                                    result = new Gson().fromJson(body, UploadOkHTTPRequest.UploadResponse.class);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        final UploadOkHTTPRequest.UploadResponse finalResult = result;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                boolean success = false;
                                String msg = "";

                                // On failure the message prefers the server's non-empty msg and
                                // falls back to the dialog_upload_log_failed string; for example,
                                // a body parsed with success false and an empty msg shows the
                                // generic string.
                                if (finalResult != null && finalResult.isSuccess()) {
                                    success = true;
                                } else {
                                    msg = finalResult != null && !TextUtils.isEmpty(finalResult.getMsg()) ? finalResult.getMsg() : getContext().getString(R.string.dialog_upload_log_failed);
                                }

                                if (success) {
                                    // The log file is removed only after a confirmed successful
                                    // upload, so a failed upload leaves it in place for a retry.
                                    FileUtils.deleteRecursively(logFile);
                                    Toast.makeText(getContext(), getContext().getString(R.string.dialog_upload_log_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                                }

                                dismissIfFinished();
                            }
                        });
                    }
                },
                new ProgressReporter() {
                    @Override
                    public void onProgress(long bytesTransferred, long totalSize, float percent, float ratio) {
                        // Scales percent by 100 and truncates to int; a percent of 0.429 becomes
                        // 42.9, then 42.
                        setProgress((int) (percent * 100.0F));
                    }
                });
    }
}
