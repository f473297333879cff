/*
 * Tests SpriteButton's selection and hover states and RegionLayout's placement of children on a
 * Shell of the default Display. JUnit builds a new instance for each test, so each test gets its
 * own shell, and the display is disposed after each test.
 */
package Chatting.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/** SpriteButton's state rules and RegionLayout's regions. */
public class WidgetsTest {

    final Display display = Display.getDefault();
    final Shell shell = new Shell(display);

    @After
    public void dispose() {
        // Disposing the display also disposes the shell and every widget on it.
        display.dispose();
    }

    @Test
    public void spriteButtonStates() {
        // A blank image is enough: only the button's state is checked, never its pixels.
        Image sprite = new Image(display, 80, 20);
        SpriteButton button = new SpriteButton(shell, sprite, 20, 20);
        button.setBounds(10, 10, 20, 20);
        button.setHovered();
        assertEquals(1, button.state);
        button.clearHover();
        assertEquals(0, button.state);
        // Deactivating the button leaves it selected.
        button.setActive(false);
        assertTrue(button.isSelected());
        button.setActive(true);
        button.setHovered();
        button.clearHover();
        assertTrue("a selected button keeps its frame", button.isSelected());
        // hitTest takes points relative to the button: x 25 is past its 20-pixel width, while 5,5
        // is inside.
        assertFalse(button.hitTest(25, 5));
        assertTrue("a release off a selected button keeps its frame", button.isSelected());
        button.setSelected(false);
        assertFalse(button.isSelected());
        // On an unselected button a hit sets state 1 and a miss sets it back to 0.
        assertTrue(button.hitTest(5, 5));
        assertEquals(1, button.state);
        assertFalse(button.hitTest(25, 5));
        assertEquals(0, button.state);
        button.setSelected(true);
        // reset clears the selection.
        button.reset();
        assertFalse(button.isSelected());
        sprite.dispose();
    }

    /**
     * computeSize ignores the hints, so the layout always sees this fixed preferred size.
     */
    static Composite child(Composite parent, int region, int width, int height) {
        Composite c = new Composite(parent, SWT.NONE) {
            public Point computeSize(int wHint, int hHint, boolean changed) {
                return new Point(width, height);
            }
        };
        c.setLayoutData(new RegionLayout.RegionData(region));
        return c;
    }

    @Test
    public void regionLayoutPlacesBordersAroundTheCenter() {
        Composite parent = new Composite(shell, SWT.NONE);
        parent.setLayout(new RegionLayout());
        // Going by the asserts, region 0 is top, 1 bottom, 2 center, 3 right and 4 left; 7 is none
        // of them.
        Composite top = child(parent, 0, 300, 30);
        Composite bottom = child(parent, 1, 200, 33);
        Composite center = child(parent, 2, 200, 100);
        Composite right = child(parent, 3, 6, 30);
        Composite left = child(parent, 4, 50, 30);
        Composite ignored = child(parent, 7, 10, 10);
        // Width is max(top 300, bottom 200, left 50 + center 200 + right 6 = 256) = 300; height is
        // 30 + 33 + max(30, 100, 30) = 163.
        assertEquals(new Point(300, 163), parent.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
        parent.setSize(400, 300);
        parent.layout(true);
        Rectangle area = parent.getClientArea();
        assertEquals(new Rectangle(0, 0, area.width, 30), top.getBounds());
        assertEquals(new Rectangle(0, area.height - 33, area.width, 33), bottom.getBounds());
        // The middle row lies between the top and bottom heights: area.height - 30 - 33.
        assertEquals(new Rectangle(0, 30, 50, area.height - 63), left.getBounds());
        assertEquals(new Rectangle(area.width - 6, 30, 6, area.height - 63), right.getBounds());
        // The center takes what left and right leave: x 50 and width area.width - 50 - 6.
        assertEquals(new Rectangle(50, 30, area.width - 56, area.height - 63), center.getBounds());
        // A child with an unknown region is never given bounds and stays at 0,0,0,0.
        assertEquals(new Rectangle(0, 0, 0, 0), ignored.getBounds());
        // a disposed child leaves its region
        left.dispose();
        parent.layout(true);
        // With left gone, the center starts at x 0 and only the right border's 6 pixels are taken
        // from its width.
        assertEquals(new Rectangle(0, 30, area.width - 6, area.height - 63), center.getBounds());
    }
}
