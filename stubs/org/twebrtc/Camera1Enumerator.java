/*
 * Stand-in for WebRTC's Camera1Enumerator (part of the org.twebrtc media-engine stand-in): cameras
 * are devices; this one lists a front and a back camera that give blank frames.
 */
package org.twebrtc;

public class Camera1Enumerator implements CameraEnumerator {
    static final String FRONT = "Camera 1, Facing front";
    static final String BACK = "Camera 0, Facing back";

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[] {BACK, FRONT};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera(isFrontFacing(deviceName));
    }

    /** A camera device: blank frames; a switch turns it to the other facing. */
    static final class Camera extends FrameCapturer implements CameraVideoCapturer {
        private volatile boolean front;

        Camera(boolean front) {
            this.front = front;
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            // Switches at once and never fails; WebRTC switches later, on its camera thread.
            front = !front;
            if (handler != null) {
                handler.onCameraSwitchDone(front);
            }
        }
    }
}
