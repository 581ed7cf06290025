package com.zalberio.jndi.namedres.explorer;

import com.zalberio.jndi.namedres.NamedResource;

import java.util.List;

import javax.swing.JPanel;

/**
* A panel that shows a list of NamedResources (its model) and lets the user pick one.
* A subclass draws the resources in modelChanged(), and publishes the one picked with
* setSelectedResource, which fires a "selectedResource" property change.
*/
public abstract class NamedResourcePanel extends JPanel {

    public static final String SELECTED_RESOURCE_PROPERTY = "selectedResource";

    private List model;
    private NamedResource selectedResource;

    /**
    * Returns the list of NamedResources shown.
    */
    public List getModel() {
        return model;
    }

    /**
    * Sets the list of NamedResources shown, and redraws the panel.
    */
    public void setModel(List model) {
        this.model = model;
        // Redraws even when the same list is set again, so changes made inside the list can be
        // shown.
        modelChanged();
    }

    /**
    * Updates the panel to display the current model.
    */
    public abstract void modelChanged();

    /**
    * Clears the selection shown by the panel.
    */
    public abstract void clearSelection();

    public NamedResource getSelectedResource() {
        return selectedResource;
    }

    /**
    * Sets the resource picked, telling the "selectedResource" property listeners.
    */
    public void setSelectedResource(NamedResource resource) {
        NamedResource old = selectedResource;
        selectedResource = resource;
        // No event is fired when the old and new resources are equal, or when both are null.
        firePropertyChange(SELECTED_RESOURCE_PROPERTY, old, resource);
    }
}
