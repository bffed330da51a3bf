/*
 * Mutable settings holder with public fields; defaults include a 10000 ms timeout, logging
 * enabled, Plan B off and softDecodingThreads at -1.
 */
package com.tencent.tcgsdk.core;

public final class Options {
    public boolean dataChannelEnabled;
    private int retryCount = 0;
    private int maxRetries = 10;
    public long timeoutMillis = 10000;
    public boolean localVideoEnabled;
    public String dumpDir;
    public boolean loggingEnabled = true;
    public boolean usePlanB = false;
    public boolean localAudioEnabled;
    public int softDecodingThreads = -1;
    public boolean hwDecodingEnabled;
}
