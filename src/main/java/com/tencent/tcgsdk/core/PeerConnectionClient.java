/*
 * Wraps a WebRTC peer connection together with its factory, media objects and configuration flags.
 * It creates labelled data channels, sends UTF-8 text over them, and routes incoming channel
 * messages and SEI payloads to a single PeerConnectionEvents handler. The observer classes in this
 * package read peerConnection and events from this object and report back through that same
 * handler. Every read or write of events holds the PeerConnectionClient class lock, which all
 * instances share. Once the closed flag is set, channel creation, sending and message delivery log
 * and return without doing their work.
 */
package com.tencent.tcgsdk.core;

import android.content.Context;
import android.util.Log;

import com.tencent.tcgsdk.TLog;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.twebrtc.AudioSource;
import org.twebrtc.AudioTrack;
import org.twebrtc.CameraEnumerator;
import org.twebrtc.CameraVideoCapturer;
import org.twebrtc.DataChannel;
import org.twebrtc.EglBase;
import org.twebrtc.Loggable;
import org.twebrtc.MediaStream;
import org.twebrtc.PeerConnection;
import org.twebrtc.PeerConnectionFactory;
import org.twebrtc.RtpReceiver;
import org.twebrtc.SurfaceTextureHelper;
import org.twebrtc.VideoCapturer;
import org.twebrtc.VideoObserver;
import org.twebrtc.VideoSource;

public class PeerConnectionClient implements VideoObserver {
    static final String TAG = "[PeerConnectionClient]";
    /**
     * These are the data channel labels with dedicated text handlers. onMessage compares a
     * channel's label with them to choose handleHbMessage, handleKmMessage, handleAckMessage,
     * handleCdMessage or handleSvMessage.
     */
    private static final String TAG_HB = "hb";
    private static final String TAG_KM = "km";
    static final String TAG_ACK = "ack";
    private static final String TAG_CD = "cd";
    private static final String TAG_SV = "sv";
    final boolean hardwareDecoding;
    final boolean usePlanB;
    /**
     * Maps labels to channels. sendBytes looks a tag up here, and sending fails when the tag has
     * no entry.
     */
    final HashMap<String, DataChannel> dataChannels = new HashMap<>();
    final Context context;
    EglBase eglBase;
    PeerConnectionFactory factory;
    PeerConnection peerConnection;
    AudioSource audioSource;
    VideoSource videoSource;
    AudioTrack audioTrack;
    VideoCapturer videoCapturer;
    SurfaceTextureHelper surfaceTextureHelper;
    final boolean loggingEnabled;
    final boolean dataChannelEnabled;
    PeerConnectionEvents events;
    final boolean videoEnabled;
    String dumpDir;
    /**
     * Forwards native WebRTC log lines into TLog, prefixing the tag with [_WebRTC] and mapping
     * severity to a log level. LS_INFO and LS_NONE both become debug. An unlisted severity logs an
     * error under TAG in place of the message.
     */
    final Loggable logger = (message, severity, tag) -> {
        tag = "[_WebRTC]" + tag;
        switch (severity) {
            case LS_VERBOSE:
                TLog.v(tag, message);
                break;
            case LS_ERROR:
                TLog.e(tag, message);
                break;
            case LS_WARNING:
                TLog.w(tag, message);
                break;
            case LS_INFO:
            case LS_NONE:
                TLog.d(tag, message);
                break;
            default:
                TLog.e(TAG, String.format(Locale.ENGLISH, "severity:%s for onLogMessage is no exits.", severity));
        }
    };
    final boolean audioEnabled;
    int softDecodingThreads = -1;
    /**
     * Checked by createDataChannel, sendBytes and each channel's onMessage; once it is true, those
     * return early after logging.
     */
    AtomicBoolean closed = new AtomicBoolean(false);

    public PeerConnectionClient(Context appContext,
                                EglBase eglBase,
                                boolean hardwareDecoding,
                                boolean dataChannelEnabled,
                                boolean videoEnabled,
                                boolean audioEnabled,
                                boolean loggingEnabled,
                                boolean usePlanB) {

        this.hardwareDecoding = hardwareDecoding;
        this.context = appContext;
        this.eglBase = eglBase;
        this.loggingEnabled = loggingEnabled;
        this.dataChannelEnabled = dataChannelEnabled;
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
        this.usePlanB = usePlanB;
        TLog.d(TAG, "inti PeerConnectionClient");
        closed.set(false);
    }

