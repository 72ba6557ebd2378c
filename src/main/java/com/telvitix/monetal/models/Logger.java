/*
 * Thin wrapper over android.util.Log in which every level, including warning and error, is written
 * with Log.d and differs only in its tag.
 */
package com.telvitix.monetal.models;

import android.util.Log;

public final class Logger {
    public static void info(String message) {
        Log.d("Logger info", message);
    }
    public static void warning(String message) {
        Log.d("Logger warning", message);
    }
    public static void error(String message) {
        Log.d("Logger error", message);
    }
    public static void debug(String message) {
        Log.d("Logger debug", message);
    }
}
