package com.zalberio.labeltheme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.text.LabelPriority;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.util.DoublePoint;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class implements the <i>LabelTheme</i> interface.  It applies a
 * single Label Properties object to every feature.
 */
public class  OverrideLabelTheme 
	extends LabelThemeImpl 
	implements Serializable
{


	protected Rendition rendition = null;

	protected LabelPriority priority = null;
	
	protected DoublePoint offset = null;

	protected Integer horizontalAlignment;

	protected Integer verticalAlignment;

	protected Integer multiLineTextMode;

	protected java.lang.Integer geometryCalculationMode;

	protected boolean lineLabelHorizontal;

	protected boolean overlapAllowed;

	protected boolean duplicationAllowed;

	protected String labelColumn, themeName;
	
	protected LabelProperties labelProperties;

    /**
     * These caches are built on the first lookup and never rebuilt, so using the theme with a
     * different table keeps the old indexes.
     */
    private int[] columnIndexes = null;

    private int columnIndex = -1;

	private static final String PRIORITY_KEY        	= "priority";
	private static final String RENDITION_KEY       	= "rendition";
	private static final String OFFSET_X_KEY        	= "offsetx";
	private static final String OFFSET_Y_KEY      		= "offsety";
	private static final String HORIZONTAL_KEY     		= "horiz";
	private static final String VERTICAL_KEY       		= "vert";
	private static final String LINE_HORIZONTAL_KEY		= "hzline";
	private static final String LABEL_COLUMN_KEY		= "labelcol";

	/** 
	 * Constructs and initialises an OverrideLabelTheme object from
	 * the given label properties.
	 */
	public OverrideLabelTheme(LabelProperties labelRec,String name)
	{
		super();
		themeName = name;
		// The priority object is shared by every LabelInfo this theme fills, and merging into it
		// changes this theme's own value.
		priority = new LabelPriority(labelRec.getPriority(), labelRec.getIntraGroupPriority(), labelRec.isPriorityCumulative(), labelRec.isIntraGroupPriorityCumulative());
		rendition 				= labelRec.getRendition();
		offset					= labelRec.getOffset();
		horizontalAlignment 	= labelRec.getHorizontalAlignment();
		verticalAlignment		= labelRec.getVerticalAlignment();
		lineLabelHorizontal		= labelRec.isLineLabelHorizontal();
		multiLineTextMode		= labelRec.getMultiLineTextMode();
		geometryCalculationMode = labelRec.getGeometryCalculationMode();
		labelColumn = (String)labelRec.getLabelColumn();
		overlapAllowed			= labelRec.isOverlapAllowed(); 
		duplicationAllowed		= labelRec.isDuplicationAllowed();
		// The caller's LabelProperties is kept by reference, not copied; clone() is what makes a
		// copy.
		labelProperties = labelRec;
	}

	/**
	 * Return a clone of this theme, built from a copy
	 * of its label properties.
	 */
	public Object clone()
	{
		LabelProperties lp = new LabelProperties(labelProperties);
		OverrideLabelTheme olbt = new OverrideLabelTheme(lp, themeName);
		copySettingsTo(olbt);
		return olbt;
	}

	/**
	 * Return the label properties instance
	 * that created this theme.
	 */
	public LabelProperties getLabelProperties()
	{
		return labelProperties;
	}

	/**
	 * Return list of columns contributing to the definition
	 * of this theme.
	 */
	public Iterator getColumnNames()
	{
		Vector v = new Vector (1);
		// The column list may hold null when no label column is set; addColumnNames skips it.
		v.add (labelColumn);
		// lookup builds the label from the expression tokens, so their columns are listed too.
		addExpressionColumns(labelProperties.getLabelExpressionToks(), v);
		return v.iterator();
	}

	/**
	 * Get a name associated with this label theme.
	 */
	public String getName()
	{
		return themeName;
	}

	/**
	 * Fill <i>labelInfo</i> with the settings of this theme and
	 * the label string built for the feature.
	 */
	public LabelInfo lookup(Feature feature, TableInfo info, LabelInfo labelInfo) throws Exception
	{
		if (labelColumn != null && columnIndex == -1) {
		    columnIndex = info.getColumnIndex(labelColumn);
        }
        
        List toks = labelProperties.getLabelExpressionToks();

        if (columnIndexes == null) {
            columnIndexes = toColumnIndexes(toks, info);
        }
        
        // The label string is built from labelProperties, not from the cached column indexes.
        String labelString = buildLabelString(feature,
                						      toks,
                							  (String)labelProperties.getLabelColumn(),
                							  info);

        labelInfo.init( rendition
                        , priority
                        , offset
                        , horizontalAlignment
                        , verticalAlignment
                        , multiLineTextMode
                        , geometryCalculationMode
                        , lineLabelHorizontal
                        , overlapAllowed
                        , duplicationAllowed
                        , labelString 
                        );

        return labelInfo;
	}
}
