/*
 * Forwards every event it receives, of any type, to the owner's paintBottomBar, which does the
 * actual redraw.
 */
package Chatting;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 觸發底部列重繪
 */
final class RefreshListener implements Listener {
    RefreshListener(ChatWindow owner) {
        this.owner = owner;
    }

    private ChatWindow owner;

    public final void handleEvent(Event event) {
        this.owner.paintBottomBar();
    }
}
