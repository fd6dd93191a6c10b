/*
 * Stub room server: a small working replacement for the room server that the library talks to,
 * which can't be had here. It is not part of the library. Written from what the client sends and
 * reads (RoomManager, TransactionRouter, SessionEventHandler): setup (login), keepalive,
 * listusers, senddata and leave, with the room events those cause. Rooms live in memory only.
 *
 * Run: java stub.StubRoomServer [port, default 8188] [users a room holds, default 100]
 */
package stub;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;

public class StubRoomServer extends WebSocketServer {

    /** One connection's login: the query of its connect URL, and its place in a room. */
    static class Session {
        final String id = newId();
        final WebSocket socket;
        final Map<String, String> query = new HashMap<>();
        Room room;
        String display = "";

        Session(WebSocket socket) {
            this.socket = socket;
        }
    }

    /** The users of one app id and room name, by user id. */
    static class Room {
        final String id = newId();
        final Map<String, Session> users = new LinkedHashMap<>();
    }

    private final int roomLimit;
    /** Held while a message or a close is handled: a holder pauses the server. */
    public final Object lock = new Object();
    private final CountDownLatch started = new CountDownLatch(1);
    /** Rooms by app id and room name. */
    private final Map<String, Room> rooms = new HashMap<>();
    /** Sessions in a room, by session id. */
    private final Map<String, Session> sessions = new HashMap<>();

    public StubRoomServer(int port, int roomLimit) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.roomLimit = roomLimit;
        setReuseAddr(true);
    }

    /** Starts a server and returns once it listens. */
    public static StubRoomServer launch(int port, int roomLimit) throws InterruptedException {
        StubRoomServer server = new StubRoomServer(port, roomLimit);
        server.start();
        server.started.await();
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8188;
        int limit = args.length > 1 ? Integer.parseInt(args[1]) : 100;
        StubRoomServer server = launch(port, limit);
        System.out.println("stub room server on ws://127.0.0.1:" + server.getPort()
                + ", " + limit + " users a room");
    }

    static String newId() {
        return String.valueOf(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session session = new Session(conn);
        String resource = handshake.getResourceDescriptor();
        int start = resource.indexOf('?');
        if (start >= 0) {
            for (String pair : resource.substring(start + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    session.query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        conn.setAttachment(session);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        String transaction = null;
        synchronized (lock) {
            try {
                JSONObject message = new JSONObject(text);
                transaction = message.optString("transaction");
                String type = message.optString("janus");
                if ("setup".equals(type)) {
                    setup(conn.<Session>getAttachment(), message.optJSONObject("body"), transaction);
                    return;
                }
                Session session = sessions.get(message.optString("session_id"));
                if (session == null) {
                    error(conn, transaction, null, 458, "no such session");
                } else if ("keepalive".equals(type)) {
                    send(conn, reply("ack", transaction).put("session_id", session.id));
                } else if ("message".equals(type)) {
                    request(conn, session, message.optJSONObject("body"), transaction);
                } else {
                    error(conn, transaction, session, 400, "unknown request " + type);
                }
            } catch (JSONException e) {
                error(conn, transaction, null, 400, "bad json");
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session session = conn.getAttachment();
        if (session != null) {
            synchronized (lock) {
                leave(session);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("stub room server: " + ex);
    }

    private void setup(Session session, JSONObject body, String transaction) throws JSONException {
        String roomName = session.query.get("roomname");
        String userId = session.query.get("uid");
        if (isEmpty(roomName) || isEmpty(userId)) {
            error(session.socket, transaction, session, 450, "room name and user id are needed");
            return;
        }
        String key = session.query.get("appid") + "/" + roomName;
        Room room = rooms.get(key);
        if (room == null) {
            room = new Room();
            rooms.put(key, room);
        }
        Session old = room.users.get(userId);
        if (old != null && !"true".equals(session.query.get("compulsive"))) {
            error(session.socket, transaction, session, 451, "user id is in the room already");
            return;
        }
        if (old == null && room.users.size() >= roomLimit) {
            error(session.socket, transaction, session, 502, "room is full");
            return;
        }
        if (old != null) {
            leave(old);
            old.socket.close(4001, "the user id logged in again");
        }
        JSONArray users = users(room);
        session.display = body == null ? "" : body.optString("display");
        session.room = room;
        room.users.put(userId, session);
        sessions.put(session.id, session);

        JSONObject data = new JSONObject().put("session_id", session.id)
                .put("handle_id", newId()).put("room", room.id);
        send(session.socket, reply("setuped", transaction).put("data", data));
        if (users.length() > 0) {
            sendEvent(session, "userevent", new JSONObject().put("users", users));
        }
        JSONObject joined = new JSONObject().put("joined", userId).put("display", session.display);
        for (Session other : room.users.values()) {
            if (other != session) {
                sendEvent(other, "userevent", joined);
            }
        }
    }

    private void request(WebSocket conn, Session session, JSONObject body, String transaction)
            throws JSONException {
        String request = body == null ? "" : body.optString("request");
        if ("listusers".equals(request)) {
            JSONObject data = new JSONObject().put("room", session.room.id)
                    .put("users", users(session.room));
            send(conn, reply("success", transaction).put("data", data));
        } else if ("senddata".equals(request)) {
            Session to = session.room.users.get(body.optString("to"));
            if (to == null) {
                error(conn, transaction, session, 404, "no such user in the room");
                return;
            }
            JSONObject data = new JSONObject().put("from", session.query.get("uid"))
                    .put("data", body.optString("data")).put("internal", body.optBoolean("internal"));
            sendEvent(to, "recvdata", data);
            send(conn, reply("ack", transaction));
        } else if ("leave".equals(request)) {
            leave(session);
            send(conn, reply("success", transaction));
        } else {
            error(conn, transaction, session, 400, "unknown request " + request);
        }
    }

    private void leave(Session session) {
        String userId = session.query.get("uid");
        sessions.remove(session.id);
        if (session.room == null || !session.room.users.remove(userId, session)) {
            return;
        }
        try {
            JSONObject leaving = new JSONObject().put("leaving", userId);
            for (Session other : session.room.users.values()) {
                sendEvent(other, "userevent", leaving);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray users(Room room) throws JSONException {
        JSONArray users = new JSONArray();
        for (Map.Entry<String, Session> user : room.users.entrySet()) {
            users.put(new JSONObject().put("id", user.getKey()).put("display", user.getValue().display));
        }
        return users;
    }

    /** An out-of-band sessionevent carrying one userevent or recvdata. */
    private void sendEvent(Session to, String kind, JSONObject event) throws JSONException {
        send(to.socket, new JSONObject().put("janus", "sessionevent").put(kind, event));
    }

    private static JSONObject reply(String type, String transaction) throws JSONException {
        return new JSONObject().put("janus", type).put("transaction", transaction);
    }

    /** A refusal, in the form the client reads: plugindata.data with error and error_code. */
    private void error(WebSocket conn, String transaction, Session session, int code, String reason) {
        try {
            JSONObject data = new JSONObject().put("error", reason).put("error_code", code);
            send(conn, reply("error", transaction).put("session_id", session == null ? null : session.id)
                    .put("plugindata", new JSONObject().put("data", data)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(WebSocket conn, JSONObject message) {
        if (conn.isOpen()) {
            conn.send(message.toString());
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
