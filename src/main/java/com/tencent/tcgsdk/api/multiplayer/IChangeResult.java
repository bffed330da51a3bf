package com.tencent.tcgsdk.api.multiplayer;

/**
 * Result codes for a role change. The values match IApplyResult, so a code means the same in both.
 */
public interface IChangeResult {

    /**
     * @param statusCode : {@link #STATUS_TIMEOUT}, {@link #STATUS_SUCCESS} and other error code
     */
    void status(int statusCode);

    int STATUS_SUCCESS = 0;
    int STATUS_TIMEOUT = 100000;
    int STATUS_INVALID_SEAT_INDEX = -1;
    int STATUS_NO_AUTHORIZED = -2;
    int STATUS_NO_SUCH_USER = -3;
    int STATUS_ASSIGN_SEAT_FAILED = -4;
    int STATUS_SERVER_JSON_PARSE_FAILED = -5;
}
