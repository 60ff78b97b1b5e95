package com.evririo.magazinesdk.utils;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * class DebugLog - debug facility
 */
public final class DebugLog {

    /**
     * Logging is off by default and nothing in this class enables it, so every method here does
     * nothing until the flag is set.
     */
    private static final AtomicBoolean enabled = new AtomicBoolean(false);

    /**
     * Method Log:v - write verbose log
     *
     * @param tag - tag name
     * @param message - text of a debug message
     */
    public static void verbose(String tag, String message) {
        if (enabled.get()) {
            Log.v(tag, message);
        }
    }

    /**
     * Method Log:debug - write debug log
     *
     * @param tag - tag name
     * @param message - text of a debug message
     * @param exception - exception
     */
    public static void debugWithThrowable(String tag, String message, Throwable exception) {
        if (enabled.get()) {
            Log.d(tag, message, exception);
        }
    }

    /**
     * Lets callers skip building costly log messages when logging is off.
     */
    public static final boolean isEnabled() {
        return enabled.get();
    }

    /**
     * Method Log:d - write debug log
     *
     * @param tag - tag name
     * @param message - text of a debug message
     */
    public static void debug(String tag, String message) {
        if (enabled.get()) {
            Log.d(tag, message);
        }
    }

    /**
     * Method Log:e - write error log
     *
     * @param tag - tag name
     * @param message - text of a debug message
     * @param exception - exception
     */
    public static void error(String tag, String message, Throwable exception) {
        if (enabled.get()) {
            Log.e(tag, message, exception);
        }
    }

    /**
     * Method Log:i - write info log
     *
     * @param tag - tag name
     * @param message - text of a info message
     */
    public static void info(String tag, String message) {
        if (enabled.get()) {
            Log.i(tag, message);
        }
    }

    /**
     * Method Log:w - write warn log
     *
     * @param tag - tag name
     * @param message - text of a warn message
     */
    public static void warn(String tag, String message) {
        if (enabled.get()) {
            Log.w(tag, message);
        }
    }

    /**
     * Method Log:e - write error log
     *
     * @param tag - tag name
     * @param message - text of a debug message
     */
    public static void logError(String tag, String message) {
        // Unlike error, this variant takes no throwable. ImageCache passes exception messages
        // here, and those messages may be null.
        if (enabled.get()) {
            Log.e(tag, message);
        }
    }
}
