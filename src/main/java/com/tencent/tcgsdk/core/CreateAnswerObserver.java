/*
 * Handles the result of creating a local SDP answer. On success it applies the answer as the local
 * description. Once that is set, it sends the same SDP text as JSON in a CdnAckResp over the data
 * channel registered under TAG_ACK. Creation failures are reported to the client's
 * PeerConnectionEvents as onAnswerFailure and set failures as onAnswerSetFailure. Each access to
 * client.events holds the PeerConnectionClient class lock, the same lock setEvents takes, so a
 * handler swap cannot interleave with a callback.
 */
package com.tencent.tcgsdk.core;

import static com.tencent.tcgsdk.core.PeerConnectionClient.TAG;
import static com.tencent.tcgsdk.core.PeerConnectionClient.TAG_ACK;

import com.google.gson.Gson;
import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.bean.CdnAckResp;

import org.twebrtc.PeerConnection;
import org.twebrtc.SdpObserver;
import org.twebrtc.SessionDescription;

final class CreateAnswerObserver implements SdpObserver {
    final PeerConnectionClient client;

    CreateAnswerObserver(PeerConnectionClient client) {
        this.client = client;
    }

    @Override
    public final void onCreateFailure(String error) {
        TLog.i(true, TAG, "createAnswer.onCreateFailure:".concat(String.valueOf(error)));
        synchronized (PeerConnectionClient.class) {
            if (client.events != null) {
                client.events.onAnswerFailure();
            }
        }
    }

    @Override
    public final void onSetSuccess() {
        TLog.i(true, TAG, "createAnswer.onSetSuccess.");
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {

        // Newlines are escaped only in the log text so the whole SDP fits on one log line; the
        // unescaped sdp string is what is later sent.
        String sdp = sessionDescription.description;
        TLog.i(true, TAG, "_SDP createAnswer.onCreateSuccess:"
                + (sdp == null ? "null" : sdp.replace("\n", "\\n").replace("\r", "\\r")));
        PeerConnection peerConnection = client.peerConnection;
        // The created description is applied unchanged, and sending waits for this observer's
        // onSetSuccess, so the answer is only sent after it is in force as the local description.
        peerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public final void onCreateFailure(String error) {
                // A failure reported from setLocalDescription's create path is treated like a
                // failed answer creation and reported as onAnswerFailure.
                TLog.i(true, TAG, "createAnswer.setLocalDescription.onCreateFailure:" + "" +
                        String.valueOf(error));
                synchronized (PeerConnectionClient.class) {
                    if (client.events != null) {
                        client.events.onAnswerFailure();
                    }
                }
            }

            @Override
            public final void onSetSuccess() {
                TLog.i(true, TAG, "createAnswer.setLocalDescription.onSetSuccess.");

                // sendString returns false when the client is closed, has no peer connection, has
                // no channel under TAG_ACK, or that channel is not OPEN. In that case the answer
                // is only logged as not sent and is not retried.
                if (client.sendString(TAG_ACK, new Gson().toJson(new CdnAckResp(sdp)))) {
                    TLog.i(true, TAG, "send answer to cdn webrtc.");
                } else {
                    TLog.w(true, TAG, "send answer to cdn webrtc failed.");
                }
            }

            @Override
            public final void onSetFailure(String error) {
                TLog.e(true, TAG, "createAnswer.setLocalDescription.onSetFailure:" + "" +
                        String.valueOf(error));
                synchronized (PeerConnectionClient.class) {
                    if (client.events != null) {
                        client.events.onAnswerSetFailure();
                    }
                }
            }

            @Override
            public final void onCreateSuccess(SessionDescription sessionDescription) {
                TLog.i(true, TAG, "_SDP createAnswer.setLocalDescription.onCreateSuccess:" + "" +
                        sessionDescription.description);
            }
        }, sessionDescription);
    }

    @Override
    public final void onSetFailure(String error) {
        TLog.i(true, TAG, "createAnswer.onSetFailure:".concat(String.valueOf(error)));
        synchronized (PeerConnectionClient.class) {
            if (client.events != null) {
                client.events.onAnswerSetFailure();
            }
        }
    }
}
