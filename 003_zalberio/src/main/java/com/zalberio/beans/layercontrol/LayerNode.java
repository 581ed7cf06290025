package com.zalberio.beans.layercontrol;

import com.zalberio.labeltheme.IndividualValueLabelTheme;
import com.zalberio.labeltheme.LabelTheme;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.labeltheme.OverrideLabelTheme;
import com.zalberio.labeltheme.RangedLabelTheme;
import com.zalberio.mapj.Layer;
import com.zalberio.theme.IndividualValueTheme;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.RangedTheme;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ResourceBundle;

/**
 * This class encapsulates a layer within the tree.
 * A layer object has many themes and label themes.
 */
public class LayerNode extends LayerTreeNode
{
    /**
     * Supplies the localized fragments used to build generated theme names.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.zalberio.beans.layercontrol.LayerControlResources");
    
    /**
     * Set once by explore() and never cleared.
     */
    private boolean explored = false;
    /**
     * Zero-size rectangles until the renderer supplies bounds, so clicks never hit before the
     * first paint.
     */
    private Rectangle editableBounds = new Rectangle(0, 0, 0, 0);
    private Rectangle autoLabelBounds = new Rectangle(0, 0, 0, 0);
    private Rectangle selectableBounds = new Rectangle(0, 0, 0, 0);
    
    public LayerNode(Layer layer) 
    {
        super(layer);
    }
    
    
    /**
     * Return the name of the node.
     */
    public String getName() 
    {
        return getLayer().getName();
    }
    
    
    /**
     * Return the name of the node.
     */
    public String toString() 
    {
        return getName();
    }
    
    
    /**
     * Return the layer.
     */
    public Layer getLayer() 
    {
        return (Layer) getUserObject();
    }
    
    
    /**
     * Return true if the node has been fully explored, that
     * is, if the themes have been created.
     */
    public boolean isExplored() 
    {
    	return explored;
    }
    
    
    /**
     * Set the node as explored. If the node has not been explored
     * already, explore the theme list and the label theme list.
     */
    public void explore() 
    {
    	explore(false);
    }
    
    
    /**
     * The explore() method has finished when, for the layer this
     * node represents, all of the child nodes exist for themes 
     * and label themes. This method also takes a force argument.
     */
    public void explore(boolean force) 
    {
        if (getAllowsChildren())
        {
            if (!isExplored() || force)
            {
                ThemeList tl = getLayer().getThemeList();
                for (int i = 0; i < tl.size(); i++)
                {
                    Theme theme = tl.elementAt(i);
                    String themeName = theme.getName();
                    boolean themeNameMapJGenerated = false;
                    // Unnamed themes get a generated name such as "Roads by NAME", built from the
                    // capitalised layer name and the theme column, or from the theme type when
                    // there is no column.
                    if (themeName == null)
                    {
                    	String column = theme.getThemeColumn();
                        String layerName = getCapitalizedName();
                        if (column == null)
                        {
                            themeName = layerName + " " + getThemeDescription(theme);
                        }
                        else
                        {
                            themeName = layerName + " " + bundle.getString("theme_by") + " " + column;
                        }
						themeNameMapJGenerated = true;
                    }
                    // Any theme named "override" in any case is left out of the tree; generated
                    // names can match this only if they are exactly that word.
                    if (!themeName.equalsIgnoreCase("override"))
					{
                        ThemeNode tn = new ThemeNode(theme);
                        // Only generated names are pushed; a named theme keeps the name ThemeNode
                        // read from it.
                        if (themeNameMapJGenerated)
                        {
                            tn.setName(themeName);
                        }
                        add(tn);
                    }
                }

                LabelThemeList ll = getLayer().getLabelThemeList();
                for (int i = 0; i < ll.size(); i++)
                {
                    LabelTheme labelTheme = ll.elementAt(i);
                    String labelThemeName = labelTheme.getName();
                    boolean labelThemeNameMapJGenerated = false;
                    if (labelThemeName == null)
                    {
	                    // Takes only the first column, or none when the column list is empty.
	                    String column = labelTheme.getColumnNames().hasNext() ? (String) labelTheme.getColumnNames().next() : null;
	                    String layerName = getCapitalizedName();
	                    if (column == null)
	                    {
	                        labelThemeName = layerName + " " + getLabelThemeDescription(labelTheme);
	                    }
	                    else
	                    {
                            labelThemeName = layerName + " " + bundle.getString("theme_by") + " " + column;
	                    }
	                    labelThemeNameMapJGenerated = true;
                    }
                    if (!labelThemeName.equalsIgnoreCase("override"))
					{
                        LabelThemeNode ln = new LabelThemeNode(labelTheme);
                        if (labelThemeNameMapJGenerated)
                        {
                            ln.setName(labelThemeName);
                        }
                        add(ln);
                    }
                }
    
                explored = true;
            }
        }
    }
    
    
    /**
     * Return the type of label theme.
     */
    private String getLabelThemeDescription(LabelTheme theme)
    {
        String desc = null;
        if (theme instanceof IndividualValueLabelTheme)
        {
            desc = bundle.getString("theme_values");
        }
        else if (theme instanceof OverrideLabelTheme)
        {
            desc = bundle.getString("theme_override");            
        }
        else if (theme instanceof RangedLabelTheme)
        {
            desc = bundle.getString("theme_ranges");            
        }
        else
        {
            desc = bundle.getString("label_theme_generic");
        }
        
        return desc;
    }
    
    
    /**
     * Return the type of theme.
     */
    private String getThemeDescription(Theme theme)
    {
        String desc = null;
        if (theme instanceof IndividualValueTheme)
		{
            desc = bundle.getString("theme_values");
        }
        else if (theme instanceof OverrideTheme)
        {
            desc = bundle.getString("theme_override");            
        }
        else if (theme instanceof RangedTheme)
        {
            desc = bundle.getString("theme_ranges");            
        }
        else if (theme instanceof SelectionTheme)
        {
            desc = bundle.getString("theme_selection");            
        }
        else
        {
            desc = bundle.getString("theme_generic");            
        }

        return desc;
    }
    
    
    /**
     * Return the name of the layer with the first letter capitalized
     * and without the file extension.
     */
    private String getCapitalizedName()
    {
        String name = getName();
        if (name.toLowerCase().endsWith(".tab"))
        {
            name = name.substring(0, name.length() - 4);
        }
        name = name.substring(0, 1).toUpperCase().concat(name.substring(1).toLowerCase());
        return name;
    }
    

    /**
     * Return true if the point lies within the bounds of the
     * editable checkbox.
     */
    public boolean isClickInEditable(Point p)
    {
        return editableBounds.contains(p);
    }
    
    
    /**
     * Return true if the point lies within the bounds of the
     * auto-label checkbox.
     */
    public boolean isClickInAutoLabel(Point p)
    {
        return autoLabelBounds.contains(p);
    }
    
    
    /**
     * Return true if the point lies within the bounds of the
     * selectable checkbox.
     */
    public boolean isClickInSelectable(Point p)
    {
        return selectableBounds.contains(p);
    }
    
    
    /**
     * Set the bounds of the editable checkbox.
     */
    public void setEditableBounds(Rectangle r)
    {
        // Stores the caller's rectangle by reference, not a copy.
        editableBounds = r;
    }
    
    
    /**
     * Set the bounds of the auto-label checkbox.
     */
    public void setAutoLabelBounds(Rectangle r)
    {
        autoLabelBounds = r;
    }

    
    /**
     * Set the bounds of the selectable checkbox.
     */
    public void setSelectableBounds(Rectangle r)
    {
        selectableBounds = r;
    }
}
