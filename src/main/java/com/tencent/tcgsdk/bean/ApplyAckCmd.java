/*
 * Outgoing seat-change request tagged "submit_seat_change" that carries the user, the target role
 * and the seat; equality and hashing use those three fields.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class ApplyAckCmd extends AckCmd {
    @SerializedName("user_id")
    public String userID;
    @SerializedName("to_role")
    public String role;
    @SerializedName("seat_index")
    public int seatIndex;

    public ApplyAckCmd(String userId, String role, int seatIndex) {
        super("submit_seat_change");
        this.userID = userId;
        this.role = role;
        this.seatIndex = seatIndex;
    }

    /**
     * Equal only for the same runtime class with matching seat, user and role; the inherited type
     * is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApplyAckCmd ackServer = (ApplyAckCmd) o;
        return seatIndex == ackServer.seatIndex &&
                userID.equals(ackServer.userID) &&
                role.equals(ackServer.role);
    }

    @Override
    public int hashCode() {
        // Adds up the hashes, e.g. user "a" (97), role "b" (98) and seat 2 give 197.
        return userID.hashCode()
                + role.toString().hashCode()
                + seatIndex;
    }
}
