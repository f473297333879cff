/*
 * When the owner's isHideAllowed() returns false, the shell is hidden and the event cancelled via
 * doit; otherwise openSessionTransfer runs and the event goes ahead.
 */
package Chatting;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 可見性切換監聽: 攔截關閉命令改為隱藏
 */
final class VisibilityToggleListener implements Listener {
    VisibilityToggleListener(ChatWindow owner) {
        this.owner = owner;
    }

    private ChatWindow owner;

    public final void handleEvent(Event event) {
        if(!this.owner.isHideAllowed()) {
            this.owner.shell.setVisible(false);
            event.doit = false;
        } else {
            this.owner.openSessionTransfer();
        }

    }
}
