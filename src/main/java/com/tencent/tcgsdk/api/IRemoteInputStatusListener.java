package com.tencent.tcgsdk.api;

/**
 * Called when the remote side turns input off or on.
 */
public interface IRemoteInputStatusListener {
    /**
     * The sense is inverted: true means remote input is off.
     */
    void onInputAbility(boolean disabled);
}
