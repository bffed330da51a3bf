/* Stand-in for WebRTC's RTCStatsCollectorCallback (part of the org.twebrtc media-engine stand-in). */
package org.twebrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
