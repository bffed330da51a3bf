package com.tencent.tcgsdk.core;

import com.android.volley.Response;
import com.tencent.tcgsdk.TLog;

import org.json.JSONArray;

/**
 * On success, drops the sent entries from the buffer on the executor so it does not race with
 * addLog.
 */
final class LogResponseListener implements Response.Listener {
    final LogReporter reporter;
    /** The buffer's last entry when the upload was built. */
    final Object lastSent;

    LogResponseListener(LogReporter logReporter, Object lastSent) {
        this.reporter = logReporter;
        this.lastSent = lastSent;
    }

    @Override
    public void onResponse(Object obj) {
        String response = (String) obj;
        this.reporter.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Entries added between sending and this response stay for the next flush.
                JSONArray logs = reporter.pendingLogs;
                JSONArray rest = null;
                for (int i = 0; logs != null && i < logs.length(); i++) {
                    if (rest != null) {
                        rest.put(logs.opt(i));
                    } else if (logs.opt(i) == lastSent) {
                        rest = new JSONArray();
                    }
                }
                if (rest != null) {
                    reporter.pendingLogs = rest.length() == 0 ? null : rest;
                }
            }
        });
        TLog.v("LogReporter", "report log resp:" + response);
    }
}
