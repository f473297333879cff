/*
 * Toggles the shell between maximized and restored on each double-click of the control it listens
 * on; single presses and releases do nothing.
 */
package Chatting;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

/**
 * 雙擊切換最大化/還原
 */
final class MaximizeToggleListener implements MouseListener {
    private ChatWindow owner;

    MaximizeToggleListener(ChatWindow owner) {
        this.owner = owner;
    }

    public final void mouseDoubleClick(MouseEvent event) {
        if(!owner.shell.getMaximized()) {
            owner.shell.setMaximized(true);
        } else {
            owner.shell.setMaximized(false);
        }
    }

    public final void mouseDown(MouseEvent event) {
    }

    public final void mouseUp(MouseEvent event) {
    }
}
