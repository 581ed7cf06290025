/*
 * Builds the alignment section of a LabelPositionPanel: a checkbox that sets whether line labels
 * are rotated, and a row of horizontal and vertical alignment combo boxes. Each control reads its
 * starting value from the owner's LabelProperties. It then gets a listener that writes changes
 * back to those same properties, so the owner must have its properties set before this panel is
 * built. Fonts, item lists and captions come from static accessors on LabelPositionPanel.
 */
package com.zalberio.beans.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

class AlignmentPanel extends JPanel {

  /**
   * The panel whose LabelProperties and sample preview the listeners update; package classes reach
   * it through getOwner.
   */
  private final LabelPositionPanel owner;

  AlignmentPanel(LabelPositionPanel owner) {
    super();

    this.owner = owner;

    this.setFont(LabelPositionPanel.getSmallFont());
    this.setLayout(new GridBagLayout());

    JComboBox vertBox = new JComboBox(LabelPositionPanel.getVerticalItems());
    JComboBox horizBox = new JComboBox(LabelPositionPanel.getHorizontalItems());
    JLabel vertLabel = new JLabel(LabelPositionPanel.getStrings().getString("vertical_text_caption"));
    vertLabel.setFont(LabelPositionPanel.getSmallFont());
    JLabel horizLabel = new JLabel(LabelPositionPanel.getStrings().getString("horizontal_text_caption"));
    horizLabel.setFont(LabelPositionPanel.getSmallFont());
    vertBox.setFont(LabelPositionPanel.getSmallFont());
    horizBox.setFont(LabelPositionPanel.getSmallFont());
    // The initial selection is set before the listeners are attached, so showing the current value
    // does not write it back to the properties. A null alignment shows as the default item.
    vertBox.setSelectedItem(LabelPositionPanel.verticalTextOf(owner,LabelPositionPanel.getLabelProperties(owner).getVerticalAlignment()));
    horizBox.setSelectedItem(LabelPositionPanel.horizontalTextOf(owner,LabelPositionPanel.getLabelProperties(owner).getHorizontalAlignment()));
    vertBox.addItemListener(new VerticalAlignListener(owner));
    horizBox.addItemListener(new HorizontalAlignListener(owner));

    this.setBorder(
        new TitledBorder(BorderFactory.createEtchedBorder(),
                         LabelPositionPanel.getStrings().getString("alignment_panel_caption"),
                         TitledBorder.LEFT, TitledBorder.TOP));
    JCheckBox horizCheck = new JCheckBox(LabelPositionPanel.getStrings().getString("rotate_label_caption"));
    horizCheck.setFont(LabelPositionPanel.getSmallFont());
    // The box is ticked when line labels are not horizontal, so a ticked box means rotated labels.
    horizCheck.setSelected(!LabelPositionPanel.getLabelProperties(owner).isLineLabelHorizontal());
    horizCheck.addActionListener(new LineLabelToggleListener(this));

    // add the alignment components to a "middle" panel:

    JPanel middle = new JPanel();
    // The caption and box pairs are laid out left to right by the nested panel's default flow
    // layout, while the outer grid only stacks the checkbox above this row.
    middle.add(horizLabel);
    middle.add(horizBox);
    middle.add(vertLabel);
    middle.add(vertBox);

    // set up the constraints and add components:
    this.add(horizCheck, checkBoxConstraints());
    // Both children end their row (REMAINDER), so the checkbox sits above the combo row, each
    // anchored to the left at its preferred size.
    this.add(middle, containerConstraints());
  }

  protected GridBagConstraints labelConstraints() {
    GridBagConstraints cons = new GridBagConstraints();
    cons.insets = new Insets(0,5,0,0);
    cons.fill = GridBagConstraints.NONE;
    cons.anchor = GridBagConstraints.WEST;
    cons.weightx = 1.0d;
    cons.weighty = 1.0d;
    cons.gridwidth = 1;
    return cons;
  }

  protected GridBagConstraints comboConstraints() {
    GridBagConstraints cons = new GridBagConstraints();
    cons.fill = GridBagConstraints.NONE;
    cons.anchor = GridBagConstraints.WEST;
    cons.weightx = 0.0d;
    cons.gridwidth = 1;
    return cons;
  }

  protected GridBagConstraints checkBoxConstraints() {
    GridBagConstraints cons = new GridBagConstraints();
    cons.fill = GridBagConstraints.NONE;
    cons.anchor = GridBagConstraints.WEST;
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.gridheight = GridBagConstraints.RELATIVE;
    cons.weighty = 1.0d;
    cons.gridheight = 1;
    return cons;
  }

  protected GridBagConstraints containerConstraints() {
    GridBagConstraints cons = new GridBagConstraints();
    cons.fill = GridBagConstraints.NONE;
    cons.anchor = GridBagConstraints.WEST;
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.gridheight = GridBagConstraints.REMAINDER;
    cons.weighty = 1.0d;
    cons.gridheight = 1;
    return cons;
  }

  static LabelPositionPanel getOwner(AlignmentPanel panel) {
    return panel.owner;
  }

}
