/*
 * Handles the result of applying a remote SDP description of a known type. When a remote OFFER is
 * set successfully, it starts answer creation with a CreateAnswerObserver, while any other type
 * ends with the log line. Both create and set failures are reported as onRemoteDescriptionFailure
 * with the error text, under the PeerConnectionClient class lock.
 */
package com.tencent.tcgsdk.core;

import static com.tencent.tcgsdk.core.PeerConnectionClient.TAG;

import com.tencent.tcgsdk.TLog;

import java.util.ArrayList;

import org.twebrtc.MediaConstraints;
import org.twebrtc.PeerConnection;
import org.twebrtc.SdpObserver;
import org.twebrtc.SessionDescription;

final class SetRemoteDescriptionObserver implements SdpObserver {
    final PeerConnectionClient client;
    /**
     * Set at construction; onSetSuccess uses it to decide whether an answer must follow.
     */
    final SessionDescription.Type descriptionType;

    SetRemoteDescriptionObserver(final PeerConnectionClient client, final SessionDescription.Type type) {
        this.client = client;
        this.descriptionType = type;
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        TLog.i(true, TAG, "_SDP setRemoteDescription " + String.valueOf(this.descriptionType) + " success.");
    }

    @Override
    public final void onSetSuccess() {
        TLog.i(true, TAG, "setRemoteDescription.onSetSuccess");
        if (descriptionType == SessionDescription.Type.OFFER) {
            // A remote offer was applied, so answer it
            final PeerConnection peerConnection = client.peerConnection;
            final CreateAnswerObserver observer = new CreateAnswerObserver(client);
            MediaConstraints constraints = new MediaConstraints();
            ArrayList<MediaConstraints.KeyValuePair> arrayList = new ArrayList<>();
            // The answer is requested with voiceActivityDetection set to true as its only
            // mandatory constraint.
            arrayList.add(new MediaConstraints.KeyValuePair("voiceActivityDetection", "true"));
            constraints.mandatory.addAll(arrayList);
            peerConnection.createAnswer(observer, constraints);
        }
    }

    @Override
    public final void onCreateFailure(String error) {
        TLog.e(true, TAG, "setRemoteDescription.onCreateFailure:".concat(String.valueOf(error)));
        synchronized (PeerConnectionClient.class) {
            if (client.events != null) {
                client.events.onRemoteDescriptionFailure(error);
            }
        }
    }

    @Override
    public final void onSetFailure(String error) {
        TLog.e(true, TAG, "setRemoteDescription.onSetFailure:".concat(String.valueOf(error)));
        synchronized (PeerConnectionClient.class) {
            if (client.events != null) {
                client.events.onRemoteDescriptionFailure(error);
            }
        }
    }
}
