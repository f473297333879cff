/*
 * Repaints the custom title bar into a cached offscreen image and sets it as the bar's background,
 * rebuilding the image only when the bar's size changes. The same pass positions the minimize,
 * close and user buttons, so their places follow the bar width, and creates the owner's bold font
 * on first use.
 */
package Chatting;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 標題欄雙緩衝繪製
 */
final class ToolbarPainter implements Listener {
    private ChatWindow owner;

    ToolbarPainter(ChatWindow owner) {
        this.owner = owner;
    }

    public final void handleEvent(Event event) {
        Point size = this.owner.topBar.getSize();
        // An image can't be made with no area, as before the first layout.
        if(size.x == 0 || size.y == 0) {
            return;
        }

        Image buffer = (Image)this.owner.topBar.getData("double-buffer-image");
        // A size change, e.g. a maximized window widening the bar, disposes the cached image and
        // makes one at the new size.
        if(buffer == null || buffer.getBounds().width != this.owner.topBar.getSize().x || buffer.getBounds().height != this.owner.topBar.getSize().y) {
            if(buffer != null) {
                buffer.dispose();
            }

            buffer = new Image(this.owner.display, this.owner.topBar.getSize().x, this.owner.topBar.getSize().y);
            this.owner.topBar.setData("double-buffer-image", buffer);
        }

        GC gc = new GC(buffer);
        gc.setBackground(this.owner.lightBlueColor);
        Rectangle bounds = buffer.getBounds();
        int width = bounds.width;
        gc.fillRectangle(0, 0, width + 1, bounds.height);
        Rectangle imageBounds = this.owner.topBackgroundImage.getBounds();
        int imageWidth = imageBounds.width;
        int imageHeight = imageBounds.height;
        // Keeps six-pixel margins: for a width of 400 the stretched background runs from x=6 to
        // x=394, and the right cap is drawn at 394.
        int rightEdge = width - 6;
        gc.drawImage(this.owner.topBackgroundImage, 0, 0, imageWidth, imageHeight, 6, 0, rightEdge - 6, imageHeight);
        gc.drawImage(this.owner.topLeftImage, 0, 0);
        gc.drawImage(this.owner.topRightImage, rightEdge, 0);
        gc.drawImage(this.owner.topCenterLeftImage, 30, 0);
        int centerEnd = width - 130;
        // The source rectangle reuses the background image's size; for width 400, centerEnd is 270
        // and the strip runs from 52 to 320, where the right center piece is drawn.
        gc.drawImage(this.owner.topCenterCenterImage, 0, 0, imageWidth, imageHeight, 52, 0, centerEnd - 30 - 22 + 50, imageHeight);
        gc.drawImage(this.owner.topCenterRightImage, centerEnd + 50, 0);
        // For width 400, minimize sits at x=354 and close at x=374, both 20x20 at y=5, so close
        // ends at 394, where the right cap starts.
        this.owner.minimizeButton.setBounds(centerEnd + 27 + 27 + 30, 5, 20, 20);
        this.owner.closeButton.setBounds(centerEnd + 27 + 27 + 30 + 20, 5, 20, 20);
        gc.drawImage(this.owner.flashIconImage, 3, 3);
        this.owner.userButton.setBounds(50, 5, 13, 19);
        gc.setForeground(this.owner.darkBlueColor);
        // The bold font is derived once from the GC's current font, with every FontData set to
        // bold, and stored on the owner so later paints reuse it.
        if(this.owner.font == null) {
            FontData[] fontData = gc.getFont().getFontData();

            for(int index = 0; index < fontData.length; ++index) {
                FontData data = fontData[index];
                data.setStyle(SWT.BOLD);
            }

            this.owner.font = new Font(Display.getCurrent(), fontData);
        }

        gc.setFont(this.owner.font);
        if(this.owner.userLabel != null) {
            // The text is drawn with a transparent background at (64,10), just right of the
            // 13-pixel-wide user button at x=50.
            gc.drawText(this.owner.userLabel, 64, 10, true);
        }

        gc.dispose();
        this.owner.topBar.setBackgroundImage(buffer);
    }
}
