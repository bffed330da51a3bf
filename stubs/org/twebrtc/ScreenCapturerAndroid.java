/* Stand-in for WebRTC's ScreenCapturerAndroid (part of the org.twebrtc media-engine stand-in): screen capture is a device giving blank frames. */
package org.twebrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends FrameCapturer {
    private final MediaProjection.Callback mediaProjectionCallback;

    /**
     * The permission Intent is ignored in this stub; WebRTC uses it to get the MediaProjection.
     */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        super.stopCapture();
        mediaProjectionCallback.onStop();
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
