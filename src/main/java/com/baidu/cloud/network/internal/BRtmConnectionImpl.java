/*
 * Keeps one current OkHttp WebSocket to a stored URL and turns its listener events into observer
 * calls. Each open increments a generation counter, and that socket's listener captures the value.
 * Every event is posted to the main looper and dropped there if the counter has moved on; this is
 * how reConnect silences the socket it cancels. Apart from the socket, a default-network callback
 * tracks connectivity and reports only changes of the online flag. Observers must be set before
 * initConnection, because listener events call them with no null check.
 */
package com.baidu.cloud.network.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.baidu.cloud.network.util.Logging;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The signalling connection over an OkHttp WebSocket. Observer calls come on the main looper,
 * where RoomManager runs its keepalive and reconnect tasks. Only the newest socket reports: one
 * that was dropped by reConnect stays quiet.
 */
public class BRtmConnectionImpl implements BRtmConnection {

    public static final String LOG_TAG = "BRtmConnection";

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Both the socket events and the network callbacks run on this handler's main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private BRtmInterface.BRtmConnectionObserver connectionObserver;
    private BRtmInterface.BRtmMessageObserver messageObserver;
    private String url;
    /**
     * Holds the newest socket from open. reConnect replaces it before cancelling the previous one.
     */
    private volatile WebSocket webSocket;
    /**
     * Incremented by each open. A listener compares its captured value with this one on the main
     * looper before delivering.
     */
    private volatile int generation;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The last reported connectivity. Only a change from it reaches the observer.
     */
    private boolean online;

    @Override
    public void setConnectionObserver(BRtmInterface.BRtmConnectionObserver observer) {
        this.connectionObserver = observer;
    }

    @Override
    public void setMessageObserver(BRtmInterface.BRtmMessageObserver observer) {
        this.messageObserver = observer;
    }

    @Override
    public void initConnection(String url, BRtmParams params) {
        this.url = url;
        // params is not read here; only the url is kept, so reConnect can reuse it.
        open(false);
    }

    @Override
    public boolean sendMessage(String message) {
        WebSocket socket = webSocket;
        // Returns false when no socket was ever opened, or when OkHttp refuses the text because
        // the socket is closing or closed or its queue is full.
        return socket != null && socket.send(message);
    }

    @Override
    public void reConnect() {
        // reConnect before initConnection does nothing.
        if (url == null) {
            return;
        }
        WebSocket old = webSocket;
        // The new socket opens first, so the generation moves on before the old one is cancelled.
        // The failure that cancel causes on the old socket then reaches deliver with a stale
        // generation and is dropped.
        open(true);
        if (old != null) {
            old.cancel();
        }
    }

    @Override
    public void release() {
        // Network listening stops first, so no change is reported after release. The generation is
        // not bumped, so this socket's closing and closed events still reach the observer.
        enableNetworkState(null, false);
        WebSocket socket = webSocket;
        if (socket != null) {
            // 1000 is the WebSocket normal-closure code.
            socket.close(1000, "release");
        }
    }

    @Override
    public void enableNetworkState(Context context, boolean enable) {
        // Any earlier callback is unregistered first, so a repeat call replaces it instead of
        // adding a second one. enable false or a null context leaves none registered.
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        if (!enable || context == null) {
            return;
        }
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Seeds the flag from the current network, so a first onAvailable while already online is
        // not reported.
        online = connectivityManager.getActiveNetwork() != null;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                networkChanged(this, true);
            }

            @Override
            public void onLost(Network network) {
                networkChanged(this, false);
            }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback, main);
    }

    private void networkChanged(ConnectivityManager.NetworkCallback callback, boolean isOnline) {
        // Drops late calls from a callback that has since been unregistered, and repeats of the
        // current state.
        if (callback != networkCallback || isOnline == online) {
            return;
        }
        online = isOnline;
        Logging.d(LOG_TAG, "network " + (isOnline ? "available" : "lost"));
        if (connectionObserver != null) {
            connectionObserver.onNetworkStateChanged(isOnline);
        }
    }

    private void open(final boolean reconnect) {
        // The pre-increment gives this socket a number that no earlier socket holds.
        final int current = ++generation;
        Request request = new Request.Builder().url(url).build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                deliver(() -> {
                    if (reconnect) {
                        connectionObserver.onReConnectionSuccess();
                    } else {
                        connectionObserver.onConnectionSuccess();
                    }
                });
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                deliver(() -> messageObserver.onMessageReceived(text));
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // The remote side started the close. Echoing it finishes the close handshake, so
                // onClosed follows.
                socket.close(code, reason);
                deliver(() -> connectionObserver.onConnectionClosing(code, reason));
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                deliver(() -> connectionObserver.onConnectionClosed(code, reason));
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                Logging.e(LOG_TAG, "connection failed: " + t);
                // 0 when there was no HTTP response, e.g. the connection was refused. Otherwise it
                // is the handshake's status.
                int code = response != null ? response.code() : 0;
                deliver(() -> connectionObserver.onConnectionFailed(t, code));
            }

            /** Runs an observer call on the main looper, unless a newer socket has replaced this one. */
            private void deliver(final Runnable call) {
                // Listener methods run on OkHttp threads. The generation check runs when the post
                // executes, so a socket replaced while its post was queued is also dropped.
                main.post(() -> {
                    if (current == generation) {
                        call.run();
                    }
                });
            }
        });
    }
}
