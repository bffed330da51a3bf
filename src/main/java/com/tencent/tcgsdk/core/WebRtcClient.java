/*
 * Drives one streaming session on top of PeerConnectionClient. It builds the peer connection, its
 * five data channels and an offer, applies the remote answer, feeds remote video to a swappable
 * renderer, caches remote audio tracks for per-user volume, and turns stats into PerfSampler data
 * for a PerfSession listener. State changes mostly run as tasks on a single-thread executor, and
 * the one-thread scheduler for stats polling and the first-frame timeout always hands its work
 * back to that executor. A session runs: constructor, createPeerConnectionInternal, setRemoteSdp
 * with the answer, then release.
 */
package com.tencent.tcgsdk.core;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.api.IViewRenderer;
import com.tencent.tcgsdk.api.TrackData;
import com.tencent.tcgsdk.util.PrefManager;
import com.tencent.tcgsdk.util.StringUtil;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.twebrtc.AudioTrack;
import org.twebrtc.Camera1Enumerator;
import org.twebrtc.Camera2Enumerator;
import org.twebrtc.DataChannel;
import org.twebrtc.DefaultVideoDecoderFactory;
import org.twebrtc.DefaultVideoEncoderFactory;
import org.twebrtc.EglBase;
import org.twebrtc.Logging;
import org.twebrtc.MediaConstraints;
import org.twebrtc.MediaStream;
import org.twebrtc.MediaStreamTrack;
import org.twebrtc.PeerConnection;
import org.twebrtc.PeerConnectionFactory;
import org.twebrtc.RTCStats;
import org.twebrtc.RTCStatsCollectorCallback;
import org.twebrtc.RTCStatsReport;
import org.twebrtc.RendererCommon;
import org.twebrtc.RtpReceiver;
import org.twebrtc.SessionDescription;
import org.twebrtc.SoftwareVideoDecoderFactory;
import org.twebrtc.StatsObserver;
import org.twebrtc.StatsReport;
import org.twebrtc.SurfaceTextureHelper;
import org.twebrtc.ThreadUtils;
import org.twebrtc.VideoDecoderFactoryBase;
import org.twebrtc.VideoFrame;
import org.twebrtc.VideoSink;
import org.twebrtc.VideoTrack;
import org.twebrtc.audio.JavaAudioDeviceModule;

/**
 * Also serves as the PeerConnectionClient's event sink and as the ExtendedMessageHandler that
 * sends hb and ack text and receives each channel's incoming messages.
 */
public final class WebRtcClient implements PeerConnectionClient.PeerConnectionEvents, ExtendedMessageHandler {
    /**
     * Null before createPeerConnectionInternal and after closePeerConnection; the send paths (cd,
     * km, raw bytes, ack, hb) each check for null before using it.
     */
    PeerConnectionClient pcClient;
    /**
     * Stream id of the first remote audio stream seen since the last closePeerConnection;
     * setVolume treats a userId equal to it as the game audio.
     */
    String gameAudioTrackId;
    /**
     * PerfSession that receives the client's upward notifications; SetEventsTask sets it and
     * stopInternal clears it.
     */
    PerfSession eventsListener;
    /**
     * The running one-second stats poll; replaced on each CONNECTED state and cancelled on
     * DISCONNECTED or FAILED.
     */
    ScheduledFuture<?> statsFuture;
    /**
     * Pending first-frame timeout armed by an answer; cancelled by a rendered frame or by the next
     * answer.
     */
    ScheduledFuture<?> firstFrameTimeoutFuture;
    /**
     * Remote audio tracks keyed by the id of their first stream. onTrackAdded fills it,
     * onStreamRemoved empties it per stream, and closePeerConnection clears it entirely.
     */
    final HashMap<String, AudioTrack> audioTracks = new HashMap<>();
    /**
     * Tasks on it run one at a time in submission order. This ordering keeps stop, close, volume
     * changes and stats handling from interleaving.
     */
    final ExecutorService executor = new ExecutorServiceDelegate(Executors.newSingleThreadExecutor());
    /**
     * Volumes requested through setVolume, keyed by user id or "GameAudioTrackName", and replayed
     * once ICE connects.
     */
    final Map<String, Float> volumes = new HashMap<>();
    /**
     * Last rotated size sent to onVideoSizeChanged; 0 means nothing has been reported yet.
     */
    int videoWidth = 0;
    int videoHeight = 0;
    /**
     * One thread for the stats poll and the first-frame timeout; stopInternal shuts it down and
     * sets it to null.
     */
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * True from recreatePeerConnection until the next closePeerConnection. It is passed to the
     * listener's offer and remote-description callbacks.
     */
    boolean recreating = false;
    /**
     * Set once by stopInternal and never cleared; most tasks return early when it is true.
     */
    boolean stopped = false;
    /**
     * Set by the first rendered frame and never reset, so later answers do not arm another
     * first-frame timeout.
     */
    boolean firstFrameRendered = false;

    /**
     * Preferences that can force software decoding and override the soft-decoding thread count.
     */
    PrefManager prefs;

    final Options options;

    final Context context;

    /**
     * Holds the first and last stats snapshot plus the perfData sent to the listener; stopInternal
     * sets it to null.
     */
    PerfSampler perfSampler;

    /**
     * Gets each data-channel message before the listener does and owns the pending ack and
     * heartbeat maps; null after stop.
     */
    DataChannelMessageHandler dataChannelHandler;

    /**
     * The one sink attached to every remote video track. It forwards frames to the current
     * renderer, so swapping renderers never touches the tracks.
     */
    private final ProxyVideoSink videoSinkProxy = new ProxyVideoSink();

    /**
     * EGL context shared by the renderer, the codec factories and the capture texture helper.
     * Created in the constructor and released only in stopInternal.
     */
    EglBase eglBase;

    /**
     * Present only with localAudioEnabled, until release stops it and sets it to null.
     */
    private AudioManager mAudioManager;

    /**
     * Builds the EGL context first, so a renderer passed in here can be initialized against it.
     * When local audio is enabled, it also starts the audio manager on the main thread with the
     * speakerphone selected.
     */
    public WebRtcClient(PrefManager prefs, Options config, Context context, IViewRenderer remoteRender) {
        TLog.d("[WebRtcClient]", "init WebRtcClient");
        this.prefs = prefs;
        this.options = config;
        this.context = context;
        // The EglBase is created, read by setRenderer and released all under the client's lock, so
        // those steps cannot interleave.
        synchronized (this) {
            this.eglBase = EglBase.create();
            TLog.d("[WebRtcClient]", "create EglBase " + this.eglBase);
        }
        // Runs after eglBase exists, because setRenderer initializes the renderer against its
        // context.
        if (remoteRender != null) {
            setRenderer(remoteRender);
        }
        this.perfSampler = new PerfSampler();
        // The handler keeps a reference to this client. stopInternal later empties it and sets
        // this field to null, which the send tasks and message callbacks test.
        this.dataChannelHandler = new DataChannelMessageHandler(this);
        logSupportedCodecs();
        // Without localAudioEnabled no audio manager exists, and enableLocalAudio and release skip
        // it.
        if (this.options.localAudioEnabled) {
            this.mAudioManager = new AudioManager(context);
            TLog.i("[WebRtcClient]", "Starting the audio manager...");
            this.mAudioManager.setListener(new AudioManager.DevicesChangedListener() {
                @Override
                public final void onDevicesChanged(AudioManager.AudioDevice selected, Set<AudioManager.AudioDevice> availables) {
                    TLog.i("[WebRtcClient]", "onAudioManagerDevicesChanged: " + availables + ", selected: " + selected);
                }
            });
            if (this.mAudioManager != null) {
                AudioManager.AudioDevice device = AudioManager.AudioDevice.SPEAKER_PHONE;
                AudioManager.AudioDevice defaultDevice = AudioManager.AudioDevice.SPEAKER_PHONE;
                AudioManager audioManager = this.mAudioManager;
                // Throws unless the constructor runs on the main thread, so with local audio
                // enabled the client must be created there.
                ThreadUtils.checkIsOnMainThread();
                // A missing speakerphone is only logged; the choice is still stored before
                // updateAudioDeviceState runs.
                if (!audioManager.audioDevices.contains(defaultDevice)) {
                    TLog.e("AppRTCAudioManager", "Can not select " + defaultDevice + " from available " + audioManager.audioDevices);
                }
                audioManager.userSelectedAudioDevice = defaultDevice;
                audioManager.updateAudioDeviceState();
            }
        }
    }

