/* Stand-in for WebRTC's CapturerObserver (part of the org.twebrtc media-engine stand-in): where a capturer hands its frames. */
package org.twebrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
