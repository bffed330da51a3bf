/* Stand-in for WebRTC's DefaultVideoDecoderFactory (part of the org.twebrtc media-engine stand-in): hardware decoding. */
package org.twebrtc;

public class DefaultVideoDecoderFactory extends VideoDecoderFactoryBase {
    /**
     * The EGL context is ignored here, unlike WebRTC, which uses it for hardware decoding.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
