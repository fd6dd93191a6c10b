/*
 * Turns JSON events into RtmEventListener calls. It implements TransactionRouter.JsonHandler, the
 * type of that router's fallback handler, which receives messages that have no transaction. Only
 * messages whose "janus" field equals "sessionevent" are read. Inside them, a "userevent" object
 * yields a join, a leave or a full user list, and a "recvdata" object yields a message. Both can
 * appear in one message and are handled in that order. Each listener call is skipped when listener
 * is null.
 */
package app.rtm;

import com.baidu.cloud.rtm.ErrorInfo;
import com.baidu.cloud.rtm.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session事件分发处理器
 */
public class SessionEventHandler implements TransactionRouter.JsonHandler {

    public RtmEventListener listener;

    public SessionEventHandler(RtmEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(JSONObject json) {

        String janusType = json.optString("janus");

        if (JanusMessageTypes.SESSION_EVENT.equals(janusType)) {

            // UserEvent  使用 UserInfo Bean
            if (json.has(JanusMessageTypes.USER_EVENT)) {
                // optJSONObject returns null when the key holds something other than an object,
                // such as a string. That case is reported as MESSAGE_ANALYSIS_ERROR and ends
                // handling, so any recvdata in the same message is skipped.
                JSONObject userEvent = json.optJSONObject(JanusMessageTypes.USER_EVENT);

                if (userEvent == null) {
                    if (listener != null) {
                        listener.onError(new ErrorInfo(ErrorInfo.ErrorCode.MESSAGE_ANALYSIS_ERROR,
                                "Rtm Analysis <userevent> is null."));
                    }
                    return;
                } else {
                    // Joined
                    if (userEvent.has("joined")) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.userId = userEvent.optString("joined");
                        userInfo.userName = userEvent.optString("display");
                        userInfo.attribute = userEvent.optString("attribute");
                        if (listener != null) {
                            listener.onUserJoined(userInfo);
                        }
                    }

                    // Leaved
                    else if (userEvent.has("leaving")) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.userId = userEvent.optString("leaving");
                        if (listener != null) {
                            listener.onUserLeft(userInfo);
                        }
                    }

                    // Users
                    else if (userEvent.has("users")) {
                        JSONArray list = userEvent.optJSONArray("users");
                        List<UserInfo> userList = new ArrayList<>();
                        // An empty or missing users array produces no onRoomUsers call at all,
                        // rather than a call with an empty list.
                        if (list != null && list.length() > 0) {
                            int len = list.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject item = list.optJSONObject(i);
                                UserInfo userInfo = new UserInfo();
                                userInfo.userId = item.optString("id");
                                userInfo.userName = item.optString("display");
                                userInfo.attribute = item.optString("attribute");
                                userList.add(userInfo);
                            }
                            if (listener != null) {
                                listener.onRoomUsers(userList);
                            }
                        }
                    }
                }
            }

            // RecvData  使用字符串返回
            if (json.has("recvdata")) {
                JSONObject recvData = json.optJSONObject("recvdata");

                if (recvData != null) {
                    // A missing "internal" key counts as false, so that data goes to onMessage.
                    if (recvData.optBoolean("internal")) {
                        if (listener != null) {
                            listener.onInternalMessage(recvData.optString("from"), recvData.optString("data"));
                        }
                    } else {
                        if (listener != null) {
                            listener.onMessage(recvData.optString("from"), recvData.optString("data"));
                        }
                    }
                }
            }
        }
    }
}
