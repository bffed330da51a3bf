/*
 * Collects client log lines and uploads them in batches. Once ready, addLog builds a JSON entry
 * with a timestamp and session fields on a single-thread executor and appends it to pendingLogs.
 * It then schedules a flush one second later, so a burst of logs goes out as one request.
 * FlushLogsTask, LogResponseListener and SignKeyUpdater read or write these same package-private
 * fields. While ready is false, lines are only kept in queuedLogs.
 */
package com.tencent.tcgsdk.core;

import com.android.volley.RequestQueue;
import com.tencent.tcgsdk.TLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogReporter {
    final ExecutorService executor;
    /**
     * Holds the flush that is currently scheduled. addLog replaces it each time, and FlushLogsTask
     * clears it once the upload is queued.
     */
    ScheduledFuture<?> flushTask;
    final RequestQueue requestQueue;
    /**
     * Starts false. While it stays false, addLog stores raw lines and builds no entries.
     */
    boolean ready;
    /**
     * When it is not empty, FlushLogsTask signs each upload body with it.
     */
    String signKey;
    String requestId;
    String serverIp;
    String deviceId;
    String userId;
    /**
     * Only fires the delayed flush. The flush itself then moves back onto the executor.
     */
    final ScheduledExecutorService scheduler;
    /**
     * Set to null after a successful upload that left no newer entries. Code that appends to it
     * recreates it first.
     */
    JSONArray pendingLogs = new JSONArray();
    /**
     * Appended on the caller's thread, not on the executor.
     */
    final List<String> queuedLogs = new ArrayList();

    public LogReporter(RequestQueue requestQueue) {
        // With a single worker thread, entries are appended and trimmed in submission order
        // without locks. The delegate turns rejected tasks into log lines.
        this.executor = new ExecutorServiceDelegate(Executors.newSingleThreadExecutor());
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.ready = false;
        this.requestQueue = requestQueue;
    }

    public final void addLog(final String log) {
        if (!this.ready) {
            this.queuedLogs.add(log);
        } else {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                        JSONObject entry = new JSONObject();
                        // The session fields are read when the task runs, not when addLog was
                        // called.
                        entry.put("timestamp", System.currentTimeMillis());
                        entry.put("request_id", LogReporter.this.requestId);
                        entry.put("server_ip", LogReporter.this.serverIp);
                        entry.put("device_id", LogReporter.this.deviceId);
                        entry.put("user_id", LogReporter.this.userId);
                        entry.put("content", log);
                        LogReporter logReporter = LogReporter.this;
                        if (logReporter.pendingLogs == null) {
                            logReporter.pendingLogs = new JSONArray();
                        }
                        logReporter.pendingLogs.put(entry);
                        // restart the one-second debounce before the batch is sent
                        if (logReporter.flushTask != null) {
                            logReporter.flushTask.cancel(false);
                        }
                        // Logs added at 0.0 s, 0.4 s and 0.9 s produce one flush near 1.9 s.
                        logReporter.flushTask = logReporter.scheduler.schedule(new FlushLogsTask(logReporter), 1L, TimeUnit.SECONDS);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        TLog.d("LogReporter", "put " + log + " failed:" + e.getMessage());
                    }
                }
            });
        }
    }
}
