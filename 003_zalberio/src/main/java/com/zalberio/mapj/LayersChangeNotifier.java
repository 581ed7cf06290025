package com.zalberio.mapj;

/**
 * Fires an event to the LayersChangeListeners of the MapJ that owns a Layers list.
 */
public class LayersChangeNotifier
{
    protected final Layers layers;

    public LayersChangeNotifier(Layers layers)
    {
        this.layers = layers;
    }

    /** Tells the listeners that the layers changed in a way not named otherwise. */
    public void fireUnspecifiedEvent()
    {
        // The event names no layer, so listeners cannot expect one here.
        layers.map.layersChangeSupport.fireLayersChange("Unspecified", null);
    }
}
