/*
 * Test callback that writes each result callback as a short text line to a queue, which tests read
 * back by prefix. Each turn of poll runs 50 ms of looper time, then waits at most 10 ms of real
 * time for a line; that is where the fivefold speed comes from. Lines that don't match the prefix
 * are taken off the queue and lost. Tests must therefore await events in the order they occur.
 */
package app.rtm;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.cloud.rtm.BRtmCloud;
import com.baidu.cloud.rtm.ErrorInfo;
import com.baidu.cloud.rtm.UserInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records every result callback as one line of text, and waits for them while running the main
 * looper, its clock going five times as fast as real time.
 */
class Events implements BRtmCloud.BRtmResultCallback {

    /**
     * Package-private, so a test can read lines directly, as TransactionRouterTest does.
     */
    final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

    /** Waits up to five seconds for an event that starts with prefix; earlier events are skipped. */
    String await(String prefix) throws InterruptedException {
        String event = poll(prefix, 5000);
        if (event == null) {
            // The message lists what is left in the queue, to show which events came instead.
            fail("no event '" + prefix + "', left: " + queue);
        }
        return event;
    }

    void assertNone(String prefix, long millis) throws InterruptedException {
        // Consumes every event during the window, and passes if none starts with prefix.
        assertNull(poll(prefix, millis));
    }

    private String poll(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Also runs any keepalive or reconnect tasks that fall due in those 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String event = queue.poll(10, TimeUnit.MILLISECONDS);
            // A line that doesn't match has already been removed from the queue here.
            if (event != null && event.startsWith(prefix)) {
                return event;
            }
        }
        return null;
    }

    @Override public void onConnectionSuccess() { queue.add("connected"); }
    @Override public void onReConnectionSuccess() { queue.add("reconnected"); }
    @Override public void onConnectionClosed(int code, String reason) { queue.add("closed " + code); }
    @Override public void onNetworkAvailable(boolean isAvailable) { queue.add("network " + isAvailable); }
    @Override public void onFailure(ErrorInfo errorInfo) { queue.add("failure " + errorInfo.getErrorCode()); }
    @Override public void onLoginSuccess() { queue.add("login"); }
    @Override public void onRoomUserJoined(UserInfo user) { queue.add("joined " + user.userId + " " + user.userName); }
    @Override public void onRoomUserLeaved(UserInfo user) { queue.add("left " + user.userId); }
    @Override public void onMessageReceived(UserInfo user, String message) { queue.add("message " + user.userId + " " + message); }

    @Override
    public void onRoomUsers(List<UserInfo> users) {
        // Gives lines such as users 1 2, with the ids in the list's order.
        StringBuilder ids = new StringBuilder("users");
        for (UserInfo user : users) {
            ids.append(' ').append(user.userId);
        }
        queue.add(ids.toString());
    }
}
