package com.zalberio.rf.grid;

import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;

/** The OGrid class provides the client interface for class Grid stored in Oracle database tables with a Spatial Data Option (SDO) schema.
  * <p>The following information is specific to class OGrid.
  * <li>Account used with class OGrid must have appropriate user or role GRANTS and QUOTAS for create and use of the tables of the SDO schema.
  * <li>Connections acquired with a JDBC driver must have the autoCommit option set false. Grid operations and transaction commitments are otherwise conflicting and error prone.
  * The connection reference parameter is passed to the create() or open() method for the grid instance and the grid instance is only coordinated with that connection.
  * <li>The suffixes _G, _T or _I are added to the base table name.
  * <li>The update operations setBytes(), setShorts() and setFloats() change table rows with appropriate locks so other operations may block.
  * <li>Base table names enclosed in double quotes keep the quotes; the suffix is placed inside them.
 */
public class OGrid implements Grid, GridRaster, Persistent
{
    /** The database connection */
	Connection	m_conn;
	
	/** True if grid exists in the database */
	boolean     m_created;
	
	/** The namespace component of the name passed in create() or open() */
	String      m_name;
	
	/** The grid component of the name */
	String      m_grid;
	
	/** The category component of the name */
	String      m_category;
	
	/** The description of the grid. */
    String      m_description;
    
    /** Optional meta data associated with the grid. */
    String      m_metaData;
	
	/** The geographic reference of the grid extent */
	DoubleRect  m_extent;
	
	/** The coordinate system of the grid extent */
	String      m_coordSys;
	
	/** The number of specified columns */
	int         m_cols;
	
	/** The number of specified rows */
	int         m_rows;
	
	/** The unit code */
	int         m_unitCode;
	
	/** The unit name */
	String      m_unitName;
	
	/** The cell type of byte, short, floatAsShort, float or unknown */
	String      m_cellType;
	
	/** The number of bytes per cell for the cellType */
	short       m_cellBytes;
    
    /** The GridColorClassification type */
    String      m_gccType;
	
	/** The minimum value for FLOATASSHORT grids */
	float        m_floatAsShortMin;
	
	/** The maximum value for FLOATASSHORT grids */
	float        m_floatAsShortMax;
	
	/** The number of columns per tile (0 if not specified on input) */
	int         m_colsPerTile;
	
	/** The number of rows per tile (0 if not specified on input) */
	int         m_rowsPerTile;
	
	/**
	  * Initialize instance variables.
	  */
    private void init()
    {
	    m_conn = null;
	    m_created = false;
	    m_name = null;
	    m_grid = null;
	    m_category = "default";
	    m_extent = new DoubleRect();
	    m_rows = 0;
	    m_cols = 0;
	    m_cellType = "unknown";
	    m_cellBytes = 0;
	    m_gccType = "text";
	    m_colsPerTile = 0;
	    m_rowsPerTile = 0;
    }
    
    /**
	  * Construct empty grid.
	  */
    public OGrid()
    {
        init();
    }
    
