package com.zalberio.beans.util;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A label whose text may span several lines, wrapped at word boundaries.
 */
public class MultiLineLabel extends JTextArea {

  public MultiLineLabel() {
    this("");
  }

  public MultiLineLabel(String text) {
    super(text);
    // Read-only, unfocusable and transparent so the area reads as a label.
    setEditable(false);
    setFocusable(false);
    setLineWrap(true);
    setWrapStyleWord(true);
    setOpaque(false);
    if (UIManager.getFont("Label.font") != null) {
      setFont(UIManager.getFont("Label.font"));
    }
  }
}
