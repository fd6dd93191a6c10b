/*
 * Feeds raw JSON replies to RoomManager's transaction router with no socket at all. Replies go by
 * transaction id to registered callbacks, and session events go to the result callback.
 */
package app.rtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransactionRouterTest {

    @Test
    public void routesRepliesByTransactionOnceAndEventsToTheSessionHandler() throws Exception {
        RoomManager room = new RoomManager();
        Events events = new Events();
        room.setResultCallback(events);
        final List<String> replies = new ArrayList<>();
        TransactionRouter.TransactionCallback callback = new TransactionRouter.TransactionCallback(true) {
            @Override
            public void onJsonSuccess(JSONObject response) {
                replies.add("success " + response.optString("janus"));
            }

            @Override
            public void onJsonError(JSONObject response) {
                replies.add("error " + response.optString("janus"));
            }
        };
        room.transactions.registerHandler("t1", callback);
        room.transactions.registerHandler("t2", callback);

        // The first reply to t1 is routed. A second one finds no handler, so each handler takes
        // only one reply.
        assertTrue(room.transactions.dispatch("{\"janus\":\"ack\",\"transaction\":\"t1\"}"));
        assertFalse(room.transactions.dispatch("{\"janus\":\"ack\",\"transaction\":\"t1\"}"));
        // A nack goes to onJsonError rather than onJsonSuccess.
        room.transactions.dispatch("{\"janus\":\"nack\",\"transaction\":\"t2\",\"error_code\":458}");
        assertEquals("[success ack, error nack]", replies.toString());

        // Data marked internal is not passed on as a message. Only the second event gives a line,
        // and the queue is empty afterwards.
        room.transactions.dispatch("{\"janus\":\"sessionevent\",\"recvdata\":{\"from\":\"7\",\"data\":\"secret\",\"internal\":true}}");
        room.transactions.dispatch("{\"janus\":\"sessionevent\",\"recvdata\":{\"from\":\"7\",\"data\":\"hi\"}}");
        assertEquals("message 7 hi", events.queue.poll());
        assertTrue(events.queue.isEmpty());
    }
}
