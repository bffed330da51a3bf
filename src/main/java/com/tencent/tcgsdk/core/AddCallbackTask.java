package com.tencent.tcgsdk.core;

/**
 * Registers a response callback, ignoring null. dataChannelHandler is nulled on stop and is not
 * checked here.
 */
final class AddCallbackTask implements Runnable {
    final WebRtcClient client;
    final DataChannelMessageHandler.ResponseCallback callback;

    AddCallbackTask(WebRtcClient webRtcClient, DataChannelMessageHandler.ResponseCallback responseCallback) {
        this.client = webRtcClient;
        this.callback = responseCallback;
    }

    @Override
    public final void run() {
        DataChannelMessageHandler handler = this.client.dataChannelHandler;
        if (this.callback != null) {
            handler.listeners.add(this.callback);
        }
    }
}
