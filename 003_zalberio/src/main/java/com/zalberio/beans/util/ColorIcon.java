/*
 * Paints a fixed-size swatch: a black one-pixel outline, the given color inside it, and optional
 * black text centred across the width.
 */
package com.zalberio.beans.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;

public class ColorIcon implements Icon, Serializable
{
    protected Color color;
    protected String text;
    protected int width;
    protected int height;

    public ColorIcon(Color c, String text, int w, int h)
    {
        color = c;
        this.text = text;
        width = w;
        height = h;
    }


    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        // draw border
        g.setColor(Color.black);
        // Width minus one is used because drawRect covers width+1 pixels, so a 100x15 icon gets an
        // outline exactly 100 by 15.
        g.drawRect(x,y,width - 1,height - 1);

        // draw fill area
        g.setColor(color);
        // The fill starts one pixel in and is two pixels smaller, so for 100x15 it covers 98x13
        // inside the outline.
        g.fillRect(x + 1,y + 1,width - 2,height - 2);

        // draw text label
        if (text != null)
        {
            FontMetrics fm = g.getFontMetrics();

            g.setColor(Color.black);
            // try and keep it centred in the icon
            g.drawString(text, x + ((width - fm.stringWidth(text)) / 2),
                         y + 1 + (height - (fm.getAscent() / 2)));
        }
    }

    public int getIconWidth()
    {
        return width;
    }

    public int getIconHeight()
    {
        return height;
    }
}
