/*
 * Base activity with helpers for the write-external-storage permission: a check, a short toast,
 * and a request. The request shows a PermissionDialog with rationale text when Android asks for
 * one. Otherwise it goes straight to the system prompt. The same request code is handed to either
 * path so that a subclass can match the result.
 */
package app.messenger;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.garteno.android.painting.PaintingStrings;

public class StoragePermissionActivity extends AppCompatActivity {

  public boolean hasStoragePermission() {
    return PermissionChecker.checkSelfPermission(
      this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  public void showToast(int message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  public void requestStoragePermission(int requestCode) {
    // This returns true when the user has denied the permission before without choosing not to be
    // asked again, which is the case where an explanation is shown first.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      PermissionDialog.newInstance(
        getResources().getString(PaintingStrings.alert_permission_title),
        getResources().getString(PaintingStrings.alert_writer_storage_permission_content),
        requestCode
      ).showDialog(getSupportFragmentManager());
    } else {
      // The system reports the outcome through onRequestPermissionsResult with this request code.
      ActivityCompat.requestPermissions(this,
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        requestCode);
    }
  }
}
