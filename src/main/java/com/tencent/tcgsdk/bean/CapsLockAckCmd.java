package com.tencent.tcgsdk.bean;

/**
 * Asks the remote side for its caps lock state.
 */
public class CapsLockAckCmd extends AckCmd {
    public CapsLockAckCmd() {
        // get_capslock is the command type; the answer comes back as a CapsLockResp.
        super("get_capslock");
    }
}
