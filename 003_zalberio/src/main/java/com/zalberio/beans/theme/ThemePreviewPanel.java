package com.zalberio.beans.theme;

import com.zalberio.beans.util.MultiLineLabel;
import com.zalberio.beans.util.RenditionSwatch;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

/**
 * A panel that displays a preview for a thematic map.
 */
public abstract class ThemePreviewPanel extends JPanel {
  private static final ResourceBundle bundle =
                       ResourceBundle.getBundle("com.zalberio.beans.theme.AddThemeStrings");
  // the number of rows in the preview
  static final int rowCount = 5;
  // the type of geometry
  int geometryType = -1;
  // the 5 swatches used to display the renditions
  RenditionSwatch[] symbolSwatches = new RenditionSwatch[rowCount];
  // the 5 labels used to display the boundary values
  MultiLineLabel[] rangeLabels = new MultiLineLabel[rowCount];
  // the colors to apply to the renditions
  Color[] colors = new Color[rowCount];
  /**
   * constructor
   */
  public ThemePreviewPanel() {
    super( new GridBagLayout() );
    setBackground( Color.white );
    setBorder( new LineBorder(Color.black) );
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets( 5, 5, 5, 5 );
    JTextArea labelComp = new MultiLineLabel( bundle.getString("Title") );
    labelComp.setFont( new Font( "SansSerif", Font.BOLD, 10 ) );
    add( labelComp, gbc );
    gbc.anchor = GridBagConstraints.WEST;
    Insets rowInsets = new Insets( 2, 5, 2, 0 );
    Insets labelInsets = new Insets( 2, 0, 2, 5 );
    Dimension swatchSize = new Dimension( 11, 11 );
    // Each row is a swatch, a 10-pixel strut and a label; REMAINDER on the label ends the grid
    // row.
    for( int i = 0; i < rowCount; i++ ) {
      gbc.insets = rowInsets;
      gbc.gridwidth = 1;
      symbolSwatches[i] = new RenditionSwatch( swatchSize );
      add( symbolSwatches[i], gbc );
      add( Box.createHorizontalStrut(10) );
      gbc.insets = labelInsets;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      rangeLabels[i] = new MultiLineLabel();
      rangeLabels[i].setFont( new Font( "SansSerif", Font.PLAIN, 9 ) );
      add( rangeLabels[i], gbc );
    }
    add( Box.createVerticalStrut( 5 ) );
  }
  /**
   * gets the type of the preview geometry
   */
  public int getGeometryType() {
    return( geometryType );
  }
  /**
   * sets the type of the preview geometry. This affects how the rendition should be interpreted
   */
  public void setGeometryType( int type ) {
    geometryType = type;
    for( int i = 0; i < rowCount; i++ ) {
      symbolSwatches[i].setGeometryType( geometryType );
    }
    // colors starts as an array of nulls, so this always redraws, with null colors if none were
    // set yet.
    if( colors != null ) {
      updateRenditions();
    }
  }
  /**
   * gets the start rendition
   */
  public Rendition getStartRendition() {
    // Returns the rendition most recently set on the swatch, so it matches the preview only after
    // updateRenditions has run.
    return( symbolSwatches[0].getRendition() );
  }
  /**
   * gets the end rendition
   */
  public Rendition getEndRendition() {
    return( symbolSwatches[rowCount - 1].getRendition() );
  }
  /**
   * updates the renditions displayed to reflect the colors
   */
  protected void updateRenditions() {
    Rendition[] renditions = new Rendition[rowCount];
    for( int i = 0; i < rowCount; i++ ) {
      renditions[i] = new RenditionImpl();
      // Type 1 draws a symbol glyph, type 2 a line stroke, and any other type, including -1, a
      // fill.
      switch( geometryType ) {
        case 1  : renditions[i].setValue( Rendition.SYMBOL_FOREGROUND, colors[i] );
                  renditions[i].setValue( Rendition.FONT_FAMILY, "MapInfo Symbols" );
                  renditions[i].setValue( Rendition.SYMBOL_STRING, "$" );
                  break;
        case 2  : renditions[i].setValue( Rendition.STROKE, colors[i] );
                  break;
        default : renditions[i].setValue( Rendition.FILL, colors[i] );
                  break;
      }
      symbolSwatches[i].setRendition( renditions[i] );
    }
  }
  /**
   * sets the colors that are used to render the preview
   */
  protected void setPreviewColors( Color[] colors ) {
    // The array is stored as passed, so the caller must not change it afterwards.
    this.colors = colors;
    if( geometryType != -1 ) {
      updateRenditions();
    }
  }
}
