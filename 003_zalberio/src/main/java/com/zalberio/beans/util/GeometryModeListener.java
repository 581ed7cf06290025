/*
 * Copies the geometry calculation mode chosen in a combo box into the owner's LabelProperties.
 */
package com.zalberio.beans.util;

import com.zalberio.mapj.LabelProperties;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class GeometryModeListener implements ActionListener {

  private final LabelPositionPanel owner;

  GeometryModeListener(LabelPositionPanel owner) {
    super();

    this.owner = owner;
  }

  public void actionPerformed(ActionEvent evt) {
    JComboBox source = (JComboBox) evt.getSource();
    // The selected item is matched against the three localized mode captions; text that matches
    // none of them leaves the mode unchanged.
    String value = (String) source.getSelectedItem();
    if (value.equals(LabelPositionPanel.getPositionDefaultText())) {
      // Choosing the default caption stores GEOMETRY_DEFAULT explicitly rather than clearing the
      // mode.
      LabelPositionPanel.getLabelProperties(owner).setGeometryCalculationMode(LabelProperties.GEOMETRY_DEFAULT);
    }
    if (value.equals(LabelPositionPanel.getPositionComputedText())) {
      LabelPositionPanel.getLabelProperties(owner).setGeometryCalculationMode(LabelProperties.GEOMETRY_COMPUTED);
    }
    else if (value.equals(LabelPositionPanel.getPositionStaticText())) {
      LabelPositionPanel.getLabelProperties(owner).setGeometryCalculationMode(LabelProperties.GEOMETRY_STATIC);
    }

  }
}
