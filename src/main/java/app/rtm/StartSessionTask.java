/*
 * Runnable that calls startSession on the observer's RoomManager, posted 200 ms after a reconnect
 * succeeds.
 */
package app.rtm;

public class StartSessionTask implements Runnable {
    public final RoomManager.RoomConnectionObserver observer;

    public StartSessionTask(RoomManager.RoomConnectionObserver observer) {
        this.observer =  observer;
    }

    @Override
    public void run() {
        observer.roomManager.startSession();
    }
}
