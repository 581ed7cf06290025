package com.zalberio.labeltheme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.text.LabelPriority;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.ParamList;
import com.zalberio.util.ParamListPersistence;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * SimpleLabelTheme defines a single LabelProperties to use for each Feature.
 * <br>This LabelTheme is used to specify how features should be labeled.
 *
 */
public class SimpleLabelTheme extends LabelThemeImpl implements ParamListPersistence, Serializable
{
	/** The rendition used for all labels. */
	protected Rendition rendition = null;

	/** Controls the relative priority of all labels. */
	protected LabelPriority priority = null;

	/**
	 * Controls the x,y offset of all labels from
	 * their associated map objects.
	 */
	protected DoublePoint offset = null;

	/**
	 * Defines the horizontal label anchor.
	 */
	protected Integer horizontalAlignment;

	/**
	 * Defines the vertical label anchor.
	 */
	protected Integer verticalAlignment;

	/** Variables used by drawing code. **/
	protected Integer multiLineTextMode;
	protected Integer geometryCalculationMode;
	protected boolean lineLabelHorizontal;
	protected boolean overlapAllowed;
	protected boolean duplicationAllowed;
	protected String labelColumn;


	/** The LabelProperties object which specifies how to display the labels. */
	private LabelProperties labelProperties = null;

	/** For performance. When there's a single column expression. */
	private int[] labelTokenIndexes = null;

	/** For performance. When there's a single column. */
	private int labelColumnIndex = -1;

	/** Keys for ParamList serialisation and reconstruction */
	private static final String PRIORITY_KEY = "priority";
	private static final String RENDITION_KEY = "rendition";
	private static final String OFFSET_X_KEY = "offsetx";
	private static final String OFFSET_Y_KEY = "offsety";
	private static final String HORIZONTAL_KEY = "horiz";
	private static final String VERTICAL_KEY = "vert";
	private static final String HZLINE_KEY = "hzline";
	private static final String LABELCOL_KEY = "labelcol";

	/**
	 * Creates a SimpleLabelTheme with the given LabelProperties object.
	 *
	 * @param labelProperties LabelProperties to use to paint labels for
	 *                        every Feature in the map
	 */
	public SimpleLabelTheme(LabelProperties labelProperties)
	{
		// The constructor copies each property into its own field, so later changes to
		// labelProperties are not seen in these fields, although lookup still reads the label
		// expression and column from it.
		this.priority = new LabelPriority(labelProperties.getPriority(), labelProperties.getIntraGroupPriority(),
      			labelProperties.isPriorityCumulative(), labelProperties.isIntraGroupPriorityCumulative());
		this.rendition = labelProperties.getRendition();
		this.offset = labelProperties.getOffset();

		this.horizontalAlignment = labelProperties.getHorizontalAlignment();
		this.verticalAlignment = labelProperties.getVerticalAlignment();
		this.lineLabelHorizontal = labelProperties.isLineLabelHorizontal();
		this.multiLineTextMode = labelProperties.getMultiLineTextMode();
		this.geometryCalculationMode = labelProperties.getGeometryCalculationMode();
		this.labelColumn = (String)labelProperties.getLabelColumn();
		this.overlapAllowed = labelProperties.isOverlapAllowed();
		this.duplicationAllowed = labelProperties.isDuplicationAllowed();
		this.labelProperties = labelProperties;
	}

	/**
	 * Returns a SimpleLabelTheme identical to the specified SimpleLabelTheme.
	 * <br>All attributes are deeply cloned.
	 *
	 * @see com.zalberio.labeltheme.LabelTheme#clone()
	 */
	public Object clone()
	{
		// The properties are copied first so the clone shares no LabelProperties with this theme.
		LabelProperties lp = new LabelProperties(this.labelProperties);
		SimpleLabelTheme slt = new SimpleLabelTheme(lp);
		copySettingsTo(slt);
		return slt;
	}

	/**
	 * Returns an Iterator over the column names used by this label theme:
	 * the label column, then the columns of the label expression.
	 */
	public Iterator getColumnNames()
	{
		Vector v = new Vector(1);
		// With no label column the Iterator starts with a null element.
		v.add(this.labelColumn);
		// lookup builds the label from the expression tokens, so their columns are listed too.
		addExpressionColumns(this.labelProperties.getLabelExpressionToks(), v);
		return v.iterator();
	}

	/**
	 * Returns "simple."
	 *
	 * @see com.zalberio.labeltheme.LabelTheme#getName()
	 */
	public String getName()
	{
		return "simple";
	}

	/**
	 * Returns a ParamList describing this SimpleLabelTheme.
	 *
	 * @see com.zalberio.util.ParamListPersistence#getParamList()
	 */
	public ParamList getParamList()
	{
		ParamList p = new ParamList();
		// Priority and rendition are stored unconditionally and must not be null here.
		p.put(PRIORITY_KEY, this.priority.getParamList());
		p.put(RENDITION_KEY, this.rendition.getParamList());
		p.put(LABELCOL_KEY, this.labelColumn);

		// Offset and alignments are written only when set, so a reader has to treat their keys as
		// optional.
		if (this.offset != null)
		{
			p.put(OFFSET_X_KEY, this.offset.x);
			p.put(OFFSET_Y_KEY, this.offset.y);
		}

		if (this.horizontalAlignment != null)
		{
			p.put(HORIZONTAL_KEY, this.horizontalAlignment.intValue());
		}
		if (this.verticalAlignment != null)
		{
			p.put(VERTICAL_KEY, this.verticalAlignment.intValue());
		}
		p.put(HZLINE_KEY, this.lineLabelHorizontal);

		return p;
	}

	/**
	 * Provides the autolabeler with information required to label a Feature.
	 *
	 * @param f  The Feature to label.
	 * @param ti The TableInfo which describes the dataset the Feature is from.
	 * @param li The LabelInfo in which the text and LabelProperties information
	 *           is to be stored.
	 * @return The LabelInfo object passed into the method, with its new information
	 *         added.
	 * @throws Exception  Thrown if a problem occurs trying to set feature or column information
	 *                    on the LabelInfo.
	 * @see com.zalberio.labeltheme.LabelTheme#lookup(Feature, TableInfo, LabelInfo)
	 * @see LabelInfo
	 */
	public LabelInfo lookup(Feature f, TableInfo ti, LabelInfo li) throws Exception
	{
		// The column index is looked up once and cached for all later features.
		if (this.labelColumn != null && this.labelColumnIndex == -1)
		{
			this.labelColumnIndex = ti.getColumnIndex(this.labelColumn);
		}

		List labelExprToks = this.labelProperties.getLabelExpressionToks();
		if (this.labelTokenIndexes == null)
		{
			// The token indexes are computed from the first TableInfo seen and reused afterwards.
			this.labelTokenIndexes = toColumnIndexes(labelExprToks, ti);
		}

		// set the text and render the label
		String labelText = buildLabelString(f, labelExprToks, (String)this.labelProperties
										.getLabelColumn(), ti);

		li.init(this.rendition, this.priority, this.offset, this.horizontalAlignment,
				this.verticalAlignment, this.multiLineTextMode,
				this.geometryCalculationMode, this.lineLabelHorizontal,
				this.overlapAllowed, this.duplicationAllowed, labelText);

		return li;
	}
}
