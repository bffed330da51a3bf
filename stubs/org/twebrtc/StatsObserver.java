/* Stand-in for WebRTC's legacy StatsObserver (part of the org.twebrtc media-engine stand-in). */
package org.twebrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
