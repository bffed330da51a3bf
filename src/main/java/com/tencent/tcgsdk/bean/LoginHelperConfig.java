/*
 * Holds the "login_helper" JSON object as a LoginHelperConf and prints it inside toString for
 * logs.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class LoginHelperConfig {

    @SerializedName("login_helper")
    public LoginHelperConf loginHelper;

    @Override
    public String toString() {
        return "LoginHelperConfig{" +
                "+ loginHelper=" + loginHelper +
                '}';
    }
}
