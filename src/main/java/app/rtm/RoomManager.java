/*
 * Runs one signalling session with a room server over a message connection. initConnection builds
 * the connect URL; after connecting, startSession sends a setup (login) request and starts
 * periodic keepalives. Leave, list-users and data requests are then sent as JSON. Most requests
 * carry a fresh transaction code registered with the TransactionRouter, so replies reach the
 * matching callback. The session, handle and room ids learned at login are kept in fields and
 * reused by later requests. Connection events go to the nested observer, which reports them,
 * schedules delayed reconnects on the main looper and restarts the session after a reconnect.
 */
package app.rtm;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.cloud.network.internal.BRtmConnection;
import com.baidu.cloud.network.internal.BRtmConnectionImpl;
import com.baidu.cloud.network.internal.BRtmInterface;
import com.baidu.cloud.network.internal.BRtmMessage;
import com.baidu.cloud.network.internal.BRtmParams;
import com.baidu.cloud.network.util.BRtmUtils;
import com.baidu.cloud.network.util.Logging;
import com.baidu.cloud.rtm.BRtmCloud;
import com.baidu.cloud.rtm.ErrorInfo;
import com.baidu.cloud.rtm.UserInfo;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as an RtmEventListener, whose room-event methods forward to resultCallback when it is
 * set.
 */
public class RoomManager implements RtmEventListener {

    public static final String LOG_TAG = "BRtmRoomManager";
    /**
     * Created by setupConnection in the constructor, so it is set from construction on; release
     * releases it but leaves the reference.
     */
    public BRtmConnection connection;
    /**
     * Routes each incoming message by its transaction code to the callback registered for that
     * code.
     */
    public TransactionRouter transactions;

    /**
     * May be null; every use in this class checks for null first.
     */
    public BRtmCloud.BRtmResultCallback resultCallback;
    public BRtmParams roomParams;
    /**
     * Copied from roomParams in initConnection; onConnectionFailed reconnects only while this is
     * true.
     */
    public boolean autoReconnect;

    /**
     * Set from the setup reply and cleared by clearSession and release. JSONObject.putOpt skips
     * null values, so requests built while this is null carry no session_id at all.
     */
    public String sessionId;
    public String handleId;
    public String roomId;

    /**
     * In milliseconds and static, so shared by every RoomManager; 25000 means one keepalive every
     * 25 s, the first one 25 s after startSession.
     */
    public static int keepAliveInterval = 25000;//保活间隔
    /**
     * When false, the URL lacks the multistream flag and startSession sends no login, so sessionId
     * is never filled.
     */
    public boolean enableMultiStream = true;
    /**
     * Also carries the reconnect task and the session-restart task.
     */
    public Handler keepAliveHandler; //保活handler
    /**
     * Holds only timeoutRunnable, re-armed on every keepalive.
     */
    public Handler timeoutHandler = null;
    /**
     * Used only in the reconnect log; startSession and release reset it to 0.
     */
    public int reconnectCount = 0;

    /**
     * Set only by release and never reset, so after release scheduleReconnect does nothing.
     */
    public boolean closed = false;
    /**
     * While true, scheduleReconnect returns without posting anything.
     */
    public boolean networkUnavailable;
    /**
     * Set when the network goes offline, so the next online event schedules exactly one reconnect.
     */
    public boolean reconnectPending;

    /**
     * Builds the connection and the main-looper handlers; nothing is sent until initConnection.
     */
    public RoomManager() {
        super();

        setupConnection();

        keepAliveHandler = new Handler(Looper.getMainLooper());
        timeoutHandler = new Handler(Looper.getMainLooper());
        transactions = new TransactionRouter();
        // Gets the messages that no registered transaction callback takes.
        transactions.setFallbackHandler(new SessionEventHandler(this));

    }

    private void setupConnection() {
        connection = new BRtmConnectionImpl();
        connection.setConnectionObserver(new RoomConnectionObserver(this));
        // Each raw message is logged, then handed to the router, which picks the callback by
        // transaction code.
        connection.setMessageObserver(new BRtmInterface.BRtmMessageObserver() {
            @Override
            public void onMessageReceived(String message) {
                Logging.d(LOG_TAG, message);
                transactions.dispatch(message);
            }
        });
    }

