/*
 * Holds the label settings as plain mutable fields with getters and setters and no validation. A
 * new instance gets its own default rendition, multi-line mode OFF and duplication allowed; all
 * other values start as null, zero or false. The copy constructor gives the copy its own token
 * list and a rendition copy, but shares the offset and the mode constants. Sharing them keeps
 * identity checks such as offset == DEFAULT_OFFSET working on the copy.
 */
package com.zalberio.mapj;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.graphics.text.LabelPlacer;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Describes how the labels of a layer or of a label theme are drawn: the text (a column or an
 * expression), its rendition, priority, placement and the constraints between labels.
 * <p/>
 * The alignment, multi-line and geometry mode values are the shared Integer constants below;
 * callers compare them by identity.
 */
public class LabelProperties implements Serializable
{
    /**
     * Built with new Integer(0), so this is an object distinct from every other Integer. equals()
     * reports it equal to VERT_ALIGN_DEFAULT, MULTILINE_TEXT_OFF and GEOMETRY_DEFAULT, but ==
     * tells them apart.
     */
    public static final Integer HORIZ_ALIGN_DEFAULT = new Integer(0);
    public static final Integer HORIZ_ALIGN_LEFT = LabelPlacer.h_align_left;
    public static final Integer HORIZ_ALIGN_CENTER = LabelPlacer.h_align_center;
    public static final Integer HORIZ_ALIGN_RIGHT = LabelPlacer.h_align_right;

    public static final Integer VERT_ALIGN_DEFAULT = new Integer(0);
    public static final Integer VERT_ALIGN_TOP = LabelPlacer.v_align_top;
    public static final Integer VERT_ALIGN_CENTER = LabelPlacer.v_align_center;
    public static final Integer VERT_ALIGN_BOTTOM = LabelPlacer.v_align_bottom;
    public static final Integer VERT_ALIGN_BASELINE = LabelPlacer.v_align_baseline;

    /**
     * The mode constants of each group have the values 0, 1 and 2 in the order listed.
     */
    public static final Integer MULTILINE_TEXT_OFF = new Integer(0);
    public static final Integer MULTILINE_TEXT_ON = new Integer(1);
    public static final Integer MULTILINE_TEXT_COMPUTE = new Integer(2);

    public static final Integer GEOMETRY_DEFAULT = new Integer(0);
    public static final Integer GEOMETRY_STATIC = new Integer(1);
    public static final Integer GEOMETRY_COMPUTED = new Integer(2);

    /** The offset that stands for "use the default offset"; compared by identity. */
    public static final DoublePoint DEFAULT_OFFSET = new DoublePoint(0.0, 0.0);

    /**
     * Either a column name or a column index; the type decides which, so it is kept as an Object.
     */
    private Object labelColumn = null;
    private String labelExpression = null;
    private List labelExpressionToks = null;
    /**
     * Not null after the no-argument constructor, though setRendition and the copy constructor
     * both accept null.
     */
    private Rendition rendition;
    private int priority = 0;
    private boolean priorityCumulative = false;
    private int intraGroupPriority = 0;
    private boolean intraGroupPriorityCumulative = false;
    private boolean overridePriority = false;
    /**
     * Null leaves the offset unset, which is a separate case from DEFAULT_OFFSET.
     */
    private DoublePoint offset = null;
    /**
     * Null for both alignments until they are set, not the *_DEFAULT constants.
     */
    private Integer horizontalAlignment = null;
    private Integer verticalAlignment = null;
    /**
     * Unlike the alignment and geometry modes, this one starts with a constant rather than null.
     */
    private Integer multiLineTextMode = MULTILINE_TEXT_OFF;
    private Integer geometryCalculationMode = null;
    private boolean lineLabelHorizontal = false;
    private boolean overlapAllowed = false;
    /** Allowed unless said otherwise: a map definition writes AllowDuplication only to refuse it. */
    private boolean duplicationAllowed = true;

    public LabelProperties()
    {
        // getDefaultLabelRendition builds a new rendition on each call, so changing one instance's
        // font never affects another instance.
        rendition = getDefaultLabelRendition();
    }

