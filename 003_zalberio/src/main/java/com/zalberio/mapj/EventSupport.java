package com.zalberio.mapj;

import java.io.Serializable;
import java.util.EventListener;
import java.util.Vector;

/**
 * Keeps the listeners of one event source. Subclasses fire their events to a copy of
 * <code>listeners</code> taken under the object's lock.
 */
public class EventSupport implements Serializable
{
    /** The registered listeners, or null while none has been added. */
    protected transient Vector listeners = null;

    /**
     * Transient like listeners, so a deserialized instance has a null source and no listeners.
     */
    private transient Object source;

    public EventSupport(Object source)
    {
        this.source = source;
    }

    /** The object named as the source of the events fired. */
    public Object getSource()
    {
        return source;
    }

    /**
     * Synchronized with the subclasses' copying of listeners, so a firing never sees the list
     * halfway through a change.
     */
    public synchronized void addEventListener(EventListener l)
    {
        if (listeners == null)
        {
            listeners = new Vector();
        }
        // a listener is registered only once
        if (!listeners.contains(l))
        {
            listeners.addElement(l);
        }
    }

    public synchronized void removeEventListener(EventListener l)
    {
        // Removing a listener that was never added does nothing.
        if (listeners != null)
        {
            listeners.removeElement(l);
        }
    }
}
