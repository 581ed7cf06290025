package com.zalberio.beans.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Lays out rows of a label and its control: labels in the first column, controls stretched in
 * the second.
 */
public class FormPanel extends JPanel {

    /**
     * The space above every row but the first.
     */
    private int vgap;
    private int hgap;
    private int row = 0;

    /** @param gap the space between rows, between columns and around the form */
    public FormPanel(int gap) {
        this(gap, gap, gap);
    }

    /**
     * @param vgap the space between rows
     * @param hgap the space between a label and its control
     * @param border the space around the form
     */
    public FormPanel(int vgap, int hgap, int border) {
        super(new GridBagLayout());
        this.vgap = vgap;
        this.hgap = hgap;
        setBorder(javax.swing.BorderFactory.createEmptyBorder(border, border, border, border));
    }

    public void addRow(JComponent label, JComponent control) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        // The first row gets no top inset, so the form starts right at the border; hgap on the
        // label's right separates it from its control.
        c.insets = new Insets(row == 0 ? 0 : vgap, 0, 0, hgap);
        add(label, c);
        c = new GridBagConstraints();
        c.gridy = row;
        c.gridx = 1;
        // Only the control column takes extra width, so labels keep their preferred width and
        // controls stretch with the panel.
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(row == 0 ? 0 : vgap, 0, 0, 0);
        add(control, c);
        // Each call fills the next grid row.
        row++;
    }
}
