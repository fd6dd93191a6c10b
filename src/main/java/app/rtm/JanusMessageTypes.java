/*
 * String constants for signalling type values, grouped into request types and response types.
 * SessionEventHandler compares SESSION_EVENT with the "janus" field of incoming JSON and uses
 * USER_EVENT as a JSON key.
 */
package app.rtm;

/**
 * 请求和响应的信令类型
 */
public class JanusMessageTypes {

    /********************************  Request types  ********************************/

    public static final String SETUP = "setup";

    public static final String KEEPALIVE = "keepalive";

    public static final String MESSAGE = "message";

    public static final String TRICKLE = "trickle";

    public static final String CREATE = "create";

    public static final String ATTACH = "attach";

    public static final String REQUEST_REMOTE_JOIN = "requestRemoteJoin";


    /********************************  Response types  ********************************/

    public static final String SETUPED = "setuped";

    public static final String ACK = "ack";

    public static final String WEBRTCUP = "webrtcup";

    public static final String MEDIA = "media";

    public static final String SUCCESS = "success";

    public static final String ERROR = "error";

    public static final String TIMEOUT = "timeout";

    public static final String SLOWLINK = "slowlink";

    public static final String SESSION_EVENT = "sessionevent";

    public static final String EVENT = "event";

    public static final String DETACHED = "detached";

    public static final String HANGUP = "hangup";

    public static final String STREAM_LEAVE = "stream_leave";

    /**
     * Holds the same string as REQUEST_REMOTE_JOIN, so checking a value against either constant
     * gives the same result.
     */
    public static final String REQUEST_REMOTE_JOIN_ALIAS = "requestRemoteJoin";

    public static final String USER_EVENT = "userevent";

}
