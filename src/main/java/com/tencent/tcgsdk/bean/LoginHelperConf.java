package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Auto login script: the login window title, where the account and password fields are in it,
 * and the events run before and after typing.
 */
public class LoginHelperConf {
    @SerializedName("title")
    public String title;

    /**
     * Positions are inside the login window; when a key is absent, Gson leaves the field null.
     */
    @SerializedName("acc_pos")
    public Pos accPos;

    @SerializedName("pwd_pos")
    public Pos pwdPos;

    /**
     * A missing script is null, not an empty list, so check for null before iterating.
     */
    @SerializedName("before_script")
    public List<RemoteEvent> beforeScript;

    @SerializedName("after_script")
    public List<RemoteEvent> afterScript;

    public static class Pos {
        @SerializedName("x")
        public int x;

        @SerializedName("y")
        public int y;
    }
}
