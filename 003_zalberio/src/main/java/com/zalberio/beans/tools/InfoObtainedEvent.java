package com.zalberio.beans.tools;

import java.util.EventObject;
import java.util.Vector;

/**
 * The result of an info click: the names of the layers with features at the point and, in the
 * same order, their rewound feature sets.
 */
public class InfoObtainedEvent extends EventObject {

    private Vector layerNames;
    private Vector featureSets;

    public InfoObtainedEvent(Object source, Vector layerNames, Vector featureSets) {
        super(source);
        // The vectors are kept as given, not copied; the same index in each refers to the same
        // layer.
        this.layerNames = layerNames;
        this.featureSets = featureSets;
    }

    public Vector getLayerNames() {
        return layerNames;
    }

    public Vector getFeatureSets() {
        return featureSets;
    }
}
