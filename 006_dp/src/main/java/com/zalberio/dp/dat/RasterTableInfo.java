/*
 * Describes either a raster layer, which has no columns and stores a raster URL and rendition, or
 * a column table that may name a column holding a per-feature label rendition. A nonzero label
 * type requires that column to exist, or construction fails.
 */
package com.zalberio.dp.dat;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;

public class RasterTableInfo extends TableInfoImpl {

	/**
	 * Stays -1 when no label column is found; a labelRenditionType of 0 skips the lookup entirely.
	 */
	private int labelRenditionColumnIndex = -1;
	private int labelRenditionType = 0;
	private String rasterUrl;
	private RasterRendition rasterRendition;

	public RasterTableInfo(
		String desc,
		String rasterUrl,
		CoordSys coordSys,
		RasterRendition rasterRendition
	) {
		super(desc, coordSys, null, null, 0, null, true);
		this.rasterUrl = rasterUrl;
		this.rasterRendition = rasterRendition;
	}

	public RasterTableInfo(
		String desc,
		CoordSys coordSys,
		String[] columnNames,
		int[] columnTypes,
		int primaryGeometryColumn,
		int[] primaryKeyColumns,
		boolean graphicOnlyStyle,
		String labelRenditionColumnName,
		int labelRenditionType,
		DoubleRect bounds
	) {
		super(
			desc,
			coordSys,
			columnNames,
			columnTypes,
			primaryGeometryColumn,
			primaryKeyColumns,
			graphicOnlyStyle,
			bounds
		);

		this.labelRenditionType = labelRenditionType;
		if(labelRenditionType != 0) {
			// Only columns before primaryGeometryColumn are searched, by case-insensitive name;
			// with primaryGeometryColumn 3, that is columns 0 to 2.
			for(int i=0;i<primaryGeometryColumn;i++) {
				if(columnNames[i].equalsIgnoreCase(labelRenditionColumnName)) {
					labelRenditionColumnIndex = i;
					break;
				}
			}
			if(labelRenditionColumnIndex == -1)
				throw new IllegalArgumentException(
					new StringBuffer()
						.append("The column ")
						.append(labelRenditionColumnName)
						.append(" specified as the Rendition column for labeling individual")
						.append(" features is not present in this table")
					.toString()
				);
		}
	}

	public int getLabelRenditionColumnIndex() {
		return labelRenditionColumnIndex;
	}

	public int getLabelRenditionType() {
		return labelRenditionType;
	}

    public String getRasterUrl() {
        return rasterUrl;
    }
    
    public RasterRendition getRasterRendition() {
        return rasterRendition;
    }
}