	/**
	  * Allocate database tables that contain Grid objects identified with names starting with the string input in the name parameter.
	  * <p>Use the create() method to create an empty grid named namespace:grid:category.
	  * <p>The table_clause string supplies Oracle specific storage parameters appended to the create table instructions as "create table xxx (...) table_clause".
	  * <p>The lob_clause string is appended after "LOB(cells) " in the tile table definition.
	  * <p>The category index field for the default system setting is "default".
	  * @param conn A JDBC Connection reference properly initialized for the database (enable autocommit false).
	  * @param name The namespace base name of the tables.
	  * @throws GridException If the table definition fails.
	  * @see #alloc(Connection conn, String name)
	  */
    public static void alloc(Connection conn, String name, String table_clause, String lob_clause) throws GridException
    {
		PreparedStatement pstmt = null;
		String createStatement = null;
		try
		{
			createStatement = new StringBuffer()
				.append("create table ")
				.append(tableName(name, 'G'))
				.append("(")
				.append("grid varchar2(64), ")
				.append("category varchar2(64), ")
				.append("description varchar2(256), ")
	            .append("metadata varchar2(2000), ")
				.append("extent mdsys.sdo_geometry, ")
				.append("coordsys varchar2(256), ")
				.append("numcols integer, ")
				.append("numrows integer, ")
				.append("celltype varchar2(16), ")
				.append("gcctype varchar2(16), ")
				.append("unitcode integer, ")
				.append("unitname varchar2(64), ")
				.append("fasmin float, ")
				.append("fasmax float, ")
				.append("colspertile integer, ")
				.append("rowspertile integer, ")
				.append("primary key(grid, category)")
				.append(") ")
                .append(table_clause)
				.toString();
			pstmt = conn.prepareStatement(createStatement);
			pstmt.execute();
			pstmt.close();
			
			createStatement = new StringBuffer()
				.append("create table ")
				.append(tableName(name, 'T'))
				.append("(")
				.append("grid varchar2(64), ")
				.append("category varchar2(64), ")
                .append("xtile integer, ")
                .append("ytile integer, ")
                .append("cells blob, ")
				.append("primary key(grid, category, xtile, ytile), ")
                .append("foreign key(grid, category) references ")
                .append(tableName(name, 'G'))
				.append("(grid, category)")
				.append(") ")
                .append(table_clause)
                .append(" ")
                .append("LOB(cells) ")
                .append(lob_clause)
				.toString();
			pstmt = conn.prepareStatement(createStatement);
			pstmt.execute();
			pstmt.close();

	        createStatement = new StringBuffer() 
	            .append("create table ")
	            .append(tableName(name, 'I'))
	            .append("(")
	            .append("grid varchar2(64), ")
	            .append("category varchar2(64), ")
	            .append("intval int, ")
	            .append("floatval float, ")
	            .append("red integer, ")
	            .append("green integer, ")
	            .append("blue integer, ")
	            .append("text varchar2(1024), ")
	            .append("num double precision, ")
	        	.append("foreign key(grid, category) references ")
	        	.append(tableName(name, 'G'))
	        	.append("(grid, category)")
	            .append(") ")
                .append(table_clause)
	            .toString();
	        pstmt = conn.prepareStatement(createStatement);
	        pstmt.execute();
	        pstmt.close();
		}
		catch (SQLException se)
		{
            // Drops whatever tables were made so a failed alloc can be retried; free() drops only
            // when the general table is empty.
            try { free(conn, name); } 
            catch (Exception e) {} // table may not exist if the alloc failed
			throw new GridException("Failed to create: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
		}
    }
	
	/**
	  * Allocate database tables with enable storage in row -- see alloc(conn, name, table_clause, lob_clause)
	  */
    public static void alloc(Connection conn, String name, String table_clause) throws GridException
    {
        alloc(conn, name, table_clause, "STORE AS (ENABLE STORAGE IN ROW)");
    }
	
	/**
	  * Allocate database tables with enable storage in row -- see alloc(conn, name, table_clause, lob_clause)
	  */
    public static void alloc(Connection conn, String name) throws GridException
    {
        alloc(conn, name, " ", "STORE AS (ENABLE STORAGE IN ROW)");
    }
	
	/** Free the database tables that contain Grid objects identified with names starting with the string input in the name parameter.
	  * <p>The tables are dropped only if no grids remain in them.
	  */
    public static void free(Connection conn, String name) throws GridException
    {
		PreparedStatement pstmt = null;
		String selectStatement = null;
        String dropStatement = null;
		Statement stmt = null;
		ResultSet rset = null;
		int remainingRowCnt = 0;
		
		selectStatement = new StringBuffer()
			.append("select count(*) from ")
			.append(tableName(name, 'G'))
			.toString();
		try
		{
			stmt = conn.createStatement();
			rset = stmt.executeQuery(selectStatement);
			rset.next();
			remainingRowCnt = rset.getInt(1);
			stmt.close();
		}
		catch (SQLException se)
		{
			throw new GridException("Failed to select: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
		}
		
		// The drop table statements are executed only if no rows remain in the general table.
		if (remainingRowCnt == 0)
		{
			try
			{
	            dropStatement = new StringBuffer()
		        .append("drop table ")
		        .append(tableName(name, 'I'))
		        .toString();
		        pstmt = conn.prepareStatement(dropStatement);
		        pstmt.execute();
		        pstmt.close();
	            
                dropStatement = new StringBuffer()
                .append("drop table ")
                .append(tableName(name, 'T'))
                .toString();
                pstmt = conn.prepareStatement(dropStatement);
                pstmt.execute();
                pstmt.close();
                
		        dropStatement = new StringBuffer()
			        .append("drop table ")
			        .append(tableName(name, 'G'))
			        .toString();
		        pstmt = conn.prepareStatement(dropStatement);
		        pstmt.execute();
		        pstmt.close();
			}
			catch (SQLException se)
			{
				throw new GridException("Failed to drop: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
			}
		}
    }
    
    /**
     * Grant permissions on the grid tables to the specified user or users list.
      * @param conn A JDBC Connection reference properly initialized for the database (enable autocommit false).
     * @param name The namespace base name of the tables.
     * @param users Comma separated list of user or role strings.
     */
    public static void grant(Connection conn, 
                             String name, 
                             String users) throws GridException
    {
        PreparedStatement pstmt = null;
        String grantStatement = null;
        try
        {
            grantStatement = new StringBuffer()
            .append("grant select, insert, update, delete on ")
            .append(tableName(name, 'G'))	// namespace general table
            .append(" to ")
            .append(users)
            .toString();
            pstmt = conn.prepareStatement(grantStatement);
            pstmt.execute();
            pstmt.close();
            
            grantStatement = new StringBuffer()
            .append("grant select, insert, update, delete on ")
            .append(tableName(name, 'T'))
            .append(" to ")
            .append(users)
            .toString();
            pstmt = conn.prepareStatement(grantStatement);
            pstmt.execute();
            pstmt.close();
            
            grantStatement = new StringBuffer()
            .append("grant select, insert, update, delete on ")
            .append(tableName(name, 'I'))
            .append(" to ")
            .append(users)
            .toString();
            pstmt = conn.prepareStatement(grantStatement);
            pstmt.execute();
            pstmt.close();
            
        }
        catch (SQLException se)
        {
            throw new GridException("Failed to grant: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
        }
    }
    
    
    /**
     * Revoke user permissions on the grid tables for the specified user or users list.
      * @param conn A JDBC Connection reference properly initialized for the database (enable autocommit false).
     * @param name The namespace base name of the tables.
     * @param users Comma separated list of user or role strings.
     */
    public static void revoke(Connection conn, 
                              String name, 
                              String users) throws GridException
    {
        PreparedStatement pstmt = null;
        String revokeStatement = null;
        try
        {
            revokeStatement = new StringBuffer()
            .append("revoke select, insert, update, delete on ")
            .append(tableName(name, 'G'))
            .append(" from ")
            .append(users)
            .toString();
            pstmt = conn.prepareStatement(revokeStatement);
            pstmt.execute();
            pstmt.close();
            
            revokeStatement = new StringBuffer()
            .append("revoke select, insert, update, delete on ")
            .append(tableName(name, 'T'))
            .append(" from ")
            .append(users)
            .toString();
            pstmt = conn.prepareStatement(revokeStatement);
            pstmt.execute();
            pstmt.close();
            
            revokeStatement = new StringBuffer()
            .append("revoke select, insert, update, delete on ")
            .append(tableName(name, 'I'))
            .append(" from ")
            .append(users)
            .toString();
            pstmt = conn.prepareStatement(revokeStatement);
            pstmt.execute();
            pstmt.close();
            
        }
        catch (SQLException se)
        {
            throw new GridException("Failed to revoke: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
        }
    }
    
    // Drop a grid in all of its categories; name is namespace:grid
    public static void dropAllCategories(Connection conn, String name) throws GridException
    {
        PreparedStatement pstmt = null;
        String deleteStatement = null;
        
        int indexColon = name.indexOf(':');
		if (indexColon == -1)
		{
		    throw new GridException("Invalid grid syntax");	
		}
	    String t_name = name.substring(0, indexColon);
	    String t_grid = name.substring(indexColon + 1);
	    indexColon = t_grid.indexOf(':');
	    if (indexColon != -1)
	    {
		    throw new GridException("Invalid grid syntax");	
	    }
	    
        try
        {
            // Deletes across every category of the grid; children go first because of the foreign
            // keys.
            deleteStatement = new StringBuffer()
                .append("delete from ")
                .append(tableName(t_name, 'I'))
                .append(" where ")
                .append("grid = ?")
                .toString();
            pstmt = conn.prepareStatement(deleteStatement);
            pstmt.setString(1, t_grid);
            pstmt.execute();
            pstmt.close();

			deleteStatement = new StringBuffer()
			    .append("delete from ")
			    .append(tableName(t_name, 'T'))
			    .append(" where ")
			    .append("grid = ?")
			    .toString();
			pstmt = conn.prepareStatement(deleteStatement);
			pstmt.setString(1, t_grid);
			pstmt.execute();
			pstmt.close();

			deleteStatement = new StringBuffer()
	            .append("delete from ")
	            .append(tableName(t_name, 'G'))
	            .append(" where ")
	            .append("grid = ?")
	            .toString();
            pstmt = conn.prepareStatement(deleteStatement);
            pstmt.setString(1, t_grid);
            pstmt.execute();
            pstmt.close();
        }
        catch (SQLException se)
        {
            throw new GridException("Failed to delete: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
        }
    }
	
	/**
	  * Return the description of the grid.
	  */
    public String getDescription()
    {
        return m_description;
    }
	
	/**
	  * Set the description of the grid.
	  */
    public void setDescription(String description)
    {
        m_description = description;
    }

	/**
	  * Return the metadata string of the grid.
	  */
    public String getMetaData()
    {
        return m_metaData;
    }
	
	/**
	  * Set the metadata string of the grid.
	  */
    public void setMetaData(String metaData)
    {
        m_metaData = metaData;
    }
	
	/** Specify framework for grid with square cells starting at the top left. 
	  * <p>This method must be called before create().
	  * @param cellSize The distance in extent units between each cell.
      * @throws GridException If the grid already exists or the framework dimensions are invalid.
	  */
	public void setFramework (DoublePoint upperLeft, 
							  double cellSize, 
							  int cols, 
							  int rows) throws GridException
	{
        if (m_created)
            throw new GridException("Grid already created");
		if (cellSize <= 0.0 || cols <= 0 || rows <= 0)
		    throw new GridException("Invalid grid framework");
		m_extent.xmin = upperLeft.x;
		// The upper left is a corner, so ymin lies rows * cellSize below it. Example: upper left
		// (0,100), cell size 10, 5 rows gives ymin 50.
		m_extent.ymin =  upperLeft.y - rows * cellSize;
		m_extent.xmax =  upperLeft.x + cols * cellSize;
		m_extent.ymax =  upperLeft.y;
		m_cols = cols;
		m_rows = rows;
	}
	
	/**
	  * Return geographic extent of the grid (pixel corners for a raster grid).
	  */
	public DoubleRect getExtent()
	{
		return m_extent;
	}
	
	/**
	  * Return the extent coordinate system, "ll-NAD83,conic,degree" for example for USA Albers or "cylindrical,meter,wgs84" for SRTM 90m DEM.
	  * @return Null string means coordinate system is undefined.
	  * @see #setCoordSys
	  */
	public String getCoordSys()
	{
		return m_coordSys;
	}
	
	/** Set the extent coordinate system for the grid.
	  * @see #getCoordSys 
	  */
	public void setCoordSys(String coordSys)
	{
		m_coordSys = coordSys;
	}
	
	/**
	  * Return the number of columns in the grid.
	  */
	public int getCols()
	{
		return m_cols;
	}
	
	/**
	  * Return the number of rows in the grid.
	  */
	public int getRows()
	{
		return m_rows;
	}
	
	/**
	  * Set the cell type to BYTE.
	  * @see #setCellTypeFloatAsShort
	  * @throws GridException If the grid already exists.
	  */
	public void setCellTypeByte() throws GridException
	{
	    if (m_created)
	        throw new GridException("Grid already created");
	    m_cellType = "byte";
	    m_cellBytes = 1;
	}
	
	/**
	  * Return true if the cell type of the grid is BYTE.
	  * @see #setCellTypeByte
	  */
	public boolean isCellTypeByte()
	{
	    return m_cellType.equals("byte");
	}
	
	/**
	  * Set the cell type to SHORT.
	  * @see #setCellTypeFloatAsShort
	  * @throws GridException If the grid already exists.
	  */
	public void setCellTypeShort() throws GridException
	{
	    if (m_created)
	        throw new GridException("Grid already created");
	    m_cellType = "short";
	    m_cellBytes = 2;
	}

	/**
	  * Return true if the cell type of the grid is SHORT.
	  * @see #setCellTypeShort
	  */
	public boolean isCellTypeShort()
	{
	    return m_cellType.equals("short");
	}
	
	/** Set the cell type to FLOATASSHORT. 
      * <p>Floating point data in the range of min to max is converted to fit into a SHORT cell. 
      * <p>setFloats() throws an exception for cell values outside of the range of min to max. 
      * @see #getFloatAsShortMax
      * @see #getFloatAsShortMin
      * @see #setCellTypeByte
      * @throws GridException If the grid already exists or the range is invalid.
	  */
	public void setCellTypeFloatAsShort(float min, float max) throws GridException
	{
	    if (m_created)
	        throw new GridException("Grid already created");
		// Values at or below -1E37 are the null marker, so min must stay above it.
		if (min >= max || min <= -1E37F)
		    throw new GridException("Invalid range");
	    m_cellType = "floatAsShort";
	    m_cellBytes = 2;
		m_floatAsShortMin = min;
		m_floatAsShortMax = max;
	}
	
	/**
	  * Return true if the cell type of the grid is FLOATASSHORT.
	  * @see #setCellTypeFloatAsShort
	  */
	public boolean isCellTypeFloatAsShort()
	{
	    return m_cellType.equals("floatAsShort");
	}
	
	/**
	  * Return the lowest value of the FLOATASSHORT range.
	  * @see #setCellTypeFloatAsShort
	  */
	public float getFloatAsShortMin()
	{
		return m_floatAsShortMin;
	}
	
	/**
	  * Return the highest value of the FLOATASSHORT range.
	  * @see #setCellTypeFloatAsShort
	  */
	public float getFloatAsShortMax()
	{
		return m_floatAsShortMax;
	}
	
	/**
	  * Set the cell type to FLOAT (IEEE floating point).
	  * @see #setCellTypeFloatAsShort
	  * @see #setCellTypeByte
      * @throws GridException If the grid already exists.
	  */
	public void setCellTypeFloat() throws GridException
	{
	    if (m_created)
	        throw new GridException("Grid already created");
	    m_cellType = "float";
	    m_cellBytes = 4;
	}

	/**
	  * Return true if the cell type of the grid is FLOAT.
	  * @see #setCellTypeFloat
	  */
	public boolean isCellTypeFloat()
	{
	    return m_cellType.equals("float");
	}
	
	/**
	  * Return the code representing the units of measure.
	  */
	public int getUnitCode()
	{
		return m_unitCode;
	}
	
	/**
	  * Set the code representing the units of measure.
	  */
	public void setUnitCode(int unitCode)
	{
		m_unitCode = unitCode;
	}
	
	/**
	  * Return the name of the units of measure string like "m" for "meter" or "F" for "US Survey Feet".
	  */
	public String getUnitName()
	{
		return m_unitName;
	}
	
	/**
	  * Set the string for the units name -- like "m" or "F" for the name of a unit code like meter or US Survey Feet.
	  */
	public void setUnitName(String unitName)
	{
		m_unitName = unitName;
	}
		
	/** Return column for the given extent location. Note that the extent must be known.
	  * @return The column containing the point.
	  * @throws GridException If the point is outside the grid.
	  */
	public int colFromPoint(DoublePoint point) throws GridException
	{
		int ret;
		if (point.x < m_extent.xmin || point.x > m_extent.xmax)
			throw new GridException("Outside grid raster");
		// The right edge would compute to m_cols, one past the last column, so it is pinned to the
		// last column.
		if (point.x == m_extent.xmax)
			ret = m_cols - 1;
		else
   			ret = (int) (((point.x - m_extent.xmin) / (m_extent.xmax - m_extent.xmin)) * m_cols);
		return ret;
	}
	
	/** Return row for the given extent location. Note that the extent must be known.
	  * @return The row containing the point.
	  * @throws GridException If the point is outside the grid.
	  */
	public int rowFromPoint(DoublePoint point) throws GridException
	{
		int ret;
		if (point.y < m_extent.ymin || point.y > m_extent.ymax)
			throw new GridException("Outside grid raster");
		// Rows count down from ymax, so the bottom edge maps to the last row rather than m_rows.
		if (point.y == m_extent.ymin)
			ret = m_rows - 1;
		else
   			ret = (int) (((m_extent.ymax - point.y) / (m_extent.ymax - m_extent.ymin)) * m_rows);
		return ret;
	}
		
	/** Return the extent location for the given column and row.
	  * @throws GridException If the grid extent or the column or row are invalid.
	  */
	public DoublePoint pointFromColRow(int col, int row) throws GridException
	{
	    DoublePoint point;
		if (col < 0 || col >= m_cols || row < 0 || row >= m_rows)
			throw new GridException("Outside grid raster");
		point = new DoublePoint();
		// Returns the cell center; the +0.5 moves from the corner to the middle of the cell.
		point.x = m_extent.xmin + (m_extent.xmax - m_extent.xmin) * ((col + 0.5) / m_cols);
		point.y = m_extent.ymax - (m_extent.ymax - m_extent.ymin) * ((row + 0.5) / m_rows);
		return point;
	}
	
	/**
	  * Get a rectangular region of cells as bytes.
	  * @throws GridException If the grid doesn't exist or parameters are invalid.
	  */
	public void getBytes(byte[] cells, 
					     int arrayCols, 
					     int startCol, 
					     int startRow, 
					     int cols, 
					     int rows) throws GridException
	{
		int icells, xtile, ytile, row, col;
		int ibuff; 	// byte index into inline buff - not the grid
		
		if (!m_created)
			throw new GridException("Grid not yet created");
	    if (arrayCols < 1 || startCol < 0 || startRow < 0 || cols < 1 || rows < 1)
		    throw new GridException("Invalid parameter");
		if (cells.length < m_cellBytes * arrayCols * rows || arrayCols < cols)
            throw new GridException("Array too small");
		
		Statement stmt = null;
		ResultSet rset = null;
		String selectStatement = null;
		BLOB blob = null;
		InputStream instream = null;
		byte[] buff = null;
				
		setupRect(startCol, startRow, cols, rows);
		
		for (xtile = m_rectStartXTile; xtile <= m_rectEndXTile; xtile++)
		{
			setupTile(xtile, m_rectStartYTile); // just to get the xtile dimensions so buff can be allocated
			buff = new byte[m_cellBytes * (m_tileEndCol - m_tileStartCol + 1)];
			for (ytile = m_rectStartYTile; ytile <= m_rectEndYTile; ytile++)
			{
				setupTile(xtile, ytile);
				
				selectStatement = new StringBuffer()
					.append("select cells from ")
					.append(tableName(m_name, 'T'))
					.append(" where ")
					.append("grid = ? and ")
					.append("category = ? and ")
					.append("xtile = ")
					.append(xtile)
					.append(" and ")
					.append("ytile = ")
					.append(ytile)
					.toString();

				try
				{
					PreparedStatement pstmt = prepareGridStatement(selectStatement);
					stmt = pstmt;
					rset = pstmt.executeQuery();
					rset.next();
					blob = ((OracleResultSet)rset).getBLOB(1);
                        
					// Fast path: one tile column, first tile row, full tile width and a caller
					// array exactly a tile wide, so the tile rows are contiguous in the BLOB and
					// can be read in one call straight into cells.
					if (m_rectStartXTile == m_rectEndXTile && ytile == m_rectStartYTile && m_tileStartCol == 0 && m_tileEndCol == m_colsPerTile - 1
						    && arrayCols == m_colsPerTile)
					{
						instream = blob.getBinaryStream();
				
						// Skip to start of read area
						skipFully(instream, m_cellBytes * (m_tileStartRow * m_colsPerTile));
						
						// Since the input data is not trimmed, make sure the cells array makes an empty grid despite the failure of inputstream.read()
						for (icells = 0; icells < m_cellBytes * cols * rows; icells++)
						    cells[icells] = 0;
						    
						// Reads cellBytes * cols * rows bytes from one tile; the single read
						// covers only rows in this tile, and the loop over ytile keeps going for
						// later tiles below.
						readFully(instream, cells, 0, m_cellBytes * cols * rows);
						instream.close();
					}
					else
					{
						instream = blob.getBinaryStream();

						// Skip to start of read area
						skipFully(instream, m_cellBytes * (m_tileStartRow * m_colsPerTile));
						
						for (row = m_tileStartRow; row <= m_tileEndRow; row++)
						{
							setupRow(row, arrayCols);
							
							// Each tile row is laid out as skip, read, skip so the stream stays
							// aligned to the next row: tileStartCol cells before, the requested
							// cells, then colsPerTile - tileEndCol - 1 cells after.
							skipFully(instream, m_cellBytes * m_tileStartCol);
							
							// Since the input data is not trimmed, make sure the buff array is empty despite the failure of inputstream.read()
							for (ibuff = 0; ibuff < buff.length; ibuff++)
							    buff[ibuff] = 0;
							    
							// A short read leaves the zeroed remainder of buff, so unwritten tile
							// cells come back as zero.
							readFully(instream, buff, 0, buff.length);
							for (col = 0; col < m_cellBytes * (m_tileEndCol - m_tileStartCol + 1); col++)
								cells[m_cellBytes * m_rowStartArray + col] = buff[col];
							skipFully(instream, m_cellBytes * (m_colsPerTile - m_tileEndCol - 1));
						} // end row
						instream.close();
						
					}
					rset.close();
					stmt.close();
				}
				catch (SQLException se)
				{
					throw new GridException("SQL failure on select: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
				}
				catch(IOException ie)
				{
					throw new GridException("IO failure on read: " + ie.getMessage(), "IOException");
				}
			} // end ytile
		} // end xtile
	}
	
	/** Set a rectangular region of cells from bytes.
      * <p>The input array is a row at a time starting at the upper left corner.
      * @see #setCellTypeByte
      * @throws GridException If the grid doesn't exist or parameters are invalid.
	  */
	public void setBytes(byte[] cells, 
					     int arrayCols, 
					     int startCol, 
					     int startRow, 
					     int cols, 
					     int rows) throws GridException
    {
		int xtile, ytile, row, col;
		if (!m_created)
			throw new GridException("Grid not yet created");
	    if (arrayCols < 1 || startCol < 0 || startRow < 0 || cols < 1 || rows < 1)
		    throw new GridException("Invalid parameter");
		if (cells.length < m_cellBytes * arrayCols * rows || arrayCols < cols)
            throw new GridException("Array too small");
			
		Statement stmt = null;
		ResultSet rset = null;
		String selectStatement = null;
		BLOB blob = null;
		OutputStream outstream = null;
		byte[] buff = null;
			
		setupRect(startCol, startRow, cols, rows);
		
		for (xtile = m_rectStartXTile; xtile <= m_rectEndXTile; xtile++)
		{
			setupTile(xtile, m_rectStartYTile); // just to get the xtile dimensions so buff can be allocated
			buff = new byte[m_cellBytes * (m_tileEndCol - m_tileStartCol + 1)];
			for (ytile = m_rectStartYTile; ytile <= m_rectEndYTile; ytile++)
			{
				setupTile(xtile, ytile);
				
				// Lock the row for the update.
				// Use of "for update" may cause some blocking on update across tiles that use this method
				selectStatement = new StringBuffer()
					.append("select cells from ")
					.append(tableName(m_name, 'T'))
					.append(" where ")
					.append("grid = ? and ")
					.append("category = ? and ")
					.append("xtile = ")
					.append(xtile)
					.append(" and ")
					.append("ytile = ")
					.append(ytile)
					.append(" for update")
					.toString();
				
				try
				{
					PreparedStatement pstmt = prepareGridStatement(selectStatement);
					stmt = pstmt;
					rset = pstmt.executeQuery();
					rset.next();
					blob = ((OracleResultSet)rset).getBLOB(1);
                    // Whole-tile write shortcut: needs one tile column, the first tile row
                    // starting at row 0, full tile width and an array exactly a tile wide, so the
                    // bytes can be streamed from the start of the BLOB.
                    if (m_rectStartXTile == m_rectEndXTile && ytile == m_rectStartYTile && m_tileStartCol == 0 && m_tileEndCol == m_colsPerTile - 1
                            && m_tileStartRow == 0 && arrayCols == m_colsPerTile)
                    {
                        outstream = blob.getBinaryOutputStream();
                        // Writing through the output stream can grow the BLOB created by
                        // empty_blob() in create(); putBytes() below writes at computed offsets
                        // instead.
                        outstream.write(cells, 0, m_cellBytes * cols * rows);
                        outstream.flush();
                        outstream.close();
                    }
                    else
                    {
						for (row = m_tileStartRow; row <= m_tileEndRow; row++)
						{
							setupRow(row, arrayCols);
							
							for (col = 0; col < m_cellBytes * (m_tileEndCol - m_tileStartCol + 1); col++)
								buff[col] = cells[m_cellBytes * m_rowStartArray + col];

							// Converts the one-based cell index to a one-based byte position: cell
							// n starts at byte cellBytes*(n-1)+1. Example: cellBytes 2, cell 206
							// gives byte 411.
							blob.putBytes(m_cellBytes * m_rowStartBlob - m_cellBytes + 1, buff);
						} // end row
                    } // else
					rset.close();
					stmt.close();
				}
				catch (SQLException se)
				{
					throw new GridException("SQL failure on select: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
				}
				catch(IOException ie)
				{
					throw new GridException("IO failure on write: " + ie.getMessage(), "IOException");
				}
			} // end ytile
		} // end xtile
	}
	
	/**
	  * Get a rectangular region of cells as shorts.
	  * @see #getFloats
	  * @throws GridException If the grid doesn't exist or parameters are invalid.
	  */
	public void getShorts(short[] cells, 
					      int arrayCols, 
					      int startCol, 
					      int startRow, 
					      int cols, 
					      int rows) throws GridException
	{
		int xtile, ytile, row, col;
		int ibuff; 	// byte index into inline buff - not the grid
		
		if (!m_created)
			throw new GridException("Grid not yet created");
	    if (arrayCols < 1 || startCol < 0 || startRow < 0 || cols < 1 || rows < 1)
		    throw new GridException("Invalid parameter");
		if (cells.length < arrayCols * rows || arrayCols < cols)
            throw new GridException("Array too small");
        
		Statement stmt = null;
		ResultSet rset = null;
		String selectStatement = null;
		BLOB blob = null;
		InputStream instream = null;
		byte[] buff = null;
		
		setupRect(startCol, startRow, cols, rows);
		
		for (xtile = m_rectStartXTile; xtile <= m_rectEndXTile; xtile++)
		{
			setupTile(xtile, m_rectStartYTile); // just to get the xtile dimensions so buff can be allocated
			buff = new byte[2 * (m_tileEndCol - m_tileStartCol + 1)];
			for (ytile = m_rectStartYTile; ytile <= m_rectEndYTile; ytile++)
			{
				setupTile(xtile, ytile);
				
				selectStatement = new StringBuffer()
					.append("select cells from ")
					.append(tableName(m_name, 'T'))
					.append(" where ")
					.append("grid = ? and ")
					.append("category = ? and ")
					.append("xtile = ")
					.append(xtile)
					.append(" and ")
					.append("ytile = ")
					.append(ytile)
					.toString();

				try
				{
					PreparedStatement pstmt = prepareGridStatement(selectStatement);
					stmt = pstmt;
					rset = pstmt.executeQuery();
					rset.next();
					blob = ((OracleResultSet)rset).getBLOB(1);

					instream = blob.getBinaryStream();
				
					skipFully(instream, 2 * (m_tileStartRow * m_colsPerTile)); // Skip to start of read area
					
					for (row = m_tileStartRow; row <= m_tileEndRow; row++)
					{
						setupRow(row, arrayCols);
						
						skipFully(instream, 2 * m_tileStartCol);
						
						// Since the input data is not trimmed, make sure the buff array is empty despite the failure of inputstream.read()
						for (ibuff = 0; ibuff < buff.length; ibuff++)
						    buff[ibuff] = 0;
						    
						readFully(instream, buff, 0, buff.length);
						for (col = 0; col < m_tileEndCol - m_tileStartCol + 1; col++)
						    cells[m_rowStartArray + col] = (short) ((((buff[2 * col] << 8) & 0xff00) | (buff[2 * col + 1] & 0xff)) - 32768);
							
						skipFully(instream, 2 * (m_colsPerTile - m_tileEndCol - 1));
					} // end row
					
					instream.close();
					rset.close();
					stmt.close();
				}
				catch (SQLException se)
				{
					throw new GridException("SQL failure on select: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
				}
				catch(IOException ie)
				{
					throw new GridException("IO failure on read: " + ie.getMessage(), "IOException");
				}
			} // end ytile
		} // end xtile
	}
	
	/** Set a rectangular region of cells from shorts.
	  * <p>The update method employed in this version locks the rows being updated.
      * @throws GridException If the grid doesn't exist or parameters are invalid.
      * @see #setFloats
	  */
	public void setShorts(short[] cells, 
						  int arrayCols, 
						  int startCol, 
						  int startRow, 
						  int cols, 
						  int rows) throws GridException
	{
		int xtile, ytile, row, col;
		if (!m_created)
			throw new GridException("Grid not yet created");
	    if (arrayCols < 1 || startCol < 0 || startRow < 0 || cols < 1 || rows < 1)
		    throw new GridException("Invalid parameter");
		if (cells.length < arrayCols * rows || arrayCols < cols)
            throw new GridException("Array too small");
			
		Statement stmt = null;
		ResultSet rset = null;
		String selectStatement = null;
		BLOB blob = null;
		int intVal = 0;
		
		setupRect(startCol, startRow, cols, rows);
		
		for (xtile = m_rectStartXTile; xtile <= m_rectEndXTile; xtile++)
		{
			setupTile(xtile, m_rectStartYTile); // just to get the xtile dimensions so buff can be allocated
			byte[] buff = new byte[2 * (m_tileEndCol - m_tileStartCol + 1)];
			for (ytile = m_rectStartYTile; ytile <= m_rectEndYTile; ytile++)
			{
				setupTile(xtile, ytile);
				
				selectStatement = new StringBuffer()
					.append("select cells from ")
					.append(tableName(m_name, 'T'))
					.append(" where ")
					.append("grid = ? and ")
					.append("category = ? and ")
					.append("xtile = ")
					.append(xtile)
					.append(" and ")
					.append("ytile = ")
					.append(ytile)
					.append(" for update")	// An exclusive row lock is held on the table cell until a commit or rollback is issued.
					.toString();

				try
				{
					PreparedStatement pstmt = prepareGridStatement(selectStatement);
					stmt = pstmt;
					rset = pstmt.executeQuery();
					rset.next();
					blob = ((OracleResultSet)rset).getBLOB(1);
					
					for (row = m_tileStartRow; row <= m_tileEndRow; row++)
					{
						setupRow(row, arrayCols);
						
						for (col = 0; col < m_tileEndCol - m_tileStartCol + 1; col++)
						{
							// Adds 32768 so the stored value is an unsigned 0..65535 in big-endian
							// order; getShorts() subtracts it back.
							intVal = cells[m_rowStartArray + col] - Short.MIN_VALUE;
							buff[2*col] = (byte) ((intVal >>> 8) & 0xff);
						    buff[2*col + 1] = (byte) (intVal & 0xff);
						}
						
						// Same cell to byte conversion as setBytes() for two-byte cells: 2*(n-1)+1
						// = 2n-1.
						blob.putBytes(2 * m_rowStartBlob - 1, buff);
					} // end row
					
					rset.close();
					stmt.close();
				}
				catch (SQLException se)
				{
					throw new GridException("SQL failure on select/write: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
				}
			} // end ytile
		} // end xtile
	}
		
	/**
	  * Get a rectangular region of cells as unsigned shorts (like normal signed shorts but the negative values are removed).
	  * @see #getShorts 
	  * @throws GridException If the grid doesn't exist or parameters are invalid.
	  */
	public void getUShorts(int[] cells, 
					       int arrayCols, 
					       int startCol, 
					       int startRow, 
					       int cols, 
					       int rows) throws GridException
	{
		int xtile, ytile, row, col;
		int ibuff; 	// byte index into inline buff - not the grid
		
		if (!m_created)
			throw new GridException("Grid not yet created");
	    if (arrayCols < 1 || startCol < 0 || startRow < 0 || cols < 1 || rows < 1)
		    throw new GridException("Invalid parameter");
		if (cells.length < arrayCols * rows || arrayCols < cols)
            throw new GridException("Array too small");
        
		Statement stmt = null;
		ResultSet rset = null;
		String selectStatement = null;
		BLOB blob = null;
		InputStream instream = null;
		byte[] buff = null;
		
		setupRect(startCol, startRow, cols, rows);
		
		for (xtile = m_rectStartXTile; xtile <= m_rectEndXTile; xtile++)
		{
			setupTile(xtile, m_rectStartYTile); // just to get the xtile dimensions so buff can be allocated
			buff = new byte[2 * (m_tileEndCol - m_tileStartCol + 1)];
			for (ytile = m_rectStartYTile; ytile <= m_rectEndYTile; ytile++)
			{
				setupTile(xtile, ytile);
				
				selectStatement = new StringBuffer()
					.append("select cells from ")
					.append(tableName(m_name, 'T'))
					.append(" where ")
					.append("grid = ? and ")
					.append("category = ? and ")
					.append("xtile = ")
					.append(xtile)
					.append(" and ")
					.append("ytile = ")
					.append(ytile)
					.toString();

				try
				{
					PreparedStatement pstmt = prepareGridStatement(selectStatement);
					stmt = pstmt;
					rset = pstmt.executeQuery();
					rset.next();
					blob = ((OracleResultSet)rset).getBLOB(1);

					instream = blob.getBinaryStream();
				
					skipFully(instream, 2 * (m_tileStartRow * m_colsPerTile)); // Skip to start of read area
					
					for (row = m_tileStartRow; row <= m_tileEndRow; row++)
					{
						setupRow(row, arrayCols);
						
						skipFully(instream, 2 * m_tileStartCol);
						
						// Since the input data is not trimmed, make sure the buff array is empty despite the failure of inputstream.read()
						for (ibuff = 0; ibuff < buff.length; ibuff++)
						    buff[ibuff] = 0;
						    
						readFully(instream, buff, 0, buff.length);
						for (col = 0; col < m_tileEndCol - m_tileStartCol + 1; col++)
						    cells[m_rowStartArray + col] = ((buff[2 * col] << 8) & 0xff00) | (buff[2 * col + 1] & 0xff);
							
						skipFully(instream, 2 * (m_colsPerTile - m_tileEndCol - 1));
					} // end row
					
					instream.close();
					rset.close();
					stmt.close();
				}
				catch (SQLException se)
				{
					throw new GridException("SQL failure on select: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
				}
				catch(IOException ie)
				{
					throw new GridException("IO failure on read: " + ie.getMessage(), "IOException");
				}
			} // end ytile
		} // end xtile
	}
	
	/** Set a rectangular region of cells from unsigned shorts (like normal signed shorts but the negative values are removed).
	  * <p>The update method employed in this version locks the rows being updated.
      * @throws GridException If the grid doesn't exist or parameters are invalid.
      * @see #setFloats
	  */
	public void setUShorts(int[] cells, 
						   int arrayCols, 
						   int startCol, 
						   int startRow, 
						   int cols, 
						   int rows) throws GridException
	{
		int xtile, ytile, row, col;
		if (!m_created)
			throw new GridException("Grid not yet created");
	    if (arrayCols < 1 || startCol < 0 || startRow < 0 || cols < 1 || rows < 1)
		    throw new GridException("Invalid parameter");
		if (cells.length < arrayCols * rows || arrayCols < cols)
            throw new GridException("Array too small");
			
		Statement stmt = null;
		ResultSet rset = null;
		String selectStatement = null;
		BLOB blob = null;
		int intVal = 0;
		
		setupRect(startCol, startRow, cols, rows);
		
		for (xtile = m_rectStartXTile; xtile <= m_rectEndXTile; xtile++)
		{
			setupTile(xtile, m_rectStartYTile); // just to get the xtile dimensions so buff can be allocated
			byte[] buff = new byte[2 * (m_tileEndCol - m_tileStartCol + 1)];
			for (ytile = m_rectStartYTile; ytile <= m_rectEndYTile; ytile++)
			{
				setupTile(xtile, ytile);
				
				selectStatement = new StringBuffer()
					.append("select cells from ")
					.append(tableName(m_name, 'T'))
					.append(" where ")
					.append("grid = ? and ")
					.append("category = ? and ")
					.append("xtile = ")
					.append(xtile)
					.append(" and ")
					.append("ytile = ")
					.append(ytile)
					.append(" for update")	// An exclusive row lock is held on the table cell until a commit or rollback is issued.
					.toString();

				try
				{
					PreparedStatement pstmt = prepareGridStatement(selectStatement);
					stmt = pstmt;
					rset = pstmt.executeQuery();
					rset.next();
					blob = ((OracleResultSet)rset).getBLOB(1);
					
					for (row = m_tileStartRow; row <= m_tileEndRow; row++)
					{
						setupRow(row, arrayCols);
						
						for (col = 0; col < m_tileEndCol - m_tileStartCol + 1; col++)
						{
							// Only the low 16 bits are stored; values outside 0..65535 wrap.
							intVal = cells[m_rowStartArray + col];
							buff[2*col] = (byte) ((intVal >>> 8) & 0xff);
						    buff[2*col + 1] = (byte) (intVal & 0xff);
						}
						
						blob.putBytes(2 * m_rowStartBlob - 1, buff);
					} // end row
					
					rset.close();
					stmt.close();
				}
				catch (SQLException se)
				{
					throw new GridException("SQL failure on select/write: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
				}
			} // end ytile
		} // end xtile
	}
	
	/** Get a rectangular region of cells as floats.  If the type is FLOAT, the bits stored are IEEE floating point.
	  * <p>Other cell types are decoded as FLOATASSHORT; a stored zero is returned as the null value -2E37.
	  * @see #getShorts
      * @throws GridException If the grid doesn't exist or parameters are invalid.
      * @see #setCellTypeFloat 
	  */
	public void getFloats(float[] cells, 
					      int arrayCols, 
					      int startCol, 
					      int startRow, 
					      int cols, 
					      int rows) throws GridException
	{
		int xtile, ytile, row, col;
		int ibuff; 	// byte index into inline buff - not the grid
		
		if (!m_created)
			throw new GridException("Grid not yet created");
	    if (arrayCols < 1 || startCol < 0 || startRow < 0 || cols < 1 || rows < 1)
		    throw new GridException("Invalid parameter");
		if (cells.length < arrayCols * rows || arrayCols < cols)
            throw new GridException("Array too small");
		
		Statement stmt = null;
		ResultSet rset = null;
		String selectStatement = null;
		BLOB blob = null;
		InputStream instream = null;
		byte[] buff = null;
		int intVal = 0;
		float tfloat = 0f;
        
        // Optimized for floatAsShort by pre-calculating the scaling increment.
        tfloat = 65534f / (m_floatAsShortMax - m_floatAsShortMin);
		
		setupRect(startCol, startRow, cols, rows);
		
		for (xtile = m_rectStartXTile; xtile <= m_rectEndXTile; xtile++)
		{
            setupTile(xtile, m_rectStartYTile); // just to get the xtile dimensions so buff can be allocated
			buff = new byte[m_cellBytes * (m_tileEndCol - m_tileStartCol + 1)];
			for (ytile = m_rectStartYTile; ytile <= m_rectEndYTile; ytile++)
			{
				setupTile(xtile, ytile);
				
				selectStatement = new StringBuffer()
					.append("select cells from ")
					.append(tableName(m_name, 'T'))
					.append(" where ")
					.append("grid = ? and ")
					.append("category = ? and ")
					.append("xtile = ")
					.append(xtile)
					.append(" and ")
					.append("ytile = ")
					.append(ytile)
					.toString();

				try
				{
					PreparedStatement pstmt = prepareGridStatement(selectStatement);
					stmt = pstmt;
					rset = pstmt.executeQuery();
					rset.next();
					blob = ((OracleResultSet)rset).getBLOB(1);

					instream = blob.getBinaryStream();
				
					skipFully(instream, m_cellBytes * (m_tileStartRow * m_colsPerTile)); // Skip to start of read area
					
					for (row = m_tileStartRow; row <= m_tileEndRow; row++)
					{
						setupRow(row, arrayCols);
						
						skipFully(instream, m_cellBytes * m_tileStartCol);
						
						// Since the input data is not trimmed, make sure the buff array is empty despite the failure of inputstream.read()
						for (ibuff = 0; ibuff < buff.length; ibuff++)
						    buff[ibuff] = 0;
						    
						readFully(instream, buff, 0, buff.length);
						
						// Any cell type other than "float" is decoded as FLOATASSHORT, including
						// byte and short grids.
						if(m_cellType.equals("float"))
						{
							for (col = 0; col < m_tileEndCol - m_tileStartCol + 1; col++)
							{
				                // FLOAT cells are four big-endian bytes holding the IEEE bit
				                // pattern.
				                intVal =  ((buff[4 * col] << 24) & 0xff000000) | 
										  ((buff[4 * col + 1] << 16) & 0xff0000) | 
										  ((buff[4 * col + 2] << 8) & 0xff00) | 
										  (buff[4 * col + 3] & 0xff);
						        cells[m_rowStartArray + col] = Float.intBitsToFloat(intVal);
							}
						}
						else // FLOATASSHORT
						{
							for (col = 0; col < m_tileEndCol - m_tileStartCol + 1; col++)
							{
					            intVal = ((buff[2 * col] << 8) & 0xff00) | (buff[2 * col + 1] & 0xff);
					            // Code 0 is the null marker and maps to the null value -2E37.
					            if (intVal == 0) 
					            	cells[m_rowStartArray + col] = -2E37F;
					            else
					            {
                                    // Inverse of setFloats(): (code - 1) / scale + min, clamped to
                                    // the declared range against rounding.
                                    cells[m_rowStartArray + col] = ((intVal - 1) / tfloat) + m_floatAsShortMin;
                                    if (cells[m_rowStartArray + col] < m_floatAsShortMin)
                                        cells[m_rowStartArray + col] = m_floatAsShortMin;
                                    else if  (cells[m_rowStartArray + col] > m_floatAsShortMax)
                                        cells[m_rowStartArray + col] = m_floatAsShortMax;
                                }
							}
						}
						skipFully(instream, m_cellBytes * (m_colsPerTile - m_tileEndCol - 1));
					} // end row
					
					instream.close();
					rset.close();
					stmt.close();
				}
				catch (SQLException se)
				{
					throw new GridException("SQL failure on select: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
				}
				catch(IOException ie)
				{
					throw new GridException("IO failure on write: " + ie.getMessage(), "IOException");
				}
			} // end ytile
		} // end xtile
	}
	
	/** Set a rectangular region of cells from floats.
	  * <p>For FLOATASSHORT grids, values at or below -1E37 are stored as null and other values outside the range cause an exception.
      * @throws GridException If the grid doesn't exist or parameters are invalid.
      * @see #getFloats
      * @see #setCellTypeFloat 
	  */
	public void setFloats(float[] cells, 
						  int arrayCols, 
						  int startCol, 
						  int startRow, 
						  int cols, 
						  int rows) throws GridException
	{
		int xtile, ytile, row, col;
		if (!m_created)
			throw new GridException("Grid not yet created");
	    if (arrayCols < 1 || startCol < 0 || startRow < 0 || cols < 1 || rows < 1)
		    throw new GridException("Invalid parameter");
		if (cells.length < arrayCols * rows || arrayCols < cols)
            throw new GridException("Array too small");
			
		Statement stmt = null;
		ResultSet rset = null;
		String selectStatement = null;
		BLOB blob = null;
		float floatVal = (float) 0;
		int intVal = 0;
		float tfloat = 0f;
		
		setupRect(startCol, startRow, cols, rows);
		
        // Optimized for floatAsShort by pre-calculating the scaling increment.
        tfloat = 65534f / (m_floatAsShortMax - m_floatAsShortMin);
		
		for (xtile = m_rectStartXTile; xtile <= m_rectEndXTile; xtile++)
		{
			setupTile(xtile, m_rectStartYTile); // just to get the xtile dimensions so buff can be allocated
			byte[] buff = new byte[m_cellBytes * (m_tileEndCol - m_tileStartCol + 1)];
			for (ytile = m_rectStartYTile; ytile <= m_rectEndYTile; ytile++)
			{
				setupTile(xtile, ytile);
				
				selectStatement = new StringBuffer()
					.append("select cells from ")
					.append(tableName(m_name, 'T'))
					.append(" where ")
					.append("grid = ? and ")
					.append("category = ? and ")
					.append("xtile = ")
					.append(xtile)
					.append(" and ")
					.append("ytile = ")
					.append(ytile)
					.append(" for update")	// An exclusive row lock is held on the table cell until a commit or rollback is issued.
					.toString();

				try
				{
					PreparedStatement pstmt = prepareGridStatement(selectStatement);
					stmt = pstmt;
					rset = pstmt.executeQuery();
					rset.next();
					blob = ((OracleResultSet)rset).getBLOB(1);
					
					for (row = m_tileStartRow; row <= m_tileEndRow; row++)
					{
						setupRow(row, arrayCols);
						
						if(m_cellType.equals("float"))
						{
							for (col = 0; col < m_tileEndCol - m_tileStartCol + 1; col++)
							{
								floatVal = cells[m_rowStartArray + col];
								intVal = Float.floatToIntBits(floatVal);
								buff[4 * col] = (byte) ((intVal >>> 24) & 0xff);
								buff[4 * col + 1] = (byte) ((intVal >>> 16) & 0xff);
								buff[4 * col + 2] = (byte) ((intVal >>> 8) & 0xff);
								buff[4 * col + 3] = (byte) (intVal & 0xff);
							}
						}
						else // FLOATASSHORT
						{
							for (col = 0; col < m_tileEndCol - m_tileStartCol + 1; col++)
							{
								floatVal = cells[m_rowStartArray + col];
								// Values at or below -1E37 count as null and store code 0,
								// matching the read side.
								if (floatVal <= -1E37F)
								    intVal = 0;
								else
								{
					                // The exception is thrown mid-write, so tiles and rows already
					                // written in this call keep their new values.
					                if (floatVal < m_floatAsShortMin || floatVal > m_floatAsShortMax)
					                    throw new GridException("Float value " + floatVal + " outside range " + m_floatAsShortMin + ", " + m_floatAsShortMax);
                                    // Truncating scale: (value - min) * 65534/(max - min) + 1
                                    // lands in 1..65535; the clamp guards float rounding at the
                                    // ends. Example: min 0, max 100, value 50 gives
                                    // (int)(327.67*100... ) i.e. 32767 + 1 = 32768.
                                    intVal = (int) ((floatVal - m_floatAsShortMin) * tfloat) + 1;
	                                if (intVal < 1)
	                                    intVal = 1;
	                                else if (intVal > 65535)
	                                    intVal = 65535;
			                    }	                                    
								buff[2*col] = (byte) ((intVal >>> 8) & 0xff);
							    buff[2*col + 1] = (byte) (intVal & 0xff);
							}
						}
						
						// Same cell to byte position conversion as setBytes().
						blob.putBytes(m_cellBytes * m_rowStartBlob - m_cellBytes + 1, buff);
					} // end row
					
					rset.close();
					stmt.close();
				}
				catch (SQLException se)
				{
					throw new GridException("SQL failure on select/write: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
				}
			} // end ytile
		} // end xtile
	}
	
	/**
	  * Return a single byte from the grid at a point.
	  * @throws GridException If the point is outside the grid or other content or read errors exist.
	  */
	public byte getByteAtPoint(DoublePoint point) throws GridException
	{
		int col = 0;
		int row = 0;
		byte[] bytes = new byte[1];
		
		if (point.x < m_extent.xmin || point.x > m_extent.xmax)
			throw new GridException("Outside grid raster");
		if (point.y < m_extent.ymin || point.y > m_extent.ymax)
			throw new GridException("Outside grid raster");
			
		if (point.x == m_extent.xmax)
			col = m_cols - 1;
		else
   			col = (int) (((point.x - m_extent.xmin) / (m_extent.xmax - m_extent.xmin)) * m_cols);
		if (point.y == m_extent.ymin)
			row = m_rows - 1;
		else
   			row = (int) (((m_extent.ymax - point.y) / (m_extent.ymax - m_extent.ymin)) * m_rows);
		
		getBytes(bytes, 1, col, row, 1, 1);
		return bytes[0];
	}
	
	/**
	  * Return a single short from the grid at a point.
	  * @throws GridException If the point is outside the grid or other content or read errors exist.
	  */
	public short getShortAtPoint(DoublePoint point) throws GridException
	{
		int col = 0;
		int row = 0;
		short[] shorts = new short[1];
		
		if (point.x < m_extent.xmin || point.x > m_extent.xmax)
			throw new GridException("Outside grid raster");
		if (point.y < m_extent.ymin || point.y > m_extent.ymax)
			throw new GridException("Outside grid raster");
			
		if (point.x == m_extent.xmax)
			col = m_cols - 1;
		else
   			col = (int) (((point.x - m_extent.xmin) / (m_extent.xmax - m_extent.xmin)) * m_cols);
		if (point.y == m_extent.ymin)
			row = m_rows - 1;
		else
   			row = (int) (((m_extent.ymax - point.y) / (m_extent.ymax - m_extent.ymin)) * m_rows);
		
		getShorts(shorts, 1, col, row, 1, 1);
		return shorts[0];
	}
	
	/**
	  * Return true if the grid contains float values (FLOATASSHORT or FLOAT cell types)
      * as opposed to the discrete values of BYTE or SHORT grids.
      * A true value indicates that getFloats() is needed to access values instead of getBytes() or getShorts()
      * @see isClassified()
      * @see setNumeric()
	  */
	public boolean isNumeric()
	{
	    return m_cellType.startsWith("float");
	}
    
    /**
	  * The numeric setting follows from the cell type; nothing is changed.
      * @see setClassified()
      * @throws GridException If the grid is a byte or short grid.
      */
    public void setNumeric() throws GridException
    {
	    if (!m_cellType.startsWith("float"))
	        throw new GridException("Invalid setting for byte or short grid");
    }
	
	/**
	  * Return true if the grid is classified, which holds for byte and short grids and never for float type grids.
	  */
	public boolean isClassified()
	{
		return !m_cellType.startsWith("float");
	}
    
    /**
	  * The classified setting follows from the cell type; nothing is changed.
      * @see setNumeric()
      * @throws GridException If the grid is a float type grid.
      */
    public void setClassified() throws GridException
    {
	    if (m_cellType.startsWith("float"))
	        throw new GridException("Invalid setting for float type grid");
    }
	
	/**
	  * Return true if the UI rendering wishes to have the text values as an option.
	  */	
	public boolean isGridColorClassificationText()
	{
	    return m_gccType.equals("text");
	}
	
	/**
	  * Flag the UI for displaying text with a histogram as opposed to a set of numeric values in a box (false).
	  * @see setGridColorClassificationNum
	  * @see isGridColorClassificationText
	  * @see isGridColorClassificationNum
	  */
	public void setGridColorClassificationText() throws GridException
	{
	    m_gccType = "text";
	}
	
	/**
	  * Return true if the UI rendering wishes to have the numeric values only in a box.
	  */	
	public boolean isGridColorClassificationNum()
	{
	    return m_gccType.equals("num");
	}
	
	/**
	  * Flag the UI for displaying numeric values only in a box as opposed to a histogram with text (true).
	  * @see setGridColorClassificationText
	  * @see isGridColorClassificationText
	  * @see isGridColorClassificationNum
	  */
	public void setGridColorClassificationNum() throws GridException
	{
	    m_gccType = "num";
	}
	
	/**
	  * Get the vector of type GridColorPoint on a float grid.
	  * @see #setGridColorPoints
      * @see #getGridColorClassifications
	  */
    public Vector getGridColorPoints() throws GridException
    {
	    if (!m_cellType.startsWith("float"))
	        throw new GridException("GridColorPoints for only float type grids");
            
		Vector gcpv = new Vector();
		Statement stmt = null;
		ResultSet rset = null;
		String selectStatement = null;
		
		selectStatement = new StringBuffer() 
			.append("select intval, floatval, red, green, blue, text, num from ")
			.append(tableName(m_name, 'I'))
			.append(" where ")
			.append("grid = ? and ")
			.append("category = ?")
			.toString();
		
		try
		{
			PreparedStatement pstmt = prepareGridStatement(selectStatement);
			stmt = pstmt;
			rset = pstmt.executeQuery();
			while(rset.next())
            {
                GridColorPoint gcp = new GridColorPoint();
                // Only floatval, red, green and blue are read back; text and num are ignored for
                // float grids.
                gcp.setValue(rset.getFloat(2)); // The intval is not used in favor of floatval
				gcp.setColor(new Color(rset.getInt(3), rset.getInt(4), rset.getInt(5)));
				gcpv.addElement(gcp);
			}
			stmt.close();
			return gcpv;
		}
		catch (SQLException se)
		{
			throw new GridException("Failed to select: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
		}
    }
    
    /** Set a vector of type GridColorPoint on a float grid, replacing the stored entries.
      * @see #getGridColorPoints
      * @see #setGridColorClassifications
     */
    public void setGridColorPoints(Vector gridColorPoints) throws GridException
    {
	    if (!m_cellType.startsWith("float"))
	        throw new GridException("GridColorPoints for only float type grids");
            
        PreparedStatement pstmt = null;
        String deleteStatement = null;
        String insertStatement = null;
        
        try
        {
            deleteStatement = new StringBuffer() 
                .append("delete from ")
                .append(tableName(m_name, 'I'))
                .append(" where ")
                .append("grid = ? and ")
                .append("category = ?")
                .toString();
            pstmt = prepareGridStatement(deleteStatement);
            pstmt.execute();
            pstmt.close();

		    for (int ix = 0; ix < gridColorPoints.size(); ix++)
		    {
			    GridColorPoint gcp = (GridColorPoint)gridColorPoints.elementAt(ix);
				int i = 0;
			    float f = gcp.getValue();

				insertStatement = new StringBuffer() 
					.append("insert into ")
			        .append(tableName(m_name, 'I'))
					.append("(")
					.append("grid, ")
					.append("category, ")
					.append("intval, ")
					.append("floatval, ")
					.append("red, ")
					.append("green, ")
					.append("blue, ")
					.append("text, ")
			        .append("num")
					.append(") values(")
					.append("?, ")
					.append("?, ")
					.append(i)
					.append(", ")
					.append(f)
					.append(", ")
					.append(gcp.getColor().getRed())
					.append(", ")
					.append(gcp.getColor().getGreen())
					.append(", ")
					.append(gcp.getColor().getBlue())
					.append(", ")
					.append("' ', ")
			        .append(0.0)
					.append(")")
		            .toString();
			    pstmt = prepareGridStatement(insertStatement);
			    pstmt.execute();
			    pstmt.close();
			}
        }
        catch (SQLException se)
        {
            throw new GridException("Failed to delete/insert: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
        }
    }
	
	/**
	  * Get the vector of type GridColorClassification on a byte/short grid.
	  * @see #setGridColorClassifications
      * @see #getGridColorPoints
	  */
    public Vector getGridColorClassifications() throws GridException
    {
	    if (m_cellType.startsWith("float"))
	        throw new GridException("GridColorClassifications for only byte and short grids");
            
		Vector gccv = new Vector();
		Statement stmt = null;
		ResultSet rset = null;
		String selectStatement = null;
		
		selectStatement = new StringBuffer() 
			.append("select intval, floatval, red, green, blue, text, num from ")
			.append(tableName(m_name, 'I'))
			.append(" where ")
			.append("grid = ? and ")
			.append("category = ?")
			.toString();
		
		try
		{
			PreparedStatement pstmt = prepareGridStatement(selectStatement);
			stmt = pstmt;
			rset = pstmt.executeQuery();
			while(rset.next())
            {
                GridColorClassification gcc = new GridColorClassification();
                // Values of other cell types leave the default value of the classification.
                if (m_cellType.equals("byte"))
                    gcc.setValue(rset.getByte(1));
                else if (m_cellType.equals("short"))
                    gcc.setValue(rset.getShort(1));
				gcc.setColor(new Color(rset.getInt(3), rset.getInt(4), rset.getInt(5)));
                gcc.setText(rset.getString(6));
                gcc.setNum(rset.getDouble(7));
				gccv.addElement(gcc);
			}
			stmt.close();
			return gccv;
		}
		catch (SQLException se)
		{
			throw new GridException("Failed to select: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
		}
    }
    
    /** Set a vector of type GridColorClassification on a byte/short grid, replacing the stored entries.
      * @see #getGridColorClassifications
      * @see #setGridColorPoints
     */
    public void setGridColorClassifications(Vector gridColorClassifications) throws GridException
    {
	    if (m_cellType.startsWith("float"))
	        throw new GridException("GridColorClassifications for only byte and short grids");
            
        PreparedStatement pstmt = null;
        String deleteStatement = null;
        String insertStatement = null;
        
        try
        {
            deleteStatement = new StringBuffer() 
                .append("delete from ")
                .append(tableName(m_name, 'I'))
                .append(" where ")
                .append("grid = ? and ")
                .append("category = ?")
                .toString();
            pstmt = prepareGridStatement(deleteStatement);
            pstmt.execute();
            pstmt.close();

		    for (int ix = 0; ix < gridColorClassifications.size(); ix++)
		    {
			    GridColorClassification gcc = (GridColorClassification)gridColorClassifications.elementAt(ix);
				int i = 0;
				float f = (float) 0;
                if (m_cellType.equals("byte"))
                    i = gcc.getValue();
                else if (m_cellType.equals("short"))
                    i = gcc.getValue();

				insertStatement = new StringBuffer() 
					.append("insert into ")
			        .append(tableName(m_name, 'I'))
					.append("(")
					.append("grid, ")
					.append("category, ")
					.append("intval, ")
					.append("floatval, ")
					.append("red, ")
					.append("green, ")
					.append("blue, ")
					.append("text, ")
			        .append("num")
					.append(") values(")
					.append("?, ")
					.append("?, ")
					.append(i)
					.append(", ")
					.append(f)
					.append(", ")
					.append(gcc.getColor().getRed())
					.append(", ")
					.append(gcc.getColor().getGreen())
					.append(", ")
					.append(gcc.getColor().getBlue())
					.append(", ")
					.append("?, ")
			        .append(gcc.getNum())
					.append(")")
		            .toString();
			    pstmt = prepareGridStatement(insertStatement);
			    // Text is the third placeholder after grid and category, so it may hold quotes
			    // safely.
			    pstmt.setString(3, gcc.getText());
			    pstmt.execute();
			    pstmt.close();
			}
        }
        catch (SQLException se)
        {
            throw new GridException("Failed to delete/insert: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
        }
    }
    
	/** 
	  * Return true if the Grid supports tiling,
	  * <p>All Oracle SDO grids are tilable.
	  * @see #setColsPerTile 
	  */
	public boolean isTilable()
	{
	    return true;
	}
	
	/** Set the number of cells width per tile allocation (see isTilable).
	  * <p>A value of zero lets create() derive the tile width from the grid dimensions.
	  * @throws GridException If called after the grid has been created or if the tile dimensions are invalid.
	  * @see #isTilable
	  */
	public void setColsPerTile(int colsPerTile) throws GridException
	{
		if (m_created)
			throw new GridException("Grid already created");
	    if (colsPerTile < 0)
		    throw new GridException("Invalid tile dimensions");
	    m_colsPerTile = colsPerTile;
	}
	
	/** Return the number of cells width per tile allocation (see isTilable)
	  * @see #isTilable
	  */
	public int getColsPerTile() throws GridException
	{
	    return m_colsPerTile;
	}
	
	/** Set the number of cells height per tile allocation (see isTilable).
	  * <p>A value of zero lets create() derive the tile height from the grid dimensions.
	  * @throws GridException If called after the grid has been created or if the tile dimensions are invalid.
	  * @see #isTilable
	  */
	public void setRowsPerTile(int rowsPerTile) throws GridException
	{
		if (m_created)
			throw new GridException("Grid already created");
	    if (rowsPerTile < 0)
		    throw new GridException("Invalid tile dimensions");
	    m_rowsPerTile = rowsPerTile;
	}
	
	/** Return the number of cells height per tile allocation (see isTilable)
	  * @see #isTilable
	  */
	public int getRowsPerTile() throws GridException
	{
	    return m_rowsPerTile;
	}

	/**
	  * Create an empty datastore grid named namespace:grid or namespace:grid:category 
	  * @throws GridException If the name, dimensions or cell type are invalid or the insert fails.
	  */
	public void create(Connection conn, String name) throws GridException
	{
		m_conn = conn;
        
        int indexColon = name.indexOf(':');
		if (indexColon == -1)
        {
		    throw new GridException("Invalid grid syntax");	
        }
	    m_name = name.substring(0, indexColon);
	    m_grid = name.substring(indexColon + 1);
	
	    m_category = "default";
	    indexColon = m_grid.indexOf(':');
	    if (indexColon != -1)
	    {
			String gridAndCategory = m_grid;
		    m_grid = gridAndCategory.substring(0, indexColon);
		    m_category = gridAndCategory.substring(indexColon + 1);
	    }
	    indexColon = m_category.indexOf(':');
	    if (indexColon != -1)
	    {
		    throw new GridException("Invalid grid syntax");	
	    }
		
        PreparedStatement pstmt = null;
    	String insertStatement = null;
    	
		if (m_cols == 0 || m_rows == 0)
			throw new GridException("Invalid grid dimensions");
		if (m_cellType.equals("unknown"))
			throw new GridException("Invalid cell type");
			
		// Derive missing tile dimensions, keeping a tile at no more than 1024 * 1024 cells
		if (m_colsPerTile == 0 || m_rowsPerTile == 0)
		{
		    if (m_colsPerTile == 0 && m_rowsPerTile == 0)
		        m_colsPerTile = m_cols;
		    if (m_colsPerTile == 0)
		    {
			    m_colsPerTile = m_cols;
			    // If both are set by the caller neither is capped.
			    if (m_colsPerTile * m_rowsPerTile > 1024 * 1024)
			        m_colsPerTile = (1024 * 1024) / m_rowsPerTile;
		    }
		    else if (m_rowsPerTile == 0)
		    {
			    m_rowsPerTile = m_rows;
			    if (m_colsPerTile * m_rowsPerTile > 1024 * 1024)
			        m_rowsPerTile = (1024 * 1024) / m_colsPerTile;
		    } 
        }
		    
		// Non FLOATASSHORT grids store zero bounds so the general table holds no stale range.
		if (!m_cellType.equals("floatAsShort"))
		{
			m_floatAsShortMin = 0f;
			m_floatAsShortMax = 0f;
		}
    		
        try
    	{
			insertStatement = new StringBuffer()
				.append("insert into ")
				.append(tableName(m_name, 'G'))
				.append("(")
				.append("grid, ")
				.append("category, ")
				.append("description, ")
	            .append("metadata, ")
                .append("extent, ")
				.append("coordsys, ")
				.append("numcols, ")
				.append("numrows, ")
				.append("celltype, ")
				.append("gcctype, ")
				.append("unitcode, ")
				.append("unitname, ")
				.append("fasmin, ")
				.append("fasmax, ")
				.append("colspertile, ")
				.append("rowspertile")
				.append(") ")
				.append("values")
				.append("(")
				.append("?, ?, ?, ?, ")
                .append("MDSYS.SDO_GEOMETRY(3, NULL, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 3, 3), MDSYS.SDO_ORDINATE_ARRAY(")
				.append(m_extent.xmin)
				.append(", ")
				.append(m_extent.ymin)
				.append(", ")
				.append(m_extent.xmax)
				.append(", ")
				.append(m_extent.ymax)
	            .append(")), ")
				.append("?, ")
				.append(m_cols)
				.append(", ")
				.append(m_rows)
				.append(", ")
				.append("?, ")
				.append("?, ")
				.append(m_unitCode)
				.append(", ")
				.append("?, ")
				.append(m_floatAsShortMin)
				.append(", ")
				.append(m_floatAsShortMax)
				.append(", ")
				.append(m_colsPerTile)
				.append(", ")
				.append(m_rowsPerTile)
				.append(")")
	            .toString();
			// Parameters 1 and 2 are grid and category; the setString calls fill the remaining
			// placeholders in column order.
			pstmt = prepareGridStatement(insertStatement);
			pstmt.setString(3, m_description);
			pstmt.setString(4, m_metaData);
			pstmt.setString(5, m_coordSys);
			pstmt.setString(6, m_cellType);
			pstmt.setString(7, m_gccType);
			pstmt.setString(8, m_unitName);
			pstmt.execute();
			pstmt.close();
			// One BLOB row per tile, rounded up: (cols-1)/colsPerTile+1, so 250 columns at 100 per
			// tile give 3 tile columns. getBytes() and the others read these rows by xtile and
			// ytile.
			for (int xtile = 0; xtile < (m_cols - 1) / m_colsPerTile + 1; xtile++)
			{
				for (int ytile = 0; ytile < (m_rows - 1) / m_rowsPerTile + 1; ytile++)
				{
					insertStatement = new StringBuffer()
							.append("insert into ")
							.append(tableName(m_name, 'T'))
							.append("(")
							.append("grid, ")
							.append("category, ")
							.append("xtile, ")
							.append("ytile, ")
			                .append("cells")
							.append(") ")
							.append("values")
							.append("(")
							.append("?, ")
							.append("?, ")
							.append(xtile)
							.append(", ")
			                .append(ytile)
							.append(", ")
			                .append("empty_blob()")
			                .append(")")
			                .toString();
					// Parameters 1 and 2 are bound to grid and category by prepareGridStatement().
					pstmt = prepareGridStatement(insertStatement);
					pstmt.execute();
					pstmt.close();
				}
			}
    	}
    	catch (SQLException se)
    	{
    		throw new GridException("Failed to insert: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
    	}
		// Set only after every insert succeeds; on failure the rows already inserted stay until
		// the caller rolls back.
		m_created = true;
    }
	
	/**
	  * Delete the grid from the parent.  A delete of a grid row requires autoCommit set false on the connection.
	  * @throws GridException If the parent or database drivers error exist.
	  */
	public void drop() throws GridException
	{
		PreparedStatement pstmt = null;
		String deleteStatement = null;
		try
		{
			// Child rows in the _I and _T tables are removed before the _G row because both
			// reference it by foreign key.
			deleteStatement = new StringBuffer()
				.append("delete from ")
				.append(tableName(m_name, 'I'))
				.append(" where ")
				.append("grid = ? and ")
				.append("category = ?")
				.toString();
			pstmt = prepareGridStatement(deleteStatement);
			pstmt.execute();
			pstmt.close();
			
			deleteStatement = new StringBuffer()
				.append("delete from ")
				.append(tableName(m_name, 'T'))
				.append(" where ")
				.append("grid = ? and ")
				.append("category = ?")
				.toString();
			pstmt = prepareGridStatement(deleteStatement);
			pstmt.execute();
			pstmt.close();
			
			deleteStatement = new StringBuffer()
				.append("delete from ")
				.append(tableName(m_name, 'G'))
				.append(" where ")
				.append("grid = ? and ")
				.append("category = ?")
				.toString();
			pstmt = prepareGridStatement(deleteStatement);
			pstmt.execute();
			pstmt.close();
		}
		catch (SQLException se)
		{
			throw new GridException("Failed to delete: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
		}
		// Resets all fields, including the connection, so the object must be created or opened
		// again before use.
		init();
	}
	
	/**
	  * Open a grid for reading and writing.  All coordination is with the specified connection.
	  * @throws GridException If the parent or database drivers error exist.
	  */
	public void open(Connection conn, String name) throws GridException
	{
		m_conn = conn;
        int indexColon = name.indexOf(':');
		if (indexColon == -1)
		{
		    throw new GridException("Invalid grid syntax");	
		}
	    m_name = name.substring(0, indexColon);
	    m_grid = name.substring(indexColon + 1);
	
	    m_category = "default";
	    indexColon = m_grid.indexOf(':');
	    if (indexColon != -1)
	    {
			String gridAndCategory = m_grid;
		    m_grid = gridAndCategory.substring(0, indexColon);
		    m_category = gridAndCategory.substring(indexColon + 1);
	    }
	    indexColon = m_category.indexOf(':');
	    if (indexColon != -1)
	    {
		    throw new GridException("Invalid grid syntax");	
	    }
        
        Statement stmt = null;
        ResultSet rset = null;
        String selectStatement = null;
        
        selectStatement = new StringBuffer()
        .append("select a.description, a.metadata, a.extent.sdo_ordinates, a.coordsys, a.numcols, a.numrows, a.celltype, a.gcctype, a.unitcode, a.unitname, a.fasmin, a.fasmax, a.colspertile, a.rowspertile ")
        .append("from ")
        .append(tableName(m_name, 'G'))
        .append(" a")
        .append(" where ")
        .append("grid = ? and ")
        .append("category = ?")
        .toString();
        
        try
        {
            PreparedStatement pstmt = prepareGridStatement(selectStatement);
            stmt = pstmt;
            rset = pstmt.executeQuery();
            if (!rset.next())
            {
                throw new GridException("No row in table for this grid and category");
            }
            m_description = rset.getString(1);
            m_metaData = rset.getString(2);
            
            // The extent ordinates are read in the order create() and save() write them: xmin,
            // ymin, xmax, ymax; column 2 of the array result set holds the value.
            ARRAY array = ((OracleResultSet)rset).getARRAY(3);
            ResultSet rectRset = array.getResultSet();
            rectRset.next();
            m_extent.xmin = rectRset.getDouble(2);
            rectRset.next();
            m_extent.ymin = rectRset.getDouble(2);
            rectRset.next();
            m_extent.xmax = rectRset.getDouble(2);
            rectRset.next();
            m_extent.ymax = rectRset.getDouble(2);
            
            m_coordSys = rset.getString(4);
            m_cols = rset.getInt(5);
            m_rows = rset.getInt(6);
            m_cellType = rset.getString(7);
            // The byte size must be rebuilt from the stored name; an unknown name leaves zero.
            if (m_cellType.equals("byte"))
                m_cellBytes = 1;
            else if (m_cellType.equals("short"))
                m_cellBytes = 2;
            else if (m_cellType.equals("floatAsShort"))
                m_cellBytes = 2;
            else if (m_cellType.equals("float"))
                m_cellBytes = 4;
            else
                m_cellBytes = 0;
            m_gccType = rset.getString(8);
            m_unitCode = rset.getInt(9);
            m_unitName = rset.getString(10);
            m_floatAsShortMin = rset.getFloat(11);
            m_floatAsShortMax = rset.getFloat(12);
            m_colsPerTile = rset.getInt(13);
            m_rowsPerTile = rset.getInt(14);
            stmt.close();
        }
        catch (SQLException se)
        {
            throw new GridException("Failed to select: " + se.getMessage() + " : " + selectStatement, se.getSQLState(), se.getErrorCode());
        }
        m_created = true;
    }
	
	/**
	  * Close the grid object, resetting its state.
	  */
	public void close() throws GridException
	{
		init();
	}
	
	/**
	  * Save the grid metadata to the general table.
	  */
	public void save() throws GridException
	{
        PreparedStatement pstmt = null;
        String updateStatement = null;
        updateStatement = new StringBuffer()
        	.append("update ")
        	.append(tableName(m_name, 'G'))
        	.append(" ")
        	.append("set ")
			.append("description = ?, ")
			.append("metadata = ?, ")
            .append("extent = ")
            .append("MDSYS.SDO_GEOMETRY(3, NULL, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 3, 3), MDSYS.SDO_ORDINATE_ARRAY(")
			.append(m_extent.xmin)
			.append(", ")
			.append(m_extent.ymin)
			.append(", ")
			.append(m_extent.xmax)
			.append(", ")
			.append(m_extent.ymax)
			.append(")), ")
        	.append("coordsys = ?, ")
        	.append("numcols = ")
        	.append(m_cols)
        	.append(", ")
			.append("numrows = ")
			.append(m_rows)
			.append(", ")
        	.append("celltype = ?, ")
        	.append("gcctype = ?, ")
			.append("unitcode = ")
			.append(m_unitCode)
			.append(", ")
            .append("unitname = ?, ")
			.append("fasmin = ")
			.append(m_floatAsShortMin)
			.append(", ")
			.append("fasmax = ")
			.append(m_floatAsShortMax)
			.append(", ")
			.append("colspertile = ")
			.append(m_colsPerTile)
			.append(", ")
			.append("rowspertile = ")
			.append(m_rowsPerTile)
			.append(" where ")
			.append("grid = ? and ")
			.append("category = ?")
        	.toString();
        try
        {
        	// Unlike most statements, grid and category are the last two parameters here, so
        	// prepareGridStatement() cannot be used.
        	pstmt = m_conn.prepareStatement(updateStatement);
        	pstmt.setString(1, m_description);
        	pstmt.setString(2, m_metaData);
        	pstmt.setString(3, m_coordSys);
        	pstmt.setString(4, m_cellType);
        	pstmt.setString(5, m_gccType);
        	pstmt.setString(6, m_unitName);
        	pstmt.setString(7, m_grid);
        	pstmt.setString(8, m_category);
       	    pstmt.execute();
       	    pstmt.close();
        }
        catch (SQLException se)
        {
        	throw new GridException("Failed to update: " + se.getMessage(), se.getSQLState(), se.getErrorCode());
        }
	}
	
	/**
	  * Return a reference to the internal connection or parent database connection instance.
	  */
	public Connection getConnection()
	{
		return m_conn;
	}
	
	/**
	  * Return the name of grid associated to the object as namespace:grid.category.
	  */
	public String getName()
	{
		// The returned form uses a dot before the category, not the colon that create() and open()
		// parse.
		return m_name + ":" + m_grid + "." + m_category;
	}
	
	/*
     * Internal grid class routines that are not part of the user interface follow.
	*/
	
	/** Various values describing the tile blocks needed for a rectangular request */
	private int m_rectStartCol;
	private int m_rectStartRow;
	private int m_rectCols;	// The number of columns in the requested rectangle
	private int m_rectRows;
	private int m_rectStartXTile; 
	private int m_rectStartXTileCol;
	private int m_rectEndXTile;
	private int m_rectEndXTileCol;
	private int m_rectStartYTile;
	private int m_rectStartYTileRow;
	private int m_rectEndYTile;
	private int m_rectEndYTileRow;
	
	/** Various values describing the current tile being accessed */
	private int m_tileXTile;
	private int m_tileYTile;
	private int m_tileStartCol;
	private int m_tileEndCol;
	private int m_tileStartRow; 
	private int m_tileEndRow;
	
	/** Various values describing the current row being accessed */
	private int m_rowStartArray; // The cell position for row data to be written to or read from the output cell array
	private long m_rowStartBlob; // The BLOB cell position for row data to be written to (one based)
	
	/** getRect routine to calculate how much and where to read.
	  * @param startCol First column of the rectangle.
	  * @param startRow First row of the rectangle.
	  * @param cols The number of cells to get in each row.
	  * @param rows Number of rows to get.
	  */
	private void setupRect(int startCol, int startRow, int cols, int rows)
	{
	    // Splits the requested rectangle into first and last tile indexes plus the column or row
	    // offset inside those tiles. Example: colsPerTile=100, startCol=250, cols=100 gives start
	    // tile 2 at column 50 and end tile 3 at column 49. Requires colsPerTile and rowsPerTile
	    // above zero, which create() and open() establish.
	    m_rectStartCol = startCol;
	    m_rectStartRow = startRow;
	    m_rectCols = cols;
	    m_rectRows = rows;
	    m_rectStartXTile = startCol / m_colsPerTile;
	    m_rectStartXTileCol = startCol % m_colsPerTile;
	    m_rectEndXTile = (startCol + cols - 1) / m_colsPerTile;
	    m_rectEndXTileCol = (startCol + cols - 1) % m_colsPerTile;
	    m_rectStartYTile = startRow / m_rowsPerTile;
	    m_rectStartYTileRow = startRow % m_rowsPerTile;
	    m_rectEndYTile = (startRow + rows - 1) / m_rowsPerTile;
	    m_rectEndYTileRow = (startRow + rows - 1) % m_rowsPerTile;
	}
	
	/**
	 * Narrows the current tile to the part covered by the rectangle: only the first and last tiles
	 * are clipped, interior tiles span their full width and height. Must follow setupRect() for
	 * the same request.
	 */
	private void setupTile(int xtile, int ytile)
	{
		m_tileXTile = xtile;
	    m_tileYTile = ytile;
	    // Both the start and the end checks can apply to one tile when the rectangle lies in a
	    // single tile.
	    m_tileStartCol = 0;
	    m_tileEndCol = m_colsPerTile - 1;
	    if (xtile == m_rectStartXTile)
	        m_tileStartCol = m_rectStartXTileCol;
	    if (xtile == m_rectEndXTile)
	        m_tileEndCol = m_rectEndXTileCol;
	    m_tileStartRow = 0;
	    m_tileEndRow =  m_rowsPerTile - 1;
	    if (ytile == m_rectStartYTile)
	        m_tileStartRow = m_rectStartYTileRow;
	    if (ytile == m_rectEndYTile)
	        m_tileEndRow = m_rectEndYTileRow;
	}
	
	private void setupRow(int row, int arrayCols)
	{
	    // Offset into the caller's array for the first cell of this tile row. Rows before it:
	    // (tiles above within the rectangle * rowsPerTile + row - first row in the first tile) *
	    // arrayCols; columns before it: tiles to the left * colsPerTile + tileStartCol - first
	    // column in the first tile. Example with colsPerTile=100, rowsPerTile=100, rectangle at
	    // col 95,row 98 and arrayCols 10: tile (1,1) row 0 gives ((1)*100+0-98)*10 + 100+0-95 =
	    // 25.
	    m_rowStartArray =	// Insertion spot
	    	((m_tileYTile - m_rectStartYTile) * m_rowsPerTile + row - m_rectStartYTileRow) * arrayCols // rows before this one in the output buffer
	        + (m_tileXTile - m_rectStartXTile) * m_colsPerTile + m_tileStartCol - m_rectStartXTileCol; // column offset within the row
	    // One-based cell index inside the tile BLOB for the first cell of this row; callers
	    // multiply by the cell byte size. Example: colsPerTile=100, row 2, tileStartCol 5 gives
	    // cell 206.
	    m_rowStartBlob =	// BLOB starting position for current read or write
	    	(m_colsPerTile * row + m_tileStartCol + 1); // +1 for one based position
	}
	
	/**
	 * Binds grid to parameter 1 and category to parameter 2, so every statement passed here must
	 * place those two placeholders first and number any further placeholders from 3.
	 */
	private PreparedStatement prepareGridStatement(String statement) throws SQLException
	{
		PreparedStatement pstmt = m_conn.prepareStatement(statement);
		pstmt.setString(1, m_grid);
		pstmt.setString(2, m_category);
		return pstmt;
	}
	
	/** Read up to len bytes into b, stopping early only at the end of the stream. */
	private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException
	{
		int n;
		while (len > 0 && (n = in.read(b, off, len)) > 0)
		{
			off += n;
			len -= n;
		}
	}
	
	/** Skip n bytes, stopping early only at the end of the stream. */
	private static void skipFully(InputStream in, long n) throws IOException
	{
		while (n > 0)
		{
			long s = in.skip(n);
			if (s <= 0)
			{
				if (in.read() < 0)
					return;
				s = 1;
			}
			n -= s;
		}
	}
	
	/**
	 * The suffix goes before a closing double quote so quoted names stay one identifier, for
	 * example "Ns" becomes "Ns_T" and Ns becomes Ns_T.
	 */
	private static String tableName(String name, char suffix)
	{
		String newName;
		// Only a trailing quote is checked; a name with a leading quote alone gets the suffix
		// appended after it.
		if (name.endsWith("\""))
		{
		    int len = name.length();
		    newName = name.substring(0, len - 1) + "_" + suffix + "\"";
		}
		else
		    newName = name + "_" + suffix;
		return newName;
	}
	
	static class Pnt3D extends DoublePoint
	{
        private OGrid owner;
		double z;
		Pnt3D(OGrid owner)
	    {
	        super();
			this.owner = owner;
	    }
	}
	
	/** Get the float value at a given coordinate */
	public float getFloatAtPoint(DoublePoint coordinate) throws GridException
	{
		Pnt3D UR = new Pnt3D(this);
		Pnt3D UL = new Pnt3D(this);
		Pnt3D BL = new Pnt3D(this);
		Pnt3D BR = new Pnt3D(this);
		Pnt3D pick = new Pnt3D(this);
		float buf[][] = new float[1][1];
        int col, row;
		
		float[] abuf = new float[1];
		// Cell size comes from the x extent only, so square cells are assumed for y.
		double cellsize = (m_extent.xmax - m_extent.xmin) / m_cols;
		double halfcell = cellsize / 2.0;
		// Extent of the cell centers
		DoubleRect extent = new DoubleRect();
		extent.xmin = m_extent.xmin + halfcell;
		extent.xmax = m_extent.xmax - halfcell;
		extent.ymin = m_extent.ymin + halfcell;
		extent.ymax = m_extent.ymax - halfcell;
		
		/* Reject points outside the grid extent */
		if ( coordinate.x < extent.xmin - halfcell || coordinate.x > extent.xmax + halfcell || coordinate.y < extent.ymin - halfcell || coordinate.y > extent.ymax + halfcell )
		{
			throw new GridException("getFloatAtPoint: point is off the grid");
		}
			
		/* If this is a floating point grid: */
		if (isNumeric())
	    {	
			/* Locate the upper left of the four cell centers surrounding the point */
			if ( coordinate.x < extent.xmin )
			{
				col = -1;
				UL.x = extent.xmin - cellsize;
			}
			else
			{
				col = (int)((coordinate.x - extent.xmin) / cellsize);
				UL.x = extent.xmin + ((double) col) * cellsize;
			}
			if ( coordinate.y < extent.ymin )
			{
				row = m_rows - 1;
				UL.y = extent.ymin - cellsize;
			}
			else
			{
				// Rows count down from the top, so the cell center row above the point is rows-2
				// minus the count from the bottom; it can be -1 near the top, which the reads
				// below replace with row 0.
				row = m_rows - 2 - (int)((coordinate.y - extent.ymin) / cellsize);
				UL.y = extent.ymax - ((double) row) * cellsize;
			}
				
			// Get the values for the four surrounding cells. Past the edges of the grid the nearest row or column values are reused.
			try
			{
				if (row < 0)
					getFloats(abuf, 1, Math.max(col, 0), 0, 1, 1);
				else
					getFloats(abuf, 1, Math.max(col, 0), row, 1, 1);
				UL.z = abuf[0];
				// Past the right cell center there is no column to the right, so the left value is
				// reused.
				if ((coordinate.x > extent.xmax) || col + 1 >= m_cols)
				{
					UR.z = UL.z;
				}
				else
				{
					if (row < 0)
						getFloats(abuf, 1, col + 1, 0, 1, 1);
					else				
						getFloats(abuf, 1, col + 1, row, 1, 1);
					UR.z = abuf[0];
				}
				if (!(coordinate.y < extent.ymin))
					row += 1;
		
				getFloats(abuf, 1, Math.max(col, 0), row, 1, 1);
				BL.z = abuf[0];
				if ((coordinate.x > extent.xmax) || col + 1 >= m_cols)
				{
					BR.z = BL.z;
				}
				else
				{
					getFloats(abuf, 1, col + 1, row, 1, 1);
					BR.z = abuf[0];
				}
			}
			catch (Exception e)
			{
				throw new GridException("getFloatAtPoint: " + e.getMessage());
			}
		
			/* Null corner values are normalized before interpolating. */
			pick = new Pnt3D(this);
			pick.x = coordinate.x;
			pick.y = coordinate.y;
			if (BR.z <= -1E37F)
				BR.z = -2E37F;
			UR.x = UL.x + cellsize;
			UR.y = UL.y;
			if (UR.z <= -1E37F)
				UR.z = -2E37F;
			BL.x = UL.x;
			BL.y = UL.y - cellsize;
			if (BL.z <= -1E37F)
				BL.z = -2E37F;
			BR.x = UL.x + cellsize;
			BR.y = UL.y - cellsize;
			if (BR.z <= -1E37F)
				BR.z = -2E37F;
		
			// Unit code 64 marks angular values that need circular interpolation
			if (getUnitCode() == 64)
			{
				getCirclePnt(pick, UL, UR, BL, BR);
			}
			else
				getPnt(pick, UL, UR, BL, BR);
		
			return (float)pick.z;
	    }
	    else
	    {
			return Float.NaN;
	    }	// end of numeric approach
	} // end of getFloatAtPoint
	
    /** Figure out the value at a given point on a circular grid by bilinearly interpolating 
      * between the four surrounding points.
      */
	double getCirclePnt(Pnt3D pick, Pnt3D TL, Pnt3D TR, Pnt3D BL, Pnt3D BR)
	{
	    double dYRatio;				/* Y between left and right edges */
	    double dXDiag;				/* X distance if on Left-Bottom to Right-Top Diagonal */
	    double dVL, dVR, dVDiag;
	
		/*
		 *	Unwrap the bottom angles across the 0/360 boundary so that vertically adjacent
		 *	nodes differ by no more than 180 degrees
		 */

	    if (TL.z - BL.z > 180.0)
			BL.z = BL.z + 360.0;
		else if (TL.z - BL.z < (-180.0)) 
			BL.z = BL.z - 360.0;
		
		if (TR.z - BR.z > 180.0)
			BR.z = BR.z + 360.0;
		else if (TR.z - BR.z < (-180.0)) 
			BR.z = BR.z - 360.0;

		if (TL.z > -1E37F && TR.z > -1E37F)
		{
			if (TL.z - TR.z > 180.0)
			{
				TR.z = TR.z + 360.0;
				BR.z = BR.z + 360.0;
			}
			else if (TL.z - TR.z < (-180.0))
			{
				TR.z = TR.z - 360.0;
				BR.z = BR.z - 360.0;
			}
		}
	
		// Deal with one, two, three or all four NULL nodes.
	    if (TL.z > -1E37F && BL.z > -1E37F && TR.z > -1E37F && BR.z > -1E37F)  // All nodes are valid
	    {
			dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
			dVL = BL.z + dYRatio * (TL.z - BL.z);
			dVR = BR.z + dYRatio * (TR.z - BR.z); 
			// Plain bilinear blend: interpolate up the left and right sides at the pick y, then
			// across at the pick x.
			pick.z = dVL + ((pick.x - BL.x) / (BR.x - BL.x)) * (dVR - dVL);	
			pick.z = fixAngle(pick.z);
			return( pick.z );
		}
					
	    else if (TL.z > -1E37F )
		{
			if (BL.z > -1E37F ) // Left and top value is there, 
			{
				dYRatio = (pick.y - BL.y) / (TL.y - BL.y); // Get the value along the X direction at the pick Y
				dVL = BL.z + dYRatio * (TL.z - BL.z); // 
				if (TR.z > -1E37F ) // Right and top value is there
				{
					dXDiag = BL.x + (dYRatio * (BR.x - BL.x)); // Get the left to bottom X value at the pick Y
					if (pick.x > dXDiag) // Point value is no good so return a NULL
					{
						pick.z = -2E37F;
						return(pick.z);
					}
					dVDiag = BL.z + (dYRatio * (TR.z - BL.z)); // Get the value along the X direction at the pick Y
					if((pick.x - dXDiag) != 0.0)
						pick.z = dVL + ((pick.x - BL.x) / (dXDiag - BL.x)) * (dVDiag - dVL);
					else
						pick.z = dVDiag;
					pick.z = fixAngle(pick.z);
					return( pick.z );
				}
				else if (BR.z > -1E37F )// Right and bottom value is there
				{
					dXDiag = BL.x + ((1.0 - dYRatio) * (BR.x - BL.x)); // Get the left to bottom X value at the pick Y
					if (pick.x > dXDiag) // Point value is no good so return a NULL
					{
						pick.z = -2E37F;
						return(pick.z);
					}
					dVDiag = BR.z + (dYRatio * (TL.z - BR.z)); // Get the value along the X direction at the pick Y
					if((pick.x - dXDiag) != 0.0)
						pick.z = dVL + ((pick.x - BL.x) / (dXDiag - BL.x)) * (dVDiag - dVL);
					else
						pick.z = dVDiag;
					pick.z = fixAngle(pick.z);
					return( pick.z );
				}					
			}														
			else if (TR.z > -1E37F )
			{
				if (BR.z > -1E37F ) // Right and top value is there
				{
					dYRatio = (pick.y - BL.y) / (TL.y - BL.y); // Get the value along the X direction at the pick Y on left
					dVR = BR.z + (dYRatio * (TR.z - BR.z)); // Get the value along the X direction at the pick Y on right
					dXDiag = BL.x + ((1.0 - dYRatio) * (BR.x - BL.x)); // Get the left to bottom X value at the pick Y
					if (pick.x < dXDiag) // Point value is no good so return a NULL
					{
						pick.z = -2E37F;
						return(pick.z);
					}
					dVDiag = BR.z + (dYRatio * (TL.z - BR.z)); // Get the value along the X direction at the pick Y
					if((pick.x - dXDiag) != 0.0)
						pick.z = dVDiag + ((pick.x - dXDiag) / (BR.x - dXDiag)) * (dVR - dVDiag);
					else
						pick.z = dVDiag;
					pick.z = fixAngle(pick.z);
					return( pick.z );
				}
			}												
		}
		else if (BL.z > -1E37F )// The bottom left value is there, 
		{
			if (TR.z > -1E37F && BR.z > -1E37F ) // The top right value is there too, so use the angles
			{
				dYRatio = (pick.y - BL.y) / (TL.y - BL.y); // Get the value along the X direction at the pick Y on left
				dVR = BR.z + (dYRatio * (TR.z - BR.z)); // Get the value along the X direction at the pick Y on right
				dXDiag = BL.x + (dYRatio * (BR.x - BL.x)); // Get the left to bottom X value at the pick Y
				if (pick.x < dXDiag) // Point value is no good so return a NULL
				{
					pick.z = -2E37F;
					return(pick.z);
				}
				dVDiag = BL.z + (dYRatio * (TR.z - BL.z)); // Get the value along the X direction at the pick Y
				if((pick.x - dXDiag) != 0.0)
					pick.z = dVDiag + ((pick.x - dXDiag) / (BR.x - dXDiag)) * (dVR - dVDiag);
				else
					pick.z = dVDiag;
				pick.z = fixAngle(pick.z);
				return( pick.z );
			}
		}
		
		pick.z = -2E37F;
		return(pick.z);
	} // end of getCirclePnt
	
	/** Wrap the angle once into the range 0 to 360.
	  */
    double fixAngle(double angle)
	{
	    // Wraps only once, so inputs outside -360..720 stay out of range.
	    if (angle > 360.0)
			angle -= 360.0;
		else if (angle < 0.0)	
			angle += 360.0;
	    return angle;
	}
	
	/** Return the value of the closest node.
	  * @param pick The picked point; its z receives the value of the nearest node.
	  */
    void findNearestNode(Pnt3D pick, Pnt3D TL, Pnt3D TR, Pnt3D BL, Pnt3D BR)
	{
	    double dDelX, dDelY, dDistTLsq, dDistTRsq, dDistMinsq, dDistBRsq, dDistBLsq;
		// Pick from the top nodes
		dDelX = pick.x - TL.x;
		dDelY = pick.y - TL.y;
		dDistTLsq = (dDelX * dDelX) + (dDelY * dDelY);
		dDelX = pick.x - TR.x;
		dDelY = pick.y - TR.y;
		dDistTRsq = (dDelX * dDelX) + (dDelY * dDelY);
		// Ties go to the later node in the order TR, then a strictly nearer bottom node.
		if (dDistTLsq < dDistTRsq)
		{	
			dDistMinsq = dDistTLsq;
			pick.z = TL.z;
		}
		else
		{
			dDistMinsq = dDistTRsq;
			pick.z = TR.z;
		}
		// Pick from the bottom nodes
		dDelX = pick.x - BL.x;
		dDelY = pick.y - BL.y;
		dDistBLsq = (dDelX * dDelX) + (dDelY * dDelY);
		if (dDistBLsq < dDistMinsq)
		{	
			dDistMinsq = dDistBLsq;
			pick.z = BL.z;
		}
		dDelX = pick.x - BR.x;
		dDelY = pick.y - BR.y;
		dDistBRsq = (dDelX * dDelX) + (dDelY * dDelY);
		if (dDistBRsq < dDistMinsq)
	    {
			pick.z = BR.z;
	    }
	} // end of findNearestNode
	
	/** Figure out the value at a given point by bilinearly interpolating between the four surrounding points.
	  * @return 0 when pick.z was set, 1 when no value could be interpolated.
	  */
    short getPnt(Pnt3D pick, Pnt3D TL, Pnt3D TR, Pnt3D BL, Pnt3D BR)
	{
	    int numofNonNull;
		double dYRatio, dXDiag, dVL, dVR, dVDiag;
		
		// This routine interpolates between four values.  If one corner's value is null, the
		// remaining three are used to interpolate within a triangle. Otherwise the value of the
		// nearest node is used.
		
		// Deal with one, two, three or all four NULL nodes.
		if ((TL.z > -1E37F) && (BL.z > -1E37F) && (TR.z > -1E37F) && (BR.z > -1E37F))
		{
			// Four valid corners
			dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
			dVL = BL.z + dYRatio * (TL.z - BL.z);
			dVR = BR.z + dYRatio * (TR.z - BR.z); 
			pick.z = dVL + ((pick.x - BL.x) / (BR.x - BL.x)) * (dVR - dVL);
	        return(0);
		}
	
		// Interpolate within a triangle only when three nodes are valid
		numofNonNull  = 0;
		if(TL.z > -1E37F)
			numofNonNull++;
		if(TR.z > -1E37F)
			numofNonNull++;
		if(BL.z > -1E37F)
			numofNonNull++;
		if(BR.z > -1E37F)
			numofNonNull++;
			
		// Only reached with exactly three valid corners; with two or fewer the nearest node wins,
		// even when that node is null.
		if(numofNonNull > 2)  // Three node value calculation
		{
			if (TL.z > -1E37F ) // Top left value is there
			{
				if (BL.z > -1E37F ) // Top and bottom left values are there
				{
					dYRatio = (pick.y - BL.y) / (TL.y - BL.y); // Get the value along the X direction at the pick Y
					dVL = BL.z + dYRatio * (TL.z - BL.z); // 
					if (TR.z > -1E37F ) // Top right value is there, use the bottom left to top right diagonal
					{
						dXDiag = BL.x + (dYRatio * (BR.x - BL.x)); // Get the left to bottom X value at the pick Y
						if (pick.x <= dXDiag) // This is the triangle to process. Between left and diag...
						{
							dVDiag = BL.z + (dYRatio * (TR.z - BL.z)); // The value along the X direction at the dXDiag at pick Y
							if((pick.x - dXDiag) != 0.0)
								pick.z = dVL + ((pick.x - BL.x) / (dXDiag - BL.x)) * (dVDiag - dVL);
							else
								pick.z = dVDiag;
							return(0);
						}
						findNearestNode(pick, TL, TR, BL, BR); // On the opposite side of the diagonal
						return(0);
					}
					if (BR.z > -1E37F ) // Bottom right value is there, use the top left to bottom right diagonal
					{
						dXDiag = BL.x + ((1.0 - dYRatio) * (BR.x - BL.x)); // Get the left to bottom X value at the pick Y
						if (pick.x <= dXDiag) // This is the triangle to process.
						{
							dVDiag = BR.z + (dYRatio * (TL.z - BR.z)); // Get the value along the X direction at the pick Y
							if((pick.x - dXDiag) != 0.0)
								pick.z = dVL + ((pick.x - BL.x) / (dXDiag - BL.x)) * (dVDiag - dVL);
							else
								pick.z = dVDiag;
							return(0);
						}
						findNearestNode(pick, TL, TR, BL, BR); // On the opposite side of the diagonal
						return(0);
					}
				}
				else if (TR.z > -1E37F && BR.z > -1E37F) // Right values are there, bottom left is not
				{
					dYRatio = (pick.y - BL.y) / (TL.y - BL.y); // Get the value along the X direction at the pick Y on left
					dVR = BR.z + (dYRatio * (TR.z - BR.z)); // Get the value along the X direction at the pick Y on right
					dXDiag = BL.x + ((1.0 - dYRatio) * (BR.x - BL.x)); // Get the left to bottom X value at the pick Y
					if (pick.x >= dXDiag) // This is the triangle to process. Between right and diag...
					{
						dVDiag = BR.z + (dYRatio * (TL.z - BR.z)); // Get the value along the X direction at the pick Y
						if((pick.x - dXDiag) != 0.0)
							pick.z = dVDiag + ((pick.x - dXDiag) / (BR.x - dXDiag)) * (dVR - dVDiag);
						else
							pick.z = dVDiag;
						return(0);
					}
					findNearestNode(pick, TL, TR, BL, BR); // On the opposite side of the diagonal
					return(0);
				}
			}
			else if (BL.z > -1E37F && TR.z > -1E37F && BR.z > -1E37F) // All but the top left value are there
			{
				dYRatio = (pick.y - BL.y) / (TL.y - BL.y); // Get the value along the X direction at the pick Y on left
				dVR = BR.z + (dYRatio * (TR.z - BR.z)); // Get the value along the X direction at the pick Y on right
				dXDiag = BL.x + (dYRatio * (BR.x - BL.x)); // Get the left to bottom X value at the pick Y
				if (pick.x >= dXDiag) // This is the triangle to process. Between right and diag...
				{
					dVDiag = BL.z + (dYRatio * (TR.z - BL.z)); // Get the value along the X direction at the pick Y
					if((pick.x - dXDiag) != 0.0)
						pick.z = dVDiag + ((pick.x - dXDiag) / (BR.x - dXDiag)) * (dVR - dVDiag);
					else
						pick.z = dVDiag;
					return(0);
				}
				findNearestNode(pick, TL, TR, BL, BR); // The routine that returns a value without interpolation
				return(0);
			}
		    // Three valid corners in a pattern not handled above return 1 with z 0.
		    pick.z = 0;
		    return(1);
		}
		findNearestNode(pick, TL, TR, BL, BR);
		return(0);
	} // end of getPnt
	
}
