/*
 * Static helpers that turn a byte count into a short label; formatFileSize parses text and hands
 * the number to formatSize.
 */
package com.garteno.android.clouddiskexplorer;

import android.text.TextUtils;

import java.util.Locale;

/**
 * The file-size labels of the cloud disk's lists, also used by the chat's file rows: sizes in KB
 * (at least 1), MB or GB.
 */
public final class CloudDiskAdapter {

    private CloudDiskAdapter() {
    }

    public static String formatSize(long bytes) {
        final long kb = 1024, mb = kb * 1024, gb = mb * 1024;
        if (bytes < mb) {
            // Below 1 MB the KB value is rounded up and never below 1: 0 bytes gives 1 KB, and
            // 1025 bytes gives (1025+1023)/1024 = 2 KB.
            return Math.max(1, (bytes + kb - 1) / kb) + " KB";
        }
        if (bytes < gb) {
            // 1572864 bytes prints as 1.5 MB; Locale.ENGLISH keeps the dot as the decimal
            // separator.
            return String.format(Locale.ENGLISH, "%.1f MB", bytes / (double) mb);
        }
        return String.format(Locale.ENGLISH, "%.2f GB", bytes / (double) gb);
    }

    /** The size given as text (bytes); empty or not a number counts as 0. */
    public static String formatFileSize(String bytes) {
        long size = 0;
        if (!TextUtils.isEmpty(bytes)) {
            try {
                size = Long.parseLong(bytes.trim());
            } catch (NumberFormatException e) {
                size = 0;
            }
        }
        return formatSize(size);
    }
}
