/* Stand-in for WebRTC's RtpSender (part of the org.twebrtc media-engine stand-in): a local track with its send parameters. */
package org.twebrtc;

import java.util.List;

public class RtpSender {
    final MediaStreamTrack track;
    final List<String> streamIds;
    final long ssrc;
    private Integer maxBitrateBps;
    private Integer maxFramerate;

    RtpSender(MediaStreamTrack track, List<String> streamIds, long ssrc) {
        this.track = track;
        this.streamIds = streamIds;
        this.ssrc = ssrc;
    }

    public MediaStreamTrack track() {
        return track;
    }

    /**
     * Holds one encoding with only bitrate and framerate; WebRTC's parameters also carry codecs
     * and a transaction id.
     */
    public synchronized RtpParameters getParameters() {
        RtpParameters parameters = new RtpParameters();
        RtpParameters.Encoding encoding = new RtpParameters.Encoding();
        encoding.maxBitrateBps = maxBitrateBps;
        encoding.maxFramerate = maxFramerate;
        parameters.encodings.add(encoding);
        return parameters;
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters.encodings.size() != 1) {
            return false;
        }
        maxBitrateBps = parameters.encodings.get(0).maxBitrateBps;
        maxFramerate = parameters.encodings.get(0).maxFramerate;
        return true;
    }

    synchronized Integer maxBitrateBps() {
        return maxBitrateBps;
    }
}
