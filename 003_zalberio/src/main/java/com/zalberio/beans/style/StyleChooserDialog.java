package com.zalberio.beans.style;

import com.zalberio.beans.util.OkCancelPanel;
import com.zalberio.graphics.Rendition;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TooManyListenersException;

import javax.swing.JDialog;

/**
 * Dialog in which the user picks or edits a style (rendition) with a StylePanel.
 */
public class StyleChooserDialog extends JDialog implements ActionListener {

  private String resourcesUrl;
  private boolean largeSwatches;
  private StylePanel stylePanel = null;
  private OkCancelPanel buttons = new OkCancelPanel();
  private boolean confirmed = false;

  /**
   * @param owner the owner frame, or null
   * @param modal true for a modal dialog
   * @param resourcesUrl the URL of the named resources the styles come from, or null
   * @param largeSwatches true for large style samples
   */
  public StyleChooserDialog(Frame owner, boolean modal, String resourcesUrl, boolean largeSwatches) {
    // showChooser waits for the user only when modal is true.
    super(owner, modal);
    this.resourcesUrl = resourcesUrl;
    this.largeSwatches = largeSwatches;
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(buttons, BorderLayout.SOUTH);
    try {
      buttons.addActionListener(this);
    }
    catch (TooManyListenersException e) {
    }
  }

  /**
   * Shows the styles, starting from the given rendition, and waits until the dialog is closed.
   * @return the chosen rendition, or null if the dialog was cancelled
   */
  public Rendition showChooser(Rendition initial) {
    // A new StylePanel is built for every call, replacing the previous one, so each showing starts
    // from the given rendition.
    if (stylePanel != null) {
      getContentPane().remove(stylePanel);
    }
    stylePanel = new StylePanel(null, initial, resourcesUrl, largeSwatches);
    getContentPane().add(stylePanel, BorderLayout.CENTER);
    confirmed = false;
    pack();
    setLocationRelativeTo(getOwner());
    setVisible(true);
    // Cancel and closing the window both leave confirmed false. The panel is then given the
    // initial rendition to undo its changes.
    if (!confirmed) {
      stylePanel.cleanupAfterCancel(initial);
      return null;
    }
    return stylePanel.getSelectedRendition();
  }

  public void actionPerformed(ActionEvent e) {
    // Every command other than "ok" counts as a cancel.
    confirmed = e.getActionCommand().equals("ok");
    setVisible(false);
  }
}
