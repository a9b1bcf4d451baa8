package com.miraria.lib.pjsipclient.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.lang.reflect.Field;

/**
 * Provides device type recognition utility.
 */
public class DeviceUtils {

  public static boolean isSdkAtLeast(int sdkLevel) {
    return Build.VERSION.SDK_INT >= sdkLevel;
  }

  /**
   * Returns true only for large (3) or extra-large (4) screen layouts.
   */
  public static boolean isTabletScreen(Context context) {
    // below API level 4 the device is treated as a phone
    if (!isSdkAtLeast(4)) return false;
    Configuration configuration = context.getResources().getConfiguration();
    try {
      Field screenLayout = Configuration.class.getDeclaredField("screenLayout");
      // The mask keeps only the size bits, so layout flags such as long or direction do not affect
      // the comparison.
      int layout = screenLayout.getInt(configuration) & Configuration.SCREENLAYOUT_SIZE_MASK;
      return layout == 3 || layout == 4;
    } catch (Exception ex) {
      // field not accessible, treat as small screen
      return false;
    }
  }
}
