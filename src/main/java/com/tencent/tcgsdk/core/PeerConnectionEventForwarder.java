/*
 * Receives PeerConnection.Observer callbacks for one client. It passes four kinds to the client's
 * PeerConnectionEvents: ICE connection state, overall connection state, removed streams and added
 * tracks. The remaining callbacks are only logged, including ICE candidates, signaling changes,
 * renegotiation requests and remotely opened data channels. Forwarding reads client.events under
 * the PeerConnectionClient class lock, so it uses whatever handler setEvents last installed, and
 * does nothing when that handler is null.
 */
package com.tencent.tcgsdk.core;

import static com.tencent.tcgsdk.core.PeerConnectionClient.TAG;

import com.tencent.tcgsdk.TLog;

import java.util.Arrays;

import org.twebrtc.DataChannel;
import org.twebrtc.IceCandidate;
import org.twebrtc.MediaStream;
import org.twebrtc.MediaStreamTrack;
import org.twebrtc.PeerConnection;
import org.twebrtc.RtpReceiver;
import org.twebrtc.RtpTransceiver;

final class PeerConnectionEventForwarder implements PeerConnection.Observer {
    final PeerConnectionClient client;

    PeerConnectionEventForwarder(PeerConnectionClient client) {
        this.client = client;
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState newState) {
        TLog.i(true, TAG, "createPeerConnection.onSignalingChange->" + newState);
    }

    /**
     * Every reported ICE state is passed on as is, with no filtering of repeated or intermediate
     * states.
     */
    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        TLog.i(true, TAG, "createPeerConnection.onIceConnectionChange->" + newState);
        synchronized (PeerConnectionClient.class) {
            if (client.events != null) {
                client.events.onIceConnectionStateChanged(newState);
            }
        }
    }

    @Override
    public final void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        TLog.i(true, TAG, "createPeerConnection.onConnectionChange->" + newState);
        synchronized (PeerConnectionClient.class) {
            if (client.events != null) {
                client.events.onPeerConnectionStateChanged(newState);
            }
        }
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean receiving) {
        TLog.i(true, TAG, "createPeerConnection.onIceConnectionReceivingChange->".concat(String.valueOf(receiving)));
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        TLog.i(true, TAG, "createPeerConnection.onIceGatheringChange->".concat(String.valueOf(newState)));
    }

    @Override
    public final void onIceCandidate(IceCandidate candidate) {
        TLog.i(true, TAG, "createPeerConnection.onIceCandidate->".concat(String.valueOf(candidate)));
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] candidates) {
        TLog.i(true, TAG, "createPeerConnection.onIceCandidatesRemoved->iceCandidates.size:" + Arrays.toString(candidates));
    }

    @Override
    public final void onAddStream(MediaStream stream) {
        // Tracks reach the handler through onAddTrack; this stream callback only logs the stream's
        // video and audio track lists.
        TLog.i(true, TAG, "onAddStream->" + stream.videoTracks + " " + stream.audioTracks);
    }

    @Override
    public final void onRemoveStream(MediaStream stream) {
        TLog.i(true, TAG, "createPeerConnection.onRemoveStream->".concat(String.valueOf(stream)));
        synchronized (PeerConnectionClient.class) {
            if (client.events != null) {
                client.events.onStreamRemoved(stream);
            }
        }
    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
        // A channel opened by the remote side is only logged; it is neither stored in dataChannels
        // nor given an observer here.
        TLog.i(true, TAG, "createPeerConnection.onDataChannel->".concat(String.valueOf(dataChannel)));
    }

    @Override
    public final void onRenegotiationNeeded() {
        TLog.i(true, TAG, "createPeerConnection.onRenegotiationNeeded");
    }

    @Override
    public final void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        // The track's kind and id and the number of streams are logged first; the receiver and
        // streams are then passed on unchanged.
        MediaStreamTrack track = receiver.track();
        TLog.i(true, TAG, "onAddTrack->" + receiver + " kind:" + track.kind() + " id:" + track.id() + "\nstreams size->" + streams.length);

        synchronized (PeerConnectionClient.class) {
            if (client.events != null) {
                client.events.onTrackAdded(receiver, streams);
            }
        }
    }

    @Override
    public final void onTrack(RtpTransceiver transceiver) {
        TLog.i(true, TAG, "createPeerConnection.onTrack->".concat(String.valueOf(transceiver)));
        // Installs a per-receiver observer that only logs the media type and the transceiver's mid
        // when the first packet arrives; nothing is forwarded to events.
        transceiver.getReceiver().SetObserver(new RtpReceiver.Observer() {
            @Override
            public final void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
                TLog.i(true, TAG, "createPeerConnection.onFirstPacketReceived->" + mediaType + " " + transceiver.getMid());
            }
        });
    }
}
