package com.tencent.tcgsdk.api.datachannel;

/**
 * Channel operations are keyed by an integer channel id; the same id is used for connect, send,
 * listen and close.
 */
public interface IDataChannel {
    /**
     * 连接master channel
     *
     * @param channelId      ：通道Id
     * @param statusListener ：连接状态回调
     */
    void connect(int channelId, IStatusChangeListener statusListener);

    /**
     * 发送信令数据
     *
     * @param channelId ：通道Id
     * @param buff      ：数据
     */
    int send(int channelId, byte[] buff);

    /**
     * 监听信令数据
     *
     * @param channelId ： 通道Id
     * @param listener  ：监听回调
     */
    void listen(int channelId, IDataListener listener);

    /**
     * 关闭信令通道
     *
     * @param channelId : 通道Id
     */
    boolean close(int channelId);
}
