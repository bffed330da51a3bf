/*
 * Runnable that sends a text message on the peer connection's "km" data channel; without a peer
 * connection it logs the text and drops it.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.TLog;

final class KmSendTask implements Runnable {
    final WebRtcClient client;
    final String message;

    KmSendTask(WebRtcClient webRtcClient, String msg) {
        this.client = webRtcClient;
        this.message = msg;
    }

    @Override
    public final void run() {
        if (this.client.pcClient == null) {
            TLog.i("[WebRtcClient]", "PeerConnection is null, cannot kmDataSend:" + this.message);
        } else {
            this.client.pcClient.sendString("km", this.message);
        }
    }
}
