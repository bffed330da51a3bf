package com.tencent.tcgsdk.api;

/**
 * Log sink for the SDK's log lines, one method per level.
 */
public interface ILogger {
    /**
     * The levels run v, d, i, w, e, from most to least verbose, as in android.util.Log.
     */
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
