/*
 * Supplies the English text for the named resources explorer and its helpers as a
 * ListResourceBundle, keyed by dotted names. The ResourceBundle machinery calls getContents,
 * builds its key lookup from the shared table, and then answers getString calls by key, so
 * getString("explorer.button.save") returns "Save". Keys are grouped by prefix: "protocol." for
 * exception text, and "explorer." for the explorer's dialogs, labels, tooltips, table headers and
 * style dialog. Some values are sentence fragments with a leading space or a trailing colon and
 * space, such as " is not a valid URL." and "Error creating context: ", so their spacing is part
 * of the text.
 */
package com.zalberio.jndi.namedres;

import java.util.ListResourceBundle;

/**
* Contains the Strings that the named resources explorer, and related helper classes,
* uses for its GUI.
*/
public class NamedResourceStrings extends ListResourceBundle {

    /**
     * Each row must be a two-element pair of a String key and its value. Keys must be unique,
     * because a repeated key leaves only one of its values reachable. Asking the bundle for a key
     * that is not listed here throws MissingResourceException. The array is package-private and
     * getContents returns this same array, so code elsewhere in the package that changes a row
     * changes what the bundle can serve.
     */
    static final Object[][] contents = {

            ////////////////////////////////////
            //// Strings used for exceptions ////
            ////////////////////////////////////
            {"protocol.unsupported_request_type", "Unsupported XML_PROTOCOL_REQUEST: "},

            ///////////////////////////////////
            //// Strings used for explorer ////
            ///////////////////////////////////
            {"explorer.named_resources_repository", "Named Resources Repository Location"},
            {"explorer.url", "URL: "}, {"explorer.set", "Set"},
            {"explorer.msg.invalid_url", " is not a valid URL."}, {"explorer.title.invalid_url", "Invalid URL"},
            {"explorer.msg.invalid_repository", "Please specify a valid 'Named Resources Repository Location'."},
            {"explorer.title.invalid_repository", "No Repository"},
            {"explorer.msg.repository_empty", "Your named resources repository is empty."},
            {"explorer.title.repository_empty", "Repository Empty"},
            {"explorer.msg.no_contexts", "You need to create a context to save the resource into."},
            {"explorer.title.no_contexts", "No Contexts"},
            {"explorer.msg.no_context_selected.load", "Please select a context to load a resource from."},
            {"explorer.msg.no_context_selected.save", "Please select a context to save the resource to."},
            {"explorer.title.no_context_selected", "No Context Selected"},
            {"explorer.msg.context_empty", "The selected context does not have any resources to load."},
            {"explorer.title.context_empty", "Context Empty"},
            {"explorer.msg.no_resource_selected", "Please select a resource to load."},
            {"explorer.title.no_resource_selected", "No Resource Selected"},
            {"explorer.msg.no_map", "Please specify a 'Name'."}, {"explorer.title.no_map", "No Name"},
            {"explorer.label.contexts", "Contexts:"}, {"explorer.tooltip.new_context", "Create New Context"},
            {"explorer.tooltip.delete_context", "Delete Context"},
            {"explorer.msg.context_name", "Please enter a name for the new context:"},
            {"explorer.msg.context_exists", "The context already exists.\nPlease specify a different name."},
            {"explorer.title.context_exists", "Context Exists"},
            {"explorer.msg.cant_create_context", "Error creating context: "},
            {"explorer.msg.cant_delete_context", "Error deleting context: "},
            {"explorer.msg.confirm_delete_context", "Are you sure you want to delete this context, and everything in it?"},
            {"explorer.title.confirm_delete", "Confirm Deletion"}, {"explorer.title.error", "Error"},

            ////////////////////////////////////////
            //// Strings used for resources list ////
            ////////////////////////////////////////
            {"explorer.label.resources", "Resources:"}, {"explorer.tooltip.delete_resource", "Delete Resource"},
            {"explorer.tooltip.properties", "Properties..."}, {"explorer.properties.title", "Resource Properties"},
            {"explorer.msg.confirm_delete_resource", "Are you sure you want to delete this resource?"},
            {"explorer.msg.cant_delete_resource", "Error deleting resource: "},
            {"explorer.msg.error_update_resource", "Error updating resource: "},
            {"explorer.msg.error_retrieving_xml", "<Error retrieving XML - see console for details>"},

            /////////////////////////////////////////////////
            /// Strings used for resources table headers ////
            /////////////////////////////////////////////////
            {"explorer.resource.name", "Name"}, {"explorer.resource.type", "Type"},
            {"explorer.resource.version", "Version"}, {"explorer.resource.readonly", "Read-Only"},

            ///////////////////////////////////////
            //// General strings for dialog box ////
            ///////////////////////////////////////
            {"explorer.msg.yes", "Yes"}, {"explorer.msg.no", "No"},
            {"explorer.button.load", "Load"}, {"explorer.button.save", "Save"},
            {"explorer.button.cancel", "Cancel"}, {"explorer.label.name", "Name:"},

            ///////////////////////////////////
            //// Strings for the style dialog ////
            ///////////////////////////////////
            {"explorer.title.style", "Select a Style"}, {"explorer.label.style.selected_style", "Selected Style"},
            {"explorer.label.style.show_sample_as", "Show Sample as:"},
            {"explorer.label.style.default_style", "Default Style"}, {"explorer.label.style.custom_style", "Custom Style"},
            {"explorer.label.style.fill_style", "Fill Style"}, {"explorer.label.style.line_style", "Line Style"},
            {"explorer.label.style.symbol_style", "Symbol Style"}, {"explorer.label.style.fill_color", "Fill color:"},
            {"explorer.label.style.line_thickness", "Line thickness:"}, {"explorer.label.style.line_color", "Line color:"},
            {"explorer.label.style.symbol_color", "Symbol color:"}, {"explorer.label.style.symbol_size", "Symbol size:"},

    };

    /**
    * Returns the strings managed by this resource bundle.
    */
    public Object[][] getContents() { return contents; }
}
