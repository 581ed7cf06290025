/*
 * Holds one column's name, type code, size, decimal size and index number, all set once in the
 * constructor and only read afterwards. A static helper maps the letter type codes to the numeric
 * types used by table info.
 */
package com.zalberio.dp.dat;

/**
 *	Column information for a single column in a Dat table.
 */

public class ColumnInfo {

	/**
	 * Type codes are char values stored as ints, so a type byte read from a header compares
	 * directly, and toString casts the type back to show the letter.
	 */
	public static final int TYPE_CHAR			=	'C';
	public static final int TYPE_DATE			=	'D';
	public static final int TYPE_NUMERIC		=	'N';
	public static final int TYPE_LOGICAL		=	'L';
	public static final int TYPE_MEMO			=	'M';
	public static final int TYPE_INTEGER		=	'I';
	public static final int TYPE_SHORT   		= 	'S';
	public static final int TYPE_DOUBLE			=	'F';



	public static final String KEY_COLNAME = "MapInfo_ID";

	private String name;
	private int type;
	private int size;
	private int decimalSize;
	private int indexNum;

	public ColumnInfo(String name, int type, int size, int decimalSize, int indexNum) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.decimalSize = decimalSize;
		this.indexNum = indexNum;
	}
	public String getName() {
		return name;
	}
	public int getType() {
		return type;
	}
	public int getSize() {
		return size;
	}
	public int getDecimalSize() {
		return decimalSize;
	}
	public int getIndexNum() {
		return indexNum;
	}
	public String toString() {
		return "Name: " + name + ", Type: " + (char) type + " Column Size: " + size + " Decimal Size: " + decimalSize + " Index Num: " + indexNum;
	}

	/**
	 *	Maps a Dat column type to the corresponding TableInfo type, or 0 if unknown.
	 */
	public static int convertToTableInfoType(int type)
	{
		// Unmatched codes, such as TYPE_MEMO, leave the value at 0. For example, TYPE_INTEGER
		// ('I') maps to 4 and TYPE_DATE ('D') maps to 8.
		int tableInfoType = 0;
		switch(type)
		{
			case TYPE_CHAR:
				tableInfoType = 7;break;
			case TYPE_DOUBLE:
				tableInfoType = 6;break;
			case TYPE_INTEGER:
				tableInfoType = 4;break;
			case TYPE_SHORT:
				tableInfoType = 3;break;
			case TYPE_LOGICAL:
				tableInfoType = 1;break;
			case TYPE_NUMERIC:
				tableInfoType = 9;break;
			case TYPE_DATE:
				tableInfoType = 8;break;
		}
		return tableInfoType;
	}

}
