/*
 * Immutable pair naming the column that holds rendition data and its RenditionType; only classes
 * in this package can create it, and either value may be null.
 */
package com.zalberio.xmlprot.composer;

import com.zalberio.dp.RenditionType;

public class RenditionInfo {

	private String renditionColumn = null;
	private RenditionType renditionType = null;

	RenditionInfo(String renditionColumn, RenditionType renditionType) {
		this.renditionColumn = renditionColumn;
		this.renditionType = renditionType;
	}

	/**
	 * @return Returns the RenditionColumn.
	 */
	public String getRenditionColumn() {
		return renditionColumn;
	}

	/**
	 * @return Returns the RenditionType.
	 */
	public RenditionType getRenditionType() {
		return renditionType;
	}
}
