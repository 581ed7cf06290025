/*
 * Zooms a map view to everything shown in it. actionPerformed finds the VisualMapJ under the
 * container, searches each visible layer for all its features, merges their geometry bounds into
 * one rectangle, and sets that on the MapJ before repainting. The container is searched anew on
 * each action, so a map view added after construction is still found.
 */
package com.zalberio.mapdefman;

import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.graphics.image.ImageUtilities;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Logger;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Sets the map bounds to the merged bounds of the features of every visible layer. The map view
 * is the VisualMapJ found among the components of the container given at construction.
 */
public class FullExtentAction extends AbstractAction {

	private final static ResourceBundle bundle = 
		ResourceBundle.getBundle(
			"com.zalberio.mapdefman.MapDefManagerStrings"
		  	);

	private static final String fullExtentDescription =  
		bundle.getString("Full_Extent"); 

	Container container;

	public FullExtentAction(Container container) {
		super();
		this.container=container;
		putValue(Action.SHORT_DESCRIPTION, fullExtentDescription);
		Image smallIcon=ImageUtilities.getImage("/images/fullextent.gif", getClass());
		putValue(Action.SMALL_ICON, new ImageIcon(smallIcon));
	}

	public void actionPerformed(ActionEvent e) {
		VisualMapJ mapView = findVisualMapJ();
		if (mapView == null) return;
		MapJ mapJ = mapView.getMapJ();
		Layers layers = mapJ.getLayers();
		QueryParams qp = new QueryParams(true, false, false, false, false, SearchType.entire);
		DoubleRect bounds = new DoubleRect();
		bounds.initBounds();
		// Stays false when no visible layer has a feature with bounds, so the map is left as it is
		// rather than set to the starting rectangle.
		boolean found = false;
		for (int i = 0; i < layers.size(); i++) {
			Layer layer = layers.elementAt(i);
			if (!layer.isVisible()) continue;
			FeatureSet fs = null;
			try {
				fs = layer.searchAll(null, qp);
				Feature f = fs.getNextFeature();
				while (f != null) {
					Geometry gm = f.getGeometry();
					if (gm != null && gm.getBounds() != null) {
						bounds.merge(gm.getBounds());
						found = true;
					}
					f = fs.getNextFeature();
				}
			} catch (Exception ex) {
				// A failing layer is logged and skipped, but bounds already merged from its
				// earlier features still count.
				Logger.log(ex, Logger.LOG_LEVEL_ERROR);
			} finally {
				// The feature set is disposed even after a failed search or read; errors while
				// disposing are ignored.
				if (fs != null) {
					try {fs.dispose();} catch (Exception ex) {}
				}
			}
		}
		if (found) {
			try {
				mapJ.setBounds(bounds);
			} catch (Exception ex) {
				Logger.log(ex, Logger.LOG_LEVEL_ERROR);
			}
			mapView.repaint();
		}
	}

	/** Searches the container and its children for the map view. */
	protected VisualMapJ findVisualMapJ() {
		return findVisualMapJ(container);
	}

	/**
	 * Direct children are all checked before any is descended into, so a map view at this level
	 * wins over one nested inside an earlier sibling; null when none is found.
	 */
	private static VisualMapJ findVisualMapJ(Container c) {
		Component[] components = c.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof VisualMapJ) return (VisualMapJ) components[i];
		}
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof Container) {
				VisualMapJ v = findVisualMapJ((Container) components[i]);
				if (v != null) return v;
			}
		}
		return null;
	}
}
