package com.zalberio.dp.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;

/**
 * Feature wrapper which contains separate Rendition specified by a Theme.
 */
class ThemeFeature implements Feature {

    private Feature feature;
    private Rendition rendition;
    /**
     * Maps each visible attribute position to an index in the wrapped feature; its length defines
     * the visible attribute count.
     */
    private int[] attributeIndices;

    /**
     * Default constructor.
     */
    public ThemeFeature() {
    }

    /**
     * Create ThemeFeature instance around preconfigured Feature and Rendition objects.
     *
     * @param feature Feature to be contained
     * @param rendition themed Rendition to be contained
     * @param attributeIndices order of relevant attributes of the resultant Feature which is a subset of the
     * attributes of the wrapped feature.
     */
    public ThemeFeature(Feature feature, Rendition rendition, int[] attributeIndices) {
        // The attribute indices must be set before any attribute call, as getAttributeCount and
        // getAttribute use them unchecked for null.
        this();
        this.setAttributeIndices(attributeIndices);
        this.setFeature(feature);
        this.setRendition(rendition);
    }

    /**
     * Set the order and membership of relevant attributes for this Feature.
     *
     * @param attributeIndices ordered array of indices from the wrapped Feature.
     */
    void setAttributeIndices(int[] attributeIndices) {
        this.attributeIndices = attributeIndices;
    }

    /**
     * Get current attribute indices order and membership.
     *
     * @return attributeIndices ordered array of indices from the wrapped Feature.
     */
    int[] getAttributeIndices() {
        return this.attributeIndices;
    }

    /**
     * Set the contained Feature.
     *
     * @param feature Feature to be wrapped.
     */
    void setFeature(Feature feature) {
        this.feature = feature;
    }

    /**
     * Returns the wrapped Feature.
     *
     * @return the wrapped Feature.
     */
    Feature getFeature() {
        return this.feature;
    }

    /**
     * Gets the PrimaryKey object for the wrapped Feature.
     *
     * @return the wrapped Feature's PrimaryKey.
     * @exception Exception propagated from wrapped Feature.
     */
    public PrimaryKey getPrimaryKey() throws Exception {
        return this.feature.getPrimaryKey();
    }

    /**
     * Gets the Geometry object for the wrapped Feature.
     *
     * @return the wrapped Feature's Geometry.
     * @exception Exception propagated from wrapped Feature.
     */
    public Geometry getGeometry() throws Exception {
        return this.feature.getGeometry();
    }

    /**
     * How many attributes does this Feature have ?
     *
     * @return number of attributes.
     */
    public int getAttributeCount() {
        // This is the number of visible attributes, which may be fewer than the wrapped feature
        // has.
        return this.attributeIndices.length;
    }

    /**
     * Return the indexed Attribute.
     *
     * @return the indexed Attribute.
     */
    public Attribute getAttribute(int fieldIndex) throws Exception {
        // Bounds are checked against the visible count, so positions of excluded columns can never
        // be reached through this method.
        if ((fieldIndex < 0) || (fieldIndex >= this.attributeIndices.length)) {
            throw new IllegalArgumentException();
        }
        // Translates the visible position to the wrapped feature's position; e.g. map [0, 2] turns
        // index 1 into source attribute 2.
        return this.feature.getAttribute(this.attributeIndices[fieldIndex]);
    }

    /**
     * Gets the current Rendition for this Feature.
     *
     * @return current Rendition for this Feature.
     */
    public Rendition getRendition() {
        // Returns the themed rendition held here, not the wrapped feature's own rendition.
        return this.rendition;
    }

    /**
     * Delegate call to contained Feature.
     *
     * @return wrapped Feature's LabelRendition.
     * @exception Exception propagated from wrapped Feature.
     */
    public Rendition getLabelRendition() throws Exception {
        // Label rendition is not themed and comes straight from the wrapped feature.
        return this.feature.getLabelRendition();
    }

    /**
     * Set the current Rendition for this Feature.  The supplied Rendition should
     * have been modified via an associated Theme.
     *
     * @param rendition current Rendition for this Feature.
     */
    void setRendition(Rendition rendition) {
        this.rendition = rendition;
    }

    /**
     * Delegate call to contained Feature.
     *
     * @return MIRaster image.
     * @exception Exception propagated from wrapped Feature.
     */
    public MIRaster getRaster() throws Exception {
        return this.feature.getRaster();
    }

}
