package com.zalberio.beans.util;

import com.zalberio.util.RuntimeCapabilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * Shows the popup under or over the target depending on the runtime.
 */
class ColorPopupListener implements ActionListener {
  /**
   * Listener that makes the popup menu show itself at the correct location
   * @param popup the associated popup menu
   * @param target the source component
   */

  PopupMenu popup = null;

  JComponent target = null;

  private final ColorChooser owner;

  public ColorPopupListener(ColorChooser owner, PopupMenu popup, final JComponent target) {
    super();

    this.owner = owner;

    this.popup = popup;
    this.target = target;
  }

  public void actionPerformed(ActionEvent ev)
  {
    // On 1.3-compatible runtimes the popup opens just below the target; otherwise it is shifted by
    // minus the summed target and parent offsets.
    if (RuntimeCapabilities.is13Compatible()) {
      popup.show(target, 0, target.getHeight());
    }
    else {
      int y = -(target.getParent().getBounds().y + target.getBounds().y);
      int x = -(target.getParent().getBounds().x + target.getBounds().x);

      popup.show(target, x, y);
    }
  }
}
