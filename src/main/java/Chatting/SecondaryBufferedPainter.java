/*
 * Repaints the right spacer's background into an offscreen image and sets that image as the
 * spacer's background. The image is cached on the spacer under the "double-buffer-image" key and
 * is rebuilt, with the old one disposed, only when the spacer's size changes.
 */
package Chatting;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 雙緩衝繪圖(右側背景)
 */
final class SecondaryBufferedPainter implements Listener {
    private ChatWindow owner;

    SecondaryBufferedPainter(ChatWindow owner) {
        this.owner = owner;
    }

    public final void handleEvent(Event event) {
        Point size = this.owner.rightSpacer.getSize();
        // An image can't be made with no area, as before the first layout.
        if(size.x == 0 || size.y == 0) {
            return;
        }

        Image buffer = (Image)this.owner.rightSpacer.getData("double-buffer-image");
        // A size mismatch, e.g. a cached 12x300 image after a resize to 12x360, replaces the image
        // so the background covers the whole spacer.
        if(buffer == null || buffer.getBounds().width != this.owner.rightSpacer.getSize().x || buffer.getBounds().height != this.owner.rightSpacer.getSize().y) {
            if(buffer != null) {
                buffer.dispose();
            }

            buffer = new Image(this.owner.display, this.owner.rightSpacer.getSize().x, this.owner.rightSpacer.getSize().y);
            this.owner.rightSpacer.setData("double-buffer-image", buffer);
        }

        GC gc = new GC(buffer);
        gc.setBackground(this.owner.lightBlueColor);
        Rectangle bounds = buffer.getBounds();
        int width = bounds.width;
        int height = bounds.height;
        gc.fillRectangle(0, 0, width + 1, height);
        bounds = this.owner.top2RightImage.getBounds();
        int imageWidth = bounds.width;
        int imageHeight = bounds.height;
        // The image keeps its own width but is stretched to the full height, e.g. a 12x50 source
        // becomes 12x360; any width to its right stays light blue.
        gc.drawImage(this.owner.top2RightImage, 0, 0, imageWidth, imageHeight, 0, 0, imageWidth, height);
        gc.dispose();
        this.owner.rightSpacer.setBackgroundImage(buffer);
    }
}
