/*
 * Collects client metric records into a JSON array and posts them in bulk. Public params set
 * through setStringParam and setLongParam are copied into every record, while temp params are used
 * by the next record queueReport builds and then cleared. Temp-param writes, record building,
 * flushes and failed-batch put-backs are all tasks on one executor, so their submission order
 * decides which values land in which record. start schedules flushReports every ten seconds;
 * flushReports detaches the queued array, posts it as a cg_client_stat bulk, and puts the records
 * back if the request fails. reportSession closes a session with one last record and flush.
 */
package com.tencent.tcgsdk.core;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.tcgsdk.ServerProvider;
import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.util.RedirectableRequest;
import com.tencent.tcgsdk.util.StringUtil;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MetricReporter
{
    /**
     * Set by SetRttTask; ReportPerfTask sends it as the rtt field.
     */
    long rtt;
    /**
     * When non-empty, flushReports signs each bulk body with it and appends the result as the sig
     * query parameter.
     */
    String signKey;
    /**
     * Decides whether ReportPerfTask adds the detailed frame, packet and delay fields; it starts
     * on.
     */
    boolean detailedStats;
    RequestQueue requestQueue;
    /**
     * Public params, copied into every record and guarded by this object's lock.
     */
    private final HashMap<String, String> stringParams = new HashMap<String, String>();
    private final HashMap<String, Long> longParams = new HashMap<String, Long>();
    /**
     * Temp params, read and cleared by the next record queueReport builds; the shown code only
     * touches them from executor tasks.
     */
    final HashMap<String, String> tempStringParams = new HashMap<String, String>();
    final HashMap<String, Long> tempLongParams = new HashMap<String, Long>();
    /**
     * Built on a single-thread executor, so a temp write submitted before queueReport is already
     * in the map when that record is built.
     */
    final ExecutorService executor = new ExecutorServiceDelegate(Executors.newSingleThreadExecutor());
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Records waiting for the next flush; it is created lazily, and null or empty means there is
     * nothing to send.
     */
    JSONArray pendingReports = null;
    boolean reporting = false;
    /**
     * Set by SetTotalTransTask; ReportPerfTask sends a nonzero value once and then resets it to
     * zero.
     */
    long totalTrans;
    ScheduledFuture<?> scheduledTask;

    public MetricReporter(RequestQueue requestQueue)
    {
        detailedStats = true;
        this.requestQueue = requestQueue;
    }

    /**
     * Flushes the pending records every ten seconds until reportSession cancels the task.
     */
    public final void start()
    {
        scheduledTask = scheduler.scheduleAtFixedRate(new FlushReportsTask(this), 10L, 10L, TimeUnit.SECONDS);
    }

    private void queueReport()
    {
        executor.execute(new Runnable()
        {
            public final void run()
            {
                // The timestamp travels through the temp map, so it is cleared along with the
                // other temp values.
                tempLongParams.put("timestamp", System.currentTimeMillis());

                JSONObject reportObj = new JSONObject();
                // Public params go in first and temp params after them, and JSONObject.put
                // replaces a value under an existing key, so a temp value wins. For example,
                // public played_time=5 and temp played_time=9 give a record with 9.
                appendPublicParams(reportObj);
                try {
                    Iterator<?> it = tempStringParams.entrySet().iterator();
                    while (it.hasNext()) {
                        @SuppressWarnings("unchecked")
                        Map.Entry<String, String> values = (Map.Entry<String, String>)it.next();
                        reportObj.put(values.getKey(), values.getValue());
                    }

                    it = tempLongParams.entrySet().iterator();
                    while (it.hasNext()) {
                        @SuppressWarnings("unchecked")
                        Map.Entry<String, Long> longValues = (Map.Entry<String, Long>)it.next();
                        reportObj.put(longValues.getKey(), longValues.getValue());
                    }

                    // Clearing after the copy keeps each temp value in one record only; if a put
                    // throws, the clear is skipped and the values carry into the next record.
                    tempStringParams.clear();
                    tempLongParams.clear();
                } catch (JSONException e) {
                    TLog.e("TcgMonitor", "append public params failed:" + e.getMessage());
                }

                // The record is appended even after a JSONException, holding whatever was copied
                // before it.
                if (pendingReports == null)
                    pendingReports = new JSONArray();
                TLog.v("TcgMonitor", "append report metric:" + reportObj.toString());
                pendingReports.put(reportObj);
            }
        });
    }

    final void flushReports()
    {
        executor.execute(new Runnable()
        {
            public final void run()
            {
                // nothing queued, nothing to send
                if (pendingReports == null || pendingReports.length() <= 0) {
                    return;
                }

                try {
                    JSONObject postObj = new JSONObject();
                    postObj.put("metric", "cg_client_stat");
                    postObj.put("bulk", pendingReports);

                    final String postBody = postObj.toString();

                    String reportUrl = ServerProvider.get().reportBulkProxy();
                    if (StringUtil.isNotEmpty(signKey)) {
                        // The signature covers the same UTF-8 bytes that getBody sends, because
                        // both come from postBody.
                        String sig = StringUtil.metricSig(postBody.getBytes(Charset.forName("UTF-8")), signKey);
                        reportUrl += "?sig=" + sig;
                    }

                    TLog.v("TcgMonitor", "post:" + reportUrl);
                    TLog.v("TcgMonitor", "setMetricReport(size:" + postBody.length() + "): " + postBody);

                    // Detaching before the request means records queued while it is in flight go
                    // into a fresh array and are not sent twice. A throw before this point leaves
                    // pendingReports intact for the next flush.
                    final JSONArray batch = pendingReports;
                    pendingReports = null;

                    RedirectableRequest request = new RedirectableRequest(requestQueue, 1, reportUrl, new Response.Listener()
                    {
                        public final void onResponse(Object resp)
                        {
                            TLog.v("TcgMonitor", "report resp:" + (String)resp);
                        }
                    }, new Response.ErrorListener()
                    {
                        public final void onErrorResponse(VolleyError err)
                        {
                            TLog.v("TcgMonitor", "report failure:" + err);
                            // The put-back runs on the executor so it does not race the other
                            // tasks that touch pendingReports.
                            executor.execute(new Runnable()
                            {
                                public final void run()
                                {
                                    int i = 0;
                                    // With nothing new queued, the failed batch becomes the queue
                                    // as it is; otherwise its records are appended after the newer
                                    // ones. For example, 3 failed plus 2 new give 5, with the 2
                                    // new first.
                                    if (pendingReports == null) {
                                        pendingReports = batch;
                                        return;
                                    }

                                    try {
                                        i = 0;
                                        while (i < batch.length()) {
                                            pendingReports.put(batch.getJSONObject(i));
                                            i++;
                                        }
                                    } catch (JSONException e) {
                                        TLog.e("TcgMonitor", "put record back failed:" + e);
                                    }
                                }
                            });
                        }
                    }) {
                        @Override
                        public final byte[] getBody() {
                            return postBody.getBytes(Charset.forName("UTF-8"));
                        }
                    };

                    requestQueue.add(request);
                } catch (Exception ex) {
                    TLog.w("TcgMonitor", "setMetricReport data create failed: " + ex.getMessage());
                }
            }
        });
    }

    public final void reportError(int error)
    {
        // Each code adds one counter record. For example, 10002 records disconnection=1 and 10010
        // records disconnection=2. An unlisted code throws IllegalArgumentException and queues
        // nothing.
        switch (error) {
        case 10002:
            recordLongCounter("disconnection", LongConstants.ONE);
            break;
        case 10003:
            recordLongCounter("user_logout", LongConstants.ONE);
            break;
        case 10004:
            recordLongCounter("user_dup", LongConstants.ONE);
            break;
        case 10000:
            recordLongCounter("remote_sdp_failed", LongConstants.ONE);
            break;
        case 10001:
            recordLongCounter("local_sdp_failed", LongConstants.ONE);
            break;
        case 10008:
            recordLongCounter("remote_close  ", LongConstants.ONE);
            break;
        case 10010:
            recordLongCounter("disconnection", Long.valueOf(2L));
            break;
        default:
            throw new IllegalArgumentException("errorCode:" + error + " is not handled.");
        }
    }

    public final void reportSession(long playedTime, long gameStop)
    {
        // This stops the periodic flush; the reference is null if start was never called.
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
        }
        // The two temp writes, the record and the flush reach the executor in this order, so the
        // final flush includes the session record.
        setTempLongParam("played_time", Long.valueOf(playedTime));
        setTempLongParam("game_stop", Long.valueOf(gameStop));
        recordReport();
        flushReports();
    }

    public final synchronized void setLongParam(String key, Long val)
    {
        longParams.put(key, val);
    }

    public final synchronized void setStringParam(String key, String val)
    {
        stringParams.put(key, val);
    }

    /**
     * Sharing this lock with the setters means the copy never sees a map that is midway through an
     * update; ReportPerfTask calls this too.
     */
    final synchronized void appendPublicParams(JSONObject json)
    {
        try {
            Iterator<?> it = stringParams.entrySet().iterator();
            while (it.hasNext()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, String> values = (Map.Entry<String, String>)it.next();
                json.put(values.getKey(), values.getValue());
            }
            it = longParams.entrySet().iterator();
            while (it.hasNext()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, Long> longValues = (Map.Entry<String, Long>)it.next();
                json.put(longValues.getKey(), longValues.getValue());
            }
        } catch (JSONException e) {
            TLog.e("TcgMonitor", "append public params failed:" + e.getMessage());
        }
    }

    public final synchronized void recordReport()
    {
        queueReport();
    }

    /**
     * For example, recordLongCounter("user_dup", 1) yields a record holding the public params, a
     * timestamp and user_dup=1.
     */
    public final synchronized void recordLongCounter(String key, Long val)
    {
        setTempLongParam(key, val);
        queueReport();
    }

    /**
     * The method returns before the put happens; the value joins the next record queued after this
     * call.
     */
    public final synchronized void setTempStringParam(final String key, final String val)
    {
        executor.execute(new Runnable()
        {
            public final void run()
            {
                tempStringParams.put(key, val);
            }
        });
    }

    public final synchronized void setTempLongParam(final String key, final Long val)
    {
        executor.execute(new Runnable()
        {
            public final void run()
            {
                tempLongParams.put(key, val);
            }
        });
    }
}
