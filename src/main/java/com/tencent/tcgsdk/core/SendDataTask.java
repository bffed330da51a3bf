/*
 * Runnable that sends raw bytes on the data channel named by label. When the client has no peer
 * connection, it logs only the label and drops the bytes.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.TLog;

final class SendDataTask implements Runnable {
    final WebRtcClient client;
    final String label;
    final byte[] data;

    SendDataTask(WebRtcClient webRtcClient, String label, byte[] data) {
        this.client = webRtcClient;
        this.label = label;
        this.data = data;
    }

    @Override
    public final void run() {
        if (this.client.pcClient == null) {
            TLog.i("[WebRtcClient]", "PeerConnection is null, cannot send data for label:" + this.label);
        } else {
            this.client.pcClient.sendBytes(this.data, this.label);
        }
    }
}
