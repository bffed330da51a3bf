/*
 * Reports how a data channel connect ended: success, failure with a reason, or timeout.
 */
package com.tencent.tcgsdk.api.datachannel;

public interface IStatusChangeListener {
    /**
     * 回调通道状态
     */
    void onSuccess();

    void onFailed(String reason);

    void onTimeout();
}
