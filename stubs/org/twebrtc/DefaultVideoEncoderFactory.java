/* Stand-in for WebRTC's DefaultVideoEncoderFactory (part of the org.twebrtc media-engine stand-in): hardware encoding. */
package org.twebrtc;

public class DefaultVideoEncoderFactory extends SoftwareVideoEncoderFactory {
    /**
     * Both constructors ignore their arguments, unlike WebRTC's, which sets up its hardware
     * encoders with them.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, int keyFrameIntervalSec) {
    }

    @Override
    boolean isHardware() {
        return true;
    }
}
