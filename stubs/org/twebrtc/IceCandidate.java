/* Stand-in for WebRTC's IceCandidate (part of the org.twebrtc media-engine stand-in): one ICE candidate line. */
package org.twebrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        // WebRTC's toString also appends the server URL and adapter type, which this stub does not
        // have.
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
