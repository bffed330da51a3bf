package com.tencent.tcgsdk.api;

/**
 * SDK log level; anything but VERBOSE and DEBUG logs from INFO up.
 */
public enum LogLevel {
    /**
     * VERBOSE and DEBUG lower the floor; any other value means INFO.
     */
    VERBOSE,
    DEBUG,
    INFO
}
