package com.tencent.tcgsdk.api;

/**
 * Unit of the bitrates given to setStreamProfile, sent by name.
 */
public enum BitrateUnit {
    /**
     * Sent by name, so renaming a constant changes the value sent.
     */
    KB,
    MB
}
