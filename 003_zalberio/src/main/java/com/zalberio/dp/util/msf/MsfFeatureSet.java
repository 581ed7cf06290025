package com.zalberio.dp.util.msf;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;

import java.util.List;

/**
 * The features read from a feature stream (msf), held in memory.
 */
public class MsfFeatureSet implements FeatureSet
{
	private TableInfoImpl tableInfo;
	private final Rendition rendition;
	private final List features;
	private int next;

	/**
	 * @param tableInfo the table of the features
	 * @param rendition the default rendition of the features
	 * @param features the FeatureImpl features, in stream order
	 */
	public MsfFeatureSet(TableInfoImpl tableInfo, Rendition rendition, List features)
	{
		this.tableInfo = tableInfo;
		this.rendition = rendition;
		this.features = features;
	}

	/**
	 * Makes the given columns the primary key: the table info names them, and each feature's key
	 * is made of its attributes in them.
	 *
	 * @param keyIndexes the indexes of the key columns, or null for no key
	 */
	public void setTableInfoPrimaryKeyIndexes(int[] keyIndexes)
	{
		// The table info is rebuilt because the key indexes go to the TableInfoImpl constructor.
		// Names, types, coordinate system, raster flag and bounds carry over.
		TableInfoImpl t = tableInfo;
		String[] names = t.getColumnNames();
		int[] types = new int[names.length];
		for (int i = 0; i < names.length; i++)
		{
			types[i] = t.getColumnType(i);
		}
		tableInfo = new TableInfoImpl(t.getTableDesc(), t.getCoordSys(), names, types, names.length, keyIndexes,
				t.hasRaster(), t.getBounds());
		for (int f = 0; f < features.size(); f++)
		{
			FeatureImpl feature = (FeatureImpl)features.get(f);
			PrimaryKey key = null;
			// A null or empty array clears each feature's key rather than keeping an old one.
			if (keyIndexes != null && keyIndexes.length > 0)
			{
				Attribute[] keyAttributes = new Attribute[keyIndexes.length];
				for (int k = 0; k < keyIndexes.length; k++)
				{
					keyAttributes[k] = feature.getAttribute(keyIndexes[k]);
				}
				key = new PrimaryKey(keyAttributes);
			}
			feature.setPrimaryKey(key);
		}
	}

	public Feature getNextFeature()
	{
		// Returns null after the last feature, until rewind is called.
		return (next < features.size()) ? (Feature)features.get(next++) : null;
	}

	/** Nothing is held but the features in memory. */
	public void dispose()
	{
		// This clears the list passed to the constructor, so the caller's list is emptied as well.
		features.clear();
		next = 0;
	}

	public Rendition getRendition()
	{
		return rendition;
	}

	public TableInfo getTableInfo()
	{
		return tableInfo;
	}

	public boolean isRewindable()
	{
		return true;
	}

	public void rewind()
	{
		next = 0;
	}
}
