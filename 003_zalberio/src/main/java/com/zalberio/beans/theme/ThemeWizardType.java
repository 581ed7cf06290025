package com.zalberio.beans.theme;

import java.io.Serializable;

/**
 * Which themes a theme wizard makes: label themes (0), feature themes (1), or either, chosen on
 * its first page (2).
 */
public class ThemeWizardType implements Serializable {

  public static final ThemeWizardType label = new ThemeWizardType(0);
  public static final ThemeWizardType feature = new ThemeWizardType(1);
  public static final ThemeWizardType featurelabel = new ThemeWizardType(2);

  private int type;

  /**
   * Private, so the three constants are the only instances created here.
   */
  private ThemeWizardType(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  /**
   * Compares type rather than identity, so a deserialized copy still equals its constant even
   * though == is false.
   */
  public boolean equals(Object o) {
    return (o instanceof ThemeWizardType) && ((ThemeWizardType) o).type == type;
  }

  public int hashCode() {
    return type;
  }
}
