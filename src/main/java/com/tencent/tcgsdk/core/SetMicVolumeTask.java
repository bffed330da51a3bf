/*
 * Runnable that sets the local microphone track's volume. It is refused after stop and when the
 * peer connection is marked closed. It does nothing when no local audio track was created, as with
 * local audio off.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.TLog;

final class SetMicVolumeTask implements Runnable {
    final WebRtcClient client;
    final float volume;

    SetMicVolumeTask(WebRtcClient webRtcClient, float volume) {
        this.client = webRtcClient;
        this.volume = volume;
    }

    @Override
    public final void run() {
        if (this.client.stopped) {
            TLog.e("[WebRtcClient]", "set MicVolume failed, WebRtcClient already stopped.");
            return;
        }
        PeerConnectionClient pc = this.client.pcClient;
        if (pc.closed.get()) {
            TLog.w("[PeerConnectionClient]", "setMicVolume failed(closed).");
        } else if (pc.audioTrack != null) {
            pc.audioTrack.setVolume(this.volume);
        }
    }
}
