package Chatting;

import Chatting.codec.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 首次顯示時啟動緒
 */
final class StartOnEventListener implements Listener {
    StartOnEventListener(ChatWindow owner, Thread pendingThread) {
        this.owner = owner;
        this.pendingThread = pendingThread;
    }

    private final Thread pendingThread;
    private ChatWindow owner;

    public final void handleEvent(Event event) {
        switch(event.type) {
        case SWT.Show:
            // A Thread starts only once, so loaded is set once the first Show has been handled.
            if(!this.owner.loaded) {
                String url = AppContext.getInstance().getComState().userChatUrl;
                if(url != null && url.length() > 0) {
                    // The thread starts only when userChatUrl is non-empty; afterConnected(true) runs
                    // either way.
                    this.pendingThread.start();
                }

                this.owner.afterConnected(true);
                this.owner.loaded = true;
            }
        default:
            break;
        }

    }
}
