package com.tencent.tcgsdk.api;

/**
 * this interface defines the methods for game status listener
 */
public interface IGameStatusListener2 {

    /**
     * callback from sdk on game status change
     *
     * @param packet_id  the packet id
     * @param product_id the product code
     * @param option_id  the option id
     * @param status     the game status code
     */
    void onGameStatus(String packet_id, String product_id, String option_id, int status);
}
