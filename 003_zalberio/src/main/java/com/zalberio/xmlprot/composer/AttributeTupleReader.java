package com.zalberio.xmlprot.composer;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * This class reads the column names and types of an <code>AttNameTypedTuple</code> element.
 * 
 *     @mapx.undocumented
 */
public class AttributeTupleReader {
	
	private String[] columnNames = null;
	private int[] columnTypes = null;

	/**
	 * Constructs a new <code>AttributeTupleReader</code>.
	 * @param tupleElement the element holding the <code>AttNameTyped</code> children
	 */
	public AttributeTupleReader(Element tupleElement) {
		// Only AttNameTyped children count, in document order, and each child's position becomes
		// its column index.
		List attTupleList = tupleElement.getChildren("AttNameTyped");
		columnNames = new String[attTupleList.size()];
		columnTypes = new int[attTupleList.size()];
		int columnPtr = 0;
		Iterator iterator = attTupleList.iterator();

		while (iterator.hasNext()) {
			Element el = (Element) iterator.next();
			int colType = LabelXMLHelper.getTableInfoType(el.getAttributeValue("Type"));
			columnTypes[columnPtr] = colType;
			columnNames[columnPtr] = el.getText();
			columnPtr++;
		}
	}

	/**
	 * Get the column names.
	 * @return the column names.
	 */
	public String[] getColumnNames() {
		// The array is returned as held, so changes made by a caller show up in this reader.
		return columnNames;
	}

	/**
	 * Get the column types.
	 * @return the column types
	 */
	public int[] getColumnTypes() {
		// The array is returned as held, so changes made by a caller show up in this reader.
		return columnTypes;
	}
}
