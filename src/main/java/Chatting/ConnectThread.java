/*
 * On its own thread, creates the owner's ChatSession, sets its ports and restart flag, connects,
 * then runs the session's message loop, which holds this thread while it runs.
 */
package Chatting;

import Chatting.Com.ChatSession;

/**
 * 連接緒
 */
final class ConnectThread extends Thread {
    ConnectThread(ChatWindow owner) {
        this.owner = owner;
    }

    private ChatWindow owner;

    public final void run() {
        this.owner.ipc = new ChatSession(this.owner.self);
        this.owner.ipc.setPort(0);
        this.owner.ipc.setListenPort(this.owner.ipcPort);
        this.owner.ipc.setForceRestart(false);
        this.owner.ipc.connect();
        this.owner.ipc.runMessageLoop();
    }
}
