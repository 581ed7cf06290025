/*
 * First data page of the theme wizard: the user picks a non-raster layer, one of its columns and a
 * theme name, and the page stores those choices in the wizard's shared values. Changing either
 * combo rebuilds the suggested theme name, overwriting any typed name, and a layer change also
 * refills the column list. validatePage additionally probes the layer's first feature for a
 * geometry type. setPageLinks routes Next to the feature or label theme page by the wizard type
 * chosen earlier, and sets a Back link to the chooser only when the chooser page exists.
 */
package com.zalberio.beans.theme;

import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class LayerColumnPage extends ThemeWizardPage implements ActionListener
{
  private final static ResourceBundle bundle =
    ResourceBundle.getBundle("com.zalberio.beans.theme.AddThemeStrings");
	   
  private final static String mustSpecifyNameMessage =
    bundle.getString("must_specify_Theme_Name");
  private final static String noThemeNameMessage =
    bundle.getString("No_Theme_Name");
  private final static String unableToFetchStatsMessage = 
    bundle.getString("Unable_to_fetch_statistics");
  private final static String fetchStatsErrorTitle =
    bundle.getString("Error_Fetching_Statistics");

  JLabel layerLabel = new JLabel(bundle.getString("Layer"));
  JComboBox layerCombo = new JComboBox();
  JLabel columnLabel = new JLabel(bundle.getString("Column"));
  JComboBox columnCombo = new JComboBox();
  JLabel themeNameLabel = new JLabel(bundle.getString("Theme_Name"));
  JTextField themeNameField = new JTextField(15);
  Layers layers = null;
  
  /**
   * LayerColumnPage - Constructor method.
   *
   * @param name the page name
   * @param title the page title
   * @param buttonSet the page's button set
   * @param nextPageName the name of the next page
   * @param previousPageName the name of the previous page
   * @param layers the layers to choose from
   */
  public LayerColumnPage(String name, String title,
			 int buttonSet, String nextPageName,
			 String previousPageName, Layers layers)
    
  {
    super(name, title, buttonSet, nextPageName, previousPageName);

    this.layers = layers;    
    
    // Each row is label, spacer, field; gridwidth REMAINDER on the field ends the row and
    // gridwidth 1 on the next label starts a new one.
    GridBagConstraints constraints = new GridBagConstraints();
    Dimension fieldDimension = new Dimension(0, 25);
    
    setLayout(new GridBagLayout());
    
    constraints.anchor = GridBagConstraints.WEST;
    constraints.gridwidth = 1;
    constraints.insets = new Insets(5, 5, 3, 0);
    
    add(layerLabel, constraints);
    
    add(Box.createHorizontalStrut(10));
    
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.insets = new Insets(5, 0, 3, 5);

    Layer l;

    // Raster layers and layers whose table info throws are left out; the rest are listed by name,
    // which validatePage later uses to look the layer up.
    for(int i = 0; i < layers.size(); i++)
    {
	l = layers.elementAt(i);
	try
	{
	    if (!l.getTableInfo().hasRaster())
	    {
		layerCombo.addItem(l.getName());
	    }
	}
	catch(Exception e)
	{//nop
	}
    }

    if (layerCombo.getItemCount() == 0)
    {
	// Thrown from the constructor, so building the ThemeWizard fails; AddTheme.actionPerformed
	// catches it and shows the message.
	throw new RuntimeException("There are no layers in the map to add a theme to.");
    }
    
    layerCombo.setMaximumRowCount(5);
    layerCombo.setActionCommand("Layer");
    // The listener is attached after filling, so adding items does not call actionPerformed while
    // the page is still being built.
    layerCombo.addActionListener(this);
      
    add(layerCombo, constraints);
    
    constraints.gridwidth = 1;
    constraints.insets = new Insets(3, 5, 3, 0);
    
    add(columnLabel, constraints);
    
    add(Box.createHorizontalStrut(10));
    
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.insets = new Insets(3, 0, 3, 5);
    
    columnCombo.setMaximumRowCount(4);

    // Reads the selected layer, so it must follow the layer loop; the first item added to a
    // JComboBox becomes its selection.
    this.populateColumns();  // populate the columns for the selected layer

    columnCombo.setActionCommand("Column");
    columnCombo.addActionListener(this);

    add(columnCombo, constraints);
    
    constraints.gridwidth = 1;
    constraints.insets = new Insets(3, 5, 5, 0);
    
    add(themeNameLabel, constraints);
    
    add(Box.createHorizontalStrut(10));
    
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.insets = new Insets(3, 0, 5, 5);
    
    // Needs both combos filled, so the first name reflects the initial layer and column.
    updateThemeName();
    themeNameField.setPreferredSize(fieldDimension);
    
    add(themeNameField, constraints);

    // Ensure layerCombo, columnCombo, themeNameField all
    // exactly the same size as widest component.
    int maxPreferredWidth = themeNameField.getPreferredSize().width;
    // Both combos take the text field's preferred width with layerCombo's preferred height, so the
    // three fields line up.
    Dimension d = layerCombo.getPreferredSize();
    d.width = maxPreferredWidth;
    layerCombo.setPreferredSize(d);
    columnCombo.setPreferredSize(d);
  }
  
  public void actionPerformed(ActionEvent e)
  {
    // A layer change refills the columns and selects the first one; refilling may fire Column
    // events, which only rebuild the name.
    if (e.getActionCommand().equals("Layer"))
    {
      populateColumns();
      columnCombo.setSelectedIndex(0);
    }
    
    updateThemeName();
  }
  
  private void updateThemeName()
  {
    String layerName = (String)layerCombo.getSelectedItem();
    
    if (layerName != null)
    {
      // A trailing .tab is dropped in any case. Example: layer "STATES.TAB" and column "POP" give
      // "States", then "States by POP" when the bundle's by word is "by".
      if (layerName.toLowerCase().endsWith(".tab"))
        layerName = layerName.substring(0,layerName.length() - 4);
        
      String columnName = (String)columnCombo.getSelectedItem();
      themeNameField.setText(capitalize(layerName) + " " + bundle.getString("by") + " " + columnName);
    }
  }
  
  // Upper-cases the first letter and lower-cases the rest.
  private String capitalize(String inString)
  {
    if (inString == null)
      return null;
    
    // Example: "sTATES" becomes "States".
    return (inString.substring(0, 1).toUpperCase ()) + (inString.substring(1).toLowerCase ());
  }
  
  private void populateColumns()
  {
    TableInfo tableInfo;
    String layerName;
    int colCount, i;
    
    // Clearing first makes a refill replace the previous layer's columns instead of appending to
    // them.
    if (columnCombo.getItemCount() > 0)
    {
      columnCombo.removeAllItems();
    }
    try
    {
      layerName = (String)layerCombo.getSelectedItem();
      if (layerName != null)
      {
        tableInfo = layers.getLayer(layerName).getTableInfo();
      
        // Columns are listed in table order; on an exception the trace is printed and the combo
        // keeps whatever was added before the failure.
        for(i = 0; i < tableInfo.getColumnCount(); i++)
        {
         columnCombo.addItem(tableInfo.getColumnName(i));        
        }
      }
    }
    catch (Exception someEx)
    {
      someEx.printStackTrace ();
    }
  }
  
  public boolean validatePage(ThemeWizard wizard)
  {
    String myTitle = null;
    String errorMsg = null;
    
    String themeName = themeNameField.getText();
    
    // Check theme name
    if (themeName.length() == 0)
    {
      // Only emptiness is checked; a name made of spaces passes.
      errorMsg = mustSpecifyNameMessage;
      myTitle = noThemeNameMessage;
    }
    
    // Setup wizard properties
    if (errorMsg == null)
    {
      // The combo skips raster layers, so look the layer up by name.
      Layer layer = layers.getLayer((String)layerCombo.getSelectedItem());
      String columnName = (String)columnCombo.getSelectedItem();
      
      // Stored in the wizard's shared map under the ThemeWizard keys for later pages.
      wizard.setValue(ThemeWizard.LAYER, layer);
      wizard.setValue(ThemeWizard.COLUMN_NAME, columnName);
      wizard.setValue(ThemeWizard.THEME_NAME, themeName);
      
      // Get first feature and obtain geom type - not sure if accurate
      // ie. may be polyline then can get anything -- only error.
      int geomType = 0;
      FeatureSet fs = null;
      try
      {
	  // The type comes from the first feature of an unfiltered search; if any step fails, it stays
	  // 0 and the page still validates.
	  fs = layer.searchAll(null, null);
	  if (fs != null)
	  {
	      geomType = fs.getNextFeature().getGeometry().getType();
	  }
	  fs.dispose();
      }
      catch(Exception e)
      {}
      
     // Stored even when the probe failed, so GEOMETRY_TYPE holds an int once this page passes;
     // getIntValue would throw on a missing key.
     wizard.setIntValue(ThemeWizard.GEOMETRY_TYPE, geomType);
     return true;
    }    
    
    // Reached only for an empty name; returning false keeps the wizard on this page.
    JOptionPane.showMessageDialog(this, errorMsg, myTitle, 
                                  JOptionPane.WARNING_MESSAGE);
    return false;
  }
  
  public void setPageLinks(ThemeWizard wizard)
  {
      // By now WizardTypePage may have replaced featurelabel with feature or label; any value
      // other than feature routes to the label page.
      if (((ThemeWizardType)wizard.getValue(ThemeWizard.WIZARD_TYPE)).equals(ThemeWizardType.feature))
	  this.setNextPageName("featurethemetype");
      else
	  this.setNextPageName("labelthemetype");
      
      
      // Only a featurelabel wizard has the chooser page, so Back points there only then; otherwise
      // the previous link is left as it was.
      if (wizard.getBooleanValue(ThemeWizard.CHOOSE_WIZTYPE_ENABLED))
	  this.setPreviousPageName("choosewizard");
  }

  public void finishInitializing(ThemeWizard wizard)
  {
      // Runs when this page becomes current after a Next, so Back from here leads to the chooser.
      if (wizard.getBooleanValue(ThemeWizard.CHOOSE_WIZTYPE_ENABLED))
	  this.setPreviousPageName("choosewizard");

  }  
};
