/*
 * Connect reply adding an integer code and a label to the inherited type; toString shows only the
 * code and the label.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class ConnectResp extends AckCmd {

    @SerializedName("code")
    public int code;

    @SerializedName("label")
    public String label;

    @Override
    public String toString() {
        return "ConnectResp{" +
                "code=" + code +
                ", label=" + label +
                '}';
    }
}
