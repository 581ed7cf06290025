package com.zalberio.dp.util;

import com.zalberio.dp.MIRaster;
import com.zalberio.util.DoubleRect;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A special MIRaster instance
 *
 * This class has nothing to draw, defines the bounds it's asked to render
 * and does not need to be disposed.
 */
public class EmptyMIRaster implements MIRaster {

    private int m_Xmin = 0;
    private int m_Ymin = 0;
    private int m_Xmax = 0;
    private int m_Ymax = 0;

    /**
     * The bounds are taken as given; no min/max ordering is enforced.
     */
    public EmptyMIRaster(int minX, int minY, int maxX, int maxY) {
        m_Xmin = minX;
        m_Ymin = minY;
        m_Xmax = maxX;
        m_Ymax = maxY;
    }

    public void draw(Graphics2D g2d) {
        // Nothing to draw
    }

    public void draw(BufferedImage img) {
        // Nothing to draw
    }

    public DoubleRect getBounds() {
        return new DoubleRect(m_Xmin,m_Ymin,m_Xmax,m_Ymax);
    }

    public void dispose() {
        // Nothing to dispose
    }
    
}
