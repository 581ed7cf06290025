/*
 * Swing action that opens the theme wizard for a map, and is enabled only while the map holds a
 * layer a theme can go on. It gets its MapJ either directly through setMapJ or from a VisualMapJ
 * found among the owner container's components, and the two must agree. actionPerformed builds a
 * fresh ThemeWizard over that map's current layers and repaints the VisualMapJ when the wizard
 * reports success. The enabled state follows the map only when this object is registered as the
 * MapJ's layers listener; until layersChange runs, the action stays disabled.
 */
package com.zalberio.beans.theme;

import com.zalberio.beans.tools.IconLoader;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.LayersChangeEvent;
import com.zalberio.mapj.LayersChangeListener;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.Logger;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;

public class AddTheme extends AbstractAction implements LayersChangeListener, Serializable 
{
    /**
     * Labels are read once when the class loads; a missing key makes class loading fail.
     */
    private final static ResourceBundle bundle = ResourceBundle.getBundle("com.zalberio.beans.theme.AddThemeStrings");
    private final static String addThemeLabel = bundle.getString("Add_Theme");
    private final static String featureThemeLabel = bundle.getString("Add_Feature_Theme");
    private final static String labelThemeLabel = bundle.getString("Add_Label_Theme");
    private MapJ mapJ = null;
    private VisualMapJ visualMapJ = null;
    private ThemeWizard wizard = null;
    private Container container = null;
    
    private ThemeWizardType themeType;

    
    /**
     * Default constructor. Uses the combined feature and label wizard type.
     */
    public AddTheme() 
    {
        this(ThemeWizardType.featurelabel);
    }


    public AddTheme(ThemeWizardType type)
    {
	Icon icon;
	// The wizard type picks the tooltip and icon; codes other than 0 and 1 get the general
	// add-theme ones.
	switch (type.getType())
	{
	case 0: // label theme
	    icon = IconLoader.create("/images/labelthemewiz.gif", getClass());
	    putValue(SHORT_DESCRIPTION, labelThemeLabel);
	    break;
	case 1: // feature theme
	    icon = IconLoader.create("/images/themewizs.gif", getClass());
	    putValue(SHORT_DESCRIPTION, featureThemeLabel);
	    break;
	default:
	    icon = IconLoader.create("/images/themewiz.gif", getClass());
	    putValue(SHORT_DESCRIPTION, addThemeLabel);
	    break;
	}



	putValue(SMALL_ICON, icon);
	this.themeType = type;
	// Stays disabled until layersChange finds at least one usable layer.
	this.setEnabled(false);

    }
    /**
     * Alternate constructor. Set the owner Container object and look for a
     * VisualMapJ among its components.
     * 
     * @param ownerContainer the owner Container
     */
    public AddTheme(Container ownerContainer) 
    {
        this(ownerContainer, ThemeWizardType.featurelabel);
    }


    public AddTheme(Container ownerContainer, ThemeWizardType type)
    {
        this(type);    
        container = ownerContainer; // Set owner container reference.
        if (container != null)
        {
            findVisualMapJ(); // When found will initialize fields to VisualMapJ objects.
        }
    }

    // Find and make the associated VisualMapJ.
    private void findVisualMapJ()
    {
        // Root pane containers such as frames keep their children in the content pane, so the
        // search starts there.
        Container testParent = container;
        
        if(container instanceof RootPaneContainer)  // Get the content pane and look at it
            testParent = ((RootPaneContainer)container).getContentPane();
       
        Component component[] = testParent.getComponents();
        int length = component.length;

        
        for(int i = 0; i < length; i++)
        {
            // Only direct children are checked. The first VisualMapJ found is kept; setVisualMapJ
            // throws for any later one and that exception is dropped here.
            if (component[i] instanceof VisualMapJ)
            {
                try
                {
                    setVisualMapJ((VisualMapJ)(component[i]));
                }
                catch (Exception e)
                {}
            } // if
        } // for    
    }
    
    public void setVisualMapJ(VisualMapJ vmj)
    throws Exception
    {
        // A VisualMapJ can be set only once; removeVisualMapJ must clear it before another is
        // accepted.
        if (visualMapJ != null)
            throw new Exception(bundle.getString("Cannot_override_VisualMapJ"));
        
        visualMapJ = vmj;
        
        // Runs after visualMapJ is assigned, so the check in setMapJ compares vmj's map with
        // itself.
        setMapJ(vmj.getMapJ());    
    }


    public void removeVisualMapJ()
    {
        visualMapJ = null;
        mapJ = null;
    }
    
    // Can be used independently of VisualMapJ (ie. diff mapJ to visualMapJ)
    public void setMapJ(MapJ mj) throws Exception
    {
        // Must have same map to mapJ otherwise problems
        if((visualMapJ != null) && !mj.equals(visualMapJ.getMapJ()))
            throw new Exception(bundle.getString("Invalid_MapJ_Reference")); 

        
        // In either case set mapJ to new ref.
        mapJ = mj;
    }

    public void actionPerformed(ActionEvent e) 
    {
        try
        {
            // Layers are read at click time, so the wizard sees the current list. A
            // RuntimeException while building or showing the wizard, such as LayerColumnPage's
            // no-layers error, is shown in a message dialog.
            wizard = new ThemeWizard(container, mapJ.getLayers(), themeType);
            // A map given only through setMapJ has no VisualMapJ, so nothing is repainted for it.
            if (wizard.showWizard() && visualMapJ != null)
                visualMapJ.repaint();
        }
        catch (RuntimeException ex)
        {
            JOptionPane.showMessageDialog(null,ex.getMessage());
        }
    }
    

    public void layersChange(LayersChangeEvent evt)
    {
        boolean enableMe = false;
        Layers l = ((MapJ)evt.getSource()).getLayers();

        for (int i = 0; i < l.size(); i++)
        {
            Layer layer = l.elementAt(i);
            try
            {
                TableInfo ti = layer.getTableInfo();
                // One layer with table info and no raster is enough. Example: layers [raster
                // image, streets table] enable the action at the second layer; raster-only maps
                // leave it disabled.
                if ((ti != null) && (!ti.hasRaster()))
                {
                    enableMe = true;
                    break;
                }
            }
            catch(Exception e)
            {
                // A layer whose table info cannot be read is logged at debug level and skipped.
                Logger.log(e, Logger.LOG_LEVEL_DEBUG);
            }
        }

        this.setEnabled(enableMe);
    }

}
