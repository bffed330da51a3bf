/*
 * Collects the settings for publishing a stream: capture source, video size, frame rate, bitrate,
 * key frame interval, camera direction and mirroring, codecs, degradation and audio processing.
 * The nested Builder starts from defaults and lets callers change single values through chained
 * setters. Its create() passes every value to the constructor, which rounds the video size up to
 * multiples of 16. The resulting object is immutable. isValid() is never called here, so callers
 * must run it themselves to check the sink, the size and the screen-capture data.
 */
package com.tencent.xbright.lebwebrtcsdk;

import android.content.Intent;

import org.twebrtc.Logging;
import org.twebrtc.Size;

public class LEBWebRTCPublishParameters {

    public final static String TAG = "LEBWebRTCPublishParameters";

    /**
     * Audio processing flags
     */
    public final static int AUDIO_PROCESSING_AEC = 1;
    /**
     * Each audio flag is a distinct bit (AEC 1, AGC 2, ANC 4), so any combination fits in
     * mAudioProcessing; for example, AEC plus ANC gives 5.
     */
    public final static int AUDIO_PROCESSING_AGC = AUDIO_PROCESSING_AEC << 1;
    public final static int AUDIO_PROCESSING_ANC = AUDIO_PROCESSING_AGC << 1;

    /**
     * Camera mirror enable flags
     */
    public final static int CAMERA_MIRROR_MASK_FRONT = 1;
    /**
     * The front mask is bit 1 and the rear mask is bit 2, so mirroring both cameras gives 3.
     */
    public final static int CAMERA_MIRROR_MASK_REAR = CAMERA_MIRROR_MASK_FRONT << 1;

    /**
     * Default video width, height, fps, key frame interval
     */
    public final static int DEFAULT_VIDEO_WIDTH = 544;
    /**
     * 544 is 34 × 16 and 960 is 60 × 16, so the default size passes the constructor's rounding
     * unchanged and logs no warning.
     */
    public final static int DEFAULT_VIDEO_HEIGHT = 960;
    public final static int DEFAULT_VIDEO_FPS = 30;
    public final static int DEFAULT_VIDEO_KEY_FRAME_INTERVAL = 3;

    /**
     * Enumerate camera direction
     */
    public enum CAMERA_DIRECTION {
        CAMERA_FRONT,
        CAMERA_REAR,
    };

    /**
     * Video capture mode
     */
    public enum VideoCaptureMode {
        CAPTURE_CAMERA,
        CAPTURE_SCREEN,
        CAPTURE_CUSTOM_TEXTURE,
        CAPTURE_CUSTOM_SURFACE,
    }

    /**
     * Resolution degradation
     */
    public enum Degradation {
        /**
         * Disable resolution degradation
         */
        DISABLED,
        /**
         * Maintain resolution
         */
        MAINTAIN_RESOLUTION,
    }

    public final boolean mEnableHwEncoder;
    public final LEBWebRTCVideoSink mVideoSink;
    public final int mVideoWidth;
    public final int mVideoHeight;
    public final int mVideoFps;
    /**
     * The Builder never assigns a default here, so this stays 0 unless setVideoMaxBitrate is
     * called.
     */
    public final int mVideoMaxBitrate;
    public final int mKeyFrameIntervalSec;
    public final CAMERA_DIRECTION mCameraDirection;
    /**
     * This is a bit set of CAMERA_MIRROR_MASK flags, not a single camera choice.
     */
    public final int mCameraMirrorFlag;
    public final int mVideoCodec;
    public final int mAudioCodec;
    public final VideoCaptureMode mVideoCaptureMode;
    /**
     * isValid requires this only when the capture mode is CAPTURE_SCREEN; it may be null for the
     * other modes.
     */
    public final Intent mMediaProjectionPermissionResultData;
    public final Degradation mDegradation;
    /**
     * This is a bit set of AUDIO_PROCESSING flags; the Builder starts from 0, which means all
     * processing is off.
     */
    public final int mAudioProcessing;