    /**
     * Prefers a front-facing camera: the first pass tries only front devices and the second tries
     * the rest, skipping any device whose createCapturer returns null. For devices "0" (back) and
     * "1" (front) it returns the capturer for "1". With no devices, or no usable capturer, it
     * returns null.
     */
    static VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        String[] deviceNames = enumerator.getDeviceNames();

        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when closed or when there is no peer connection yet; otherwise it returns
     * whatever peerConnection.createDataChannel gives back. This method does not add the channel
     * to dataChannels, which is the map sendBytes looks in.
     */
    final DataChannel createDataChannel(String label, DataChannelStatusListener listener) {
        if (closed.get()) {
            TLog.e(TAG, "createDataChannel failed, peerConnection is closed.");
            return null;
        }
        if (peerConnection != null) {
            DataChannel.Init init = new DataChannel.Init();
            // Ordered delivery with maxRetransmits of zero means a lost message is dropped rather
            // than resent, while delivered messages keep their order.
            init.ordered = true;
            init.maxRetransmits = 0;
            DataChannel channel = peerConnection.createDataChannel(label, init);
            if (channel != null) {
                channel.registerObserver(new DataChannel.Observer() {
                    @Override
                    public void onBufferedAmountChange(long l) {
                    }

                    @Override
                    public void onStateChange() {
                        // state() throws IllegalStateException once the channel is disposed; the
                        // listener is then told null in place of a state.
                        try {
                            TLog.i(true, TAG, label + ".onStateChange " + channel.state());
                            notifyStatus(channel.state());
                        } catch (IllegalStateException e) {
                            TLog.i(true, TAG, label + " DataChannel has been disposed.");
                            notifyStatus(null);
                        }
                    }

                    @Override
                    public void onMessage(DataChannel.Buffer buffer) {
                        try {
                            // Decoding moves the buffer's position to its end, and each path below
                            // decodes the buffer at most once.
                            Charset charset = Charset.forName("utf-8");
                            if (closed.get()) {
                                TLog.w(TAG, "onDataChannelMessage tag:" + label + " data:" +
                                        charset.decode(buffer.data).toString() + " failed, PeerConnection is closed.");
                                return;
                            }
                            if (peerConnection != null) {
                                // Handlers run while the class lock is held, so a setEvents call
                                // on another thread waits until the handler returns.
                                synchronized (PeerConnectionClient.class) {
                                    if (events == null) {
                                        return;
                                    }
                                    if (label.equals(TAG_HB)) {
                                        events.handleHbMessage(charset.decode(buffer.data).toString());
                                    } else if (label.equals(TAG_KM)) {
                                        events.handleKmMessage(charset.decode(buffer.data).toString());
                                    } else if (label.equals(TAG_ACK)) {
                                        events.handleAckMessage(charset.decode(buffer.data).toString());
                                    } else if (label.equals(TAG_CD)) {
                                        events.handleCdMessage(charset.decode(buffer.data).toString());
                                    } else if (label.equals(TAG_SV)) {
                                        events.handleSvMessage(charset.decode(buffer.data).toString());
                                    } else {
                                        // Labels without a text handler receive the raw buffer,
                                        // undecoded, together with their label.
                                        events.handleBufferMessage(label, buffer);
                                    }
                                }

                            } else {
                                TLog.w(TAG, "onDataChannelMessage tag:" + label + " data:" +
                                        charset.decode(buffer.data).toString() + " failed, pc is null.");
                            }
                        } catch (Exception e) {
                            // Any exception from decoding or from a handler is caught and logged
                            // here, so it does not leave this callback.
                            TLog.e(true, TAG, "exception:" + e.getMessage() + " stack trace:" + Log.getStackTraceString(e));
                        }
                    }

                    private void notifyStatus(DataChannel.State state) {
                        if (listener != null) {
                            listener.onStatus(state);
                        }
                    }
                });
            }
            return channel;
        }
        TLog.e(TAG, "createDataChannel failed, peerConnection is null");
        return null;
    }

    public final void setEvents(PeerConnectionEvents event) {
        synchronized (PeerConnectionClient.class) {
            this.events = event;
        }
    }

    public final boolean sendString(String tag, String message) {
        // Encodes the message as UTF-8 and passes it to sendBytes with the argument order
        // reversed. A null message throws NullPointerException before any checks run.
        return sendBytes(message.getBytes(Charset.forName("UTF-8")), tag);
    }

    /**
     * Returns true only when the send on an OPEN channel for tag reports success. It returns
     * false, after logging the reason, when closed, when there is no peer connection, when no
     * channel is registered under tag, or when the channel is in any other state.
     */
    final boolean sendBytes(byte[] bytes, String tag) {
        if (closed.get()) {
            TLog.w(TAG, tag + " send failed(closed).");
            return false;
        }
        if (peerConnection != null) {
            DataChannel channel = this.dataChannels.get(tag);
            if (channel != null) {
                if (channel.state().equals(DataChannel.State.OPEN)) {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
                    // The false flag marks the bytes as a text message rather than binary.
                    return channel.send(new DataChannel.Buffer(byteBuffer, false));
                } else {
                    TLog.w(TAG, "channel " + tag + " state->" + channel.state());
                    return false;
                }
            } else {
                TLog.w(TAG, "DataChannel for label:" + tag + " is not exites.");
            }
        } else {
            TLog.w(TAG, tag + " send failed(null).");
        }
        return false;
    }

    @Override
    public void onSEIReceived(ByteBuffer buffer) {
        synchronized (PeerConnectionClient.class) {
            PeerConnectionEvents events = this.events;
            if (events != null) {
                events.onSeiReceived(buffer);
            }
        }
    }

    /**
     * These are the callbacks the package's observers deliver. The handle...Message methods that
     * onMessage calls come from MessageHandler.
     */
    public interface PeerConnectionEvents extends MessageHandler {
        void onLocalDescriptionSet();

        void onLocalOfferFailure();

        void onAnswerFailure();

        void onRemoteDescriptionFailure(String message);

        void onAnswerSetFailure();

        void onTrackAdded(RtpReceiver receiver, MediaStream[] streams);

        void onStreamRemoved(MediaStream stream);

        void onSeiReceived(ByteBuffer data);

        void onIceConnectionStateChanged(PeerConnection.IceConnectionState iceConnectionState);

        void onPeerConnectionStateChanged(PeerConnection.PeerConnectionState newState);
    }

    /**
     * Receives each state change of a channel made by createDataChannel, or null if the channel
     * was already disposed when its state was read.
     */
    public interface DataChannelStatusListener {
        void onStatus(DataChannel.State state);
    }
}
