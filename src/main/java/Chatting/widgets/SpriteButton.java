package Chatting.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * An image mapped pushbutton control.
 * The picture used to render the button is obtained from a sprite image
 * whose frames lie side by side, each frame representing the image for
 * one of the 4 states: normal, hovered, selected and disabled.
 * <p>
 * The button is implemented with a label and a paint listener.
 */
public final class SpriteButton {

    /**
     * Frame indices into the sprite: 0 normal, 1 hovered, 2 selected, 3 disabled. The state times
     * frameWidth gives the frame's left edge.
     */
    private static final int STATE_NORMAL = 0;
    private int cachedX;
    private int cachedY;
    private int cachedFlags;
    
    Image image;
    int state = STATE_NORMAL;

    int frameWidth = 0;
    int frameHeight = 0;
    
    private boolean selected = false;
    private boolean enabled = true;
    
    public Label label;
    
    /**
     * Create a new SpriteButton to use an image
     */
    public SpriteButton(final Composite parent, final Image sprite, int frameWidth, int frameHeight) {
        // The label draws nothing itself; the paint listener below paints the whole face from the
        // sprite.
        label = new Label(parent, SWT.NO_BACKGROUND);
        image = sprite;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        label.addPaintListener(new PaintHandler(this));
    }

    private void attachPainter() {
        label.addPaintListener(new PaintHandler(this));
    }

    public final void addListener(int eventType, Listener l) {
        label.addListener(eventType, l);
    }
    
    public final void hide(boolean visible) {
        label.setVisible(false);
    }

    public final void setBounds(int x, int y, int width, int height) {
        label.setBounds(x, y, width, height);
    }

    public final boolean isSelected() {
        boolean ret = false;  // indicate if the button is selected (clicked)
        // The button counts as selected when state is 2, the selected frame.
        if (this.state == 2) {
            ret = true;
        }
        return ret;
    }

    public final void setSelected(boolean bSelected) {
        // A disabled button ignores selection changes and stays on its disabled frame.
        if (!enabled) {
            return;
        }
        selected = bSelected;
        if(bSelected){
            state = 2;
        }else{
            state = STATE_NORMAL;
        }
        label.redraw();
    }

    public final void setActive(boolean active) {
        if (!enabled) {
            return;
        }
        if(active){
            setSelected(active);
        }else{
            state = 2;
            label.redraw();
        }
    }

    public final boolean hitTest(int x, int y) {
        boolean hit = false; // whether the button is hit or not

        Rectangle bounds = label.getBounds();
        if (bounds.contains(x + bounds.x, y+ bounds.y)) {
            hit = true;
        }
        // As with hover, a selected or disabled button keeps its frame.
        if (enabled && !selected) {
            state = hit ? 1 : STATE_NORMAL;
        }
        label.redraw();
        return hit;
    }

    public final void setHovered() {
        if (!enabled) {
            return;
        }
        // Hover never replaces the selected frame; only an unselected button shows the hover
        // frame.
        if(!selected){
            state = 1;
            label.redraw();
        }
    }

    public final void clearHover() {
        if (!enabled) {
            return;
        }
        if(!selected){
            state = STATE_NORMAL;
            label.redraw();
        }
    }

    /**
     * Unlike the other setters, this runs even when the button is disabled.
     */
    public final void reset() {
        selected = false;
        state = STATE_NORMAL;
        label.redraw();
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            // State 3 selects the fourth frame, so the sprite must be at least four frames wide.
            state = 3;
        } else {
            state = STATE_NORMAL;
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }
 
    final static class PaintHandler implements PaintListener {
        
        private SpriteButton owner;

        PaintHandler(SpriteButton button) {
            owner = button;
        }

        /**
         * Copies only the current frame from the sprite to the label's origin. With frameWidth 20
         * and state 2, source x is 40 and the copied region is 40..59.
         */
        public final void paintControl(final PaintEvent e) {
            // draw the frame of the current state
            e.gc.drawImage(owner.image, 
                    owner.state * owner.frameWidth, 0,
                    owner.frameWidth, owner.frameHeight, 
                    0, 0, owner.frameWidth,
                    owner.frameHeight);
        }
    }

}
