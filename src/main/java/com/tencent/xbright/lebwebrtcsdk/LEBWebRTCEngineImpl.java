/*
 * Wraps one WebRTC peer connection that can publish local camera, screen or custom-texture video
 * with microphone audio, receive remote audio and video, or do both. The flow runs from create()
 * through initialize(), which validates the config, wraps the listeners with a Handler,
 * initializes WebRTC, builds the factory, constraints and peer connection with its local tracks,
 * and starts periodic stats polling. It continues through start(), which creates the offer, and
 * SDPObserver, which sets it locally and hands it to the caller. The caller feeds the answer back
 * through setRemoteSDP(), then calls stop() and release(). The inner observers share the engine's
 * fields; mState gates most calls, and the enable flags survive stop/start cycles.
 */
package com.tencent.xbright.lebwebrtcsdk;

import android.content.Context;
import android.graphics.Matrix;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.tencent.xbright.lebwebrtcsdk.internal.ListenerProxyFactory;
import com.tencent.xbright.lebwebrtcsdk.internal.VideoSinkProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.twebrtc.AudioSource;
import org.twebrtc.AudioTrack;
import org.twebrtc.Camera1Enumerator;
import org.twebrtc.Camera2Enumerator;
import org.twebrtc.CameraEnumerator;
import org.twebrtc.CameraVideoCapturer;
import org.twebrtc.CustomVideoCapture;
import org.twebrtc.DataChannel;
import org.twebrtc.DefaultVideoDecoderFactory;
import org.twebrtc.DefaultVideoEncoderFactory;
import org.twebrtc.EglBase;
import org.twebrtc.FakeVideoEncoderFactory;
import org.twebrtc.H264Utils;
import org.twebrtc.IceCandidate;
import org.twebrtc.Loggable;
import org.twebrtc.Logging;
import org.twebrtc.MediaConstraints;
import org.twebrtc.MediaStream;
import org.twebrtc.MediaStreamTrack;
import org.twebrtc.PeerConnection;
import org.twebrtc.PeerConnectionFactory;
import org.twebrtc.RTCStatsCollectorCallback;
import org.twebrtc.RTCStatsReport;
import org.twebrtc.RtpParameters;
import org.twebrtc.RtpReceiver;
import org.twebrtc.RtpSender;
import org.twebrtc.RtpTransceiver;
import org.twebrtc.ScreenCapturerAndroid;
import org.twebrtc.SdpObserver;
import org.twebrtc.SessionDescription;
import org.twebrtc.SoftwareVideoDecoderFactory;
import org.twebrtc.SoftwareVideoEncoderFactory;
import org.twebrtc.StatsObserver;
import org.twebrtc.StatsReport;
import org.twebrtc.SurfaceTextureHelper;
import org.twebrtc.TextureBufferImpl;
import org.twebrtc.VideoCapturer;
import org.twebrtc.VideoCodecStatus;
import org.twebrtc.VideoDecoderFactoryBase;
import org.twebrtc.VideoEncoder;
import org.twebrtc.VideoEncoderFactory;
import org.twebrtc.VideoFrame;
import org.twebrtc.VideoProcessor;
import org.twebrtc.VideoSink;
import org.twebrtc.VideoSource;
import org.twebrtc.VideoTrack;
import org.twebrtc.audio.AudioDeviceModule;
import org.twebrtc.audio.JavaAudioDeviceModule;

public class LEBWebRTCEngineImpl implements LEBWebRTCEngine {
    /**
     * Keys for the mandatory audio constraints built in createMediaConstraints from the publish
     * audio-processing bits.
     */
    public static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    public static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    public static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    public static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    /**
     * Shared counter read as each engine's mInstanceId; only create() advances it, under a lock,
     * so engines made through create() get 0, 1, 2 and so on, and their tags and stream and track
     * ids differ.
     */
    public static int INSTANCE_ID = 0;
    /**
     * mState holds only these two values: IDLE before initialize() and after release(),
     * INITIALIZED once the peer connection exists.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    public MediaConstraints mAudioConstraints;
    public final Context mAppContext;
    public LEBWebRTCEngineListeners.ConnectionStateListener mConnectionStateListener;
    /**
     * Snapshot of the static counter at construction; the constructor derives the tag and media
     * ids from it.
     */
    public final int mInstanceId = INSTANCE_ID;
    public AudioTrack mLocalAudioTrack;
    public SurfaceTextureHelper mLocalSurfaceTexture;
    public AudioSource mLocalAudioSource;
    public RtpSender mLocalVideoSender;
    public VideoSource mLocalVideoSource;
    public VideoTrack mLocalVideoTrack;
    /**
     * The observers below are built once per engine and are reused by every peer connection, offer
     * and stats request of that engine.
     */
    public final PCObserver mPCObserver;
    public PeerConnection mPeerConnection;
    public PeerConnectionFactory mPeerConnectionFactory;
    public LEBWebRTCEngineListeners.PlaybackListener mPlaybackListener;
    public LEBWebRTCPlaybackParameters mPlaybackParams;
    public LEBWebRTCEngineListeners.PublishListener mPublishListener;
    public LEBWebRTCPublishParameters mPublishParams;
    public LEBWebRTCEngineListeners.PublishStatsListener mPublishStatsListener;
    public AudioTrack mRemoteAudioTrack;
    public VideoTrack mRemoteVideoTrack;
    public LEBWebRTCEngineConfig mRtcEngineConfig;
    public final RtpReceiverObserver mRtpObserver;
    public EglBase mRootEglBase;
    public final boolean mOwnEglBase;
    public final SDPObserver mSDPObserver;
    public MediaConstraints mSdpMediaConstraints;
    public final StatsObserverImpl mStatsObserver;
    /**
     * Single-thread scheduler used only for stats polling; initialize() creates it and release()
     * shuts it down.
     */
    public ScheduledExecutorService mExecutor;
    public VideoCapturer mVideoCapture;
    /**
     * True between a startCapture and a successful stopCapture, so repeated enable or disable
     * requests do not restart or re-stop the capturer.
     */
    public boolean mVideoCaptureStarted = false;
    /**
     * Written by setupCameraFlip when a camera is opened or switched, and read per frame by
     * LocalVideoProcessor to decide whether to mirror.
     */
    public boolean mCameraFlip = false;
    public final String mAudioTrackId;
    public final String mStreamId;
    public final String mTag;
    public final String mVideoTrackId;
    /**
     * Wrappers around the caller's sinks: the local one is attached to the outgoing video track as
     * a preview, and the remote one to the first remote video track.
     */
    public VideoSinkProxy mLocalVideoSink;
    public VideoSinkProxy mRemoteVideoSink;
    /**
     * The four enable flags hold the caller's last choice; start() reapplies them and stop()
     * disables the media without changing them.
     */
    public boolean mRemoteVideoEnabled = true;
    public boolean mRemoteAudioEnable = true;
    public boolean mLocalVideoEnabled = true;
    public boolean mLocalAudioEnabled = true;
    /**
     * Atomic so that release() can read and reset the state in one step with getAndSet.
     */
    public final AtomicInteger mState = new AtomicInteger(STATE_IDLE);
    /**
     * Records how far negotiation got: BEGIN, then OFFER_CREATED, then ICE_COMPLETED, then
     * WEBRTC_CONNECTED. start() only makes an offer in BEGIN, and failure callbacks report this
     * value.
     */
    public LEBWebRTCEngineListeners.ConnectionState mConnectState = LEBWebRTCEngineListeners.ConnectionState.STATE_BEGIN;
    /**
     * A single proxy per engine, so the WebRTC logger can be pointed at the caller's Loggable in
     * initialize() and detached in release().
     */
    public final LoggableProxy mLoggableProxy = new LoggableProxy();

