/*
 * Repaints the left spacer's background into an offscreen image and sets that image as the
 * spacer's background. The image is cached on the spacer under the "double-buffer-image" key and
 * is rebuilt only when the spacer's size changes.
 */
package Chatting;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 雙緩衝繪圖(左側背景)
 */
final class BufferedImagePainter implements Listener {
    private ChatWindow owner;

    BufferedImagePainter(ChatWindow owner) {
        this.owner = owner;
    }

    public final void handleEvent(Event event) {
        Point size = this.owner.leftSpacer.getSize();
        // An image can't be made with no area, as before the first layout.
        if(size.x == 0 || size.y == 0) {
            return;
        }

        Image buffer = (Image)this.owner.leftSpacer.getData("double-buffer-image");
        // A size mismatch, e.g. a cached 10x200 image after the spacer grows to 10x240, disposes
        // the old image and makes a new one that covers the whole area.
        if(buffer == null || buffer.getBounds().width != this.owner.leftSpacer.getSize().x || buffer.getBounds().height != this.owner.leftSpacer.getSize().y) {
            if(buffer != null) {
                buffer.dispose();
            }

            buffer = new Image(this.owner.display, this.owner.leftSpacer.getSize().x, this.owner.leftSpacer.getSize().y);
            this.owner.leftSpacer.setData("double-buffer-image", buffer);
        }

        GC gc = new GC(buffer);
        gc.setBackground(this.owner.lightBlueColor);
        Rectangle bounds = buffer.getBounds();
        int width = bounds.width;
        int height = bounds.height;
        gc.fillRectangle(0, 0, width + 1, height);
        bounds = this.owner.top2LeftImage.getBounds();
        int imageWidth = bounds.width;
        int imageHeight = bounds.height;
        // The image keeps its own width but is stretched to the full height, e.g. a 10x50 source
        // becomes 10x240; any width to its right stays light blue.
        gc.drawImage(this.owner.top2LeftImage, 0, 0, imageWidth, imageHeight, 0, 0, imageWidth, height);
        gc.dispose();
        this.owner.leftSpacer.setBackgroundImage(buffer);
    }
}
