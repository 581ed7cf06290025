package com.zalberio.beans.theme;

import java.awt.Color;
import java.util.ResourceBundle;

/**
 * A panel that displays a preview for an individual values theme.
 */
public class IndividualThemePreview extends ThemePreviewPanel {
  private static final ResourceBundle bundle =
                       ResourceBundle.getBundle("com.zalberio.beans.theme.AddThemeStrings");
  /**
   * Five entries, one per preview row; the count must match rowCount.
   */
  private static final Color[] defaultColors = { Color.red, Color.green, Color.blue,
                                                 Color.magenta, Color.yellow };
  /**
   * constructor
   */
  public IndividualThemePreview() {
    // set the default text for the labels
    for( int i = 0; i < rowCount; i++ ) {
      // Resource keys run from Category_#1 to Category_#5, so the bundle needs one key per row.
      rangeLabels[i].setText( bundle.getString( "Category_#" + (i+1) ) );
    }
    // set the preview colors to the default
    setPreviewColors( defaultColors );
  }
}
