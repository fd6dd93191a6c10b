package com.baidu.cloud.rtm;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.baidu.cloud.network.internal.BRtmMessage;
import com.baidu.cloud.network.internal.BRtmParams;

import java.util.List;

import app.rtm.RtmCloudImpl;

/**
 * Kept through code shrinking as the public entry point. createInstance hands back the
 * RtmCloudImpl implementation from app.rtm.
 */
@Keep
public abstract class BRtmCloud {

    /**
     * getSdkVersion returns this value. It is separate from the build's VERSION_NAME of "1.0".
     */
    public static final String VERSION = "V1.0";

    /**
     * RTM 平台回调
     */
    public interface BRtmResultCallback {
        void onConnectionSuccess();
        void onReConnectionSuccess();
        void onConnectionClosed(int code, String reason);
        void onNetworkAvailable(boolean isAvailable);
        void onFailure(ErrorInfo errorInfo);
        void onLoginSuccess();
        void onRoomUserJoined(@NonNull UserInfo userInfo);
        void onRoomUserLeaved(@NonNull UserInfo userInfo);
        void onRoomUsers(List<UserInfo> userInfos);
        void onMessageReceived(@NonNull UserInfo userInfo, String message);
    }

    /**
     * 创建RTM 平台连接实例
     */
    public static BRtmCloud createInstance() {
        // Each call builds a new RtmCloudImpl that holds a RoomManager of its own. Callers should
        // keep one instance and release it when done.
        return new RtmCloudImpl();
    }

    /**
     *  获取 SDK 版本
     *
     *  @return  SDK的版本号
     */
    public static String getSdkVersion() {
        return VERSION;
    }

    /**
     * 是否打开日志
     *
     * @param enableLog
     */
    public abstract void enableLog(boolean enableLog);

    /**
     * 是否监听网络状态；
     *
     * @param context context
     */
    public abstract void enableNetworkStateListen(@NonNull Context context, boolean enable);

    /**
     * 初始化 RTM SDK；
     *
     * @param appId         应用ID；
     * @param roomParams    房间信息，参考 {@link BRtmParams}
     */
    public abstract void initRtm(@NonNull String appId, @NonNull BRtmParams roomParams);

    /**
     * 登录到 Room；
     */
    public abstract void login();

    /**
     * 登出当前 Room；
     */
    public abstract void logout();

    /**
     * 重新连接 RTM 服务器；
     */
    public abstract void reConnect();

    /**
     * 创建消息实体；
     *
     * @param messageBody 文本消息
     * 
     * @return {@link BRtmMessage}
     */
    abstract public BRtmMessage createMessage(String messageBody);

    /**
     * 向会议员发送点对点消息；
     *
     * @param peerId 会议员ID
     * @param message 消息内容{@link BRtmMessage}
     * 
     * @return 发送结果，true发送成功，false发送失败
     */
    public abstract boolean sendMessageToPeer(String peerId, @NonNull BRtmMessage message);
    
    /**
     * 向会议员发送点对点消息；
     *
     * @param peerId 会议员ID
     * @param message 消息内容
     *
     * @return 发送结果，true发送成功，false发送失败
     */
    public abstract boolean sendMessageToPeer(String peerId, @NonNull String message);

    /**
     * 获取房间在线用户列表；
     */
    public abstract void getUserList();

    /**
     * 释放 RTM 连接实例；
     */
    public abstract void release();

    /**
     * 设置 RTM 平台回调；
     *
     * @param callback the callback
     */
    public abstract void setRtmResultCallback(BRtmCloud.BRtmResultCallback callback);

}
