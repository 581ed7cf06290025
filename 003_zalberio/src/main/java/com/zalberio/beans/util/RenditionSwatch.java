package com.zalberio.beans.util;

import com.zalberio.beans.style.Swatch;
import com.zalberio.graphics.Rendition;

import java.awt.Dimension;

/**
 * A sample of a rendition, without a name, as shown beside a legend or theme entry.
 */
public class RenditionSwatch extends Swatch {

  public RenditionSwatch(Dimension size) {
    this(null, size, 0);
  }

  public RenditionSwatch(Rendition rendition, Dimension size, int geometryType) {
    super("", rendition, geometryType, false, size);
    // Minimum and maximum equal the size, so layouts neither shrink nor stretch the swatch.
    setMinimumSize(size);
    setMaximumSize(size);
  }
}
