/*
 * Runnable that adds a ResponseCallback to the data-channel handler's listener list.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.TLog;

/**
 * Registers a response callback, ignoring null. It is ignored after stop, when dataChannelHandler
 * is null.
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
        // stopInternal nulls dataChannelHandler before it sets stopped, so this check must come
        // before the handler is read. Once stopped is true, the handler is already gone.
        if (this.client.stopped) {
            TLog.w("[WebRtcClient]", "cannot add response callback, WebRtcClient stopped.");
            return;
        }
        DataChannelMessageHandler handler = this.client.dataChannelHandler;
        if (this.callback != null) {
            handler.listeners.add(this.callback);
        }
    }
}
