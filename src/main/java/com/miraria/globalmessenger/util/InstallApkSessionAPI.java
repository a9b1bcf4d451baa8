/*
 * Activity that installs an APK through the platform's PackageInstaller session API. onCreate
 * opens a full-install session, streams the file named by the SESSION_API_PACKAGE_FILE_PATH extra
 * into it, and commits with a PendingIntent that points back at this same activity. The
 * installer's answer then arrives in onNewIntent, which either starts the user confirmation screen
 * or shows the outcome as a toast. A RuntimeException during setup abandons the open session
 * before being rethrown.
 */
package com.miraria.globalmessenger.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class InstallApkSessionAPI extends Activity {

    /**
     * Copies the file in 16 KB chunks into one session entry named package, with -1 meaning the
     * total size is not declared. try-with-resources closes both streams before the method
     * returns, which has to happen before the session is committed.
     */
    private void writeApkToSession(String fileName, PackageInstaller.Session session) throws IOException {
        try (OutputStream packageStream = session.openWrite("package", 0, -1);
             InputStream is = new FileInputStream(new File(fileName))) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = is.read(buffer)) >= 0) {
                packageStream.write(buffer, 0, n);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageInstaller.Session session = null;
        try {
            PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();

            // Only progress is logged; the other session events are ignored, and the final result
            // is taken from the commit intent instead.
            PackageInstaller.SessionCallback cb = new PackageInstaller.SessionCallback() {
                @Override
                public void onCreated(int sessionId) {
                }

                @Override
                public void onBadgingChanged(int sessionId) {
                }

                @Override
                public void onActiveChanged(int sessionId, boolean active) {
                }

                @Override
                public void onProgressChanged(int sessionId, float progress) {
                    Logger2.debug("DKM", "" + progress);
                }

                @Override
                public void onFinished(int sessionId, boolean success) {
                }
            };

            packageInstaller.registerSessionCallback(cb);


            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams( PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            PackageInstaller.Session session2 = packageInstaller.openSession(packageInstaller.createSession(params));
            session = session2;
            // A missing extra passes a null name, and the File constructor throws
            // NullPointerException; as a RuntimeException it goes to the second catch, which
            // abandons the session.
            writeApkToSession(getIntent().getStringExtra("SESSION_API_PACKAGE_FILE_PATH"), session);
            // The fixed action string marks this intent as the install result, and onNewIntent
            // checks for it.
            Intent callbackIntent = new Intent(this, InstallApkSessionAPI.class);
            callbackIntent.setAction("com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED");
            // The intent sender goes to the system with the commit, and the status comes back
            // later by starting this activity with the callback intent.
            session2.commit(PendingIntent.getActivity(this, 0, callbackIntent, 0).getIntentSender());
        } catch (IOException e) {
            // IO failures are wrapped as unchecked so onCreate can rethrow them without declaring
            // IOException.
            throw new RuntimeException("Couldn't install package", e);
        } catch (RuntimeException e2) {
            if (session != null) {
                session.abandon();
            }
            throw e2;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if ("com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED".equals(intent.getAction())) {
            // These key strings are the values of PackageInstaller.EXTRA_STATUS and
            // EXTRA_STATUS_MESSAGE.
            int status = extras.getInt("android.content.pm.extra.STATUS");
            String message = extras.getString("android.content.pm.extra.STATUS_MESSAGE");
            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The user has to confirm the install.
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    // The installer's own confirmation intent is started, and the final status
                    // arrives later through the same callback path.
                    startActivity(confirmIntent);
                    break;

                case PackageInstaller.STATUS_SUCCESS:
                    Toast.makeText(this, "Install succeeded!", Toast.LENGTH_SHORT).show();
                    break;


                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    // Every failure code shares one toast that shows the numeric status and the
                    // installer's message.
                    Toast.makeText(this, "Install failed! " + status + ", " + message, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    // Any status not listed above, including codes added in later platform
                    // versions, is reported by number.
                    Toast.makeText(this, "Unrecognized status received from installer: " + status, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
