/*
 * Runs an automated login on the remote screen. It clicks and clears the account field, types the
 * account, then does the same for the password field. It sends that batch after 1.5 s, and 1.5 s
 * later it sends the configured after-script with its mouse moves shifted.
 */
package com.tencent.tcgsdk.core;

import java.util.ArrayList;

public final class DelayedDispatchTask implements Runnable {
    final RemoteEventBuilder builder;

    public DelayedDispatchTask(RemoteEventBuilder remoteEventBuilder) {
        this.builder = remoteEventBuilder;
    }

    @Override
    public void run() {
        ArrayList events = new ArrayList();
        events.addAll(this.builder.buildMoveAndClick(this.builder.config.accPos.x, this.builder.config.accPos.y));
        events.addAll(RemoteEventBuilder.buildTypingEvents(this.builder.accountText));
        events.addAll(this.builder.buildMoveAndClick(this.builder.config.pwdPos.x, this.builder.config.pwdPos.y));
        events.addAll(RemoteEventBuilder.buildTypingEvents(this.builder.passwordText));
        // The after-script is queued only from this batch's callback, so it cannot run before the
        // login input.
        this.builder.dispatchEvents(events, 1500L, new Runnable() {
            @Override
            public void run() {
                builder.dispatchEvents(builder.offsetMoveEvents(builder.config.afterScript), 1500L, null);
            }
        });
    }
}
