/*
 * Holds the settings passed to LEBWebRTCEngine.initialize: log level and optional custom log sink,
 * media encryption flag, stats interval, and playback and publish parameter objects. Playback or
 * publish counts as enabled only when its parameter object is non-null. isValid requires at least
 * one direction to be enabled, and each enabled direction must pass its own isValid.
 */
package com.tencent.xbright.lebwebrtcsdk;

import java.security.InvalidParameterException;

public class LEBWebRTCEngineConfig {
    /**
     * The levels are the consecutive values 0 to 4, which lets setLoggingSeverity range-check
     * them; LOG_NONE is the highest and the default.
     */
    public static final int LOG_VERBOSE = 0;
    public static final int LOG_INFO = 1;
    public static final int LOG_WARNING = 2;
    public static final int LOG_ERROR = 3;
    public static final int LOG_NONE = 4;

    /**
     * Each codec id is a distinct power of two, so no two of them share a bit.
     */
    public static int AUDIO_CODEC_OPUS = 1;
    public static int AUDIO_CODEC_AAC_LATM = 2;
    public static int AUDIO_CODEC_AAC_ADTS = 4;
    public static int VIDEO_CODEC_H264 = 256;
    public static int video_CODEC_H265 = 512;


    /**
     * Either may be null; null switches that direction off in isEnablePlayback or isEnablePublish.
     */
    public LEBWebRTCPlaybackParameters mPlaybackParams;
    public LEBWebRTCPublishParameters mPublishParams;

    public int mLoggingSeverity = LOG_NONE;
    public boolean mEncryption = true;
    /**
     * Unit is seconds; setStatsCollectInterval rejects zero and negative values.
     */
    public int mStatsCollectIntervalSec = 2;
    public LEBWebRTCEngineConfig.Loggable mLoggable;

    /**
     * 获取日志打印等级，默认 LOG_NONE
     * @return
     */
    public int getLoggingSeverity() {
        return mLoggingSeverity;
    }

    /**
     * 设置日志打印等级，默认 LOG_NONE
     * @param level
     */
    public void setLoggingSeverity(int level) {
        // Example: 5 and -1 throw InvalidParameterException, while 4 (LOG_NONE) is accepted.
        if (level < LOG_VERBOSE || level > LOG_NONE) {
            throw new InvalidParameterException("Invalid log level " + level);
        }
        mLoggingSeverity = level;
    }

    /**
     * 获取自定义日志打印
     * @return
     */
    public LEBWebRTCEngineConfig.Loggable getLoggable() {
        return mLoggable;
    }

    /**
     * 设置自定义日志打印
     * @param loggable
     */
    public void setLoggable(LEBWebRTCEngineConfig.Loggable loggable) {
        mLoggable = loggable;
    }

    /**
     * 获取是否媒体数据是否加密，默认true
     * @return
     */
    public boolean getEncryption() {
        return mEncryption;
    }

    /**
     * 设置媒体数据是否加密，默认true
     * @param enabled
     */
    public void setEncryption(boolean enabled) {
        mEncryption = enabled;
    }

    /**
     * 获取拉流参数
     * @return
     */
    public LEBWebRTCPlaybackParameters getPlaybackParams() {
        return mPlaybackParams;
    }

    /**
     * 设置拉流参数
     * @param params
     */
    public void setPlaybackParams(LEBWebRTCPlaybackParameters params) {
        mPlaybackParams = params;
    }

    /**
     * 获取推流参数
     * @return
     */
    public LEBWebRTCPublishParameters getPublishParams() {
        return mPublishParams;
    }

    /**
     * 设置推流参数
     * @param params
     */
    public void setPublishParams(LEBWebRTCPublishParameters params) {
        mPublishParams = params;
    }

    /**
     * 是否开启拉流
     * @return
     */
    public boolean isEnablePlayback() {
        return mPlaybackParams != null;
    }

    /**
     * 是否开启推流
     * @return
     */
    public boolean isEnablePublish() {
        return mPublishParams != null;
    }

    /**
     * 参数配置是否合法
     * @return
     */
    public boolean isValid() {
        // The checks run in this order so each parameter object is dereferenced only when it is
        // non-null; if both are null, the method fails at once.
        if (!isEnablePlayback() && !isEnablePublish())
            return false;
        if (isEnablePlayback() && !mPlaybackParams.isValid())
            return false;
        if (isEnablePublish() && !mPublishParams.isValid())
            return false;
        return true;
    }

    /**
     * 设置码率统计信息收集间隔，默认2s
     * @param intervalSec
     */
    public void setStatsCollectInterval(int intervalSec) {
        if (intervalSec <= 0)
            throw new IllegalArgumentException();
        mStatsCollectIntervalSec = intervalSec;
    }

    /**
     * 获取码率统计信息收集间隔
     * @return 间隔时间，单位秒
     */
    public int getStatsCollectInterval() {
        return mStatsCollectIntervalSec;
    }

    /**
     * Callback type stored by setLoggable; nothing in this class calls it.
     */
    public interface Loggable {

        /**
         * 需要打印的日志
         * @param tag 日志标签
         * @param severity 日志等级
         * @param message 内容
         */
        void onLogMessage(String tag, int severity, String message);
    }
}