    /**
     * Copies another set of label properties; the rendition and the token list are copied too.
     */
    public LabelProperties(LabelProperties lp)
    {
        labelColumn = lp.labelColumn;
        labelExpression = lp.labelExpression;
        // A new list, so adding or removing tokens on the copy leaves the original's list alone;
        // the tokens themselves are shared.
        labelExpressionToks = (lp.labelExpressionToks == null) ? null : new LinkedList(lp.labelExpressionToks);
        rendition = (lp.rendition == null) ? null : lp.rendition.getCopy();
        priority = lp.priority;
        priorityCumulative = lp.priorityCumulative;
        intraGroupPriority = lp.intraGroupPriority;
        intraGroupPriorityCumulative = lp.intraGroupPriorityCumulative;
        overridePriority = lp.overridePriority;
        // The same DoublePoint object is shared, so a copy of a label using DEFAULT_OFFSET still
        // matches it by identity.
        offset = lp.offset;
        // These Integer references are shared as they are, which keeps the identity comparison
        // with the constants valid on the copy.
        horizontalAlignment = lp.horizontalAlignment;
        verticalAlignment = lp.verticalAlignment;
        multiLineTextMode = lp.multiLineTextMode;
        geometryCalculationMode = lp.geometryCalculationMode;
        lineLabelHorizontal = lp.lineLabelHorizontal;
        overlapAllowed = lp.overlapAllowed;
        duplicationAllowed = lp.duplicationAllowed;
    }

    /**
     * Returns a new rendition with the default label font: 10 point black Dialog text.
     */
    public static Rendition getDefaultLabelRendition()
    {
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.FONT_FAMILY, "Dialog");
        // The size is given as a Distance of 10 points rather than a bare number, so the unit
        // travels with the value.
        r.setValue(Rendition.FONT_SIZE, new Distance(10, LinearUnit.point));
        r.setValue(Rendition.SYMBOL_FOREGROUND, Color.black);
        return r;
    }

    /** The column labelled: a column name (String) or a column index (Integer). */
    public Object getLabelColumn() { return labelColumn; }
    public void setLabelColumn(Object labelColumn) { this.labelColumn = labelColumn; }

    public String getLabelExpression() { return labelExpression; }
    public void setLabelExpression(String labelExpression) { this.labelExpression = labelExpression; }

    /** The label expression split into column and text tokens, or null. */
    public List getLabelExpressionToks() { return labelExpressionToks; }
    /**
     * The list passed in is stored as it is, not copied, so later changes to it show through this
     * object.
     */
    public void setLabelExpressionToks(List labelExpressionToks) { this.labelExpressionToks = labelExpressionToks; }

    public Rendition getRendition() { return rendition; }
    /**
     * getRendition hands out this live object, so changes made through it apply to this label
     * directly.
     */
    public void setRendition(Rendition rendition) { this.rendition = rendition; }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public boolean isPriorityCumulative() { return priorityCumulative; }
    public void setPriorityCumulative(boolean b) { this.priorityCumulative = b; }

    public int getIntraGroupPriority() { return intraGroupPriority; }
    public void setIntraGroupPriority(int p) { this.intraGroupPriority = p; }
    public boolean isIntraGroupPriorityCumulative() { return intraGroupPriorityCumulative; }
    public void setIntraGroupPriorityCumulative(boolean b) { this.intraGroupPriorityCumulative = b; }

    public boolean isOverridePriority() { return overridePriority; }
    public void setOverridePriority(boolean b) { this.overridePriority = b; }

    public DoublePoint getOffset() { return offset; }
    /**
     * Passing DEFAULT_OFFSET keeps its identity; a new DoublePoint(0.0, 0.0) has equal coordinates
     * but is not the same object.
     */
    public void setOffset(DoublePoint offset) { this.offset = offset; }

    public Integer getHorizontalAlignment() { return horizontalAlignment; }
    /**
     * Any Integer is accepted here; nothing checks that it is one of the alignment constants.
     */
    public void setHorizontalAlignment(Integer a) { this.horizontalAlignment = a; }
    public Integer getVerticalAlignment() { return verticalAlignment; }
    public void setVerticalAlignment(Integer a) { this.verticalAlignment = a; }

    public Integer getMultiLineTextMode() { return multiLineTextMode; }
    public void setMultiLineTextMode(Integer mode) { this.multiLineTextMode = mode; }

    public Integer getGeometryCalculationMode() { return geometryCalculationMode; }
    public void setGeometryCalculationMode(Integer mode) { this.geometryCalculationMode = mode; }

    public boolean isLineLabelHorizontal() { return lineLabelHorizontal; }
    public void setLineLabelHorizontal(boolean b) { this.lineLabelHorizontal = b; }

    public boolean isOverlapAllowed() { return overlapAllowed; }
    public void setOverlapAllowed(boolean b) { this.overlapAllowed = b; }

    public boolean isDuplicationAllowed() { return duplicationAllowed; }
    public void setDuplicationAllowed(boolean b) { this.duplicationAllowed = b; }
}
