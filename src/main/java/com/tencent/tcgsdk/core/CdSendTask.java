/*
 * Runnable that sends a text message on the peer connection's "cd" data channel; without a peer
 * connection it logs the text and drops it.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.TLog;

final class CdSendTask implements Runnable {
    final WebRtcClient client;
    final String message;

    CdSendTask(WebRtcClient webRtcClient, String msg) {
        this.client = webRtcClient;
        this.message = msg;
    }

    @Override
    public final void run() {
        if (this.client.pcClient == null) {
            TLog.i("[WebRtcClient]", "PeerConnection is null, cannot cdDataSend:" + this.message);
        } else {
            this.client.pcClient.sendString("cd", this.message);
        }
    }
}
