package com.tencent.tcgsdk.core;

import org.twebrtc.DataChannel;

/**
 * Callbacks for data channel messages sorted by kind. Each returns a boolean result that the
 * caller receives.
 */
public interface MessageHandler {

    boolean handleKmMessage(String str);

    boolean handleBufferMessage(String str, DataChannel.Buffer buffer);

    boolean handleAudioMessage(String str);

    boolean handleVideoMessage(String str);

    boolean handleSvMessage(String str);

    boolean handleOtherMessage(String str);
}
