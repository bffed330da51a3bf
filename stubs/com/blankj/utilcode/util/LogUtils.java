/* Stand-in for utilcode's LogUtils (its package needs androidx): logs its contents on one line. */
package com.blankj.utilcode.util;

import android.util.Log;

import java.util.Arrays;

public final class LogUtils {
    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    public static void i(Object... contents) {
        Log.i(TAG, Arrays.toString(contents));
    }

    public static void e(Object... contents) {
        Log.e(TAG, Arrays.toString(contents));
    }
}
