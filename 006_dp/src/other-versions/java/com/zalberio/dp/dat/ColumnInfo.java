/*
 * Describes one DAT column by name, type letter, byte size, decimal count and index number, and
 * maps type letters to table info type codes. DATReader compares the header's type byte with the
 * TYPE_ constants.
 */
package com.zalberio.dp.dat;

public class ColumnInfo {

	public static final int TYPE_CHAR = 'C';
	public static final int TYPE_DATE = 'D';
	public static final int TYPE_NUMERIC = 'N';
	public static final int TYPE_LOGICAL = 'L';
	public static final int TYPE_MEMO = 'M';
	public static final int TYPE_INTEGER = 'I';
	public static final int TYPE_SHORT = 'S';
	public static final int TYPE_DOUBLE = 'F';

	/**
	 * Must equal QueryTableInfo.KEY_COLNAME, because DATFeature recognizes the appended key column
	 * by this name.
	 */
	public static final String KEY_COLNAME = "MapInfo_ID";


	private String name;
	private int type;
	private int size, decimalSize;

	private int indexNum;


	public ColumnInfo(String name, int type, int size, int decimalSize, int index) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.decimalSize = decimalSize;
		this.indexNum = index;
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

	public int getIndexNum(){
		return indexNum;
	}

	public String toString() {
		return
			new StringBuffer()
				.append("Name: ").append(name)
				.append(", Type: ").append((char)type)
				.append(" Column Size: ").append(size)
				.append(" Decimal Size: ").append(decimalSize)
				.append(" Index Num: ").append(indexNum)
			.toString();
	}

	// Maps a DAT column type to the table info column type code.
	public static int convertToTableInfoType(int type) {
		// TYPE_MEMO and any unknown letter map to 0.
		switch(type) {
			case TYPE_CHAR: return 7;
			case TYPE_DOUBLE: return 6;
			case TYPE_INTEGER: return 4;
			case TYPE_SHORT: return 3;
			case TYPE_LOGICAL: return 1;
			case TYPE_DATE: return 8;
			case TYPE_NUMERIC: return 9;
			default:
				return 0;
		}
	}
}
