/* Stand-in for WebRTC's SdpObserver (part of the org.twebrtc media-engine stand-in): results of create/set description. */
package org.twebrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
