/*
 * Holds every setting needed to draw one feature's label: rendition, priority, offsets,
 * alignments, text and geometry modes, flags and the label string. The constructor, `reset` and
 * `getDefaultLabelInfo` all go through `init`, so one instance can be filled again and reused.
 * `merge` folds another instance into this one. A non-null field in the other replaces this one's
 * value, and a matching default marker clears the field to null. Priorities are added or replaced
 * depending on the other's cumulative flags, and the three boolean flags always take the other's
 * values.
 */
package com.zalberio.labeltheme;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.graphics.text.LabelPriority;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.util.DoublePoint;

public final
class LabelInfo {

    private Rendition rendition;

    private LabelPriority priority;

    private String  labelString;

    private DoublePoint offset;

    private Integer horizontalAlignment;

    private Integer verticalAlignment;

    private Integer multiLineTextMode;

    private Integer geometryCalculationMode;

    private boolean lineLabelHorizontal;

    private boolean overlapAllowed;
    
    private boolean duplicationAllowed;

    /**
     * Construct a LabelInfo object used to describe all the
     * elements that are used in the generation of a label
     * string for a single feature.
     */
    public LabelInfo(Rendition rend,
                        LabelPriority prio,
                        DoublePoint offst,
                        Integer horzAlign,
                        Integer vertAlign,
                        Integer multiLineMode,
                        Integer geomCalcMode,
                        boolean lineHorz,
                        boolean overlap,
                        boolean permitDuplication,
                        String labelDat) {
        // Delegating to init keeps construction and later refills assigning exactly the same
        // fields.
        init(rend, prio, offst, horzAlign, vertAlign, multiLineMode, geomCalcMode, lineHorz, overlap, permitDuplication, labelDat);
    }

    /**
     * References are stored as given, and merge later changes the held priority and offset in
     * place, so those objects stay shared with whoever passed them in.
     */
    public void init(Rendition rend,
                     LabelPriority prio,
                     DoublePoint offst,
                     Integer horzAlign,
                     Integer vertAlign,
                     Integer multiLineMode,
                     Integer geomCalcMode,
                     boolean lineHorz,
                     boolean overlap,
                     boolean permitDuplication,
                     String labelDat) {
        this.rendition = rend;
        this.priority = prio;
        this.offset = offst;
        this.horizontalAlignment = horzAlign;
        this.verticalAlignment = vertAlign;
        this.multiLineTextMode = multiLineMode;
        this.geometryCalculationMode = geomCalcMode;
        this.lineLabelHorizontal = lineHorz;
        this.overlapAllowed = overlap;
        this.duplicationAllowed = permitDuplication;
        this.labelString = labelDat;
    }

    public Rendition getRendition() {
        return rendition;
    }

    public void setRendition (Rendition rendition) {
        this.rendition = rendition;
    }

    public LabelPriority getPriority() {
    	return priority;
    }
    public void setPriority(LabelPriority priority) {
    	this.priority = priority;
    }
    

    public String getLabelString() {
        return labelString;
    }

    public DoublePoint getOffset() {
        return offset;
    }

    public void setOffset (DoublePoint offsetMagnitude) {
        this.offset = offsetMagnitude;
    }

