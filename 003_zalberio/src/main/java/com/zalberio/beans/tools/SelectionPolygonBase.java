package com.zalberio.beans.tools;

import com.zalberio.util.DoublePoint;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;

/**
 * A shape stretched with the mouse on the map, from an anchor point (where the mouse was pressed)
 * to a stretched point (where it is now), in screen coordinates.
 */
public abstract class SelectionPolygonBase implements Serializable {

    protected DoublePoint anchorPt = new DoublePoint();
    protected DoublePoint stretchedPt = new DoublePoint();
    protected Color color = Color.black;

    /** Sets both points to the given one. */
    public void initializePoints(DoublePoint pt) {
        // Each point gets its own object, so moving the stretched point never moves the anchor.
        anchorPt = new DoublePoint(pt);
        stretchedPt = new DoublePoint(pt);
    }

    public void updatePointsOnStretch(DoublePoint pt) {
        // Only the stretched point moves; the anchor stays where the stretch began.
        stretchedPt = new DoublePoint(pt);
    }

    public DoublePoint getAnchorPt() {
        return anchorPt;
    }

    public DoublePoint getStretchedPt() {
        return stretchedPt;
    }

    /** Draws the shape between the two points. */
    public abstract void drawCurrent(Graphics g);
}
