/*
 * Reuses the layer control bean as an action bound to the given frame, replacing only its short
 * description with the localized layer control label, which the menus in this package show as item
 * text.
 */
package com.zalberio.mapdefman;

import com.zalberio.beans.layercontrol.LayerControl;

import java.awt.Container;
import java.util.ResourceBundle;

import javax.swing.Action;

public class LayerControlAction extends LayerControl {
	private final static ResourceBundle bundle = 
		ResourceBundle.getBundle(
			"com.zalberio.mapdefman.MapDefManagerStrings"
		  	);

	private static final String layerControlName =  
		bundle.getString("Layer_Control"); 
    public LayerControlAction(Container frame) { 
    	super(frame);
	super.putValue(Action.SHORT_DESCRIPTION, layerControlName);
	}
}
