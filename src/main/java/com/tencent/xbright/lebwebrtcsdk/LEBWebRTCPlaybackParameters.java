/*
 * Holds playback settings, which are a video sink and a hardware-decoder flag, built through the
 * nested Builder; the Builder turns the decoder on by default.
 */
package com.tencent.xbright.lebwebrtcsdk;

public class LEBWebRTCPlaybackParameters {

    public final boolean mEnableHwDecoder;
    public final LEBWebRTCVideoSink mVideoSink;

    public LEBWebRTCPlaybackParameters(boolean enableHwDecoder, LEBWebRTCVideoSink videoSink) {
        mEnableHwDecoder = enableHwDecoder;
        mVideoSink = videoSink;
    }

    public boolean isValid() {
        // A null sink makes the parameters invalid, whether it reached the constructor directly or
        // through the Builder; the decoder flag is never checked.
        return mVideoSink != null;
    }

    public static class Builder {

        public boolean mEnableHwDecoder;
        public LEBWebRTCVideoSink mVideoSink;

        public Builder(LEBWebRTCVideoSink videoSink) {
            mEnableHwDecoder = true;
            mVideoSink = videoSink;
        }

        public Builder setEnableHwDecoder(boolean enableHwDecoder) {
            mEnableHwDecoder = enableHwDecoder;
            return this;
        }

        public LEBWebRTCPlaybackParameters create() {
            return new LEBWebRTCPlaybackParameters(mEnableHwDecoder, mVideoSink);
        }
    }
}
