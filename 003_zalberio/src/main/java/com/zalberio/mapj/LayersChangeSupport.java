/*
 * Builds one event per call and hands it to each registered listener in registration order, on the
 * calling thread.
 */
package com.zalberio.mapj;

import java.util.Vector;

/**
 * Fires LayersChangeEvents of a MapJ to its LayersChangeListeners.
 */
public class LayersChangeSupport extends EventSupport
{
    public LayersChangeSupport(Object source)
    {
        super(source);
    }

    public void fireLayersChange(String eventName, Layer layer)
    {
        Vector targets;
        synchronized (this)
        {
            if (listeners == null)
            {
                return;
            }
            // The listener list is copied under the lock, and listeners are then called outside
            // it. A listener may therefore add or remove listeners while the event is being
            // delivered. A null list means none were ever added, and no event is built.
            targets = (Vector)listeners.clone();
        }
        LayersChangeEvent event = new LayersChangeEvent(getSource(), eventName, layer);
        for (int i = 0; i < targets.size(); i++)
        {
            ((LayersChangeListener)targets.elementAt(i)).layersChange(event);
        }
    }
}
