/* Stand-in for the engine's VideoDecoderFactoryBase (part of the org.twebrtc media-engine stand-in): the decoder side; hands SEI to its VideoObserver. */
package org.twebrtc;

import java.nio.ByteBuffer;

public abstract class VideoDecoderFactoryBase {
    private volatile VideoObserver videoObserver;

    public void setVideoObserver(VideoObserver observer) {
        videoObserver = observer;
    }

    void onSei(byte[] sei) {
        VideoObserver observer = videoObserver;
        if (observer != null) {
            observer.onSEIReceived(ByteBuffer.wrap(sei));
        }
    }
}
