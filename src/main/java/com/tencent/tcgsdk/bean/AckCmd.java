/*
 * Base message holding only a JSON "type" tag, which subclasses pass in through the constructor.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class AckCmd {
    @SerializedName("type")
    public String type;

    public AckCmd(String type) {
        this.type = type;
    }

    public AckCmd() {
    }

}
