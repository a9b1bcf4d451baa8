/*
 * Static logging entry points taking a tag and message, plus an error variant with a Throwable;
 * every body is empty, so calls produce no output.
 */
package com.miraria.lib.pjsipclient.util;

public final class Logger2 {
    
    public static void debug(String tag, String message) {
    }

    public static void log(String tag, String message) {
    }
    
    public static void error(String tag, String message) {
    }
    
    public static void error(String tag, String message, Throwable throwable) {
    }
    
    public static void warn(String tag, String message) {
    }

    public static void info(String tag, String message) {
    }

}
