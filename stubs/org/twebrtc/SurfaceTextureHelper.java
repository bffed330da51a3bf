/* Stand-in for WebRTC's SurfaceTextureHelper (part of the org.twebrtc media-engine stand-in): holds the capture SurfaceTexture. */
package org.twebrtc;

import android.graphics.SurfaceTexture;

public class SurfaceTextureHelper {
    private SurfaceTexture surfaceTexture;

    private SurfaceTextureHelper() {
    }

    /**
     * Ignores both arguments and starts no thread, unlike WebRTC, which starts one.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(0);
        }
        return surfaceTexture;
    }

    public synchronized void dispose() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
