/*
 * Builds the starting cursor for board list paging.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

/**
 * Paging cursor for board lists: the server returns items older than a REGTIME, so the first
 * page asks for everything before this time tomorrow (epoch seconds, as text).
 */
final class TimeStampUtil {

    private TimeStampUtil() {
    }

    static String tomorrowEpochSeconds() {
        // Adds 86,400 seconds to the current epoch seconds; for example, 1,700,000,000,000 ms
        // gives "1700086400".
        return String.valueOf(System.currentTimeMillis() / 1000L + 24L * 60L * 60L);
    }
}
