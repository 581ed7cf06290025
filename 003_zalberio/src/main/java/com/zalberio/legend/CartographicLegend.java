package com.zalberio.legend;

import com.zalberio.beans.util.LabelTextArea;
import com.zalberio.beans.util.RenditionSwatch;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.util.ParamList;
import com.zalberio.util.AwtParamListConverter;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JTextArea;

/**
 * CartographicLegend is a legend panel that shows one row per rendition,
 * each with a sample box and a description.
 */

public class CartographicLegend extends LegendImpl
{
	/** Reference to resource strings for localized messages. */
	private static final ResourceBundle STRINGS = ResourceBundle.getBundle("com.zalberio.legend.LegendStrings");

	/** Keys for serialising and deserialising */
	private static final String ROW_INSETS_KEY = "rowinsets";
	private static final String BOX_SIZE_KEY = "boxsize";
	private static final String DESCRIPTIONS_KEY = "descriptions";
	private static final String DESCRIPTION_KEY = "description";
	private static final String RENDITIONS_KEY = "renditions";
	private static final String RENDITION_KEY = "rendition";
	private static final String BOX_TO_TEXT_GAP_KEY = "boxtotextgap";

	/** Total number of components per row in the keyPanel. */
	private static final int COMPONENTS_PER_ROW = 3;

	/** Insets for rows in the keyPanel. */
	protected Insets rowInsets;

	/** Dimension of the sample boxes in the keyPanel. */
	protected Dimension boxSize;

	/** Number of pixels gap between the sample boxes and text in the keyPanel. */
	protected int boxToTextGap;

	/** Variables used for laying out rows. */
	GridBagConstraints constraints;
	Insets leftInsets;
	Insets rightInsets;

	/**
	 * Constructs a CartographicLegend with the specified title and geometry type.
	 * By default, row insets are set to 5 pixels, the gap between
	 * boxes and text is 10 pixels, and the size of the sample boxes is 16x16.
	 *
	 * @param title The legend title.
	 * @param geometryType The geometry type of the features shown.
	 */
	public CartographicLegend(String title, int geometryType)
	{
		// initialise the underlying LegendImpl
		super(title, geometryType);

		// initialise CartographicLegend specific fields
		this.rowInsets = new Insets(5, 5, 5, 5);
		// layoutComponents reads rowInsets to build the left and right insets, so rowInsets must
		// be set before this call.
		this.layoutComponents();
		this.boxSize = new Dimension(16, 16);
		this.boxToTextGap = 10;
	}

	/**
	 * Constructs a CartographicLegend with the specified title and a geometry
	 * type of point.
	 * By default, row insets are set to 5 pixels, the gap between
	 * boxes and text is 10 pixels, and the size of the sample boxes is 16x16.
	 *
	 * @param title The legend title.
	 */
	public CartographicLegend(String title)
	{
		// 1 is the point geometry type
		this(title, 1);
	}

	/**
	 * Creates a CartographicLegend instance from the specified ParamList.
	 *
	 * @param p The ParamList from which to create the CartographicLegend instance.
	 * @throws Exception If unsupported or illegal data are found.
	 */
	public CartographicLegend(ParamList p) throws Exception
	{
		// intialise the underlying LegendImpl
		super(p);

		// initialise CartographicLegend specific fields
		this.rowInsets = AwtParamListConverter.createInsets(p.getParamList(ROW_INSETS_KEY));
		// rowInsets must be set before layoutComponents, which derives the row insets from it.
		this.layoutComponents();
		this.boxSize = AwtParamListConverter.createDimension(p.getParamList(BOX_SIZE_KEY));
		this.boxToTextGap = p.getInt(BOX_TO_TEXT_GAP_KEY);

		ParamList renditionPList = p.getParamList(RENDITIONS_KEY);
		ParamList descriptionPList = p.getParamList(DESCRIPTIONS_KEY);
		int index = 0;
		while (true)
		{
			// Rows are stored under keys suffixed 0, 1, 2 and so on; reading stops at the first
			// missing index.
			if (!renditionPList.containsKey(RENDITION_KEY + index))
			{
				break;
			}
			this.addRow(new RenditionImpl(renditionPList.getParamList(RENDITION_KEY + index)),
					descriptionPList.getString(DESCRIPTION_KEY + index));
			index++;
		}
	}

