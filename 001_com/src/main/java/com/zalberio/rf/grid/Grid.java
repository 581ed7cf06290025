package com.zalberio.rf.grid;

import java.util.Vector;

/**
 * Renderable object interface for Grid.
 * <p>The grid object implements the GridRaster interface for reading and writing
 * data and also the Persistent interface to permit the grid to be saved to
 * a database table.
 */
public interface Grid extends GridRaster, Persistent
{
  // Constants
	public static final String CATEGORY_HILLSHADE = "hillshade";

	/**
	 * Return true if the grid data is Numeric
	 * @return true if the grid data is Numeric
	 */
    boolean isNumeric();

	/**
	 * Set the grid type to Numeric
	 */
    void setNumeric() throws GridException;

	/**
	 * Return true if the grid data is Classified
	 * @return true if the grid data is Classified
	 */
    boolean isClassified();

	/**
	 * Set the grid type to Classified
	 */
    void setClassified() throws GridException;

	/**
	 * Return true if the grid is configured for Classification with text attributes
	 * @return true if the grid is configured for Classification with text attributes
	 */
    boolean isGridColorClassificationText() throws GridException;

	/**
	 * Set the grid color type to Classification by Text
	 */
    void setGridColorClassificationText() throws GridException;

	/**
	 * Return true if the grid is configured for classification with numeric attributes
	 * @return true if the grid is configured for Classification with numeric attributes
	 */
    boolean isGridColorClassificationNum() throws GridException;

	/**
	 * Set the grid color type to Classification by Numeric
	 */
    void setGridColorClassificationNum() throws GridException;

	/**
	 * Get the grid color points
	 * @return A vector of GridColorPoint objects
	 */
    Vector getGridColorPoints() throws GridException;

	/**
	 * Set the grid color points
	 * @param gridColorPoints A vector of GridColorPoint objects
	 */
    void setGridColorPoints(Vector gridColorPoints) throws GridException;

	/**
	 * Get the grid color classes
	 * @return A vector of GridColorClassification objects
	 */
    Vector getGridColorClassifications() throws GridException;

	/**
	 * Set the grid color classes
	 * @param gridColorClassifications A vector of GridColorClassification objects
	 */
    void setGridColorClassifications(Vector gridColorClassifications) throws GridException;

}
