package com.baidu.cloud.network.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.baidu.cloud.network.util.Logging;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The signalling connection over an OkHttp WebSocket. Observer calls come on OkHttp's threads
 * (and, for network state, on ConnectivityManager's). Only the newest socket reports: one that
 * was dropped by reConnect stays quiet.
 */
public class BRtmConnectionImpl implements BRtmConnection {

    public static final String LOG_TAG = "BRtmConnection";

    private final OkHttpClient client = new OkHttpClient();
    private BRtmInterface.BRtmConnectionObserver connectionObserver;
    private BRtmInterface.BRtmMessageObserver messageObserver;
    private String url;
    private volatile WebSocket webSocket;
    private volatile int generation;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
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
        open(false);
    }

    @Override
    public boolean sendMessage(String message) {
        WebSocket socket = webSocket;
        return socket != null && socket.send(message);
    }

    @Override
    public void reConnect() {
        if (url == null) {
            return;
        }
        WebSocket old = webSocket;
        open(true);
        if (old != null) {
            old.cancel();
        }
    }

    @Override
    public void release() {
        enableNetworkState(null, false);
        WebSocket socket = webSocket;
        if (socket != null) {
            socket.close(1000, "release");
        }
    }

    @Override
    public synchronized void enableNetworkState(Context context, boolean enable) {
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        if (!enable || context == null) {
            return;
        }
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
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
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    private void networkChanged(ConnectivityManager.NetworkCallback callback, boolean isOnline) {
        synchronized (this) {
            if (callback != networkCallback || isOnline == online) {
                return;
            }
            online = isOnline;
        }
        Logging.d(LOG_TAG, "network " + (isOnline ? "available" : "lost"));
        if (connectionObserver != null) {
            connectionObserver.onNetworkStateChanged(isOnline);
        }
    }

    private void open(final boolean reconnect) {
        final int current = ++generation;
        Request request = new Request.Builder().url(url).build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                if (current != generation || connectionObserver == null) {
                    return;
                }
                if (reconnect) {
                    connectionObserver.onReConnectionSuccess();
                } else {
                    connectionObserver.onConnectionSuccess();
                }
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                if (current == generation && messageObserver != null) {
                    messageObserver.onMessageReceived(text);
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(code, reason);
                if (current == generation && connectionObserver != null) {
                    connectionObserver.onConnectionClosing(code, reason);
                }
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                if (current == generation && connectionObserver != null) {
                    connectionObserver.onConnectionClosed(code, reason);
                }
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                Logging.e(LOG_TAG, "connection failed: " + t);
                if (current == generation && connectionObserver != null) {
                    connectionObserver.onConnectionFailed(t, response != null ? response.code() : 0);
                }
            }
        });
    }
}
