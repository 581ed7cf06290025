package com.zalberio.beans.tools;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;

import javax.swing.AbstractAction;

/**
 * An action whose property changes may be vetoed by its VetoableChangeListeners before they
 * happen, as a VisualMapJ does to keep one tool selected at a time.
 */
public abstract class AbstractConstrainedAction extends AbstractAction {

    /**
     * Events carry this action as their source.
     */
    protected VetoableChangeSupport vetoableChangeSupport = new VetoableChangeSupport(this);

    public synchronized void addVetoableChangeListener(VetoableChangeListener listener) {
        vetoableChangeSupport.addVetoableChangeListener(listener);
    }

    public synchronized void removeVetoableChangeListener(VetoableChangeListener listener) {
        vetoableChangeSupport.removeVetoableChangeListener(listener);
    }

    /**
     * Asks the listeners about a change; one of them throws to refuse it.
     */
    protected void fireVetoableChange(String propertyName, boolean oldValue, boolean newValue) throws PropertyVetoException {
        // Nothing is fired when oldValue equals newValue. If a listener vetoes, those already told
        // get a change back to oldValue before the exception is rethrown.
        vetoableChangeSupport.fireVetoableChange(propertyName, oldValue, newValue);
    }
}
