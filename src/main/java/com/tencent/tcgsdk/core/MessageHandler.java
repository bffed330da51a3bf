/*
 * Receives data-channel messages by kind. km, hb, ack, sv and cd messages arrive as text, and
 * other data arrives as a raw buffer with its label. Each method returns a boolean.
 */
package com.tencent.tcgsdk.core;

import org.twebrtc.DataChannel;

public interface MessageHandler {

    boolean handleKmMessage(String message);

    boolean handleBufferMessage(String label, DataChannel.Buffer buffer);

    boolean handleHbMessage(String message);

    boolean handleAckMessage(String message);

    boolean handleSvMessage(String message);

    boolean handleCdMessage(String message);
}
