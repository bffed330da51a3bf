/*
 * Holds three audio receive counters as public mutable fields; toString prints them as a
 * brace-wrapped list of name=value pairs.
 */
package com.tencent.tcgsdk.api;

public class TrackData {
    public long audioPacketsReceived;
    public long audioBytesReceived;
    public long audioPacketsLost;

    @Override
    public String toString() {
        return "{" +
                "audioPacketsReceived=" + audioPacketsReceived +
                ", audioBytesReceived=" + audioBytesReceived +
                ", audioPacketsLost=" + audioPacketsLost +
                '}';
    }
}
