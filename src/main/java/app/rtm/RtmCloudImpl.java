/*
 * Implements the abstract RTM entry point by checking arguments and forwarding each call to a
 * single RoomManager instance that all calls share. Invalid input stops before it reaches the
 * manager: initRtm and setRtmResultCallback return silently, and sendMessageToPeer returns false.
 * Strings passed to createMessage or to the String overload of sendMessageToPeer are wrapped in a
 * TextMessage.
 */
package app.rtm;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.cloud.network.internal.BRtmMessage;
import com.baidu.cloud.network.internal.BRtmParams;
import com.baidu.cloud.network.util.Logging;
import com.baidu.cloud.rtm.BRtmCloud;

public class RtmCloudImpl extends BRtmCloud {

    public RoomManager roomManager = new RoomManager();

    @Override
    public void enableLog(boolean enableLog) {
        Logging.setEnableLog(enableLog);
    }

    @Override
    public void enableNetworkStateListen(@NonNull Context context, boolean enable) {
        roomManager.enableNetworkState(context, enable);
    }

    @Override
    public void initRtm(@NonNull String appId, @NonNull BRtmParams roomParams) {
        // An empty appId or null params returns here with no callback, so the caller gets no sign
        // that initialisation was skipped.
        if (TextUtils.isEmpty(appId) || roomParams == null) {
            return;
        }
        roomManager.initConnection(appId, roomParams);
    }

    @Override
    public void login() {
        roomManager.startSession();
    }

    @Override
    public void logout() {
        roomManager.leaveRoom();
    }

    @Override
    public void reConnect() {
        roomManager.scheduleReconnect();
    }

    @Override
    public BRtmMessage createMessage(String messageBody) {
        return new TextMessage(messageBody);
    }

    @Override
    public boolean sendMessageToPeer(String peerId, @NonNull BRtmMessage message) {

        if (TextUtils.isEmpty(peerId) || message == null) {
            return false;
        }

        // The peer ID must parse as a positive long: "42" passes, while "0", "-5" and "abc" return
        // false. The parsed value is only used for this check, and the original string is what
        // gets sent.
        try {
            long uid = Long.parseLong(peerId);
            if (uid <= 0) { return false; }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return roomManager.sendToUser(message, peerId);
    }

    @Override
    public boolean sendMessageToPeer(String peerId, @NonNull String message) {
        return sendMessageToPeer(peerId, new TextMessage(message));
    }

    @Override
    public void getUserList() {
        roomManager.listUsers();
    }

    @Override
    public void setRtmResultCallback(BRtmCloud.BRtmResultCallback callback) {

        // A null callback returns before the manager is called.
        if (callback == null) {
            return;
        }

        roomManager.setResultCallback(callback);
    }

    @Override
    public void release() {
        roomManager.release();
    }

}
