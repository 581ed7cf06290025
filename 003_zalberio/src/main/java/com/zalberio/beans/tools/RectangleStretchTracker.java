package com.zalberio.beans.tools;

import java.awt.Graphics;

/**
 * A rubber-band rectangle with opposite corners at the anchor and the stretched point.
 */
public class RectangleStretchTracker extends SelectionPolygonBase {

    public void drawCurrent(Graphics g) {
        // Min and abs give the same rectangle whichever way the mouse is dragged from the anchor.
        int x = (int) Math.min(anchorPt.x, stretchedPt.x);
        int y = (int) Math.min(anchorPt.y, stretchedPt.y);
        int w = (int) Math.abs(stretchedPt.x - anchorPt.x);
        int h = (int) Math.abs(stretchedPt.y - anchorPt.y);
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }
}
