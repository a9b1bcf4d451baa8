package com.miraria.globalmessenger.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * A simple logging proxy.
 * The log level constants (i.e., lvl) here match those in {@link android.util.Log}
 */
public final class TagLogger {
    /**
     * Frames skipped when looking for the caller's class name.
     */
    private static final Set<String> ignoredClasses = new HashSet<>(3);
    private final String messagePrefix;
    private final String tag;
    private int minLevel = android.util.Log.DEBUG;

    // Uninteresting intermediate classes to ignore in class-name detection below.
    static {
        ignoredClasses.add("dalvik.system.VMStack");
        ignoredClasses.add("java.lang.Thread");
        ignoredClasses.add(TagLogger.class.getCanonicalName());
    }

    /**
     * Construct a TagLogger.
     *
     * @param tag           tag used when checking for log settings
     * @param messagePrefix prefix to prepend to log messages, if specified.
     *                      By default, the name of the class will be prefixed automatically.
     *                      Set this parameter to "" to avoid this behavior.
     */
    public TagLogger(String tag, String messagePrefix) {
        this.tag = tag;
        if (messagePrefix == null) {
            messagePrefix = getCallerSimpleName();
        }
        // A non-empty prefix gets ": " appended, so "Foo" becomes "Foo: ". An empty one stays
        // empty.
        this.messagePrefix = messagePrefix.length() > 0 ? messagePrefix + ": " : messagePrefix;
    }

    /**
     * Construct a TagLogger using "tensorflow" as the tag name, and the class name as prefix.
     */
    public TagLogger() {
        this("tensorflow", null);
    }

    /**
     * Format log messages according to a template.
     *
     * @param template a printf-style template string
     * @param args     the values to substitute into the template.
     * @return the generated message.
     */
    private String formatMessage(String template, Object... args) {
        // With no args the template is used as is, so a stray '%' in a plain message never reaches
        // String.format.
        return messagePrefix + (args.length > 0 ? String.format(template, args) : template);
    }

    /**
     * Return whether or not the tag should log at the given level.
     */
    public boolean isLoggable(int level) {
        // Levels at or above minLevel (DEBUG) always log. Lower ones log only when Log.isLoggable
        // enables the tag.
        return level >= minLevel || Log.isLoggable(tag, level);
    }

    private static String getCallerSimpleName() {
        // Get the current callstack so we can pull the class of the caller off of it.
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        // The first frame outside ignoredClasses is the class that constructed the logger. Only
        // dots are split, so "com.a.Foo$Bar" yields "Foo$Bar".
        for (StackTraceElement elem : stackTrace) {
            final String className = elem.getClassName();
            if (!ignoredClasses.contains(className)) {
                // We're only interested in the simple name of the class, not the complete package.
                final String[] classParts = className.split("\\.");
                return classParts[classParts.length - 1];
            }
        }
        // Reached only when every frame is ignored.
        return TagLogger.class.getSimpleName();
    }

    /**
     * Log a log message at the warning level.
     */
    @SuppressLint("LogTagMismatch")
    public void warn(String template, Object... args) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(tag, formatMessage(template, args));
        }
    }
}
