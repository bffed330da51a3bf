package com.tencent.tcgsdk.core;

/**
 * Adds senders for the ack and hb channels, which return no result.
 */
public interface ExtendedMessageHandler extends MessageHandler {
    void sendAckMessage(String message);

    void sendHbMessage(String message);
}
