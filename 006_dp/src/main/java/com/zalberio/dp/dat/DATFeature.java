/*
 * Exposes one record of a DAT record source as a map feature, and one instance serves many records
 * as setRecordIndex moves it. The constructor maps each query column to a source column once.
 * getAttribute then reads the current record's values through that map, and computeLabelRendition
 * parses a per-record rendition string from the label column.
 */
package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.xmlprot.composer.RenditionXml;

public class DATFeature implements Feature {

	private int recordIndex;
	private Geometry geometry;
	private DATRecordSource source;
	private Attribute attribute = new Attribute();
	private boolean hasPrimaryKey = false;
	private Rendition rendition, labelRendition;
	private int labelColumnIndex, labelRenditionType;
	/**
	 * Maps each query column position to a source column position; -1 marks the key column, whose
	 * value is the record index itself.
	 */
	private int[] columnMap;

	public DATFeature(DATRecordSource source, QueryTableInfo info) throws Exception {
		this.source = source;
		if(info.getPrimaryKeyInfo() != null)
			hasPrimaryKey = true;
		labelColumnIndex = info.getLabelRenditionColumnIndex();
		labelRenditionType = info.getLabelRenditionType();
		int columnCount = info.getColumnCount();
		int srcColumnCount = source.getColumnInfoCount();
		columnMap = new int[columnCount];
		// A joined source resolves names against its full combined column list, so the index comes
		// from getColumnIndex rather than from a scan of getColumnInfo.
		if(source instanceof JoinedDATReader) {
			JoinedDATReader reader = (JoinedDATReader)source;
			for(int i=0;i<columnCount;i++) {
				String colName = info.getColumnName(i);
				if(colName.equalsIgnoreCase(ColumnInfo.KEY_COLNAME)) {
					columnMap[i] = -1;
				} else {
					columnMap[i] = reader.getColumnIndex(colName);
				}
			}
		} else {
			for(int i=0;i<columnCount;i++) {
				String colName = info.getColumnName(i);
				if(colName.equalsIgnoreCase(ColumnInfo.KEY_COLNAME)) {
					columnMap[i] = -1;
				} else {
					// Names match case-insensitively, and the first matching source column wins.
					for(int srcCol=0;srcCol<srcColumnCount;srcCol++) {
						if(colName.equalsIgnoreCase(source.getColumnInfo(srcCol).getName())) {
							columnMap[i] = srcCol;
							break;
						}
					}
				}
			}
		}
	}

	public void setRecordIndex(int index) {
		this.recordIndex = index;
	}

	public PrimaryKey getPrimaryKey() {
		// The key is built from the record index, so it means something only after setRecordIndex.
		return hasPrimaryKey ? new PrimaryKey(new Attribute(recordIndex)) : null;
	}

	public void setGeometry(Geometry geo) {
		this.geometry = geo;
	}

	public Geometry getGeometry() throws Exception {
		if(geometry != null) {
			geometry.rewind();
		}
		return geometry;
	}

	public Attribute getAttribute(int index) throws Exception {
		// Every call fills and returns the same Attribute object, so a caller must copy a value
		// before asking for another column.
		int recNo = columnMap[index];
		if(recNo == -1) {
			attribute.set(recordIndex);
		} else {
			source.getValue(recordIndex, recNo, attribute);
		}
		return attribute;
	}
	
	public int getAttributeCount() {
		return columnMap.length;
	}

	public void setRendition(Rendition r) {
		this.rendition = r;
	}

	public Rendition getRendition() {
		return this.rendition;
	}

	public void setLabelRendition(Rendition r) {
		this.labelRendition = r;
	}

	public Rendition getLabelRendition() {
		return this.labelRendition;
	}
	
	public Rendition computeLabelRendition() throws Exception {
		Rendition aRend = null;
		// labelColumnIndex is a position in the source's columns and is read directly, without
		// columnMap; -1 means the table has no label column.
		if(labelColumnIndex != -1) {
			source.getValue(recordIndex, labelColumnIndex, attribute);
			// A blank string yields null, as does any type other than 1 or 2.
			String url = attribute.getString().trim();
			if (url.length() != 0) {
				// the label rendition type decides how the stored rendition string is parsed
				switch (labelRenditionType) {
					case 1 :
						aRend = RenditionFactory.createFromMapBasic(url);
						break;
					case 2 :
						aRend = RenditionXml.createRendition(url);
						break;
					default :
						break;
				}
			}
		}
		return aRend;
	}

	public MIRaster getRaster() {
		return null;
	}
}
