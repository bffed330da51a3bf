/*
 * Wraps one seat-change status code and its IChangeResult callback in a Runnable, so that
 * MultiPlayerImpl can post the callback to its Handler.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.api.multiplayer.IChangeResult;

final class ChangeStatusRunnable implements Runnable {
    final MultiPlayerImpl owner;
    final IChangeResult result;
    final int status;

    ChangeStatusRunnable(MultiPlayerImpl owner, IChangeResult result, int status) {
        this.owner = owner;
        this.result = result;
        this.status = status;
    }

    @Override
    public final void run() {
        result.status(status);

    }
}
