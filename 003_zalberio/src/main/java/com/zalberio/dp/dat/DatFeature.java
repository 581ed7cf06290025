package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.xmlprot.composer.RenditionXml;

/**
 *	Data for each feature in a Dat file.
 */

public class DatFeature implements Feature {

	private int recordIndex;
	private Geometry geometry;
	private DatReader table;
	private Attribute attributeBuffer = new Attribute();
	private boolean hasPrimaryKey;

	private Rendition rendition;
	private Rendition labelRendition;
	private int labelColumnIndex;
	private int labelType;
	private int[] columnMap;

	/**
	 * Builds columnMap, which maps each info column to a reader column by case-insensitive name.
	 * MapInfo_ID maps to -1 and is answered from the record index.
	 */
	public DatFeature(DatReader table, DatTableInfo info) throws Exception {

		this.table = table;

		if(info.getPrimaryKeyInfo() != null)
		{
			hasPrimaryKey = true;
		}

		labelColumnIndex = info.getLabelRenditionColumnIndex();	// -1 indicates that there are no individual labels
		labelType = info.getLabelRenditionType();


		int numInfoColumns = info.getColumnCount();
		int numDatColumns = table.getColumnInfoCount();


		columnMap = new int[numInfoColumns];


		for(int i = 0;i<numInfoColumns;i++)
		{
			String infoName = info.getColumnName(i);

			if(!infoName.equalsIgnoreCase(DatTableInfo.KEY_COLNAME))
			{
				for(int j= 0;j<numDatColumns;j++)
				{
					String datName = table.getColumnInfo(j).getName();

					if(infoName.equalsIgnoreCase(datName))
					{
						columnMap[i] = j;
						break;
					}

				}
			}
			else
			{
				columnMap[i] = -1;
			}

		}

	}

	public void setRecordIndex(int recordIndex) {
		this.recordIndex = recordIndex;
	}


	/**
	 *	Returns the Feature's PrimaryKey.
	 */
	public PrimaryKey getPrimaryKey() {

		if(hasPrimaryKey)
		{
			// The key is the record index, so it is meaningful only after setRecordIndex.
			return new PrimaryKey(new Attribute(recordIndex));
		}
		return null;
	}


	public void setGeometry(Geometry geom) {
		this.geometry = geom;
	}

	/**
	 *	Returns the Feature's spatial component.
	 */
	public Geometry getGeometry() throws Exception {
		if(geometry != null)
		{
			// Rewinds the geometry on every call, so each caller reads it from the start.
			geometry.rewind();
		}
		return geometry;
	}



	/**
	 *	Gets the attribute value at the given column index.
	 */
	public Attribute getAttribute(int columnIndex) throws Exception {

		int mapColumn = columnMap[columnIndex];

		if(mapColumn == -1)
		{
			attributeBuffer.set(recordIndex);
		}
		else
		{
			table.getValue(recordIndex,mapColumn,attributeBuffer);
		}

		// The same Attribute object is returned on every call and is overwritten by the next
		// getAttribute or computeLabelRendition. Callers must copy the value to keep it.
		return attributeBuffer;

	}

	public int getAttributeCount() {

		return columnMap.length;
	}

	public void setRendition(Rendition r) {
		rendition = r;
	}

	/**
	 *	Retrieves the Feature specific style information. If it returns null it
	 *	indicates that the table's default rendition is to be used for the
	 *	Feature.
	 */
	public Rendition getRendition() {
		return rendition;
	}

	public void setLabelRendition(Rendition r) {
		labelRendition = r;
	}

	/**
	 *	Retrieves the Feature specific label information. If it returns null it
	 *	indicates that there is no label for this Feature.
	 */
	public Rendition getLabelRendition() {
		return labelRendition;
	}

	/**
	 *	Constructs a Rendition for this Feature as defined in the table header.
	 */
	public Rendition computeLabelRendition() {
		Rendition r = null;

		if (labelColumnIndex != -1) {
			try {
				// get the rendition string value
				table.getValue(recordIndex, labelColumnIndex, attributeBuffer);

				String rendStr = attributeBuffer.getString().trim();
				// A blank string, or a labelType other than 1 or 2, leaves r null, meaning no
				// label.
				if (rendStr.length() != 0) {
					// 1 = MapBasic rendition string, 2 = XML rendition
					switch (labelType) {
						case 1:
							r = RenditionFactory.createFromMapBasic(rendStr);
							break;
						case 2:
							r = RenditionXml.createRendition(rendStr);
					}
				}
			}
			catch (Exception e) {
				// Read and parse failures are only printed; the feature then has no label.
				e.printStackTrace();
			}
		}
		return r;
	}
	public MIRaster getRaster()
	{
		//Dat files never contain rasters
		return null;
	}
}
