/*
 * Stand-in for WebRTC's DataChannel (part of the org.twebrtc media-engine stand-in): a labelled
 * message channel carried over the PeerConnection's loopback link (see LoopbackWire). It opens
 * when the link is up; its observer is called on the signaling thread.
 */
package org.twebrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    final String label;
    private final PeerConnection peerConnection;
    volatile State state;
    volatile Observer observer;
    private volatile boolean disposed;

    DataChannel(PeerConnection peerConnection, String label, State state) {
        this.peerConnection = peerConnection;
        this.label = label;
        this.state = state;
    }

    public void registerObserver(Observer observer) {
        checkDataChannelExists();
        this.observer = observer;
    }

    public void unregisterObserver() {
        checkDataChannelExists();
        observer = null;
    }

    public State state() {
        checkDataChannelExists();
        return state;
    }

    /** Sends the buffer's remaining bytes; false unless the channel is open. */
    public boolean send(Buffer buffer) {
        checkDataChannelExists();
        if (state != State.OPEN) {
            return false;
        }
        // Reads a duplicate, so the caller's buffer position stays put; WebRTC's send consumes the
        // buffer.
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return peerConnection.sendMessage(label, buffer.binary, bytes);
    }

    /** Closes the channel (the remote end is told) and frees it. */
    public void dispose() {
        checkDataChannelExists();
        disposed = true;
        observer = null;
        peerConnection.closeChannel(this);
    }

    private void checkDataChannelExists() {
        if (disposed) {
            throw new IllegalStateException("DataChannel has been disposed.");
        }
    }

    @Override
    public String toString() {
        return "DataChannel[" + label + "]";
    }
}
