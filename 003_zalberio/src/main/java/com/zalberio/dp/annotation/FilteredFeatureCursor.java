package com.zalberio.dp.annotation;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.graphics.Rendition;

import java.util.Hashtable;

/**
 *	Class specific to AnnotationLayer that returns subsets of features
 *	based on a given criteria. This uses the feature hashtable for fast lookups
 *	of singular features and does a basic linear search for bulk
 *	requests.
 */
class FilteredFeatureCursor extends AnnotationFeatureSet {
	protected PrimaryKey[] keys = null;
	protected int columnIndex = -1;
	protected Attribute filterValue = null;
	private int keyPosition = -1;

	/** Create a cursor that obtains features via the primary key. */
	FilteredFeatureCursor(TableInfo tableInfo, Rendition defaultRendition,Hashtable features, QueryParams params, CoordSys coordSys, int[] columns, PrimaryKey[] keys) {
		super(tableInfo, defaultRendition, features, params, coordSys, columns);
		// A new array is built, so later changes to the caller's array do not alter the set of
		// keys this cursor looks up.
		this.keys = new PrimaryKey[keys.length];
		for (int i = 0; i < keys.length; i++) {
			this.keys[i] = new PrimaryKey(keys[i]);
		}
	}

	/** Create a cursor that obtains features via an attribute value. */
	FilteredFeatureCursor(TableInfo tableInfo, Rendition defaultRendition,Hashtable features, QueryParams params, CoordSys coordSys, int[] columns, Attribute filterValue, String columnName) throws Exception {
		super(tableInfo, defaultRendition, features, params, coordSys, columns);
		this.filterValue = filterValue;
		// -1 means the name is not among the query's columns. Throwing here stops a cursor from
		// being built whose getNextFeature would only ever return null.
		this.columnIndex = super.tableInfo.getColumnIndex(columnName);
		if (columnIndex == -1) {
			throw new Exception(columnName + " is not a column in query");
		}
	}

	/**
	 *	Obtain the next feature. If the cursor was created by the primary key,
	 *	the primary key is used as the search identifier. If it was created
	 *	by an attribute value, the features are scanned for that value.
	 */
	public Feature getNextFeature() throws Exception {
		// Key mode takes priority whenever keys were given. Attribute mode runs only when a column
		// was resolved. With neither, the cursor is empty.
		if (keys != null) {
			return nextByKey();
		}
		else if (columnIndex != -1) {
			return nextByAttribute();
		}
		else {
			return null;
		}
	}

	private Feature nextByKey() throws Exception {
		FeatureImpl feature = null;
		// keyPosition persists between calls, so each call resumes after the last key it returned.
		// Keys with no stored feature are skipped. Once every key has been used, the method
		// returns null.
		while (++keyPosition < keys.length) {
			super.feature = (Feature)super.features.get(keys[keyPosition]);
			if (super.feature != null) {
				feature = copyFeature();
				break;
			}
		}
		return feature;
	}

	private Feature nextByAttribute() throws Exception {
		FeatureImpl fi = null;
		if (super.features != null) {
			// The iterator is created on first use and kept, so successive calls continue one scan
			// instead of restarting it.
			if (super.iterator == null) {
				super.iterator = super.features.values().iterator();
			}
			while (super.iterator.hasNext()) {
				super.feature = (Feature)super.iterator.next();
				if (matchesAttribute(super.feature)) {
					return copyFeature();
				}
				fi = null;
			}
			return null;
		}
		return fi;
	}

	/**
	 * Builds a new FeatureImpl from super.feature, with the geometry rebuilt in this cursor's
	 * coordSys. The attribute cast requires the stored features to be FeatureImpl.
	 */
	private FeatureImpl copyFeature() throws Exception {
		FeatureImpl fi = new FeatureImpl();
		fi.setPrimaryKey(super.feature.getPrimaryKey());
			fi.setGeometry(queryGeometry(super.feature.getGeometry()));
		fi.setAttributes(queryAttributes(super.feature));
		fi.setLabelRendition(super.feature.getLabelRendition());
		fi.setRendition(super.feature.getRendition());
		return fi;
	}

	private boolean matchesKey(PrimaryKey key) {
		boolean ok = false;
		for (int i = 0; i < keys.length; i++) {
			if (key.equals(keys[i])) {
				ok = true;
				break;
			}
		}
		return ok;
	}

	private boolean matchesAttribute(Feature feature) throws Exception {
		// columnIndex is a position in the query's column list; columns translates it to the
		// feature's own attribute index.
		Attribute attribute = feature.getAttribute(super.columns[columnIndex]);
		return filterValue.equals(attribute);
	}

	/**
	 *	Rewinds the cursor to the beginning of the feature list.
	 */
	public void rewind() throws Exception {
		// Reset to -1 because nextByKey pre-increments, so the next lookup starts at index 0.
		keyPosition = -1;
		super.rewind();
	}
}
