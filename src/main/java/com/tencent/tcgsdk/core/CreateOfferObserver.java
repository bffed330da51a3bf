/*
 * Handles the result of creating a local SDP offer. It rewrites the offer so that the first line
 * containing a=fmtp:111 ends with ;stereo=1, then applies the rewritten offer as the local
 * description. Success of that step reaches the client's events as onLocalDescriptionSet and
 * failure as onLocalOfferFailure, under the PeerConnectionClient class lock. Failures of offer
 * creation itself arrive at this observer's own onCreateFailure and onSetFailure and are only
 * logged.
 */
package com.tencent.tcgsdk.core;

import static com.tencent.tcgsdk.core.PeerConnectionClient.TAG;

import com.tencent.tcgsdk.TLog;

import org.twebrtc.PeerConnection;
import org.twebrtc.SdpObserver;
import org.twebrtc.SessionDescription;

final class CreateOfferObserver implements SdpObserver {
    final PeerConnectionClient client;

    CreateOfferObserver(PeerConnectionClient client) {
        this.client = client;
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        String sdp = sessionDescription.description;
        // Splitting on CRLF and rejoining appends CRLF after every line. For example,
        // v=0\r\na=fmtp:111 minptime=10\r\n splits into two lines, because split drops the
        // trailing empty piece, and rejoins as v=0\r\na=fmtp:111 minptime=10;stereo=1\r\n. An SDP
        // without a final CRLF gains one.
        String[] sdpLines = sdp.split("\r\n");
        // append ;stereo=1 to the first "a=fmtp:111" line
        for (int i = 0; i < sdpLines.length; i++) {
            if (sdpLines[i].contains("a=fmtp:111")) {
                sdpLines[i] = sdpLines[i] + ";stereo=1";
                // Stopping at the first match means later a=fmtp:111 lines, if any, are left
                // unchanged.
                break;
            }
        }
        StringBuilder sdpBuilder = new StringBuilder();
        for (String sdpLine : sdpLines) {
            sdpBuilder.append(sdpLine).append("\r\n");
        }
        // A new SessionDescription carries the edited text while keeping the type the library
        // reported for the created offer.
        sessionDescription = new SessionDescription(sessionDescription.type, sdpBuilder.toString());
        TLog.i(true, TAG, "createOffer.onCreateSuccess->" + sessionDescription.description);
        final PeerConnection peerConnection = this.client.peerConnection;
        peerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public final void onCreateSuccess(SessionDescription sessionDescription) {
                TLog.i(true, TAG, "create local description success.");
            }

            @Override
            public final void onSetSuccess() {
                TLog.i(true, TAG, "set local description success.");
                synchronized (PeerConnectionClient.class) {
                    if (client.events != null) {
                        client.events.onLocalDescriptionSet();
                    }
                }
            }

            @Override
            public final void onCreateFailure(String error) {
                TLog.i(true, TAG, "on create local description failure:".concat(String.valueOf(error)));
                synchronized (PeerConnectionClient.class) {
                    if (client.events != null) {
                        client.events.onLocalOfferFailure();
                    }
                }
            }

            @Override
            public final void onSetFailure(String error) {
                TLog.e(true, TAG, "on set local description failure:".concat(String.valueOf(error)));
                synchronized (PeerConnectionClient.class) {
                    if (client.events != null) {
                        client.events.onLocalOfferFailure();
                    }
                }
            }
        }, sessionDescription);
    }

    @Override
    public final void onSetSuccess() {
        TLog.i(true, TAG, "on set local offer success.");
    }

    @Override
    public final void onCreateFailure(String error) {
        TLog.i(true, TAG, "on create local offer failure:".concat(String.valueOf(error)));
    }

    @Override
    public final void onSetFailure(String error) {
        TLog.e(TAG, "on set local offer failure:".concat(String.valueOf(error)));
    }
}