    /**
     * All ids come from mInstanceId; for instance 3 the tag is "LEBWebRTCEngineImpl-3", the stream
     * "leb3", the video track "lebv3" and the audio track "leba3".
     */
    public LEBWebRTCEngineImpl(Context context, EglBase eglBase) {
        mTag = "LEBWebRTCEngineImpl-" + mInstanceId;
        mStreamId = "leb" + mInstanceId;
        mVideoTrackId = "lebv" + mInstanceId;
        mAudioTrackId = "leba" + mInstanceId;
        mPCObserver = new PCObserver();
        mSDPObserver = new SDPObserver();
        mRtpObserver = new RtpReceiverObserver();
        mStatsObserver = new StatsObserverImpl();
        // Without a caller-supplied EGL context a new one is created. Only such a context is
        // released in release(); a caller's context stays the caller's to release.
        mOwnEglBase = (eglBase == null);
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        mRootEglBase = eglBase;
        mAppContext = context;
    }

    /**
     * The counter is bumped after construction inside the lock, so each engine keeps the value
     * read before the increment and two threads cannot get the same id.
     */
    public static LEBWebRTCEngine create(Context context, EglBase eglBase) {
        synchronized (LEBWebRTCEngine.class) {
            LEBWebRTCEngineImpl engine = new LEBWebRTCEngineImpl(context, eglBase);
            ++INSTANCE_ID;
            return engine;
        }
    }

    /**
     * Builds the Java audio device module with callbacks that log each recording or playout event
     * and forward it. Microphone (AudioRecord) errors and start/stop go to the publish listener;
     * speaker (AudioTrack) errors and start/stop go to the playback listener.
     */
    private AudioDeviceModule createAudioDevice() {
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Logging.e(mTag, "onWebRtcAudioRecordInitError: " + errorMessage);
                getPublishListener().onAudioRecordInitError(errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode audioRecordStartErrorCode, String errorMessage) {
                Logging.e(mTag, "onWebRtcAudioRecordStartError: "
                        + audioRecordStartErrorCode + ", " + errorMessage);
                getPublishListener().onAudioRecordStartError(errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Logging.e(mTag, "onWebRtcAudioRecordError: " + errorMessage);
                getPublishListener().onAudioRecordError(errorMessage);
            }
        };
        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Logging.e(mTag, "onWebRtcAudioTrackInitError: " + errorMessage);
                getPlaybackListener().onAudioTrackInitError(errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode audioTrackStartErrorCode, String errorMessage) {
                Logging.e(mTag, "onWebRtcAudioTrackStartError: "
                        + audioTrackStartErrorCode + ", " + errorMessage);
                getPlaybackListener().onAudioTrackStartError(errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Logging.e(mTag, "onWebRtcAudioTrackError: " + errorMessage);
                getPlaybackListener().onAudioTrackError(errorMessage);
            }
        };
        JavaAudioDeviceModule.AudioRecordStateCallback audioRecordStateCallback = new JavaAudioDeviceModule.AudioRecordStateCallback() {
            @Override
            public void onWebRtcAudioRecordStart() {
                Logging.d(mTag, "onWebRtcAudioRecordStart");
                getPublishListener().onAudioRecordStart();
            }

            @Override
            public void onWebRtcAudioRecordStop() {
                Logging.d(mTag, "onWebRtcAudioRecordStop");
                getPublishListener().onAudioRecordStop();
            }
        };
        JavaAudioDeviceModule.AudioTrackStateCallback audioTrackStateCallback = new JavaAudioDeviceModule.AudioTrackStateCallback() {
            @Override
            public void onWebRtcAudioTrackStart() {
                Logging.d(mTag, "onWebRtcAudioTrackStart");
                getPlaybackListener().onAudioTrackStart();
            }

            @Override
            public void onWebRtcAudioTrackStop() {
                Logging.d(mTag, "onWebRtcAudioTrackStop");
                getPlaybackListener().onAudioTrackStop();
            }
        };

        return JavaAudioDeviceModule.builder(mAppContext)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .setAudioRecordStateCallback(audioRecordStateCallback)
                .setAudioTrackStateCallback(audioTrackStateCallback).createAudioDeviceModule();
    }

    /**
     * Reads mAudioConstraints, so it must run after createMediaConstraints; initialize() keeps
     * that order by creating constraints before the peer connection.
     */
    private void createAudioTrack() {
        mLocalAudioSource = mPeerConnectionFactory.createAudioSource(mAudioConstraints);
        mLocalAudioTrack = mPeerConnectionFactory.createAudioTrack(mAudioTrackId, mLocalAudioSource);
        mLocalAudioTrack.setEnabled(true);
    }

    /**
     * Uses the Camera2 API when the device supports it and Camera1 otherwise; a null result makes
     * createPeerConnection, and with it initialize(), fail.
     */
    private VideoCapturer createCameraCapture() {
        CameraEnumerator cameraEnumerator;

        if (useCamera2()) {
            cameraEnumerator = new Camera2Enumerator(mAppContext);
        } else {
            cameraEnumerator = new Camera1Enumerator(true);
        }

        VideoCapturer videoCapture = createCameraCapture(cameraEnumerator);
        if (videoCapture == null) {
            Logging.e(mTag, "failed to create video capture");
            return null;
        }
        return videoCapture;
    }

    /**
     * Tries each camera whose facing matches the requested direction, in enumeration order, and
     * keeps the first one that yields a capturer. It then sets mirroring for that facing; if no
     * match gives a capturer it returns null.
     */
    private VideoCapturer createCameraCapture(CameraEnumerator cameraEnumerator) {
        String[] deviceNames = cameraEnumerator.getDeviceNames();
        boolean findFront = (mPublishParams.mCameraDirection == LEBWebRTCPublishParameters.CAMERA_DIRECTION.CAMERA_FRONT);
        String facing = findFront ? "front" : "rear";
        for (String name : deviceNames) {
            if (cameraEnumerator.isFrontFacing(name) == findFront) {
                Logging.d(mTag, "creating " + facing + " facing camera capture >>>");
                CameraVideoCapturer videoCapture = cameraEnumerator.createCapturer(name, null);
                if (videoCapture != null) {
                    Logging.d(mTag, "creating " + facing + " facing camera capture success <<<");
                    setupCameraFlip(findFront);
                    return videoCapture;
                }
            }
        }
        Logging.e(mTag, "creating " + facing + " facing camera capture failed <<<");
        return null;
    }

