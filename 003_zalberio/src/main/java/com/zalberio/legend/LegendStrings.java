/*
 * Supplies the English text that the legend classes look up by key through
 * ResourceBundle.getString; ListResourceBundle reads the key/value table from getContents.
 */
package com.zalberio.legend;

import java.util.ListResourceBundle;

/**
 * The English language strings used in legend parameters.
 *
 */
public class LegendStrings extends ListResourceBundle
{
	/**
	 * Each row pairs a key with its English text; keys must match the strings passed to getString,
	 * since an unknown key throws MissingResourceException.
	 */
	static final Object[][] STRING_TABLE =
	{
		{"Point","Point"},
		{"Line","Line"},
		{"Region","Region"},
		{"Unknown","Unknown"},
		{"Column_not_in_featureset","The specified description column is not in the "
				+ "FeatureSet."},
		{"FeatureSet_cant_be_null","The specified FeatureSet is null."},
		{"both_renditions_null","Both the FeatureSet and a Feature within it have a null"
				+ " rendition."},
		{"Legend_Title","Legend Title"},		
		{"Error_exporting_legend","An error occurred attempting to export the legend."},
		{"first_char_in_charset","A"},
		{"to","to"},
		{"Unable_to_compute_minimum_value","Unable to compute a minimum value for the given "
		 + "column.  Please specify a minvalue key-value pair in initParams."}
	};

	/** Returns the resource string array. */
	public Object[][] getContents()
	{
		return STRING_TABLE;
	}
}
