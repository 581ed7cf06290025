package com.zalberio.mapj;

import java.util.EventListener;

/**
 * Notified when the layers of a MapJ change: a layer is added, moved or removed, or a map
 * definition is loaded.
 */
public interface LayersChangeListener extends EventListener
{
    /**
     * Called once per fired event, on the thread that fired it.
     */
    public void layersChange(LayersChangeEvent e);
}
