/* Stand-in for the engine's FakeVideoEncoderFactory (part of the org.twebrtc media-engine stand-in): playback only, it encodes nothing. */
package org.twebrtc;

public class FakeVideoEncoderFactory implements VideoEncoderFactory {
    public FakeVideoEncoderFactory(VideoDecoderFactoryBase decoderFactory) {
    }
}
