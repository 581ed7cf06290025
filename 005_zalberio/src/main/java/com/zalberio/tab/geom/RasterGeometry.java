package com.zalberio.tab.geom;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A georeferenced image given as paired control points: image positions and their map positions.
 */
public class RasterGeometry
    implements TABGeometry
{

	private File m_file = null;
	private double[] m_scrPts = null;
	private double[] m_mapPts = null;
	private URL m_url = null;
	private ImageProducer m_imageProducer = null;

	/**
	 * Each point array is flat x,y; the map array is expected to hold at least as many pairs as
	 * the image array.
	 */
	public RasterGeometry(File file, double scrPts[], double mapPts[])
		throws MalformedURLException, IOException
	{
		m_file = file;
		m_scrPts = scrPts;
		m_mapPts = mapPts;
		m_url = m_file.toURI().toURL();
		// The image is loaded eagerly here; the cast fails with ClassCastException if the URL
		// content is not an ImageProducer.
		m_imageProducer = (ImageProducer) m_url.getContent();
	}

	public ImageProducer getImageProducer()
	{
		return m_imageProducer;
	}

	/**
	 * Returns the number of image/map point pairs; each point takes
	 * two values (x, y) in the arrays.
	 */
	public int getNumOfMappings()
	{
		// For example, 8 values give 4 mappings.
		return m_scrPts.length / 2;
	}

	public DoublePoint getImagePoint(int n)
	{
		// Valid n runs from 0 to getNumOfMappings()-1; anything beyond that overruns the array.
		return new DoublePoint(m_scrPts[n * 2], m_scrPts[n * 2 + 1]);
	}

	public DoublePoint getMapPoint(int n)
	{
		return new DoublePoint(m_mapPts[n * 2], m_mapPts[n * 2 + 1]);
	}

	/**
	 * Returns the styles used by this geometry.
	 * @see com.zalberio.tab.styles.Style
	 * @return always null, a raster geometry has no styles
	 */
	public Style[] getStyles()
	{
		return null;
	}

	/**
	 * Returns the type of this geometry.
	 * @see #TYPE_POINT
	 * @see #TYPE_POLYLINE
	 * @see #TYPE_POLYGON
	 * @see #TYPE_LINE
	 * @see #TYPE_ARC
	 * @see #TYPE_ELLIPSE
	 * @see #TYPE_RECTANGLE
	 * @see #TYPE_ROUNDED_RECTANGLE
	 * @see #TYPE_TEXT
	 * @see #TYPE_RASTER
	 * @return the type of this geometry
	 */
	public int getType()
	{
		return TABGeometry.TYPE_RASTER;
	}

	/**
	 * Returns the bounding rectangle of this geometry.
	 * @return always null for a raster geometry
	 */
	public DoubleRect getBounds()
	{
		return null;
	}

	/**
	 * Returns the centroid position used to place a label.
	 * @return always null for a raster geometry
	 */
	public DoublePoint getCentroid()
	{
		return null;
	}

	/**
	 * Returns the coordsys that was used when creating the geometry.
	 * @return always null for a raster geometry
	 */
	public CoordSys getCoordSys()
	{
		return null;
	}

}
