package com.tencent.xbright.lebwebrtcsdk;

import android.graphics.Matrix;
import android.os.Handler;
import android.view.Surface;

import org.twebrtc.EglBase;

/**
 * Engine lifecycle: initialize, then start and stop, then release; setRemoteSDP supplies the
 * answer to the offer reported through onOfferCreate.
 */
public interface LEBWebRTCEngine
{
    /**
     * 初始化渲染引擎
     * @param config 参数配置
     * @param listeners 监听器
     * @return 是否初始化成功
     */
    boolean initialize(LEBWebRTCEngineConfig config, LEBWebRTCEngineListeners listeners);

    /**
     * 初始化渲染引擎
     * @param config 参数配置
     * @param listeners 监听器
     * @param handler 指定监听器回调的线程
     * @return 是否初始化成功
     */
    boolean initialize(LEBWebRTCEngineConfig config, LEBWebRTCEngineListeners listeners, Handler handler);

    /**
     * 销毁渲染引擎
     */
    void release();

    /**
     * 设置远端媒体协商描述
     * @param sdp 远端 SDP
     */
    void setRemoteSDP(String sdp);

    /**
     * 启动引擎
     * @return 是否启动成功
     */
    boolean start();

    /**
     * 暂停引擎
     */
    void stop();

    /**
     * 获取共享 GL Context
     * @return eglContext
     */
    EglBase.Context getSharedContext();

    /**
     * 获取视频帧输入 Surface
     * @return 视频 Surface
     */
    Surface getInputSurface();

    /**
     * 是否播放远端音频
     */
    void setEnableAudioPlayback(boolean enabled);

    /**
     * 是否播放远端视频
     */
    void setEnableVideoPlayback(boolean enabled);

    /**
     * 是否上行音频
     */
    void setEnableAudioCapture(boolean enabled);

    /**
     * 是否上行视频
     */
    void setEnableVideoCapture(boolean enabled);

    /**
     * 发送自定义视频帧给引擎
     *
     * @param textureId 纹理ID
     * @param timestampNs 时间戳
     * @param isOes 是否为OES格式
     * @param transformMatrix 变换矩阵
     * @param width 图像宽度
     * @param height 图像高度
     * @return 是否成功发送给引擎
     */
    boolean sendCustomTexture(final int textureId,
                              final long timestampNs,
                              final boolean isOes,
                              final Matrix transformMatrix,
                              final int width,
                              final int height);

    /**
     * 切换前后摄像头
     */
    void switchCamera();
}
