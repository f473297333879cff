/*
 * Lets the user drag the shell by its top bar: a press on the bar records the press point, moves
 * with a recorded point relocate the shell, and any release clears it.
 */
package Chatting;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 拖曳移動監聽
 */
final class DragMoveListener implements Listener {
    private ChatWindow owner;
    private Point dragStart;
    DragMoveListener(ChatWindow owner) {
        this.owner = owner;
    }

    public final void handleEvent(Event event) {
        switch(event.type) {
        case SWT.MouseDown:
            if(event.widget == this.owner.topBar) {
                this.dragStart = new Point(event.x, event.y);
            }
            return;
        case SWT.MouseUp:
            this.dragStart = null;
            return;
        case SWT.MouseMove:
            if(event.widget == this.owner.topBar && this.dragStart != null) {
                // Subtracting the press offset keeps the grabbed point under the cursor, e.g. a
                // press at (40,8) and a mapped point of (540,308) put the shell at (500,300).
                Point location = this.owner.display.map(this.owner.shell, null, event.x, event.y);
                this.owner.shell.setLocation(location.x - this.dragStart.x, location.y - this.dragStart.y);
            }
        default:
            break;
        }

    }
}
