/*
 * Runnable that builds the peer connection and starts its offer through
 * WebRtcClient.createPeerConnectionInternal, unless the client has already been stopped.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.TLog;

final class CreatePeerConnectionTask implements Runnable {
    final WebRtcClient client;

    CreatePeerConnectionTask(WebRtcClient webRtcClient) {
        this.client = webRtcClient;
    }

    @Override
    public final void run() {
        if (this.client.stopped) {
            TLog.d("[WebRtcClient]", "Not started, WebRtcClient stopped.");
            return;
        }
        WebRtcClient.createPeerConnectionInternal(this.client);
    }
}
