/*
 * Draws a small 13 by 13 grip and resizes a target composite while the left mouse button drags it.
 * A press records the pointer position and the target's size, moves resize the target at most once
 * every 25 ms with a too-early move deferred through a daemon timer and replayed on the UI thread,
 * and the release applies the final position. A right click during a drag restores the starting
 * size and ignores the rest of that drag. When the target is a shell, the grip hides itself while
 * the shell is maximized, and on disposal it cancels the timer and removes the listener it added
 * to the shell.
 */
package Chatting.widgets;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public final class ResizeGrip extends Canvas {

    /**
     * These set both the default widget size and the extent of the painted pattern measured from
     * the bottom-right corner.
     */
    private static final int GRIP_WIDTH = 13;
    private static final int GRIP_HEIGHT = 13;

    /**
     * Minimum gap between two applied resizes; moves inside the gap are deferred by this much.
     */
    private static final long DRAG_DELAY_MS = 25;

    private ResizeGrip(Composite parent, int style) {
        this(parent, parent.getShell(), style);
    }
    
    /**
     * The grip lives in parent but resizes target, which may be a different composite.
     */
    public ResizeGrip(Composite parent, Composite target, int style) {
        // Style bits other than SWT.FLAT and bit 4 are dropped before reaching Canvas.
        super(parent, filterStyle(style));
        
        this.target = target;

        setSize(GRIP_WIDTH, GRIP_HEIGHT);

        // The cursor is created here and owned by the grip, so the dispose listener below frees
        // it.
        resizeCursor = new Cursor(this.getDisplay(), SWT.CURSOR_SIZENWSE);
        setCursor(resizeCursor);

        this.addListener(SWT.Dispose, new Listener() {
            public final void handleEvent(Event e) {
                if (resizeCursor != null) {
                    resizeCursor.dispose();
                    resizeCursor = null;
                }
            }
        });

        // All drawing is offset from the bottom-right of the client area, so the pattern stays in
        // the corner whatever size the grip is given.
        this.addListener(SWT.Paint, new Listener() {
            public void handleEvent(Event event) {
                Rectangle clientArea = getClientArea();
                // A zero-sized area has nothing to paint, and the negative offsets below would
                // fall outside it.
                if (clientArea.width == 0 || clientArea.height == 0)
                    return;
                Display display = getDisplay();
                Color shadowColor = display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
                Color gripColor = display.getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
                event.gc.setLineWidth(1);
                // Flat style draws a triangle of 2x2 dots, highlight dots one pixel below and
                // right of matching shadow dots.
                if ((getStyle() & SWT.FLAT) != 0) {
                    event.gc.setBackground(gripColor);
                    event.gc.fillRectangle(clientArea.width - 3, clientArea.height - 3, 2, 2);
                    event.gc.fillRectangle(clientArea.width - 7, clientArea.height - 3, 2, 2);
                    event.gc.fillRectangle(clientArea.width - 11, clientArea.height - 3, 2, 2);
                    event.gc.fillRectangle(clientArea.width - 3, clientArea.height - 7, 2, 2);
                    event.gc.fillRectangle(clientArea.width - 7, clientArea.height - 7, 2, 2);
                    event.gc.fillRectangle(clientArea.width - 3, clientArea.height - 11, 2, 2);
                    event.gc.setBackground(shadowColor);
                    event.gc.fillRectangle(clientArea.width - 4, clientArea.height - 4, 2, 2);
                    event.gc.fillRectangle(clientArea.width - 8, clientArea.height - 4, 2, 2);
                    event.gc.fillRectangle(clientArea.width - 12, clientArea.height - 4, 2, 2);
                    event.gc.fillRectangle(clientArea.width - 4, clientArea.height - 8, 2, 2);
                    event.gc.fillRectangle(clientArea.width - 8, clientArea.height - 8, 2, 2);
                    event.gc.fillRectangle(clientArea.width - 4, clientArea.height - 12, 2, 2);
                    event.gc.setForeground(gripColor);
                } else {
                    // Otherwise diagonal lines are drawn, two shadow lines followed by one
                    // highlight line in each band.
                    event.gc.setForeground(shadowColor);
                    event.gc.drawLine(clientArea.width - 3, clientArea.height - 2, clientArea.width - 2, clientArea.height - 3);
                    event.gc.drawLine(clientArea.width - 4, clientArea.height - 2, clientArea.width - 2, clientArea.height - 4);
                    event.gc.drawLine(clientArea.width - 7, clientArea.height - 2, clientArea.width - 2, clientArea.height - 7);
                    event.gc.drawLine(clientArea.width - 8, clientArea.height - 2, clientArea.width - 2, clientArea.height - 8);
                    event.gc.drawLine(clientArea.width - 11, clientArea.height - 2, clientArea.width - 2, clientArea.height - 11);
                    event.gc.drawLine(clientArea.width - 12, clientArea.height - 2, clientArea.width - 2, clientArea.height - 12);
                    event.gc.setForeground(gripColor);
                    event.gc.drawLine(clientArea.width - 5, clientArea.height - 2, clientArea.width - 2, clientArea.height - 5);
                    event.gc.drawLine(clientArea.width - 9, clientArea.height - 2, clientArea.width - 2, clientArea.height - 9);
                    event.gc.drawLine(clientArea.width - 13, clientArea.height - 2, clientArea.width - 2, clientArea.height - 13);
                }
                // With bit 4 kept, edge lines extend along the bottom and right when the painted
                // area is wider or taller than the grip.
                if ((getStyle() & 4) != 0) {
                    if (event.width > GRIP_WIDTH) {
                        event.gc.drawLine(0, clientArea.height - 1, clientArea.width - GRIP_WIDTH - 1, clientArea.height - 1);
                    }
                    if (event.height > GRIP_HEIGHT) {
                        event.gc.drawLine(clientArea.width - 1, 0, clientArea.width - 1, clientArea.height - GRIP_HEIGHT - 1);
                    }
                }
            }
        });

        this.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                // Positions are in grip coordinates; applyDrag compares later pointer positions
                // against these.
                if (event.button == 1) {
                    dragStartX = event.x;
                    dragStartY = event.y;
                    Point size = target.getSize();
                    startWidth = size.x;
                    startHeight = size.y;
                    // Clearing restored re-enables move and release handling for the new drag.
                    restored = false;
                } else if (event.button == 3 && (event.stateMask & SWT.BUTTON1) != 0) {
                    // right click while dragging restores the size from the drag start
                    if (startWidth > 0 && startHeight > 0) {
                        target.setSize(startWidth, startHeight);
                        // Zeroing the start size means a second right click in the same drag does
                        // nothing.
                        startWidth = startHeight = 0;
                        restored = true;
                    }
                }
            }
        });

        // The listener needs the grip reference because its nested timer task runs outside this
        // instance's event handling.
        this.addListener(SWT.MouseMove, new DragListener(this));

        this.addListener(SWT.MouseUp, new Listener() {
            public void handleEvent(Event event) {
                // A deferred move still waiting must not run after the release, or it could resize
                // the target after the final position.
                if (pendingTask != null) {
                    pendingTask.cancel();
                    pendingTask = null;
                }
                // stateMask on release still reports the button that was held, so only a
                // left-button drag that was not restored is finished here.
                if (!restored && (event.stateMask & SWT.BUTTON1) != 0) {
                    applyDrag(event);
                }
            }
        });

        // The resize listener is only needed for shells, whose maximized state decides visibility.
        final Listener shellResizeListener = (target instanceof Shell) ? new Listener() {
            public void handleEvent(Event event) {
                updateVisibility();
            }
        } : null;

        if (shellResizeListener != null)
            target.addListener(SWT.Resize, shellResizeListener);

        this.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                // The timer thread is stopped with the widget; the shell listener is removed
                // because the shell can outlive the grip.
                timer.cancel();
                if (shellResizeListener != null)
                    target.removeListener(SWT.Resize, shellResizeListener);
            }
        });

        // Applies the initial requested visibility, hiding the grip at once if the shell is
        // already maximized.
        updateVisibility();
    }

    final class DragListener implements Listener {
        
        final ResizeGrip grip;

        DragListener(ResizeGrip grip) {
            this.grip = grip;
        }
        
        public final void handleEvent(Event event) {
            if (!grip.restored && (event.stateMask & SWT.BUTTON1) != 0) {
                if (pendingTask != null) {
                    pendingTask.cancel();
                    pendingTask = null;
                }

                // throttle resizing; a drag arriving too early is applied later
                long curTime = System.currentTimeMillis();
                // If the last applied move was at 1000 ms, a move at 1020 is deferred to about
                // 1045, while a move at 1030 is applied at once.
                if (lastDragTime + DRAG_DELAY_MS < curTime) {
                    grip.applyDrag(event);
                    grip.lastDragTime = curTime;
                } else {
                    // The previous pending task was cancelled above, so only the latest deferred
                    // move survives.
                    grip.pendingTask = new DelayedDragTask(this, event);
                    grip.timer.schedule(grip.pendingTask,  DRAG_DELAY_MS);
                }
            }
        }

        final class DelayedDragTask extends TimerTask {
            final DragListener listener;

            private final Event event;

            DelayedDragTask(final DragListener listener, final Event event) {
                this.listener = listener;
                this.event = event;
            }

            /**
             * This runs on the timer thread; asyncExec hands the work to the UI thread, where SWT
             * widgets may be touched.
             */
            public final void run() {
                event.display.asyncExec(new DragDispatch(this, this, event));
            }
            
            final class DragDispatch implements Runnable {
                
                private DelayedDragTask owner;
                
                private final TimerTask executingTask;
                private final Event event;

                DragDispatch(DelayedDragTask owner, final TimerTask executingTask, final Event event) {
                    this.owner = owner;
                    this.executingTask = executingTask;
                    this.event = event;
                }

                public final void run() {
                    // skip if a newer task has replaced this one
                    if (executingTask != owner.listener.grip.pendingTask) return;
                    owner.listener.grip.applyDrag(this.event);
                    
                }
            }
            

        }
    }

    /**
     * The new size grows by however far the pointer has moved from the drag start: a 300x200
     * target with start (5,5) and pointer (25,15) becomes 320x210.
     */
    private void applyDrag(Event event) {
        Rectangle limits;
        // A shell may grow to the display's client area; any other target is bounded by its
        // parent's client area mapped to display coordinates.
        if (target instanceof Shell) {
            limits = getDisplay().getClientArea();
        } else {
            limits = getDisplay().map(target.getParent(), null, target.getParent().getClientArea());
        }
        // The far corner of the limits, converted to grip coordinates, caps the pointer so the
        // target cannot be dragged past that edge.
        Point max = toControl(limits.x + limits.width - 1, limits.y + limits.height - 1);
        event.x = Math.min(event.x, max.x);
        event.y = Math.min(event.y, max.y);
        Point size = target.getSize();
        int newWidth = size.x + event.x - dragStartX;
        int newHeight = size.y + event.y - dragStartY;
        // With minSize null there is no lower bound on the new size.
        if (minSize != null) {
            newWidth = Math.max(minSize.x, newWidth);
            newHeight = Math.max(minSize.y, newHeight);
        }
        // setSize is skipped when nothing changed, avoiding needless resize events.
        if (newWidth != size.x || newHeight != size.y)
            target.setSize(newWidth, newHeight);
    }

    /**
     * For a shell, the grip is shown only if visibility was requested and the shell is not
     * maximized; other targets follow the request alone.
     */
    private void updateVisibility() {
        if (target instanceof Shell) {
            boolean isVisible = super.getVisible();
            boolean isMaximized = ((Shell) target).getMaximized();
            boolean makeVisible = visibleRequested && !isMaximized;
            if (isVisible != makeVisible)
                super.setVisible(makeVisible);
        } else if (visibleRequested != super.getVisible()) {
            super.setVisible(visibleRequested);
        }
    }

    /**
     * A caller-supplied hint is returned as is; there is no other sizing logic.
     */
    public final Point computeSize(int wHint, int hHint, boolean changed) {
        
        checkWidget();
        // Without a hint the grip reports its fixed 13 by 13 size.
        if (wHint == SWT.DEFAULT)
            wHint = GRIP_WIDTH;
        if (hHint == SWT.DEFAULT)
            hHint = GRIP_HEIGHT;

        return new Point(wHint, hHint);
    }

    private static int filterStyle(int style) {
        int mask = SWT.FLAT | 4;
        return style & mask;
    }
    
    /**
     * Returning false means the grip never takes keyboard focus.
     */
    public final boolean setFocus() {
        checkWidget();
        return false;
    }

    public final boolean isReparentable() {
        checkWidget();
        return false;
    }

    private void setMinimumSize(Point p) {
        checkWidget();
        minSize = p;
    }
    
    private void setMinimumSize(int width, int height) {
        checkWidget();
        minSize = new Point(width, height);
    }

    /**
     * Reports the requested visibility, which can be true while the grip is hidden for a maximized
     * shell.
     */
    @Override
    public final boolean getVisible() {
        checkWidget();
        return visibleRequested;
    }

    @Override
    public final void setVisible(boolean visible) {
        checkWidget();
        visibleRequested = visible;
        updateVisibility();
    }

    /**
     * The caller's wish, kept apart from actual visibility so maximizing and restoring a shell can
     * hide and reshow the grip.
     */
    private boolean visibleRequested = true;

    int dragStartX;
    
    int dragStartY;

    private int startWidth;

    private int startHeight;
    
    /**
     * Set by a right-click restore; move and release handlers ignore the drag until the next left
     * press clears it.
     */
    boolean restored;

    private Cursor resizeCursor;

    Composite target;

    Point minSize;

    volatile long lastDragTime;

    /**
     * The true argument makes this a daemon timer thread, so it does not keep the JVM alive.
     */
    Timer timer = new Timer(true);

    /**
     * The latest deferred move, or null; also compared by DragDispatch to detect superseded tasks.
     */
    TimerTask pendingTask;

}
