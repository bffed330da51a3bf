/* Stand-in for WebRTC's CameraEnumerator (part of the org.twebrtc media-engine stand-in). */
package org.twebrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
