/*
 * Stand-in for WebRTC's SoftwareVideoEncoderFactory (part of the org.twebrtc media-engine
 * stand-in): the encoder is made when the first local frame is sent; its observer hears of it.
 */
package org.twebrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    private volatile VideoEncoder.EncoderObserver encoderObserver;

    public void setEncoderObserver(VideoEncoder.EncoderObserver observer) {
        encoderObserver = observer;
    }

    boolean isHardware() {
        return false;
    }

    void onEncoderCreated() {
        VideoEncoder.EncoderObserver observer = encoderObserver;
        if (observer != null) {
            observer.onCreateSuccess(isHardware());
            observer.onInitResult(isHardware(), VideoCodecStatus.OK);
        }
    }
}
