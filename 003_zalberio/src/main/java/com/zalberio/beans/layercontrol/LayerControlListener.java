/*
 * Callback that LayerControlBean calls with each LayerControlEvent it fires.
 */
package com.zalberio.beans.layercontrol;

import java.util.EventListener;

public interface LayerControlListener extends EventListener{
	
	public void onLayerControlChange(LayerControlEvent e);

}
