/*
 * Extends the RTM event callbacks with session lifecycle notifications, each taking no arguments.
 */
package app.rtm;

/**
 * Session事件通知接口
 */
public interface SessionCallback extends RtmEventListener {

    void onCreateSuccess();

    void onTrickleEvent();

    void onSetupComplete();

    void onHangupEvent();

    void onMessageEvent();

}