    public Integer getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment (Integer horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public Integer getVerticalAlignment () {
        return verticalAlignment;
    }

    public void setVerticalAlignment (Integer verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public Integer getMultiLineTextMode() {
        return multiLineTextMode;
    }

    public void setGeometryCalculationMode(Integer geomCalcMode) {
    		this.geometryCalculationMode = geomCalcMode;
    }

	public Integer getGeometryCalculationMode() {
		return geometryCalculationMode;
	}
	
    public void setMultiLineTextMode (Integer multiLineTextMode) {
        this.multiLineTextMode = multiLineTextMode;
    }

    public boolean isLineLabelHorizontal() {
        return lineLabelHorizontal;
    }

    public boolean isOverlapAllowed() {
        return overlapAllowed;
    }

	/**
	 * @return Returns the duplicationAllowed.
	 */
	public boolean isDuplicationAllowed()
	{
		return duplicationAllowed;
	}
	
	/**
	 * Returns a new LabelInfo holding the default settings.
	 */
	public static final LabelInfo getDefaultLabelInfo()
	{
		// Gives no offset, no horizontal alignment and no label string, and allows duplication; a
		// new LabelPriority is built on each call so callers never share one priority object.
		return new LabelInfo(
										RenditionImpl.getDefaultRendition()
										, new LabelPriority(0)
              	  						, null, null
         	  	  						, LabelProperties.VERT_ALIGN_BASELINE
         	  	  						, LabelProperties.MULTILINE_TEXT_OFF
         	  	  						, LabelProperties.GEOMETRY_STATIC
         	  	  						, false, false, true, null);
	}
	
	/**
	 * Reset this LabelInfo object.
	 */
	public void reset()
	{
		// Must stay in step with the values used by getDefaultLabelInfo so a reset instance
		// matches a freshly made default.
		init( 
				RenditionImpl.getDefaultRendition()
				, new LabelPriority(0)
  				, null, null
		  	  	, LabelProperties.VERT_ALIGN_BASELINE
		  	  	, LabelProperties.MULTILINE_TEXT_OFF
		  	  	, LabelProperties.GEOMETRY_STATIC
		  	  	, false, false, true, null);
	}
	
	/**
	 * Checks whether other is this same object.
	 */
	public boolean equals(LabelInfo other)
	{
		// This overloads rather than overrides equals(Object), so it is chosen only when the
		// argument's compile-time type is LabelInfo; either way the test is identity.
		return super.equals(other);
	}
	
	/**
	 * Merge other label info into this set.
	 * <br>
	 * Label theme lists provide a means of building up combinations
	 * of label themes that together build up a set of label
	 * characteristics that will ultimately be used in the
	 * generation of the label string, and its rendition.
	 */
	public void merge(LabelInfo other)
	{
		// Requires a non-null rendition on this instance, since merging is delegated to it.
		rendition.merge(other.rendition);
		int groupPri;
		// For example, a group priority of 2 here and 3 in other gives 5 if other is cumulative
		// and 3 if not.
		if (other.priority.isPriorityCumulative())
		{
			groupPri = other.priority.getGroupPriority() + this.priority.getGroupPriority();
		} else
		{
			groupPri = (other.priority.getGroupPriority());
		}
		this.priority.setGroupPriority(groupPri);
		
		double pri;
		// Same add-or-replace rule as the group priority, but using the intra-layer priority as a
		// double.
		if (other.priority.isIntraLayerPriorityCumulative())
		{
			pri = other.priority.getIntraLayerPriority() + this.priority.getIntraLayerPriority();
		} else
		{
			pri = (other.priority.getIntraLayerPriority());
		}
		this.priority.setIntraLayerPriority(pri);
		
		// A null label string in other keeps the current string.
		if (other.labelString != null)
		{
			labelString = other.labelString;
		}
		
		// A null offset in other leaves ours unchanged, and the DEFAULT_OFFSET instance clears it.
		// Any other value is copied rather than stored, either into our existing point or into a
		// new one.
		if (other.offset != null)
		{
			if (other.offset == LabelProperties.DEFAULT_OFFSET)
			{
				offset = null;
			} else
			{
				if (offset == null)
				{
					offset = new DoublePoint(other.offset);
				} else
				{
					offset.set(other.offset.x, other.offset.y);
				}
			}
		}
		
		if (other.horizontalAlignment != null)
		{
			// The == test compares Integer references, so only the very HORIZ_ALIGN_DEFAULT
			// instance clears the field; another Integer with an equal value is copied in.
			if (other.horizontalAlignment == LabelProperties.HORIZ_ALIGN_DEFAULT)
			{
				horizontalAlignment = null;
			} else
			{
				horizontalAlignment = other.horizontalAlignment;
			}
		}

		if (other.verticalAlignment != null)
		{
			if (other.verticalAlignment == LabelProperties.VERT_ALIGN_DEFAULT)
			{
				verticalAlignment = null;
			} else
			{
				verticalAlignment = other.verticalAlignment;
			}
		}

		// Multi-line mode has no default marker, so any non-null value simply replaces ours.
		if (other.multiLineTextMode != null)
		{
			multiLineTextMode = other.multiLineTextMode;
		}
		if (other.geometryCalculationMode != null)
		{
			if (other.geometryCalculationMode == LabelProperties.GEOMETRY_DEFAULT)
			{
					geometryCalculationMode = null;
			} else
			{
				geometryCalculationMode = other.geometryCalculationMode;
			}
		}

		// These booleans have no unset state, so the later-merged info always wins here.
		lineLabelHorizontal = other.lineLabelHorizontal;
		overlapAllowed = other.overlapAllowed;
		duplicationAllowed = other.duplicationAllowed;
	}	
}