	/**
	 * Returns a ParamList representing this CartographicLegend.
	 *
	 * @return The ParamList representing this legend.
	 */
	public ParamList getParamList()
	{
		// start with the parameters of the base class
		ParamList p = super.getParamList();

		p.put(ROW_INSETS_KEY, AwtParamListConverter.getParamList(this.rowInsets));
		p.put(BOX_SIZE_KEY, AwtParamListConverter.getParamList(this.boxSize));
		p.put(BOX_TO_TEXT_GAP_KEY, this.boxToTextGap);

		ParamList renditionPList = new ParamList();
		ParamList descriptionPList = new ParamList();
		// Each row adds three components to keyPanel, swatch, strut and text, so 9 components make
		// 3 rows.
		int rowCt = super.keyPanel.getComponentCount() / COMPONENTS_PER_ROW;
		for (int index = 0; index < rowCt; index++)
		{
			renditionPList.put(RENDITION_KEY + index, this.getRenditionAt(index).getParamList());
			descriptionPList.put(DESCRIPTION_KEY + index, this.getDescriptionAt(index));
		}
		p.put(RENDITIONS_KEY, renditionPList);
		p.put(DESCRIPTIONS_KEY, descriptionPList);

		return p;
	}

	/**
	 * Lays out the components variable and fields.
	 */
	protected void layoutComponents()
	{
		// call to the base class layout method
		super.layoutComponents();

		// set the layout of the keyPanel to GridBagLayout
		super.keyPanel.setLayout(new GridBagLayout());

		// initialize the layout variables
		this.constraints = new GridBagConstraints();
		// Each row gets half the vertical insets above and below, so adjoining rows are separated
		// by one full inset: a top of 5 gives 2 here, using integer division.
		this.leftInsets = new Insets(rowInsets.top / 2, rowInsets.left, rowInsets.bottom / 2, 0);
		this.rightInsets = new Insets(rowInsets.top / 2, 0, rowInsets.bottom / 2, rowInsets.right);
	}

	/**
	 * Adds a row to the legend.
	 *
	 * @param r The Rendition.
	 * @param description The text description corresponding to the Rendition.
	 */
	public void addRow(Rendition r, String description)
	{
		// sample box & boxToTextGap
		this.constraints.anchor = GridBagConstraints.CENTER;
		this.constraints.gridwidth = 1;
		this.constraints.insets = this.leftInsets;
		// The add order of swatch, strut, then text fixes the indexes that getRenditionAt and
		// getDescriptionAt read.
		super.keyPanel.add(new RenditionSwatch(r, this.boxSize, super.geometryType), this.constraints);
		super.keyPanel.add(Box.createHorizontalStrut(this.boxToTextGap));

		// Description text
		this.constraints.anchor = GridBagConstraints.WEST;
		// REMAINDER ends the grid row after the description, so the next addRow starts a new row.
		this.constraints.gridwidth = GridBagConstraints.REMAINDER;
		this.constraints.insets = this.rightInsets;
		JTextArea description_label = new LabelTextArea(description);
		description_label.setFont(super.keyFont);
		super.keyPanel.add(description_label, this.constraints);
	}

