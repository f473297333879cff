/*
 * Implements ControlListener with empty move and resize handlers and keeps no reference to the
 * window it receives.
 */
package Chatting;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;

/**
 * 空操作控制項監聽
 */
final class NoopControlListener implements ControlListener {
    NoopControlListener(ChatWindow owner) {
    }

    public final void controlMoved(ControlEvent event) {
    }

    public final void controlResized(ControlEvent event) {
    }
}