    /**
     * Scans the cached remote audio tracks for one whose id has userId as its second
     * underscore-separated field: "s_42_a" splits into {"s","42","a"} and matches user "42". Ids
     * without an underscore never match. If several ids match, the HashMap's iteration order picks
     * the one returned. Returns the empty string when nothing matches, and setVolume then finds no
     * track for it.
     */
    static String findTrackIdByUserId(WebRtcClient client, String userId) {
        for (Map.Entry<String, AudioTrack> entry : client.audioTracks.entrySet()) {
            String trackId = entry.getKey();
            // track ids carry the user id after the first underscore
            String[] parts = trackId.split("_");
            if (parts.length > 1 && StringUtil.equals(parts[1], userId)) {
                return trackId;
            }
        }
        return "";
    }

    /**
     * Builds a fresh PeerConnectionClient and everything under it on the calling thread: global
     * factory setup with field trials, the factory, the peer connection, data channels and local
     * tracks, then the offer. The offer's result arrives later through CreateOfferObserver. It
     * does not close an existing pcClient; recreatePeerConnection closes it before calling this.
     */
    static void createPeerConnectionInternal(WebRtcClient client) {
        if (client.stopped) {
            TLog.d("[WebRtcClient]", "Not createPeerConnectionInternal, WebRtcClient stopped.");
            return;
        }
        // Hardware decoding needs both conditions: the preference must not force software
        // decoding, and the hardware-decoding option must be on.
        boolean hardWareAccel = !client.prefs.get("soft_decoding_enabled", false) && client.options.hwDecodingEnabled;
        // The stored thread count falls back to options.softDecodingThreads. A value above zero
        // adds a soft-decoding thread trial below.
        int threadsNum = client.prefs.get("soft_decoding_threads_num", client.options.softDecodingThreads);
        PeerConnectionClient created;
        // The new client is published under the client lock, the same lock that guards eglBase.
        synchronized (client) {
            created = client.pcClient = new PeerConnectionClient(client.context, client.eglBase, hardWareAccel, client.options.dataChannelEnabled, client.options.localVideoEnabled, client.options.localAudioEnabled, client.options.loggingEnabled, client.options.usePlanB);
        }
        // softDecodingThreads and dumpDir must be set before the factory code below reads them
        // through pc.
        created.softDecodingThreads = threadsNum;
        client.pcClient.dumpDir = client.options.dumpDir;
        // Routes the PeerConnectionClient's events here; closePeerConnection unhooks them with
        // null before teardown.
        client.pcClient.setEvents(client);
        PeerConnectionClient pc = client.pcClient;
        TLog.d("[PeerConnectionClient]", "create PeerConnectionClient");
        TLog.d("[PeerConnectionClient]", "create PeerConnectionFactory");
        DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(pc.eglBase.getEglBaseContext(), true, false);
        VideoDecoderFactoryBase decoderFactory;
        // The decoder factory follows hardWareAccel: hardware decoding is built on the EGL
        // context, software decoding is not. Either way, pc is registered as the decoder's video
        // observer.
        if (pc.hardwareDecoding) {
            TLog.i(true, "[PeerConnectionClient]", "create DefaultVideoDecoderFactory with EglBase " + pc.eglBase);
            decoderFactory = new DefaultVideoDecoderFactory(pc.eglBase.getEglBaseContext());
            ((DefaultVideoDecoderFactory) decoderFactory).setVideoObserver(pc);
        } else {
            decoderFactory = new SoftwareVideoDecoderFactory();
            ((SoftwareVideoDecoderFactory) decoderFactory).setVideoObserver(pc);
        }
        TLog.d("[PeerConnectionClient]", decoderFactory.toString());
        // Base trials: a 1000 ms cap on the video jitter buffer, fast render and SEI callbacks.
        // Each trial is a Name/Value/ pair, so every piece ends in a slash.
        String fieldTrials = "WebRTC-VideoJitterBufferMaxDelayMs/1000/WebRTC-ForceFastRender/Enabled/WebRTC-SEI-Callback/Enabled/";
        if (pc.softDecodingThreads > 0) {
            // For example, when softDecodingThreads is 4, this appends "WebRTC-SoftDecodingThread/4/".
            fieldTrials = "WebRTC-VideoJitterBufferMaxDelayMs/1000/WebRTC-ForceFastRender/Enabled/WebRTC-SEI-Callback/Enabled/WebRTC-SoftDecodingThread/"
                    + pc.softDecodingThreads + "/";
        }
        // The dump directory is added only when it is set, exists and is writable. Its slashes
        // become semicolons, since a slash would split the trial string: "/sdcard/dump" becomes
        // ";sdcard;dump". pc.dumpDir keeps the rewritten form afterwards.
        if (!TextUtils.isEmpty(pc.dumpDir)) {
            if (new File(pc.dumpDir).exists()) {
                if (new File(pc.dumpDir).canWrite()) {
                    pc.dumpDir = pc.dumpDir.replace("/", ";");
                    fieldTrials = fieldTrials + "WebRTC-DecoderDataDumpDirectory/" + pc.dumpDir + "/";
                } else {
                    TLog.d("[PeerConnectionClient]", "dump stream path:" + pc.dumpDir + " is cannot write.");
                }
            } else {
                TLog.d("[PeerConnectionClient]", "dump stream path:" + pc.dumpDir + " is not exists.");
            }
        }
        TLog.i(true, "[PeerConnectionClient]", "Initialize PeerConnectionFactory:".concat(String.valueOf(fieldTrials)));
        PeerConnectionFactory.InitializationOptions.Builder builder = PeerConnectionFactory.InitializationOptions.builder(pc.context)
                .setFieldTrials(fieldTrials).setEnableInternalTracer(true);
        // Library logs go through pc.logger only when logging is enabled: at verbose level when
        // TLog is verbose, otherwise at info.
        if (pc.loggingEnabled) {
            Logging.Severity severity = TLog.isVerbose() ? Logging.Severity.LS_VERBOSE : Logging.Severity.LS_INFO;
            builder.setInjectableLogger(pc.logger, severity);
        }
        // Process-wide initialization, repeated on every recreate with the trials built above.
        PeerConnectionFactory.initialize(builder.createInitializationOptions());
        // The factory uses a Java audio device module with stereo output plus the encoder and
        // decoder factories chosen above. closePeerConnection stops its AEC dump and disposes it.
        pc.factory = PeerConnectionFactory.builder().setOptions(null)
                .setAudioDeviceModule(JavaAudioDeviceModule.builder(pc.context).setUseStereoOutput(true)
                .createAudioDeviceModule()).setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
        // With no ICE servers configured, only local host candidates are gathered on this side.
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        // The audio jitter buffer is capped at 20 packets with fast accelerate on, and MAXBUNDLE
        // carries all media and data over one transport.
        configuration.audioJitterBufferMaxPackets = 20;
        configuration.audioJitterBufferFastAccelerate = true;
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        // usePlanB picks the SDP semantics, and it also decides below whether receive transceivers
        // are added before the offer.
        configuration.sdpSemantics = pc.usePlanB ? PeerConnection.SdpSemantics.PLAN_B : PeerConnection.SdpSemantics.UNIFIED_PLAN;
        pc.peerConnection = pc.factory.createPeerConnection(configuration, new PeerConnectionEventForwarder(pc));
        // Five channels are created up front, keyed by label in pc.dataChannels. The send tasks,
        // sendAckMessage and sendHbMessage use these same labels, and closePeerConnection disposes
        // all of them.
        if (pc.dataChannelEnabled) {
            pc.dataChannels.put("hb", pc.createDataChannel("hb", null));
            pc.dataChannels.put("ack", pc.createDataChannel("ack", null));
            pc.dataChannels.put("km", pc.createDataChannel("km", null));
            pc.dataChannels.put("cd", pc.createDataChannel("cd", null));
            pc.dataChannels.put("sv", pc.createDataChannel("sv", null));
        }
        // With no peer connection, local tracks are skipped, and the check below returns before
        // any offer is made.
        if (pc.peerConnection == null) {
            TLog.w(true, "[PeerConnectionClient]", "createLocalStream failed, peerConnection is null");
        } else {
            // Local microphone track with echo cancellation, high-pass filter and noise
            // suppression on and automatic gain off. pc.audioTrack is the track SetMicVolumeTask
            // adjusts.
            if (pc.audioEnabled) {
                PeerConnectionFactory factory = pc.factory;
                MediaConstraints audioConstraints = new MediaConstraints();
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
                pc.audioSource = factory.createAudioSource(audioConstraints);
                TLog.i(true, "[PeerConnectionClient]", "create audio source:");
                pc.audioTrack = pc.factory.createAudioTrack("ARDAMSa0", pc.audioSource);
                pc.peerConnection.addTrack(pc.audioTrack);
            }
            if (pc.videoEnabled) {
                // Camera2 is used when the device supports it, otherwise Camera1. Capture runs at
                // 320x240 and 10 fps through a texture helper on the EGL context.
                pc.videoCapturer = PeerConnectionClient.createCameraCapturer(Camera2Enumerator.isSupported(pc.context) ? new Camera2Enumerator(pc.context) : new Camera1Enumerator(true));
                TLog.i(true, "[PeerConnectionClient]", "create SurfaceTextureHelper with EglBase " + pc.eglBase);
                pc.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", pc.eglBase.getEglBaseContext());
                pc.videoSource = pc.factory.createVideoSource(pc.videoCapturer.isScreencast());
                pc.videoCapturer.initialize(pc.surfaceTextureHelper, pc.context, pc.videoSource.getCapturerObserver());
                pc.videoCapturer.startCapture(320, 240, 10);
                VideoTrack localVideoTrack = pc.factory.createVideoTrack("ARDAMSv0", pc.videoSource);
                pc.peerConnection.addTrack(localVideoTrack);
            }
        }
        if (pc.peerConnection == null) {
            TLog.e("[PeerConnectionClient]", "createOffers failed, peerConnection is null");
            return;
        }
        PeerConnection peerConnection = pc.peerConnection;
        CreateOfferObserver offerObserver = new CreateOfferObserver(pc);
        // The offer asks to receive both audio and video, whether or not anything local is sent.
        MediaConstraints offerConstraints = new MediaConstraints();
        ArrayList<MediaConstraints.KeyValuePair> offerPairs = new ArrayList<>();
        offerPairs.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        offerPairs.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        offerConstraints.mandatory.addAll(offerPairs);
        // With Unified Plan, the receive transceivers are added before createOffer, so the offer
        // holds them.
        if (!pc.usePlanB) {
            pc.peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            pc.peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
        }
        // Asynchronous: the created offer is delivered to the CreateOfferObserver built for pc.
        peerConnection.createOffer(offerObserver, offerConstraints);
    }

