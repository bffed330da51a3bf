/*
 * Stand-in for WebRTC's PeerConnection (part of the org.twebrtc media-engine stand-in).
 *
 * createOffer writes a real SDP offer from what was added: one m-section per transceiver (Unified
 * Plan, mids 0, 1, ...) or per media kind (Plan B, mids audio/video/data), opus on payload 111 and
 * H264 on payload 102, a data section when data channels exist, ICE credentials, fingerprint and
 * setup lines. A remote description must have as many m-sections, of the same kinds, as the local
 * one; its sections that send (sendrecv/sendonly) give remote tracks (onTrack/onAddTrack, with the
 * stream of their a=msid line). Once both descriptions are set, the connection reaches the remote
 * end at the loopback address of the remote candidate line over TCP and speaks LoopbackWire:
 * ICE and peer-connection CONNECTED, data channels OPEN, messages both ways, remote frames to the
 * remote video track's sinks, local video frames to the remote end. A lost link gives DISCONNECTED
 * then FAILED; dispose() gives CLOSED. Observers are called on the factory's signaling thread;
 * frames are handed on from the link's own thread.
 */
package org.twebrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
    private static final String TAG = "PeerConnection";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int CONNECT_TIMEOUT_MS = 5000;

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum PeerConnectionState {
        NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum BundlePolicy {
        BALANCED, MAXBUNDLE, MAXCOMPAT
    }

    public enum SdpSemantics {
        PLAN_B, UNIFIED_PLAN
    }

    /** The loopback link is TCP whatever the policy says. */
    public enum TcpCandidatePolicy {
        ENABLED, DISABLED
    }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public int audioJitterBufferMaxPackets = 50;
        public boolean audioJitterBufferFastAccelerate;
        public Boolean enableDtlsSrtp;
        public boolean enableCpuOveruseDetection = true;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onTrack(RtpTransceiver transceiver);
    }

    /** One negotiated m-section: "audio", "video" or "application". */
    private static final class Section {
        final String kind;
        final String mid;
        /** Unified Plan media sections. */
        final RtpTransceiver transceiver;
        /** The remote track; Plan B makes it when the remote end first sends. */
        RtpReceiver receiver;
        boolean remoteSends;
        boolean remoteReceives = true;

        Section(String kind, String mid, RtpTransceiver transceiver) {
            this.kind = kind;
            this.mid = mid;
            this.transceiver = transceiver;
            this.receiver = transceiver != null ? transceiver.receiver : null;
        }
    }

    /** What is read from a remote m-section. */
    private static final class RemoteSection {
        String kind;
        String direction = "sendrecv";
        String streamId;
        String trackId;
        long ssrc;
    }

    /** Counters of what crossed the link, for getStats. */
    private static final class Counters {
        long bytesSent;
        long bytesReceived;
        long videoPacketsReceived;
        long videoBytesReceived;
        long framesReceived;
        long framesDecoded;
        long frameWidth;
        long frameHeight;
        long videoPacketsSent;
        long videoBytesSent;
        double roundTripTime;
        long requestsSent;
        long responsesReceived;
        long lastLegacyMs;
        long lastLegacyFrames;
        long lastLegacyVideoBytesSent;
        long lastLegacyBytesSent;
    }

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final boolean planB;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private final List<Section> sections = new ArrayList<>();
    private final Counters counters = new Counters();
    private final String iceUfrag = randomString(4);
    private final String icePwd = randomString(24);
    private final String cname = randomString(16);
    private final String fingerprint = randomFingerprint();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sdpVersion = 1;
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private String remoteUfrag = "";
    private String remoteHost;
    private int remotePort;
    private boolean gathered;
    /** Set on the signaling thread once each description's callbacks ran. */
    private boolean localApplied;
    private boolean remoteApplied;
    private boolean encoderCreated;
    private Thread linkThread;
    private Socket socket;
    private volatile DataOutputStream out;
    private volatile boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        this.planB = config.sdpSemantics == SdpSemantics.PLAN_B;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(this, label, DataChannel.State.CONNECTING);
        dataChannels.add(channel);
        if (out != null) {
            post(() -> openChannel(channel));
        }
        return channel;
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        return addTrack(track, Collections.emptyList());
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender;
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("PeerConnection is closed.");
            }
            sender = new RtpSender(track, new ArrayList<>(streamIds), randomSsrc());
            senders.add(sender);
            if (!planB) {
                transceivers.add(new RtpTransceiver(mediaTypeOf(track), newReceiver(mediaTypeOf(track)), sender));
            }
        }
        if (track instanceof VideoTrack) {
            ((VideoTrack) track).addSink(this::sendFrame);
        }
        return sender;
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType) {
        if (planB) {
            throw new IllegalStateException("AddTransceiver is only available with Unified Plan SdpSemantics");
        }
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, newReceiver(mediaType), null);
        transceivers.add(transceiver);
        return transceiver;
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        final String sdp;
        synchronized (this) {
            if (closed) {
                return;
            }
            boolean receiveAudio = "true".equals(constraints.get("OfferToReceiveAudio"));
            boolean receiveVideo = "true".equals(constraints.get("OfferToReceiveVideo"));
            if (planB) {
                addPlanBSection("audio", "audio", receiveAudio || hasSender("audio"));
                addPlanBSection("video", "video", receiveVideo || hasSender("video"));
                addPlanBSection("application", "data", !dataChannels.isEmpty());
            } else {
                // As WebRTC does for these legacy options: a receive-only transceiver when none of the kind exists.
                if (receiveAudio && !hasTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)) {
                    addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
                }
                if (receiveVideo && !hasTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)) {
                    addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
                }
                for (RtpTransceiver transceiver : transceivers) {
                    if (transceiver.mid == null) {
                        transceiver.mid = String.valueOf(sections.size());
                        sections.add(new Section(kindOf(transceiver.mediaType), transceiver.mid, transceiver));
                    }
                }
                if (!dataChannels.isEmpty() && section("application") == null) {
                    sections.add(new Section("application", String.valueOf(sections.size()), null));
                }
            }
            sdp = buildSdp(true);
        }
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        final String sdp;
        synchronized (this) {
            if (closed) {
                return;
            }
            sdp = signalingState == SignalingState.HAVE_REMOTE_OFFER ? buildSdp(false) : null;
        }
        post(() -> {
            if (sdp == null) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        final String error;
        final SignalingState newState;
        final boolean gather;
        synchronized (this) {
            if (closed) {
                return;
            }
            SignalingState before = signalingState;
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            if (offer ? before == SignalingState.HAVE_REMOTE_OFFER : before != SignalingState.HAVE_REMOTE_OFFER) {
                error = "Failed to set local " + typeName(sdp.type) + " sdp: Called in wrong state: " + before;
                newState = null;
                gather = false;
            } else {
                error = null;
                signalingState = offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
                newState = signalingState != before ? signalingState : null;
                localDescription = sdp;
                gather = !gathered;
                gathered = true;
            }
        }
        post(() -> {
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            if (newState != null) {
                observer.onSignalingChange(newState);
            }
            sdpObserver.onSetSuccess();
            if (gather) {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(new IceCandidate(sections.isEmpty() ? "" : sections.get(0).mid, 0,
                        "candidate:1 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0 ufrag " + iceUfrag));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            localApplied = true;
            maybeConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        final List<Runnable> trackEvents = new ArrayList<>();
        String error;
        final SignalingState newState;
        synchronized (this) {
            if (closed) {
                return;
            }
            SignalingState before = signalingState;
            error = applyRemote(sdp, trackEvents);
            newState = error == null && signalingState != before ? signalingState : null;
        }
        final String failure = error == null ? null : "Failed to set remote " + typeName(sdp.type) + " sdp: " + error;
        post(() -> {
            if (failure != null) {
                sdpObserver.onSetFailure(failure);
                return;
            }
            if (newState != null) {
                observer.onSignalingChange(newState);
            }
            for (Runnable event : trackEvents) {
                event.run();
            }
            sdpObserver.onSetSuccess();
            remoteApplied = true;
            maybeConnect();
        });
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> callback.onStatsDelivered(buildReport()));
    }

    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        post(() -> statsObserver.onComplete(buildLegacyReports()));
        return true;
    }

    /** Closes the link (the remote end gets a bye), reports CLOSED and frees the remote tracks. */
    public void dispose() {
        Socket linkSocket;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            signalingState = SignalingState.CLOSED;
            linkSocket = socket;
        }
        DataOutputStream o = out;
        if (o != null) {
            try {
                LoopbackWire.writeBye(o);
            } catch (IOException e) {
                // the link is gone already
            }
        }
        closeQuietly(linkSocket);
        runOnSignalingAndWait(() -> {
            for (DataChannel channel : dataChannels) {
                setChannelState(channel, DataChannel.State.CLOSED);
            }
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
        synchronized (this) {
            for (Section section : sections) {
                if (section.receiver != null) {
                    section.receiver.track.disposed = true;
                }
            }
            for (RtpTransceiver transceiver : transceivers) {
                transceiver.receiver.track.disposed = true;
            }
        }
    }

    // ---- data channels (called by DataChannel) ----

    boolean sendMessage(String label, boolean binary, byte[] data) {
        DataOutputStream o = out;
        if (o == null) {
            return false;
        }
        try {
            int size = LoopbackWire.writeMessage(o, label, binary, data);
            synchronized (counters) {
                counters.bytesSent += size;
            }
            return true;
        } catch (IOException e) {
            closeLink();
            return false;
        }
    }

    void closeChannel(DataChannel channel) {
        dataChannels.remove(channel);
        boolean wasOpen = channel.state == DataChannel.State.OPEN;
        channel.state = DataChannel.State.CLOSED;
        DataOutputStream o = out;
        if (wasOpen && o != null) {
            try {
                LoopbackWire.writeClose(o, channel.label);
            } catch (IOException e) {
                closeLink();
            }
        }
    }

    /** On the signaling thread: tells the remote end and opens the channel. */
    private void openChannel(DataChannel channel) {
        DataOutputStream o = out;
        if (channel.state != DataChannel.State.CONNECTING || o == null) {
            return;
        }
        try {
            LoopbackWire.writeOpen(o, channel.label);
        } catch (IOException e) {
            closeLink();
            return;
        }
        setChannelState(channel, DataChannel.State.OPEN);
    }

    private static void setChannelState(DataChannel channel, DataChannel.State state) {
        if (channel.state == state) {
            return;
        }
        channel.state = state;
        DataChannel.Observer channelObserver = channel.observer;
        if (channelObserver != null) {
            channelObserver.onStateChange();
        }
    }

    private DataChannel findChannel(String label) {
        DataChannel found = null;
        for (DataChannel channel : dataChannels) {
            if (channel.label.equals(label) && channel.state != DataChannel.State.CLOSED) {
                found = channel;
            }
        }
        return found;
    }

    // ---- the link ----

    /**
     * On the signaling thread: starts the link once both descriptions are set (and the remote tracks
     * announced, so their sinks are in place) and a remote candidate is known.
     */
    private void maybeConnect() {
        final String host;
        final int port;
        final String username;
        synchronized (this) {
            if (closed || linkThread != null || !localApplied || !remoteApplied || remoteHost == null) {
                return;
            }
            host = remoteHost;
            port = remotePort;
            username = remoteUfrag + ":" + iceUfrag;
            linkThread = new Thread(() -> runLink(host, port, username), "loopback_link");
            linkThread.setDaemon(true);
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        linkThread.start();
    }

    private void runLink(String host, int port, String username) {
        Socket linkSocket = new Socket();
        boolean up = false;
        try {
            synchronized (this) {
                if (closed) {
                    return;
                }
                socket = linkSocket;
            }
            Logging.d(TAG, "connecting to " + host + ":" + port + " as " + username);
            linkSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            linkSocket.setTcpNoDelay(true);
            linkSocket.setSoTimeout(CONNECT_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(linkSocket.getInputStream()));
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(linkSocket.getOutputStream()));
            long start = System.nanoTime();
            int sent = LoopbackWire.writeHello(o, username);
            LoopbackWire.Record hello = LoopbackWire.read(in);
            if (!LoopbackWire.HELLO.equals(hello.kind)) {
                throw new IOException("the remote end did not answer the hello");
            }
            linkSocket.setSoTimeout(0);
            synchronized (counters) {
                counters.roundTripTime = (System.nanoTime() - start) / 1e9;
                counters.requestsSent++;
                counters.responsesReceived++;
                counters.bytesSent += sent;
                counters.bytesReceived += hello.size;
            }
            up = true;
            out = o;
            Logging.d(TAG, "connected to " + host + ":" + port);
            post(this::onLinkUp);
            while (true) {
                LoopbackWire.Record record = LoopbackWire.read(in);
                synchronized (counters) {
                    counters.bytesReceived += record.size;
                }
                if (LoopbackWire.BYE.equals(record.kind)) {
                    Logging.d(TAG, "the remote end said bye");
                    break;
                }
                onRecord(record);
            }
        } catch (IOException | RuntimeException e) {
            if (!closed) {
                Logging.w(TAG, "link to " + host + ":" + port + " ended: " + e);
            }
        } finally {
            out = null;
            closeQuietly(linkSocket);
            boolean wasUp = up;
            post(() -> onLinkDown(wasUp));
        }
    }

    private void onLinkUp() {
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onIceConnectionReceivingChange(true);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        observer.onIceConnectionChange(IceConnectionState.COMPLETED);
        for (DataChannel channel : dataChannels) {
            openChannel(channel);
        }
    }

    private void onLinkDown(boolean wasUp) {
        if (wasUp) {
            observer.onIceConnectionReceivingChange(false);
            observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
            observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
            for (DataChannel channel : dataChannels) {
                setChannelState(channel, DataChannel.State.CLOSED);
            }
        }
        observer.onIceConnectionChange(IceConnectionState.FAILED);
        observer.onConnectionChange(PeerConnectionState.FAILED);
    }

    /** On the link thread. */
    private void onRecord(LoopbackWire.Record record) {
        switch (record.kind) {
            case LoopbackWire.MSG:
                post(() -> {
                    DataChannel channel = findChannel(record.label);
                    DataChannel.Observer channelObserver = channel != null ? channel.observer : null;
                    if (channelObserver != null && channel.state == DataChannel.State.OPEN) {
                        channelObserver.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(record.data), record.binary));
                    }
                });
                break;
            case LoopbackWire.OPEN:
                post(() -> {
                    if (findChannel(record.label) == null) {
                        DataChannel channel = new DataChannel(this, record.label, DataChannel.State.OPEN);
                        dataChannels.add(channel);
                        observer.onDataChannel(channel);
                    }
                });
                break;
            case LoopbackWire.CLOSE:
                post(() -> {
                    DataChannel channel = findChannel(record.label);
                    if (channel != null) {
                        dataChannels.remove(channel);
                        setChannelState(channel, DataChannel.State.CLOSED);
                    }
                });
                break;
            case LoopbackWire.FRAME:
                onRemoteFrame(record);
                break;
            default:
                break;
        }
    }

    /** On the link thread: the frame goes through the decoder side (SEI) to the remote video track. */
    private void onRemoteFrame(LoopbackWire.Record record) {
        RtpReceiver receiver = receivingReceiver("video");
        synchronized (counters) {
            counters.videoPacketsReceived++;
            counters.videoBytesReceived += record.size;
            counters.framesReceived++;
            if (receiver != null) {
                counters.framesDecoded++;
                counters.frameWidth = record.width;
                counters.frameHeight = record.height;
            }
        }
        if (receiver == null) {
            return;
        }
        if (record.data.length > 0 && factory.decoderFactory != null) {
            factory.decoderFactory.onSei(record.data);
        }
        if (!receiver.firstPacket) {
            receiver.firstPacket = true;
            post(() -> {
                RtpReceiver.Observer receiverObserver = receiver.observer;
                if (receiverObserver != null) {
                    receiverObserver.onFirstPacketReceived(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
                }
            });
        }
        ((VideoTrack) receiver.track).deliver(new VideoFrame(new TextureBufferImpl(record.width, record.height), record.rotation, System.nanoTime()));
    }

    /** A local video track's frame goes to the remote end while the link is up. */
    private void sendFrame(VideoFrame frame) {
        DataOutputStream o = out;
        if (o == null || closed) {
            return;
        }
        try {
            int size = LoopbackWire.writeFrame(o, frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation(), new byte[0]);
            synchronized (counters) {
                counters.videoPacketsSent++;
                counters.videoBytesSent += size;
                counters.bytesSent += size;
            }
        } catch (IOException e) {
            closeLink();
            return;
        }
        boolean first;
        synchronized (this) {
            first = !encoderCreated;
            encoderCreated = true;
        }
        if (first && factory.encoderFactory instanceof SoftwareVideoEncoderFactory) {
            ((SoftwareVideoEncoderFactory) factory.encoderFactory).onEncoderCreated();
        }
    }

    private synchronized void closeLink() {
        closeQuietly(socket);
    }

    private static void closeQuietly(Socket linkSocket) {
        if (linkSocket != null) {
            try {
                linkSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    // ---- signaling thread ----

    private void post(Runnable task) {
        try {
            factory.signalingThread.execute(() -> {
                if (!closed) {
                    task.run();
                }
            });
        } catch (RejectedExecutionException e) {
            // the factory is disposed
        }
    }

    private void runOnSignalingAndWait(Runnable task) {
        try {
            Future<?> done = factory.signalingThread.submit(task);
            done.get(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // the factory is disposed
        } catch (Exception e) {
            Logging.w(TAG, "close callbacks: " + e);
        }
    }

    // ---- descriptions ----

    /** Applies a remote description under the lock; returns an error text or null. */
    private String applyRemote(SessionDescription sdp, List<Runnable> trackEvents) {
        List<RemoteSection> remote = new ArrayList<>();
        String[] candidate = new String[2];
        String ufrag = parse(sdp.description, remote, candidate);
        if (ufrag == null) {
            return "Failed to parse SessionDescription.";
        }
        if (sdp.type == SessionDescription.Type.ANSWER) {
            if (signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                return "Called in wrong state: " + signalingState;
            }
            if (remote.size() != sections.size()) {
                return "The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
            }
        } else if (signalingState != SignalingState.STABLE) {
            return "Called in wrong state: " + signalingState;
        }
        for (int i = 0; i < Math.min(remote.size(), sections.size()); i++) {
            if (!remote.get(i).kind.equals(sections.get(i).kind)) {
                return "The order of m-lines doesn't match the previous description's.";
            }
        }
        if (sdp.type == SessionDescription.Type.OFFER) {
            for (int i = sections.size(); i < remote.size(); i++) {
                String kind = remote.get(i).kind;
                String mid = planB ? (kind.equals("application") ? "data" : kind) : String.valueOf(i);
                RtpTransceiver transceiver = null;
                if (!planB && !kind.equals("application")) {
                    transceiver = addTransceiver(mediaTypeOf(kind));
                    transceiver.mid = mid;
                }
                sections.add(new Section(kind, mid, transceiver));
            }
        }
        signalingState = sdp.type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER;
        remoteUfrag = ufrag;
        if (candidate[0] != null && remoteHost == null) {
            remoteHost = candidate[0];
            remotePort = Integer.parseInt(candidate[1]);
        }
        Map<String, MediaStream> newStreams = new LinkedHashMap<>();
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            RemoteSection from = remote.get(i);
            section.remoteSends = from.direction.equals("sendrecv") || from.direction.equals("sendonly");
            section.remoteReceives = from.direction.equals("sendrecv") || from.direction.equals("recvonly");
            if (section.kind.equals("application") || !section.remoteSends
                    || (section.receiver != null && section.receiver.receiving)) {
                continue;
            }
            if (section.receiver == null) {
                MediaStreamTrack.MediaType type = mediaTypeOf(section.kind);
                section.receiver = new RtpReceiver(newTrack(type, from.trackId != null ? from.trackId : randomString(16)), type);
            }
            RtpReceiver receiver = section.receiver;
            receiver.receiving = true;
            receiver.ssrc = from.ssrc != 0 ? from.ssrc : randomSsrc();
            MediaStream[] streams = new MediaStream[0];
            if (from.streamId != null && !from.streamId.equals("-")) {
                MediaStream stream = newStreams.computeIfAbsent(from.streamId, MediaStream::new);
                if (receiver.track instanceof AudioTrack) {
                    stream.audioTracks.add((AudioTrack) receiver.track);
                } else {
                    stream.videoTracks.add((VideoTrack) receiver.track);
                }
                streams = new MediaStream[] {stream};
            }
            final MediaStream[] trackStreams = streams;
            trackEvents.add(() -> {
                if (section.transceiver != null) {
                    observer.onTrack(section.transceiver);
                }
                observer.onAddTrack(receiver, trackStreams);
            });
        }
        if (planB) {
            for (MediaStream stream : newStreams.values()) {
                trackEvents.add(() -> observer.onAddStream(stream));
            }
        }
        return null;
    }

    /**
     * Reads the m-sections, the first usable candidate (TCP on a loopback address) into
     * candidate[0..1] and returns the ICE ufrag ("" when absent); null when it is no SDP.
     */
    private static String parse(String sdp, List<RemoteSection> sections, String[] candidate) {
        if (sdp == null || !sdp.startsWith("v=0")) {
            return null;
        }
        String ufrag = "";
        RemoteSection current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new RemoteSection();
                current.kind = line.substring(2).split(" ")[0];
                sections.add(current);
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                if (current != null) {
                    current.direction = line.substring(2);
                }
            } else if (line.startsWith("a=msid:") && current != null) {
                String[] ids = line.substring(7).split(" ");
                current.streamId = ids[0];
                current.trackId = ids.length > 1 ? ids[1] : null;
            } else if (line.startsWith("a=ssrc:") && current != null) {
                String[] parts = line.substring(7).split(" ");
                try {
                    current.ssrc = Long.parseLong(parts[0]);
                } catch (NumberFormatException e) {
                    return null;
                }
                if (parts.length > 2 && parts[1].startsWith("msid:") && current.streamId == null) {
                    current.streamId = parts[1].substring(5);
                    current.trackId = parts[2];
                }
            } else if (line.startsWith("a=ice-ufrag:") && ufrag.isEmpty()) {
                ufrag = line.substring(12);
            } else if (line.startsWith("a=candidate:") && candidate[0] == null) {
                String[] parts = line.substring(12).split(" ");
                if (parts.length >= 6 && parts[2].equalsIgnoreCase("tcp") && isLoopback(parts[4]) && parts[5].matches("\\d{1,5}")) {
                    candidate[0] = parts[4];
                    candidate[1] = parts[5];
                }
            }
        }
        return sections.isEmpty() ? null : ufrag;
    }

    /** The network here is loopback only: no other address is ever reached. */
    private static boolean isLoopback(String address) {
        return address.startsWith("127.") || address.equals("localhost") || address.equals("::1");
    }

    private String buildSdp(boolean offer) {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + sdpVersion++ + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        Set<String> streams = new LinkedHashSet<>();
        for (Section section : sections) {
            bundle.append(' ').append(section.mid);
            for (RtpSender sender : sendersOf(section)) {
                streams.addAll(sender.streamIds);
            }
        }
        line(sdp, bundle.toString());
        line(sdp, "a=msid-semantic: WMS" + (streams.isEmpty() ? "" : " " + String.join(" ", streams)));
        for (Section section : sections) {
            boolean audio = section.kind.equals("audio");
            if (section.kind.equals("application")) {
                line(sdp, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel");
            } else {
                line(sdp, "m=" + section.kind + " 9 UDP/TLS/RTP/SAVPF " + (audio ? "111" : "102"));
            }
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=ice-ufrag:" + iceUfrag);
            line(sdp, "a=ice-pwd:" + icePwd);
            line(sdp, "a=ice-options:trickle");
            line(sdp, "a=fingerprint:sha-256 " + fingerprint);
            line(sdp, "a=setup:" + (offer ? "actpass" : "active"));
            line(sdp, "a=mid:" + section.mid);
            if (section.kind.equals("application")) {
                line(sdp, "a=sctp-port:5000");
                line(sdp, "a=max-message-size:262144");
                continue;
            }
            List<RtpSender> sending = sendersOf(section);
            boolean send = !sending.isEmpty() && (offer || section.remoteReceives);
            boolean receive = offer || section.remoteSends;
            line(sdp, "a=" + (send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive")));
            if (!planB) {
                for (RtpSender sender : sending) {
                    line(sdp, "a=msid:" + streamIdOf(sender) + " " + sender.track.id);
                }
            }
            line(sdp, "a=rtcp-mux");
            if (audio) {
                line(sdp, "a=rtpmap:111 opus/48000/2");
                line(sdp, "a=rtcp-fb:111 transport-cc");
                line(sdp, "a=fmtp:111 minptime=10;useinbandfec=1");
            } else {
                line(sdp, "a=rtpmap:102 H264/90000");
                line(sdp, "a=rtcp-fb:102 goog-remb");
                line(sdp, "a=rtcp-fb:102 nack");
                line(sdp, "a=rtcp-fb:102 nack pli");
                line(sdp, "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f");
            }
            for (RtpSender sender : sending) {
                line(sdp, "a=ssrc:" + sender.ssrc + " cname:" + cname);
                line(sdp, "a=ssrc:" + sender.ssrc + " msid:" + streamIdOf(sender) + " " + sender.track.id);
            }
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    private List<RtpSender> sendersOf(Section section) {
        List<RtpSender> result = new ArrayList<>();
        if (section.transceiver != null) {
            if (section.transceiver.sender != null) {
                result.add(section.transceiver.sender);
            }
        } else if (planB) {
            for (RtpSender sender : senders) {
                if (kindOf(mediaTypeOf(sender.track)).equals(section.kind)) {
                    result.add(sender);
                }
            }
        }
        return result;
    }

    private void addPlanBSection(String kind, String mid, boolean wanted) {
        if (wanted && section(kind) == null) {
            sections.add(new Section(kind, mid, null));
        }
    }

    private Section section(String kind) {
        for (Section section : sections) {
            if (section.kind.equals(kind)) {
                return section;
            }
        }
        return null;
    }

    private boolean hasSender(String kind) {
        for (RtpSender sender : senders) {
            if (kindOf(mediaTypeOf(sender.track)).equals(kind)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasTransceiver(MediaStreamTrack.MediaType type) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mediaType == type) {
                return true;
            }
        }
        return false;
    }

    private synchronized RtpReceiver receivingReceiver(String kind) {
        for (Section section : sections) {
            if (section.kind.equals(kind) && section.receiver != null && section.receiver.receiving) {
                return section.receiver;
            }
        }
        return null;
    }

    // ---- stats ----

    private RTCStatsReport buildReport() {
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        List<Section> negotiated;
        List<RtpSender> sending;
        synchronized (this) {
            negotiated = new ArrayList<>(sections);
            sending = new ArrayList<>(senders);
        }
        synchronized (counters) {
            Map<String, Object> transport = new LinkedHashMap<>();
            transport.put("bytesSent", BigInteger.valueOf(counters.bytesSent));
            transport.put("bytesReceived", BigInteger.valueOf(counters.bytesReceived));
            transport.put("dtlsState", out != null ? "connected" : "new");
            put(stats, now, "transport", "RTCTransport_0_1", transport);
            if (counters.responsesReceived > 0) {
                Map<String, Object> pair = new LinkedHashMap<>();
                pair.put("state", "succeeded");
                pair.put("currentRoundTripTime", counters.roundTripTime);
                pair.put("totalRoundTripTime", counters.roundTripTime * counters.responsesReceived);
                pair.put("requestsSent", BigInteger.valueOf(counters.requestsSent));
                pair.put("responsesReceived", BigInteger.valueOf(counters.responsesReceived));
                pair.put("bytesSent", BigInteger.valueOf(counters.bytesSent));
                pair.put("bytesReceived", BigInteger.valueOf(counters.bytesReceived));
                put(stats, now, "candidate-pair", "RTCIceCandidatePair_1", pair);
            }
            for (Section section : negotiated) {
                if (section.receiver == null || !section.receiver.receiving) {
                    continue;
                }
                boolean video = section.kind.equals("video");
                Map<String, Object> inbound = new LinkedHashMap<>();
                inbound.put("ssrc", section.receiver.ssrc);
                inbound.put("kind", section.kind);
                inbound.put("mediaType", section.kind);
                inbound.put("packetsReceived", video ? counters.videoPacketsReceived : 0L);
                inbound.put("packetsLost", 0);
                inbound.put("bytesReceived", BigInteger.valueOf(video ? counters.videoBytesReceived : 0L));
                if (video) {
                    inbound.put("nackCount", 0L);
                    inbound.put("framesDecoded", counters.framesDecoded);
                    if (counters.framesDecoded > 0) {
                        inbound.put("frameWidth", counters.frameWidth);
                        inbound.put("frameHeight", counters.frameHeight);
                    }
                    Map<String, Object> track = new LinkedHashMap<>();
                    track.put("trackIdentifier", section.receiver.track.id);
                    track.put("remoteSource", true);
                    track.put("kind", "video");
                    if (counters.framesDecoded > 0) {
                        track.put("frameWidth", counters.frameWidth);
                        track.put("frameHeight", counters.frameHeight);
                    }
                    track.put("framesReceived", counters.framesReceived);
                    track.put("framesDecoded", counters.framesDecoded);
                    track.put("framesDropped", 0L);
                    track.put("freezeCount", 0L);
                    track.put("totalFreezesDuration", 0.0);
                    put(stats, now, "track", "RTCMediaStreamTrack_receiver_" + section.mid, track);
                }
                put(stats, now, "inbound-rtp", "RTCInboundRTP" + section.kind + "Stream_" + section.receiver.ssrc, inbound);
            }
            for (RtpSender sender : sending) {
                boolean video = sender.track instanceof VideoTrack;
                Map<String, Object> outbound = new LinkedHashMap<>();
                outbound.put("ssrc", sender.ssrc);
                outbound.put("kind", sender.track.kind);
                outbound.put("mediaType", sender.track.kind);
                outbound.put("packetsSent", video ? counters.videoPacketsSent : 0L);
                outbound.put("bytesSent", BigInteger.valueOf(video ? counters.videoBytesSent : 0L));
                put(stats, now, "outbound-rtp", "RTCOutboundRTP" + sender.track.kind + "Stream_" + sender.ssrc, outbound);
            }
        }
        return new RTCStatsReport(now, stats);
    }

    private static void put(Map<String, RTCStats> stats, long now, String type, String id, Map<String, Object> members) {
        stats.put(id, new RTCStats(now, type, id, members));
    }

    private StatsReport[] buildLegacyReports() {
        long nowMs = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<>();
        RtpReceiver video = receivingReceiver("video");
        RtpSender videoSender = null;
        for (RtpSender sender : getSenders()) {
            if (sender.track instanceof VideoTrack) {
                videoSender = sender;
            }
        }
        Integer maxBitrate = videoSender != null ? videoSender.maxBitrateBps() : null;
        synchronized (counters) {
            double seconds = counters.lastLegacyMs == 0 ? 0 : (nowMs - counters.lastLegacyMs) / 1000.0;
            if (video != null) {
                long frameRate = seconds > 0 ? Math.round((counters.framesDecoded - counters.lastLegacyFrames) / seconds) : 0;
                reports.add(new StatsReport("ssrc_" + video.ssrc + "_recv", "ssrc", nowMs, new StatsReport.Value[] {
                        new StatsReport.Value("mediaType", "video"),
                        new StatsReport.Value("ssrc", String.valueOf(video.ssrc)),
                        new StatsReport.Value("bytesReceived", String.valueOf(counters.videoBytesReceived)),
                        new StatsReport.Value("packetsReceived", String.valueOf(counters.videoPacketsReceived)),
                        new StatsReport.Value("packetsLost", "0"),
                        new StatsReport.Value("googFrameWidthReceived", String.valueOf(counters.frameWidth)),
                        new StatsReport.Value("googFrameHeightReceived", String.valueOf(counters.frameHeight)),
                        new StatsReport.Value("googFrameRateReceived", String.valueOf(frameRate)),
                        new StatsReport.Value("googFrameRateDecoded", String.valueOf(frameRate)),
                        new StatsReport.Value("googFrameRateOutput", String.valueOf(frameRate))}));
            }
            if (counters.responsesReceived > 0) {
                reports.add(new StatsReport("Conn-0-1-0", "googCandidatePair", nowMs, new StatsReport.Value[] {
                        new StatsReport.Value("googActiveConnection", String.valueOf(out != null)),
                        new StatsReport.Value("requestsSent", String.valueOf(counters.requestsSent)),
                        new StatsReport.Value("responsesReceived", String.valueOf(counters.responsesReceived)),
                        new StatsReport.Value("googRtt", String.valueOf(Math.round(counters.roundTripTime * 1000))),
                        new StatsReport.Value("bytesSent", String.valueOf(counters.bytesSent)),
                        new StatsReport.Value("bytesReceived", String.valueOf(counters.bytesReceived))}));
            }
            long encBitrate = seconds > 0 ? Math.round((counters.videoBytesSent - counters.lastLegacyVideoBytesSent) * 8 / seconds) : 0;
            long transmitBitrate = seconds > 0 ? Math.round((counters.bytesSent - counters.lastLegacyBytesSent) * 8 / seconds) : 0;
            // A loopback link has no bandwidth limit to estimate: the sender's cap, if any, is what it may use.
            reports.add(new StatsReport("bweforvideo", "VideoBwe", nowMs, new StatsReport.Value[] {
                    new StatsReport.Value("googActualEncBitrate", String.valueOf(encBitrate)),
                    new StatsReport.Value("googTransmitBitrate", String.valueOf(transmitBitrate)),
                    new StatsReport.Value("googAvailableSendBandwidth", String.valueOf(maxBitrate != null ? maxBitrate : 0))}));
            counters.lastLegacyMs = nowMs;
            counters.lastLegacyFrames = counters.framesDecoded;
            counters.lastLegacyVideoBytesSent = counters.videoBytesSent;
            counters.lastLegacyBytesSent = counters.bytesSent;
        }
        return reports.toArray(new StatsReport[0]);
    }

    // ---- helpers ----

    private static String streamIdOf(RtpSender sender) {
        return sender.streamIds.isEmpty() ? "-" : sender.streamIds.get(0);
    }

    private static MediaStreamTrack.MediaType mediaTypeOf(MediaStreamTrack track) {
        return track instanceof AudioTrack ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    }

    private static MediaStreamTrack.MediaType mediaTypeOf(String kind) {
        return kind.equals("audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    }

    private static String kindOf(MediaStreamTrack.MediaType type) {
        return type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
    }

    private static MediaStreamTrack newTrack(MediaStreamTrack.MediaType type, String id) {
        return type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack(id) : new VideoTrack(id);
    }

    private static RtpReceiver newReceiver(MediaStreamTrack.MediaType type) {
        return new RtpReceiver(newTrack(type, randomString(16)), type);
    }

    private static String typeName(SessionDescription.Type type) {
        return type == SessionDescription.Type.OFFER ? "offer" : "answer";
    }

    private static long randomSsrc() {
        return RANDOM.nextInt() & 0xffffffffL;
    }

    private static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return text.toString();
    }

    private static String randomFingerprint() {
        byte[] digest = new byte[32];
        RANDOM.nextBytes(digest);
        StringBuilder text = new StringBuilder();
        for (byte b : digest) {
            text.append(text.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xff));
        }
        return text.toString();
    }
}
