package com.zalberio.mapj;

import java.util.EventObject;

/**
 * Tells what happened to the layers of a MapJ. The event name is one of "LayerAdded",
 * "LayerMoved", "LayerRemoved", "LayersRemoved", "MapDefAdded", "MapDefLoaded",
 * "TableInfoCreated" or "Unspecified"; the layer is the one concerned, or null.
 */
public class LayersChangeEvent extends EventObject
{
    private final String eventName;
    /**
     * Transient, so an event that has been deserialized has a null layer.
     */
    private final transient Layer layer;

    /**
     * A null event name is allowed and stays null.
     */
    public LayersChangeEvent(Object source, String eventName, Layer layer)
    {
        super(source);
        // Names are interned so that listeners may compare them with ==.
        this.eventName = (eventName == null) ? null : eventName.intern();
        this.layer = layer;
    }

    public String getEventName()
    {
        return eventName;
    }

    public Layer getLayer()
    {
        return layer;
    }
}
