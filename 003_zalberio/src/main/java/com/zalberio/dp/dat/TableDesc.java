package com.zalberio.dp.dat;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.util.ParamList;

/**
 *	Extends TableInfoImpl to add support for individual label renditions.
 */
public class TableDesc extends TableInfoImpl
{
	private int labelColumnIndex = -1;			// -1 indicates that there are no individual labels
	private int labelRenditionType = 0;			// 0 indicates no per-feature label renditions

	public TableDesc(ParamList params, CoordSys coordSys, String[] colNames,
					 int[] colTypes, int colCount, int[] pkCols, boolean containsGeometry, String labelCol, int renditionType)
	{
		super(params, coordSys, colNames, colTypes, colCount, pkCols, containsGeometry);

		this.labelRenditionType = renditionType;

		// A type of 0 means labelCol is never consulted and may be null.
		if (renditionType != 0)
		{
			// Matching ignores case and checks only the first colCount names, so colNames must
			// hold at least that many.
			for (int i=0; i<colCount; i++)
			{
				if (colNames[i].equalsIgnoreCase(labelCol))
				{
					labelColumnIndex = i;
					break;
				}
			}

			// A nonzero type without a matching column fails construction instead of leaving
			// labels unset.
			if (labelColumnIndex == -1)
				throw new IllegalArgumentException("The column " + labelCol +
												   " specified as the Rendition column for labeling individual" +
												   " features is not present in this table");
		}


	}

	/**
	 *	Gets the column index used to determine per-feature label renditions. If
	 *	this is not specified then the label rendition is globally assigned for
	 *	the table from the label field in the DatDesc.
	 */
	public int getLabelRenditionColumnIndex()
	{
		return labelColumnIndex;
	}

	/**
	 *	Gets the type of rendition used for this table.
	 */
	public int getLabelRenditionType()
	{
		return labelRenditionType;
	}
}
