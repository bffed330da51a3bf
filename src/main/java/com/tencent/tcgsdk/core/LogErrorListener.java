/*
 * On a failed log upload it only logs the Volley error at verbose level. The buffered entries stay
 * in place, so a later flush includes them again.
 */
package com.tencent.tcgsdk.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.tcgsdk.TLog;

final class LogErrorListener implements Response.ErrorListener {
    final LogReporter reporter;

    LogErrorListener(LogReporter logReporter) {
        this.reporter = logReporter;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        TLog.v("LogReporter", "report log failure:" + volleyError);
    }
}
