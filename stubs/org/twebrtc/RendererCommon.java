/* Stand-in for WebRTC's RendererCommon (part of the org.twebrtc media-engine stand-in): renderer events and scaling. */
package org.twebrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);

        void onStats(int droppedFrames, int availableFrames, float framesDroppedPerSecond, long bytesDecoded, long videoRenderTime);
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
