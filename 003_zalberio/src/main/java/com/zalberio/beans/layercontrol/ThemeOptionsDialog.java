/*
 * Edits a zoom flag and a minimum and maximum zoom in a modal dialog. Call init, then
 * showThemeOptions, which blocks until OK or Cancel hides the dialog. When it returns true, read
 * the result through isZoomLayer, getZoomMin and getZoomMax, which read the panel itself.
 */
package com.zalberio.beans.layercontrol;

import com.zalberio.beans.util.OkCancelPanel;
import com.zalberio.beans.util.ZoomRangePanel;
import com.zalberio.unit.Distance;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Modal dialog for the zoom range within which a theme or label theme is drawn.
 */
public class ThemeOptionsDialog extends JDialog implements ActionListener {

  private ZoomRangePanel zoomRangePanel = new ZoomRangePanel();
  private OkCancelPanel buttons = new OkCancelPanel();
  private boolean confirmed = false;

  public ThemeOptionsDialog(JFrame frame, String title) {
    super(frame, title, true);
    zoomRangePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(zoomRangePanel, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    try {
      buttons.addActionListener(this);
    }
    catch (TooManyListenersException e) {
    }
  }

  /**
   * The range and the flag are set before refreshControls so that the controls show both.
   */
  public void init(boolean zoom, Distance zoomMin, Distance zoomMax) {
    zoomRangePanel.setZoomMinMax(zoomMin, zoomMax);
    zoomRangePanel.setZoomLayer(zoom);
    zoomRangePanel.refreshControls();
  }

  /**
   * Shows the dialog and waits until it is closed.
   * @return true if it was closed with OK and valid values
   */
  public boolean showThemeOptions() {
    confirmed = false;
    pack();
    setLocationRelativeTo(getOwner());
    setVisible(true);
    return confirmed;
  }

  /**
   * These getters read the panel directly, so they hold the chosen values only when
   * showThemeOptions returned true.
   */
  public boolean isZoomLayer() {
    return zoomRangePanel.isZoomLayer();
  }

  public Distance getZoomMin() {
    return zoomRangePanel.getZoomMin();
  }

  public Distance getZoomMax() {
    return zoomRangePanel.getZoomMax();
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("ok")) {
      // An invalid range returns without hiding the dialog, and confirmed stays false.
      if (!zoomRangePanel.validateValues()) {
        return;
      }
      zoomRangePanel.refreshValues();
      confirmed = true;
    }
    setVisible(false);
  }
}
