/*
 * Sends the buffered log entries as one POST. When the scheduler fires it, it moves onto the
 * reporter's single-thread executor and wraps the pending JSON array in an object with a metric
 * name. It encodes that object as UTF-8, adds a signature query when a sign key is set, and queues
 * the request on the Volley queue. The response listener gets the batch's last entry so it can
 * trim exactly what was sent.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.ServerProvider;
import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.util.StringUtil;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FlushLogsTask implements Runnable {
    final LogReporter reporter;

    FlushLogsTask(LogReporter logReporter) {
        this.reporter = logReporter;
    }

    @Override
    public final void run() {
        // Running on the executor puts this on the same thread as addLog's appends, so reading the
        // buffer cannot race with writes.
        this.reporter.executor.execute(new Runnable() {
            @Override
            public final void run() {
                // A null buffer means an earlier upload emptied it, so there is nothing to send.
                if (FlushLogsTask.this.reporter.pendingLogs == null) {
                    return;
                }
                try {
                    LogReporter logReporter = FlushLogsTask.this.reporter;
                    // The buffer is shared, not copied. The response drops only the entries sent.
                    JSONArray logs = logReporter.pendingLogs;
                    JSONObject upload = new JSONObject();
                    upload.put("metric", "cg_client_log");
                    upload.put("bulk", logs);
                    byte[] bytes = upload.toString().getBytes(Charset.forName("UTF-8"));
                    String reportLogs = ServerProvider.get().reportLogs();
                    if (StringUtil.isNotEmpty(logReporter.signKey)) {
                        reportLogs = reportLogs + "?sig=" + StringUtil.metricSig(bytes, logReporter.signKey);
                    }
                    // The last entry marks where this batch ends. With five entries sent, the
                    // fifth is passed, and entries added after it survive the trim.
                    LogPostRequest logPostRequest = new LogPostRequest(logReporter, logReporter.requestQueue, reportLogs, new LogResponseListener(logReporter, logs.opt(logs.length() - 1)), new LogErrorListener(logReporter), bytes);
                    logReporter.requestQueue.add(logPostRequest);
                    // The handle refers to this task, which has already fired. It is cleared only
                    // when the request was queued and stays set after a JSONException.
                    FlushLogsTask.this.reporter.flushTask = null;
                } catch (JSONException e) {
                    TLog.d("LogReporter", "do Post failed:" + e.getMessage());
                }
            }
        });
    }
}
