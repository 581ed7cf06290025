/*
 * Presents a geo table joined to a second table as one record source, whose records are the geo
 * table's. columnMap tells where each combined column comes from. Geo columns are read directly;
 * join-table columns are reached by reading the geo record's join key and looking it up through
 * the join table's INDReader. The last key and its matched record are cached, so reading several
 * join columns of one record costs one index query.
 */
package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.tab.INDReader;

import java.io.IOException;

public class JoinedDATReader implements DATRecordSource {
	
	protected DATRecordSource joinDATReader;
	protected INDReader joinINDReader;
	protected DATRecordSource geoDATReader;
	protected ColumnInfo[] columnInfos;
	/**
	 * Maps each combined column index to a source column: a set high bit marks a geo column index,
	 * and a clear one a join-table column index.
	 */
	protected int[] columnMap;
	protected int joinIndex = -1;
	protected int geoIndex = -1;
	/**
	 * Holds the last key looked up; joinRecord is the join-table record found for it.
	 */
	protected Attribute lastJoinKey;
	protected int joinRecord;
	
	public JoinedDATReader(DATRecordSource joinDATReader, INDReader joinINDReader, DATRecordSource geoDATReader, String joinColumn, ColumnInfo[] columnInfos) {
		this.joinDATReader = joinDATReader;
		this.joinINDReader = joinINDReader;
		this.geoDATReader = geoDATReader;
		this.columnInfos = columnInfos;
		
		lastJoinKey = new Attribute();
		
		columnMap = new int[this.columnInfos.length];
		
		int joinColumnCount = this.joinDATReader.getColumnInfoCount();
		int geoColumnCount = this.geoDATReader.getColumnInfoCount();
		
		for(int c=0;c<this.columnInfos.length;c++) {
			String name = this.columnInfos[c].getName();
			boolean found = false;
			// A name is looked up in the join table first, so when both tables have it the join
			// table's column wins.
			for(int i=0;i<joinColumnCount;i++) {
				if(name.equalsIgnoreCase(this.joinDATReader.getColumnInfo(i).getName())) {
					columnMap[c] = i;
					found = true;
					break;
				}
			}
			
			if(!found) {
				// geo table columns are flagged with the high bit
				for(int i=0;i<geoColumnCount;i++) {
					if(name.equalsIgnoreCase(this.geoDATReader.getColumnInfo(i).getName())) {
						// For example, geo column 2 is stored as 0x80000002.
						columnMap[c] = i | 0x80000000;
						break;
					}
				}
			}
		}
		
		// joinIndex and geoIndex stay -1 when the join column is missing from that table.
		for(int i=0;i<joinColumnCount;i++) {
			if(joinColumn.equalsIgnoreCase(this.joinDATReader.getColumnInfo(i).getName())) {
				this.joinIndex = i;
				break;
			}
		}
		
		for(int i=0;i<geoColumnCount;i++) {
			if(joinColumn.equalsIgnoreCase(this.geoDATReader.getColumnInfo(i).getName())) {
				this.geoIndex = i;
				break;
			}
		}
		
	}
	
	public INDReader getJoinTableINDReader() {
		return joinINDReader;
	}
	
	public DATRecordSource getJoinTableDATReader() {
		return joinDATReader;
	}
	
	public int getJoinTableJoinIndex() {
		return joinIndex;
	}
	
	public DATRecordSource getGeoTableDATReader() {
		return geoDATReader;
	}
	
	public int getGeoTableJoinIndex() {
		return geoIndex;
	}
	
	public void dispose() {
		if(joinDATReader != null) {
			joinDATReader.dispose();
			joinDATReader = null;
		}
		if(geoDATReader != null) {
			geoDATReader.dispose();
			geoDATReader = null;
		}
	}

	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}
	
	public int getColumnInfoCount() {
		// The join column appears once in each table, and both copies are hidden from callers.
		return columnInfos.length - 2;
	}

	public ColumnInfo getColumnInfo(int index) {
		// skip over the two join key columns: the join table's columns come first, then the geo table's
		int adjusted = index;
		// Example: a join table of 3 columns with its key at 1, and the geo key at 0. Index 1
		// becomes 2, and index 2 becomes 3 and then 4, so combined positions 1 and 3 are skipped.
		if(joinIndex <= adjusted)
			adjusted++;
		if(joinDATReader.getColumnInfoCount() + geoIndex <= adjusted)
			adjusted++;
		return columnInfos[adjusted];
	}
	
	/**
	 * Returns a position in the full combined list, key columns included, which is the index
	 * getValue and isInJoinTable expect; returns -1 when the name is absent.
	 */
	public int getColumnIndex(String colName){
		for(int i=0; i<columnInfos.length; i++){
			if(colName.equalsIgnoreCase(columnInfos[i].getName())){
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Record numbers and deletion follow the geo table.
	 */
	public int getRecordCount() {
		return geoDATReader.getRecordCount();
	}
	
	public boolean isDeleted(int index) throws IOException {
		return geoDATReader.isDeleted(index);
	}
	
	public Attribute getValue(int recordIndex, int columnIndex, Attribute attribute) throws IOException, DATException, Exception {
		if(attribute == null)
			attribute = new Attribute();
		
		int columnRef = columnMap[columnIndex];
		if((columnRef & 0x80000000) == 0x80000000) {
			// Masking off the high bit leaves the geo table's column index.
			geoDATReader.getValue(recordIndex, columnRef & 0x7fffffff, attribute);
		} else {
			// The caller's attribute first receives the geo record's join key and is then
			// overwritten by the join-table value.
			geoDATReader.getValue(recordIndex, geoIndex, attribute);
			int record;
			if(attribute.equals(lastJoinKey))
				record = joinRecord;
			else {
				// Only the first matching join-table record is used.
				int[] records = joinINDReader.queryByAttribute(attribute, joinDATReader.getColumnInfo(joinIndex));
				// With no match, the cache is cleared and the attribute comes back empty.
				if(records.length <= 0) {
					lastJoinKey.set((Attribute)null);
					attribute.set((Attribute)null);
					return attribute;
				}
				joinRecord = record = records[0];
				lastJoinKey.set(attribute);
			}
			
			joinDATReader.getValue(record, columnRef, attribute);
		}
		
		return attribute;
	}

	public boolean isInJoinTable(int colIndex) {
		return (columnMap[colIndex] & 0x80000000) != 0x80000000;
	}
	
}
