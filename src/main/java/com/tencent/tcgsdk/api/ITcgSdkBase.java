package com.tencent.tcgsdk.api;

import com.tencent.tcgsdk.api.datachannel.IDataChannel;
import com.tencent.tcgsdk.bean.ServerSession;

/**
 * Session lifecycle, audio, stream profile, listener and renderer controls; it also carries the
 * data channel calls from IDataChannel.
 */
public interface ITcgSdkBase extends IDataChannel {
    /**
     * start the game
     */
    void start(ServerSession session);

    /**
     * start the game
     */
    void start(String json);

    /**
     * stop the game
     */
    void stop();

    /**
     * pause the game
     */
    void pause(IRTCResult rtcResult);

    /**
     * resume the game
     */
    void resume(IRTCResult rtcResult);

    /**
     * reconnect when connection dropped
     */
    void reconnect();

    /**
     * register sdk status listener
     *
     * @param tcgListener status callback
     */
    void registerTcgListener(ITcgListener tcgListener);

    /**
     * unregister sdk status listener
     *
     * @param tcgListener status callback
     */
    void unRegisterTcgListener(ITcgListener tcgListener);


    /**
     * register sdk reconnect listener
     *
     * @param reconnectListener reconnect callback
     */
    void registerReconnectListener(IReconnectListener reconnectListener);

    /**
     * unregister sdk reconnect listener
     *
     * @param reconnectListener reconnect callback
     */
    void unRegisterReconnectListener(IReconnectListener reconnectListener);

    /**
     * Registration IDle Listener
     *
     * @param idleListener IDle Listener
     */
    void registerIDleListener(IIDleListener idleListener);

    /**
     * UnIDle listener
     *
     * @param idleListener IDle Listener
     */
    void unRegisterIDleListener(IIDleListener idleListener);

    /**
     * register sdk stats listener
     *
     * @param statsListener stats callback
     */
    void registerStatsListener(IStatsListener statsListener);

    /**
     * unregister sdk stats listener
     *
     * @param statsListener stats callback
     */
    void unRegisterStatsListener(IStatsListener statsListener);

    /**
     * Enable or disable the local audio
     *
     * @param enable whether to enable the local audio
     */
    void enableLocalAudio(boolean enable);

    /**
     * Set the volume
     *
     * @param volume the volume
     */
    void setVolume(float volume);

    /**
     * Set the microphone volume
     *
     * @param volume the microphone volume
     */
    void setMicVolume(float volume);

    /**
     * set stream profile
     *
     * @param fps        fps
     * @param minBitrate minimum bitrate
     * @param maxBitrate maximum bitrate
     * @param rtcResult  rtcResult
     * @param bitrateUnit bitrate unit
     */
    void setStreamProfile(int fps, int minBitrate, int maxBitrate, BitrateUnit bitrateUnit, IRTCResult rtcResult);

    /**
     * set stream profile
     *
     * @param fps        fps
     * @param minBitrate minimum bitrate
     * @param maxBitrate maximum bitrate
     * @param rtcResult rtcResult
     */
    void setStreamProfile(int fps, int minBitrate, int maxBitrate, IRTCResult rtcResult);

    /**
     * Set the volume of a stream
     *
     * @param id     the stream id
     * @param volume the volume
     */
    void setVolume(String id, float volume);

    /**
     * get volume level
     *
     * @return the volume level
     */
    float getVolume();

    /**
     * register low fps listener
     *
     * @param lowFPSListener low fps callback
     */
    void registerLowFPSListener(ILowFPSListener lowFPSListener);

    /**
     * unregister low fps listener
     *
     * @param lowFPSListener low fps callback
     */
    void unRegisterLowFPSListener(ILowFPSListener lowFPSListener);

    /**
     * send km events
     */
    void sendKmEvents(String jsonString);

    /**
     * replace the view render
     */
    void replaceViewRenderer(IViewRenderer renderer);

    /**
     * register sdk resolution change listener
     *
     * @param resolutionChangeListener resolution change callback
     */
    void registerResolutionChangeListener(IResolutionChangeListener resolutionChangeListener);

    /**
     * unregister sdk resolution change listener
     *
     * @param resolutionChangeListener resolution change callback
     */
    void unRegisterResolutionChangeListener(IResolutionChangeListener resolutionChangeListener);

    /**
     * Log callback
     *
     * @param logger log callback interface
     */
    void setLogHandler(ILogger logger);

    /**
     * Adds a listener for jitter reports.
     */
    void registerJitterListener(IJitterListener listener);

    /**
     * Removes a listener added by registerJitterListener.
     */
    void unRegisterJitterListener(IJitterListener listener);

    /**
     * Takes a JSON string as input.
     */
    void test(String json);

    /**
     * Replaces the current view with the given SimpleGameView, whatever its renderer type.
     */
    void replace(SimpleGameView<? extends IViewRenderer> view);

    /**
     * Returns the object stored under key by setObj.
     */
    Object getObj(String key);

    /**
     * Stores obj under key for later getObj calls.
     */
    void setObj(String key, Object obj);

}
