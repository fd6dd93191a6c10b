/*
 * Abstracts the signalling link. Observers are set first, initConnection opens it, sendMessage
 * reports success as a boolean, reConnect replaces the link and release closes it.
 */
package com.baidu.cloud.network.internal;

import android.content.Context;

/**
 * The signalling connection to the room server.
 */
public interface BRtmConnection {

    void setConnectionObserver(BRtmInterface.BRtmConnectionObserver observer);

    void setMessageObserver(BRtmInterface.BRtmMessageObserver observer);

    void initConnection(String url, BRtmParams params);

    boolean sendMessage(String message);

    void reConnect();

    void release();

    void enableNetworkState(Context context, boolean enable);
}
