package com.brilelio.grid;

import java.awt.Color;

/**
 * Pairs a z value with a color; a new point is zero and black.
 */
public class InflectionPoint{
    private float zValue = 0.0f;
    private Color color = new Color(0, 0, 0);

    public InflectionPoint(){}

    /**
     * InflectionPoint
     *
     * @param zValue value
     * @param r red value
     * @param g green value
     * @param b blue value
     */
    public InflectionPoint(float zValue, int r, int g, int b){
        this.zValue = zValue;
        // Color rejects any component outside 0 to 255 with IllegalArgumentException, so the point
        // keeps its previous color.
        color = new Color(r, g, b);
    }

    /**
     * setColor
     *
     * @param r red value
     * @param g green value
     * @param b blue value
     */
    public void setColor(int r, int g, int b){
        // Same 0 to 255 rule per component as the constructor.
        color = new Color(r,g,b);
    }

    /**
     * getColor
     *
     * @return color object
     */
    public Color getColor(){
        return color;
    }

    /**
     * setZValue
     *
     * @param zValue value
     */
    public void setZValue(float zValue){
        this.zValue = zValue;
    }

    /**
     * getZValue
     *
     * @return z value
     */
    public float getZValue(){
        return zValue;
    }
}
