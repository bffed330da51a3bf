package com.tencent.tcgsdk.api.multiplayer;

/**
 * Multiplayer seat control. Players hold seats by index, and viewers hold no seat.
 */
public interface IMultiPlayer {
    /**
     * Asks the server for the current seat layout. Registered ISeatListener instances receive the
     * result.
     */
    void syncSeatInfo();


    /**
     * @param listener : when sync seat info from remote server, the listener will be called
     */
    void registerSeatChangeListener(ISeatListener listener);

    /**
     * @param listener : unregister the listener for seat change
     */
    void unRegisterSeatChangeListener(ISeatListener listener);

    /**
     * Apply to change user's role, if the role is VIEWER,seatIndex will be ignore, or else, seatIndex is in players list's index
     *
     * @param userId    : user's id which will be change roles
     * @param role      : whom the user will change to
     * @param seatIndex : if the role is VIEWER,seatIndex will be ignore, or else, seatIndex is in players list's index, the index is the destination seat
     * @param statusListener   : status listen of result
     */
    void apply(String userId, Role role, int seatIndex, IApplyResult statusListener);


    /**
     * Change user role if the other side agree.
     *
     * @param userId    : user's id which will be change roles
     * @param role      : whom the user will change to
     * @param seatIndex : if the role is VIEWER,seatIndex will be ignore, or else, seatIndex is in players list's index
     * @param statusListener   : status listen of result
     */
    void change(String userId, Role role, int seatIndex, IChangeResult statusListener);
}
