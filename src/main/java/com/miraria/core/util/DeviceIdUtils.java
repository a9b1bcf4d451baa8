/*
 * Derives a device identifier string by hashing three platform identifiers into a UUID, so the
 * same inputs always give the same string.
 */
package com.miraria.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * 기기 고유 번호 생성을 돕습니다.
 */
public class DeviceIdUtils {
    /**
     * 기기 고유 번호를 생성합니다.
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceUuid(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = "";
        try {
            // A SecurityException leaves the string empty, and a null result becomes the text null
            // through concatenation.
            deviceId += "" + tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        String simSerialNumber = "";
        try {
            simSerialNumber += "" + tm.getSimSerialNumber();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        String androidId = "";
        androidId += "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The ANDROID_ID hash fills the high 64 bits, and the device-id and SIM hashes fill the
        // low 64. The SIM hash is sign-extended before the OR, so a negative one sets all upper 32
        // bits of the low half.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)deviceId.hashCode() << 32) | simSerialNumber.hashCode());

        return deviceUuid.toString();
    }
}
