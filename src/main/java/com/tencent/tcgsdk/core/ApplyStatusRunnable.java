/*
 * Wraps one apply status code and its IApplyResult callback in a Runnable, so that MultiPlayerImpl
 * can post the callback to its Handler.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.api.multiplayer.IApplyResult;

final class ApplyStatusRunnable implements Runnable {
    final MultiPlayerImpl owner;
    final IApplyResult result;
    final int status;

    ApplyStatusRunnable(MultiPlayerImpl owner, IApplyResult result, int status) {
        this.owner = owner;
        this.result = result;
        this.status = status;
    }

    @Override
    public final void run() {
        result.status(status);

    }
}
