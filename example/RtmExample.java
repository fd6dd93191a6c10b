/*
 * Runs one BRtmCloud session under Robolectric, with each callback starting the next step.
 * Connection success triggers login. Login and every join trigger a user list. A list that
 * contains the peer triggers the single send. The only shared state is the sent flag, which keeps
 * the peer message to one send even though onRoomUsers fires many times. run must keep pumping the
 * main looper, because the connection layer posts its events there. Logout and release each get
 * one more second of looper time, so their replies and the close can still be handled.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.baidu.cloud.network.internal.BRtmParams;
import com.baidu.cloud.rtm.BRtmCloud;
import com.baidu.cloud.rtm.ErrorInfo;
import com.baidu.cloud.rtm.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

/**
 * The library's example: plays an app's part, with Robolectric as its Android host. It connects,
 * logs in, lists the room's users, sends one message to a peer once the peer is in the room,
 * prints every callback, and at the end logs out and releases. Settings are -D properties:
 * rtm.server, rtm.app, rtm.room, rtm.user, rtm.name, rtm.peer, rtm.text, rtm.seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmExample {

    /**
     * Set by the first onRoomUsers whose list holds the peer. Later lists, one per join, then skip
     * the send.
     */
    private boolean sent;

    @Test
    public void run() throws InterruptedException {
        // Sends android.util.Log output, including the SDK's lines once enableLog(true) is called,
        // to standard out.
        ShadowLog.stream = System.out;
        String server = System.getProperty("rtm.server", "ws://127.0.0.1:8188");
        // With the default empty peer, no message is sent unless a listed user id is itself empty.
        final String peer = System.getProperty("rtm.peer", "");
        final String text = System.getProperty("rtm.text", "hello");
        // Long.parseLong throws NumberFormatException on a non-numeric rtm.seconds, before any
        // client is created.
        long seconds = Long.parseLong(System.getProperty("rtm.seconds", "30"));
        BRtmParams params = new BRtmParams();
        params.appId = System.getProperty("rtm.app", "demo-app");
        params.roomName = System.getProperty("rtm.room", "demo-room");
        params.userId = System.getProperty("rtm.user", "1001");
        // The default name follows the user id, e.g. user 1001 for the default id.
        params.userName = System.getProperty("rtm.name", "user " + params.userId);

        final BRtmCloud rtm = BRtmCloud.createInstance();
        print("sdk " + BRtmCloud.getSdkVersion());
        rtm.enableLog(true);
        rtm.setRtmResultCallback(new BRtmCloud.BRtmResultCallback() {
            @Override
            public void onConnectionSuccess() {
                print("onConnectionSuccess");
                // Login is requested only from this callback, so it goes out once the connection
                // has opened.
                rtm.login();
            }

            @Override
            public void onReConnectionSuccess() {
                print("onReConnectionSuccess");
            }

            @Override
            public void onConnectionClosed(int code, String reason) {
                print("onConnectionClosed " + code + " " + reason);
            }

            @Override
            public void onNetworkAvailable(boolean isAvailable) {
                print("onNetworkAvailable " + isAvailable);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                print("onFailure " + errorInfo.getErrorCode() + " " + errorInfo.getErrorDescription());
            }

            @Override
            public void onLoginSuccess() {
                print("onLoginSuccess");
                // Lists the room right after login, so a peer who is already inside is found.
                rtm.getUserList();
            }

            @Override
            public void onRoomUserJoined(UserInfo userInfo) {
                print("onRoomUserJoined " + userInfo.userId + " " + userInfo.userName);
                // Lists the room again on every join, so a peer who arrives later is also found in
                // onRoomUsers.
                rtm.getUserList();
            }

            @Override
            public void onRoomUserLeaved(UserInfo userInfo) {
                print("onRoomUserLeaved " + userInfo.userId);
            }

            @Override
            public void onRoomUsers(List<UserInfo> userInfos) {
                StringBuilder users = new StringBuilder("onRoomUsers");
                for (UserInfo user : userInfos) {
                    users.append(' ').append(user.userId).append(" (").append(user.userName).append(')');
                    // The peer is matched by user id, and only while nothing has been sent yet.
                    if (user.userId.equals(peer) && !sent) {
                        sent = true;
                        // The printed value is the boolean result of sendMessageToPeer.
                        print("sendMessageToPeer " + peer + " "
                                + rtm.sendMessageToPeer(peer, rtm.createMessage(text)));
                    }
                }
                print(users.toString());
            }

            @Override
            public void onMessageReceived(UserInfo userInfo, String message) {
                print("onMessageReceived " + userInfo.userId + " " + message);
            }
        });
        // Network listening is registered before initRtm, on the application context.
        rtm.enableNetworkStateListen(RuntimeEnvironment.getApplication(), true);
        // Everything after this happens in callbacks, which run while the looper is pumped below.
        rtm.initRtm(server, params);

        // The default of 30 seconds gives 30000 ms of looper time for the session.
        runMainLooper(seconds * 1000);
        rtm.logout();
        // One more second, so the logout reply can be delivered before release.
        runMainLooper(1000);
        rtm.release();
        runMainLooper(1000);
    }

    /** Runs Android's main looper with its clock in step with real time. */
    private static void runMainLooper(long millis) throws InterruptedException {
        // Under Robolectric, SystemClock follows the looper's clock, which only idleFor moves. The
        // loop therefore ends once that clock has advanced by millis.
        long end = SystemClock.uptimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (SystemClock.uptimeMillis() < end) {
            // The sleep gives OkHttp's threads time to post their events to the looper.
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // Advances by the real time that has passed, e.g. 23 ms after a 20 ms sleep that
            // overran. Delayed tasks such as keepalives then fire at real-time pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private static void print(String line) {
        // The prefix keeps the example's lines apart from the SDK's log lines in the same output.
        System.out.println("[example] " + line);
    }
}
