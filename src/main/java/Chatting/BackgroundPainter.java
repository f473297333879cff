/*
 * Fills the whole client area of the composite it listens on with the system white colour each
 * time that composite is painted.
 */
package Chatting;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * 白色背景繪製
 */
final class BackgroundPainter implements PaintListener {
    private ChatWindow owner;

    BackgroundPainter(ChatWindow owner) {
        this.owner = owner;
    }

    public final void paintControl(PaintEvent event) {
        Display display = event.display;
        GC gc = event.gc;
        // The cast assumes the listener is only added to a Composite; on any other widget type
        // this line throws ClassCastException.
        Rectangle clientArea = ((Composite)event.widget).getClientArea();
        gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(clientArea.x, clientArea.y, clientArea.width, clientArea.height);
        this.owner.chatPane.getBounds();
    }
}
