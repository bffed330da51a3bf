/* Stand-in for WebRTC's AudioDeviceModule (part of the org.twebrtc media-engine stand-in): audio devices. */
package org.twebrtc.audio;

public interface AudioDeviceModule {
    void release();
}
