/*
 * Runnable that installs one PerfSession as both the client's events listener and the data-channel
 * handler's listener, so both report to the same object; it is refused once the client is stopped.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.TLog;

final class SetEventsTask implements Runnable {
    final WebRtcClient client;
    final PerfSession events;

    SetEventsTask(WebRtcClient webRtcClient, PerfSession session) {
        this.client = webRtcClient;
        this.events = session;
    }

    @Override
    public final void run() {
        if (this.client.stopped) {
            TLog.w("[WebRtcClient]", "cannot call setWebRtcClientEvents, WebRtcClient stopped.");
            return;
        }
        this.client.eventsListener = this.events;
        if (this.client.dataChannelHandler != null) {
            this.client.dataChannelHandler.listener = this.events;
        }
    }
}
