/* Stand-in for WebRTC's VideoProcessor (part of the org.twebrtc media-engine stand-in): sees captured frames before the source's tracks. */
package org.twebrtc;

public interface VideoProcessor extends CapturerObserver {
    class FrameAdaptationParameters {
        public final boolean drop;
        public final long timestampNs;

        FrameAdaptationParameters(boolean drop, long timestampNs) {
            this.drop = drop;
            this.timestampNs = timestampNs;
        }
    }

    void onFrameCaptured(VideoFrame frame, FrameAdaptationParameters parameters);

    void setSink(VideoSink sink);
}
