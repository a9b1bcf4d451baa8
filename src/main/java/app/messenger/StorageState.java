package app.messenger;

import android.os.Environment;

/**
 * This class checks the external storage state.
 * 
 */
public class StorageState {
  /**
   * The flag stays false until update() runs, whatever the real storage state is.
   */
  private static boolean storageWritable = false;
  
  public static void update() {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
    	StorageState.isReadable(true);
    	StorageState.setStorageWritable(true);
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // We can only read the media
      setStorageWritable(false);
      StorageState.isReadable(true);
    } else {
      // Something else is wrong. It may be one of many other states, but all we need to know
      // is that we can neither read nor write
    	StorageState.isReadable(false);
    	StorageState.setStorageWritable(false);
    }
  }

  /**
   * The value reflects the last update() call, not the current storage state.
   */
  public static boolean isStorageWritable() {
    return storageWritable;
  }

  public static void setStorageWritable(boolean flag) {
	  StorageState.storageWritable = flag;
  }

  /** Returns the given flag unchanged. */
  public static boolean isReadable(boolean flag) {
    return flag;
  }
}
