package com.zalberio.beans.layercontrol;

/**
 * This class represents the layer selected event.
 */
public class LayerSelectedEvent extends LayerControlEvent
{    
    /**
     * -1 means not set.
     */
    private int layerIndex = -1;
    private int themeIndex = -1;

    /**
     * Sole constructor.
     */
    public LayerSelectedEvent(Object source, int layerIndex, int themeIndex)
    {
        super(source, LAYER_SELECTED);
        this.layerIndex = layerIndex;
        this.themeIndex = themeIndex;
    }


    /**
     * Return the index of the selected layer.
     */
    public int getLayerIndex()
    {
        return layerIndex;
    }


    /**
     * Return the index of the selected theme.
     */
    public int getThemeIndex()
    {
        return themeIndex;
    }
}
