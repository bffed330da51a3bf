/*
 * Gson-bound "sdk_config" block holding software decoding settings and login helper settings;
 * toString renders both nested objects for logging.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class SdkConfig {

    @SerializedName("software_decoding")
    public SoftwareDecoding softwareDecoding;

    @SerializedName("login_helper")
    public LoginHelperConf loginHelper;

    @Override
    public String toString() {
        return "SdkConfig{" +
                "+ softwareDecoding=" + softwareDecoding +
                ", + loginHelper=" + loginHelper +
                '}';
    }
}
