/*
 * Supplies the English text for the layer control as a ListResourceBundle of key and string pairs.
 * Entries cover dialog titles, label, display and theme options, expression checks and error
 * messages. LayerControlBean loads this bundle by name and compares button action commands with
 * the "text_up", "text_down", "text_apply", "text_add", "text_remove", "text_display",
 * "text_theme", "text_label", "common_ok" and "common_cancel" values. Changing those strings
 * therefore changes which buttons the bean recognizes.
 */
package com.zalberio.beans.layercontrol;

import java.util.ListResourceBundle;

public class LayerControlResources extends ListResourceBundle
{
	/**
	 * Each row is {key, text}, and the numbered comments are row labels only. "text_theme" appears
	 * in rows 4 and 8; ListResourceBundle loads rows in order into one map, so "Theme" replaces "
	 * / Theme" for every lookup. The \n sequences inside messages are line breaks within a single
	 * string.
	 */
	static final Object[][] contents = {
	/* 0 */     {"except_override_vmj", "Can not directly override current Visual MapJ"},
	/* 1 */     {"except_invalid_mapj", "Invalid MapJ Reference.\nPassed MapJ can not override Visual MapJ."},
	/* 2 */     {"text_default_title", "Layer Control"},
	/* 3 */     {"text_layer", "Layer"},
	/* 4 */     {"text_theme", " / Theme"},
	/* 5 */     {"text_apply", "Apply"},
	/* 6 */     {"text_label", "Label"},
	/* 7 */     {"text_display", "Display"},
	/* 8 */     {"text_theme", "Theme"},
	/* 9 */     {"text_add", "Add..."},
	/* 10 */    {"text_remove", "Remove"},
	/* 11 */    {"text_up", "Up"},
	/* 12 */    {"text_down", "Down"},
	/* 13 */    {"text_layers", "Layers"},
	/* 14 */    {"text_reorder", "Reorder"},
	/* 15 */    {"text_label_options", "Label Options"},
	/* 16 */    {"text_display_options", "Display Options"},
	/* 17 */    {"msg_addlyr_fail", "Attempt to Add a layer has Failed!\nRefer to the console for further information."},
	/* 18 */    {"msg_insertlyr_fail", "The layer passed to insert is null."},
	/* 19 */    {"msg_state_chg",
		"The Layer Control has detected changes to the Map\n"
			+ "outside of itself.\n"
			+ "\n"
			+ "Click YES to reload the Layers information into the Layer Control.\n"
			+ "Click NO to disregard\n"
			+ "\n"
			+ "NOTE selecting NO could make the LayerControl out of Sync with the Map\n"},
	/* 20 */    {"msg_title", "Layer Control Message"},
	/* 21 */    {"msg_state_chg_title", "Map State Change Detected"},
	/* 22 */    {"title_raster_coordsys_different", "Update CoordSys of Map?"},
	/* 23 */    {"msg_raster_coordsys_different_1", "The CoordSys of the raster layer does not match the CoordSys of the map."},
	/* 24 */    {"msg_raster_coordsys_different_2", "In order for the raster layer to display properly, the CoordSys of the map:"},
	/* 25 */    {"msg_raster_coordsys_different_3", "must be changed to the CoordSys of the raster layer:"},
	/* 26 */    {"msg_raster_coordsys_different_4", "Would you like to change the CoordSys of the map?"},
	/* 27 */    {"title_cant_change_coordsys", "Can't Re-project Map!"},
	/* 28 */    {"msg_cant_change_coordsys_1", "Unable to change the CoordSys of the map to that of the raster layer."},
	/* 29 */    {"msg_cant_change_coordsys_2", "The CoordSys of the map will be left as is."},

	/* 30 */    {"lblopts_title", "Label Options"},
	/* 31 */    {"lblopts_Text", "Text"},
	/* 32 */    {"lblopts_label_with", "Label With:"},
	/* 33 */    {"lblopts_dup_text", "Allow Duplicate Text"},
	/* 34 */    {"lblopts_overlap_text", "Allow Overlapping Text"},
	/* 35 */    {"lblopts_priority_text", "Override label Priority"},
	/* 36 */    {"lblopts_Priority", "Priority:"},
	/* 37 */    {"lblopts_visibility", "Visibility"},
	/* 38 */    {"lblopts_styles", "Styles:"},
	/* 39 */    {"lblopts_fontbutton_caption", "Aa"},
	/* 40 */    {"lblopts_expression", "Expression..."},
	/* 41 */    {"lblopts_off", "Off"},
	/* 42 */    {"lblopts_on", "On"},
	/* 43 */    {"lblopts_compute", "Compute"},
	/* 44 */    {"lblopts_intragrouppriority", "Intragroup Priority:"},
	/* 45 */    {"lblopts_multiline", "Multiline Text mode"},

	/* 46 */    {"font_title", "Font"},

	/* 47 */    {"expression_title", "Expression"},
	/* 48 */    {"expression_directions", "Type an Expression"},
	/* 49 */    {"expression_verify", "Verify"},
	/* 50 */    {"expression_syntax_title", "Syntax verification"},
	/* 51 */    {"expression_syntax_error", "Syntax Error."},
	/* 52 */    {"expression_syntax_valid", "Syntax Correct."},
	/* 53 */    {"expression_invalid_column", "is not a valid column name."},

	/* 54 */    {"displayopts_title", "Display Options"},
	/* 55 */    {"displayopts_zoomlayer", "Zoom Layering"},
	/* 56 */    {"displayopts_style_override", "Style Override"},
	/* 57 */    {"displayopts_button_select_style", "Select Style..."},

	/* 58 */    {"common_ok", "OK"},
	/* 59 */    {"common_cancel", "Cancel"},

	/* 60 */    {"validate_less_than_zero", "value can not be a negative number."},
	/* 61 */    {"theme_by", "by"},
	/* 62 */    {"theme_generic", "Theme"},
	/* 63 */    {"label_theme_generic", "Label Theme"},
	/* 64 */    {"theme_override", "Override"},
	/* 65 */    {"theme_values", "Values"},
	/* 66 */    {"theme_ranges", "Ranges"},
	/* 67 */    {"theme_selection", "Selection"},
	/* 68 */    {"thmopts_title", "Theme Options"}	};

	/**
	 * Returns the static array itself rather than a copy, so any change to its rows changes the
	 * bundle's data.
	 */
	public Object[][] getContents()
	{
		return contents;
	}
}