    /**
     * Audio processing flags become string constraints. For example, with only the AEC and ANC
     * bits set, echo cancellation is "true", auto gain "false", and both high-pass filter and
     * noise suppression "true", since one ANC bit drives those two keys. It always returns true.
     */
    private boolean createMediaConstraints() {
        Logging.d(mTag, "createMediaConstraints");

        mAudioConstraints = new MediaConstraints();
        mSdpMediaConstraints = new MediaConstraints();

        if (mRtcEngineConfig.isEnablePublish()) {
            boolean enableEchoCancellation = ((mPublishParams.mAudioProcessing & LEBWebRTCPublishParameters.AUDIO_PROCESSING_AEC) != 0);
            mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, String.valueOf(enableEchoCancellation)));
            boolean enableAutoGainControl = ((mPublishParams.mAudioProcessing & LEBWebRTCPublishParameters.AUDIO_PROCESSING_AGC) != 0);
            mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, String.valueOf(enableAutoGainControl)));
            boolean enableNoiseSuppression = ((mPublishParams.mAudioProcessing & LEBWebRTCPublishParameters.AUDIO_PROCESSING_ANC) != 0);
            mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, String.valueOf(enableNoiseSuppression)));
            mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, String.valueOf(enableNoiseSuppression)));
        }

        // The offer asks to receive audio and video only when playback is enabled; a publish-only
        // engine offers only its own tracks.
        if (mRtcEngineConfig.isEnablePlayback()) {
            mSdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            mSdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }

        return true;
    }

    /**
     * Builds the peer connection with no ICE servers, Unified Plan, TCP candidates disabled and a
     * 20-packet audio jitter buffer with fast accelerate. It turns DTLS-SRTP off when the config
     * disables encryption. For publishing it then creates the capturer and tracks, adds them under
     * one stream id, and starts capture.
     */
    private boolean createPeerConnection() {
        if (this.mPeerConnectionFactory == null) {
            Logging.e(mTag, "PeerConnection factory is not created");
            return false;
        }
        Logging.d(mTag, "createPeerConnection");

        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.audioJitterBufferMaxPackets = 20;
        rtcConfig.audioJitterBufferFastAccelerate = true;
        if (!mRtcEngineConfig.getEncryption()) {
            rtcConfig.enableDtlsSrtp = false;
        }

        if (mRtcEngineConfig.isEnablePublish()) {
            // CPU overuse detection stays on for every degradation mode except DISABLED.
            rtcConfig.enableCpuOveruseDetection = (mPublishParams.mDegradation != LEBWebRTCPublishParameters.Degradation.DISABLED);
        }

        this.mPeerConnection = this.mPeerConnectionFactory.createPeerConnection(rtcConfig, this.mPCObserver);
        // The state is set before the local tracks are added because setEnableVideoCapture(true)
        // below returns early unless the engine is INITIALIZED.
        mState.set(STATE_INITIALIZED);

        if (mRtcEngineConfig.isEnablePublish()) {
            // Both local tracks join the same stream label, so the far side sees them as one
            // stream.
            List<String> streamLabels = new ArrayList<>();
            streamLabels.add(mStreamId);

            VideoCapturer videoCapture = createVideoCapture();
            if (videoCapture == null) {
                return false;
            }
            mVideoCapture = videoCapture;
            createVideoTrack(mVideoCapture);
            mPeerConnection.addTrack(mLocalVideoTrack, streamLabels);

            createAudioTrack();
            mPeerConnection.addTrack(mLocalAudioTrack, streamLabels);

            // Runs after addTrack so the video sender exists; setVideoMaxBitrate later reads it
            // once the offer is created.
            findVideoSender();

            // Capture starts during initialize(), before start(), and records true as the caller's
            // video choice.
            setEnableVideoCapture(true);
        }

        return true;
    }

    /**
     * Playback setup runs before publish setup. For a playback-only engine it installs a fake
     * encoder factory; for publishing the publish setup installs the real one, so the two never
     * both set an encoder. Either step returning false aborts initialize().
     */
    private boolean createPeerConnectionFactory() {
        Logging.d(mTag, "createPeerConnectionFactory");
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();

        AudioDeviceModule audioDeviceModule = createAudioDevice();
        builder.setAudioDeviceModule(audioDeviceModule);

        if (!setupPeerConnectionFactoryPlayback(builder)) {
            return false;
        }

        if (!setupPeerConnectionFactoryPublish(builder)) {
            audioDeviceModule.release();
            return false;
        }

        mPeerConnectionFactory = builder.createPeerConnectionFactory();

        // The module handle is released here after the factory has been built from it.
        audioDeviceModule.release();

        return true;
    }

    /**
     * Needs the MediaProjection permission result from the publish parameters and API level 21 or
     * higher; otherwise it returns null and initialize() fails. When the projection stops, the
     * publish listener gets onVideoCaptureStop.
     */
    private VideoCapturer createScreenCapture() {
        if (mPublishParams.mMediaProjectionPermissionResultData == null) {
            Logging.e(mTag, "createScreenCapture, MediaProjectionPermissionResultData is null");
            return null;
        }
        VideoCapturer videoCapture = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjection.Callback callback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Logging.d(mTag, "screen capture stop");
                    getPublishListener().onVideoCaptureStop();
                }
            };
            videoCapture = new ScreenCapturerAndroid(mPublishParams.mMediaProjectionPermissionResultData, callback);
        } else {
            Logging.e(mTag, "unsupported below api level 21");
        }
        return videoCapture;
    }

    /**
     * Serves both custom-texture and custom-surface modes: textures arrive through
     * sendCustomTexture, and a surface comes from getInputSurface over the same capture
     * SurfaceTexture.
     */
    private VideoCapturer createTextureIdCapture() {
        return new CustomVideoCapture();
    }

    /**
     * Screen and the two custom modes are matched explicitly; any other capture mode uses a
     * camera.
     */
    private VideoCapturer createVideoCapture() {
        if (mPublishParams.mVideoCaptureMode == LEBWebRTCPublishParameters.VideoCaptureMode.CAPTURE_SCREEN) {
            return createScreenCapture();
        } else if (mPublishParams.mVideoCaptureMode == LEBWebRTCPublishParameters.VideoCaptureMode.CAPTURE_CUSTOM_TEXTURE
                || mPublishParams.mVideoCaptureMode == LEBWebRTCPublishParameters.VideoCaptureMode.CAPTURE_CUSTOM_SURFACE) {
            return createTextureIdCapture();
        } else {
            return createCameraCapture();
        }
    }

    /**
     * The capture thread's SurfaceTextureHelper shares the engine's EGL context. The frame
     * processor is installed before the capturer is initialized, so every captured frame goes
     * through LocalVideoProcessor before the encoder and the local preview sink.
     */
    private void createVideoTrack(VideoCapturer videoCapture) {
        mLocalSurfaceTexture = SurfaceTextureHelper.create("CaptureThread", mRootEglBase.getEglBaseContext());

        // MAINTAIN_RESOLUTION is requested by flagging the source as screencast.
        boolean isScreencast = videoCapture.isScreencast();
        if (mPublishParams.mDegradation == LEBWebRTCPublishParameters.Degradation.MAINTAIN_RESOLUTION) {
            isScreencast = true;
        }

        mLocalVideoSource = mPeerConnectionFactory.createVideoSource(isScreencast);
        mLocalVideoSource.setVideoProcessor(new LocalVideoProcessor());
        videoCapture.initialize(mLocalSurfaceTexture, mAppContext, mLocalVideoSource.getCapturerObserver());
        mLocalVideoTrack = mPeerConnectionFactory.createVideoTrack(mVideoTrackId, mLocalVideoSource);
        mLocalVideoTrack.setEnabled(true);
        mLocalVideoTrack.addSink(mLocalVideoSink);
    }

    /**
     * Skips senders without a track; if several carry video, the last one in the list is kept.
     */
    private void findVideoSender() {
        for (RtpSender sender : mPeerConnection.getSenders()) {
            if (sender.track() != null) {
                String trackType = sender.track().kind();
                if (trackType.equals("video")) {
                    mLocalVideoSender = sender;
                }
            }
        }
    }

    /**
     * Returns null, so initStaticConfig passes no field-trial string to WebRTC.
     */
    private String getFieldTrials() {
        String fieldTrials = null;

        mRtcEngineConfig.isEnablePlayback();
        mRtcEngineConfig.isEnablePublish();
        return fieldTrials;
    }

    /**
     * These return the listener proxies built in initialize(); they are null until then.
     */
    private LEBWebRTCEngineListeners.PlaybackListener getPlaybackListener() {
        return mPlaybackListener;
    }

    private LEBWebRTCEngineListeners.PublishListener getPublishListener() {
        return mPublishListener;
    }

    private LEBWebRTCEngineListeners.ConnectionStateListener getStateListener() {
        return this.mConnectionStateListener;
    }

    /**
     * The configured severity is used as an index into Logging.Severity.values(), so it must be a
     * valid ordinal. With a Loggable, WebRTC logs go through the proxy, and the logger has to be
     * part of the init options. Without one, logging goes to debug output after initialization. It
     * always returns true.
     */
    private boolean initStaticConfig() {
        PeerConnectionFactory.InitializationOptions.Builder initAppBuilder = PeerConnectionFactory.InitializationOptions.builder(mAppContext);
        initAppBuilder.setFieldTrials(getFieldTrials());

        LEBWebRTCEngineConfig.Loggable loggable = mRtcEngineConfig.getLoggable();
        Logging.Severity severity = Logging.Severity.values()[mRtcEngineConfig.getLoggingSeverity()];
        if (loggable != null) {
            mLoggableProxy.setImpl(loggable);
            initAppBuilder.setInjectableLogger(mLoggableProxy, severity);
        }

        PeerConnectionFactory.InitializationOptions initOptions = initAppBuilder.createInitializationOptions();
        PeerConnectionFactory.initialize(initOptions);

        if (loggable == null) {
            Logging.enableLogToDebugOutput(severity);
        }

        // Switches on B-frame support in the H.264 utilities for the whole process, not just this
        // engine.
        H264Utils.enableBFrame(true);

        return true;
    }

    /**
     * The update flag tells a caller's request, which is remembered, from a stop() or start()
     * call, which only touches the track. Before initialize() or after release() the request is
     * dropped and not recorded.
     */
    private void setEnableAudioCaptureInternal(boolean enable, boolean update) {
        if (mState.get() != STATE_INITIALIZED) {
            Logging.e(mTag, "setEnableAudioCapture, invalid state");
            return;
        }
        if (update) {
            mLocalAudioEnabled = enable;
        }
        if (mLocalAudioTrack != null) {
            mLocalAudioTrack.setEnabled(enable);
        }
    }

    /**
     * Unlike the capture variants, there is no state check. A choice made before the remote track
     * exists is stored and applied by onAddTrack when the track arrives.
     */
    private void setEnableAudioPlaybackInternal(boolean enable, boolean update) {
        if (update) {
            mRemoteAudioEnable = enable;
        }
        if (mRemoteAudioTrack != null) {
            mRemoteAudioTrack.setEnabled(enable);
        }
    }

    /**
     * Enabling starts the capturer at the published width, height and fps only if it is not
     * already running; disabling stops it. If stopCapture is interrupted the started flag stays
     * true, so a later disable tries again. The track's enabled state follows the request either
     * way.
     */
    private void setEnableVideoCaptureInternal(boolean enable, boolean update) {
        if (mState.get() != STATE_INITIALIZED) {
            Logging.e(mTag, "setEnableVideoCapture, invalid state");
            return;
        }
        if (update) {
            mLocalVideoEnabled = enable;
        }
        if (mVideoCapture != null && mLocalVideoTrack != null) {
            if (enable) {
                if (!mVideoCaptureStarted) {
                    mVideoCapture.startCapture(mPublishParams.mVideoWidth, mPublishParams.mVideoHeight, mPublishParams.mVideoFps);
                    Logging.d(mTag, "setEnableVideoCapture, enabled");
                    mVideoCaptureStarted = true;
                } else {
                    Logging.d(mTag, "setEnableVideoCapture, enabled already");
                }
            } else {
                if (mVideoCaptureStarted) {
                    try {
                        mVideoCapture.stopCapture();
                        Logging.d(mTag, "setEnableVideoCapture, disabled");
                        mVideoCaptureStarted = false;
                    } catch (InterruptedException ex) {
                        Logging.e(mTag, "setEnableVideoCapture, stopCapture", ex);
                    }
                } else {
                    Logging.d(mTag, "setEnableVideoCapture, disabled already");
                }
            }
            mLocalVideoTrack.setEnabled(enable);
        } else if (enable) {
            Logging.e(mTag, "setEnableVideoCapture, cannot enable since local video is null");
        }
    }

    private void setEnableVideoPlaybackInternal(boolean enable, boolean update) {
        if (update) {
            mRemoteVideoEnabled = enable;
        }
        if (mRemoteVideoTrack != null) {
            mRemoteVideoTrack.setEnabled(enable);
        }
    }

    /**
     * Caps every encoding of the video sender: mVideoMaxBitrate is in kbps, so 1500 becomes
     * 1,500,000 bps, and zero or less removes the cap (null). An fps of zero or less falls back to
     * 15 frames per second. It returns without change if the sender or its encodings are not there
     * yet.
     */
    private void setVideoMaxBitrate() {
        if (mLocalVideoSender == null) {
            Logging.w(mTag, "setVideoMaxBitrate, sender is not ready");
            return;
        }
        RtpParameters parameters = mLocalVideoSender.getParameters();
        if (parameters.encodings.size() == 0) {
            Logging.w(mTag, "setVideoMaxBitrate, RtpParameters are not ready");
            return;
        }
        int bitrate = mPublishParams.mVideoMaxBitrate;
        Logging.d(mTag, "setVideoMaxBitrate, bitrate " + bitrate + " kbps");
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            encoding.maxBitrateBps = (bitrate > 0 ? bitrate * 1000 : null);
            encoding.maxFramerate = (mPublishParams.mVideoFps > 0 ? mPublishParams.mVideoFps : 15);
        }
        if (!mLocalVideoSender.setParameters(parameters)) {
            Logging.e(mTag, "setVideoMaxBitrate, setParameters failed");
        }
    }

    /**
     * For example, a mask with only the front bit gives mirroring on the front camera and none
     * after a switch to the rear.
     */
    private void setupCameraFlip(boolean isFront) {
        // bit 0 mirrors the front camera, bit 1 the rear camera
        if ((mPublishParams.mCameraMirrorFlag & LEBWebRTCPublishParameters.CAMERA_MIRROR_MASK_FRONT) != 0
                && isFront) {
            mCameraFlip = true;
        } else if ((mPublishParams.mCameraMirrorFlag & LEBWebRTCPublishParameters.CAMERA_MIRROR_MASK_REAR) != 0
                && !isFront) {
            mCameraFlip = true;
        } else {
            mCameraFlip = false;
        }
    }

    /**
     * Hardware decoding uses the shared EGL context for texture output; otherwise a software
     * decoder factory is used. When publishing is off, the encoder factory is a fake one built
     * from the decoder factory. It always returns true when it gets past the first check.
     */
    private boolean setupPeerConnectionFactoryPlayback(PeerConnectionFactory.Builder builder) {
        if (!mRtcEngineConfig.isEnablePlayback()) {
            return true;
        }
        VideoDecoderFactoryBase videoDecoderFactory;
        if (mPlaybackParams.mEnableHwDecoder) {
            videoDecoderFactory =
                    new DefaultVideoDecoderFactory(mRootEglBase.getEglBaseContext());
        } else {
            videoDecoderFactory = new SoftwareVideoDecoderFactory();
        }
        builder.setVideoDecoderFactory(videoDecoderFactory);

        if (!mRtcEngineConfig.isEnablePublish()) {
            builder.setVideoEncoderFactory(new FakeVideoEncoderFactory(videoDecoderFactory));
        }
        return true;
    }

    /**
     * Publishing requires the H.264 bit in mVideoCodec; without it initialize() fails. Both the
     * hardware and software encoder factories get their own EncoderObserverImpl, which reports
     * encoder creation and init results to the publish listener.
     */
    private boolean setupPeerConnectionFactoryPublish(PeerConnectionFactory.Builder builder) {
        if (!mRtcEngineConfig.isEnablePublish()) {
            return true;
        }
        VideoEncoderFactory videoEncoderFactory;
        if ((mPublishParams.mVideoCodec & LEBWebRTCEngineConfig.VIDEO_CODEC_H264) == 0) {
            Logging.e(mTag, "invalid video codec " + mPublishParams.mVideoCodec);
            return false;
        }

        if (mPublishParams.mEnableHwEncoder) {
            DefaultVideoEncoderFactory defaultVideoEncoder =
                    new DefaultVideoEncoderFactory(mRootEglBase.getEglBaseContext(), false, mPublishParams.mKeyFrameIntervalSec);
            videoEncoderFactory = defaultVideoEncoder;
            defaultVideoEncoder.setEncoderObserver(new EncoderObserverImpl());
        } else {
            SoftwareVideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
            videoEncoderFactory = softwareVideoEncoderFactory;
            softwareVideoEncoderFactory.setEncoderObserver(new EncoderObserverImpl());
        }
        builder.setVideoEncoderFactory(videoEncoderFactory);
        return true;
    }

    /**
     * First poll after one second, then every configured number of seconds, using the legacy stats
     * API whose results land in StatsObserverImpl.onComplete. It runs on the executor thread,
     * which release() stops before disposing the peer connection.
     */
    private void setupStats() {
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                mPeerConnection.getStats(mStatsObserver, null);
            }
        }, 1, mRtcEngineConfig.getStatsCollectInterval(), TimeUnit.SECONDS);
    }

    private boolean useCamera2() {
        boolean useCamera2 = Camera2Enumerator.isSupported(mAppContext);
        Logging.d(mTag, "useCamera2 " + useCamera2);
        return useCamera2;
    }

    @Override
    public Surface getInputSurface() {
        // Creates a new Surface over the capture SurfaceTexture on each call, for custom-surface
        // input; it needs initialize() to have created that texture.
        return new Surface(mLocalSurfaceTexture.getSurfaceTexture());
    }

    @Override
    public EglBase.Context getSharedContext() {
        return mRootEglBase.getEglBaseContext();
    }

    @Override
    public boolean initialize(LEBWebRTCEngineConfig rtcConfig, LEBWebRTCEngineListeners listeners) {
        // Passing no handler makes listener callbacks bind to the calling thread's Looper.
        return initialize(rtcConfig, listeners, null);
    }

    /**
     * Runs once per IDLE cycle: it fails on an invalid config, a non-IDLE state or a leftover
     * factory, and otherwise builds everything in order. Static WebRTC init comes first, then the
     * factory, then constraints, the peer connection, and last the stats polling that uses it. Any
     * step returning false makes it return false.
     */
    @Override
    public synchronized boolean initialize(LEBWebRTCEngineConfig rtcConfig,
                                           LEBWebRTCEngineListeners listeners, Handler handler) {
        if (!rtcConfig.isValid()) {
            Log.e(mTag, "initialize, invalid RtcEngineConfig");
            return false;
        }
        int state = mState.get();
        if (state != STATE_IDLE) {
            Log.e(mTag, "initialize, invalid state " + state);
            return false;
        }
        if (this.mPeerConnectionFactory != null) {
            Log.e(mTag, "PeerConnectionFactory isn't null");
            return false;
        }

        mRtcEngineConfig = rtcConfig;

        // A null handler falls back to the current thread's Looper, so in that case this must be
        // called on a thread that has one.
        if (handler == null) {
            handler = new Handler(Looper.myLooper());
        }

        this.mConnectionStateListener = ListenerProxyFactory.create(LEBWebRTCEngineListeners.ConnectionStateListener.class,
                listeners.mConnectionStateListener, handler, mTag);
        this.mPlaybackListener = ListenerProxyFactory.create(LEBWebRTCEngineListeners.PlaybackListener.class,
                listeners.mPlaybackListener, handler, mTag);
        this.mPublishListener = ListenerProxyFactory.create(LEBWebRTCEngineListeners.PublishListener.class,
                listeners.mPublishListener, handler, mTag);
        // The stats listener proxy is the only one built with a null tag.
        this.mPublishStatsListener = ListenerProxyFactory.create(LEBWebRTCEngineListeners.PublishStatsListener.class,
                listeners.mPublishStatsListener, handler, null);

        mPlaybackParams = rtcConfig.getPlaybackParams();
        if (mPlaybackParams != null) {
            if (!mPlaybackParams.isValid()) {
                Log.e(mTag, "invalid PlaybackParameters");
                return false;
            }
            mRemoteVideoSink = new VideoSinkProxy(mPlaybackParams.mVideoSink, getPlaybackListener());
        } else {
            mRemoteAudioEnable = false;
            mRemoteVideoEnabled = false;
        }

        mPublishParams = rtcConfig.getPublishParams();
        if (mPublishParams != null) {
            if (!mPublishParams.isValid()) {
                Log.e(mTag, "invalid PublishParameters");
                return false;
            }
            mLocalVideoSink = new VideoSinkProxy(mPublishParams.mVideoSink, getPublishListener());
        }

        // release() drops the engine's own EGL context, so an initialize() after it makes a new
        // one.
        if (mRootEglBase == null) {
            mRootEglBase = EglBase.create();
        }

        this.mExecutor = Executors.newScheduledThreadPool(1);

        if (!initStaticConfig()) {
            return false;
        }

        if (!createPeerConnectionFactory()) {
            return false;
        }

        if (!createMediaConstraints()) {
            return false;
        }

        if (!createPeerConnection()) {
            return false;
        }

        setupStats();

        return true;
    }

    @Override
    public synchronized void release() {
        // The stats executor is stopped first, waiting up to 200 ms, so no poll calls getStats
        // while the peer connection is being disposed.
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            try {
                mExecutor.awaitTermination(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                // ignored
            }
            mExecutor = null;
        }

        // The state is reset even when release() returns early. On an engine that was never
        // initialized, only the executor is shut down.
        int state = mState.getAndSet(STATE_IDLE);
        if (state != STATE_INITIALIZED) {
            Log.e(mTag, "release, invalid state " + state);
            return;
        }

        Logging.d(mTag, "release, closing peer connection");
        // Disposal runs in a fixed order. The peer connection goes first, then the sources and
        // capturer, then the surface texture and sinks, then the factory, and the engine's own EGL
        // context last, since the earlier objects use it.
        if (mPeerConnection != null) {
            mPeerConnection.dispose();
            mPeerConnection = null;
            // Disposing it disposed the remote tracks too, and an initialize() after this
            // negotiates anew.
            mRemoteAudioTrack = null;
            mRemoteVideoTrack = null;
            mConnectState = LEBWebRTCEngineListeners.ConnectionState.STATE_BEGIN;
        }
        Logging.d(mTag, "release, closing audio source");
        if (mLocalAudioSource != null) {
            mLocalAudioSource.dispose();
            mLocalAudioSource = null;
        }
        Logging.d(mTag, "release, stop video capture");
        // An interrupted stopCapture is rethrown unchecked, which ends release() at this point.
        if (mVideoCapture != null) {
            try {
                mVideoCapture.stopCapture();
            } catch (InterruptedException ex) {
                Logging.e(mTag, "stop capture failed", ex);
                throw new RuntimeException(ex);
            }
            mVideoCapture.dispose();
            mVideoCapture = null;
            mVideoCaptureStarted = false;
        }
        Logging.d(mTag, "release, closing video source");
        if (mLocalVideoSource != null) {
            mLocalVideoSource.dispose();
            mLocalVideoSource = null;
        }
        if (mLocalSurfaceTexture != null) {
            mLocalSurfaceTexture.dispose();
            mLocalSurfaceTexture = null;
        }
        if (mLocalVideoSink != null) {
            mLocalVideoSink.release();
            mLocalVideoSink = null;
        }
        if (mRemoteVideoSink != null) {
            mRemoteVideoSink.release();
            mRemoteVideoSink = null;
        }
        Logging.d(mTag, "release, closing peer connection factory");
        if (mPeerConnectionFactory != null) {
            mPeerConnectionFactory.dispose();
            mPeerConnectionFactory = null;
        }
        if (mRootEglBase != null && mOwnEglBase) {
            mRootEglBase.release();
            mRootEglBase = null;
        }
        // Detaches the caller's logger; WebRTC log messages after this are dropped by the proxy.
        mLoggableProxy.setImpl(null);

        Log.d(mTag, "release done");
    }

    @Override
    public boolean sendCustomTexture(int textureId, long timestampNs, boolean flip, Matrix matrix, int width, int height) {
        // Only a CustomVideoCapture capturer, created for the custom-texture or custom-surface
        // modes, accepts textures; camera and screen modes return false.
        if (mVideoCapture instanceof CustomVideoCapture) {
            CustomVideoCapture customVideoCapture = (CustomVideoCapture) mVideoCapture;
            return customVideoCapture.sendCustomTexture(textureId, timestampNs, flip, matrix, width, height);
        } else {
            Logging.e(mTag, "capture mode " + mPublishParams.mVideoCaptureMode + " doesn't support sendCustomTexture");
            return false;
        }
    }

    @Override
    public void setEnableAudioCapture(boolean enable) {
        setEnableAudioCaptureInternal(enable, true);
    }

    @Override
    public void setEnableAudioPlayback(boolean enable) {
        setEnableAudioPlaybackInternal(enable, true);
    }

    @Override
    public void setEnableVideoCapture(boolean enable) {
        setEnableVideoCaptureInternal(enable, true);
    }

    @Override
    public void setEnableVideoPlayback(boolean enable) {
        setEnableVideoPlaybackInternal(enable, true);
    }

    @Override
    public void setRemoteSDP(String remoteSdp) {
        // The remote description is always treated as an ANSWER because this engine always makes
        // the offer in start().
        if (mState.get() != STATE_INITIALIZED) {
            Logging.e(mTag, "setRemoteSDP, invalid state");
            return;
        }
        SessionDescription sessionDescription =
                new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp);
        this.mPeerConnection.setRemoteDescription(this.mSDPObserver, sessionDescription);
    }

    @Override
    public boolean start() {
        if (mState.get() != STATE_INITIALIZED) {
            Logging.e(mTag, "start, invalid state");
            return false;
        }
        // The offer is made only once per negotiation; after an offer exists, start() just
        // reapplies the enable flags, and release() resets the state to BEGIN.
        if (mConnectState == LEBWebRTCEngineListeners.ConnectionState.STATE_BEGIN) {
            this.mPeerConnection.createOffer(this.mSDPObserver, this.mSdpMediaConstraints);
        }

        // Reapplying the stored flags undoes stop(). For example, audio playback the caller
        // disabled stays off, while video disabled only by stop() comes back on.
        if (mRtcEngineConfig.isEnablePlayback()) {
            setEnableAudioPlaybackInternal(mRemoteAudioEnable, true);
            setEnableVideoPlaybackInternal(mRemoteVideoEnabled, true);
        }
        if (mRtcEngineConfig.isEnablePublish()) {
            setEnableAudioCaptureInternal(mLocalAudioEnabled, true);
            setEnableVideoCaptureInternal(mLocalVideoEnabled, true);
        }
        return true;
    }

    @Override
    public void stop() {
        // Passing update as false disables the media without overwriting the caller's flags, so
        // the next start() restores them.
        if (mRtcEngineConfig.isEnablePlayback()) {
            setEnableAudioPlaybackInternal(false, false);
            setEnableVideoPlaybackInternal(false, false);
        }
        if (mRtcEngineConfig.isEnablePublish()) {
            setEnableAudioCaptureInternal(false, false);
            setEnableVideoCaptureInternal(false, false);
        }
    }

    @Override
    public void switchCamera() {
        // Needs a started capture and a camera capturer. When the switch completes, mirroring is
        // recomputed for the new facing.
        if (!mVideoCaptureStarted) {
            Logging.e(mTag, "switchCamera, video capture isn't started");
            return;
        }
        if (mVideoCapture instanceof CameraVideoCapturer) {
            CameraVideoCapturer capturer = (CameraVideoCapturer) mVideoCapture;
            capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFront) {
                    Logging.d(mTag, "switchCamera done, current camera " + ((isFront) ? "front" : "rear"));
                    setupCameraFlip(isFront);
                }

                @Override
                public void onCameraSwitchError(String error) {
                    Logging.e(mTag, "switchCamera error, " + error);
                }
            });
        } else {
            Logging.e(mTag, "current capture is not camera");
        }
    }

    /**
     * One instance is made for each encoder factory, so onVideoEncoderStart fires at most once per
     * factory even if the encoder is re-initialized. A hardware request that ends with a software
     * encoder reports a fallback.
     */
    public class EncoderObserverImpl implements VideoEncoder.EncoderObserver {
        public boolean notifyStart = true;

        private EncoderObserverImpl() {
        }

        public void onCreateFailed() {
            Logging.e(mTag, "EncoderObserverImpl, onCreateFailed");
            getPublishListener().onVideoEncoderFailed();
        }

        public void onCreateSuccess(boolean hardwareEncoder) {
            Logging.d(mTag, "EncoderObserverImpl, onCreateSuccess, " + (hardwareEncoder ? "hardware encoder" : "software encoder"));
            if (mPublishParams.mEnableHwEncoder && !hardwareEncoder) {
                getPublishListener().onVideoEncoderFallback();
            }
        }

        public void onInitResult(boolean hardwareEncoder, VideoCodecStatus status) {
            Logging.d(mTag, "EncoderObserverImpl, onInitResult " + status + ", " + (hardwareEncoder ? "hardware encoder" : "software encoder"));
            // OK reports the first start, FALLBACK_SOFTWARE reports a fallback, and any other
            // status counts as encoder failure.
            if (status == VideoCodecStatus.OK) {
                if (notifyStart) {
                    notifyStart = false;
                    getPublishListener().onVideoEncoderStart();
                }
            } else if (status == VideoCodecStatus.FALLBACK_SOFTWARE) {
                getPublishListener().onVideoEncoderFallback();
            } else {
                getPublishListener().onVideoEncoderFailed();
            }
        }
    }

    /**
     * Installed on the local video source, it centre-crops each captured frame to the publish
     * aspect ratio and scales it to the publish size, applying camera mirroring. It then hands the
     * result to the sink the source set through setSink. It also tracks the capture resolution and
     * signals the first frame.
     */
    public class LocalVideoProcessor implements VideoProcessor {
        public boolean mFirstFrame = true;
        public int mCaptureHeight;
        public int mCaptureWidth;
        public VideoSink mSink;
        public int mVideoBufferHeight;
        public int mVideoBufferWidth;

        private LocalVideoProcessor() {
        }

        /**
         * Trims equal margins from two sides so the crop matches the target aspect. For 1280x720
         * capture to 640x480, the ratio 1.333 is below 1.778, so offsetX is 160 and the crop is
         * 960x720 scaled to 640x480. For 640x480 to 1280x720, offsetY is 60 and the crop is
         * 640x360.
         */
        private VideoFrame cropAndScale(VideoFrame videoFrame, FrameAdaptationParameters frameAdaptationParameters, boolean enableLog) {
            int offsetX = 0;
            int offsetY = 0;
            float cropWidth = this.mCaptureWidth;
            float cropHeight = this.mCaptureHeight;
            float targetWidth = this.mVideoBufferWidth;
            float targetHeight = this.mVideoBufferHeight;
            if ((targetWidth / targetHeight) > cropWidth / cropHeight) {
                offsetY = Math.round((cropHeight - (cropWidth / (targetWidth / targetHeight))) / 2.0f);
            } else {
                offsetX = Math.round((cropWidth - (cropHeight * (targetWidth / targetHeight))) / 2.0f);
            }
            cropWidth = this.mCaptureWidth - (offsetX * 2);
            cropHeight = this.mCaptureHeight - (offsetY * 2);
            VideoFrame.Buffer videoBufferCropped;
            VideoFrame.Buffer videoBufferOrigin = videoFrame.getBuffer();
            // Mirroring applies only to texture buffers. For frames rotated 90 or 270 degrees the
            // flip moves to after rotation, so the picture is still mirrored horizontally as
            // displayed. Other buffer types are only cropped and scaled.
            if (videoBufferOrigin instanceof TextureBufferImpl) {
                TextureBufferImpl textureBufferOrigin = (TextureBufferImpl) videoBufferOrigin;
                boolean isMirror = mCameraFlip;
                boolean isMirrorAfterRotation = false;
                if (isMirror && videoFrame.getRotation() % 180 != 0) {
                    isMirror = false;
                    isMirrorAfterRotation = true;
                }
                videoBufferCropped = textureBufferOrigin.flipCropAndScale(isMirror, isMirrorAfterRotation,
                        offsetX, offsetY, (int) cropWidth, (int) cropHeight, mVideoBufferWidth, mVideoBufferHeight);
            } else {
                videoBufferCropped = videoBufferOrigin.cropAndScale(offsetX, offsetY,
                        (int) cropWidth, (int) cropHeight, mVideoBufferWidth, mVideoBufferHeight);
            }

            if (enableLog) {
                Logging.d(mTag, String.format(Locale.ENGLISH, "crop and scale [x, y, w, h] = [%d, %d, %d, %d] to %dx%d",
                        offsetX, offsetY, (int) cropWidth, (int) cropHeight, mVideoBufferWidth, mVideoBufferHeight));
            }
            // The new frame keeps the input rotation but takes its timestamp from the adaptation
            // parameters.
            return new VideoFrame(videoBufferCropped, videoFrame.getRotation(), frameAdaptationParameters.timestampNs);
        }

        public void onCapturerStarted(boolean success) {
            if (success) {
                getPublishListener().onVideoCaptureStart();
            } else {
                getPublishListener().onVideoCaptureStartFailed();
            }
        }

        public void onCapturerStopped() {
            getPublishListener().onVideoCaptureStop();
        }

        @Override
        public void onFrameCaptured(VideoFrame videoFrame) {
            if (mSink != null) {
                mSink.onFrame(videoFrame);
            }
        }

        public void onFrameCaptured(VideoFrame videoFrame, FrameAdaptationParameters frameAdaptationParameters) {
            // The stored size starts at 0x0, so the first frame always counts as a change, logs,
            // and reports its resolution. Dropped frames still update it.
            boolean logResolution = (this.mCaptureWidth == videoFrame.getBuffer().getWidth() && this.mCaptureHeight == videoFrame.getBuffer().getHeight()) ? false : true;
            if (logResolution) {
                // Resolution changed
                Logging.d(mTag, "capture resolution changed from " + mCaptureWidth + "x" + mCaptureHeight + " to " + videoFrame.getBuffer().getWidth() + "x" + videoFrame.getBuffer().getHeight() + ", rotation " + videoFrame.getRotation());
                this.mCaptureWidth = videoFrame.getBuffer().getWidth();
                this.mCaptureHeight = videoFrame.getBuffer().getHeight();
                getPublishListener().onCaptureResolutionChanged(this.mCaptureWidth, this.mCaptureHeight);
            }
            if (frameAdaptationParameters.drop) {
                return;
            }
            if (this.mFirstFrame) {
                this.mFirstFrame = false;
                getPublishListener().onVideoCaptureFirstFrame();
            }
            // For frames rotated 90 or 270 degrees the buffer target swaps width and height, so
            // after rotation the picture is the publish size; a 640x480 publish gets a 480x640
            // buffer.
            if (videoFrame.getRotation() % 180 != 0) {
                this.mVideoBufferWidth = mPublishParams.mVideoHeight;
                this.mVideoBufferHeight = mPublishParams.mVideoWidth;
            } else {
                this.mVideoBufferWidth = mPublishParams.mVideoWidth;
                this.mVideoBufferHeight = mPublishParams.mVideoHeight;
            }

            VideoFrame croppedFrame = cropAndScale(videoFrame, frameAdaptationParameters, logResolution);
            onFrameCaptured(croppedFrame);
            // The cropped frame is released after the sink call because this processor created it.
            croppedFrame.release();
        }

        public void setSink(VideoSink videoSink) {
            this.mSink = videoSink;
        }
    }

    /**
     * Adapts WebRTC's Loggable to the engine config's interface, passing tag, severity ordinal and
     * message in that order; with no implementation set, messages are dropped.
     */
    public static class LoggableProxy implements Loggable {
        public LEBWebRTCEngineConfig.Loggable mImpl;

        private LoggableProxy() {
        }

        public void onLogMessage(String message, Logging.Severity severity, String tag) {
            if (mImpl != null) {
                mImpl.onLogMessage(tag, severity.ordinal(), message);
            }
        }

        public void setImpl(LEBWebRTCEngineConfig.Loggable impl) {
            mImpl = impl;
        }
    }

    /**
     * Receives peer connection events on WebRTC's thread. Remote tracks are stored, set to the
     * remembered enable flags and wired to the remote sink and first-packet observer. Connection
     * state changes are forwarded to the state listener.
     */
    public class PCObserver implements PeerConnection.Observer {
        public final String TAG = mTag + "-PCObserver";

        private PCObserver() {
        }

        public void onAddStream(MediaStream mediaStream) {
            Logging.d(TAG, "onAddStream");
        }

        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // Attaching the receiver observer makes the playback listener hear about the first
            // audio and video packets.
            receiver.SetObserver(mRtpObserver);
            MediaStreamTrack track = receiver.track();
            if (track instanceof VideoTrack) {
                Logging.d(TAG, "onAddTrack VideoTrack");
                mRemoteVideoTrack = (VideoTrack) track;
                mRemoteVideoTrack.setEnabled(mRemoteVideoEnabled);
                if (mRemoteVideoSink != null) {
                    mRemoteVideoTrack.addSink(mRemoteVideoSink);
                } else {
                    Logging.w(TAG, "no remote video sink");
                }
            } else if (track instanceof AudioTrack) {
                Logging.d(TAG, "onAddTrack AudioTrack");
                mRemoteAudioTrack = (AudioTrack) track;
                mRemoteAudioTrack.setEnabled(mRemoteAudioEnable);
            }
        }

        public void onConnectionChange(PeerConnection.PeerConnectionState peerConnectionState) {
            Logging.d(TAG, "PeerConnectionState " + peerConnectionState);
            // Only CONNECTED advances mConnectState; DISCONNECTED leaves it unchanged, and FAILED
            // reports the furthest state reached.
            if (peerConnectionState == PeerConnection.PeerConnectionState.CONNECTED) {
                mConnectState = LEBWebRTCEngineListeners.ConnectionState.STATE_WEBRTC_CONNECTED;
                getStateListener().onConnect();
            } else if (peerConnectionState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                getStateListener().onDisconnect();
            } else if (peerConnectionState == PeerConnection.PeerConnectionState.FAILED) {
                getStateListener().onConnectFailed(mConnectState);
            }
        }

        public void onDataChannel(DataChannel dataChannel) {
            Logging.d(TAG, "onDataChannel");
        }

        public void onIceCandidate(IceCandidate iceCandidate) {
            // Candidates are only logged; nothing here sends them to the remote side.
            Logging.d(TAG, "onIceCandidate: " + iceCandidate.toString());
        }

        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Logging.d(TAG, "onIceConnectionChange " + iceConnectionState);
            if (iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
                // ICE completion is recorded so that a later failure report shows negotiation got
                // that far.
                mConnectState = LEBWebRTCEngineListeners.ConnectionState.STATE_ICE_COMPLETED;
            }
        }

        public void onIceConnectionReceivingChange(boolean receiving) {
            Logging.d(TAG, "onIceConnectionReceivingChange " + receiving);
        }

        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Logging.d(TAG, "onIceGatheringChange " + iceGatheringState);
        }

        public void onRemoveStream(MediaStream mediaStream) {
            Logging.d(TAG, "onRemoveStream");
        }

        public void onRenegotiationNeeded() {
            Logging.d(TAG, "onRenegotiationNeeded");
        }

        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Logging.d(TAG, "onSignalingChange " + signalingState);
        }

        public void onTrack(RtpTransceiver rtpTransceiver) {
            Logging.d(TAG, "onTrack");
        }
    }

    public class RtpReceiverObserver implements RtpReceiver.Observer {
        public final String TAG = mTag + "-RtpReceiverObserver";

        private RtpReceiverObserver() {
        }

        @Override
        public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
            Logging.d(TAG, "onFirstPacketReceived " + mediaType);
            if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                getPlaybackListener().onRemoteFirstPacketReceived(LEBWebRTCEngineListeners.MediaType.MEDIATYPE_AUDIO);
            } else if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                getPlaybackListener().onRemoteFirstPacketReceived(LEBWebRTCEngineListeners.MediaType.MEDIATYPE_VIDEO);
            }
        }
    }

    /**
     * One observer serves offer creation, the local description set and the remote answer set.
     * Creation success only happens for the offer, and a failure in any step reports the current
     * negotiation state.
     */
    public class SDPObserver implements SdpObserver {
        public final String TAG = mTag + "-SDPObserver";

        private SDPObserver() {
        }

        public void onCreateFailure(String error) {
            Logging.e(TAG, "onCreateFailure: " + error);
            getStateListener().onConnectFailed(mConnectState);
        }

        /**
         * Applies the offer locally, then caps the video bitrate now that the sender has
         * parameters, then hands the SDP text to the caller to send.
         */
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Logging.d(TAG, "onCreateSuccess");
            mConnectState = LEBWebRTCEngineListeners.ConnectionState.STATE_OFFER_CREATED;
            mPeerConnection.setLocalDescription(mSDPObserver, sessionDescription);
            setVideoMaxBitrate();
            getStateListener().onOfferCreate(sessionDescription.description);
        }

        public void onSetFailure(String error) {
            Logging.e(TAG, "onSetFailure: " + error);
            getStateListener().onConnectFailed(mConnectState);
        }

        public void onSetSuccess() {
            Logging.d(TAG, "onSetSuccess");
        }
    }

    public class StatsCollector implements RTCStatsCollectorCallback {
        public StatsCollector() {
        }

        /**
         * Logs each delivered standard stats report as text under the engine tag.
         */
        @Override
        public void onStatsDelivered(RTCStatsReport report) {
            Logging.d(mTag, report.toString());
        }
    }

    /**
     * Handles the legacy stats polled by setupStats. Each poll fills a fresh PublishStats and
     * reports it only when a VideoBwe report was present.
     */
    public class StatsObserverImpl implements StatsObserver {
        private StatsObserverImpl() {
        }

        private void parseAudioSsrc(StatsReport report, LEBWebRTCEngineListeners.PublishStats stats) {

        }

        /**
         * The bandwidth values arrive as numeric strings and are parsed with Long.parseLong; a
         * non-numeric value throws NumberFormatException.
         */
        private void parseVideoBwe(StatsReport report, LEBWebRTCEngineListeners.PublishStats stats) {
            for (StatsReport.Value value : report.values) {
                if (value.name.equals("googActualEncBitrate")) {
                    stats.mVideoEncBitrate = Long.parseLong(value.value);
                } else if (value.name.equals("googTransmitBitrate")) {
                    stats.mTransmitBitrate = Long.parseLong(value.value);
                } else if (value.name.equals("googAvailableSendBandwidth")) {
                    stats.mAvailableSendBitrate = Long.parseLong(value.value);
                }
            }
        }

        private void parseVideoSsrc(StatsReport report, LEBWebRTCEngineListeners.PublishStats stats) {

        }

        @Override
        public void onComplete(StatsReport[] statsReports) {
            LEBWebRTCEngineListeners.PublishStats stats = new LEBWebRTCEngineListeners.PublishStats();
            boolean validate = false;
            for (StatsReport report : statsReports) {
                if (report.type.equals("VideoBwe")) {
                    parseVideoBwe(report, stats);
                    validate = true;
                } else if (report.type.equals("ssrc")) {
                    // Only the first mediaType entry of an ssrc report decides the branch; any
                    // value other than "video" is treated as audio.
                    for (StatsReport.Value value : report.values) {
                        if (value.name.equals("mediaType")) {
                            if (value.value.equals("video")) {
                                parseVideoSsrc(report, stats);
                            } else {
                                parseAudioSsrc(report, stats);
                            }

                            break;
                        }
                    }
                }
            }

            if (validate) {
                // Delivered through the stats listener proxy built in initialize().
                mPublishStatsListener.onStats(stats);
            }
        }
    }
}
