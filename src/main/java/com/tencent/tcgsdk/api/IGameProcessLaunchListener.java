package com.tencent.tcgsdk.api;

/**
 * Reports when the remote game process began and finished launching.
 */
public interface IGameProcessLaunchListener {
    /**
     * Two timestamps; the launch took launchComplete minus launchBegin.
     */
    void onGameProcessLaunched(long launchBegin, long launchComplete);
}
