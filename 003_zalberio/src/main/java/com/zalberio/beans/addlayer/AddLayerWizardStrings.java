/*
 * Supplies the English texts for the Add Layer Wizard as a ListResourceBundle table of key and
 * text pairs. AddLayerWizard fetches "dialog_title" in a static initializer, so without that key
 * the wizard class itself would fail to load, while any other missing key fails only at the call
 * that asks for it. Many entries are sentence fragments that callers join with runtime values,
 * which is why some texts begin or end with spaces and some are single punctuation marks.
 */
package com.zalberio.beans.addlayer;

import java.util.ListResourceBundle;

/**
 * The English strings for the Add Layer Wizard, loaded by the base name
 * "com.zalberio.beans.addlayer.AddLayerWizardStrings". Keys are case-sensitive and must match the
 * getString calls exactly; a missing key throws MissingResourceException at lookup.
 */
public class AddLayerWizardStrings extends ListResourceBundle
{
  /**
   * Each row holds a key and its text, and ListResourceBundle requires every key to be a String
   * and neither key nor value to be null. Fragments keep their padding: resolvePropertiesFile
   * prints "Unable to save properties to file:  " followed by the file and then "  The file is
   * read-only.", so for a file a.properties the line reads "Unable to save properties to file:
   * a.properties  The file is read-only." The long installation message is made of two literals
   * joined at compile time.
   */
  static final Object[][] contents = {
    { "dialog_title" , "Add Layer Wizard" },
    { "select_datasource_page" , "Select a Data Source" },
    { "specify_data_access" , "Specify How the Data Will Be Accessed" },
    {"need_input_stream_or_properties" , "You must supply an InputStream or Properties to the AddLayerWizard constructor when using the AddLayerWizard from within an applet."},
    {"unable_to_locate_installation_files" , "Unable to locate the MapXtreme Java installation files." +
      "  You may need to re-install MapXtreme Java."},
    {"unable_to_locate" , "Unable to locate:  "},
    {"using_file" , "Using file:  "},
    {"invalid" , "Invalid "},
    {"value_in_properties_file" , " value in properties file: "},
    {"no_valid_data_sources_in_properties_file" , "There are no data sources listed in the properties file that may be shown."},
    { "Unable_to_save_properties" , "Unable to save properties to file:  "},
    { "file_is_readonly" , "  The file is read-only."},

    { "use_default_settings" , "Use default property values as the defaults"},
    { "use_previous_settings" , "Use previous settings as the defaults"},

    {"available_data_sources","Available Data Sources"},
    {"no_datasource","No Data Source"},
    {"please_select_one","Please select one of the "},
    {"No","No"},
    {"Please_specify_a","Please specify a"},
    {"single_quote","'"},
    {"period","."},
    {"colon",":"},

    {"db2_host","DB2 Server Host"},
    {"db2_port","DB2 Server Port"},
    {"database_name","Database Name"},
    {"user_name", "User Name"},
    {"password","Password"},
    {"driver_type", "Driver Type"},
    {"use_default", "use default"},
    {"thin", "thin"},
    {"thick", "thick"},
    {"thickbequeth", "thickbequeth"},
    {"kernel", "kernel"},
    {"GeoTIFF_File","GeoTIFF File"},
    {"Please_specify_an_existing", "Please specify an existing"},
    {"...", "..."},
    {"GeoTIFF_files", "GeoTIFF files"},
    {"Locate_GeoTIFF_File", "Locate GeoTIFF File"},
    {"ius_host","IUS Server Host"},
    {"ius_port","IUS Server Port"},
    {"server_name","Server Name" },
    {"cant_init_dp","Can't Connect to Data Source"},
    {"unable_to_init_dp","Unable to connect to the data source with the given settings."},
    {"Table","Table"},
    {"SQL_Query","SQL Query"},
    {"ID_Column","ID Column"},
    {"fields_are_optional","Text fields in this color are optional."},
    {"asterisk","*"},
    {"Owner_Name","Owner Name"},
    {"Use_Quotes","Use Quotes"},
    {"Spatial_Column","Spatial Column"},
    {"X_Column","X Column"},
    {"Y_Column","Y Column"},
    {"Query_MAPINFO_MAPCATALOG","Query the MAPINFO_MAPCATALOG for other settings"},
    {"Use_the_following_settings", "Use the following settings:"},
    {"Coordinate_System","Coordinate System"},
    {"Geometry_Dimension","Geometry Dimension"},

    {"Per_Feature_Renditions","Feature Rendition Column:"},
    {"Per_Feature_Label_Renditions","Label Rendition Column:"},
    {"or","or"},

    {"Servlet_URL","URL"},
    {"Layer_Name","Layer Name"},
    {"Layer_name_required","Layer name is required."},

    {"Cant_Create_DataProviderRef","Can't Create DataProviderRef"},
    {"An_error_occurred","An error occurred trying to create the data provider reference object:"},
    {"Access_Data_Locally","Access Data Locally"},
    {"Access_Data_Remote","Access Data Via Remote MapXtremeServlet"},
    {"Please_select_one_of_the","Please select one of the"},
    {"named_connection","Use Named Database Connection"},
    {"no_resource","No Connection"},
    {"named_resources","Named Connections"},
    {"Cant_create_dphelper","Can't Create Helper"},
    {"Unable_to_create_dphelper","Unable to instantiate the assigned DataProviderHelper:"},
    {"Please_specify_an","Please specify an"},
    {"oracle8i_host","Oracle8i Server Host"},
    {"oracle8i_port","Oracle8i Server Port"},
    {"database_instance","Database Instance (SID)"},
    {"rows_to_prefetch","Number of Rows to Pre-fetch:"},
    {"data_source","Data Source Name (DSN)"},
    {"oracle_host","Oracle Server Host"},
    {"oracle_port","Oracle Server Port"},
    {"database_user_name","Database User Name"},
    {"database_password","Database Password"},
    {"host_user_name","Host User Login"},
    {"host_password","Host Password"},
    {"shape_file","ESRI Shape File"},
    {"character_set_encoding","Char-Set Encoding"},
    {"ESRI_Shape_files","ESRI Shape files"},
    {"Locate_ESRI_Shape_File","Locate ESRI Shape File"},
    {"MapInfo_Table","MapInfo Table"},
    {"MapInfo_TAB_files","MapInfo TAB files"},
    {"Locate_MapInfo_TAB_File","Locate MapInfo TAB File"},

    {"driver_class","JDBC Driver Class Name"},
    {"connection_url","JDBC Connection URL"},
    {"geo_columns","Geographic layer Columns"},
    {"join_columns","Join layer Columns"},
    {"named_layer","Named Layer"},
    {"provider_url","Provider URL: "},
    {"path","Path: "},
    {"name","Name: "},
    {"choose_layer","Choose Named Layer"},
    {"no_layer_title","No Named Layer"},
    {"no_layer_msg","Please choose a named layer."},
    {"geometry_column","Geometry column"},
    {"label_column","Label column"},
    {"query_name","Query name"},
    {"read_only","Read only"},
    {"rendition_column","Rendition column"},
    {"rendition_type","Rendition type"},
    {"x_column","X column"},
    {"y_column","Y column"}
  };

  /**
   * Called by ListResourceBundle to build its lookup table from these key and text pairs.
   */
  public Object[][] getContents()
  {
    // The same static array is returned on every call, with no copy made.
    return contents;
  }
}
