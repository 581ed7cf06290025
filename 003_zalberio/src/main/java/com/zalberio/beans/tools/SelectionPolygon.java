package com.zalberio.beans.tools;

import java.awt.Graphics;

/**
 * One edge of a polygon being drawn: a line from its anchor to its stretched point.
 */
public class SelectionPolygon extends SelectionPolygonBase {

    public void drawCurrent(Graphics g) {
        g.setColor(color);
        // Only this edge is drawn; earlier edges are drawn by the tool that keeps the points.
        g.drawLine((int) anchorPt.x, (int) anchorPt.y, (int) stretchedPt.x, (int) stretchedPt.y);
    }
}
