package com.tencent.tcgsdk.core;

public final class Options {
    public boolean enabled;
    private int retryCount = 0;
    /**
     * Caps retryCount, which starts at zero.
     */
    private int maxRetries = 10;
    /**
     * Ten seconds, in milliseconds.
     */
    public long timeoutMillis = 10000;
    public boolean verbose;
    public String url;
    public boolean autoStart = true;
    public boolean muted = false;
    public boolean reportEnabled;
    /**
     * Defaults to -1.
     */
    public int priority = -1;
    public boolean loopEnabled;
}
