/*
 * Dialog wizard that builds a theme: its constructor registers the named pages and it holds a
 * string-keyed value map that pages write while validating and read when setting their links. The
 * chooser page is added only for the featurelabel type, which also sets CHOOSE_WIZTYPE_ENABLED.
 * Page moves are driven by the ThemeWizardListener attached here.
 */
package com.zalberio.beans.theme;

import com.zalberio.beans.wizard.Wizard;
import com.zalberio.mapj.Layers;

import java.awt.Container;
import java.awt.Cursor;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

public class ThemeWizard extends Wizard
{
  private final static ResourceBundle bundle =
    ResourceBundle.getBundle("com.zalberio.beans.theme.AddThemeStrings");
  private final static String wizardTitle = 
    bundle.getString("Add_Theme_Wizard");
  /**
   * Keys into the values map; pages pass data to each other only under these names.
   */
  public final static String THEME_TYPE = "themetype";
  public final static String LAYERS = "layers";
  public final static String LAYER = "layer";
  public final static String GEOMETRY_TYPE = "geomtype";
  public final static String COLUMN_NAME = "colname";
  public final static String THEME_NAME = "themename";
  public final static String COLUMN_STATISTICS = "colstats";
  public final static String INDIVIDUAL_VALUES = "values";
  public final static String THEME = "theme";
  public final static String LABELTHEME = "labeltheme";
  public final static String START_RENDITION = "startrend";
  public final static String END_RENDITION = "endrend";
  public final static String MIN_VALUE = "minval";
  public final static String OWNER = "owner";
  public final static String WIZARD_TYPE = "wizardtype";
  public final static String CHOOSE_WIZTYPE_ENABLED = "choosewiztype";
  
  public final static int RANGED_THEME = 0;
  public final static int INDIVIDUAL_VALUES_THEME = 1;

  /**
   * Hashtable rejects null keys and values, so setValue with a null value throws
   * NullPointerException.
   */
  Hashtable values = new Hashtable();
  
  public ThemeWizard(Container owner, String title, boolean modal,
                     Layers layers, ThemeWizardType type)
  {
    super(owner, title, modal);  
    if (owner != null)
    {
        // The wait cursor covers page construction; the finally block restores the default cursor
        // even if a page constructor throws.
        owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        setValue(OWNER, owner);
    }

    if (layers == null)
      throw new IllegalArgumentException(
        bundle.getString("Layers_collection_required"));
    setValue(LAYERS, layers);

    try
    {
      // The exception is ignored, so if the base class refuses the listener, ThemeWizardListener
      // does not drive the pages.
      addWizardListener(new ThemeWizardListener());
    }
    catch (TooManyListenersException e1)
    {
    }

    try
    {
        setValue(WIZARD_TYPE, type);
        
	// Set to false first so getBooleanValue always finds the key; only featurelabel turns it on.
	setBooleanValue(CHOOSE_WIZTYPE_ENABLED, false);

	// button set of the layer/column page
	int layerPageButtons;


	if (type.equals(ThemeWizardType.featurelabel))
	{
	    setBooleanValue(CHOOSE_WIZTYPE_ENABLED, true);
	    layerPageButtons = 6;
	    addPage(new WizardTypePage("choosewizard",
				       bundle.getString("choose_wizard_type"),
				       2, null, "layercolumn"));
	}
	else
	{
	    layerPageButtons = 2;
	}

	// The layer page starts with no links; its setPageLinks fills them when Next is pressed.
	addPage(new LayerColumnPage("layercolumn",
				    bundle.getString("Select_Layer_and_Column"),
				    layerPageButtons,
				    null, null, layers));
	// Both theme-type pages start with Back linked to layercolumn.
	addPage(new ThemeTypePage("featurethemetype",
				  bundle.getString("Select_Theme_Type"),
				  6,
				  null, "layercolumn"));
        
	addPage(new LabelThemePage("labelthemetype",
				  bundle.getString("Select_Theme_Type"),
				  6,
				  null, "layercolumn"));
        
	addPage(new RangedBreakpointsPage("breakpoints",
					  bundle.getString("Specify_Data_Distribution_Information"),
					  6, null, null));
        
	addPage(new IndividualValuePage("selectvalues",
					bundle.getString("Select_Values_To_Include_In_Theme"),
					6, null, null));
        
	addPage(new ThemePreviewPage("legendpreview", bundle.getString("Legend_Preview"),
				     5, 
				     null, null));
    }
    finally
    {
        if (owner != null)
            owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
  }
  
  public ThemeWizard(Container owner, Layers layers, ThemeWizardType type)
  {
    this(owner, wizardTitle, true, layers, type);
  }
  
  public ThemeWizard(Layers layers, ThemeWizardType type)
  {
    this(null, layers, type);
  }  
  
  protected void setValue(String name, Object value)
  {
    values.put(name, value);
  }
  
  protected void setIntValue(String name, int value)
  {
    values.put(name, new Integer(value));
  }
  
  protected void setBooleanValue(String name, boolean value)
  {
    values.put(name, new Boolean(value));
  }  
  
  protected Object getValue(String name)
  {
    return values.get(name);
  }
  
  protected int getIntValue(String name)
  {
    // Throws NullPointerException for a key never set and ClassCastException for a key holding
    // another type.
    return ((Integer)values.get(name)).intValue();
  }
  
  protected boolean getBooleanValue(String name)
  {
    return ((Boolean)values.get(name)).booleanValue();
  }    
}
