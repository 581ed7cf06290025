package com.zalberio.beans.vmapj;

import java.awt.Frame;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Prints the map of a VisualMapJ on one page, after the user confirms the platform print dialog.
 */
public class MapPrinter extends AbstractAction {

  private static final ResourceBundle resources = ResourceBundle.getBundle("com.zalberio.beans.vmapj.VisualMapJStrings");

  Frame frame;
  VisualMapJ mapView;

  public MapPrinter(Frame frame, VisualMapJ mapView) {
    super();
    this.frame = frame;
    this.mapView = mapView;
    putValue(Action.SHORT_DESCRIPTION, resources.getString("Print"));
  }

  public void actionPerformed(ActionEvent e) {
    PrinterJob job = PrinterJob.getPrinterJob();
    // Nothing prints if the user cancels the dialog.
    if (job.printDialog()) {
      print(job);
    }
  }

  /**
   * Prints the map with the given job.
   * @return true if the job printed
   */
  public boolean print(PrinterJob job) {
    job.setPrintable(mapView);
    // The wait cursor is set only when there is a frame; finally restores the default whether
    // printing succeeds or fails.
    if (frame != null) frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    try {
      job.print();
      return true;
    } catch (PrinterException pe) {
      // A printer failure is shown as a warning and not thrown; the caller only sees false.
      JOptionPane.showMessageDialog(frame, pe.getMessage(), resources.getString("Print_failed"), JOptionPane.WARNING_MESSAGE);
      return false;
    } finally {
      if (frame != null) frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
  }
}
