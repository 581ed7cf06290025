/*
 * Supplies the English display text for the map tools as a ListResourceBundle. Each row of the
 * table pairs a lookup key with the string shown to the user, and ResourceBundle lookups by this
 * class's fully qualified name, such as PanMapTool's getBundle call, resolve keys against it. The
 * entries cover tool names and tooltips, distance unit names, layer-scope and selection-mode
 * labels, and error messages for invalid calculation or zoom settings.
 */
package com.zalberio.beans.tools;

import java.util.ListResourceBundle;

public class MapToolsStrings extends ListResourceBundle {

    /**
     * Rows are {key, value} pairs. The key in column 0 is what callers pass to getString, so
     * renaming a key makes every lookup that still uses the old name fail with
     * MissingResourceException. Several keys differ from their text: Selection maps to Select,
     * previous maps to <<, and Total carries its own trailing colon, so callers print the value
     * without adding punctuation.
     */
    static final Object[][] contents = {
        {"Boundary_Selection",                  "Select Within Boundary"},
        {"Cartesian",                           "Cartesian"},
        {"Spherical",                           "Spherical"},
        {"Map",                                 "Map"},
        {"Screen",                              "Screen"},
        {"previous",                            "<<"},
        {"next",                                ">>"},
        {"List",                                "List"},
        {"colon",                               ":"},
        {"Info_Tool",                           "Info Tool"},
        {"Info",                                "Info"},
        {"mile",                                "mile"},
        {"kilometer",                           "kilometer"},
        {"inch",                                "inch"},
        {"foot",                                "foot"},
        {"yard",                                "yard"},
        {"millimeter",                          "millimeter"},
        {"centimeter",                          "centimeter"},
        {"meter",                               "meter"},
        {"US_Survey_foot",                      "US Survey foot"},
        {"nautical_mile",                       "nautical mile"},
        {"twip",                                "twip"},
        {"point",                               "point"},
        {"pica",                                "pica"},
        {"link",                                "link"},
        {"chain",                               "chain"},
        {"rod",                                 "rod"},
        {"custom",                              "custom"},
        {"Pan",                                 "Pan"},
        {"Polygon_Selection",                    "Select Within Polygon"},
        {"Radius_Selection",                    "Select Within Radius"},
        {"Recenter",                            "Recenter"},
        {"Rectangle_Selection",                 "Select Within Rectangle"},
        {"Distance",                            "Distance"},
        {"Total",                               "Total:"},
        {"Invalid_source_object",               "Invalid source object:"},
        {"Spherical_Distance",                  "Spherical Distance"},
        {"Ruler",                               "Ruler"},
        {"calculation_method_not_valid",        "The specified calculation method is not valid."},
        {"Visible_Layers",                      "Visible Layers"},
        {"All_Layers",                          "All Layers"},
        {"First_Visible_Layer",                 "First Visible Layer"},
        {"Entire",                              "Entire"},
        {"MBR",                                 "MBR"},
        {"Partial",                             "Partial"},
        {"Selection",                           "Select"},
        {"Visible_Selectable_Layers",           "Visible Selectable Layers"},
        {"All_Selectable_Layers",               "All Selectable Layers"},
        {"First_Selectable_Layer",              "First Selectable Layer"},
        {"Default",                             "Default"},
        {"Override",                            "Override"},
        {"None",                                "None"},
        {"Zoom_In",                             "Zoom In"},
        {"zoom_mode_not_valid",                 "The specified zoom mode is not valid."},
        {"zoom_factor_must_be_greater",         "The zoom factor must be greater than 1.0"},
        {"Zoom_and_recenter",                   "Zoom and recenter"},
        {"Zoom_in_place",                       "Zoom in place"},
        {"Zoom_Out",                            "Zoom Out"}
    };


    /**
     * Called by ListResourceBundle to build its key table. It hands back the shared static array
     * itself on every call, not a copy.
     */
    public Object[][] getContents() {
        return contents;
    }

}
