package com.tencent.tcgsdk.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * error code.
 */

@Retention(RetentionPolicy.SOURCE)
public @interface TcgErrorType {

    // 未知错误
    int ERROR_UNKNOWN = 0;
    /**
     * 系统繁忙
     */
    int INIT_ERROR_SYS_BUSY = 1;
    /**
     * 临时票据非法
     */
    int INIT_ERROR_TICKET_ILLEGAL = 2;
    /**
     * 带宽不足
     */
    int INIT_ERROR_INEFFICIENT_BANDWIDTH = 3;
    /**
     * 资源不足
     */
    int INIT_ERROR_UNDER_RESOURCE = 4;
    /**
     * 票据过期
     */
    int INIT_ERROR_TICKET_EXPIRED = 5;
    /**
     * SPD错误
     */
    int INIT_ERROR_INVALID_SPD = 6;
    /**
     * 拉起游戏错误
     */
    int INIT_ERROR_LAUNCH_GAME_ERROR = 7;
    /**
     * 存档同步失败
     */
    int INIT_ERROR_GET_ARCHIVE_FAILED = 8;
    /**
     * SDK 已停止
     */
    int INIT_ERROR_TCG_SDK_STOPPED = 100;

    /**
     * SetRemoteDescription 失败
     */
    int CONN_ERROR_SET_REMOTE_SDP_FAILED = 10000;
    /**
     * SetLocalDescription 失败
     */
    int CONN_ERROR_SET_LOCAL_SDP_FAILED = 10001;
    /**
     * PeerConnection 建连失败
     */
    int CONN_ERROR_PEER_CONNECTION_FAILED = 10002;
    /**
     * 账号登出
     */
    int CONN_ERROR_USER_LOGOUT = 10003;
    /**
     * 重复连接
     */
    int CONN_ERROR_DUPLICATE_CONNECTION = 10004;
    /**
     * 票据过期
     */
    int CONN_ERROR_TICKET_EXPIRED = 10005;
    /**
     * 获取票据出错
     */
    int CONN_ERROR_GET_TICKET_ERROR = 10006;
    /**
     * 获取票据超时
     */
    int CONN_ERROR_GET_TICKET_TIMEOUT = 10007;
    /**
     * 服务器关闭连接
     */
    int CONN_ERROR_CLOSE_BY_SERVER = 10008;
    /**
     * PeerConnection 建连超时
     */
    int CONN_ERROR_TIMEOUT = 10009;
    /**
     * 网络断开
     */
    int CONN_ERROR_NETWORK_DISCONNECTED = 10010;
}
