/*
 * Lets the user pick a ranged or an individual values label theme and, for a ranged theme, whether
 * label color and font size spread between a start and an end value. The list index drives
 * everything: index 0 enables the spread controls, and validatePage and setPageLinks both branch
 * on the same selection. validatePage stores "themetype", then either column statistics plus start
 * and end label renditions or the distinct column values, in the wizard. If that fails, it shows a
 * warning and keeps the user on the page.
 */
package com.zalberio.beans.theme;

import com.zalberio.beans.util.ColorRangeButtons;
import com.zalberio.beans.util.FontSizeRangeControls;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Layer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LabelThemePage extends ThemeWizardPage {
  private static final ResourceBundle bundle =
                       ResourceBundle.getBundle("com.zalberio.beans.theme.AddThemeStrings");
  private static final String fetchStatsErrorMessage = bundle.getString("Unable_to_fetch_statistics");
  private static final String fetchErrorTitle = bundle.getString("Error_Fetching_Statistics");
  private static final String computeIndividualMessage = bundle.getString("Cant_compute_individual_values");
  private static final String computeErrorTitle = bundle.getString("Error_Computing_Values");
  /**
   * The order here fixes the list indexes: 0 is the ranged theme and 1 the individual values
   * theme, which updateEnabledState and setPageLinks depend on.
   */
  private static final String [] themeNames = { bundle.getString("Ranged_Theme"),
                                                bundle.getString("Individual_Values_Theme")
                                               };
  private static final String [] themeKeys = { "ranged", "values" };
  DefaultListModel typeListModel = new DefaultListModel();
  JList typeList = new JList( typeListModel );
  ColorRangeButtons colorButtons = new ColorRangeButtons();
  FontSizeRangeControls fontSizeControls = new FontSizeRangeControls();
  /**
   * Both boxes start checked, so a ranged theme spreads both color and font size unless the user
   * unchecks them.
   */
  JCheckBox spreadColorBox = new JCheckBox( bundle.getString("spread_color"), true );
  JCheckBox spreadFontSizeBox = new JCheckBox( bundle.getString("spread_font_size"), true );

  /**
   * constructor
   */
  public LabelThemePage( String title, String subtitle,
                         int pageIndex, String previousPageName, String nextPageName ) {
    super( title, subtitle, pageIndex, previousPageName, nextPageName );
    setLayout( new FlowLayout( FlowLayout.CENTER, 20, 0 ) );
    // a panel for the type list above the color buttons
    JPanel p = new JPanel( new GridBagLayout() );
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets( 5, 5, 1, 5 );
    p.add( new JLabel( bundle.getString("Theme_Type")), gbc );
    // add the names to the list box before creating the scroll pane
    for( int i = 0; i < themeNames.length; i++ ) {
      typeListModel.addElement( themeNames[i] );
    }
    // The selection is set before the listener is attached, so updateEnabledState does not run for
    // this initial choice and the controls keep their constructed state.
    typeList.setSelectedIndex( 0 );
    JScrollPane listScroller = new JScrollPane( typeList );
    typeList.setVisibleRowCount( 3 );
    typeList.setFixedCellWidth( 120 );
    gbc.insets = new Insets( 1, 5, 5, 5 );
    p.add( listScroller, gbc );
    // make the list select process the events
    typeList.addListSelectionListener(
      new ListSelectionListener() {
        public void valueChanged( ListSelectionEvent e ) {
          // Runs on every selection change, including one that clears the selection to index -1,
          // which disables all the spread controls.
          updateEnabledState();
        }
      }
    );
    // check boxes to handle the spread of color and font size
    spreadColorBox.addItemListener( new ItemListener() {
          public void itemStateChanged( ItemEvent e ) {
            boolean state = spreadColorBox.isSelected();
            // Unchecking the box disables the color buttons, so the range cannot be edited while
            // the color is not spread.
            colorButtons.setEnabled( state );
          }
        }
    );
    spreadFontSizeBox.addItemListener( new ItemListener() {
          public void itemStateChanged( ItemEvent e ) {
            boolean state = spreadFontSizeBox.isSelected();
            fontSizeControls.setEnabled( state );
          }
        }
    );
    // add the color buttons to the panel
    JPanel p2 = new JPanel();
    p2.setLayout( new BorderLayout() );
    p2.add( spreadColorBox, BorderLayout.CENTER );
    p2.add( colorButtons, BorderLayout.SOUTH );
    gbc.insets = new Insets( 5, 5, 5, 5 );
    p.add( p2, gbc );
    // add the font size controls
    p2 = new JPanel();
    p2.setLayout( new BorderLayout() );
    p2.add( spreadFontSizeBox, BorderLayout.CENTER );
    p2.add( fontSizeControls, BorderLayout.SOUTH );
    gbc.insets = new Insets( 10, 5, 5, 5 );
    p.add( p2, gbc );
    // add the entire panel to the page
    add( p );
  }

  /**
   * Updates the page to reflect the current state of the selection
   */
  private void updateEnabledState() {
    // This enables the color buttons and font size controls whenever index 0 is selected, whatever
    // the state of the two check boxes.
    boolean state = typeList.getSelectedIndex() == 0;
    spreadColorBox.setEnabled( state );
    spreadFontSizeBox.setEnabled( state );
    colorButtons.setEnabled( state );
    fontSizeControls.setEnabled( state );
  }

  /**
   * finishes initializing the fields on the page
   */
  public void finishInitializing( ThemeWizard wizard ) {
    // read the geometry type; the value is not used
    wizard.getIntValue( "geomtype" );
  }
  /**
   * Tests the page to determine whether the user can proceed to the next page.
   */
  public boolean validatePage( ThemeWizard wizard ) {
    String errorMessage = null;
    String errorTitle = null;
    boolean canProceed = false;
    // set the type indication
    int themeType = typeList.getSelectedIndex();
    // If nothing is selected, the stored type is -1; no case below matches, so canProceed stays
    // false and the dialog opens with a null message and title.
    wizard.setIntValue( "themetype", themeType );
    // get the layer and column name from the wizard
    Layer layer = (Layer)wizard.getValue("layer");
    String columnName = (String)wizard.getValue("colname");
    switch( themeType ) {
      case ThemeWizard.RANGED_THEME : try {
                 // set the hourglass cursor
                 wizard.setCursor( new Cursor(Cursor.WAIT_CURSOR) );
                 // Any exception in this block, including ones from the rendition steps, ends in
                 // the catch and reports the statistics error.
                 wizard.setValue( "colstats", layer.fetchColumnStatistics( columnName ) );
                 LabelProperties lp = layer.getLabelProperties();
                 Rendition startR = lp.getDefaultLabelRendition();
                 // The start and end renditions come from separate getDefaultLabelRendition calls
                 // and are then changed with setValue.
                 lp = layer.getLabelProperties();
                 Rendition endR = lp.getDefaultLabelRendition();
                 // When a box is unchecked, both renditions keep their default value for that
                 // property.
                 if( spreadColorBox.isSelected() ) {
                   startR.setValue( Rendition.SYMBOL_FOREGROUND, colorButtons.getStartColorButton().getColor() );
                   endR.setValue( Rendition.SYMBOL_FOREGROUND, colorButtons.getEndColorButton().getColor() );
                 }
                 if( spreadFontSizeBox.isSelected() ) {
                   startR.setValue( Rendition.FONT_SIZE, fontSizeControls.getStartFontSize() );
                   endR.setValue( Rendition.FONT_SIZE, fontSizeControls.getEndFontSize() );
                 }
                 wizard.setValue( "startrend", startR );
                 wizard.setValue( "endrend", endR );
                 canProceed = true;
               } catch( Exception exc ) {
                 errorMessage = fetchStatsErrorMessage;
                 errorTitle = fetchErrorTitle;
               } finally {
                 // reset the cursor
                 wizard.setCursor( new Cursor(Cursor.DEFAULT_CURSOR) );
               }
               break;
      // A null result means the search failed or the column had no values.
      case ThemeWizard.INDIVIDUAL_VALUES_THEME : Vector values = computeDistinctValues( layer, columnName );
               if( values != null ) {
                 canProceed = true;
                 wizard.setValue( "values", values );
               } else {
                 errorMessage = computeIndividualMessage;
                 errorTitle = computeErrorTitle;
               }
               break;
    }
    // if the page can't be exited show a message box
    if( !canProceed ) {
      // Shown only on failure, so a successful validation leaves the page silently.
      JOptionPane.showMessageDialog( this, errorMessage, errorTitle, JOptionPane.WARNING_MESSAGE );
    }
    return( canProceed );
  }
  /**
   * Sets the page links based on the theme type selected.
   */
  public void setPageLinks( ThemeWizard wizard ) {
    // Any other index, such as -1, leaves the next page name as it was.
    switch( typeList.getSelectedIndex() ) {
      case 0 : setNextPageName( "breakpoints" );
               break;
      case 1 : setNextPageName( "selectvalues" );
               break;
    }
  }
  /**
   * computes the list of distinct values in the specified column
   */
  private Vector computeDistinctValues( Layer layer, String columnName ) {
    FeatureSet fs = null;
    Vector columnNames = new Vector();
    columnNames.addElement( columnName );
    Vector values = null;
    try {
      // Only the one requested column is searched, so attribute 0 of each feature is that column's
      // value.
      fs = layer.searchAll( columnNames, null );
      if( fs != null ) {
        values = new Vector();
        for( Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature() ) {
          // contains compares by equals and scans the whole vector on each feature, keeping the
          // first-seen order; for example, the values A, B, A, C give [A, B, C].
          Attribute a = new Attribute( f.getAttribute( 0 ) );
          if( !values.contains( a ) ) {
            values.addElement( a );
          }
        }
        // dispose is reached only when the loop ends without an exception.
        fs.dispose();
      }
    } catch( Exception exc ) {
      values = null;
    }
    // An empty column is treated like a failure, so validatePage reports an error instead of
    // passing an empty list on.
    if( (values != null) && (values.size() == 0) ) {
      values = null;
    }
    return( values );
  }
}
