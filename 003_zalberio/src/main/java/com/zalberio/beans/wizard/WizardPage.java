package com.zalberio.beans.wizard;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * One page of a Wizard. The key names the page for the links between pages; the caption is shown
 * above it; the button flags tell which of Finish (1), Next (2) and Back (4) the page offers.
 */
public class WizardPage extends JPanel {

  public static final int FINISH = 1;
  public static final int NEXT = 2;
  public static final int PREVIOUS = 4;

  /** The color of the labels of fields that may be left empty. */
  public static final Color OPTIONAL_COLOR = new Color(0, 0, 128);

  private String key;
  private String caption;
  /**
   * By default a page offers Next and Back but not Finish; flags combine with |, e.g. NEXT |
   * FINISH is 3.
   */
  private int buttonFlags = NEXT | PREVIOUS;
  private String nextPageName = null;
  private String previousPageName = null;

  /**
   * A page made this way has no key, so Wizard.addPage keys it by its position.
   */
  public WizardPage() {
  }

  public WizardPage(String key, String caption, int buttonFlags) {
    this.key = key;
    this.caption = caption;
    this.buttonFlags = buttonFlags;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getCaption() {
    return caption;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  public int getButtonFlags() {
    return buttonFlags;
  }

  public void setButtonFlags(int buttonFlags) {
    this.buttonFlags = buttonFlags;
  }

  /** The key of the page Next goes to, or null for the page added after this one. */
  public String getNextPageName() {
    return nextPageName;
  }

  /**
   * The name must be the key of a page in the same wizard, or Next does nothing.
   */
  public void setNextPageName(String nextPageName) {
    this.nextPageName = nextPageName;
  }

  /** The key of the page Back goes to, or null for the page shown before this one. */
  public String getPreviousPageName() {
    return previousPageName;
  }

  public void setPreviousPageName(String previousPageName) {
    this.previousPageName = previousPageName;
  }
}
