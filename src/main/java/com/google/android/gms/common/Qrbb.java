/*
 * Wraps GooglePlayServicesUtilLight behind one shared instance to check whether Play services are
 * available and to build the intents that can resolve an unavailable status. A status code flows
 * from NUL(Context,int,String), which picks an intent for it, into the four-argument NUL, which
 * wraps that intent in a PendingIntent. Neither step keeps any state between calls.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.android.gms.common.wrappers.Wrappers;

import com.google.android.gms.common.internal.zzg;

public class Qrbb {
	
	/**
	 * Minimum version that SgLZ(Context) checks against; also the version part of the tracking
	 * string.
	 */
	public static final int NUL = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;

	/**
	 * The only instance NUL() returns; the package-private constructor keeps other packages from
	 * making more.
	 */
	private static final Qrbb CGIN = new Qrbb();

	Qrbb() {
	}

	public static Qrbb NUL() {
		return CGIN;
	}

	public int CGIN(Context context) {
		return GooglePlayServicesUtilLight.getApkVersion(context);
	}

	// Checks availability against the version code this class was built with.
	public int SgLZ(Context context) {
		return NUL(context, NUL);
	}

	public boolean CGIN(Context context, int i) {
		return GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, i);
	}

	// Reports 18 while Play services may be updating, otherwise the availability result.
	public int NUL(Context context, int i) {
		int i2 = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context, i);
		return GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, i2) ? 18 : i2;
	}

	public boolean SgLZ(int i) {
		return GooglePlayServicesUtilLight.isUserRecoverableError(i);
	}

	public String CGIN(int i) {
		return GooglePlayServicesUtilLight.getErrorString(i);
	}

	// Builds "gcore_<version>-<feature>-<package>-<versionCode>", leaving out missing parts.
	private static String CGIN(@Nullable Context context, @Nullable String feature) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("gcore_");
		stringBuilder.append(NUL);
		stringBuilder.append("-");
		if (!TextUtils.isEmpty(feature)) {
			stringBuilder.append(feature);
		}
		stringBuilder.append("-");
		if (context != null) {
			stringBuilder.append(context.getPackageName());
		}
		stringBuilder.append("-");
		if (context != null) {
			try {
				// If the package is not found, the string keeps its trailing dash, so a null
				// context with feature "x" gives "gcore_" + NUL + "-x--".
				stringBuilder.append(Wrappers.packageManager(context).getPackageInfo(context.getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException ignored) {
			}
		}
		return stringBuilder.toString();
	}

	@Deprecated
	@Nullable
	public Intent NUL(int i) {
		// A null context skips the wearable check and leaves the package parts out of the tracking
		// string.
		return NUL(null, i, null);
	}

	@Nullable
	public Intent NUL(Context context, int i, @Nullable String feature) {
		// Codes 1 and 2 build an intent for the Play services package, and code 3 uses zzg.zzg;
		// any other code yields null.
		if (i != 1 && i != 2) {
			if (i != 3) {
				return null;
			}
			return zzg.zzg("com.google.android.gms");
		} else if (context != null && com.google.android.gms.common.util.DeviceProperties.isWearableWithoutPlayStore(context)) {
			return zzg.zzs();
		} else {
			return zzg.zza("com.google.android.gms", CGIN(context, feature));
		}
	}

	@Nullable
	public PendingIntent NUL(Context context, int originalError, int requestCode) {
		return NUL(context, originalError, requestCode, null);
	}

	@Nullable
	public PendingIntent NUL(Context context, int originalError, int requestCode, @Nullable String feature) {
		Intent intent = NUL(context, originalError, feature);
		// A null intent returns early, so a PendingIntent is built only for codes 1, 2 and 3.
		if (intent == null) {
			return null;
		}
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void NUL(Context context) {
		GooglePlayServicesUtilLight.cancelAvailabilityErrorNotifications(context);
	}

	public boolean NUL(Context context, String packageName) {
		return GooglePlayServicesUtilLight.isUninstalledAppPossiblyUpdating(context, packageName);
	}
}
