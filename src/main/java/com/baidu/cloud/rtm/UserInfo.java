/*
 * Plain holder of a room member. Its fields are public and mutable, and those a constructor
 * doesn't set stay null.
 */
package com.baidu.cloud.rtm;

/**
 * 房间成员信息
 */
public class UserInfo {

    public String userId;
    public String userName;
    public String attribute;

    public UserInfo() {
    }

    public UserInfo(String userId) {
        this.userId = userId;
    }

    public UserInfo(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }
}
