/*
 * Lets the user edit how a layer is labelled, in three tabs over OK and Cancel buttons. Callers
 * call init with the label properties and the column names, then call showLabelOptions, and read
 * getLabelProperties only when it returned true. init works on a copy, so the caller's object is
 * left alone until the caller takes the result. actionPerformed writes this dialog's fields into
 * the copy only when OK passes both checks. The position tab's panel is built on that same copy.
 */
package com.zalberio.beans.layercontrol;

import com.zalberio.beans.util.FormPanel;
import com.zalberio.beans.util.LabelPositionPanel;
import com.zalberio.beans.util.OkCancelPanel;
import com.zalberio.beans.util.ZoomRangePanel;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Modal dialog for the labels of a layer: the column labelled with, duplicate and overlapping
 * labels, the priority, the zoom range within which labels show, and the label position. It
 * edits a copy of the layer's label properties.
 */
public class LabelOptionsDialog extends JDialog implements ActionListener {

  private static final ResourceBundle resources =
      ResourceBundle.getBundle("com.zalberio.beans.layercontrol.LayerControlResources");

  /**
   * May be null; init then uses miles for limits that are not set.
   */
  private LinearUnit zoomUnits;
  /**
   * Null until init; afterwards it is the copy (or a default object), never the caller's own
   * instance.
   */
  private BaseLabelProperties labelProperties = null;
  /**
   * Set only by a valid OK and cleared at the start of every showLabelOptions.
   */
  private boolean confirmed = false;

  private JComboBox columnCombo = new JComboBox();
  private JCheckBox duplicatesCheck = new JCheckBox(resources.getString("lblopts_dup_text"));
  private JCheckBox overlapCheck = new JCheckBox(resources.getString("lblopts_overlap_text"));
  private JTextField priorityField = new JTextField(4);
  private ZoomRangePanel zoomRangePanel = new ZoomRangePanel();
  private JPanel positionHolder = new JPanel(new BorderLayout());
  private OkCancelPanel buttons = new OkCancelPanel();

  public LabelOptionsDialog(JFrame frame, String title, boolean modal, LinearUnit zoomUnits) {
    super(frame, title, modal);
    this.zoomUnits = zoomUnits;
    FormPanel textPanel = new FormPanel(5);
    textPanel.addRow(new JLabel(resources.getString("lblopts_label_with")), columnCombo);
    textPanel.addRow(new JLabel(resources.getString("lblopts_Priority")), priorityField);
    JPanel checks = new JPanel(new BorderLayout());
    checks.add(duplicatesCheck, BorderLayout.NORTH);
    checks.add(overlapCheck, BorderLayout.SOUTH);
    JPanel textTab = new JPanel(new BorderLayout());
    textTab.add(textPanel, BorderLayout.NORTH);
    textTab.add(checks, BorderLayout.CENTER);
    JPanel visibilityTab = new JPanel(new BorderLayout());
    visibilityTab.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    visibilityTab.add(zoomRangePanel, BorderLayout.NORTH);
    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab(resources.getString("lblopts_Text"), textTab);
    tabs.addTab(resources.getString("lblopts_visibility"), visibilityTab);
    tabs.addTab(resources.getString("lblopts_styles"), positionHolder);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(tabs, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // addActionListener declares TooManyListenersException; it is caught and dropped here.
    try {
      buttons.addActionListener(this);
    }
    catch (TooManyListenersException e) {
    }
  }

  /**
   * Fills the dialog from a copy of the given properties; the label column is chosen among the
   * given column names.
   */
  public void init(BaseLabelProperties props, Vector columnNames) {
    // A null argument gives default properties; otherwise the copy constructor keeps the caller's
    // object apart from the edits.
    labelProperties = (props == null) ? new BaseLabelProperties() : new BaseLabelProperties(props);
    // Clears the names from an earlier init, so calling init again does not add the columns twice.
    columnCombo.removeAllItems();
    for (int i = 0; i < columnNames.size(); i++) {
      columnCombo.addItem(columnNames.elementAt(i));
    }
    Object column = labelProperties.getLabelColumn();
    if (column != null) {
      // The column is matched by its string form; when no item equals it, the non-editable combo
      // keeps its current selection, the first column.
      columnCombo.setSelectedItem(column.toString());
    }
    duplicatesCheck.setSelected(labelProperties.isDuplicationAllowed());
    overlapCheck.setSelected(labelProperties.isOverlapAllowed());
    // Shown as decimal text and parsed back in actionPerformed.
    priorityField.setText(String.valueOf(labelProperties.getPriority()));
    // unset limits are shown as 0 in the layer's zoom units
    LinearUnit units = (zoomUnits != null) ? zoomUnits : LinearUnit.mile;
    Distance min = labelProperties.getDistanceMin();
    Distance max = labelProperties.getDistanceMax();
    // For example, no minimum and no zoomUnits gives the panel a minimum of Distance(0.0, mile).
    zoomRangePanel.setZoomMinMax((min != null) ? min : new Distance(0.0, units), (max != null) ? max : new Distance(0.0, units));
    zoomRangePanel.setZoomLayer(labelProperties.isZoom());
    // Runs after both the range and the zoom flag are set, so the controls show both.
    zoomRangePanel.refreshControls();
    // A new position panel is built around each new copy, so none stays tied to a copy from an
    // earlier init.
    positionHolder.removeAll();
    positionHolder.add(new LabelPositionPanel(labelProperties), BorderLayout.CENTER);
  }

  /**
   * Shows the dialog and waits until it is closed.
   * @return true if it was closed with OK and valid values
   */
  public boolean showLabelOptions() {
    // Without this reset, a previous OK would make a later cancel return true.
    confirmed = false;
    // pack runs on every show because init may have replaced the position panel.
    pack();
    setLocationRelativeTo(getOwner());
    setVisible(true);
    return confirmed;
  }

  /** The edited properties. */
  public BaseLabelProperties getLabelProperties() {
    return labelProperties;
  }

  public void actionPerformed(ActionEvent e) {
    // Any other command, such as cancel, skips to hiding the dialog and leaves confirmed false and
    // the copy unchanged.
    if (e.getActionCommand().equals("ok")) {
      // An invalid zoom range returns without hiding, so the dialog stays open.
      if (!zoomRangePanel.validateValues()) {
        return;
      }
      int priority;
      try {
        // For example, " 12 " gives 12, while "1.5" or an empty field throws, which puts the focus
        // back on the field and keeps the dialog open.
        priority = Integer.parseInt(priorityField.getText().trim());
      }
      catch (NumberFormatException nfe) {
        priorityField.requestFocus();
        return;
      }
      // Runs only after both checks pass and before the zoom getters are read below.
      zoomRangePanel.refreshValues();
      // Null when the column list was empty.
      labelProperties.setLabelColumn(columnCombo.getSelectedItem());
      labelProperties.setDuplicationAllowed(duplicatesCheck.isSelected());
      labelProperties.setOverlapAllowed(overlapCheck.isSelected());
      labelProperties.setPriority(priority);
      labelProperties.setZoom(zoomRangePanel.isZoomLayer());
      labelProperties.setZoomMin(zoomRangePanel.getZoomMin());
      labelProperties.setZoomMax(zoomRangePanel.getZoomMax());
      // Set only after every field has been written, just before the dialog is hidden.
      confirmed = true;
    }
    setVisible(false);
  }
}
