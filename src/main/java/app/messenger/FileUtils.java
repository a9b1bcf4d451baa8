/*
 * Helpers for an app-private temp directory and for turning content or file URIs into file system
 * paths. createTempFile and clearTempDir both go through getTempDir, and createTempFile relies on
 * containsFileNamed and a static counter shared by every call in the process. The two query
 * methods catch exceptions from their provider lookups and fall back to the URI text or an empty
 * string.
 */
package app.messenger;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * File utility
 *
 */
public class FileUtils {
  /**
   * Format pattern that takes two integers through String.format; for example, 3 and 7 give
   * .../Note/3_7/.
   */
  private static final String NOTE_DIR = Environment.getExternalStorageDirectory()
	      .getAbsolutePath() + "/Note/%d_%d/";
  
  private static final String CLOUD_DISK_PATH = Environment.getExternalStorageDirectory()
	      .getAbsolutePath() + "/Note/%d_%d";
  private static final String EXTRA_STORAGE_DIR = Environment.getExternalStorageDirectory()
	      .getAbsolutePath() + "/note/";
  private static final String PUBLIC_STORAGE_DIR = Environment
	      .getExternalStorageDirectory().getAbsolutePath() + "/Note";
  
  /**
   * Never reset, so names keep rising across calls, and a name skipped because it already exists
   * is not tried again.
   */
  private static int fileCounter = 0;
  
  public static File getTempDir(Context context) {
    // Context.getDir creates the directory if it is missing.
    return context.getDir("temp", Context.MODE_PRIVATE);
  }

  public static void clearTempDir(Context context) {
    File dir = getTempDir(context);
    if (dir == null) {
      return;
    }

    if (dir.isDirectory()) {
      File[] files = dir.listFiles();
      if (files != null) {
        // Only direct children are removed; File.delete fails on a non-empty subdirectory, and the
        // result is not checked.
        for (File file : files) {
          file.delete();
        }
      }
    }
  }

  public static File createTempFile(Context context) {
    File dir = getTempDir(context);
    String name;
    // With the counter at 0 and bit_map0 already present, the loop tries bit_map1 next; only a
    // name is chosen, and nothing is created on disk.
    do {
    	name = "bit_map" + fileCounter++;
    } while (containsFileNamed(name, dir));
    File file = new File(dir, name);
    return file;
  }

  public static String queryFilePath(Uri uri, Context context) {
    String filePath;
    try {
      String[] filePathColumn = {MediaStore.Images.Media.DATA};
      // Asks the provider for the DATA column; a null cursor or a missing column throws and sends
      // control to the fallback.
      Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
      int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      filePath = cursor.getString(columnIndex);
      cursor.close();
    } catch (Exception ex) {
      // The fallback uses the URI text and drops a leading file: scheme; for example,
      // file:/sdcard/a%20b.jpg becomes /sdcard/a b.jpg after the decode below.
      filePath = uri.toString();
      String prefix = filePath.substring(0, 5);
      if (prefix.contains("file:")) {
        filePath = uri.toString().substring(5);
      }
    }
    // Both paths are percent-decoded here, including one read from the cursor.
    return Uri.decode(filePath);
  }

  public static boolean containsFileNamed(String name, File dir) {
    if (name == null) {
      return false;
    }

    File[] files = dir.listFiles();
    if (files == null) {
      return  false;
    }

    for (File file : files) {
      // Exact, case-sensitive match on the bare name.
      if (name.equals(file.getName())) {
        return true;
      }
    }

    return false;
  }

  public static String queryImagePath(Uri mImageCaptureUri, Context ctx) {
      String imagePath = "";
      try {
	      // Cursor对象
	      Cursor cursor = ctx.getContentResolver().query(mImageCaptureUri,
	              null, null, null, null);
	      if (cursor != null) {
	          if (cursor.moveToFirst()) {
	              // 取第一列中冒号后的部分作为图片ID
	        	  String imgData = cursor.getString(0);
	              // For image:42 this yields 42; text with no colon is used whole, since
	              // lastIndexOf returns -1.
	              String imgId = imgData.substring(imgData
	                      .lastIndexOf(":") + 1);
	              Cursor imageCursor = ctx
	                      .getContentResolver()
	                      .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                              null, "_id = ? ", new String[] { imgId },
	                              null);
	              if (imageCursor != null) {
	                  if (imageCursor.moveToFirst()) {
	                      // Stays empty when no image has that id.
	                      imagePath = imageCursor.getString(imageCursor
	                              .getColumnIndex(MediaStore.Images.Media.DATA));
	                  }
	                  imageCursor.close();
	              }
	          }
	          cursor.close();
	      }
      } catch (Exception e) {
	      // 出错时返回空字符串
      }
      return imagePath;
  }
  
}
