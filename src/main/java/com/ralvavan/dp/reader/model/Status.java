/*
 * Wraps a PropertyChangeSupport with this object as source; subclasses fire changes keyed by their
 * Properties enums.
 */
package com.ralvavan.dp.reader.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Observable state of a model object: listeners are registered by property name.
 */
public class Status {

    public enum LoadState {
        NotLoaded, Loading, Loaded
    }

    private final PropertyChangeSupport _changeSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        _changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        _changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    protected void firePropertyChange(Enum<?> property, Object oldValue, Object newValue) {
        // The enum's name is the property name, so listeners register with strings like
        // "RESOURCESAVAILABLE"; no event fires when old and new values are equal and non-null.
        _changeSupport.firePropertyChange(property.toString(), oldValue, newValue);
    }
}