	/**
	 * Adds a row to the legend for each unique Rendition in the specified
	 * FeatureSet. This method cycles through every
	 * Feature in the FeatureSet, but only adds a row for each unique Rendition
	 * it encounters.
	 *
	 * @param fs The FeatureSet from which to retrieve the Renditions.
	 * @param descriptionColumn The name of the text column used to display the
	 * description part of each row.
	 */
	public void addFeatureSet(FeatureSet fs, String descriptionColumn)
	{
		// sanity checks
		if (fs != null)
		{
			try
			{
				// if a descriptionColumn was specified, get the ColumnInfo for it
				TableInfo ti = fs.getTableInfo();
				int descriptionColumnIdx = -1;
				if (descriptionColumn != null)
					descriptionColumnIdx = ti.getColumnIndex(descriptionColumn);
				// Without a usable description column every row gets the same text, based on the
				// geometry type.
				if (descriptionColumnIdx == -1)
					// warn that we are using the default description strings
					System.out.println(STRINGS.getString("Column_not_in_featureset"));

				// store the FeatureSet default Rendition (may be null)
				Rendition fsDefaultRendition = fs.getRendition();
				// if it is not null, create a clone to avoid potential side effects
				if (fsDefaultRendition != null)
					fsDefaultRendition = fsDefaultRendition.getCopy();

				// iterate through FeatureSet, adding new rows
				Feature feature;
				Vector renditions = new Vector();
				boolean needDefaultDescription = (descriptionColumnIdx == -1);
				String rowDescription = null;

				feature = fs.getNextFeature();
				// take the geometry type from the first feature
				if (feature != null) super.geometryType = feature.getGeometry().getType(); 
				while (feature != null)
				{
					// get or create a default description string for this geometry type
					if (needDefaultDescription)
					{
						switch (super.geometryType)
						{
							case 1:
								rowDescription = STRINGS.getString("Point");
								break;
							case 2:
								rowDescription = STRINGS.getString("Line");
								break;
							case 3:
								rowDescription = STRINGS.getString("Region");
								break;
							default:
								rowDescription = STRINGS.getString("Unknown");
								break;
						}
						needDefaultDescription = false;
					}

					// get the feature's rendition.
					Rendition r = feature.getRendition();
					if (r != null)  // make copy if not null
					{
						r = r.getCopy();
					}

					//
					// this section deals with the cases where the feature
					// and/or the FeatureSet has a null rendition
					//
					Rendition row_rendition = null;
					// A feature rendition that is present is merged onto a copy of the FeatureSet
					// default, so feature values override the defaults.
					if (r != null && !r.isNull() && fsDefaultRendition != null && !fsDefaultRendition.isNull())
					{
						// if both the Feature and FeatureSet have renditions, clone
						// the FeatureSet rendition and merge with feature's rendition
						row_rendition = fsDefaultRendition.getCopy();
						row_rendition.merge(r);
					}

					else if ((r != null && !r.isNull()) && (fsDefaultRendition == null || fsDefaultRendition.isNull()))
					{
						// if the FeatureSet default rendition is null and the Feature
						// has a rendition, use the Feature's rendition
						row_rendition = r;
					}
					else if ((r == null || r.isNull()) && (fsDefaultRendition != null && !fsDefaultRendition.isNull()))
					{
						// if the Feature's rendition is null and the FeatureSet default
						// rendition is not null, use the clone of the FeatureSet's default rendition.
						row_rendition = fsDefaultRendition.getCopy();
					}
					// if both renditions are null, row_rendition stays null

					// add the rendition info to our row
					if (row_rendition != null)
					{
						// Duplicates are detected with equals, so one row is added per distinct
						// rendition.
						if (renditions.contains(row_rendition) == false)
						{
							// If Renditions list does not contain just created Rendition
							// add the new rendition and row
							renditions.addElement(row_rendition);

							// get the column value if we need to
							if (descriptionColumnIdx != -1)
							{
								rowDescription = (new Attribute(feature.getAttribute(descriptionColumnIdx))).getString();
							}

							// add the new row to our rendition
							this.addRow(row_rendition, rowDescription);
						}
					}
					else
					{
						// This exception is caught below and only printed, so any rows added
						// before it stay in the legend.
						throw new Exception(STRINGS.getString("both_renditions_null"));
					}

					feature = fs.getNextFeature();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		else
		{
			throw new IllegalArgumentException(STRINGS.getString("FeatureSet_cant_be_null"));
		}
	}

	/**
	 * Returns the rendition at the specified index.
	 *
	 * @param index The index of the rendition.
	 * @return The rendition at the specified index.
	 */
	public Rendition getRenditionAt(int index)
	{
		// The swatch is the first of the three components in each row.
		RenditionSwatch comp = (RenditionSwatch)super.keyPanel.getComponent(index * COMPONENTS_PER_ROW);
		return comp.getRendition();
	}

	/**
	 * Sets the specified Rendition at the specified index.
	 *
	 * @param r The Rendition to store.
	 * @param index The index for the rendition.
	 */
	public void setRenditionAt(Rendition r, int index)
	{
		RenditionSwatch swatch = (RenditionSwatch)super.keyPanel.getComponent(index * COMPONENTS_PER_ROW);
		swatch.setRendition(r);
	}

	/**
	 * Returns the description text at the specified index.
	 *
	 * @param index The index of the description.
	 * @return The description text at the specified index.
	 */
	public String getDescriptionAt(int index)
	{
		// The description is the third component in each row, after the swatch and the strut.
		LabelTextArea textArea = (LabelTextArea)super.keyPanel.getComponent(index * COMPONENTS_PER_ROW + 2);
		return textArea.getText();
	}

	/**
	 * Sets the specified description text at the specified index.
	 *
	 * @param description The description text to store.
	 * @param index The index of the description.
	 */
	public void setDescriptionAt(String description, int index)
	{
		LabelTextArea textArea = (LabelTextArea)super.keyPanel.getComponent(index * COMPONENTS_PER_ROW + 2);
		textArea.setText(description);
	}
}
