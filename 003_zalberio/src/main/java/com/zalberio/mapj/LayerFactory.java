package com.zalberio.mapj;

import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;

import org.jdom.Element;

/**
 * Creates the layers of a map definition as it is read. The theme and label theme XML of a
 * layer are stored in the layer and only parsed when its theme lists are first asked for.
 */
public class LayerFactory
{
    private final Layers layers;

    public LayerFactory(Layers layers)
    {
        this.layers = layers;
    }

    /**
     * Adds a layer at the end of the list.
     *
     * @param doNotify whether the LayersChangeListeners are told
     */
    public static Layer add(Layers layers, DataProviderRef dpRef, TableDescHelper tdh, String name, boolean doNotify)
        throws Exception
    {
        // Static: it works on the layers it is given, not on those of any factory instance.
        return layers.createLayer(dpRef, tdh, name, doNotify);
    }

    /**
     * Inserts a layer at an index.
     *
     * @param doNotify whether the LayersChangeListeners are told
     */
    public Layer insert(DataProviderRef dpRef, TableDescHelper tdh, int index, String name, boolean doNotify)
        throws Exception
    {
        // Unlike add, this uses the layers given at construction.
        return layers.insertLayer(dpRef, tdh, index, name, doNotify);
    }

    /** Stores the FeatureThemeList element of a layer, or null for none. */
    public static void setThemeListElement(Layer layer, Element themeListElement)
    {
        // Replaces any element stored before. Nothing is parsed here, so errors in the element are
        // not seen at this point.
        layer.themeElement = themeListElement;
    }

    /** Stores the TextLabels element of a layer. */
    public static void setLabelThemeListElement(Layer layer, Element textLabelsElement)
    {
        // Only stored, like the theme list element, until the label themes are first asked for.
        layer.labelThemeElement = textLabelsElement;
    }
}
