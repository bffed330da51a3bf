/*
 * Game configuration whose "sdk_conf" JSON object is read into a LoginHelperConfig; toString nests
 * that object's own text.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class GameConfig {

    @SerializedName("sdk_conf")
    public LoginHelperConfig loginHelperConfig;

    @Override
    public String toString() {
        return "GameConfig{" +
                "+ loginHelperConfig=" + loginHelperConfig +
                '}';
    }
}
