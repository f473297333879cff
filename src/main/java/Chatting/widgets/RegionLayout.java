/*
 * Arranges a composite's children in up to five regions, top, bottom, left, right and center,
 * chosen by the RegionData each child carries as layout data. assignRegions scans the children,
 * keeps one control per region and caches each control's preferred size plus the overall preferred
 * width and height. computeSize and layout both rebuild that cache on first use or when asked to
 * flush, then only read it. Top and bottom span the full client width, left and right fill the
 * height between them, and center takes whatever is left.
 */
package Chatting.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * A simple layout that uses special Layout data to position children in certain
 * regions: center and borders.
 * 
 */
public final class RegionLayout extends Layout {
    
    /**
     * Meta-data for children, to assign regions
     */
    public static final class RegionData {

        /**
         * A child with RegionData but no explicit region goes to the center; values outside
         * TOP..LEFT are ignored by assignRegions.
         */
        public int region = CENTER;

        public RegionData() {
        }

        public RegionData(int region) {
            this.region = region;
        }
    }

    /**
     * The regions of RegionData; they also index regionControls and regionSizes.
     */
    public static final int TOP = 0;

    public static final int BOTTOM = 1;

    public static final int CENTER = 2;

    public static final int RIGHT = 3;

    public static final int LEFT = 4;

    /**
     * One slot per region constant, null where no child claims that region; if two children name
     * the same region, the later child in the children array wins.
     */
    private Control[] regionControls = new Control[5];

    /**
     * Preferred size per region, with (0,0) for empty regions, so the arithmetic in layout works
     * without null checks on sizes.
     */
    private Point[] regionSizes;

    private int totalWidth;

    private int totalHeight;

    /**
     * A hint other than SWT.DEFAULT is returned unchanged; only a missing hint falls back to the
     * cached preferred total.
     */
    protected final Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        if (regionSizes == null || flushCache) {
            assignRegions(composite.getChildren());
        }
        int width = wHint;
        int height = hHint;
        if (wHint == SWT.DEFAULT) {
            width = totalWidth;
        }
        if (hHint == SWT.DEFAULT) {
            height = this.totalHeight;
        }
        return new Point(width, height);
    }

    /**
     * With a 200x100 client area, top height 20, bottom height 10, left width 30 and right width
     * 40, center is placed at (30,20) with size 130x70.
     */
    protected final void layout(Composite composite, boolean flushCache) {
        if (flushCache || regionSizes == null) {
            assignRegions(composite.getChildren());
        }
        Rectangle bounds = composite.getClientArea();
        if (regionControls[TOP] != null) {
            regionControls[TOP].setBounds(bounds.x, bounds.y, bounds.width, regionSizes[TOP].y);
        }
        if (regionControls[BOTTOM] != null) {
            regionControls[BOTTOM].setBounds(bounds.x, bounds.y + bounds.height - regionSizes[BOTTOM].y, bounds.width, regionSizes[BOTTOM].y);
        }
        // Side regions start below the top strip and stop above the bottom strip; a missing top or
        // bottom contributes a height of 0.
        if (regionControls[LEFT] != null) {
            regionControls[LEFT].setBounds(bounds.x, bounds.y + regionSizes[TOP].y, regionSizes[LEFT].x, bounds.height - regionSizes[TOP].y
                    - regionSizes[BOTTOM].y);
        }
        if (regionControls[RIGHT] != null) {
            regionControls[RIGHT].setBounds(bounds.x + bounds.width - regionSizes[RIGHT].x, bounds.y + regionSizes[TOP].y, regionSizes[RIGHT].x,
                    bounds.height - regionSizes[TOP].y - regionSizes[BOTTOM].y);
        }
        if (regionControls[CENTER] != null) {
            regionControls[CENTER].setBounds(bounds.x + regionSizes[LEFT].x, bounds.y + regionSizes[TOP].y, bounds.width - regionSizes[LEFT].x
                    - regionSizes[RIGHT].x, bounds.height - regionSizes[TOP].y - regionSizes[BOTTOM].y);
        }
    }

    /**
     * Both regionControls and the totals are recomputed from scratch, but the regionSizes array is
     * reused once it exists, with every slot overwritten.
     */
    private void assignRegions(Control[] children) {
        // Regions are filled afresh from the current children.
        regionControls = new Control[5];
        for (int c = 0; c < children.length; c++) {
            Object ld = children[c].getLayoutData();
            if (ld != null && ld instanceof RegionData) {
                RegionData data = (RegionData) ld;
                if (data.region >= 0 && data.region <= LEFT) {
                    regionControls[data.region] = children[c];
                }
            }
        }
        this.totalWidth = 0;
        this.totalHeight = 0;
        if (regionSizes == null) {
            regionSizes = new Point[5];
        }
        // compute preferred size of each region's control
        for (int i = 0; i < regionControls.length; i++) {
            Control control = regionControls[i];
            if (control == null) {
                regionSizes[i] = new Point(0, 0);
            } else {
                // Passing true asks each child to drop its own cached size, so a flush here
                // reaches the children too.
                regionSizes[i] = control.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            }
        }
        // total width
        totalWidth = Math.max(totalWidth, regionSizes[TOP].x);
        // For top 100 wide, left 30, center 60, right 20 and bottom 90, the width is max(100, 110,
        // 90) = 110.
        totalWidth = Math.max(totalWidth, regionSizes[LEFT].x + regionSizes[CENTER].x + regionSizes[RIGHT].x);
        totalWidth = Math.max(totalWidth, regionSizes[BOTTOM].x);
        // total height
        totalHeight = Math.max(regionSizes[LEFT].y, regionSizes[RIGHT].y);
        totalHeight = Math.max(totalHeight, regionSizes[CENTER].y);
        // Only the tallest of left, center and right counts, since they share one row; top and
        // bottom are stacked on it.
        totalHeight += regionSizes[TOP].y + regionSizes[BOTTOM].y;
    }
}
