/*
 * Runnable that stamps a heartbeat JSON with the current time and records its text in the
 * handler's pendingHeartbeats under that time. It then sends the text through the handler's
 * extendedHandler. It does nothing once stop has cleared dataChannelHandler.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.TLog;

import org.json.JSONException;
import org.json.JSONObject;

final class HbSendTask implements Runnable {
    final WebRtcClient client;
    final JSONObject heartbeat;

    HbSendTask(WebRtcClient webRtcClient, JSONObject heartbeat) {
        this.client = webRtcClient;
        this.heartbeat = heartbeat;
    }

    @Override
    public final void run() {
        if (this.client.dataChannelHandler == null) {
            TLog.w("[WebRtcClient]", "WebRtcClient is stopped, hbSend:" + this.heartbeat.toString());
            return;
        }
        DataChannelMessageHandler handler = this.client.dataChannelHandler;
        JSONObject message = this.heartbeat;
        long currentTimeMillis = System.currentTimeMillis();
        try {
            // The caller's JSONObject is changed in place. If put fails, the heartbeat is still
            // recorded and sent, just without a timestamp.
            message.put("timestamp", currentTimeMillis);
        } catch (JSONException e) {
            TLog.e("[_DataChannel]", "put timestap failed:" + e.toString());
        }
        String text = message.toString();
        // Keyed by the same value written into "timestamp"; a second heartbeat sent in the same
        // millisecond replaces the earlier entry.
        handler.pendingHeartbeats.put(currentTimeMillis, text);
        TLog.v("[_DataChannel]", "hb send:".concat(String.valueOf(text)));
        handler.extendedHandler.sendHbMessage(text);
    }
}
