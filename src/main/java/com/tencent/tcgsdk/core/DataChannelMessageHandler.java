/*
 * Parses JSON text from the data channel and turns it into listener callbacks. A heartbeat reply
 * is either a status code mapped to a HeartbeatListener event or a token reply whose latency is
 * measured from its timestamp. Ack replies are matched by seq against pendingAcks, then
 * remoteCallbacks, and otherwise go to the broadcast listeners list. A PendingAck owns an optional
 * timeout scheduled on a single-thread scheduler, which handleAckMessage cancels when the reply
 * arrives. The handle methods return true only for a code or token heartbeat or an ack matched by
 * seq.
 */
package com.tencent.tcgsdk.core;

import android.util.Log;

import com.tencent.tcgsdk.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.twebrtc.DataChannel;

/**
 * Routes data channel messages by kind: heartbeat messages arrive through handleHbMessage and
 * ack replies through handleAckMessage; the other handlers only log or decline.
 */
public final class DataChannelMessageHandler implements MessageHandler {
    final ExtendedMessageHandler extendedHandler;

    /**
     * Keyed by send timestamp in ms. A token reply whose timestamp is found here is logged with
     * the stored value and removed.
     */
    final Map<Long, String> pendingHeartbeats = new HashMap<>();

    HeartbeatListener listener;
    final Map<Long, PendingAck> pendingAcks = new HashMap<>();
    final Map<Long, ResponseCallback> remoteCallbacks = new HashMap<>();
    final List<ResponseCallback> listeners = new ArrayList<>();
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public DataChannelMessageHandler(ExtendedMessageHandler extended) {
        extendedHandler = extended;
    }

    public interface ResponseCallback {
        void onResponse(String message, String tag);
    }

    public interface TimeoutCallback extends ResponseCallback {
        void onTimeout();
    }

    private void dispatchToListeners(String message) {
        for (ResponseCallback callback : listeners) {
            callback.onResponse(message, "remote send");
        }
    }

    @Override
    public final boolean handleKmMessage(String message) {
        TLog.v("[_DataChannel]", "km:" + message);
        return false;
    }

    @Override
    public final boolean handleBufferMessage(String msg, DataChannel.Buffer buffer) {
        return false;
    }

    @Override
    public final boolean handleHbMessage(String message) {
        TLog.v("[_DataChannel]", "hb recv:" + message);
        // Without a listener the message is not parsed at all, and false is returned.
        if (listener == null) {
            TLog.w("[_DataChannel]", "No Observes is registered.");
            return false;
        }
        try {
            JSONObject heartbeat = new JSONObject(message);
            // A code field takes precedence over token, and any code, even an unknown one, marks
            // the message as handled.
            if (heartbeat.has("code")) {
                int code = heartbeat.getInt("code");
                switch (code) {
                    case 0:
                        listener.onDisconnectedByStopGame();
                        break;
                    case 1:
                        listener.onDupConnect();
                        break;
                    case 2:
                        listener.onDisconnectedByServer();
                        break;
                    default:
                        TLog.e("[_DataChannel]", "got unexpected hb channel code:" + code);
                        break;
                }
                return true;
            }

            if (heartbeat.has("token")) {
                String token = heartbeat.getString("token");
                long timestamp = heartbeat.getLong("timestamp");
                // Example: timestamp 1000 and a current time of 1150 give latency 150 ms. A
                // missing timestamp throws JSONException, which is caught below and returns false.
                long latency = System.currentTimeMillis() - timestamp;

                if (pendingHeartbeats.containsKey(timestamp)) {
                    TLog.d("[_DataChannel]", "hb resp:" + message + " for " +
                            pendingHeartbeats.remove(timestamp) + " " + latency + "ms");
                } else {
                    TLog.w("[_DataChannel]", "hb is abnormal:" + message);
                }

                // Reported even when the timestamp matched no pending heartbeat.
                listener.onHeartbeatResponse(latency, token);

                return true;
            }

        } catch (Exception e) {
            TLog.e("[_DataChannel]", e.getMessage());
        }
        // Reached on a parse failure or when neither code nor token is present.
        return false;
    }

    @Override
    public final boolean handleAckMessage(String message) {
        try {
            Log.v("[_DataChannel]", "onAckMessage:" + message);
            JSONObject json = new JSONObject(message);
            // A missing seq or data throws and ends in the catch, returning false.
            long seq = json.getLong("seq");
            JSONObject data = json.getJSONObject("data");

            // Check for pending callback
            if (pendingAcks.containsKey(seq)) {
                TLog.d("[_DataChannel]", "ack resp(seq:" + seq + "):" + data.toString());

                PendingAck ack = pendingAcks.get(seq);
                if (ack.timeoutFuture != null) {
                    // Passing false lets a timeout callback that is already running finish. If the
                    // timeout already fired, the reply is still delivered below.
                    ack.timeoutFuture.cancel(false);
                }

                HeartbeatListener currentListener = listener;
                if (currentListener != null) {
                    // Half the round trip: sent at 1000 ms and acked at 1200 ms gives
                    // onLatency(100).
                    currentListener.onLatency((System.currentTimeMillis() - pendingAcks.get(seq).sentTime) / 2);
                }

                if (pendingAcks.get(seq).callback != null) {
                    pendingAcks.get(seq).callback.onResponse(data.toString(), pendingAcks.get(seq).tag);
                }

                // Removed only after the callback returns, so a callback that throws leaves the
                // entry in place.
                pendingAcks.remove(seq);

                return true;
            }

            // Check for remote callback
            if (remoteCallbacks.containsKey(seq)) {
                // Unlike pendingAcks, this entry is kept, so later acks with the same seq reach it
                // again.
                remoteCallbacks.get(seq).onResponse(data.toString(), "remote send");
                return true;
            }

            // Default listeners
            dispatchToListeners(data.toString());

        } catch (Exception e) {
            TLog.e("[_DataChannel]", "ack message parse failed," + e.getMessage());
        }
        return false;
    }

    final class PendingAck {
        //使用实时时钟
        public long sentTime;
        String tag;
        TimeoutCallback callback;
        ScheduledFuture<?> timeoutFuture;

        PendingAck(long sentTime, long timeout, String tag, TimeoutCallback callback) {
            this.sentTime = sentTime;
            this.tag = tag;
            this.callback = callback;
            // No timeout is scheduled when there is no callback or the timeout is zero or less.
            // When one is scheduled, onTimeout runs on the scheduler thread.
            if (callback != null && timeout > 0) {
                //提交一个延迟timeout后执行的Runnable
                timeoutFuture = scheduler.schedule(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onTimeout();
                    }
                }, timeout, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public final boolean handleSvMessage(String message) {
        TLog.d("[_DataChannel]", "Got sv message:" + message);
        return false;
    }

    @Override
    public final boolean handleCdMessage(String message) {
        return false;
    }
}
