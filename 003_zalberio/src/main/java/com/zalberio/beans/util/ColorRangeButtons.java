/*
 * Lays out two labelled ColorChoosers, left aligned, starting as yellow and red. Callers reach
 * them through the getters to read their colors or register listeners.
 */
package com.zalberio.beans.util;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The start and end colors of a range of colors.
 */
public class ColorRangeButtons extends JPanel {

  private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings");

  private JLabel startLabel = new JLabel(strings.getString("start_color"));
  private JLabel endLabel = new JLabel(strings.getString("end_color"));
  /**
   * Default start color; change events come from this chooser itself, not from the panel.
   */
  private ColorChooser startColorButton = new ColorChooser(Color.yellow);
  private ColorChooser endColorButton = new ColorChooser(Color.red);

  public ColorRangeButtons() {
    super(new FlowLayout(FlowLayout.LEFT, 5, 5));
    add(startLabel);
    add(startColorButton);
    add(endLabel);
    add(endColorButton);
  }

  public ColorChooser getStartColorButton() {
    return startColorButton;
  }

  public ColorChooser getEndColorButton() {
    return endColorButton;
  }

  /**
   * JPanel.setEnabled does not reach its children, so each label and chooser is set here as well.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    startLabel.setEnabled(enabled);
    endLabel.setEnabled(enabled);
    startColorButton.setEnabled(enabled);
    endColorButton.setEnabled(enabled);
  }
}
