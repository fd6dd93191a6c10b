/*
 * Abstract base that exposes a message only through its text.
 */
package com.baidu.cloud.network.internal;

/**
 * 消息实体
 */
public abstract class BRtmMessage {

    public abstract String getText();
}
