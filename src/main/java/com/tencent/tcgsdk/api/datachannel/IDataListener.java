/*
 * Callback that receives raw message buffers from a data channel registered through listen.
 */
package com.tencent.tcgsdk.api.datachannel;

import org.twebrtc.DataChannel;

public interface IDataListener {
    void onMessage(DataChannel.Buffer buffer);
}
