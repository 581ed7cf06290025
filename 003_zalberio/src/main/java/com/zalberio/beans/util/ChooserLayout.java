/*
 * Wraps a file chooser's own LayoutManager, passing component registration and sizing on to it and
 * adding twice the margin to each preferred and minimum size. layoutContainer lets the wrapped
 * layout place the children first, then scales every child into the area left inside the margin.
 */
package com.zalberio.beans.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JFileChooser;

/**
 * Lays out a file chooser placed in a tab: its own layout does the work, inside a margin of the
 * given size on every side.
 */
public class ChooserLayout implements LayoutManager {

    private LayoutManager chooserLayout;
    private int margin;

    public ChooserLayout(JFileChooser chooser, int margin) {
        this.chooserLayout = chooser.getLayout();
        this.margin = margin;
    }

    public void addLayoutComponent(String name, Component comp) {
        chooserLayout.addLayoutComponent(name, comp);
    }

    public void removeLayoutComponent(Component comp) {
        chooserLayout.removeLayoutComponent(comp);
    }

    public Dimension preferredLayoutSize(Container parent) {
        Dimension d = chooserLayout.preferredLayoutSize(parent);
        return new Dimension(d.width + 2 * margin, d.height + 2 * margin);
    }

    public Dimension minimumLayoutSize(Container parent) {
        Dimension d = chooserLayout.minimumLayoutSize(parent);
        return new Dimension(d.width + 2 * margin, d.height + 2 * margin);
    }

    public void layoutContainer(Container parent) {
        chooserLayout.layoutContainer(parent);
        Component[] children = parent.getComponents();
        Insets in = parent.getInsets();
        int w = parent.getWidth() - in.left - in.right;
        int h = parent.getHeight() - in.top - in.bottom;
        // When the inner area is no more than twice the margin in either direction, the children
        // keep the wrapped layout's bounds unscaled.
        if (w <= 2 * margin || h <= 2 * margin) {
            return;
        }
        // shrink the chooser's own arrangement into the margin
        double sx = (double) (w - 2 * margin) / w;
        // Example: an inner width of 400 and a margin of 10 give sx = 380 / 400 = 0.95, so a child
        // 100 past the left inset moves to 10 + 95, and a width of 200 becomes 190.
        double sy = (double) (h - 2 * margin) / h;
        for (int i = 0; i < children.length; i++) {
            Component c = children[i];
            int x = in.left + margin + (int) ((c.getX() - in.left) * sx);
            int y = in.top + margin + (int) ((c.getY() - in.top) * sy);
            c.setBounds(x, y, (int) (c.getWidth() * sx), (int) (c.getHeight() * sy));
        }
    }
}
