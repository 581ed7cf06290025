package com.zalberio.beans.tools;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.SearchType;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Icon;

/**
 * Common state of the selection tools: how a selection is made (replacing or adding, in all
 * layers or only the first one hit), how it is drawn, and the selection theme of each layer that
 * holds it. Listeners registered on the tool as PropertyChangeListeners receive a
 * "SelectionMade" event with the layers whose selection changed.
 */
public abstract class SelectionMapTool extends AbstractConstrainedAction implements MapTool, Serializable {

    protected static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.tools.MapToolsStrings");

    /** Name of the selection theme a tool adds to a layer. */
    public static final String SELECTION_THEME_NAME = "Selection";

    protected Icon icon = null;
    protected Icon selectedIcon = null;
    protected boolean selected = false;
    protected Cursor cursor = new Cursor(Cursor.CROSSHAIR_CURSOR);

    /** True when a new selection replaces the old one, false when it is added to it. */
    protected boolean replaceSelection = true;
    protected SelectionMode selectionMode = SelectionMode.ALL;
    /**
     * 0 takes the rendition of the selection from the selected features, 1 uses the default
     * rendition, 2 leaves the rendition of the selection theme as it is.
     */
    protected int renditionMode = 1;
    protected SearchType searchType = SearchType.entire;
    /** The layer the tool draws into; it is never searched. */
    protected String excludedLayerName = "Selection Layer";

    /** Keys of the features this tool added to the layer it draws into. */
    protected Vector boundingFeatureKeys = new Vector();

    /** The layers whose selection changed with the last selection. */
    protected Vector changedLayers = new Vector();
    protected SelectionNotifier selectionNotifier = new SelectionNotifier();

    public boolean isSelected() {
        return selected;
    }

    /**
     * The veto comes first, so a vetoed change throws before any state or icon changes.
     */
    public void setSelected(boolean selected) throws PropertyVetoException {
        fireVetoableChange("Selected", this.selected, selected);
        this.selected = selected;
        putValue(SMALL_ICON, selected ? selectedIcon : icon);
        firePropertyChange("Selected", new Boolean(!selected), new Boolean(selected));
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /** Toggles the selection of the tool; a vetoed change leaves it as it was. */
    public void actionPerformed(ActionEvent event) {
        try {
            setSelected(!isSelected());
        }
        catch (Exception e) {
        }
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Returns the selection theme of the layer, adding an empty one on top of its themes if it has
     * none.
     */
    protected SelectionTheme getSelectionTheme(Layer layer) throws Exception {
        SelectionTheme theme = findSelectionTheme(layer);
        if (theme == null) {
            theme = new SelectionTheme(SELECTION_THEME_NAME);
            theme.setRendition(createDefaultRendition());
            // The theme goes into the layer's own theme list, so later calls find it instead of
            // adding another.
            layer.getThemeList().add(theme);
        }
        return theme;
    }

    private SelectionTheme findSelectionTheme(Layer layer) {
        ThemeList themes = layer.getThemeList();
        for (int i = 0; i < themes.size(); i++) {
            Theme theme = themes.elementAt(i);
            // The first SelectionTheme found is used, whatever its name.
            if (theme instanceof SelectionTheme) {
                return (SelectionTheme) theme;
            }
        }
        return null;
    }

    /**
     * Clears the selection of the layer.
     * @return true if the layer had a selection
     */
    protected boolean clearSelection(Layer layer) throws Exception {
        SelectionTheme theme = findSelectionTheme(layer);
        // A layer with no selection theme has nothing to clear, and no theme is created here.
        if (theme == null) {
            return false;
        }
        return theme.getSelection().clear();
    }

    /**
     * Clears the selections of the layers below the given index, and records the changed ones.
     */
    protected void clearOtherSelections(Layers layers, int index) throws Exception {
        // Starts after index, so the layer at index and those before it keep their selections.
        // With index 2 of 5 layers, layers 3 and 4 are cleared.
        for (int i = index + 1; i < layers.size(); i++) {
            Layer layer = layers.elementAt(i);
            if (clearSelection(layer)) {
                changedLayers.addElement(layer);
            }
        }
    }

    protected void setSelectionRendition(Layer layer, Rendition rendition) throws Exception {
        getSelectionTheme(layer).setRendition(rendition);
    }

    /**
     * The rendition of the first feature of the set (or of the set), or the default one when it has
     * none. The set is rewound afterwards, so it must be rewindable.
     */
    protected Rendition createRendition(FeatureSet fs) throws Exception {
        Rendition rendition = null;
        // This reads one feature, which is why the set is rewound before returning.
        Feature f = fs.getNextFeature();
        if (f != null) {
            rendition = f.getRendition();
        }
        // A feature without its own rendition falls back to the rendition of the set.
        if (rendition == null) {
            rendition = fs.getRendition();
        }
        fs.rewind();
        return rendition != null ? rendition : createDefaultRendition();
    }

    /** A yellow fill with a black outline. */
    protected Rendition createDefaultRendition() {
        Rendition rendition = new RenditionImpl();
        rendition.setValue(Rendition.FILL, Color.yellow);
        rendition.setValue(Rendition.STROKE, Color.black);
        rendition.setValue(Rendition.SYMBOL_FOREGROUND, Color.yellow);
        return rendition;
    }

    /** Removes the features this tool added to the layer. */
    protected void clearBoundingFeatures(Layer layer) throws Exception {
        for (int i = 0; i < boundingFeatureKeys.size(); i++) {
            layer.removeFeature((PrimaryKey) boundingFeatureKeys.elementAt(i));
        }
        // The list is emptied only after every removal succeeds; if one throws, all keys stay.
        boundingFeatureKeys.removeAllElements();
    }

    /** True when the zoom is outside the zoom range of a zoom layer. */
    protected boolean isOutOfZoomRange(Layer layer, double zoom) {
        // The bounds count as inside the range; unlike LayerUtils, visibility is not checked.
        return layer.isZoomLayer() && (zoom < layer.getZoomMin() || zoom > layer.getZoomMax());
    }

    /** True when the set has no next feature. */
    protected boolean isEmpty(FeatureSet fs) throws Exception {
        // This uses up the first feature, so a set that is not empty has to be rewound before it
        // is read.
        return fs.getNextFeature() == null;
    }

    /**
     * Tells the tool's property change listeners which layers changed their selection.
     */
    protected class SelectionNotifier implements Serializable {
        public void fireSelectionMade(Vector layers) {
            // Listeners get a clone, so later changes to the caller's vector do not reach them.
            firePropertyChange("SelectionMade", null, layers.clone());
        }
    }
}