    /**
     * Copies the cached track ids into a new list; it is used only to log the cache when a volume
     * lookup fails.
     */
    static List<String> getAudioTrackIds(WebRtcClient client) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, AudioTrack> entry : client.audioTracks.entrySet()) {
            keys.add(entry.getKey());
        }
        return keys;
    }

    /**
     * Logs every codec and each MIME type it supports; nothing else reads the result. Below API 16
     * MediaCodecList has no codec count, so it returns at once.
     */
    private static void logSupportedCodecs() {
        if (Build.VERSION.SDK_INT < 16) {
            return;
        }
        int numberOfCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numberOfCodecs; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            for (String type : info.getSupportedTypes()) {
                TLog.d("MediaCodecList, name:", info + " " + info.getName() + ", type:" + type);
            }
        }
    }

    /**
     * Swaps the renderer fed by videoSinkProxy. The old renderer is released first; this happens
     * even when the new one is the same object, which is then initialized again. A null argument
     * only detaches and releases.
     */
    public final void setRenderer(IViewRenderer remoteRender) {
        TLog.i(true, "[WebRtcClient]", "set Renderer ".concat(String.valueOf(remoteRender)));
        IViewRenderer oldRender = (IViewRenderer) this.videoSinkProxy.target;
        if (oldRender != null) {
            TLog.i("[WebRtcClient]", "release ".concat(String.valueOf(oldRender)));
            oldRender.release();
        }
        if (remoteRender == null) {
            this.videoSinkProxy.setTarget(null);
            return;
        }
        this.videoSinkProxy.setTarget(remoteRender);
        synchronized (this) {
            TLog.d("[WebRtcClient]", "init surface, EglBase " + this.eglBase);
            // init runs under the client lock, so stopInternal cannot release eglBase while the
            // renderer attaches to its context.
            remoteRender.init(this.eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                @Override
                public final void onFirstFrameRendered() {
                    // The first-frame timeout is cancelled on every first-frame callback. The
                    // listener notification is sent only once per client lifetime, because the flag
                    // is never reset.
                    WebRtcClient.this.cancelFirstFrameTimeout();
                    if (WebRtcClient.this.firstFrameRendered) {
                        return;
                    }
                    // The listener call is queued on the executor, in order with the client's
                    // other tasks.
                    WebRtcClient.this.executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            if (WebRtcClient.this.eventsListener != null) {
                                WebRtcClient.this.eventsListener.onFirstFrameRendered();
                            }
                        }
                    });
                    WebRtcClient.this.firstFrameRendered = true;
                }

                // Renderer-side sizes are only logged; the listener's size changes come from
                // ProxyVideoSink.onFrame.
                @Override
                public final void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                    TLog.i("[WebRtcClient]", "onFrameResolutionChanged " + videoWidth + "x" + videoHeight);
                }

                @Override
                public final void onStats(int droppedFrames, int availableFrames, float framesDroppedPerSecond, long bytesDecoded, long videoRenderTime) {
                }
            });
        }
        remoteRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
    }

    /**
     * Enables or mutes the local microphone through the audio manager. This does nothing when the
     * manager was never created (local audio disabled) or was already released. A null enable throws
     * on unboxing.
     */
    public final void enableLocalAudio(final Boolean enable) {
        TLog.d(true, "[WebRtcClient]", "enable local Audio:" + String.valueOf(enable));
        if (this.mAudioManager != null) {
            // Enabling turns the manager on before unmuting; disabling mutes before turning it
            // off.
            if (enable.booleanValue()) {
                this.mAudioManager.enable();
                this.mAudioManager.setMuted(false);
                return;
            }
            this.mAudioManager.setMuted(true);
            this.mAudioManager.disable();
        }
    }

    /**
     * An empty userId is ignored. Everything else runs on the executor, ordered with track
     * caching, the ICE-connected replay and stop.
     */
    public final void setVolume(final String userId, final float volume) {
        if (StringUtil.isEmpty(userId)) {
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (WebRtcClient.this.stopped) {
                    TLog.w("[WebRtcClient]", "setVolume:" + volume + " for " + userId + " failed(stoped).");
                    return;
                }
                // The request is stored even when no track is found, so it is replayed after ICE
                // connects. With gameAudioTrackId "s1", setVolume("s1", 0.5f) stores 0.5 under
                // "GameAudioTrackName"; any other id is stored under itself.
                String key = !StringUtil.equals(userId, WebRtcClient.this.gameAudioTrackId) ? userId : "GameAudioTrackName";
                WebRtcClient.this.volumes.put(key, Float.valueOf(volume));
                // The track is looked up by stream id for the game audio, or through
                // findTrackIdByUserId for a user id.
                if (StringUtil.equals(userId, WebRtcClient.this.gameAudioTrackId)) {
                    key = WebRtcClient.this.gameAudioTrackId;
                } else {
                    key = WebRtcClient.findTrackIdByUserId(WebRtcClient.this, userId);
                }
                AudioTrack audioTrack = WebRtcClient.this.audioTracks.get(key);
                // Unknown ids end here, including the empty string from findTrackIdByUserId; the
                // cached ids are logged for comparison.
                if (audioTrack == null) {
                    TLog.e("[WebRtcClient]", "AudioTrack for userId:" + userId + " trackId:" + key + " is not exits in:" + String.valueOf(WebRtcClient.getAudioTrackIds(WebRtcClient.this)));
                    return;
                }
                try {
                    // AudioTrack.setVolume can throw IllegalStateException; it is logged and not
                    // rethrown.
                    audioTrack.setVolume(volume);
                    TLog.i("[WebRtcClient]", "set volume:" + volume + " for userId:" + userId);
                } catch (IllegalStateException error) {
                    TLog.e(true, "[WebRtcClient]", "" + error.toString());
                }
            }
        });
    }

    @Override
    public final void onSeiReceived(final ByteBuffer buffer) {
        // The payload is copied before returning, because the listener runs later on the executor.
        // The copy holds the bytes from position 0 up to the limit, and the original is left
        // rewound to position 0. eventsListener is read when the task runs, not now.
        final ByteBuffer copyByteBuffer = ByteBuffer.allocate(buffer.capacity());
        buffer.rewind();
        copyByteBuffer.put(buffer);
        buffer.rewind();
        copyByteBuffer.flip();
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                WebRtcClient.this.eventsListener.onSeiReceived(copyByteBuffer);
            }
        });
    }

    @Override
    public final void onStreamRemoved(MediaStream stream) {
        // Removes the removed stream's audio tracks from the cache, where they are kept under the
        // stream id.
        for (int i = 0; i < stream.audioTracks.size(); i++) {
            TLog.i("[WebRtcClient]", String.format(Locale.ENGLISH, "onRemoveStream audioTracks[%d]:%s, kind:%s cache size:%d", Integer.valueOf(i), stream.audioTracks.get(i).id(), stream.audioTracks.get(i).kind(), Integer.valueOf(this.audioTracks.size())));
            // The key is the stream id, so later iterations find nothing more to remove. A stream
            // with no audio tracks removes nothing.
            this.audioTracks.remove(stream.getId());
        }
    }

    @Override
    public final void onIceConnectionStateChanged(PeerConnection.IceConnectionState iceConnectionState) {
        // Acts only on CONNECTED and only when a listener is set. onIceConnected is called on the
        // calling thread, while the volume replay runs on the executor.
        if (iceConnectionState.equals(PeerConnection.IceConnectionState.CONNECTED) && this.eventsListener != null) {
            this.eventsListener.onIceConnected();
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    String userId;
                    // Each saved volume is applied again by user id, and "GameAudioTrackName" is
                    // turned back into the current gameAudioTrackId. setVolume only queues a task,
                    // so the map does not change during the loop.
                    if (!WebRtcClient.this.volumes.isEmpty()) {
                        TLog.d("[WebRtcClient]", "recovery volumes:" + WebRtcClient.this.volumes + " game audio:" + WebRtcClient.this.gameAudioTrackId);
                        for (Map.Entry<String, Float> entry : WebRtcClient.this.volumes.entrySet()) {
                            String key = entry.getKey();
                            if (StringUtil.equals(key, "GameAudioTrackName")) {
                                userId = WebRtcClient.this.gameAudioTrackId;
                            } else {
                                userId = key;
                            }
                            WebRtcClient.this.setVolume(userId, entry.getValue().floatValue());
                        }
                    }
                    // The setVolume tasks queued above run after this clear and store their values
                    // again, so the map is refilled.
                    WebRtcClient.this.volumes.clear();
                }
            });
        }
    }

    /**
     * The state is handled on the executor. CONNECTED starts stats polling; DISCONNECTED and
     * FAILED stop it and notify onDisconnected; any other state is only logged. Nothing happens
     * once the client is stopped.
     */
    @Override
    public final void onPeerConnectionStateChanged(final PeerConnection.PeerConnectionState peerConnectionState) {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                TLog.i(true, "[WebRtcClient]", "PeerConnection onConnectionChange:" + String.valueOf(peerConnectionState));
                if (WebRtcClient.this.stopped) {
                    TLog.w("[WebRtcClient]", "WebRtcClient is stopped.");
                    return;
                }
                if (peerConnectionState == PeerConnection.PeerConnectionState.CONNECTED) {
                    WebRtcClient.this.eventsListener.onPeerConnected();
                    // Any earlier poll is cancelled first, so a repeated CONNECTED replaces the
                    // loop instead of adding a second one.
                    WebRtcClient.this.cancelStatsScheduler();
                    // Polls every second after a one-second delay. Each tick makes two chained
                    // stats requests, standard then legacy, and each result hops back onto the
                    // executor. The listener gets a single report at the end of the chain.
                    WebRtcClient.this.statsFuture = WebRtcClient.this.scheduler.scheduleAtFixedRate(new Runnable() {

                        // Handles the standard stats report. It fills a PerfSnapshot, derives
                        // rates against the previous and first snapshots in perfSampler, then asks
                        // for the legacy report.
                        final class RtcStatsCallback implements RTCStatsCollectorCallback {
                            RtcStatsCallback() {
                            }

                            @Override
                            public final void onStatsDelivered(final RTCStatsReport report) {
                                WebRtcClient.this.executor.execute(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // A null pcClient means the connection was closed between
                                        // the request and this delivery.
                                        if (WebRtcClient.this.pcClient == null) {
                                            TLog.e("[WebRtcClient]", "PeerConnection is null, cannot call onStatsDeliveredInner");
                                            return;
                                        }
                                        PerfSampler perfSampler = WebRtcClient.this.perfSampler;
                                        TLog.v("[WebRTCStatsCollector]", "onStatsDelivered.timestampUs:" + report.timestampUs);
                                        int i = 0;
                                        for (RTCStats rtcStats : report.stats.values()) {
                                            TLog.v("[WebRTCStatsCollector]", String.format(Locale.ENGLISH, "onStatsDelivered.stat[%d]:%s", Integer.valueOf(i), rtcStats));
                                            i++;
                                        }
                                        PerfSampler.PerfSnapshot current = new PerfSampler.PerfSnapshot();
                                        // The timestampUs field carries the report timestamp in
                                        // microseconds. All rate divisions below use its
                                        // differences.
                                        current.timestampUs = (long) report.getTimestampUs();
                                        // Values are picked by stats type and kind; when several
                                        // entries share a type and kind, the last one visited
                                        // wins. Byte counters arrive as BigInteger, packetsLost as
                                        // Integer, and most other counters as Long.
                                        for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
                                            Map<String, Object> members = entry.getValue().getMembers();
                                            String statsType = entry.getValue().getType();
                                            String kind = (String) members.get("kind");
                                            if ("inbound-rtp".equalsIgnoreCase(statsType) && "video".equalsIgnoreCase(kind)) {
                                                if (members.get("packetsReceived") != null) {
                                                    current.videoPacketsReceived = ((Long) members.get("packetsReceived")).longValue();
                                                }
                                                if (members.get("packetsLost") != null) {
                                                    current.videoPacketsLost = ((Integer) members.get("packetsLost")).intValue();
                                                }
                                                if (members.get("nackCount") != null) {
                                                    current.videoNackCount = ((Long) members.get("nackCount")).longValue();
                                                }
                                                if (members.get("bytesReceived") != null) {
                                                    current.videoBytesReceived = ((BigInteger) members.get("bytesReceived")).longValue();
                                                }
                                            }
                                            if ("transport".equalsIgnoreCase(statsType) && members.get("bytesReceived") != null) {
                                                current.bytesReceived = ((BigInteger) members.get("bytesReceived")).longValue();
                                            }
                                            if ("inbound-rtp".equalsIgnoreCase(statsType) && "audio".equalsIgnoreCase(kind)) {
                                                TrackData trackData = new TrackData();
                                                if (members.get("packetsReceived") != null) {
                                                    current.audioPacketsReceived = ((Long) members.get("packetsReceived")).longValue();
                                                    trackData.audioPacketsReceived = current.audioPacketsReceived;
                                                }
                                                if (members.get("packetsLost") != null) {
                                                    current.audioPacketsLost = ((Integer) members.get("packetsLost")).intValue();
                                                    trackData.audioPacketsLost = current.audioPacketsLost;
                                                }
                                                if (members.get("bytesReceived") != null) {
                                                    current.audioBytesReceived = ((BigInteger) members.get("bytesReceived")).longValue();
                                                    trackData.audioBytesReceived = current.audioBytesReceived;
                                                }
                                                // Each audio inbound-rtp entry gets its own
                                                // TrackData keyed by ssrc. The snapshot's own audio
                                                // counters keep only the last entry seen.
                                                current.trackDataBySsrc.put((Long) members.get("ssrc"), trackData);
                                            }
                                            if ("outbound-rtp".equalsIgnoreCase(statsType) && "audio".equalsIgnoreCase(kind)) {
                                                if (members.get("packetsSent") != null) {
                                                    current.audioPacketsSent = ((Long) members.get("packetsSent")).longValue();
                                                }
                                                if (members.get("bytesSent") != null) {
                                                    current.audioBytesSent = ((BigInteger) members.get("bytesSent")).longValue();
                                                }
                                            }
                                            if ("track".equalsIgnoreCase(statsType) && "video".equalsIgnoreCase(kind)) {
                                                if (members.get("frameWidth") != null) {
                                                    current.frameWidth = ((Long) members.get("frameWidth")).longValue();
                                                }
                                                if (members.get("frameHeight") != null) {
                                                    current.frameHeight = ((Long) members.get("frameHeight")).longValue();
                                                }
                                                if (members.get("framesReceived") != null) {
                                                    current.framesReceived = ((Long) members.get("framesReceived")).longValue();
                                                }
                                                if (members.get("framesDecoded") != null) {
                                                    current.framesDecoded = ((Long) members.get("framesDecoded")).longValue();
                                                }
                                                if (members.get("framesDropped") != null) {
                                                    current.framesDropped = ((Long) members.get("framesDropped")).longValue();
                                                }
                                                if (members.get("freezeCount") != null) {
                                                    current.freezeCount = ((Long) members.get("freezeCount")).longValue();
                                                }
                                                if (members.get("totalFreezesDuration") != null) {
                                                    current.totalFreezesDuration = ((Double) members.get("totalFreezesDuration")).doubleValue();
                                                }
                                            }
                                            if ("candidate-pair".equalsIgnoreCase(statsType)) {
                                                // currentRoundTripTime is in seconds: 0.045 becomes
                                                // 45 ms.
                                                if (members.get("currentRoundTripTime") != null) {
                                                    current.currentRttMs = (long) (((Double) members.get("currentRoundTripTime")).doubleValue() * 1000.0d);
                                                }
                                                if (members.get("totalRoundTripTime") != null) {
                                                    current.totalRoundTripTime = ((Double) members.get("totalRoundTripTime")).doubleValue();
                                                }
                                                if (members.get("responsesReceived") != null) {
                                                    current.responsesReceived = ((BigInteger) members.get("responsesReceived")).longValue();
                                                }
                                            }
                                        }
                                        // The first snapshot after setRemoteSdp clears the sampler
                                        // becomes the baseline for averages and play time.
                                        if (perfSampler.firstSnapshot == null) {
                                            perfSampler.firstSnapshot = current;
                                        }
                                        // On the first tick of a session there is no previous
                                        // snapshot, so only the snapshot is stored. Every perfData
                                        // update below needs a previous one.
                                        if (perfSampler.lastSnapshot != null) {
                                            PerfSampler.PerfSnapshot previous = perfSampler.lastSnapshot;
                                            PerfSampler.PerfSnapshot baseline = perfSampler.firstSnapshot;
                                            perfSampler.perfData.framesReceived = current.framesReceived;
                                            perfSampler.perfData.framesDecoded = current.framesDecoded;
                                            perfSampler.perfData.framesDropped = current.framesDropped;
                                            perfSampler.perfData.packetsLost = current.videoPacketsLost;
                                            perfSampler.perfData.nackCount = current.videoNackCount;
                                            perfSampler.perfData.packetsRecved = current.videoPacketsReceived;
                                            perfSampler.perfData.audioPacketsLost = current.audioPacketsLost;
                                            perfSampler.perfData.audioPacketsReceived = current.audioPacketsReceived;
                                            perfSampler.perfData.audioPacketsSent = current.audioPacketsSent;
                                            perfSampler.perfData.audioBytesSent = current.audioBytesSent;
                                            perfSampler.perfData.frameWidth = current.frameWidth;
                                            perfSampler.perfData.frameHeight = current.frameHeight;
                                            // A copy of the map, so the stored lastSnapshot and
                                            // the reported data do not share one map.
                                            perfSampler.perfData.audioTracksData = (HashMap) current.trackDataBySsrc.clone();
                                            // Per-interval rates divide by the time since the
                                            // previous snapshot. Equal timestamps would divide by
                                            // zero, so they skip the rates, and a counter still at
                                            // zero leaves the old value in place.
                                            if (current.timestampUs != previous.timestampUs) {
                                                if (current.framesDecoded != 0) {
                                                    // fps is the plain frame difference per tick, while
                                                    // frameRate scales by the real interval: 30 more
                                                    // frames over 1,000,000 µs gives 30.0.
                                                    perfSampler.perfData.fps = current.framesDecoded - previous.framesDecoded;
                                                    perfSampler.perfData.frameRate = ((current.framesDecoded - previous.framesDecoded) * 1000000.0d) / (current.timestampUs - previous.timestampUs);
                                                }
                                                if (current.bytesReceived != 0) {
                                                    // Bits per millisecond, which is kbit/s, using
                                                    // integer division: 125,000 new bytes over 1,000,000
                                                    // µs gives 1,000,000 / 1000 = 1000.
                                                    perfSampler.perfData.bitrate = ((current.bytesReceived - previous.bytesReceived) * 8) / ((current.timestampUs - previous.timestampUs) / 1000);
                                                }
                                                if (current.videoBytesReceived != 0) {
                                                    perfSampler.perfData.videoBitrate = ((current.videoBytesReceived - previous.videoBytesReceived) * 8) / ((current.timestampUs - previous.timestampUs) / 1000);
                                                }
                                                if (current.audioBytesReceived != 0) {
                                                    perfSampler.perfData.audioBitrate = ((current.audioBytesReceived - previous.audioBytesReceived) * 8) / ((current.timestampUs - previous.timestampUs) / 1000);
                                                }
                                                if (current.freezeCount != 0) {
                                                    // freezeCount and totalFreezesDuration are reported
                                                    // as deltas since the previous tick.
                                                    perfSampler.perfData.freezeCount = current.freezeCount - previous.freezeCount;
                                                    perfSampler.perfData.totalFreezesDuration = current.totalFreezesDuration - previous.totalFreezesDuration;
                                                    perfSampler.perfData.freezeDuringLast10s = perfSampler.freezeHistory[0];
                                                    // sum the last ten samples while shifting the history by one slot
                                                    for (int slot = 9; slot > 0; slot--) {
                                                        perfSampler.perfData.freezeDuringLast10s += perfSampler.freezeHistory[slot];
                                                        perfSampler.freezeHistory[slot] = perfSampler.freezeHistory[slot - 1];
                                                    }
                                                    // The sum above covers the ten deltas stored before
                                                    // this tick. The current delta goes into slot 0 and
                                                    // counts from the next tick on.
                                                    perfSampler.freezeHistory[0] = perfSampler.perfData.totalFreezesDuration;
                                                }
                                            }
                                            // rtt is refreshed on every tick, whether or not the
                                            // timestamps allowed the rates.
                                            perfSampler.perfData.rtt = current.currentRttMs;
                                            // Averages run from the baseline snapshot: 3,000
                                            // frames decoded over 100 s gives an averageFrameRate
                                            // of 30.0.
                                            if (current.timestampUs != baseline.timestampUs) {
                                                if (current.framesDecoded != 0) {
                                                    perfSampler.perfData.averageFrameRate = ((current.framesDecoded - baseline.framesDecoded) * 1000000.0d) / (current.timestampUs - baseline.timestampUs);
                                                }
                                                if (current.bytesReceived != 0) {
                                                    perfSampler.perfData.averageBitRate = ((current.bytesReceived - baseline.bytesReceived) * 8) / ((current.timestampUs - baseline.timestampUs) / 1000);
                                                }
                                            }
                                            if (current.responsesReceived != 0) {
                                                // Mean RTT over all responses: a totalRoundTripTime
                                                // of 2.5 s with 50 responses gives 2500 / 50 = 50
                                                // ms.
                                                perfSampler.perfData.averageRtt = (long) (current.totalRoundTripTime * 1000.0d) / current.responsesReceived;
                                            }
                                            perfSampler.perfData.bytesReceived = current.bytesReceived;
                                            // Whole seconds since the baseline plus one: 4,500,000
                                            // µs gives 5.
                                            perfSampler.perfData.playTime = ((current.timestampUs - baseline.timestampUs) / 1000000) + 1;
                                            // Audio loss over the last interval: 2 lost and 98
                                            // received gives 2 * 100 / 100 = 2 percent. With no
                                            // new audio packets, the old percentage stays.
                                            long audioPackets = current.audioPacketsLost - previous.audioPacketsLost + (current.audioPacketsReceived - previous.audioPacketsReceived);
                                            if (audioPackets != 0) {
                                                perfSampler.perfData.audioPacketsLossPercentage = (int) ((current.audioPacketsLost - previous.audioPacketsLost) * 100 / audioPackets);
                                            }
                                            perfSampler.perfData.timestamp = current.timestampUs;
                                        }
                                        // Stored even on the first tick, so the next tick has a
                                        // previous snapshot.
                                        perfSampler.lastSnapshot = current;
                                        PeerConnectionClient pc = WebRtcClient.this.pcClient;
                                        // The legacy request runs only while the connection is
                                        // open. When it is skipped, no report goes out this tick.
                                        if (!pc.closed.get() && pc.peerConnection != null) {
                                            pc.peerConnection.getStats(new StatsObserver() {
                                                @Override
                                                public final void onComplete(final StatsReport[] reports) {
                                                    WebRtcClient.this.executor.execute(new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            if (WebRtcClient.this.pcClient == null) {
                                                                return;
                                                            }
                                                            PerfSampler sampler = WebRtcClient.this.perfSampler;
                                                            int index = 0;
                                                            for (StatsReport statsReport : reports) {
                                                                // Legacy values are copied as strings. With several
                                                                // ssrc reports, later ones overwrite earlier ones.
                                                                if (statsReport.type.equals("ssrc")) {
                                                                    for (StatsReport.Value value : statsReport.values) {
                                                                        if (value.name.equals("googTargetDelayMs")) {
                                                                            sampler.perfData.googTargetDelayMs = value.value;
                                                                        }
                                                                        if (value.name.equals("googJitterBufferMs")) {
                                                                            sampler.perfData.googJitterBufferMs = value.value;
                                                                        }
                                                                        if (value.name.equals("codecImplementationName")) {
                                                                            sampler.perfData.codecImplementationName = value.value;
                                                                        }
                                                                        if (value.name.equals("googCurrentDelayMs")) {
                                                                            sampler.perfData.googCurrentDelayMs = value.value;
                                                                        }
                                                                        if (value.name.equals("googDecodeMs")) {
                                                                            sampler.perfData.googDecodeMs = value.value;
                                                                        }
                                                                        if (value.name.equals("googFirstFrameReceivedToDecodedMs")) {
                                                                            sampler.perfData.googFirstFrameReceivedToDecodedMs = value.value;
                                                                        }
                                                                        if (value.name.equals("googMaxDecodeMs")) {
                                                                            sampler.perfData.googMaxDecodeMs = value.value;
                                                                        }
                                                                        if (value.name.equals("googRenderDelayMs")) {
                                                                            sampler.perfData.googRenderDelayMs = value.value;
                                                                        }
                                                                        if (value.name.equals("googMinPlayoutDelayMs")) {
                                                                            sampler.perfData.googMinPlayoutDelayMs = value.value;
                                                                        }
                                                                        if (value.name.equals("googInterframeDelayMax")) {
                                                                            sampler.perfData.googInterframeDelayMax = value.value;
                                                                        }
                                                                        if (value.name.equals("googFrameRateOutput")) {
                                                                            sampler.perfData.googFrameRateOutput = value.value;
                                                                        }
                                                                        if (value.name.equals("googFrameRateReceived")) {
                                                                            sampler.perfData.googFrameRateReceived = value.value;
                                                                        }
                                                                        if (value.name.equals("googFrameRateDecoded")) {
                                                                            sampler.perfData.googFrameRateDecoded = value.value;
                                                                        }
                                                                    }
                                                                }
                                                                if (statsReport.type.equals("googCandidatePair")) {
                                                                    for (StatsReport.Value value : statsReport.values) {
                                                                        if (value.name.equals("requestsSent")) {
                                                                            sampler.perfData.stunPingRequest = value.value;
                                                                        }
                                                                        if (value.name.equals("responsesReceived")) {
                                                                            sampler.perfData.stunPingResponse = value.value;
                                                                        }
                                                                    }
                                                                }
                                                                TLog.v("[WebRTCStatsCollector]", String.format(Locale.ENGLISH, "StatsReport[%d]:%s", Integer.valueOf(index), statsReport));
                                                                index++;
                                                            }
                                                            TLog.d("[WebRTCStatsCollector]", "update perf:" + sampler.perfData);
                                                            // This is the only place the listener receives a
                                                            // report: after both stats results, and only while a
                                                            // listener is set.
                                                            if (WebRtcClient.this.eventsListener != null) {
                                                                WebRtcClient.this.eventsListener.report(WebRtcClient.this.perfSampler.perfData);
                                                            }
                                                        }
                                                    });
                                                }
                                            }, null);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public final void run() {
                            // The scheduler thread only queues work. The executor runs the stopped
                            // and pcClient checks, in order with stop and close.
                            WebRtcClient.this.executor.execute(new Runnable() {
                                @Override
                                public final void run() {
                                    if (WebRtcClient.this.stopped) {
                                        return;
                                    }
                                    if (WebRtcClient.this.pcClient == null) {
                                        TLog.e("[WebRtcClient]", "PeerConnection is null, cannot call getStatsInternal");
                                    } else {
                                        PeerConnectionClient pc = WebRtcClient.this.pcClient;
                                        RtcStatsCallback callback = new RtcStatsCallback();
                                        if (!pc.closed.get() && pc.peerConnection != null) {
                                            pc.peerConnection.getStats(callback);
                                        }
                                    }
                                }
                            });
                        }
                    }, 1L, 1L, TimeUnit.SECONDS);
                }
                // The connection is left open here; only polling stops, and the listener decides
                // what follows.
                if (peerConnectionState == PeerConnection.PeerConnectionState.DISCONNECTED || peerConnectionState == PeerConnection.PeerConnectionState.FAILED) {
                    TLog.i("[WebRtcClient]", "PeerConnection will be close PeerConnectionState:" + String.valueOf(peerConnectionState));
                    WebRtcClient.this.cancelStatsScheduler();
                    WebRtcClient.this.eventsListener.onDisconnected();
                }
            }
        });
    }

    @Override
    public final void onTrackAdded(RtpReceiver receiver, MediaStream[] streams) {
        // For each remote track, a first-packet observer reports the first audio or video packet
        // to the listener, if one is set.
        receiver.SetObserver(new RtpReceiver.Observer() {
            @Override
            public final void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
                if (WebRtcClient.this.eventsListener == null) {
                    TLog.w("[WebRtcClient]", "mObserver is null, ignore first packet received.");
                    return;
                }
                if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                    WebRtcClient.this.eventsListener.onFirstAudioPacket();
                }
                if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    WebRtcClient.this.eventsListener.onFirstVideoPacket();
                }
            }
        });
        MediaStreamTrack remoteTrack = receiver.track();
        // Every remote video track feeds the one proxy sink, so a renderer swap needs no track
        // changes.
        if (remoteTrack instanceof VideoTrack) {
            VideoTrack remoteVideoTrack = (VideoTrack) remoteTrack;
            TLog.i("[WebRtcClient]", "onAddTrack videoTrack:" + remoteTrack + " add sink");
            remoteVideoTrack.setEnabled(true);
            remoteVideoTrack.addSink(this.videoSinkProxy);
        }
        // Audio tracks are keyed by their first stream's id. A track with no stream is not cached
        // and cannot get a volume.
        if ((remoteTrack instanceof AudioTrack) && streams != null && streams.length > 0) {
            String id = streams[0].getId();
            TLog.i("[WebRtcClient]", "onAddTrack audioTrack cache track:" + remoteTrack + " trackId:" + id);
            AudioTrack audioTrack = (AudioTrack) remoteTrack;
            // The first audio stream since the last closePeerConnection is taken as the game
            // audio.
            if (StringUtil.isEmpty(this.gameAudioTrackId)) {
                TLog.i("[WebRtcClient]", "cache game audio track:" + String.valueOf(id));
                this.gameAudioTrackId = id;
            }
            // A repeated stream id replaces the old track.
            if (this.audioTracks.containsKey(id)) {
                AudioTrack oldTrack = this.audioTracks.remove(id);
                TLog.i("[WebRtcClient]", String.format(Locale.ENGLISH, "track:%s is exists, remove old one:%s", id, oldTrack));
            }
            this.audioTracks.put(id, audioTrack);
            TLog.i("[WebRtcClient]", String.format(Locale.ENGLISH, "cache audio track: " + remoteTrack + " rtpReceiverId:%s, kind:%s cache size:%d", id, audioTrack.kind(), Integer.valueOf(this.audioTracks.size())));
        }
    }

    /**
     * Applies the remote description on the executor. Clearing both snapshots restarts the rate
     * and average baselines for the new session.
     */
    public final void setRemoteSdp(final SessionDescription.Type type, final String sdp) {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (WebRtcClient.this.stopped) {
                    TLog.d("[WebRtcClient]", "Not setRemoteSdp, WebRtcClient stopped.");
                    return;
                }
                WebRtcClient.this.perfSampler.firstSnapshot = null;
                WebRtcClient.this.perfSampler.lastSnapshot = null;
                PeerConnectionClient pc = WebRtcClient.this.pcClient;
                // A closed or missing connection is only logged; the answer timeout below is still
                // armed.
                if (pc.closed.get()) {
                    TLog.w(true, "[PeerConnectionClient]", "setRemoteDescription failed, closed!!");
                } else if (pc.peerConnection != null) {
                    // A missing local description is logged, but the remote description is still
                    // set.
                    if (pc.peerConnection.getLocalDescription() == null) {
                        TLog.w(true, "[PeerConnectionClient]", "setRemoteDescription failed, local description is null!!");
                    }
                    pc.peerConnection.setRemoteDescription(new SetRemoteDescriptionObserver(pc, type), new SessionDescription(type, sdp));
                } else {
                    TLog.w(true, "[PeerConnectionClient]", "setRemoteDescription failed, pc is null!!");
                }
                // The timeout is re-armed on each answer, and only if no frame has ever rendered.
                // It fires eventsListener.onFirstFrameTimeout after options.timeoutMillis.
                if (type == SessionDescription.Type.ANSWER) {
                    WebRtcClient.this.cancelFirstFrameTimeout();
                    if (!WebRtcClient.this.firstFrameRendered) {
                        // The scheduler thread only queues the listener call.
                        // cancelFirstFrameTimeout, run from onFirstFrameRendered, stops it if a
                        // frame arrives first.
                        WebRtcClient.this.firstFrameTimeoutFuture = WebRtcClient.this.scheduler.schedule(new Runnable() {
                            @Override
                            public final void run() {
                                WebRtcClient.this.executor.execute(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (WebRtcClient.this.eventsListener != null) {
                                            WebRtcClient.this.eventsListener.onFirstFrameTimeout();
                                        }
                                    }
                                });
                            }
                        }, WebRtcClient.this.options.timeoutMillis, TimeUnit.MILLISECONDS);
                    }
                }
            }
        });
    }

    /**
     * Order matters. The audio manager stops at once on this thread, then the stop task is queued.
     * shutdown then lets already queued tasks, including the stop, finish but accepts no new ones.
     */
    public final void release() {
        TLog.i("[WebRtcClient]", "stop WebRtcClient.");
        if (this.mAudioManager != null) {
            this.mAudioManager.stop();
            this.mAudioManager = null;
        }
        stopInternal();
        this.executor.shutdown();
        // The renderer is detached but not released here.
        this.videoSinkProxy.target = null;
    }

    /**
     * Tears everything down on the executor, once; later calls return early. Listeners and the
     * data-channel handler go first, then stopped is set and the connection closed. The scheduler
     * is stopped with pending stats and timeout tasks interrupted, and the EglBase is released
     * last.
     */
    private void stopInternal() {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (WebRtcClient.this.stopped) {
                    TLog.d("[WebRtcClient]", "Not innerStop, WebRtcClient stopped.");
                    return;
                }
                TLog.i("[WebRtcClient]", "do stop WebRtcClient2.");
                WebRtcClient.this.perfSampler = null;
                WebRtcClient.this.eventsListener = null;
                WebRtcClient.this.dataChannelHandler.listener = null;
                DataChannelMessageHandler handler = WebRtcClient.this.dataChannelHandler;
                // Pending heartbeats, acks and callbacks are cleared; none of them is called here.
                handler.pendingHeartbeats.clear();
                handler.pendingAcks.clear();
                handler.remoteCallbacks.clear();
                handler.listeners.clear();
                // A null handler is what the send tasks and message callbacks test to tell that
                // the client is stopped.
                WebRtcClient.this.dataChannelHandler = null;
                WebRtcClient.this.stopped = true;
                WebRtcClient.this.closePeerConnection();
                // shutdownNow interrupts a running tick. Work already queued on the executor still
                // runs, but the stopped check, a null pcClient or a null listener turns it into a
                // no-op.
                WebRtcClient.this.scheduler.shutdownNow();
                WebRtcClient.this.scheduler = null;
                // Locks the client, as the constructor and setRenderer do.
                synchronized (WebRtcClient.this) {
                    if (WebRtcClient.this.eglBase != null) {
                        TLog.i("[WebRtcClient]", "release EglBase " + WebRtcClient.this.eglBase);
                        WebRtcClient.this.eglBase.release();
                        WebRtcClient.this.eglBase = null;
                    }
                }
            }
        });
    }

    /**
     * Message callbacks return true at once and handle the message later on the executor. The
     * data-channel handler sees it first, and the listener gets it only when the handler returns
     * false. Once stop has nulled the handler, the message is logged and dropped.
     */
    @Override
    public final boolean handleKmMessage(final String kmMsg) {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (WebRtcClient.this.dataChannelHandler == null) {
                    TLog.w("[WebRtcClient]", "WebRtcClient is stopped, onKmMessage:" + kmMsg);
                } else if (!WebRtcClient.this.dataChannelHandler.handleKmMessage(kmMsg)) {
                    WebRtcClient.this.eventsListener.handleKmMessage(kmMsg);
                }
            }
        });
        return true;
    }

    /**
     * Buffer messages skip the data-channel handler and go straight to the listener.
     */
    @Override
    public final boolean handleBufferMessage(final String data, final DataChannel.Buffer buffer) {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                WebRtcClient.this.eventsListener.handleBufferMessage(data, buffer);
            }
        });
        return true;
    }

    /**
     * Same routing as handleKmMessage, for sv messages.
     */
    @Override
    public final boolean handleSvMessage(final String svMsg) {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (WebRtcClient.this.dataChannelHandler == null) {
                    TLog.w("[WebRtcClient]", "WebRtcClient is stopped, onSvMessage:" + svMsg);
                } else if (!WebRtcClient.this.dataChannelHandler.handleSvMessage(svMsg)) {
                    WebRtcClient.this.eventsListener.handleSvMessage(svMsg);
                }
            }
        });
        return true;
    }

    @Override
    public final boolean handleHbMessage(final String hb) {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (WebRtcClient.this.dataChannelHandler == null) {
                    TLog.w("[WebRtcClient]", "WebRtcClient is stopped, onHbMessage:" + hb);
                } else if (!WebRtcClient.this.dataChannelHandler.handleHbMessage(hb)) {
                    WebRtcClient.this.eventsListener.handleHbMessage(hb);
                }
            }
        });
        return true;
    }

    @Override
    public final boolean handleCdMessage(final String cdMsg) {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (WebRtcClient.this.dataChannelHandler == null) {
                    TLog.w("[WebRtcClient]", "WebRtcClient is stopped, onCdMessage:" + cdMsg);
                } else if (!WebRtcClient.this.dataChannelHandler.handleCdMessage(cdMsg)) {
                    WebRtcClient.this.eventsListener.handleCdMessage(cdMsg);
                }
            }
        });
        return true;
    }

    @Override
    public final boolean handleAckMessage(final String ackMsg) {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (WebRtcClient.this.dataChannelHandler == null) {
                    TLog.w("[WebRtcClient]", "WebRtcClient is stopped, onAckMessage:" + ackMsg);
                } else if (!WebRtcClient.this.dataChannelHandler.handleAckMessage(ackMsg)) {
                    WebRtcClient.this.eventsListener.handleAckMessage(ackMsg);
                }
            }
        });
        return true;
    }

    /**
     * Sends on the "ack" channel created in createPeerConnectionInternal; without a peer
     * connection the text is logged and dropped.
     */
    @Override
    public final void sendAckMessage(String ack) {
        if (this.pcClient == null) {
            TLog.i("[WebRtcClient]", "PeerConnection is null, cannot ackDataSend:" + String.valueOf(ack));
        } else {
            this.pcClient.sendString("ack", ack);
        }
    }

    /**
     * Sends on the "hb" channel; without a peer connection the text is logged and dropped.
     */
    @Override
    public final void sendHbMessage(String hb) {
        if (this.pcClient == null) {
            TLog.i("[WebRtcClient]", "PeerConnection is null, cannot hbDataSend:" + String.valueOf(hb));
        } else {
            this.pcClient.sendString("hb", hb);
        }
    }

    /**
     * recreating lets the listener tell a failure after recreatePeerConnection apart from one on
     * the first connection.
     */
    @Override
    public final void onRemoteDescriptionFailure(final String errorDescription) {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                WebRtcClient.this.eventsListener.onRemoteDescriptionFailure(WebRtcClient.this.recreating, errorDescription);
            }
        });
    }

    /**
     * Unlike the offer and remote-description failures, both answer failures call the listener
     * directly on the calling thread.
     */
    @Override
    public final void onAnswerFailure() {
        this.eventsListener.onAnswerFailure();
    }

    @Override
    public final void onAnswerSetFailure() {
        this.eventsListener.onAnswerSetFailure();
    }

    @Override
    public final void onLocalOfferFailure() {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                WebRtcClient.this.eventsListener.onLocalOfferFailure(WebRtcClient.this.recreating);
            }
        });
    }

    @Override
    public final void onLocalDescriptionSet() {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                WebRtcClient.this.eventsListener.onLocalSdpCreated(WebRtcClient.this.recreating);
            }
        });
    }

    /**
     * closePeerConnection resets recreating to false, so the flag must be set after it and before
     * the new offer reports back.
     */
    public final void recreatePeerConnection() {
        TLog.i("[WebRtcClient]", "recreate PeerConnection");
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (WebRtcClient.this.stopped) {
                    TLog.e("[WebRtcClient]", "WebRtcClient already stopped.");
                    return;
                }
                WebRtcClient.this.closePeerConnection();
                WebRtcClient.this.recreating = true;
                WebRtcClient.createPeerConnectionInternal(WebRtcClient.this);
            }
        });
    }

    /**
     * Called from the renderer's first-frame callback and from setRemoteSdp. cancel(true)
     * interrupts the timeout if it is running, and the field is cleared so a later answer can arm
     * a new one.
     */
    final void cancelFirstFrameTimeout() {
        if (this.firstFrameTimeoutFuture != null) {
            try {
                TLog.v("[WebRtcClient]", "cancel first frame timeout scheduler.");
                this.firstFrameTimeoutFuture.cancel(true);
            } catch (Exception e) {
                TLog.d("[WebRtcClient]", "Failed to stop timeout scheduler:" + e.getMessage());
            }
            this.firstFrameTimeoutFuture = null;
        }
    }

    /**
     * Stops only the stats polling; the first-frame timeout has its own cancel.
     */
    final void cancelStatsScheduler() {
        try {
            TLog.i("[WebRtcClient]", "cancel all scheduler.");
            if (this.statsFuture != null) {
                this.statsFuture.cancel(true);
                this.statsFuture = null;
            }
        } catch (Exception e) {
            TLog.i("[WebRtcClient]", "Failed to stop stats scheduler");
        }
    }

    /**
     * Closes the current connection and clears per-connection state; the client can then build a
     * new one with createPeerConnectionInternal. Events are unhooked first so teardown callbacks
     * do not reach this client. closed is set before disposal, so SetMicVolumeTask, setRemoteSdp
     * and the stats requests see it.
     */
    public final void closePeerConnection() {
        TLog.i("[WebRtcClient]", "close PeerConnection");
        this.gameAudioTrackId = null;
        this.recreating = false;
        // Clearing gameAudioTrackId and the track cache lets the next connection's first audio
        // stream become the game audio.
        this.audioTracks.clear();
        if (this.pcClient != null) {
            this.pcClient.setEvents(null);
            PeerConnectionClient pc = this.pcClient;
            TLog.w("[PeerConnectionClient]", "stop");
            pc.closed.set(true);
            if (pc.videoCapturer != null) {
                try {
                    pc.videoCapturer.stopCapture();
                    pc.videoCapturer.dispose();
                    pc.videoCapturer = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Each channel's observer is unregistered before the channel is disposed.
            for (Map.Entry<String, DataChannel> entry : pc.dataChannels.entrySet()) {
                DataChannel channel = entry.getValue();
                if (channel != null) {
                    channel.unregisterObserver();
                    channel.dispose();
                }
            }
            pc.dataChannels.clear();
            try {
                if (pc.peerConnection != null) {
                    // dispose can throw IllegalStateException; it is logged so the rest of the
                    // teardown still runs.
                    pc.peerConnection.dispose();
                    pc.peerConnection = null;
                }
            } catch (IllegalStateException e) {
                TLog.e("[PeerConnectionClient]", "dispose PeerConnection error:" + e.toString());
            }
            if (pc.videoSource != null) {
                pc.videoSource.dispose();
                pc.videoSource = null;
            }
            if (pc.audioSource != null) {
                pc.audioSource.dispose();
                pc.audioSource = null;
            }
            if (pc.audioTrack != null) {
                pc.audioTrack.dispose();
                pc.audioTrack = null;
            }
            if (pc.surfaceTextureHelper != null) {
                pc.surfaceTextureHelper.dispose();
                pc.surfaceTextureHelper = null;
            }
            if (pc.factory != null) {
                pc.factory.stopAecDump();
                pc.factory.dispose();
                pc.factory = null;
            }
            // The EglBase belongs to this client and is released only in stopInternal; the
            // PeerConnectionClient just drops its reference.
            pc.eglBase = null;
            // The internal tracer is process-wide; the next createPeerConnectionInternal enables
            // it again through setEnableInternalTracer.
            PeerConnectionFactory.stopInternalTracingCapture();
            PeerConnectionFactory.shutdownInternalTracer();
            this.pcClient = null;
        }
    }

    /**
     * onFrame and setTarget share the sink's lock, so a renderer swap waits for a frame in
     * progress.
     */
    final class ProxyVideoSink implements VideoSink {
        public VideoSink target;

        private ProxyVideoSink() {
        }

        public final synchronized void setTarget(VideoSink holderVideoSink) {
            this.target = holderVideoSink;
        }

        @Override
        public final synchronized void onFrame(VideoFrame videoFrame) {
            // The size is read now, because the queued task runs after onFrame has returned.
            final int currentWidth = videoFrame.getRotatedWidth();
            final int currentHeight = videoFrame.getRotatedHeight();
            WebRtcClient.this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // A change is reported with the old and new size, for example (0, 0, 1920,
                    // 1080) for the first frame. An unchanged nonzero size reports nothing.
                    if (WebRtcClient.this.eventsListener == null) {
                        TLog.w("[WebRtcClient]", "mObserver is null, not notifyRectChange");
                    } else if (WebRtcClient.this.videoWidth != 0 && WebRtcClient.this.videoHeight != 0 && WebRtcClient.this.videoWidth == currentWidth && WebRtcClient.this.videoHeight == currentHeight) {
                    } else {
                        WebRtcClient.this.eventsListener.onVideoSizeChanged(WebRtcClient.this.videoWidth, WebRtcClient.this.videoHeight, currentWidth, currentHeight);
                        WebRtcClient.this.videoWidth = currentWidth;
                        WebRtcClient.this.videoHeight = currentHeight;
                    }
                }
            });
            // Renderer exceptions are logged, so they do not propagate back into the video track.
            if (this.target != null) {
                try {
                    this.target.onFrame(videoFrame);
                } catch (Exception e) {
                    TLog.w("[WebRtcClient]", "target onFrame failed:" + e.getMessage());
                }
            }
        }
    }
}
