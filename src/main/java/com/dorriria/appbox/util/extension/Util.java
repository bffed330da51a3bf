/*
 * Logs one of two box-drawing border lines at error level under the given tag: the top-corner line
 * when isTop is true, the bottom-corner line otherwise.
 */
package com.dorriria.appbox.util.extension;

import android.util.Log;

public class Util {
    /**
     * 打印日志的上下边框，与 BaseLog 的内容同为 error 级别
     */
    public static void printLine(String tag, boolean isTop) {
        if (isTop) {
            Log.e(tag, "╔═══════════════════════════════════════════════════════════════════════════════════════");
        } else {
            Log.e(tag, "╚═══════════════════════════════════════════════════════════════════════════════════════");
        }
    }
}
