/*
 * Negative cursor acknowledgement: same payload with type set to "nack".
 */
package com.tencent.tcgsdk.bean;

public class CursorNack extends CursorAck {


    public CursorNack(String key) {
        super(key, "nack");
    }
}
