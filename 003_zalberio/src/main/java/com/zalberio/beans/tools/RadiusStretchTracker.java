/*
 * getRadius is the Euclidean distance from anchorPt to stretchedPt; drawCurrent draws the circle
 * and the radius line.
 */
package com.zalberio.beans.tools;

import java.awt.Graphics;

/**
 * A rubber-band circle centred on the anchor, through the stretched point.
 */
public class RadiusStretchTracker extends SelectionPolygonBase {

    public double getRadius() {
        double dx = stretchedPt.x - anchorPt.x;
        double dy = stretchedPt.y - anchorPt.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public void drawCurrent(Graphics g) {
        // For example, anchor (10,10) and stretched point (13,14) give radius 5, and the oval's
        // box starts at (5,5) with size 10.
        int r = (int) getRadius();
        g.setColor(color);
        g.drawOval((int) anchorPt.x - r, (int) anchorPt.y - r, 2 * r, 2 * r);
        g.drawLine((int) anchorPt.x, (int) anchorPt.y, (int) stretchedPt.x, (int) stretchedPt.y);
    }
}
