package com.tencent.tcgsdk.core;

import com.android.volley.Response;
import com.tencent.tcgsdk.TLog;

/**
 * On success, clears the buffer on the executor so it does not race with addLog.
 */
final class LogResponseListener implements Response.Listener {
    final LogReporter reporter;

    LogResponseListener(LogReporter logReporter) {
        this.reporter = logReporter;
    }

    @Override
    public void onResponse(Object obj) {
        String str = (String) obj;
        this.reporter.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Entries added between sending and this response are also dropped.
                reporter.pendingLogs = null;
            }
        });
        TLog.v("LogReporter", "report log resp:" + str);
    }
}
