/*
 * Every edit is passed to the owning Layers with the caller's doNotify flag. The named-layer
 * insert first builds the layer's XML element with MapDefinitionXML.createNamedLayer and then adds
 * that element at the index. After a series of edits made with doNotify false, the inherited
 * fireUnspecifiedEvent can tell the listeners once.
 */
package com.zalberio.mapj;

import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;

import javax.naming.Context;

/**
 * Edits a Layers list with the choice of telling its LayersChangeListeners or not, so that a
 * client can make several changes and fire one event at the end.
 */
public class LayersEditor extends LayersChangeNotifier
{
    public LayersEditor(Layers layers)
    {
        super(layers);
    }

    public Layer add(DataProviderRef dpRef, TableDescHelper tdh, boolean doNotify) throws Exception
    {
        // No name is passed, so the name the layer receives is left to createLayer.
        return layers.createLayer(dpRef, tdh, null, doNotify);
    }

    public void add(Layer layer, boolean doNotify)
    {
        layers.addLayer(layer, doNotify);
    }

    public Layer insert(DataProviderRef dpRef, TableDescHelper tdh, int index, String name, boolean doNotify)
        throws Exception
    {
        return layers.insertLayer(dpRef, tdh, index, name, doNotify);
    }

    public Layer insert(Context context, String layerName, int index, boolean doNotify) throws Exception
    {
        // The layer is looked up by name through the naming context, and the resulting element is
        // added like a layer read from a map definition.
        return layers.addLayerFromElement(
            com.zalberio.xmlprot.composer.MapDefinitionXML.createNamedLayer(context, layerName), index, doNotify);
    }

    public void move(int fromIndex, int toIndex, boolean doNotify)
    {
        layers.moveLayer(fromIndex, toIndex, doNotify);
    }

    public void remove(int index, boolean doNotify)
    {
        layers.removeLayerAt(index, doNotify);
    }

    public void removeAll(boolean doNotify)
    {
        layers.removeAllLayers(doNotify);
    }
}
