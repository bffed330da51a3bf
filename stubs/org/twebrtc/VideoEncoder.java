/* Stand-in for WebRTC's VideoEncoder (part of the org.twebrtc media-engine stand-in): only the engine's encoder observer. */
package org.twebrtc;

public interface VideoEncoder {
    interface EncoderObserver {
        void onCreateFailed();

        void onCreateSuccess(boolean hardwareEncoder);

        void onInitResult(boolean hardwareEncoder, VideoCodecStatus status);
    }
}
