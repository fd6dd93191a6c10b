/*
 * Callbacks that SessionEventHandler raises for parsed session events: errors, incoming messages
 * split by an internal flag, and room membership changes.
 */
package app.rtm;

import android.support.annotation.NonNull;

import com.baidu.cloud.rtm.ErrorInfo;
import com.baidu.cloud.rtm.UserInfo;

import java.util.List;

// RTM 专用
public interface RtmEventListener {

    // error
    void onError(ErrorInfo errorInfo);

    // message
    void onInternalMessage(String from, String data);
    void onMessage(String from, String data);

    // users
    void onUserJoined(@NonNull UserInfo userInfo);
    void onUserLeft(@NonNull UserInfo userInfo);
    void onRoomUsers(List<UserInfo> users);
    
}
