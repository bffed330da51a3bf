package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.TLog;

import org.json.JSONObject;

/**
 * Wraps a JSON message with a sequence number and registers it as awaiting acknowledgement. The
 * timeout is always 5000 ms, and the callback runs if no acknowledgement arrives in time.
 */
final class AckSendTask implements Runnable {
    final WebRtcClient client;
    final String message;
    final long timeoutMillis;
    final DataChannelMessageHandler.TimeoutCallback callback;

    AckSendTask(WebRtcClient webRtcClient, String msg, DataChannelMessageHandler.TimeoutCallback callback) {
        this.client = webRtcClient;
        this.message = msg;
        this.timeoutMillis = 5000L;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (this.client.dataChannelHandler == null) {
            TLog.w("[WebRtcClient]", "WebRtcClient is stopped, ackSend:" + this.message);
            return;
        }
        DataChannelMessageHandler handler = this.client.dataChannelHandler;
        String msg = this.message;
        long timeout = this.timeoutMillis;
        DataChannelMessageHandler.TimeoutCallback timeoutCallback = this.callback;
        try {
            // A message that is not a JSON object throws here and is only logged. Nothing is
            // registered or sent.
            JSONObject data = new JSONObject(msg);
            JSONObject packet = new JSONObject();
            // sequence number: current time plus a random offset below 10000
            long seq = System.currentTimeMillis() + (long) (Math.random() * 10000.0 % 10000.0);
            // A seq still awaiting its ack is not given out again, or its entry would be replaced
            // and that request would time out while the reply went to the other one.
            while (handler.pendingAcks.containsKey(seq)) {
                seq++;
            }
            packet.put("seq", seq);
            packet.put("data", data);
            handler.pendingAcks.put(seq, handler.new PendingAck(System.currentTimeMillis(), timeout, msg, timeoutCallback));
            TLog.d("[_DataChannel]", "ack send:" + packet.toString());
            handler.extendedHandler.sendAckMessage(packet.toString());
        } catch (Exception e) {
            TLog.e("[_DataChannel]", e.getMessage());
        }
    }
}
