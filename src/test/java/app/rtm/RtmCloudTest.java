/*
 * Each test gets a fresh stub server on a free port with a two-user room limit. Clients are made
 * through open and login, which wait for the connected and login events. stop releases every
 * client registered before stopping the server. Looper time moves either inside Events' polling or
 * directly through idle, so keepalive timers fire without real waiting. Holding server.lock
 * freezes the server's message handling, so no reply arrives while it is held.
 */
package app.rtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.baidu.cloud.network.internal.BRtmParams;
import com.baidu.cloud.rtm.BRtmCloud;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.StubRoomServer;

/** The library's calls, each through BRtmCloud.createInstance(), against the stub room server. */
@RunWith(RobolectricTestRunner.class)
public class RtmCloudTest {

    private StubRoomServer server;
    private String url;
    /**
     * Collected so that stop releases them even after a failed assertion.
     */
    private final List<BRtmCloud> clients = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and getPort then reports the one that was
        // bound.
        server = StubRoomServer.launch(0, 2);
        url = "ws://127.0.0.1:" + server.getPort();
    }

    @After
    public void stop() throws Exception {
        for (BRtmCloud client : clients) {
            // Clients a test has already released are released a second time here.
            client.release();
        }
        server.stop();
    }

    @Test
    public void connectsAndLogsInWithLogLinesOnlyWhileEnabled() throws Exception {
        assertEquals("V1.0", BRtmCloud.getSdkVersion());
        Events events = new Events();
        BRtmCloud rtm = BRtmCloud.createInstance();
        clients.add(rtm);
        rtm.setRtmResultCallback(events);
        rtm.enableLog(true);
        BRtmParams params = params("lobby", "1");
        params.token = "secret";
        rtm.initRtm(url, params);
        events.await("connected");
        // The first line under RoomManager's tag must hold the connect query with the token
        // masked.
        String logged = ShadowLog.getLogsForTag(RoomManager.LOG_TAG).get(0).msg;
        assertTrue(logged, logged.contains("roomname=lobby&uid=1&token=***"));
        assertFalse(logged.contains("secret"));

        ShadowLog.clear();
        // After logging is disabled, login must leave no line under that tag.
        rtm.enableLog(false);
        rtm.login();
        events.await("login");
        assertTrue(ShadowLog.getLogsForTag(RoomManager.LOG_TAG).isEmpty());
    }

    @Test
    public void refusesTakenIdsUnlessCompulsiveAndFullRooms() throws Exception {
        // Room full holds two users. User 1 enters, then a second login as 1 is refused. A
        // compulsive 1 takes over the seat, so the room still holds one user. User 2 fills the
        // room, and user 3 is refused as full.
        login(new Events(), params("full", "1"));
        Events taken = new Events();
        open(taken, params("full", "1")).login();
        assertEquals("failure LOGIN_USERID_ALREADY_EXIST", taken.await("failure"));

        BRtmParams compulsive = params("full", "1");
        compulsive.isCompulsive = true;
        login(new Events(), compulsive);
        login(new Events(), params("full", "2"));
        Events third = new Events();
        open(third, params("full", "3")).login();
        assertEquals("failure LOGIN_PERSON_COUNT_LIMIT", third.await("failure"));

        Events noRoom = new Events();
        // An empty room name still connects, because open awaits connected, and fails only at
        // login.
        open(noRoom, params("", "4")).login();
        assertEquals("failure LOGIN_PARAMS_ERROR", noRoom.await("failure"));
    }

    @Test
    public void keepaliveAckKeepsQuietAndAMissingAckFails() throws Exception {
        Events events = new Events();
        login(events, params("alive", "1"));
        // The default ack timeout, 10000 ms, read from a fresh BRtmParams.
        int ackTimeout = new BRtmParams().serverAckTimeout;

        // One interval sends a keepalive, and the 500 ms of polling give its ack time to arrive.
        // Passing the ack timeout afterwards without a failure shows that the ack cleared it.
        idle(RoomManager.keepAliveInterval);
        events.assertNone("failure", 500);
        idle(ackTimeout);
        events.assertNone("failure", 200);

        // While the lock is held, the server can't answer the next keepalive, so interval plus
        // timeout passes with no ack.
        synchronized (server.lock) {
            idle(RoomManager.keepAliveInterval + ackTimeout);
        }
        assertEquals("failure KEEPALIVE_TIMEOUT_ERROR", events.await("failure"));
    }

    @Test
    public void keepaliveErrorReplyFailsAndStopsTheKeepalive() throws Exception {
        Events events = new Events();
        BRtmCloud rtm = login(events, params("alive", "1"));
        int ackTimeout = new BRtmParams().serverAckTimeout;
        // After logout the server no longer knows the session, so it answers the next keepalive
        // with an error, which is reported as a keepalive timeout.
        rtm.logout();
        events.assertNone("failure", 300);
        idle(RoomManager.keepAliveInterval);
        assertEquals("failure KEEPALIVE_TIMEOUT_ERROR", events.await("failure"));
        // No second failure within another interval and timeout shows that the keepalive stopped.
        idle(RoomManager.keepAliveInterval + ackTimeout);
        events.assertNone("failure", 500);
    }

    @Test
    public void reportsJoinsUsersAndLeaves() throws Exception {
        Events first = new Events();
        login(first, params("events", "1"));
        Events second = new Events();
        BRtmCloud rtm = login(second, params("events", "2"));
        // The joiner is reported to those already inside. The joiner first gets the users who were
        // there before it, which excludes itself.
        assertEquals("joined 2 user 2", first.await("joined"));
        assertEquals("users 1", second.await("users"));

        rtm.getUserList();
        // An explicit list includes the caller.
        assertEquals("users 1 2", second.await("users"));
        rtm.logout();
        assertEquals("left 2", first.await("left"));
    }

    @Test
    public void sendsPeerMessagesOnlyToValidPeersAfterLogin() throws Exception {
        Events first = new Events();
        BRtmCloud rtm = login(first, params("chat", "1"));
        Events second = new Events();
        BRtmCloud peer = open(second, params("chat", "2"));
        // Before login, a send is refused.
        assertFalse(peer.sendMessageToPeer("1", "too early"));
        peer.login();
        second.await("login");

        // A message from createMessage and a plain string are both accepted.
        assertTrue(rtm.sendMessageToPeer("2", rtm.createMessage("hello")));
        assertEquals("message 1 hello", second.await("message"));
        assertTrue(peer.sendMessageToPeer("1", "hi"));
        assertEquals("message 2 hi", first.await("message"));
        // Non-numeric, zero, negative and empty peer ids all return false.
        for (String bad : new String[] {"abc", "0", "-5", ""}) {
            assertFalse(bad, rtm.sendMessageToPeer(bad, "x"));
        }
    }

    @Test
    public void reconnectsOnRequestAndAfterTheServerDrops() throws Exception {
        Events events = new Events();
        BRtmCloud rtm = login(events, params("again", "1"));
        // A requested reconnect reports reconnected and then logs in again.
        rtm.reConnect();
        events.await("reconnected");
        events.await("login");

        int port = server.getPort();
        // Dropping the sockets and stopping the server gives a CONN_ failure. A new server on the
        // same port is then found by the automatic reconnect, which is on by default.
        dropConnections();
        server.stop();
        assertTrue(events.await("failure").startsWith("failure CONN_"));
        server = StubRoomServer.launch(port, 2);
        events.await("reconnected");
        events.await("login");
    }

    @Test
    public void followsTheNetworkAndReconnectsWhenItComesBack() throws Exception {
        Events events = new Events();
        BRtmCloud rtm = login(events, params("net", "1"));
        Context context = RuntimeEnvironment.getApplication();
        rtm.enableNetworkStateListen(context, true);
        ShadowConnectivityManager network =
                shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setNetworkCallbacksEnabled(true);

        network.setDefaultNetworkActive(false);
        events.await("network false");
        network.setDefaultNetworkActive(true);
        events.await("network true");
        // The return of the network brings a reconnect and a fresh login.
        events.await("reconnected");
        events.await("login");

        rtm.enableNetworkStateListen(context, false);
        network.setDefaultNetworkActive(false);
        // With listening off, a network change produces no line within 300 ms.
        events.assertNone("network", 300);
    }

    @Test
    public void releaseClosesAndNothingReconnects() throws Exception {
        Events events = new Events();
        BRtmCloud rtm = login(events, params("bye", "1"));
        rtm.release();
        // release closes with 1000, after which reConnect is ignored and sends return false.
        assertEquals("closed 1000", events.await("closed"));
        rtm.reConnect();
        events.assertNone("reconnected", 1000);
        assertFalse(rtm.sendMessageToPeer("2", "x"));

        Events dropped = new Events();
        BRtmCloud again = login(dropped, params("drop", "1"));
        dropConnections();
        assertTrue(dropped.await("failure").startsWith("failure CONN_"));
        // Release after an abrupt drop still stops the automatic reconnect that would follow.
        again.release();
        dropped.assertNone("reconnected", 1000);
    }

    private BRtmParams params(String room, String user) {
        BRtmParams params = new BRtmParams();
        params.appId = "app";
        params.roomName = room;
        params.userId = user;
        params.userName = "user " + user;
        return params;
    }

    /**
     * Waits for connected only; the caller logs in if it needs to.
     */
    private BRtmCloud open(Events events, BRtmParams params) throws InterruptedException {
        BRtmCloud rtm = BRtmCloud.createInstance();
        clients.add(rtm);
        rtm.setRtmResultCallback(events);
        rtm.initRtm(url, params);
        events.await("connected");
        return rtm;
    }

    private BRtmCloud login(Events events, BRtmParams params) throws InterruptedException {
        BRtmCloud rtm = open(events, params);
        rtm.login();
        events.await("login");
        return rtm;
    }

    /** Drops every client's socket abruptly, as a lost network would. */
    private void dropConnections() {
        for (WebSocket connection : server.getConnections()) {
            // 1006 marks an abnormal closure. closeConnection ends the socket without a close
            // handshake.
            connection.closeConnection(1006, "dropped");
        }
    }

    private static void idle(long millis) {
        // Moves only the looper's clock and runs the tasks that fall due, with no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
