package com.tencent.tcgsdk.bean;

/**
 * Base of the replies and pushes that arrive on the ack channel, told apart by type.
 */
public class AckResp extends AckCmd {
}
