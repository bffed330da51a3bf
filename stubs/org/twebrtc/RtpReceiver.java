/* Stand-in for WebRTC's RtpReceiver (part of the org.twebrtc media-engine stand-in): a remote track; tells its observer of the first packet. */
package org.twebrtc;

public class RtpReceiver {
    public interface Observer {
        void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType);
    }

    final MediaStreamTrack track;
    final MediaStreamTrack.MediaType mediaType;
    volatile Observer observer;
    /** Set once the remote description says the remote end sends on it. */
    boolean receiving;
    long ssrc;
    /** Set by the link thread at the first frame. */
    boolean firstPacket;

    RtpReceiver(MediaStreamTrack track, MediaStreamTrack.MediaType mediaType) {
        this.track = track;
        this.mediaType = mediaType;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void SetObserver(Observer observer) {
        this.observer = observer;
    }

    @Override
    public String toString() {
        return "RtpReceiver[" + track + "]";
    }
}
