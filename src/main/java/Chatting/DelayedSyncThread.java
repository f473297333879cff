/*
 * Waits 100 ms, then runs the owner's onRoomJoined on the UI thread with whatever pendingMessage
 * holds at that moment.
 */
package Chatting;

/**
 * 延遲同步緒: 延遲後在UI緒執行命令
 */
final class DelayedSyncThread extends Thread {
    DelayedSyncThread(ChatWindow owner) {
        this.owner = owner;
    }

    final ChatWindow owner;
    
    public final void run() {
        try {
            // An interrupt during this sleep is swallowed by the outer catch, and onRoomJoined is
            // then skipped.
            sleep(100L);
            owner.display.syncExec(new Runnable() {
                public final void run() {
                    try {
                        owner.onRoomJoined(owner.pendingMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
        }

    }
}
