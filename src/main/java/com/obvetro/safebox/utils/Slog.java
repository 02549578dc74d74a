package com.obvetro.safebox.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class Slog {

    private static final String TAG = "safebox";

    // Log rejects a null message, so it is printed as "null"
    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
