/*
 * Callback contracts of a BRtmConnection. Raw incoming text goes to the message observer; the
 * link's lifecycle and network changes go to the connection observer.
 */
package com.baidu.cloud.network.internal;

/**
 * Observers of a BRtmConnection.
 */
public interface BRtmInterface {

    interface BRtmMessageObserver {
        void onMessageReceived(String message);
    }

    interface BRtmConnectionObserver {
        void onConnectionSuccess();

        void onReConnectionSuccess();

        void onConnectionClosed(int code, String reason);

        void onConnectionClosing(int code, String reason);

        void onConnectionFailed(Throwable e, int code);

        void onNetworkStateChanged(boolean isOnline);
    }
}