    public LEBWebRTCPublishParameters(LEBWebRTCVideoSink videoSink, boolean enableHwEncoder, int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, int keyFrameIntervalSec, CAMERA_DIRECTION cameraDirection,
                                       int cameraMirrorFlag, int videoCodec, int audioCodec, Intent mediaProjectionPermissionResultData,
                                       VideoCaptureMode videoCaptureMode, Degradation degradation, int audioProcessing) {
        mVideoSink = videoSink;
        mEnableHwEncoder = enableHwEncoder;
        // round size up to a multiple of 16
        mVideoWidth = (videoWidth + 15) / 16 * 16;
        // Integer division truncates, so 540 becomes (555 / 16) * 16 = 544 and 0 stays 0. A width
        // of -20 gives -5 / 16 = 0, and a value near Integer.MAX_VALUE overflows when 15 is added.
        // isValid catches the resulting non-positive sizes.
        mVideoHeight = (videoHeight + 15) / 16 * 16;
        // A changed size is only logged as a warning; the rounded values are kept without
        // complaint.
        if (mVideoWidth != videoWidth || mVideoHeight != videoHeight) {
            Logging.w(TAG, "modify video size from " + new Size(videoWidth, videoHeight) + " to " + new Size(mVideoWidth, mVideoHeight));
        }
        mVideoFps = videoFps;
        mVideoMaxBitrate = videoMaxBitrate;
        mKeyFrameIntervalSec = keyFrameIntervalSec;
        mCameraDirection = cameraDirection;
        mCameraMirrorFlag = cameraMirrorFlag;
        mVideoCodec = videoCodec;
        mAudioCodec = audioCodec;
        mVideoCaptureMode = videoCaptureMode;
        mMediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        mDegradation = degradation;
        mAudioProcessing = audioProcessing;
    }

