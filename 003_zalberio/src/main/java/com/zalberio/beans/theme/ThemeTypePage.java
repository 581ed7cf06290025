package com.zalberio.beans.theme;

import com.zalberio.beans.util.ColorChangeEvent;
import com.zalberio.beans.util.ColorChangeListener;
import com.zalberio.beans.util.ColorRangeButtons;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.mapj.Layer;

import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Wizard page that picks a ranged or an individual values theme, shows a matching preview, and
 * stores the data the next page needs.
 */
public class ThemeTypePage extends ThemeWizardPage {
  private static final ResourceBundle bundle =
                       ResourceBundle.getBundle("com.zalberio.beans.theme.AddThemeStrings");
  private static final String fetchStatsErrorMessage = bundle.getString("Unable_to_fetch_statistics");
  private static final String fetchErrorTitle = bundle.getString("Error_Fetching_Statistics");
  private static final String computeIndividualMessage = bundle.getString("Cant_compute_individual_values");
  private static final String computeErrorTitle = bundle.getString("Error_Computing_Values");
  private static final String [] themeNames = { bundle.getString("Ranged_Theme"),
                                                bundle.getString("Individual_Values_Theme")
                                              };
  /**
   * Index-aligned with themeNames: list index 0 maps to the "ranged" card and 1 to "values", and
   * the same indices drive the switches in validatePage and setPageLinks, so all of these must
   * change together.
   */
  private static final String [] themeKeys = { "ranged", "values" };
  DefaultListModel typeListModel = new DefaultListModel();
  JList typeList = new JList( typeListModel );
  ColorRangeButtons colorButtons = new ColorRangeButtons();
  JPanel cardPanel = new JPanel( new CardLayout() );
  RangedThemePreview rangedPreview = new RangedThemePreview();
  IndividualThemePreview valuesPreview = new IndividualThemePreview();
  /**
   * constructor
   */
  public ThemeTypePage( String title, String subtitle,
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
    // Index 0 is selected before any listener is attached, so the first card starts shown.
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
          // Clearing the list selection gives index -1; the current card is then left as shown.
          int index = typeList.getSelectedIndex();
          if( index < 0 ) {
            return;
          }
          String cardName = themeKeys[index];
          CardLayout layout = (CardLayout)cardPanel.getLayout();
          layout.show( cardPanel, cardName );
          // Color buttons apply only to the ranged preview, so they are disabled while the values
          // card is shown.
          updateEnabledState();
        }
      }
    );
    // update the ranged preview when the colors change
    colorButtons.getStartColorButton().addColorChangeListener(
      new ColorChangeListener() {
        public void colorChange( ColorChangeEvent e ) {
          // Pairs the new start color with the unchanged end color so the preview spread is
          // rebuilt from both ends.
          rangedPreview.setColors( e.getColor(), colorButtons.getEndColorButton().getColor() );
        }
      }
    );
    colorButtons.getEndColorButton().addColorChangeListener(
      new ColorChangeListener() {
        public void colorChange( ColorChangeEvent e ) {
          rangedPreview.setColors( colorButtons.getStartColorButton().getColor(), e.getColor() );
        }
      }
    );
    // add the color buttons to the panel
    gbc.insets = new Insets( 5, 5, 5, 5 );
    p.add( colorButtons, gbc );
    // add the entire panel to the page
    add( p );
    // add the panel for the preview
    JPanel p2 = new JPanel( new GridBagLayout() );
    gbc.insets = new Insets( 5, 5, 1, 5 );
    p2.add( new JLabel( bundle.getString("Preview") ), gbc );
    // Card names are the themeKeys strings, which the selection listener passes to
    // CardLayout.show.
    cardPanel.add( rangedPreview, themeKeys[0] );
    cardPanel.add( valuesPreview, themeKeys[1] );
    gbc.insets = new Insets( 1, 5, 5, 5 );
    p2.add( cardPanel, gbc );
    add( p2 );
  }
  /**
   * Updates the page to reflect the current state of the selection
   */
  private void updateEnabledState() {
    // Only the ranged theme (index 0) uses a color range.
    boolean state = typeList.getSelectedIndex() == 0;
    colorButtons.setEnabled( state );
  }
  /**
   * finishes initializing the fields on the page
   */
  public void finishInitializing( ThemeWizard wizard ) {
    // set the geometry type
    int geom = wizard.getIntValue( "geomtype" );
    // The preview ignores colors until a geometry type is set, so setting the type here lets the
    // following setColors draw the swatches.
    rangedPreview.setGeometryType( geom );
    // set the preview colors to the default
    rangedPreview.setColors( colorButtons.getStartColorButton().getColor(),
                             colorButtons.getEndColorButton().getColor() );
    valuesPreview.setGeometryType( geom );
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
    // Stored before validation, so the type is recorded even when the page refuses to proceed.
    wizard.setIntValue( "themetype", themeType );
    // get the layer and column name from the wizard
    Layer layer = (Layer)wizard.getValue("layer");
    String columnName = (String)wizard.getValue("colname");
    switch( themeType ) {
      case ThemeWizard.RANGED_THEME : try {
                 // set the hourglass cursor
                 wizard.setCursor( new Cursor(Cursor.WAIT_CURSOR) );
                 // Can be slow on large layers, hence the wait cursor; any exception, including a
                 // null layer, is reported as a statistics failure.
                 wizard.setValue( "colstats", layer.fetchColumnStatistics( columnName ) );
                 // The first and last preview swatches carry the chosen color range forward to
                 // later pages.
                 wizard.setValue( "startrend", rangedPreview.getStartRendition() );
                 wizard.setValue( "endrend", rangedPreview.getEndRendition() );
                 canProceed = true;
               } catch( Exception exc ) {
                 errorMessage = fetchStatsErrorMessage;
                 errorTitle = fetchErrorTitle;
               } finally {
                 // reset the cursor
                 wizard.setCursor( new Cursor(Cursor.DEFAULT_CURSOR) );
               }
               break;
      // A null result covers both failure and a column with no values, and both show the same
      // warning.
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
      // A theme type outside 0 and 1 leaves the message and title null, so the dialog still
      // appears, with no text.
      JOptionPane.showMessageDialog( this, errorMessage, errorTitle, JOptionPane.WARNING_MESSAGE );
    }
    return( canProceed );
  }
  /**
   * Sets the page links based on the theme type selected.
   */
  public void setPageLinks( ThemeWizard wizard ) {
    // Must follow the same index order as themeKeys; any other index leaves the next page
    // unchanged.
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
      // Fetches only the one named column, so attribute 0 of each feature is that column.
      fs = layer.searchAll( columnNames, null );
      if( fs != null ) {
        values = new Vector();
        for( Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature() ) {
          // Copies each attribute and keeps the first occurrence of each value; contains() makes
          // the loop quadratic in the number of distinct values.
          Attribute a = new Attribute( f.getAttribute( 0 ) );
          if( !values.contains( a ) ) {
            values.addElement( a );
          }
        }
        // Skipped if iteration throws, so the feature set is then left undisposed.
        fs.dispose();
      }
    } catch( Exception exc ) {
      values = null;
    }
    // An empty column is treated like a failure so the caller has nothing to offer for selection.
    if( (values != null) && (values.size() == 0) ) {
      values = null;
    }
    return( values );
  }
}
