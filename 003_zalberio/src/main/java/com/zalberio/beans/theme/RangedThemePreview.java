package com.zalberio.beans.theme;

import com.zalberio.dp.util.LinearRenditionSpreader;

import java.awt.Color;
import java.util.ResourceBundle;

/**
 * A panel that displays a preview for a ranged theme.
 */
public class RangedThemePreview extends ThemePreviewPanel {
  private static final ResourceBundle bundle =
                       ResourceBundle.getBundle("com.zalberio.beans.theme.AddThemeStrings");
  /**
   * constructor
   */
  public RangedThemePreview() {
    // set the default text for the labels
    for( int i = 0; i < rowCount; i++ ) {
      rangeLabels[i].setText( bundle.getString( "nnn_to_nnn" ) );
    }
  }
  /**
   * sets the colors for the symbols from startColor to endColor
   */
  public void setColors( Color startColor, Color endColor ) {
    // Spreads the two end colors evenly over all rowCount rows, end colors included.
    super.setPreviewColors( LinearRenditionSpreader.spreadColor( rowCount, startColor, endColor ) );
  }
}
