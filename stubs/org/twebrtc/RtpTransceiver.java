/* Stand-in for WebRTC's RtpTransceiver (part of the org.twebrtc media-engine stand-in): one media section, sending and receiving. */
package org.twebrtc;

public class RtpTransceiver {
    final MediaStreamTrack.MediaType mediaType;
    final RtpReceiver receiver;
    /** The local track's sender, or null for a receive-only transceiver. */
    final RtpSender sender;
    volatile String mid;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpReceiver receiver, RtpSender sender) {
        this.mediaType = mediaType;
        this.receiver = receiver;
        this.sender = sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public String getMid() {
        return mid;
    }

    @Override
    public String toString() {
        return "RtpTransceiver[" + mediaType + " mid=" + mid + "]";
    }
}
