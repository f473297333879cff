/*
 * Runs the given task on the owner's UI thread with syncExec, so this background thread blocks
 * until the task finishes.
 */
package Chatting;

final class SyncExecThread extends Thread {
    private ChatWindow owner;
    private final Runnable task;

    SyncExecThread(ChatWindow owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    public final void run() {
        this.owner.display.syncExec(this.task);
    }
}
