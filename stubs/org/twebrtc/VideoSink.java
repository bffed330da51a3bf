/* Stand-in for WebRTC's VideoSink (part of the org.twebrtc media-engine stand-in). */
package org.twebrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
