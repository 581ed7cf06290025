package com.zalberio.tab.geom;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * The type codes are part of the public contract; code value 7 is not assigned here.
 */
public interface TABGeometry
{

	/**
	 * Constant indicating an UNDEFINED TABGeometry.
	 */
	public static final int TYPE_UNDEFINED = 0;

	/**
	 * Constant indicating a POINT TABGeometry. A <code>PointGeometry</code><br>
	 * instance should be cast to type <code>PointGeometry</code>.
	 */
	public static final int TYPE_POINT = 1;

	/**
	 * Constant indicating a POLYLINE TABGeometry. A <code>PolylineGeometry</code><br>
	 * instance should be cast to <code>PolylineGeometry</code>.
	 */
	public static final int TYPE_POLYLINE = 2;

	/**
	 * Constant indicating a POLYGON TABGeometry. A <code>PolygonGeometry</code><br>
	 * instance should be cast to <code>PolygonGeometry</code>.
	 */
	public static final int TYPE_POLYGON = 3;

	/**
	 * Constant indicating a LINE TABGeometry. A <code>LineGeometry</code><br>
	 * instance should be cast to <code>LineGeometry</code>.
	 */
	public static final int TYPE_LINE = 4;

	/**
	 * Constant indicating an ARC TABGeometry. An <code>ArcGeometry</code><br>
	 * instance should be cast to <code>ArcGeometry</code>.
	 */
	public static final int TYPE_ARC = 5;

	/**
	 * Constant indicating an ELLIPSE TABGeometry. A <code>EllipseGeometry</code><br>
	 * instance should be cast to <code>EllipseGeometry</code>.
	 */
	public static final int TYPE_ELLIPSE = 6;

	/**
	 * Constant indicating an RECTANGLE TABGeometry. A <code>RectangleGeometry</code><br>
	 * instance should be cast to <code>RectangleGeometry</code>.
	 */
	public static final int TYPE_RECTANGLE = 8;

	/**
	 * Constant indicating an ROUNDED_RECTANGLE TABGeometry. A
	 * <code>RoundedRectangleGeometry</code><br>
	 * instance should be cast to <code>RoundedRectangleGeometry</code>.
	 */
	public static final int TYPE_ROUNDED_RECTANGLE = 9;

	/**
	 * Constant indicating a TEXT TABGeometry. A
	 * <code>TextGeometry</code><br>
	 * instance should be cast to <code>TextGeometry</code>.
	 */
	public static final int TYPE_TEXT = 10;

	/**
	 * Constant indicating a RASTER TABGeometry.
	 */
	public static final int TYPE_RASTER = 11;

	/**
	 * Returns the bounding rectangle
	 * of this geometry.
	 * @return the bounding rectangle as DoubleRect
	 */
	public DoubleRect getBounds();

	/**
	 * Returns the centroid position of this geometry
	 * used to place a label.
	 * @return centroid position as DoublePoint
	 */
	public DoublePoint getCentroid();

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
	 * @return the type of this geometry.
	 */
	public int getType();

	/**
	 * Returns the styles used by this geometry.
	 * @see com.zalberio.tab.styles.Style
	 * @return an array of Style used in this geometry
	 */
	public Style[] getStyles();

	/**
	 * Returns the coordsys that was used when creating the geometry
	 * or null if no coordsys was supplied.
	 * @return the coordsys or null
	 */
	public CoordSys getCoordSys();

}
