package com.zalberio.beans.layercontrol;

import java.util.EventObject;

/**
 * This class represents layercontrol events. All layercontrol events
 * should be based on this base class.
 */
public class LayerControlEvent extends EventObject
{
    /** Layer visibility changed event ID. */
    public static final int LAYER_VISIBLE_EVENT = 100;
    
    /** Layer editable changed event ID. */
    public static final int LAYER_EDITABLE_EVENT = 101;

    /** Layer auto-labelable changed event ID. */
    public static final int LAYER_AUTOLABEL_EVENT = 102;
    
    /** Layer theme changed event ID. */
    public static final int LAYER_THEME_EVENT = 114;

    /** Layer needs to be moved up event ID. */
    public static final int LAYER_MOVE_UP_EVENT = 103;
    
    /** Layer needs to be moved down event ID. */
    public static final int LAYER_MOVE_DOWN_EVENT = 104;
    
    /** The OK event was pressed ID. */
    public static final int LAYER_OK_EVENT = 105;
    
    /** The CANCEL event was pressed ID. */
    public static final int LAYER_CANCEL_EVENT = 106;
    
    /** Layer was added. */
    public static final int LAYER_ADD_EVENT = 107;
    
    /** Layer was removed. */
    public static final int LAYER_REMOVE_EVENT = 108;
    
    /** Layer was selected. */
    public static final int LAYER_SELECTED = 109;
    
    /** The APPLY event was pressed ID. */
    public static final int LAYER_APPLY_EVENT = 110;

    /** Layer display range changed event ID. */
    public static final int LAYER_DISPLAY_EVENT = 111;
    
    /** Layer label range changed event ID. */
    public static final int LAYER_LABEL_EVENT = 112;
    
    /** Layer selectable changed event ID. */
    public static final int LAYER_SELECTABLE_EVENT = 113;
    
    
    /** The layercontrol changes need to be applied. */
    public static final int LAYERCONTROL_CHANGES_APPLY = 200;
    
    /** The layers in the layercontrol changed externally. */
    public static final int LAYERS_CHANGED_EXTERNAL = 300;
    

    /**
     * The ID is mutable through setID, so a listener can retype an event.
     */
    private int eventId = 0;


    /**
     * Sole constructor.
     */
    public LayerControlEvent(Object source, int type)
    {
        super(source);
        this.eventId = type;
    }


    /**
     * Return the event ID.
     */
    public int getID()
    {
        return eventId;
    }

    
    /**
     * Set the ID.
     */
    public void setID(int id)
    {
        this.eventId = id;
    }
}