    /**
     * 开启保活任务
     */
    public Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            // Also cancels and re-arms the ack timeout.
            sendKeepAlive();
            // Re-posts itself, so one start keeps a keepalive going every keepAliveInterval ms
            // until the callbacks are removed.
            keepAliveHandler.postDelayed(keepAliveRunnable, keepAliveInterval);
        }
    };

    /**
     * Runs roomParams.serverAckTimeout ms after a keepalive unless a reply to it removed it first.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports the timeout only; the keepalive chain keeps running.
            if (resultCallback != null) {
                resultCallback.onFailure(new ErrorInfo(ErrorInfo.ErrorCode.KEEPALIVE_TIMEOUT_ERROR));
            }
        } 
    };

    public void enableNetworkState(@NonNull Context context, boolean enable) {
        // Passes the context and flag straight to the connection.
        connection.enableNetworkState(context, enable);
    }

    public void setResultCallback(BRtmCloud.BRtmResultCallback callback) {
        this.resultCallback = callback;
    }

    /**
     * 初始化与服务器交互链接
     *
     * @param publishUrl 连接地址
     * @param roomParams 初始化参数
     */

    public void initConnection(@NonNull String publishUrl, @NonNull BRtmParams roomParams) {
        // Kept for later use by sendLogin, sendData and the keepalive timeout.
        this.roomParams = roomParams;
        this.autoReconnect = roomParams.enableAutoReConnect;

        // roomName, userId and token are URL-encoded. appId goes into the query as it is.
        String token = BRtmUtils.encodeURIComponent(roomParams.token);
        // The two optional flags come after the token, multistream first, then compulsive.
        String url = publishUrl + "?appid=" + roomParams.appId
                + "&roomname=" + BRtmUtils.encodeURIComponent(roomParams.roomName)
                + "&uid=" + BRtmUtils.encodeURIComponent(roomParams.userId)
                + "&token=" + token;

        if (enableMultiStream) {
            url += "&enable_multistream=true";
        }

        if(roomParams.isCompulsive) {
            url += "&compulsive=true";
        }

        // 日志中隐藏 token
        Logging.d(LOG_TAG, url.replace("&token=" + token, "&token=***"));

        // Only opens the connection; the observer's onConnectionSuccess just reports to the
        // callback, so the first startSession has to be called from outside this class.
        connection.initConnection(url, roomParams);
    }

    /**
     * 算是连接成功后开始流程，保活与登录
     */
    public void startSession() {
        // A live connection ends any run of reconnect attempts.
        reconnectCount = 0;
        // Starts the self-reposting keepalive chain; scheduleReconnect and a keepalive error both
        // remove it, so a later startSession starts a single chain again.
        keepAliveHandler.postDelayed(keepAliveRunnable, keepAliveInterval);

        if (enableMultiStream) {
            // The setup reply is what fills sessionId, handleId and roomId for every later
            // request.
            sendLogin();
        }
    }


    /**
     * 退房处理
     */
    public void leaveRoom() {
        JSONObject payload = new JSONObject();
        JSONObject parent = new JSONObject();
        // Only logged: the leave request is still sent, and putOpt leaves out whichever id is
        // null.
        if (TextUtils.isEmpty(sessionId)
                || TextUtils.isEmpty(handleId)) {
            Logging.e(LOG_TAG, "sessionId or handleId is null.");
        }

        try {
            // No callback is registered for this code, unlike the other requests in this class.
            final String transaction = BRtmUtils.getTransactionCode();
            payload.putOpt("request", "leave");
            parent.putOpt("janus", JanusMessageTypes.MESSAGE);
            parent.putOpt("body", payload);
            parent.putOpt("transaction", transaction);
            parent.putOpt("session_id", sessionId);
            parent.putOpt("handle_id", handleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The send result is not checked.
        sendMessage(parent.toString());
    }

    /**
     * 向房间内其他成员发送消息
     *
     * @param message 文本内容
     * @param to      发送目标
     */
    public boolean sendToUser(BRtmMessage message, String to) {
        // Sends only the message text; returns false only when there is no session yet.
        return sendData(message.getText(), to);
    }

    /**
     * 获取房间成员列表
     */
    public void listUsers() {
        // The callback is registered before the request goes out, so a fast reply still finds it.
        final String listTxid = BRtmUtils.getTransactionCode();
        transactions.registerHandler(listTxid, new TransactionRouter.TransactionCallback(true) {
            @Override
            public void onJsonSuccess(JSONObject json) {
                // Expects a reply of the form data.users[], each entry with id and display; a
                // missing level ends the handler without any callback.
                JSONObject body = json.optJSONObject("data");
                if (body == null) {
                    return;
                }
                JSONArray usersJson = body.optJSONArray("users");
                if (usersJson == null) {
                    return;
                }
                List<UserInfo> users = new ArrayList<>();
                for (int i = 0; i < usersJson.length(); i++) {
                    JSONObject userJson = usersJson.optJSONObject(i);
                    // optString gives an empty string for a missing key, so the emptiness check
                    // below drops entries with no id; a missing display gives an empty name.
                    String userId = userJson.optString("id");
                    String userName = userJson.optString("display");
                    if (TextUtils.isEmpty(userId)) {
                        continue;
                    }
                    users.add(new UserInfo(userId, userName));
                }

                // An empty list is still reported when the users array exists but every entry
                // lacked an id.
                if (resultCallback != null) {
                    resultCallback.onRoomUsers(users);
                }

            }

            @Override
            public void onJsonError(JSONObject error) {

            }
        });

        JSONObject payload = new JSONObject();
        JSONObject parent = new JSONObject();
        try {
            payload.putOpt("request", "listusers");
            // roomId comes from the setup reply; before login putOpt leaves it out.
            payload.putOpt("room", roomId);
            parent.putOpt("janus", JanusMessageTypes.MESSAGE);
            parent.putOpt("body", payload);
            parent.putOpt("transaction", listTxid);
            parent.putOpt("session_id", sessionId);
            parent.putOpt("handle_id", handleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessage(parent.toString());
    }

    /**
     * 释放资源操作
     */
    public void release() {
        // Set first so any reconnect scheduled from here on is refused.
        closed = true;
        reconnectCount = 0;
        sessionId = null;
        handleId = null;
        roomId = null;
        // Also drops a queued reconnect or session restart, so neither runs after release.
        keepAliveHandler.removeCallbacksAndMessages(null);
        // Stops a pending keepalive timeout from reporting after release.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (connection != null) {
            connection.release();
        }
    }

    /*----------------------------------------------------------------------------------*
     |                                   内部处理                                         |
     *----------------------------------------------------------------------------------*/

    /**
     * 发送消息接口
     *
     * @param message 消息
     */
    private boolean sendMessage(String message) {
        // Returns the connection's result; sendData returns true whatever this returns, so its
        // true means only that the request was built.
        return connection.sendMessage(message);
    }

    /**
     * 发送房间内消息数据
     *
     * @param text 文本内容
     * @param to   发送目标
     */

    private boolean sendData(@NonNull String text, String to) {
        // Only sessionId is needed; handleId is neither checked nor sent here.
        if (TextUtils.isEmpty(sessionId)) {
            Logging.e(LOG_TAG, "sessionId is null.");
            return false;
        }
        final String requestTxid = BRtmUtils.getTransactionCode();
        // Replies are taken by this empty callback and go no further.
        transactions.registerHandler(requestTxid, new TransactionRouter.TransactionCallback(true) {
            @Override
            public void onJsonSuccess(JSONObject json) {}

            @Override
            public void onJsonError(JSONObject json) {}
        });

        JSONObject body = new JSONObject();
        JSONObject parent = new JSONObject();
        try {
            body.putOpt("request", "senddata");
            body.putOpt("room", roomId);
            body.putOpt("id", roomParams.userId);
            // A null target is left out by putOpt.
            body.putOpt("to", to);
            body.putOpt("data", text);
            body.putOpt("internal", false);
            parent.putOpt("janus", JanusMessageTypes.MESSAGE);
            parent.putOpt("body", body);
            parent.putOpt("transaction", requestTxid);
            parent.putOpt("session_id", sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessage(parent.toString());
        // True once the request is handed to the connection.
        return true;
    }

    /**
     * 尝试重连
     */
    private void reconnect() {
        // do trigger reconnection.
        scheduleReconnect();
        // Counted even when scheduleReconnect returned early because the manager is closed or
        // offline.
        reconnectCount++;
        Logging.e(LOG_TAG, "BRtm reconnect " + reconnectCount + ",please check url or network");
    }

    /**
     * 清理会话信息
     */
    private void clearSession() {
        // Unlike release, leaves closed, the handlers and the connection as they are.
        sessionId = null;
        handleId = null;
        roomId = null;
    }

    /**
     * 发送保活消息
     */
    private void sendKeepAlive() {
        final String requestTxid = BRtmUtils.getTransactionCode();

        // A reply cancels the timeout; an error reply also stops the keepalive chain and reports a
        // keepalive timeout.
        transactions.registerHandler(requestTxid, new TransactionRouter.TransactionCallback(true) {
            @Override
            public void onJsonSuccess(JSONObject json) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }

            @Override
            public void onJsonError(JSONObject json) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
                // After this, keepalives resume only through startSession, for example after a
                // reconnect.
                keepAliveHandler.removeCallbacks(keepAliveRunnable);
                if (resultCallback != null) {
                    resultCallback.onFailure(new ErrorInfo(ErrorInfo.ErrorCode.KEEPALIVE_TIMEOUT_ERROR));
                }
            }
        });

        JSONObject payload = new JSONObject();

        try {
            payload.putOpt("janus", JanusMessageTypes.KEEPALIVE);
            // Sent without session_id while sessionId is null.
            payload.putOpt("session_id", sessionId);
            payload.putOpt("transaction", requestTxid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Removing first keeps at most one timeout pending. With serverAckTimeout 5000, the
        // failure fires 5 s after this send unless a reply comes first.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, roomParams.serverAckTimeout);
        sendMessage(payload.toString());
    }

    /**
     * 发送登录消息
     */
    private void sendLogin() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("janus", JanusMessageTypes.SETUP);
            json.putOpt("version", BRtmUtils.sdkVersion());
            json.putOpt("enable_multistream", true);

            JSONObject body = new JSONObject();
            body.putOpt("plugin", "janus.plugin.videoroom");
            body.putOpt("app_id", roomParams.appId);
            body.putOpt("room_name", roomParams.roomName);
            body.putOpt("id", roomParams.userId);
            body.putOpt("display", roomParams.userName);
            // The login body carries a fixed placeholder token; the real token travels only in the
            // connect URL.
            body.putOpt("token", "no_token");
            body.putOpt("ptype", "publisher");

            JSONObject clientConfigMap = new JSONObject();
            clientConfigMap.putOpt("media_antiweak", true);
            clientConfigMap.putOpt("signal_antiweak", false);
            clientConfigMap.putOpt("version", BRtmUtils.sdkVersion());

            JSONObject sessionConfig = new JSONObject();
            sessionConfig.putOpt("userevent", true);
            sessionConfig.putOpt("sessionevent", true);
            sessionConfig.putOpt("client_config_map", clientConfigMap);
            body.putOpt("session_config", sessionConfig);

            JSONObject roomConfig = new JSONObject();
            // Fixed room settings sent with every login.
            roomConfig.putOpt("publishers", 1000);
            roomConfig.putOpt("is_private", false);
            roomConfig.putOpt("videocodec", "H264");
            roomConfig.putOpt("audiocodec", "opus");
            roomConfig.putOpt("playoutdelay_ext", true);
            
            JSONObject audiolevelConfig = new JSONObject();
            audiolevelConfig.putOpt("enable", false);
            roomConfig.putOpt("audiolevel_config", audiolevelConfig);
            body.putOpt("room_config", roomConfig);

            json.putOpt("body", body);

            // Registered before the transaction field is added and before sending, so the reply
            // always finds its callback.
            final String txid = BRtmUtils.getTransactionCode();
            transactions.registerHandler(txid, new TransactionRouter.TransactionCallback(true) {
                @Override
                public void onJsonSuccess(JSONObject result) {
                    String act = result.optString("janus");

                    // Replies whose janus field is anything other than SETUPED are ignored.
                    if (JanusMessageTypes.SETUPED.equals(act)) {
                        JSONObject data = result.optJSONObject("data");
                        if (data != null) {
                            // Missing keys give empty strings here, not null, so the emptiness
                            // checks in leaveRoom and sendData pass.
                            sessionId = data.optString("session_id");
                            handleId = data.optString("handle_id");
                            roomId = data.optString("room");
                        }
                        if (resultCallback != null) {
                            resultCallback.onLoginSuccess();
                        }
                    }
                }

                @Override
                public void onJsonError(JSONObject result) {
                    Logging.e(LOG_TAG, "Rtm login setup error ");
                    // Overwrites sessionId even on failure, with an empty string when the key is
                    // missing.
                    sessionId = result.optString("session_id");
                    // Walks plugindata.data.error; if any level is missing the error is logged but
                    // not reported.
                    if (!result.has("plugindata")) {
                        return;
                    }
                    JSONObject plugin = result.optJSONObject("plugindata");
                    if (plugin == null) {
                        return;
                    }

                    if (!plugin.has("data")) {
                        return;
                    }
                    JSONObject data = plugin.optJSONObject("data");
                    
                    if (data == null) {
                        return;
                    }
                    
                    if (!data.has("error")) {
                        return;
                    }
                    
                    // A missing error_code reads as 0 and maps to SERVER_SIGNAL_ERROR; for example
                    // 451 maps to LOGIN_USERID_ALREADY_EXIST, carrying the server's error text.
                    int errorCode = data.optInt("error_code");
                    String errorDesc = data.optString("error");
                    if (resultCallback != null) {
                        if (errorCode == 502) {
                            resultCallback.onFailure(new ErrorInfo(ErrorInfo.ErrorCode.LOGIN_PERSON_COUNT_LIMIT, errorDesc));
                        } else if (errorCode == 451) {
                            resultCallback.onFailure(new ErrorInfo(ErrorInfo.ErrorCode.LOGIN_USERID_ALREADY_EXIST, errorDesc));
                        } else if (errorCode == 450) {
                            resultCallback.onFailure(new ErrorInfo(ErrorInfo.ErrorCode.LOGIN_PARAMS_ERROR, errorDesc));
                        } else {
                            resultCallback.onFailure(new ErrorInfo(ErrorInfo.ErrorCode.SERVER_SIGNAL_ERROR, errorDesc));
                        }
                    }
                    
                }
            });
            json.putOpt("transaction", txid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even if building the JSON threw partway through.
        sendMessage(json.toString());

    }

    public BRtmConnection getConnection() {
        return connection;
    }

    @Override
    public void onMessage(String from, String message) {
        if (resultCallback != null) {
            resultCallback.onMessageReceived(new UserInfo(from), message);
        }
    }

    @Override
    public void onInternalMessage(String from, String message) {
        //TODO：暂不支持
    }

    @Override
    public void onRoomUsers(List<UserInfo> users) {
        if (resultCallback != null) {
            resultCallback.onRoomUsers(users);
        }
    }

    @Override
    public void onUserJoined(@NonNull UserInfo from) {
        if (resultCallback != null) {
            resultCallback.onRoomUserJoined(from);
        }
    }

    @Override
    public void onUserLeft(@NonNull UserInfo from) {
        if (resultCallback != null) {
            resultCallback.onRoomUserLeaved(from);
        }
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        // Errors are only logged and never reach resultCallback.
        Logging.e(LOG_TAG, errorInfo.toString());
    }

    // -----------------------------connection----------------------------------

    // Connection observer.

    public static class RoomConnectionObserver implements BRtmInterface.BRtmConnectionObserver {

        /**
         * A static nested class with an explicit reference, so it reads and writes the manager's
         * fields directly.
         */
        public final RoomManager roomManager;

        public RoomConnectionObserver(RoomManager roomManager) {
            this.roomManager = roomManager;
        }

        @Override
        public void onConnectionSuccess() {

            if (roomManager.resultCallback != null) {
                roomManager.resultCallback.onConnectionSuccess();
            }
        }

        @Override
        public void onReConnectionSuccess() {
            if (roomManager.resultCallback != null) {
                roomManager.resultCallback.onReConnectionSuccess();
            }
           // Must run before clearSession, because it reads the old session and handle ids to
           // leave the old session.
           roomManager.leaveRoom();
            
            roomManager.clearSession();

            // The 200 ms delay lets the leave go out first; posting on keepAliveHandler means
            // release also cancels this restart.
            roomManager.keepAliveHandler.postDelayed(new StartSessionTask(this), 200);
        }

        @Override
        public void onConnectionClosed(int code, String reason) {
            if (roomManager.resultCallback != null) {
                roomManager.resultCallback.onConnectionClosed(code, reason);
            }

        }

        @Override
        public void onConnectionClosing(int code, String reason) {
            // no-op
        }

        @Override
        public void onConnectionFailed(Throwable e, int code) {
            ErrorInfo.ErrorCode errorCode;
            String errorDesc = "网络连接错误";
            // Only a NullPointerException turns this off; every other failure may reconnect.
            boolean needReconnect = true;
            if (e instanceof NetworkErrorException) {
                errorCode = ErrorInfo.ErrorCode.CONN_NETWORK_ERROR;
            } else if (e instanceof SocketTimeoutException) {
                // For example a SocketTimeoutException gives CONN_SOCKET_TIMEOUT_ERROR with the
                // timeout text, then a reconnect if autoReconnect is on.
                errorDesc = "网络连接超时";
                errorCode = ErrorInfo.ErrorCode.CONN_SOCKET_TIMEOUT_ERROR;
            } else if (e instanceof NumberFormatException) {

                errorCode = ErrorInfo.ErrorCode.CONN_NUMBER_FORMAT_ERROR;
            } else if (e instanceof NullPointerException) {

                errorCode = ErrorInfo.ErrorCode.CONN_NULL_ERROR;
                needReconnect = false;
            } else if (e instanceof SSLException) {

                errorCode = ErrorInfo.ErrorCode.CONN_SSL_ERROR;
            } else if (e instanceof SocketException) {

                errorCode = ErrorInfo.ErrorCode.CONN_SOCKET_ERROR;
            } else {
                 // Any other throwable is treated as a network error and keeps the default text.
                 errorCode = ErrorInfo.ErrorCode.CONN_NETWORK_ERROR;
            }

            ErrorInfo error = new ErrorInfo(errorCode, errorDesc);
            // The failure is always reported before the reconnect decision.
            if (roomManager.resultCallback != null) {
                roomManager.resultCallback.onFailure(error);
            }
            if (!roomManager.autoReconnect || !needReconnect) {
                return;
            }
            Logging.e(LOG_TAG, "自动执行重连");
            // Goes through scheduleReconnect, so closed and offline states still block it.
            roomManager.reconnect();
        }

        @Override
        public void onNetworkStateChanged(boolean isOnline) {
            if (isOnline) {
                roomManager.networkUnavailable = false;
                // Reconnects only if the network had gone offline before; a repeated online event
                // schedules nothing.
                if (roomManager.reconnectPending) {
                    roomManager.reconnectPending = false;
                    roomManager.scheduleReconnect();
                }
            } else {
                roomManager.networkUnavailable = true;
                roomManager.reconnectPending = true;
            }

            if (roomManager.resultCallback != null) {
                // Reported after the flags are updated, so the callback sees the new state.
                roomManager.resultCallback.onNetworkAvailable(isOnline);
            }

        }

    }

    /**
     * Synchronized because it can be called from connection callbacks as well as the handlers.
     */
    public synchronized void scheduleReconnect() {
        if (closed) {
            return;
        }
        if (networkUnavailable) {
            return;
        }

        // Stops the old session's keepalive and its pending timeout while reconnecting;
        // onReConnectionSuccess restarts them through startSession.
        keepAliveHandler.removeCallbacks(keepAliveRunnable);
        timeoutHandler.removeCallbacks(timeoutRunnable);
        
        // reConnect runs 1500 ms later on the main thread. Each call posts its own task, and
        // earlier tasks are removed only by release.
        keepAliveHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Performs the reconnect; success comes back through onReConnectionSuccess.
                if (connection != null) {
                    connection.reConnect();
                }
            }
        }, 1500);

    }

}
