package com.tencent.tcgsdk.api.multiplayer;

import java.util.List;

/**
 * Callbacks for seat activity arriving from the server.
 */
public interface ISeatListener {
    /**
     * @param userId  : user who applied
     * @param role    : whom the user will change to
     * @param seatIndex : if the role is VIEWER,seatIndex will be ignore, or else, seatIndex is in players list's index
     */
    void onRoleApplied(String userId, Role role, int seatIndex);

    /**
     * @param id      : user who is changed , it might be you or other user
     * @param players : players info after changed
     * @param viewers : viewers info after changed
     */
    void onSeatChanged(String id, List<String> players, List<String> viewers);
}
