/*
 * Builds the offsets row: x and y numeric fields filled from the owner's current offset, plus a
 * reset button. Each field gets a listener that writes its number into the offset while keeping
 * the other coordinate. The reset button clears both fields and the offset.
 */
package com.zalberio.beans.util;

import com.zalberio.util.DoublePoint;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

class OffsetPanel extends JPanel {

  private final LabelPositionPanel owner;

  OffsetPanel(LabelPositionPanel owner) {
    super();

    this.owner = owner;

    // The controls go into an inner bordered panel, which is then the only child of this one.
    JPanel offsetPanel = new JPanel();
    offsetPanel.setFont(LabelPositionPanel.getSmallFont());
    offsetPanel.setBorder(
        new TitledBorder(BorderFactory.createEtchedBorder(),
            LabelPositionPanel.getStrings().getString("offsets_panel_caption"), TitledBorder.LEFT, TitledBorder.TOP));
    JLabel xLabel = new JLabel(LabelPositionPanel.getStrings().getString("x_text_caption"));
    JLabel yLabel = new JLabel(LabelPositionPanel.getStrings().getString("y_text_caption"));
    xLabel.setFont(LabelPositionPanel.getSmallFont());
    yLabel.setFont(LabelPositionPanel.getSmallFont());

    JTextField xOffsetField = new JTextField(3);
    JTextField yOffsetField = new JTextField(3);
    xOffsetField.setFont(LabelPositionPanel.getSmallFont());
    yOffsetField.setFont(LabelPositionPanel.getSmallFont());
    xOffsetField.setDocument(new NumericDocument());
    yOffsetField.setDocument(new NumericDocument());
    DoublePoint p = LabelPositionPanel.getLabelProperties(owner).getOffset();
    // With no offset stored, both fields stay empty.
    if (p != null) {
      xOffsetField.setText(String.valueOf(p.x));
      yOffsetField.setText(String.valueOf(p.y));
    }
    // Listeners are attached after the fields are filled, so filling them does not write the
    // offset back or repaint.
    xOffsetField.getDocument().addDocumentListener(new XOffsetListener(this));
    yOffsetField.getDocument().addDocumentListener(new YOffsetListener(this));

    JButton revertBtn = new JButton(LabelPositionPanel.getStrings().getString("reset_defaults"));
    revertBtn.setFont(LabelPositionPanel.getSmallFont());
    revertBtn.addActionListener(new ResetOffsetListener(this, xOffsetField, yOffsetField));

    offsetPanel.add(revertBtn);
    offsetPanel.add(xLabel);
    offsetPanel.add(xOffsetField);
    offsetPanel.add(Box.createHorizontalStrut(5));
    offsetPanel.add(yLabel);
    offsetPanel.add(yOffsetField);

    this.add(offsetPanel);
  }

  /**
   * Lets the offset listeners, which are given this panel, reach the owning LabelPositionPanel.
   */
  static LabelPositionPanel getOwner(OffsetPanel panel) {
    return panel.owner;
  }
}