    public boolean isValid() {
        // The checks run in order, and only the first failure is reported and logged.
        String errString = null;
        if (mVideoSink == null) {
            errString = "video sink is null";
        } else if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            errString = "invalid video size " + mVideoWidth + "x" + mVideoHeight;
        } else if (mVideoCaptureMode == VideoCaptureMode.CAPTURE_SCREEN && mMediaProjectionPermissionResultData == null) {
            errString = "MediaProjectionPermissionResultData is null";
        }
        if (errString != null) {
            Logging.e(TAG, errString);
            return false;
        }
        return true;
    }

    public static class Builder {

        public boolean mEnableHwEncoder;
        public LEBWebRTCVideoSink mVideoSink;
        public int mVideoWidth;
        public int mVideoHeight;
        public int mVideoFps;
        public int mVideoMaxBitrate;
        public int mKeyFrameIntervalSec;
        public CAMERA_DIRECTION mCameraDirection;
        public int mCameraMirrorFlag;
        public int mVideoCodec;
        public int mAudioCodec;
        public VideoCaptureMode mVideoCaptureMode;
        public Intent mMediaProjectionPermissionResultData;
        public Degradation mDegradation;
        public int mAudioProcessing;

        /**
         * Fields not assigned here keep Java defaults: bitrate 0, audio processing 0 (all off) and
         * permission data null. The sink is not checked until isValid.
         */
        public Builder(LEBWebRTCVideoSink videoSink) {
            mEnableHwEncoder = true;
            mVideoSink = videoSink;
            mVideoWidth = DEFAULT_VIDEO_WIDTH;
            mVideoHeight = DEFAULT_VIDEO_HEIGHT;
            mVideoFps = DEFAULT_VIDEO_FPS;
            mKeyFrameIntervalSec = DEFAULT_VIDEO_KEY_FRAME_INTERVAL;
            mCameraDirection = CAMERA_DIRECTION.CAMERA_FRONT;
            mCameraMirrorFlag = CAMERA_MIRROR_MASK_FRONT;
            // Both codec values are int constants from LEBWebRTCEngineConfig, and the setters
            // accept any int without checking.
            mVideoCodec = LEBWebRTCEngineConfig.VIDEO_CODEC_H264;
            mAudioCodec = LEBWebRTCEngineConfig.AUDIO_CODEC_OPUS;
            mVideoCaptureMode = VideoCaptureMode.CAPTURE_CAMERA;
            mDegradation = Degradation.DISABLED;
        }

        /**
         * Enable or disable hardware encoder
         */
        public Builder setEnableHwEncoder(boolean enableHwEncoder) {
            mEnableHwEncoder = enableHwEncoder;
            return this;
        }

        /**
         * Set video codec
         */
        public Builder setVideoCodec(int videoCodec) {
            mVideoCodec = videoCodec;
            return this;
        }

        /**
         * Set audio codec
         */
        public Builder setAudioCodec(int audioCodec) {
            mAudioCodec = audioCodec;
            return this;
        }

        /**
         * Set video size
         */
        public Builder setVideoSize(int width, int height) {
            // No check is made here. Rounding up to multiples of 16 happens in the constructor,
            // and non-positive sizes are rejected only by isValid.
            mVideoWidth = width;
            mVideoHeight = height;
            return this;
        }

        /**
         * Set video fps
         * Default value is 30
         */
        public Builder setVideoFps(int videoFps) {
            // This is the only setter that validates its argument, and it throws immediately
            // instead of deferring to isValid.
            if (videoFps <= 0) {
                throw new IllegalArgumentException("invalid fps " + videoFps);
            }
            mVideoFps = videoFps;
            return this;
        }

        /**
         * Set video max bitrate
         */
        public Builder setVideoMaxBitrate(int maxBitrate) {
            mVideoMaxBitrate = maxBitrate;
            return this;
        }

        /**
         * Set key frame interval, in seconds
         */
        public Builder setKeyFrameInterval(int keyFrameInterval) {
            mKeyFrameIntervalSec = keyFrameInterval;
            return this;
        }

        /**
         * Set default camera direction.
         *
         */
        public Builder setCameraDirection(CAMERA_DIRECTION cameraDirection) {
            mCameraDirection = cameraDirection;
            return this;
        }

        /**
         * Set if enable mirror for front camera
         */
        public Builder setCameraMirrorFront(boolean enable) {
            // The other mask bit is preserved. Starting from the default 1,
            // setCameraMirrorRear(true) gives 3, and then setCameraMirrorFront(false) gives 2.
            mCameraMirrorFlag = enable ? (mCameraMirrorFlag | CAMERA_MIRROR_MASK_FRONT)
                    : (mCameraMirrorFlag & ~CAMERA_MIRROR_MASK_FRONT);
            return this;
        }

        /**
         * Set if enable mirror for rear camera
         */
        public Builder setCameraMirrorRear(boolean enable) {
            mCameraMirrorFlag = enable ? (mCameraMirrorFlag | CAMERA_MIRROR_MASK_REAR)
                    : (mCameraMirrorFlag & ~CAMERA_MIRROR_MASK_REAR);
            return this;
        }

        /**
         * Set camera mirror flags, refer to CAMERA_MIRROR_MASK flags
         */
        public Builder setCameraMirrorFlags(int mirrorFlags) {
            // This replaces both mirror bits at once, undoing any earlier setCameraMirrorFront or
            // setCameraMirrorRear calls.
            mCameraMirrorFlag = mirrorFlags;
            return this;
        }

        /**
         * Enable video capture from screen
         *
         */
        public Builder enableScreenCapture(Intent resultData) {
            // The mode and the permission data are set together so that isValid passes. A later
            // setVideoCaptureMode call changes the mode but leaves this intent stored.
            mVideoCaptureMode = VideoCaptureMode.CAPTURE_SCREEN;
            mMediaProjectionPermissionResultData = resultData;
            return this;
        }

        /**
         * Set video capture mode
         */
        public Builder setVideoCaptureMode(VideoCaptureMode mode) {
            // Choosing CAPTURE_SCREEN here without enableScreenCapture leaves the intent null, and
            // isValid then fails.
            mVideoCaptureMode = mode;
            return this;
        }

        /**
         * Set resolution degradation
         */
        public Builder setDegradation(Degradation degradation) {
            mDegradation = degradation;
            return this;
        }

        /**
         * Enable or disable AEC (acoustic echo cancellation)
         */
        public Builder setEnableAEC(boolean enable) {
            // Only the AEC bit is toggled. From 0, enabling AEC and then ANC gives 5, and
            // disabling AEC afterwards leaves 4.
            mAudioProcessing = enable ? (mAudioProcessing | AUDIO_PROCESSING_AEC)
                    : (mAudioProcessing & ~AUDIO_PROCESSING_AEC);
            return this;
        }

        /**
         * Enable or disable AGC (Auto gain control)
         */
        public Builder setEnableAGC(boolean enable) {
            // Only the AGC bit (2) is set or cleared; the AEC and ANC bits keep their state.
            mAudioProcessing = enable ? (mAudioProcessing | AUDIO_PROCESSING_AGC)
                    : (mAudioProcessing & ~AUDIO_PROCESSING_AGC);
            return this;
        }

        /**
         * Enable or disable ANC (active noise cancellation)
         */
        public Builder setEnableANC(boolean enable) {
            // Only the ANC bit (4) is set or cleared; the AEC and AGC bits keep their state.
            mAudioProcessing = enable ? (mAudioProcessing | AUDIO_PROCESSING_ANC)
                    : (mAudioProcessing & ~AUDIO_PROCESSING_ANC);
            return this;
        }

        /**
         * Create PublishParameters instance by builder
         */
        public LEBWebRTCPublishParameters create() {
            // No validation happens here, so an invalid object can be returned and the caller must
            // check isValid().
            return new LEBWebRTCPublishParameters(mVideoSink, mEnableHwEncoder, mVideoWidth,
                    mVideoHeight, mVideoFps, mVideoMaxBitrate, mKeyFrameIntervalSec, mCameraDirection, mCameraMirrorFlag, mVideoCodec, mAudioCodec, mMediaProjectionPermissionResultData,
                    mVideoCaptureMode, mDegradation, mAudioProcessing);
        }
    }
}
