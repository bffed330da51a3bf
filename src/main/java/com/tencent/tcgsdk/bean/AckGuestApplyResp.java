/*
 * Response describing a guest's apply request: the user id, the requested role as text, and the
 * target seat index.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class AckGuestApplyResp extends AckResp {
    @SerializedName("user_id")
    public String userID;
    @SerializedName("to_role")
    public String role;
    @SerializedName("seat_index")
    public int seatIndex;
}
