/*
 * Turns strings into uppercase hex text and back by passing their UTF-8 bytes through native
 * routines in the "crypt" library. encrypt feeds crypt and hex-encodes the result, and decrypt
 * hex-decodes and feeds cryptdecode. Both return an empty string for empty input or on any
 * exception.
 */
package com.miraria.encryptutils.aes;

import android.text.TextUtils;

public class AES {
    static {
        // Runs once when the class initialises, before any native method can be called; if the
        // library is missing, initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("crypt");
    }

    public native static byte[] read(String path, long fileSize);

    public native static byte[] crypt(byte[] bytes, long fileSize, int msgId);

    public native static byte[] cryptdecode(byte[] bytes, long fileSize);

    public static String encrypt(String value) {
        String ret = "";
        if (TextUtils.isEmpty(value)) {
            return ret;
        }
        try {
            // Passes the current time in milliseconds as the second argument and 0 as the third.
            final byte[] encByte = crypt(value.getBytes("UTF-8"), System.currentTimeMillis(), 0);
            ret = bytesToHex(encByte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String decrypt(String encodedValue) {
        String ret = "";
        if (TextUtils.isEmpty(encodedValue)) {
            return ret;
        }
        try {
            final byte[] decByte = cryptdecode(hexToBytes(encodedValue), System.currentTimeMillis());
            ret = new String(decByte, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        final int L = hexString.length();
        // decrypt catches this and returns "". A non-hex pair throws NumberFormatException from
        // parseShort the same way. Example: "0AFF" becomes {10, -1}, because the byte cast wraps
        // 255 to -1.
        if (L % 2 == 1) {
            throw new IllegalArgumentException("For input string: \"" + hexString + "\"");
        }
        final byte[] r = new byte[L / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Short.parseShort(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return r;
    }

    private static String bytesToHex(byte[] bytesString) {
        if (bytesString == null) {
            return null;
        }
        final String nHexString = "0123456789ABCDEF";
        final StringBuffer sb = new StringBuffer();
        for (byte b : bytesString) {
            // Masking after the shift removes sign extension: for byte -1, b >> 4 is -1 and & 0xF
            // gives 15, so the output is "FF" and the index is never negative.
            sb.append(nHexString.charAt((b >> 4) & 0xF)).append(nHexString.charAt(b & 0xF));
        }
        return sb.toString();
    }
}
