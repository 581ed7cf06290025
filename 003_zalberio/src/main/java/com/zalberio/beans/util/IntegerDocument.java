package com.zalberio.beans.util;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that takes digits only, as for a port number.
 */
public class IntegerDocument extends PlainDocument {

  public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
    // A null insert is ignored without a beep.
    if (str == null) {
      return;
    }
    // The whole string is checked, so a paste with any non-digit is rejected as a whole, not
    // filtered.
    for (int i = 0; i < str.length(); i++) {
      if (!Character.isDigit(str.charAt(i))) {
        // Rejected input beeps and leaves the document unchanged.
        Toolkit.getDefaultToolkit().beep();
        return;
      }
    }
    super.insertString(offset, str, a);
  }
}
