package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;

import java.io.Serializable;

/**
 * A concrete implementation of <code>Feature</code> holding its values.
 */
public class FeatureImpl implements Feature, Serializable
{
	protected PrimaryKey m_primaryKey;
	protected Geometry m_geometry;
	protected Attribute[] m_attributes;
	protected Rendition m_rendition;
	protected Rendition m_labelRendition;
	protected MIRaster m_raster;

	/**
	 * Construct a FeatureImpl with no key, geometry, attributes, renditions or raster.
	 */
	public FeatureImpl()
	{
	}

	/**
	 * Construct a FeatureImpl with the given values; any of them may be null.
	 */
	public FeatureImpl(PrimaryKey primaryKey, Geometry geometry, Attribute[] attributes, Rendition rendition,
			Rendition labelRendition, MIRaster raster)
	{
		m_primaryKey = primaryKey;
		m_geometry = geometry;
		m_attributes = attributes;
		m_rendition = rendition;
		m_labelRendition = labelRendition;
		m_raster = raster;
	}

	/**
	 * Construct a FeatureImpl as a copy of another feature: the key, attributes, geometry and
	 * renditions are copied, the raster is shared.
	 */
	public FeatureImpl(Feature feature) throws Exception
	{
		// The key is copied only when the source has one; a null coordSys keeps the geometry's own
		// coordinate system.
		this(feature.getPrimaryKey() == null ? null : new PrimaryKey(feature.getPrimaryKey()), feature, null);
	}

	/**
	 * Construct a FeatureImpl as a copy of another feature, with the given key and its geometry
	 * expressed in coordSys (null keeps the geometry's own coordinate system).
	 */
	public FeatureImpl(PrimaryKey primaryKey, Feature feature, CoordSys coordSys) throws Exception
	{
		m_primaryKey = primaryKey;
		int count = feature.getAttributeCount();
		m_attributes = new Attribute[count];
		// A new Attribute is made for each one; null entries stay null.
		for (int i = 0; i < count; i++)
		{
			Attribute a = feature.getAttribute(i);
			m_attributes[i] = (a == null) ? null : new Attribute(a);
		}
		m_geometry = copyGeometry(feature.getGeometry(), coordSys);
		Rendition r = feature.getRendition();
		m_rendition = (r == null) ? null : r.getCopy();
		r = feature.getLabelRendition();
		m_labelRendition = (r == null) ? null : r.getCopy();
		// The raster is shared: the same object serves both features.
		m_raster = feature.getRaster();
	}

	/**
	 * Copies a geometry, transformed into coordSys when both it and coordSys have a
	 * coordinate system and they differ.
	 */
	private static Geometry copyGeometry(Geometry geometry, CoordSys coordSys) throws Exception
	{
		if (geometry == null)
		{
			return null;
		}
		// Transformed only when both systems are known and differ; a geometry without a coordinate
		// system is copied unchanged even when coordSys is given.
		boolean transform = coordSys != null && geometry.getCoordSys() != null
				&& !coordSys.equals(geometry.getCoordSys());
		if (geometry instanceof PointGeometry)
		{
			return transform ? new PointGeometryImpl((PointGeometry)geometry, coordSys)
					: new PointGeometryImpl((PointGeometry)geometry);
		}
		if (geometry instanceof VectorGeometry)
		{
			return transform ? new VectorGeometryImpl((VectorGeometry)geometry, coordSys)
					: new VectorGeometryImpl((VectorGeometry)geometry);
		}
		// Any other kind of geometry copies itself and is never transformed, whatever coordSys is.
		return geometry.getCopy();
	}

	public PrimaryKey getPrimaryKey()
	{
		return m_primaryKey;
	}

	public void setPrimaryKey(PrimaryKey primaryKey)
	{
		m_primaryKey = primaryKey;
	}

	public Geometry getGeometry()
	{
		return m_geometry;
	}

	public void setGeometry(Geometry geometry)
	{
		m_geometry = geometry;
	}

	/** @return the number of attributes; 0 when there are none */
	public int getAttributeCount()
	{
		// A null array counts as no attributes.
		return (m_attributes == null) ? 0 : m_attributes.length;
	}

	public Attribute getAttribute(int index)
	{
		// index must lie between 0 and getAttributeCount() - 1; with a null array any index throws
		// NullPointerException.
		return m_attributes[index];
	}

	/** @return the attributes (not copied) */
	public Attribute[] getAttributes()
	{
		return m_attributes;
	}

	/** Sets the attributes (not copied). */
	public void setAttributes(Attribute[] attributes)
	{
		m_attributes = attributes;
	}

	public Rendition getRendition()
	{
		return m_rendition;
	}

	public void setRendition(Rendition rendition)
	{
		m_rendition = rendition;
	}

	public Rendition getLabelRendition()
	{
		return m_labelRendition;
	}

	public void setLabelRendition(Rendition labelRendition)
	{
		m_labelRendition = labelRendition;
	}

	public MIRaster getRaster()
	{
		return m_raster;
	}

	public void setRaster(MIRaster raster)
	{
		m_raster = raster;
	}
}
