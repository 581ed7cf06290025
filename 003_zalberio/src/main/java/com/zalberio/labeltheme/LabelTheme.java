package com.zalberio.labeltheme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.unit.Distance;

import java.util.Iterator;

/**
 * Defines the interface for a label theme.  The <i>lookup</i>
 * method describes how to get the label data from the feature.  The <i>getColumnNames</i>
 * describes what data values of a feature are needed to determine the label.
 */

public interface LabelTheme extends Cloneable {

    /**
     * Get the name identifying this label theme.
     * 
     * @return the name that identifies this label theme.
     */
    public String getName ();


    /**
     * Check to see if this label theme is enabled.
     * 
     * @return <i>true</i> if this label theme is enabled.
     */
    public boolean isEnabled ();


    /**
     * Enable or disabled this label theme.
     * 
     * @param enabled enable (by using <i>true</i>) or disable (by using
     *                <i>false</i>) this label theme.
     */
    public void setEnabled (boolean enabled);

    /**
     * Check to see if the zoom range is set for this label theme.
     */
    public boolean isZoom ();

    /**
     * Set whether the zoom range between the min and max values
     * applies to this label theme.
     */
    public void setZoom (boolean zoom);

    /**
     * Set the minimum zoom range at which this theme will be drawn.
     */
    public void setZoomMin (Distance zoomMin);

    /**
     * Set the maximum zoom range at which this theme will be drawn.
     */
    public void setZoomMax (Distance zoomMax);

    /**
     * Get the minimum zoom range at which this theme will be drawn.
     */
    public Distance getZoomMin ();

    /**
     * Get the maximum zoom range at which this theme will be drawn.
     */
    public Distance getZoomMax ();


    /**
     * Return the list of column names used by this label theme.
     * @return iterator over the list of column names that are used by this
     *         layer information.
     */
    public Iterator getColumnNames ();


    /**
     * Looks up the label for a feature.
     *
     * @param feature   the feature for which the label is required.
     * @param info      the TableInfo object for this feature.
     * @param theme     the label info to fill in for this feature.
     *
     * @return the label information.
     */
    public LabelInfo lookup (Feature feature, TableInfo info, LabelInfo theme) throws Exception;


    /**
     * Copy the attributes of the label theme.
     */
    public Object clone ();
    
    /**
     * Return a safe copy of this label theme instance.
     */
    public LabelTheme getCopy();

}
