package com.tencent.tcgsdk.core;

/**
 * Adds state and event messages, which return no result.
 */
public interface ExtendedMessageHandler extends MessageHandler {
    void handleStateMessage(String str);

    void handleEventMessage(String str);
}
