package com.zalberio.beans.vmapj;

import java.awt.Graphics;

/**
 * A selected tool that draws on top of the map (rubber bands, rulers) after each paint.
 */
public interface MapPainter {
  /**
   * Called on every paint, so the overlay is redrawn in full each time.
   */
  void paintOnMap(Graphics g);
}
