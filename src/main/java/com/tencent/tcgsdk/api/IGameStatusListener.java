package com.tencent.tcgsdk.api;

/**
 * Reports whether the remote game launched.
 */
public interface IGameStatusListener {
    /**
     * requestId lets a result be matched to the launch request it answers.
     */
    void onGameLaunchedSuccess(String userId, String gameId, String requestId);

    void onGameLaunchedFailure(String userId, String gameId, String requestId);
}
