package com.baidu.cloud.rtm;

/**
 * 失败信息
 */
public class ErrorInfo {

    /**
     * toString prints the constant's name, so renaming a constant changes the logged error text.
     */
    public enum ErrorCode {
        LOGIN_PERSON_COUNT_LIMIT,                                // 服务器, 房间人数超过限制；
        LOGIN_USERID_ALREADY_EXIST,                              // 服务器, 用户ID已存在；
        LOGIN_PARAMS_ERROR,                                      // 服务器, 登录参数错误；
        SERVER_SIGNAL_ERROR,                                     // 服务器信令错误；
        FUNCTION_PARAMS_ERROR,                                   // 调用参数错误；
        MESSAGE_ANALYSIS_ERROR,                                  // RTM 协议数据解析错误；
        KEEPALIVE_TIMEOUT_ERROR,                                 // 心跳超时错误；
        CONN_NETWORK_ERROR,                                      // Socket 连接: 网络错误；
        CONN_SOCKET_ERROR,                                       // Socket 连接: Socket 错误；
        CONN_SOCKET_TIMEOUT_ERROR,                               // Socket 连接：连接超时错误；
        CONN_NUMBER_FORMAT_ERROR,                                // Socket 连接：数字格式解析错误；
        CONN_NULL_ERROR,                                         // Socket 连接：空值错误；
        CONN_SSL_ERROR;                                          // Socket 连接：TLS、SSL 协议错误；
    }

    public ErrorCode errorCode;
    /**
     * Starts empty, so the one-argument constructor never gives a null description. The
     * two-argument constructor stores whatever it is passed, including null.
     */
    public String errorDesc = "";

    public ErrorInfo(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorInfo(ErrorCode errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    /**
     * 获取错误码信息；
     *
     * @return ErrorCode 错误码
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * 获取错误描述；
     *
     * @return String 错误描述信息
     */
    public String getErrorDescription() {
        return errorDesc;
    }

    @Override
    public String toString() {
        // With no description this prints, for example, "RTM ERROR code=CONN_SSL_ERROR, ".
        return "RTM ERROR code=" + errorCode + ", " + errorDesc;
    }
}
