/*
 * Bundles the callback interfaces the engine reports through (connection state, playback,
 * publishing and publish bitrate stats) together with the enums and stats type those callbacks
 * carry. An instance is built once with one implementation per interface. Its fields are final, so
 * listeners cannot be swapped after construction, and the constructor stores nulls without any
 * check.
 */
package com.tencent.xbright.lebwebrtcsdk;

import java.util.Locale;

public class LEBWebRTCEngineListeners {
    /**
     * 连接状态监听
     */
    public interface ConnectionStateListener {
        /**
         * 服务器生成了媒体协商数据
         * @param sdp 推拉流协商数据（以offer模式）
         */
        void onOfferCreate(final String sdp);

        /**
         * 连接成功
         */
        void onConnect();

        /**
         * 连接异常
         * @param state {@link ConnectionState}
         */
        void onConnectFailed(final ConnectionState state);

        /**
         * 连接断开
         */
        void onDisconnect();
    }

    /**
     * 连接状态
     */
    public enum ConnectionState {
        /* 第一阶段：刚开始 */
        STATE_BEGIN,
        /* 第二阶段：SDK 内部，ICE 数据全部生成 */
        STATE_OFFER_CREATED,
        /* 第三阶段：SDK 内部，建立 WebRTC 正常通话 */
        STATE_ICE_COMPLETED,
        /* 第四阶段：拉流渲染，收到了第一帧媒体数据 */
        STATE_WEBRTC_CONNECTED,
        /**
         * The only constant here without a stage comment; moving any constant changes the ordinals
         * of those after it.
         */
        STATE_FIRST_FRAME_RENDERED,
        /* 拉流建立超时 */
        STATE_WEBRTC_TIMEOUT;
    }

    /**
     * 拉流监听
     */
    public interface PlaybackListener {
        /**
         * 首帧渲染完成
         */
        void onFirstFrameRendered();

        /**
         * 收到远端音频或视频首帧
         * @param mediaType 媒体类型
         */
        void onRemoteFirstPacketReceived(final MediaType mediaType);

        /**
         * 音频播放初始化异常
         * @param msg 错误信息
         */
        void onAudioTrackInitError(final String msg);

        /**
         * 音频播放开始异常
         * @param msg 错误信息
         */
        void onAudioTrackStartError(final String msg);

        /**
         * 音频播放异常
         * @param msg 错误信息
         */
        void onAudioTrackError(final String msg);

        /**
         * 开始正常播放音频
         */
        void onAudioTrackStart();

        /**
         * 停止音频播放
         */
        void onAudioTrackStop();

        /**
         * 远端分辨率变更
         * @param w 宽度
         * @param h 高度
         */
        void onRemoteResolutionChanged(final int w, final int h);
    }

    /**
     * 推流监听
     */
    public interface PublishListener {
        /**
         * 摄像头打开成功，并开始采集
         */
        void onVideoCaptureStart();

        /**
         * 摄像头采集第一帧回调
         */
        void onVideoCaptureFirstFrame();

        /**
         * 摄像头停止采集
         */
        void onVideoCaptureStop();

        /**
         * 采集分辨率变更
         * @param w 宽度
         * @param h 高度
         */
        void onCaptureResolutionChanged(final int w, final int h);

        /**
         * 编码分辨率变更
         * @param w 宽度
         * @param h 高度
         */
        void onLocalResolutionChanged(final int w, final int h);

        /**
         * 摄像头打开失败
         */
        void onVideoCaptureStartFailed();

        /**
         * 编码器打开成功
         */
        void onVideoEncoderStart();

        /**
         * 编码器回退
         */
        void onVideoEncoderFallback();

        /**
         * 编码出错
         */
        void onVideoEncoderFailed();

        /**
         * These recording callbacks pass an error message string, with the same shape as
         * PlaybackListener's audio-track error callbacks.
         */
        void onAudioRecordInitError(final String errorMessage);

        void onAudioRecordStartError(final String errorMessage);

        void onAudioRecordError(final String errorMessage);

        void onAudioRecordStart();

        void onAudioRecordStop();
    }

    /**
     * Passed to PlaybackListener.onRemoteFirstPacketReceived to say which media's first packet
     * arrived.
     */
    public enum MediaType {
        MEDIATYPE_AUDIO,
        MEDIATYPE_VIDEO
    }

    /**
     * 推流码率收集监听
     */
    public interface PublishStatsListener {
        /**
         * 码率收集
         * @param stats 码率统计
         */
        void onStats(final PublishStats stats);
    }

    /**
     * 推流码率
     */
    public static class PublishStats {
        /**
         * Raw counts; toString divides each by 1024 twice to print mbps.
         */
        public long mAvailableSendBitrate;
        public long mVideoEncBitrate;
        public long mTransmitBitrate;

        @Override
        public String toString() {
            // Locale.ENGLISH fixes '.' as the decimal separator. Example: mVideoEncBitrate 3145728
            // divided by 1048576 prints as videoBitrate: 3.00 mbps.
            return String.format(Locale.ENGLISH,
                    "networkAvailable: %.2f mbps, videoBitrate: %.2f mbps, transmitBitrate: %.2f mbps",
                    (double)mAvailableSendBitrate / 1024 / 1024,
                    (double)mVideoEncBitrate / 1024 / 1024,
                    (double)mTransmitBitrate / 1024 / 1024);
        }
    }

    /**
     * Assigned once in the constructor and possibly null, so code that reads these fields has to
     * handle a missing listener.
     */
    public final ConnectionStateListener mConnectionStateListener;
    public final PlaybackListener mPlaybackListener;
    public final PublishListener mPublishListener;
    public final PublishStatsListener mPublishStatsListener;

    public LEBWebRTCEngineListeners(final ConnectionStateListener connectionListener,
                                    final PlaybackListener playbackListener,
                                    final PublishListener publishListener,
                                    final PublishStatsListener publishStatsListener) {
        mConnectionStateListener = connectionListener;
        mPlaybackListener = playbackListener;
        mPublishListener = publishListener;
        mPublishStatsListener = publishStatsListener;
    }
}
