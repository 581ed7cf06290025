/*
 * Two spinners for the start and end font sizes of a range, whole points from 1 to 144 with
 * defaults 8 and 16, read back as distances in points. Nothing keeps the start size below the end
 * size.
 */
package com.zalberio.beans.util;

import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The start and end font sizes, in points, of a range of label sizes.
 */
public class FontSizeRangeControls extends JPanel {

  private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings");

  private JLabel startLabel = new JLabel(strings.getString("start_font_size"));
  private JLabel endLabel = new JLabel(strings.getString("end_font_size"));
  private JSpinner startSize = new JSpinner(new SpinnerNumberModel(8, 1, 144, 1));
  private JSpinner endSize = new JSpinner(new SpinnerNumberModel(16, 1, 144, 1));

  public FontSizeRangeControls() {
    super(new FlowLayout(FlowLayout.LEFT, 5, 5));
    add(startLabel);
    add(startSize);
    add(endLabel);
    add(endSize);
  }

  public Distance getStartFontSize() {
    // The spinner holds an integer, which is widened to a double for the Distance.
    return new Distance(((Number) startSize.getValue()).doubleValue(), LinearUnit.point);
  }

  public Distance getEndFontSize() {
    return new Distance(((Number) endSize.getValue()).doubleValue(), LinearUnit.point);
  }

  /**
   * A panel's own enabled state does not reach its children, so each label and spinner is switched
   * as well.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    startLabel.setEnabled(enabled);
    endLabel.setEnabled(enabled);
    startSize.setEnabled(enabled);
    endSize.setEnabled(enabled);
  }
}
