package com.zalberio.beans.util;

import java.util.Arrays;

import javax.swing.JPasswordField;

/**
 * A password field that clears the characters it handed out with getPassword when its text is
 * replaced, so an earlier password does not stay in memory.
 */
public class WeakJPasswordField extends JPasswordField {

  private char[] lastPassword = null;

  public WeakJPasswordField(int columns) {
    super(columns);
  }

  public char[] getPassword() {
    lastPassword = super.getPassword();
    return lastPassword;
  }

  public void setText(String text) {
    if (lastPassword != null) {
      // Clears the array from the most recent getPassword call; a caller still holding it then
      // sees only zeros.
      Arrays.fill(lastPassword, '\0');
      lastPassword = null;
    }
    super.setText(text);
  }
}
