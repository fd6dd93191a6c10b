package com.baidu.cloud.network.internal;

/**
 * 房间登录参数
 */
public class BRtmParams {

    public String appId;
    public String roomName;
    public String userId;
    public String userName;
    public String token;
    /**
     * Reconnects by itself after a failed connection.
     */
    public boolean enableAutoReConnect = true;
    /**
     * Asks the server to let this login take over a user id already in the room.
     */
    public boolean isCompulsive = false;
    /**
     * Milliseconds to wait for the server's ack to a keepalive.
     */
    public int serverAckTimeout = 10000;
}
