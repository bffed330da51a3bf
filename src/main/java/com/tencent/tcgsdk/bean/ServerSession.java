/*
 * Gson-bound description of a server session reply, gathering connection addresses, identities,
 * status codes, role and seat, and nested game, screen and SDK configuration in one flat object.
 * Each field is public and filled by its JSON key. Only getServerIp holds logic, choosing between
 * two address fields, while getOcIp hands back the raw server_ip value.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;
import com.tencent.tcgsdk.util.StringUtil;

public class ServerSession {
    @SerializedName("type")
    public String type;

    @SerializedName("sdp")
    public String sdp;

    @SerializedName("server_ip")
    public String serverIp;

    @SerializedName("user_ip")
    public String userIp;

    @SerializedName("user_distance_km")
    public String userDistance;

    @SerializedName("source_server_ip")
    public String sourceIp;

    @SerializedName("host_user_id")
    public String hostUserID;

    @SerializedName("app_id")
    public long appId;

    @SerializedName("server_version")
    public String serverVersion;

    @SerializedName("game_id")
    public String gameID;

    @SerializedName("region")
    public String region;

    @SerializedName("code")
    public int code;

    /**
     * Filled from the separate "retcode" key and kept apart from "code", so both values survive
     * when a reply carries both.
     */
    @SerializedName("retcode")
    public int codeOnlyForReconnection;

    @SerializedName("message")
    public String message;

    @SerializedName("request_id")
    public String requestID;

    @SerializedName("user_id")
    public String userID;

    @SerializedName("input_seat")
    public int inputSeat;

    @SerializedName("game_config")
    public GameConfig gameConfig;

    @SerializedName("role")
    public String role;

    @SerializedName("instance_type")
    public String instanceType;

    @SerializedName("metric_key")
    public String metricKey;

    @SerializedName("screen_config")
    public ScreenConfig screenConfig;

    @SerializedName("sdk_config")
    public SdkConfig sdkConfig;
    /**
     * Returns server_ip unchanged, without the source-address preference that getServerIp applies.
     */
    public String getOcIp() {
        return serverIp;
    }

    /**
     * Prefers source_server_ip when StringUtil reports it non-empty and not equal to server_ip,
     * otherwise returns server_ip; e.g. source "A" with server "B" gives "A", while equal values
     * give server_ip.
     */
    public String getServerIp() {
        if (StringUtil.isNotEmpty(sourceIp) && StringUtil.notEquals(sourceIp, serverIp)) {
            return sourceIp;
        }
        return serverIp;
    }

    /**
     * Lists every field, including sdp and the nested configs through their own toString, so log
     * output may be long.
     */
    @Override
    public String toString() {
        return "ServerSession{" +
                "+ type='" + type + '\'' +
                ", + sdp='" + sdp + '\'' +
                ", + serverIp='" + serverIp + '\'' +
                ", + userIp='" + userIp + '\'' +
                ", + userDistance='" + userDistance + '\'' +
                ", + sourceIp='" + sourceIp + '\'' +
                ", + hostUserID='" + hostUserID + '\'' +
                ", + appId=" + appId +
                ", + serverVersion='" + serverVersion + '\'' +
                ", + gameID='" + gameID + '\'' +
                ", + region='" + region + '\'' +
                ", + code=" + code +
                ", + codeOnlyForReconnection=" + codeOnlyForReconnection +
                ", + message='" + message + '\'' +
                ", + requestID='" + requestID + '\'' +
                ", + userID='" + userID + '\'' +
                ", + inputSeat=" + inputSeat +
                ", + gameConfig=" + gameConfig +
                ", + role='" + role + '\'' +
                ", + instanceType='" + instanceType + '\'' +
                ", + metricKey='" + metricKey + '\'' +
                ", + screenConfig=" + screenConfig +
                ", + sdkConfig=" + sdkConfig +
                '}';
    }
}
