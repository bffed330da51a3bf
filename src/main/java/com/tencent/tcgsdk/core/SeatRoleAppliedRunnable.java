/*
 * Calls onRoleApplied with one user, role and seat index on every seat listener registered with
 * the owning MultiPlayerImpl, so the whole loop can be posted to its Handler.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.api.multiplayer.ISeatListener;
import com.tencent.tcgsdk.api.multiplayer.Role;

final class SeatRoleAppliedRunnable implements Runnable {
    final MultiPlayerImpl owner;
    final Role role;
    final String userId;
    final int seatIndex;

    SeatRoleAppliedRunnable(MultiPlayerImpl owner, String userId, Role role, int seatIndex) {
        this.owner = owner;
        this.userId = userId;
        this.role = role;
        this.seatIndex = seatIndex;
    }

    @Override
    public final void run() {
        // The owner's list is read when run() executes, so a listener registered after posting but
        // before execution is still called.
        for (ISeatListener listener : owner.seatListeners) {
            listener.onRoleApplied(userId, role, seatIndex);
        }
    }
}
