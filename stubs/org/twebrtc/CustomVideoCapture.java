/* Stand-in for the engine's CustomVideoCapture (part of the org.twebrtc media-engine stand-in): frames come from the app's textures. */
package org.twebrtc;

import android.graphics.Matrix;

public class CustomVideoCapture extends FrameCapturer {
    private volatile boolean started;

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (observer != null && !started) {
            started = true;
            observer.onCapturerStarted(true);
        }
    }

    @Override
    public void stopCapture() {
        if (started) {
            started = false;
            observer.onCapturerStopped();
        }
    }

    /** Hands the texture on as a frame of its size; false while capture is not started. */
    public boolean sendCustomTexture(int textureId, long timestampNs, boolean flip, Matrix transformMatrix, int width, int height) {
        if (!started) {
            return false;
        }
        observer.onFrameCaptured(new VideoFrame(new TextureBufferImpl(width, height), 0, timestampNs));
        return true;
    }
}
