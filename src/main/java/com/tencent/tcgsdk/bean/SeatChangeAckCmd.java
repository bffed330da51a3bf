/*
 * Outgoing command tagged "seat_change" carrying the user id, the target role as text and the
 * destination seat index, serialized by Gson under snake_case keys.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class SeatChangeAckCmd extends AckCmd {
    @SerializedName("user_id")
    public String userID;
    @SerializedName("to_role")
    public String role;
    @SerializedName("seat_index")
    public int seatIndex;

    public SeatChangeAckCmd(String userId, String role, int seatIndex) {
        super("seat_change");
        this.userID = userId;
        this.role = role;
        this.seatIndex = seatIndex;
    }
}
