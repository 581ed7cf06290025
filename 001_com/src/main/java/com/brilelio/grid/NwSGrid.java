package com.brilelio.grid;

import com.zalberio.rf.grid.Grid;
import com.zalberio.rf.grid.GridException;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A class to perform operations on Northwood super files 
 */
public class NwSGrid implements Grid {
  private String m_gridFile; // the full pathname of the Grid file
  private String m_tableFile; // the full pathname of the Grid .tab file
  
  private boolean m_newGrid = true;
  private boolean m_isOpened = false;
  private boolean m_isSuperGrid = false;
  private boolean m_isInCreate = false;
  
  private String m_descr;
  private DoubleRect m_extent = new DoubleRect();
  private String m_coordSys;
  
  /**
   * -1 means not set yet, and create() rejects it.
   */
  private int m_cols = -1;
  private int m_rows = -1;
  private int m_colsPerTile = -1;
  private int m_rowsPerTile = -1;
  private int m_NTW = 1; // Number of Tiles in Width
  private int m_NTL = 1; // Number of Tiles in Length
  private int m_NL = 1; // Number of Layers
  /**
   * Length of the extra bytes in each layer block of a .grs.
   */
  private int m_AFL = 0; // Additional File Length
  
  private byte m_valueType;
  
  private float m_version;
    
  private double  m_cellSize,  
    m_halfCell;

  /**
   * Sized from m_NL = 1 above, since field initializers run in textual order. setLayers and open()
   * reallocate them.
   */
  private int[] layerTypes = new int[m_NL];
  private int[] layerUnitCodes = new int[m_NL];
  private String[] layerUnitNames = new String[m_NL];
  private float[] layerFloatMin = new float[m_NL];
  private float[] layerFloatMax = new float[m_NL];

  private BufferedInputStream bfin;
  
	/**
	 * The current version of grid files handled. <BR>
	 */
	private static final float SUPERGRID_VERSION = 3.0f;
	
	/**
	 * The maximum number of cells allowed in a tile
	 */
	private static final int MAXCELLS = 1000000000;

	/**
	 * Tiles of all layers share one array at index layer * m_NTW * m_NTL + row * m_NTW + col. With
	 * 2 tiles across and 3 down, layer 1, row 2, col 1 is 6 + 4 + 1 = 11. open(), create(),
	 * SaveGRS and every accessor use this layout.
	 */
	private BufferedNwGrid []grids;
	private String []gridNames;
	
	private boolean readOnly = true;
	/**
	 * Runs parallel to grids. An entry is true once that tile has been opened or created; tiles
	 * are opened only when first needed, with write access when readOnly is false.
	 */
	private boolean []gridsOpened = null;
	
  
  
  /**
   * Creates a new NwSGrid
   */
  public NwSGrid() {
  }

  /**
   * Set the number of layers in this grid
   * 
   * @param numberOfLayers
   * @throws GridException
   */
  public void setLayers(int numberOfLayers) throws GridException
  {
  	// Layers can be changed only before open or create.
  	if( !m_newGrid || m_isOpened ){
  		throw new GridException("setLayers: can not change layer setting of existing grid");
		}else{
			// Reallocating drops every per-layer setting made so far. Call this before setting
			// layer types, units or float ranges.
			m_NL = numberOfLayers;
			layerTypes = new int[m_NL];
			layerUnitCodes = new int[m_NL];
			layerUnitNames = new String[m_NL];
			layerFloatMin = new float[m_NL];
			layerFloatMax = new float[m_NL];			
		}
  }
  
  /**
   * Gets number of layers of a open grid
   * @throws GridException
   */
  public int getLayers() throws GridException
  {
  	if (!m_isOpened) {
      throw new GridException("getLayers: grid not open.");
    }
  	
  	return m_NL;
  }
  
	/**
	 * Opens a grid file using the specified table file.
	 *
	 * @param conn The database Connection.
   *
	 * @param name The full pathname of the Northwood Grid table/file.
   *
	 * @exception GridException
	 */
  public void open(Connection conn, String name)
    throws GridException{

    open(conn, name, false);
  }
  
	/**
	 * Opens a grid file using the specified table file.
	 *
	 * @param conn The database Connection.
   *
	 * @param name The full pathname of the Northwood Grid table/file.
	 *
	 * @param writable if true, writing to the grid is allowed
   *
	 * @exception GridException
	 */
  public void open(Connection conn, String name, boolean writable)
    throws GridException{
    // The Connection is not used. A URL such as a file: URL is turned into a canonical path; any
    // other string throws MalformedURLException and is used as given.
    try {
		  try {
				URL url = new URL(name);
				File file = new File(url.getFile());
				name = file.getCanonicalPath();
			} catch (MalformedURLException ex) {
			}   	
    	open(name, writable);
    }
    catch( IOException e ){
      System.err.println("Grid open error: "+e.getMessage());
      throw new GridException(e.getMessage());
    }
  }

	/**
	 * Opens a grid file using the specified full path name.
	 *
	 * @param name The full pathname of the Northwood Grid .tab file.
	 *
	 * @exception GridException
	 * @exception IOException
	 */
  public void open(String name)
    throws GridException, IOException {
    	open(name, false);
  }

	/**
	 * Opens a grid file using the specified full path name.
	 *
	 * @param name The full pathname of the Northwood Grid .tab file.
	 *
	 * @param writable if true, writing to the grid is allowed
	 *
	 * @exception GridException
	 * @exception IOException
	 */  
  public void open(String name, boolean writable)
    throws GridException, IOException {
    
    try {
    	// Calling open on an object that is already open does nothing.
    	if (!m_isOpened){
				if (!name.toLowerCase().endsWith(".tab")) {
					throw new GridException("open: Wrong Northwood Grid Extension!");
				}
				// The read-only flag also decides the mode in which tiles are opened later.
				this.readOnly = !writable;
				this.m_tableFile = name;
	  		File tempFile = new File(m_tableFile);
	  		if(!tempFile.exists()){
	    		System.out.println("Grid Tab File Doesn't Exist: " + m_tableFile);
	    		throw new GridException("open: Grid Tab File Doesn't Exist: " + m_tableFile);	
	  		}
	  		// Cleared before parsing, so the setters that need a new grid refuse even after a
	  		// failed open.
	  		m_newGrid = false;
				
				//First Get the Grid Name from the Tab File
				m_gridFile = GetGridNameFromTab(name);
				if(m_gridFile.toLowerCase().endsWith(".grs")){
					m_isSuperGrid = true;
					//Get Super Grid Properties from the .grs File
					bfin=new BufferedInputStream( new FileInputStream(m_gridFile));
					byte[] tempArray = new byte[5];
					bfin.read(tempArray);
					String ID = new String(tempArray);
					if(ID.compareTo("HGPCS") != 0)
						throw new GridException("open: Invalid Grid File Format!");
					// The version is stored as the raw bits of a little-endian float and must
					// equal SUPERGRID_VERSION exactly.
					int tempInt = ReadLittleEndianInt();
					m_version = Float.intBitsToFloat(tempInt);
					if(m_version != SUPERGRID_VERSION)
						throw new GridException("open: Invalid Grid Version!");
					
					// These are 16-bit counts, 0 to 65535. A column count of 0 means the 32-bit
					// counts at offset 128 hold the size.
					m_cols = ReadLittleEndianUShort();
					m_rows = ReadLittleEndianUShort();
					long tempLong = ReadLittleEndianLong();
					m_extent.xmin = Double.longBitsToDouble(tempLong);
					tempLong = ReadLittleEndianLong();
					m_extent.xmax = Double.longBitsToDouble(tempLong);
					tempLong = ReadLittleEndianLong();
					m_extent.ymin = Double.longBitsToDouble(tempLong);
					tempLong = ReadLittleEndianLong();
					m_extent.ymax = Double.longBitsToDouble(tempLong);
					// 45 + 16 = 61, the start of the description.
					bfin.skip(16);
					tempArray = new byte[32];
					bfin.read(tempArray);
					m_descr = "";
					// The description is at most 32 bytes and ends at the first zero byte.
					for(int k = 0; k < 32; k++)
					{
						if(tempArray[k] == 0)
 							k = 32;
 						else
 							m_descr += (char) tempArray[k];
					}
					// 93 + 35 = 128, where the 32-bit counts are stored.
					bfin.skip(35);
					if(m_cols == 0)
					{
						m_cols = ReadLittleEndianInt();
						m_rows = ReadLittleEndianInt();
					}
					else{
						bfin.skip(8);
					}
					// 136 + 10 = 146, the five tiling ints: layers, cols and rows per tile, tiles
					// across, tiles down.
					bfin.skip(10);
					m_NL = ReadLittleEndianInt();
					m_colsPerTile = ReadLittleEndianInt();
					m_rowsPerTile = ReadLittleEndianInt();
					m_NTW = ReadLittleEndianInt();
					m_NTL = ReadLittleEndianInt();
					if(m_NL < 1)
						throw new GridException("open: Grid must contain at least one plane.");
					// Tile counts must equal the grid size over the tile size, rounded up. For
					// example 2500 cols at 1000 per tile need exactly 3 tiles across.
					if((m_NTW != Math.ceil((double) m_cols / m_colsPerTile)) || (m_NTL != Math.ceil((double) m_rows / m_rowsPerTile)))
						throw new GridException("open: Invalid Tiling Configuration.");
					// One slot per tile per layer. The tile objects are made below but stay
					// unopened until an accessor needs them.
					grids = new BufferedNwGrid[m_NL * m_NTW * m_NTL];
					gridsOpened = new boolean[m_NL * m_NTW * m_NTL];
					for (int i=0; i<gridsOpened.length; i++)
						gridsOpened[i] = false;
					
					// 166 + 90 = 256, the start of the coordinate system.
					bfin.skip(90);  // skip the unused bytes
					tempArray = new byte[256];
					bfin.read(tempArray);
					m_coordSys = "";
					for(int k = 0; k < 256; k++)
					{
						if(tempArray[k] == 0)
 							k = 256;
 						else
 							m_coordSys += (char) tempArray[k];
					}
					bfin.skip(511); // skip the unused bytes, continue from offset 1023
					m_valueType = (byte) bfin.read();
					// 3 is the only value type accepted, and the only one SaveGRS writes.
					if(m_valueType != 3)
						throw new GridException("open: Invalid Grid Value Type");
			  	// The extent holds the first and last cell positions, so the spacing divides by
			  	// cols - 1. For example xmin 0, xmax 40 and 5 cols give a cell size of 10.
			  	m_cellSize = (m_extent.xmax - m_extent.xmin) / (m_cols-1);
			  	m_halfCell = m_cellSize / 2;
	  			
					gridNames = new String[m_NL * m_NTW * m_NTL];
					long[] offsets = new long[m_NL];
					layerTypes = new int[m_NL];
					for(int i = 0; i < m_NL; i++)
						offsets[i] = ReadLittleEndianLong();
					
					// Each layer block holds, in order: the block length, the layer type code, a
					// reserved int, the extra length, the extra bytes, and then a 16-bit name
					// length and name for each tile. Tiles run row by row from the top, left to
					// right in each row. This is the layout SaveGRS writes.
					for(int i = 0; i < m_NL; i++)
					{
						// The block length is not needed because the blocks are read in order, one
						// after another.
						skipBytes(4);
						layerTypes[i] = ReadLittleEndianInt();
						skipBytes(4);
						// Only the last layer's value stays in m_AFL, and SaveGRS writes that one
						// value for every layer.
						m_AFL = ReadLittleEndianInt();
						skipBytes(m_AFL);
						for(int l = 0; l < m_NTL; l++)
							for(int w = 0; w < m_NTW; w++)
							{
								int fileLength = ReadLittleEndianUShort();
								tempArray = new byte[fileLength];
								bfin.read(tempArray);
								gridNames[i * m_NTW * m_NTL + l * m_NTW + w] = new String(tempArray);
								// trim removes leading and trailing spaces and control characters,
								// including zero bytes.
								gridNames[i * m_NTW * m_NTL + l * m_NTW + w] = gridNames[i * m_NTW * m_NTL + l * m_NTW + w].trim();
								//look for relative path and append to super grid path
								File file = new File(gridNames[i * m_NTW * m_NTL + l * m_NTW + w]);
								// Relative tile names are resolved against the .tab file's
								// directory, which is where create() puts the .grs and the tiles.
								if (!file.isAbsolute()) {
									gridNames[i * m_NTW * m_NTL + l * m_NTW + w] = tempFile.getParent() + File.separator + gridNames[i * m_NTW * m_NTL + l * m_NTW + w];
								}
							}
					}
					
					for (int i=0; i<grids.length; i++){
						   grids[i] = new BufferedNwGrid();
					 }
					bfin.close();
				}else{
					//Set up the BufferedNwGrid Object
					m_isSuperGrid = false;
					grids = new BufferedNwGrid[1];
					grids[0] = new BufferedNwGrid();
					gridsOpened = new boolean[1];
					// The single grid is opened at once and recorded as opened; it is its own only
					// tile.
					grids[0].open(null, m_tableFile, writable);
					gridsOpened[0] = true;
					m_NL = 1;
					m_NTW = 1;
					m_NTL = 1;
					//Get Properties from this Sub Grid
					this.m_cols = grids[0].getCols();
					this.m_rows = grids[0].getRows();
					this.m_colsPerTile = m_cols;
					this.m_rowsPerTile = m_rows;
					this.m_descr = grids[0].getDescription();
					this.m_extent = grids[0].getExtent();
					// The single grid's extent is divided by cols, not cols - 1 as for a .grs. The
					// expand with -cellSize here is matched by the expand with +cellSize in
					// getExtent.
					this.m_cellSize = (m_extent.xmax - m_extent.xmin)/m_cols;
					this.m_halfCell = this.m_cellSize/2;
					this.m_extent.expand(-this.m_cellSize, -this.m_cellSize);
					this.m_coordSys = grids[0].getCoordSys();
					// Maps the single grid's cell type back to the codes create() uses: float 32,
					// float-as-short 16, byte 18 or 34, short 17 or 33, depending on numeric or
					// text classification.
					if(this.grids[0].isCellTypeFloat())
						this.layerTypes[0] =  32;
					else if(this.grids[0].isCellTypeFloatAsShort())
						this.layerTypes[0] =  16;
					else if(this.grids[0].isCellTypeByte()){
						if(this.grids[0].isGridColorClassificationNum())
							this.layerTypes[0] =  18;
						else
							this.layerTypes[0] =  34;
					}
					else if(this.grids[0].isCellTypeShort()){
						if(this.grids[0].isGridColorClassificationNum())
							this.layerTypes[0] =  17;
						else
							this.layerTypes[0] =  33;
					}
					else
						throw new GridException("open: unable to recognize grid cell type.");																				
				}
				// Set only after every check has passed, so any failure above leaves the grid
				// closed.
				m_isOpened = true;			
    	}
    } catch (FileNotFoundException fnf){
    	throw new GridException(fnf.getMessage());
    }   
  }

  /**
   * Drops (deletes) the Grid's files and releases any other resources.
   *
   * @exception SQLException
   */
  public void drop()
    throws SQLException {
  	// Only an existing grid, opened or just created, can be dropped.
  	if ( m_newGrid) {
      throw new SQLException("drop: grid doesn't exists.");
    }
    
    if ( !(m_isOpened || m_isInCreate) ) {
      throw new SQLException("drop: grid file is not open or in create.");
    }
    
    File temp=null;
    
    // For a super grid the .grs and .tab go first. While in create, tile files are deleted
    // directly and grids is cleared, so the loop below is skipped.
    if(m_isSuperGrid)
    {
    	try{
    		//delete super grid .grs file
	    	temp = new File(m_gridFile);
	      if(temp.exists())
	        	temp.delete();

	    	//delete super grid .tab file
	    	temp = new File(m_tableFile);
	      if(temp.exists())
	        	temp.delete();
	      //if it is in create, 
	      if(m_isInCreate)
	      {
	      	//delete the sub grid files
	        if(gridNames != null)
	        {
	        	if(gridNames.length > 0)
	        	{
	        		for(int i = 0; i < gridNames.length; i++)
	        		{
	        				temp = new File(gridNames[i]);
	        				if(temp.exists())
	        					temp.delete();
	        			}
	        		}
	        	}
	        	//release the sub grid objects
	        	grids = null;
	      	}	
      }catch (Exception e){
      	throw new SQLException("drop: " + e.getMessage());
      } 
    }
    try{
    	if(grids != null){
    		for(int i = 0; i < grids.length; i++){
    			// Other tiles are opened first if needed, so that each tile's own drop can remove
    			// its files.
    			if(!gridsOpened[i]){
    				grids[i].open(null, gridNames[i]);
    			}
    			grids[i].drop();
    		}
    	}
    } catch (Exception e){
    	throw new SQLException("drop: " + e.getMessage());
    }
    // Afterwards the object counts as new again.
    this.m_isOpened = false;
    this.m_newGrid = true;
    if(m_isInCreate)
    	m_isInCreate = false;
  }

  /**
   * Closes the Grid if open.
   */
  public void close(){
    // Only opened tiles are closed; unopened tiles hold nothing to release.
    if ( m_isOpened ) {
    	
      if(grids != null)
        for(int i=0;i<grids.length;i++){
          if( grids[i]!=null && gridsOpened[i]){
          	grids[i].close();
          	gridsOpened[i] = false;
          }
        }

      m_isOpened = false;
      // A closed grid is not new, so the framework and type setters still refuse.
      m_newGrid = false;
      System.gc();
    }
  }

  /** 
   * Creates a Grid file with the given name.
   * @param conn the Connection to a database.
   * @param name the full pathname of the grid file. 
   * @exception GridException if grid has already been opened or creased, 
   * or metadata doesn't contain required information, 
   * or an exception occurred.
   */
  public void create(Connection conn,String name)
    throws GridException {
  	if( m_isOpened ) {    
      throw new GridException("create: grid already opened.");
    }
  	
		// Same name handling as open: URLs become canonical paths, and other strings pass through
		// unchanged.
		try {
			URL url = new URL(name);
			File file = new File(url.getFile());
			name = file.getCanonicalPath();
		} catch (MalformedURLException ex) {
		} catch(IOException ioe){
			throw new GridException("create: " + ioe.getMessage());
		}

    // -1 is the unset default of both counts; setFramework stores real values.
    if( m_cols == -1 || m_rows == -1 )
      throw new GridException("create: cols or rows attribute was not set.");

    if(m_coordSys == null)
      throw new GridException("create: coordinate system has not been set");
    if(m_coordSys.length()==0)
      throw new GridException("create: coordinate system has not been set");

		if( this.layerTypes == null){
			throw new GridException("create: layer grid type not set.");
		}
		
		//Verify the Parameters
		if(!(m_colsPerTile >= 1 &&
       m_colsPerTile <= m_cols))
			m_colsPerTile = m_cols;
		// Tile sizes outside the range 1 to the grid size, including the unset -1, fall back to
		// one tile spanning the whole grid in that direction. This applies to the column check
		// just above as well.
		if(!(m_rowsPerTile >= 1 &&
       m_rowsPerTile <= m_rows))
		m_rowsPerTile = m_rows;
		// Halves both tile sides, rounding up, until one tile holds at most MAXCELLS cells. For
		// example 40000 x 40000 = 1.6e9 becomes 20000 x 20000 = 4e8 after one pass.
		while(m_colsPerTile * m_rowsPerTile > MAXCELLS)
		{
			m_rowsPerTile = (int) Math.ceil((double) m_rowsPerTile / 2);
			m_colsPerTile = (int) Math.ceil((double) m_colsPerTile / 2);
		}
		// Tile counts round up, so the last tile in a row or column can extend past the grid edge.
		// For example 2500 cols at 1000 per tile gives 3 tiles. open() rejects files where this
		// relation does not hold.
		m_NTW = (int) Math.ceil((double)m_cols / m_colsPerTile);
		m_NTL = (int) Math.ceil((double)m_rows / m_rowsPerTile);
		
		// The super grid file always ends in .grs: a.tab, a.grc or a.grd become a.grs, and any
		// other name gets .grs appended.
		if(!name.toLowerCase().endsWith(".grs")){
			if(name.toLowerCase().endsWith(".tab") || name.toLowerCase().endsWith(".grc") || name.toLowerCase().endsWith(".grd"))
				name = name.substring(0,name.length()-4) + ".grs";
			else
				name = name + ".grs";
		}
		File gridFile = new File(name);    
		// Set before the existence check, so drop() accepts this object in both outcomes.
		this.m_isInCreate = true;
    if( gridFile.exists() ){
    	// This state (not new, in create) is what drop() checks, and GetSubGridsFromGRS fills
    	// gridNames. A caller catching this exception can therefore call drop() to delete the
    	// existing grid.
    	this.m_newGrid = false;
    	
    	this.m_isSuperGrid = true;
    	this.m_gridFile = name;
			this.m_tableFile = name.substring(0, name.length() - 4) + ".tab";
			//sub table files are derived from super table file
			GetSubGridsFromGRS(m_gridFile);
      throw new GridException("create: grid file already exists", null, 1);
    }
    
    try {
    	m_newGrid = true;
      m_gridFile = name;
      // prefix is the file name without its directory and without .grs. Tile .tab names are built
      // from it and created in the .grs directory.
      String prefix = gridFile.getName();
      prefix = prefix.substring(0,prefix.length()-4);
				
			//create sub grid objects
			
			this.gridNames = new String[m_NL * m_NTW * m_NTL];
			this.grids = new BufferedNwGrid[m_NL * m_NTW * m_NTL];
			this.gridsOpened = new boolean[m_NL * m_NTW * m_NTL]	;
			
			for(int l = 0; l < m_NL; l++)
				for(int r = 0; r < this.m_NTL; r++)
					for(int c = 0; c < this.m_NTW; c++){
						
						//Set up tab file name for each grid tile
						gridNames[l * m_NTW * m_NTL +r * m_NTW + c] = prefix + "_L" + l + "_R" + r + "_C" + c + ".tab";
					
				  	//Set up Grid Object for each grid tile				
						grids[l * m_NTW * m_NTL +r * m_NTW + c] = new BufferedNwGrid();
				  	// The tile origin moves by whole tiles. With cellSize 10, colsPerTile 100 and
				  	// xmin 0, tile column 2 starts at x = 2000; y moves down from ymax by tile row
				  	// in the same way.
				  	DoublePoint upperLeft = new DoublePoint(m_extent.xmin+c*m_colsPerTile*m_cellSize,
							m_extent.ymax-r*m_rowsPerTile*m_cellSize);
				  	grids[l * m_NTW * m_NTL +r * m_NTW + c].setFramework(upperLeft, m_cellSize, m_colsPerTile, m_rowsPerTile);
				  	grids[l * m_NTW * m_NTL +r * m_NTW + c].setCoordSys(m_coordSys);
				  	grids[l * m_NTW * m_NTL +r * m_NTW + c].setDescription(m_descr);
						
				    // also set the type
						switch(layerTypes[l]){
							case  16:
					      grids[l * m_NTW * m_NTL +r * m_NTW + c].setCellTypeFloatAsShort(this.layerFloatMin[l], this.layerFloatMax[l]);
								break;
							case  17:
					      grids[l * m_NTW * m_NTL +r * m_NTW + c].setCellTypeShort();
					      grids[l * m_NTW * m_NTL +r * m_NTW + c].setGridColorClassificationNum();
								break;
							case  18:
					      grids[l * m_NTW * m_NTL +r * m_NTW + c].setCellTypeByte();
					      grids[l * m_NTW * m_NTL +r * m_NTW + c].setGridColorClassificationNum();
								break;
							case  32:
					      grids[l * m_NTW * m_NTL +r * m_NTW + c].setCellTypeFloat();
								break;
							case  33:
					      grids[l * m_NTW * m_NTL +r * m_NTW + c].setCellTypeShort();
					      grids[l * m_NTW * m_NTL +r * m_NTW + c].setGridColorClassificationText();
								break;
							case  34:
					      grids[l * m_NTW * m_NTL +r * m_NTW + c].setCellTypeByte();
					      grids[l * m_NTW * m_NTL +r * m_NTW + c].setGridColorClassificationText();
								break;
							default:
								throw new GridException("create: Un-supported Layer Grid Type");
						}
						grids[l * m_NTW * m_NTL +r * m_NTW + c].setUnitCode(layerUnitCodes[l]);
						grids[l * m_NTW * m_NTL +r * m_NTW + c].setUnitName(layerUnitNames[l]);
						// getParent() is null for a bare file name, and the tiles then go to the
						// current directory.
						if(gridFile.getParent()!=null && gridFile.getParent().toLowerCase().compareTo("null") != 0){
				    	grids[l * m_NTW * m_NTL +r * m_NTW + c].create(conn,gridFile.getParent()+File.separator+gridNames[l * m_NTW * m_NTL +r * m_NTW + c]);	
				    }
				    else{
				      //if no path specified, create in current directory
				    	grids[l * m_NTW * m_NTL +r * m_NTW + c].create(conn,gridNames[l * m_NTW * m_NTL +r * m_NTW + c]);
				    }
				    // Tiles made by create() count as opened, so close() and save() reach them.
				    gridsOpened[l * m_NTW * m_NTL +r * m_NTW + c] = true;
					}
      // This must come before SaveGRS, because WriteGridTable refuses a read-only grid.
      this.readOnly = false;
			//save the header to grs and tab file
    	SaveGRS();
    }catch(Exception e){
    	throw new GridException("create: " + e.getMessage()); 
    }
  }

  /**
   * Flushes changes to disk.
   *
   * @exception SQLException
   */
  public void save()
    throws SQLException {
    
    if(!m_isOpened){
      throw new SQLException("save(): grid not open or not been created.");
    }
    
    if ( this.readOnly ) {
      throw new SQLException("save(): grid is read only.");
    }
    
    // Tiles never opened carry no changes to flush.
    for(int i=0;i<grids.length;i++){
    	if(gridsOpened[i])
    		grids[i].save();
    }
    
    System.gc();
  }

  /**
   * Retrieves description from file.
   *
   * @return Description or null if Grid is closed.
   */
  public String getDescription(){
    if ( m_isOpened == false ) return null;
    	return m_descr == null ? null : new String(m_descr);
  }

	/**
	 * Sets the grid description.
	 *
	 * @param description The grid description.
	 */
  public void setDescription( String Description ){
		this.m_descr = Description;
	}

	/**
	 * Store the metadata for 1st layer grid file.
	 *
	 * @param metaData The Meta data.
	 */
	public void setMetaData(String metaData) {
		setMetaData(metaData, 0);
	}	

	/**
	 * Store the metadata for a specified layer grid file.
	 *
	 * @param metaData The Meta data.
	 * @param layer index of the layer
	 */	
	public void setMetaData(String metaData,int layer){
		if ( m_isOpened == true ){
			if (this.readOnly ) {
				System.out.println("setMetaData: grid is read only.");
				return;
			}	
			// A read-only grid and an out-of-range layer are reported or ignored without throwing.
			if (grids != null && layer < this.m_NL){
				//for each tile
				for(int r = 0; r < this.m_NTL;r++)
					for(int c = 0; c < this.m_NTW; c++){
						if(!gridsOpened[layer * m_NTW * m_NTL +r * m_NTW + c]){
							try{
								grids[layer * m_NTW * m_NTL +r * m_NTW + c].open(null, gridNames[layer * m_NTW * m_NTL +r * m_NTW + c],!this.readOnly);
							}catch (GridException ge){
								System.out.println("setMetaData() of NwSGrid");
								ge.printStackTrace();
							}
				    	gridsOpened[layer * m_NTW * m_NTL +r * m_NTW + c] = true;
				    }
						grids[layer * m_NTW * m_NTL +r * m_NTW + c].setMetaData(metaData);
					}
			}
		}
	}
	
	/**
	 * Returns the meta data of 1st layer grid file.
	 *
	 * @return Meta data.
	 */
	public String getMetaData() {
	  return getMetaData(0);
	}
	
	/**
	 * Returns the meta data of a specifed layer grid file.
	 *
	 * @param layer index of the layer
	 * @return Meta data.
	 */
	public String getMetaData(int layer) {
		if ( m_isOpened == true ){
			if (grids != null && layer < this.m_NL){
				// Metadata, unit code, unit name, float range and color settings are read from the
				// layer's first tile, at row 0 and col 0. The matching setters write every tile of
				// the layer.
				if(!gridsOpened[layer * m_NTW * m_NTL]){
					try{
						grids[layer * m_NTW * m_NTL].open(null, gridNames[layer * m_NTW * m_NTL],!this.readOnly);
					}catch (GridException ge){
						System.out.println("getMetaData() of NwSGrid");
						ge.printStackTrace();
					}
	    		gridsOpened[layer * m_NTW * m_NTL] = true;
	    	}
				return grids[layer * m_NTW * m_NTL].getMetaData();
			}else
				return null;
		}else
			return null;	
	}
	
  /**
   * Set the framework of this grid.
   * Call this method before creating the grid.
   *
   * @param upperLeft refers to upper-left CORNER of grid
	 * @param cellSize size of cell in coordinate units
	 * @param cols number of columns in the grid
	 * @param rows number of rows in the grid
	 *
   * @exception GridException
   */
  public void setFramework(DoublePoint upperLeft,
                           double       cellSize,
                           int          cols,
                           int          rows)
    throws GridException {
		if( !m_newGrid || m_isOpened ){
			throw new GridException("setFramework: can not change size of existing grid");
		}else {
	  	if(cellSize <= 0){
	    	throw new GridException("setFramework: cellSize <= 0");
	  	}
	
			this.m_cols = cols;
			this.m_rows = rows;
	
			this.m_cellSize = cellSize;
			this.m_halfCell = cellSize / 2.0;
	
			this.m_extent.xmin = upperLeft.x;
			this.m_extent.ymax = upperLeft.y;
	
			// The extent spans cols - 1 and rows - 1 cells. upperLeft (0, 100), cellSize 10, 5
			// cols and 3 rows give xmax 40 and ymin 80.
			this.m_extent.xmax = m_extent.xmin + cellSize*(cols-1);
			this.m_extent.ymin = m_extent.ymax - cellSize*(rows-1);
		}
  }

	/**
	 * Returns the coordinate range of the grid. <BR>
	 *
	 * @return The grid extent as a DoubleRect with LOWER-LEFT CORNER.
	 */
  public DoubleRect getExtent(){
  	if(!m_isOpened){
    	return null;
  	}
  	// Returns a copy widened by one cell size; the stored extent is not changed.
  	DoubleRect r = new DoubleRect( m_extent );
  	r.expand( m_cellSize, m_cellSize );
  	return r;
  }

	/**
	 * Set the coordinate system of the grid.
   *
	 * @param coordSys a coordinate system string.
	 */
  public void setCoordSys(String coordSys){
    this.m_coordSys = coordSys;
  }

	/**
	 * Get the coordinate system for this grid.
   *
	 * @return the coordinate system string or null if the grid is closed.
	 */
  public String getCoordSys(){
    if ( m_isOpened == false ) return null;
    return new String(m_coordSys);
  }

	/**
	 * Returns the number of columns in the grid.
	 */
  public int getCols(){
    return m_cols;
  }

	/**
	 * Returns the number of rows in the grid.
	 */
  public int getRows(){
    return m_rows;
  }

  /**
	 * Use 1-byte cell type.
	 * Can not change cell type of already created grid.
	 */
  public void setCellTypeByte()
    throws GridException {
    setCellTypeByte(0);
  }

	/**
	 * Use 1-byte cell type.
	 * Can not change cell type of already created grid.
	 */
  public void setCellTypeByte(int layer)
    throws GridException {
  	if( !m_newGrid || m_isOpened ){
  		throw new GridException("setCellTypeByte: can not change type of an existing grid");
  	}else if(layer >= this.m_NL){
  		throw new GridException("setCellTypeByte: layer index out of range.");
  	}else {
  		// |= adds the byte bit to any classification bit already set: 0x02 with 0x10 gives 18, and
  		// with 0x20 gives 34. Setter order therefore does not matter for these two bits.
  		layerTypes[layer] |= 0x02;
  	}
  }

	/**
	 * Check to see if this grid uses 1-byte cell type.
	 */
  public boolean isCellTypeByte(){
    return isCellTypeByte(0);
  }

	/**
	 * Check to see if this grid uses 1-byte cell type.
	 */
  public boolean isCellTypeByte(int layer){
  	// grids is null until open or create, so before then every type query returns false.
  	if ( grids == null || layer >= this.m_NL) return false;
  	return (this.layerTypes[layer] == 34 || this.layerTypes[layer] == 18);
  }
  
	/**
	 * Use a Short cell type.
	 * Can not change cell type of already created grid.
	 */
  public void setCellTypeShort()
    throws GridException {
  	setCellTypeShort(0);
  }

	/**
	 * Use a Short cell type.
	 * Can not change cell type of already created grid.
	 */
  public void setCellTypeShort(int layer)
    throws GridException {
	
  	if( !m_newGrid || m_isOpened ){
  		throw new GridException("setCellTypeShort: can not change type of existing grid");
  	}
  	else if(layer >= this.m_NL){
  		throw new GridException("setCellTypeShort: layer index out of range.");
  	}else {
  		// 0x01 with 0x10 gives 17, and with 0x20 gives 33.
  		layerTypes[layer] |= 0x01;
  	}
  }

	/**
	 * Check to see if this grid uses a Short cell type.
	 */
  public boolean isCellTypeShort(){
  	return isCellTypeShort(0);
  }

	/**
	 * Check to see if this grid uses a Short cell type.
	 */
  public boolean isCellTypeShort(int layer){
  	if ( grids == null || layer >= this.m_NL) return false;
  	return (this.layerTypes[layer] == 33 || this.layerTypes[layer] == 17);
  }

	/**
	 * Float values between min and max will be mapped to short values.
	 * Can not change cell type or float range of already created grid.
	 */
  public void setCellTypeFloatAsShort(float min, float max)
    throws GridException {
  	setCellTypeFloatAsShort(min, max, 0);
  }

	/**
	 * Float values between min and max will be mapped to short values.
	 * Can not change cell type or float range of already created grid.
	 */
  public void setCellTypeFloatAsShort(float min, float max, int layer)
    throws GridException {
  	if( !m_newGrid || m_isOpened ){
			throw new GridException("setCellTypeFloatAsShort: can not change type of existing grid");
		}else if(layer >= this.m_NL){
	  	throw new GridException("setCellTypeFloatAsShort: layer index out of range.");
  	}else {
	    // Plain assignment replaces any bits set earlier, so the code is 16 whatever came before.
	    this.layerTypes[layer] = 16;
	    this.layerFloatMin[layer] = min;
	    this.layerFloatMax[layer] = max;
	  }
  }

	/**
	 * Check to see if grid cells are float values between floatMin and floatMax, inclusive.
	 */
  public boolean isCellTypeFloatAsShort(){
  	return isCellTypeFloatAsShort(0);
  }

	/**
	 * Check to see if grid cells are float values between layerFloatMin and layerFloatMax, inclusive.
	 */
  public boolean isCellTypeFloatAsShort(int layer){
  	if (grids == null || layer >= this.m_NL) return false;	
    return (layerTypes[layer] == 16);
  }

  /**
   * Use full float cells.
	 * Can not change cell type of already created grid.
   */
  public void setCellTypeFloat() throws GridException{
  	setCellTypeFloat(0);
  }

  /**
   * Use full float cells.
	 * Can not change cell type of already created grid.
   */
  public void setCellTypeFloat(int layer) throws GridException{
  	if( !m_newGrid || m_isOpened ){
  		throw new GridException("can not change type of existing grid");
  	}else if(layer >= this.m_NL){
  		throw new GridException("setCellTypeFloat: layer index out of range.");
  	}else {
  		// Replaces the code with 32, dropping any byte, short or classification bits set earlier.
  		layerTypes[layer] = 32;
  	}
  }

  /**
   * Check to see if grid cells are full floats.
	 * @return true if grid cells are floats, otherwise false or no valid grid.
   */
  public boolean isCellTypeFloat(){
  	return isCellTypeFloat(0);
  }

  /**
   * Check to see if grid cells are full floats.
	 * @return true if grid cells are floats, otherwise false or no valid grid.
   */
  public boolean isCellTypeFloat(int layer){
  	if (grids == null || layer >= this.m_NL) return false;
  	return (this.layerTypes[layer] == 32);
  }

	/**
	 * Sets the unit code for this grid as defined in MapInfo Graphic
	 * File Interface Specification. <BR>
	 *
	 * @param unitCode The MapInfo unit code for the grid.
	 */
  public void setUnitCode(int unitCode){
  	setUnitCode(unitCode,0);
  }
  
	/**
	 * Sets the unit code for a layer of this grid as defined in MapInfo Graphic
	 * File Interface Specification. <BR>
	 *
	 * @param unitCode The MapInfo unit code for the grid.
	 * @param layer index of a layer
	 */
  public void setUnitCode(int unitCode,int layer){
    	// An out-of-range layer is ignored without error.
    	if(layer<this.m_NL){
    		layerUnitCodes[layer] = unitCode;
    	}
  }

	/**
	 * Gets the unit code for the grid as defined in MapInfo Graphic
	 * File Interface Specification. <BR>
	 *
	 * @return The MapInfo unit code for the grid, -1 if the grid is closed or an invalid code.
	 */
  public int getUnitCode(){
  	return getUnitCode(0);
  }
  
	/**
	 * Gets the unit code for a specific layer for the grid as defined in MapInfo Graphic
	 * File Interface Specification. <BR>
	 *
	 * @param layer index of a layer
	 * @return The MapInfo unit code for the grid, -1 if the grid is closed or an invalid code.
	 */
  public int getUnitCode(int layer){
    if ( m_isOpened == false || layer>=m_NL ) return -1;
    	// The value comes from the layer's first tile, which is opened on demand.
    	if(! gridsOpened[layer*m_NTW*m_NTL]){
	    	try{
		  		grids[layer*m_NTW*m_NTL].open(null, gridNames[layer*m_NTW*m_NTL],!this.readOnly);
					} catch (GridException ge){
		  			System.out.println("getUnitCode() of NwSGrid");
		  			ge.printStackTrace();
		  		}
	  		this.gridsOpened[layer*m_NTW*m_NTL] = true;
    	}
	    return this.grids[layer*m_NTW*m_NTL].getUnitCode();
  }

	/**
	 * Sets the unit name for the grid. <BR>
	 *
	 * @param unitName The unit name for the grid.
	 */
  public void setUnitName(String unitName){
  	setUnitName(unitName, 0);
  }
  
	/**
	 * Sets the unit name for a layer of the grid. <BR>
	 *
	 * @param unitName The unit name for the grid.
	 * @param layer index of a layer
	 */
  public void setUnitName(String unitName,int layer){
  	if(layer < this.m_NL){
    	if(unitName.length() > 32){
        unitName = unitName.substring(0, 32);
    	}
    	layerUnitNames[layer] = unitName;
    }
  }

	/**
	 * Gets the unit name for the grid.<BR>
	 *
	 * @return The unit name for the grid.
	 */
  public String getUnitName(){
  	return getUnitName(0);
  }
  
	/**
	 * Gets the unit name for the layer. <BR>
	 *
	 * @param layer index of a layer
	 * @return The unit name for the grid.
	 */
  public String getUnitName(int layer){
    if ( m_isOpened == false || layer>=this.m_NL){
    	return null;
    }
   else{
    	if(!gridsOpened[layer*m_NTW*m_NTL]){
	    	try{
		  		grids[layer*m_NTW*m_NTL].open(null, gridNames[layer*m_NTW*m_NTL],!this.readOnly);
					} catch (GridException ge){
		  			System.out.println("getUnitName() of NwSGrid");
		  			ge.printStackTrace();
		  		}
	  		this.gridsOpened[layer*m_NTW*m_NTL] = true;
    	}
	    	return this.grids[layer*m_NTW*m_NTL].getUnitName();
    }
  }

	/**
	 * Returns the row number (indexed from top) given a PROJECTED point.
	 * @param point the point whose y coord is used.
   *
	 * @exception GridException if the grid is not open or y is off the grid range
	 */
  public int rowFromPoint(DoublePoint point)
    throws GridException {
    if(!m_isOpened || this.m_newGrid){
    	throw new GridException("rowFromPoint: Grid not opened");
    }

    // Points up to half a cell beyond the outer cells are accepted.
    if(point.y < (m_extent.ymin - m_halfCell) ||
       point.y > (m_extent.ymax + m_halfCell))
     	throw new GridException("rowFromPoint: y coord is off the grid range");
    
    // Rows count from the top. With ymin 0, cellSize 10 and 3 rows, y = 0 gives row 2 and y = 20
    // gives row 0; y = 14.9 gives (14.9 + 5) / 10 = 1.99, which is row 1.
    return (m_rows-1)-(int)((point.y-m_extent.ymin+m_halfCell)/m_cellSize);
  }

	/**
	 * Returns the column number (indexed from left)
	 * given a PROJECTED point.
	 *
	 * @param point the point whose x coord is used.
   *
	 * @exception GridException if the grid is not open or x is off the grid range
	 */
  public int colFromPoint(DoublePoint point)
    throws GridException {

    if(!m_isOpened || this.m_newGrid){
      throw new GridException("colFromPoint: Grid not opened");
    }

    if(point.x < (m_extent.xmin - m_halfCell) ||
       point.x > (m_extent.xmax + m_halfCell))
      throw new GridException("colFromPoint: x coord is off the grid range");

		// With xmin 0 and cellSize 10, x = 4.9 gives 9.9 / 10, which is col 0, and x = 5 gives col
		// 1.
		return (int)((point.x-m_extent.xmin+m_halfCell)/m_cellSize);
  }

	/**
	 * Returns the center point given a column and row within the grid.
   *
	 * @param col column number, indexed from left
	 * @param row row number, indexed from top
   *
	 * @exception GridException
	 */
  public DoublePoint pointFromColRow(int col, int row)
    throws GridException {
    if(!m_isOpened || this.m_newGrid){
      throw new GridException("pointFromColRow: Grid not opened");
    }
    
    if((row<0 || row>m_rows) || (col<0 || col>m_cols))
      throw new GridException("pointFromRowCol: row or col out off range");

    DoublePoint p = new DoublePoint();
		// Returns the cell center: col 2 with cellSize 10 and xmin 0 gives x = 20. Row 0 maps to
		// ymax.
		p.x = col*m_cellSize+m_extent.xmin;
		p.y = (m_rows-1-row)*m_cellSize+m_extent.ymin;

    return p;
  }

  /**
   * Get max value of floatAsShort.
   */
  public float getFloatAsShortMax(){
  	return getFloatAsShortMax(0);
  }

  /**
   * Get max value of floatAsShort.
   * @return the max value, or -2E37F if the grid is closed or the layer is out of range.
   */
  public float getFloatAsShortMax(int layer){
    if ( m_isOpened == false || layer >= this.m_NL) return -2E37F;
    	if(!gridsOpened[layer*m_NTW*m_NTL]){
	    	try{
		  		grids[layer*m_NTW*m_NTL].open(null, gridNames[layer*m_NTW*m_NTL],!this.readOnly);
					} catch (GridException ge){
		  			System.out.println("getFloatAsShortMax() of NwSGrid");
		  			ge.printStackTrace();
		  		}
	  		this.gridsOpened[layer*m_NTW*m_NTL] = true;
    	}
	    return grids[layer*m_NTW*m_NTL].getFloatAsShortMax();
  }

    /**
   * Get min value of floatAsShort.
   */
  public float getFloatAsShortMin(){
  	return getFloatAsShortMin(0);
  }

    /**
   * Get min value of floatAsShort.
   * @return the min value, or -2E37F if the grid is closed or the layer is out of range.
   */
  public float getFloatAsShortMin(int layer){
    if ( m_isOpened == false || layer >= this.m_NL) return -2E37F;
    	if(!gridsOpened[layer*m_NTW*m_NTL]){
	    	try{
		  		grids[layer*m_NTW*m_NTL].open(null, gridNames[layer*m_NTW*m_NTL],!this.readOnly);
					} catch (GridException ge){
		  			System.out.println("getFloatAsShortMin() of NwSGrid");
		  			ge.printStackTrace();
		  		}
	  		this.gridsOpened[layer*m_NTW*m_NTL] = true;
    	}
	    return grids[layer*m_NTW*m_NTL].getFloatAsShortMin();
   }

  /**
   * Check to see if grid is tiled.
   * @return always true.
   */
  public boolean  isTilable(){
    	return true;
  }

  /**
   * Set grid cols per tile.
   */
  public void setColsPerTile(int colsPerTile)
    throws GridException {
    if( !m_newGrid || m_isOpened ){
      throw new GridException("setColsPerTile: can not change tiling params of existing grid");
    }else{
        m_colsPerTile = colsPerTile;
    }
  }

  /**
   * Get grid cols per tile.
   */
  public int getColsPerTile(){
  	// Returns 0 while the grid is closed, even if a value was set for create().
  	if(m_isOpened){
  		return m_colsPerTile;
    }
    return 0;
  }

	/**
	 * Set rows per tile.
	 */
  public void setRowsPerTile(int rowsPerTile)
    throws GridException {
    if( !m_newGrid || m_isOpened ){
      throw new GridException("setRowsPerTile: can not change tiling params of existing grid");
    }else{
      m_rowsPerTile = rowsPerTile;
    }
  }

	/**
	 * Get rows per tile.
	 */
  public int getRowsPerTile(){
  	if(m_isOpened){
    	return m_rowsPerTile;
    }
    return 0;
  }

 	 /**
   * Gets bytes of the cells from a rectangular area into a user-supplied 1-D array, indexed from
   * the upper-left corner first across rows, then down cols. <BR>
   * Note that the dimensions of cells are allowed to be larger than the width
   * and height of the window to enable efficiency.
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to get.
	 * @param rows The height of the rectangle to get.
   * */
  public void getBytes(byte[] cells, int arrayCols,
		       int startCol, int startRow,
		       int cols, int rows)
    throws GridException {
    	this.getBytes(cells, arrayCols, startCol, startRow, cols, rows, 0);
  }

  
   /**
   * Gets bytes of the cells from a rectangular area into a user-supplied 1-D array, indexed from
   * the upper-left corner first across rows, then down cols. <BR>
   * Note that the dimensions of cells are allowed to be larger than the width
   * and height of the window to enable efficiency.
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to get.
	 * @param rows The height of the rectangle to get.
	 * @param layer int grid layer index, from 0
   * */
  public void getBytes(byte[] cells, int arrayCols,
		       int startCol, int startRow,
		       int cols, int rows, int layer)
    throws GridException {
    if(!m_isOpened || this.m_newGrid){
      throw new GridException("getBytes: Grid not opened");
    }
    if(layer>=this.m_NL){
      throw new GridException("getBytes: layer index out of range");
    }
    
    if(arrayCols<cols){
      throw new GridException("getBytes: arrayCols < cols");
    }

    if(!this.isCellTypeByte(layer))
      throw new GridException("getBytes: grid cell is not byte");
    
    // The window must end inside the grid: startCol + cols <= m_cols, and likewise for rows.
    if((startCol+cols) > m_cols ||
       (startRow+rows) > m_rows ){
      throw new GridException("getBytes: Out of Range");
    }
		// Gives the range of tiles the window touches. Math.floor on doubles matters for an empty
		// window at column 0: (0 + 0 - 1) / tile size floors to -1, so the loop runs zero times,
		// where integer division would give 0 and touch tile 0.
		int C1 = (int)Math.floor((double)startCol / m_colsPerTile);
		int C2 = (int)Math.floor((double)(startCol + cols - 1) / m_colsPerTile);
		int R1 = (int)Math.floor((double)startRow / m_rowsPerTile);
		int R2 = (int)Math.floor((double)(startRow + rows - 1) / m_rowsPerTile);
		
		for(int R = R1; R <= R2; R++)
		{
			for(int C = C1; C <= C2; C++)
			{
				//getting the sub cols, rows of each tile from the read cols, rows
				int SC, EC, cols_new;
				// This is the column span inside tile C, with the end excluded. With 100 columns
				// per tile, startCol 150 and cols 120, tile 1 gets columns 50 to 100 (50 columns)
				// and tile 2 gets 0 to 70 (70 columns), 120 in total.
				if(C == C1)
					SC = startCol - C1 * m_colsPerTile;
				else
					SC = 0;
				if(C == C2)
					EC = startCol + cols - C2 * m_colsPerTile;
				else
					EC = m_colsPerTile;
				cols_new = EC - SC;
				int SR, ER, rows_new;
				if(R == R1)
					SR = startRow - R1 * m_rowsPerTile;
				else
					SR = 0;
				if(R == R2)
					ER = startRow + rows - R2 * m_rowsPerTile;
				else
					ER = m_rowsPerTile;
				rows_new = ER - SR;
				// The tile's part is read into a packed buffer of width cols_new, then copied to
				// its place in the caller's array.
				byte []temp = new byte[cols_new * rows_new];
				if(!gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C])
				{
					grids[layer * m_NTW * m_NTL + R * m_NTW + C].open(null, gridNames[layer * m_NTW * m_NTL + R * m_NTW + C], !this.readOnly);
					gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C] = true;
				}
				grids[layer * m_NTW * m_NTL + R * m_NTW + C].getBytes(temp, cols_new, SC, SR, cols_new, rows_new);
				int r_ind, c_ind;
				// Offset of this tile's part inside the window. In the example above, tile 2 gives
				// c_ind = 200 + 0 - 150 = 50, and tile 1 gives 100 + 50 - 150 = 0.
				r_ind = R * m_rowsPerTile + SR - startRow;
				c_ind = C * m_colsPerTile + SC - startCol;
				for(int i = 0; i < rows_new; i++)
				for( int j = 0; j < cols_new; j++){
					// cells is row-major with width arrayCols, which may be wider than cols. It
					// must hold at least (rows - 1) * arrayCols + cols entries.
					cells[(r_ind + i) * arrayCols + c_ind + j] = temp[i * cols_new + j];
				}
				temp = null; //free temp
			}
		}
  }

 	
	/**
	 * Gets the shorts in the specified rectangular window of cells.
	 * The shorts are re-arranged into natural x-y row order.
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to get.
	 * @param rows The height of the rectangle to get.
	 */
  public void getShorts(short[] cells, int arrayCols,
			int startCol, int startRow,
			int cols, int rows)
    throws GridException {
    	this.getShorts(cells, arrayCols, startCol, startRow, cols, rows, 0);
  }

	/**
	 * Gets the shorts in the specified rectangular window of cells.
	 * The shorts are re-arranged into natural x-y row order.
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to get.
	 * @param rows The height of the rectangle to get.
	 * @param layer int grid layer index, from 0
	 */
  public void getShorts(short[] cells, int arrayCols,
			int startCol, int startRow,
			int cols, int rows, int layer)
    throws GridException {
    if(!m_isOpened || this.m_newGrid){
      throw new GridException("getShorts: Grid not opened");
    }
    if(layer>=this.m_NL){
      throw new GridException("getShorts: layer index out of range");
    }

    if(arrayCols<cols){
      throw new GridException("getShorts: arrayCols < cols");
    }

    // Byte layers can also be read as shorts.
    if(!this.isCellTypeShort(layer) && !this.isCellTypeByte(layer))
      throw new GridException("getShorts: grid cell is not byte");

    if((startCol+cols)> m_cols ||
       (startRow+rows)> m_rows ){
      throw new GridException("getShorts: Out of Range");
    }
    // The tiles are split the same way as in getBytes.
    int C1 = (int)Math.floor((double) startCol / m_colsPerTile);
		int C2 = (int)Math.floor((double)(startCol + cols - 1) / m_colsPerTile);
		int R1 = (int)Math.floor((double)startRow / m_rowsPerTile);
		int R2 = (int)Math.floor((double)(startRow + rows - 1) / m_rowsPerTile);
		
		for(int R = R1; R <= R2; R++)
		{
			for(int C = C1; C <= C2; C++)
			{
				//getting the sub cols, rows of each tile from the read cols, rows
				int SC, EC, cols_new;
				if(C == C1)
					SC = startCol - C1 * m_colsPerTile;
				else
					SC = 0;
				if(C == C2)
					EC = startCol + cols - C2 * m_colsPerTile;
				else
					EC = m_colsPerTile;
				cols_new = EC - SC;
				int SR, ER, rows_new;
				if(R == R1)
					SR = startRow - R1 * m_rowsPerTile;
				else
					SR = 0;
				if(R == R2)
					ER = startRow + rows - R2 * m_rowsPerTile;
				else
					ER = m_rowsPerTile;
				rows_new = ER - SR;
				short []temp = new short[cols_new * rows_new];
				if(!gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C])
				{
					grids[layer * m_NTW * m_NTL + R * m_NTW + C].open(null, gridNames[layer * m_NTW * m_NTL + R * m_NTW + C], !this.readOnly);
					gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C] = true;
				}
				grids[layer * m_NTW * m_NTL + R * m_NTW + C].getShorts(temp, cols_new, SC, SR, cols_new, rows_new);
				int r_ind, c_ind;
				r_ind = R * m_rowsPerTile + SR - startRow;
				c_ind = C * m_colsPerTile + SC - startCol;
				for(int i = 0; i < rows_new; i++)
				for( int j = 0; j < cols_new; j++){
					cells[(r_ind + i) * arrayCols + c_ind + j] = temp[i * cols_new + j];
				}
				temp = null; //free temp
			}
		}
  }

	/**
	 * Gets the unsigned shorts in the specified rectangular window of cells.
	 * The cells are re-arranged into natural x-y row order.
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to get.
	 * @param rows The height of the rectangle to get.
	 */
  public void getUShorts(int[] cells, int arrayCols,
			int startCol, int startRow,
			int cols, int rows)
    throws GridException {
    this.getUShorts(cells, arrayCols, startCol, startRow, cols, rows, 0);
  }

	/**
	 * Gets the unsigned shorts in the specified rectangular window of cells.
	 * The cells are re-arranged into natural x-y row order.
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to get.
	 * @param rows The height of the rectangle to get.
	 * @param layer int grid layer index, from 0
	 */
  public void getUShorts( int[] cells, int arrayCols,
			int startCol, int startRow,
			int cols, int rows, int layer)
	throws GridException {

    if(!m_isOpened || this.m_newGrid){
      throw new GridException("getUShorts: Grid not opened");
		}

    if(layer>=this.m_NL){
      throw new GridException("getUShorts: layer index out of range");
    }

    if(arrayCols<cols)
      throw new GridException("getUShorts: arrayCols < cols");
		
		// Short and float-as-short layers can be read as unsigned values held in ints.
		if(!this.isCellTypeFloatAsShort(layer) && !this.isCellTypeShort(layer)){
			throw new GridException("getShorts: grid cell is not byte");
		}
		
		if((startCol+cols)> m_cols ||
			 (startRow+rows)> m_rows ){
			throw new GridException("getUShorts: Out of Range");
		}

    int C1 = (int)Math.floor((double) startCol / m_colsPerTile);
		int C2 = (int)Math.floor((double)(startCol + cols - 1) / m_colsPerTile);
		int R1 = (int)Math.floor((double)startRow / m_rowsPerTile);
		int R2 = (int)Math.floor((double)(startRow + rows - 1) / m_rowsPerTile);
		
		for(int R = R1; R <= R2; R++)
		{
			for(int C = C1; C <= C2; C++)
			{
				//getting the sub cols, rows of each tile from the read cols, rows
				int SC, EC, cols_new;
				if(C == C1)
					SC = startCol - C1 * m_colsPerTile;
				else
					SC = 0;
				if(C == C2)
					EC = startCol + cols - C2 * m_colsPerTile;
				else
					EC = m_colsPerTile;
				cols_new = EC - SC;
				int SR, ER, rows_new;
				if(R == R1)
					SR = startRow - R1 * m_rowsPerTile;
				else
					SR = 0;
				if(R == R2)
					ER = startRow + rows - R2 * m_rowsPerTile;
				else
					ER = m_rowsPerTile;
				rows_new = ER - SR;
				int []temp = new int[cols_new * rows_new];
				if(!gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C])
				{
					grids[layer * m_NTW * m_NTL + R * m_NTW + C].open(null, gridNames[layer * m_NTW * m_NTL + R * m_NTW + C], !this.readOnly);
					gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C] = true;
				}
				grids[layer * m_NTW * m_NTL + R * m_NTW + C].getUShorts(temp, cols_new, SC, SR, cols_new, rows_new);
				int r_ind, c_ind;
				r_ind = R * m_rowsPerTile + SR - startRow;
				c_ind = C * m_colsPerTile + SC - startCol;
				for(int i = 0; i < rows_new; i++)
				for( int j = 0; j < cols_new; j++){
					cells[(r_ind + i) * arrayCols + c_ind + j] = temp[i * cols_new + j];
				}
				temp = null; //free temp
			}
		}
  }

	/**
	 * Gets the floats in the specified rectangular window of cells.
	 * The floats are re-arranged into natural x-y row order.
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to get.
	 * @param rows The height of the rectangle to get.
	 */
  public void getFloats(float[] cells, int arrayCols,
			int startCol, int startRow,
			int cols, int rows)
    throws GridException {
    this.getFloats(cells, arrayCols, startCol, startRow, cols, rows, 0);
  }

	/**
	 * Gets the floats in the specified rectangular window of cells.
	 * The floats are re-arranged into natural x-y row order.
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to get.
	 * @param rows The height of the rectangle to get.
	 * @param layer int grid layer index, from 0
	 */
  public void getFloats(float[] cells, int arrayCols,
			int startCol, int startRow,
			int cols, int rows, int layer)
	throws GridException {


    if(!m_isOpened || this.m_newGrid){
      throw new GridException("getFloats: Grid not opened");
		}

    if(layer>=this.m_NL){
      throw new GridException("getFloats: layer index out of range");
    }

    if(arrayCols < cols)
      throw new GridException("getFloats: arrayCols < cols");
		
		// Float-as-short layers can also be read as floats.
		if(!this.isCellTypeFloatAsShort(layer) && !this.isCellTypeFloat(layer)){
			throw new GridException("getFloats: grid cell is not byte");
		}
		
		if((startCol+cols)> m_cols || (startRow+rows)> m_rows ){
			throw new GridException("getFloats: Out of Range");
		}

    int C1 = (int)Math.floor((double) startCol / m_colsPerTile);
		int C2 = (int)Math.floor((double)(startCol + cols - 1) / m_colsPerTile);
		int R1 = (int)Math.floor((double)startRow / m_rowsPerTile);
		int R2 = (int)Math.floor((double)(startRow + rows - 1) / m_rowsPerTile);
		
		for(int R = R1; R <= R2; R++)
		{
			for(int C = C1; C <= C2; C++)
			{
				//getting the sub cols, rows of each tile from the read cols, rows
				int SC, EC, cols_new;
				if(C == C1)
					SC = startCol - C1 * m_colsPerTile;
				else
					SC = 0;
				if(C == C2)
					EC = startCol + cols - C2 * m_colsPerTile;
				else
					EC = m_colsPerTile;
				cols_new = EC - SC;
				int SR, ER, rows_new;
				if(R == R1)
					SR = startRow - R1 * m_rowsPerTile;
				else
					SR = 0;
				if(R == R2)
					ER = startRow + rows - R2 * m_rowsPerTile;
				else
					ER = m_rowsPerTile;
				rows_new = ER - SR;
				float []temp = new float[cols_new * rows_new];
				if(!gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C])
				{
					grids[layer * m_NTW * m_NTL + R * m_NTW + C].open(null, gridNames[layer * m_NTW * m_NTL + R * m_NTW + C], !this.readOnly);
					gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C] = true;
				}
				grids[layer * m_NTW * m_NTL + R * m_NTW + C].getFloats(temp, cols_new, SC, SR, cols_new, rows_new);
				int r_ind, c_ind;
				r_ind = R * m_rowsPerTile + SR - startRow;
				c_ind = C * m_colsPerTile + SC - startCol;
				for(int i = 0; i < rows_new; i++)
				for( int j = 0; j < cols_new; j++){
					cells[(r_ind + i) * arrayCols + c_ind + j] = temp[i * cols_new + j];
				}
				temp = null; //free temp
			}
		}
  }
	
	/**
	 * Gets the float at the specified point in the first layer.
   * @param point The specified DoublePoint.
	 * @return The float value at the point.
	 * @exception GridException DoublePoint is outside of grid or no grid open.
	 */
	public float getFloatAtPoint( DoublePoint point )
    throws GridException {
      return this.getFloatAtPoint(point, 0);
    }

	/**
	 * Gets the float at the layer and the specified point.
   * @param point The specified DoublePoint.
	 * @param layer int grid layer index, from 0
	 * @return The float value at the point.
	 * @exception GridException DoublePoint is outside of grid or no grid open.
	 */
	public float getFloatAtPoint( DoublePoint point , int layer)
    throws GridException {
		if( m_isOpened == false || m_newGrid){
			throw new GridException("getFloatAtPoint: grid not opened");
		}
		
    if(layer>=this.m_NL){
			throw new GridException("getFloatAtPoint: layer index out of range.");
		}
    
    // Finds the tile holding the point from its column and row; colFromPoint and rowFromPoint
    // throw for points off the grid.
    int C = (int)Math.floor((double)this.colFromPoint(point)/m_colsPerTile);
		int R = (int)Math.floor((double)this.rowFromPoint(point)/m_rowsPerTile);
		// A point on the outer half-cell edge can map one column or row past the last. This check
		// keeps such a point from indexing beyond the last tile.
		if(C >= this.m_NTW || R >= this.m_NTL)
			throw new GridException("getFloatAtPoint: point is out of grid boundary.");
	  if(!gridsOpened[layer * this.m_NTW * this.m_NTL+ R*this.m_NTW + C]){
	  	grids[layer * this.m_NTW * this.m_NTL+ R*this.m_NTW + C].open(null, gridNames[layer * this.m_NTW * this.m_NTL+ R*this.m_NTW + C],!this.readOnly);
	  	gridsOpened[layer *this. m_NTW *this. m_NTL+ R*this.m_NTW + C] = true;
	  }
		//Let the sub grid throw the exception
		return grids[layer * this.m_NTW * this.m_NTL+ R*this.m_NTW + C].getFloatAtPoint(point);
    }

	/**
	 * Gets the short at the specified point in the first layer of a grid.
   * @param point The specified DoublePoint.
	 * @return The short value at the point.
	 * @exception GridException DoublePoint is outside of grid or no grid open.
	 */
	public short getShortAtPoint( DoublePoint point )
    throws GridException {
    return this.getShortAtPoint(point, 0);
  }

	/**
	 * Gets the short at the specified point.
   * @param point The specified DoublePoint.
	 * @param layer int grid layer index, from 0
	 * @return The short value at the point.
	 * @exception GridException DoublePoint is outside of grid or no grid open.
	 */
	public short getShortAtPoint( DoublePoint point , int layer)
    throws GridException {
		if( m_isOpened == false || m_newGrid){
			throw new GridException("getShortAtPoint: grid not opened");
		}
		
    if(layer>=m_NL){
			throw new GridException("getShortAtPoint: layer index out of range.");
		}

    int C = (int)Math.floor((double)this.colFromPoint(point)/m_colsPerTile);
		int R = (int)Math.floor((double)this.rowFromPoint(point)/m_rowsPerTile);
		if(C >= this.m_NTW || R >= this.m_NTL)
			throw new GridException("getFloatAtPoint: point is out of grid boundary.");
		
		if(!this.gridsOpened[layer * this.m_NTW * this.m_NTL + R*m_NTW + C]){
	  	grids[layer * this.m_NTW * this.m_NTL + R*m_NTW + C].open(null, gridNames[layer * this.m_NTW * this.m_NTL + R*m_NTW + C],!this.readOnly);
	  	gridsOpened[layer * this.m_NTW * this.m_NTL + R*m_NTW + C] = true;
	  }
	  //Let the sub grid throw the exception
	  return grids[layer * this.m_NTW * this.m_NTL + R*m_NTW + C].getShortAtPoint(point);

    }

	/**
	 * Gets the byte at the specified point.
	 * @param point The specified DoublePoint.
	 * @return The byte value at the point.
	 * @exception GridException DoublePoint is outside of grid or no grid open.
	 */
	public byte getByteAtPoint( DoublePoint point )
    throws GridException {
    return this.getByteAtPoint(point, 0);
  }

	/**
	 * Gets the byte at the specified point.
	 * @param point The specified DoublePoint.
	 * @param layer int grid layer index, from 0
	 * @return The byte value at the point.
	 * @exception GridException DoublePoint is outside of grid or no grid open.
	 */
	public byte getByteAtPoint( DoublePoint point , int layer)
    throws GridException {
			
		if( m_isOpened == false || m_newGrid){
			throw new GridException("getByteAtPoint: grid not opened");
		}
		
    if(layer>=m_NL){
			throw new GridException("getByteAtPoint: layer index out of range.");
		}

    int C = (int)Math.floor((double)this.colFromPoint(point)/m_colsPerTile);
		int R = (int)Math.floor((double)this.rowFromPoint(point)/m_rowsPerTile);
		if(C >= this.m_NTW || R >= this.m_NTL)
			throw new GridException("getFloatAtPoint: point is out of grid boundary.");
		if(!this.gridsOpened[layer * this.m_NTW * this.m_NTL + R*m_NTW + C]){
	  	grids[layer * this.m_NTW * this.m_NTL + R*m_NTW + C].open( null, gridNames[layer * this.m_NTW * this.m_NTL + R*m_NTW + C],!this.readOnly);
	  	gridsOpened[layer * this.m_NTW * this.m_NTL + R*m_NTW + C] = true;
	  }
	  //Let the sub grid throw the exception
	  return grids[layer * this.m_NTW * this.m_NTL + R*m_NTW + C].getByteAtPoint(point);
    }


  //----------------------- Grid Editing Methods --------------------
  

	/**
	 * Sets the bytes (in natural x-y row order) in the specified rectangular window of cells.
	 *
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to set.
	 * @param rows The height of the rectangle to set.
	 */
  public void setBytes(byte[] cells, int arrayCols,
		       int startCol, int startRow,
		       int cols, int rows)
    throws GridException {
    	this.setBytes(cells, arrayCols, startCol, startRow, cols, rows, 0);
  }

	/**
	 * Sets the bytes (in natural x-y row order) in the specified rectangular window of cells.
	 *
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to set.
	 * @param rows The height of the rectangle to set.
	 * @param layer int grid layer index, from 0
	 */
  public void setBytes(byte[] cells, int arrayCols,
		       int startCol, int startRow,
		       int cols, int rows, int layer)
    throws GridException {

    if(!m_isOpened || this.m_newGrid ){
      throw new GridException("setBytes: grid not opened or not been created");
    }
    
    if(this.readOnly){
    	throw new GridException("setBytes: grid is read only.");
    }

    if(layer>=this.m_NL){
    	throw new GridException("getBytes: layer index out of range");
    }
    
    if(arrayCols<cols){
      throw new GridException("setBytes: arrayCols < cols");
    }

    if(!this.isCellTypeByte(layer))
      throw new GridException("setBytes: grid layer cell is not byte");

    if((startCol+cols)> m_cols ||
       (startRow+rows)> m_rows ){
      throw new GridException("setBytes: Out of Range");
    }

		int C1 = (int)Math.floor((double)startCol / m_colsPerTile);
		int C2 = (int)Math.floor((double)(startCol + cols - 1) / m_colsPerTile);
		int R1 = (int)Math.floor((double)startRow / m_rowsPerTile);
		int R2 = (int)Math.floor((double)(startRow + rows - 1) / m_rowsPerTile);
		
		for(int R = R1; R <= R2; R++)
		{
			for(int C = C1; C <= C2; C++)
			{
				//getting the sub cols, rows of each tile from the read cols, rows
				int SC, EC, cols_new;
				if(C == C1)
					SC = startCol - C1 * m_colsPerTile;
				else
					SC = 0;
				if(C == C2)
					EC = startCol + cols - C2 * m_colsPerTile;
				else
					EC = m_colsPerTile;
				cols_new = EC - SC;
				int SR, ER, rows_new;
				if(R == R1)
					SR = startRow - R1 * m_rowsPerTile;
				else
					SR = 0;
				if(R == R2)
					ER = startRow + rows - R2 * m_rowsPerTile;
				else
					ER = m_rowsPerTile;
				rows_new = ER - SR;
				int r_ind, c_ind;
				r_ind = R * m_rowsPerTile + SR - startRow;
				c_ind = C * m_colsPerTile + SC - startCol;
				// Copies the tile's part out of the caller's array into a packed buffer of width
				// cols_new; the tile sees only its own coordinates SC and SR.
				byte []temp = new byte[cols_new * rows_new];
				for(int i = 0; i < rows_new; i++)
					for(int j = 0; j < cols_new; j++)
						temp[i * cols_new + j] = cells[(r_ind + i) * arrayCols + c_ind + j];
				if(!gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C])
				{
					grids[layer * m_NTW * m_NTL + R * m_NTW + C].open(null, gridNames[layer * m_NTW * m_NTL + R * m_NTW + C], !this.readOnly);
					gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C] = true;
				}
				grids[layer * m_NTW * m_NTL + R * m_NTW + C].setBytes(temp, cols_new, SC, SR, cols_new, rows_new);
				temp = null; //free temp
			}
		}
  }

	
	/**
	 * Sets the shorts (in natural x-y row order) in the specified rectangular window of cells.
	 *
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to set.
	 * @param rows The height of the rectangle to set.
	 */
  public void setShorts(short[] cells, int arrayCols,
			int startCol, int startRow,
			int cols, int rows)
    throws GridException {
    	this.setShorts(cells, arrayCols, startCol, startRow, cols, rows, 0);
  }

	/**
	 * Sets the shorts (in natural x-y row order) in the specified rectangular window of cells.
	 *
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to set.
	 * @param rows The height of the rectangle to set.
	 * @param layer int grid layer index, from 0
	 */
  public void setShorts(short[] cells, int arrayCols,
			int startCol, int startRow,
			int cols, int rows, int layer)
    throws GridException {

    if( !m_isOpened || this.m_newGrid ){
      throw new GridException("setShorts: grid not opened or not been created");
    }

    if(this.readOnly){
    	throw new GridException("setShorts: grid is read only.");
    }

    if(layer>=this.m_NL){
    	throw new GridException("setShorts: layer index out of range.");
    }

    if(arrayCols<cols){
      throw new GridException("setShorts: arrayCols < cols");
    }

  	// Byte layers also accept shorts.
  	if(!this.isCellTypeShort(layer) && !this.isCellTypeByte(layer))
  		throw new GridException("setShorts: grid cell is not short or byte");
      

    if((startCol+cols)> m_cols ||
       (startRow+rows)> m_rows ){
      throw new GridException("setShorts: Out of Range");
    }

		// The tiles are split the same way as in setBytes.
		int C1 = (int)Math.floor((double)startCol / m_colsPerTile);
		int C2 = (int)Math.floor((double)(startCol + cols - 1) / m_colsPerTile);
		int R1 = (int)Math.floor((double)startRow / m_rowsPerTile);
		int R2 = (int)Math.floor((double)(startRow + rows - 1) / m_rowsPerTile);
		
		for(int R = R1; R <= R2; R++)
		{
			for(int C = C1; C <= C2; C++)
			{
				//getting the sub cols, rows of each tile from the read cols, rows
				int SC, EC, cols_new;
				if(C == C1)
					SC = startCol - C1 * m_colsPerTile;
				else
					SC = 0;
				if(C == C2)
					EC = startCol + cols - C2 * m_colsPerTile;
				else
					EC = m_colsPerTile;
				cols_new = EC - SC;
				int SR, ER, rows_new;
				if(R == R1)
					SR = startRow - R1 * m_rowsPerTile;
				else
					SR = 0;
				if(R == R2)
					ER = startRow + rows - R2 * m_rowsPerTile;
				else
					ER = m_rowsPerTile;
				rows_new = ER - SR;
				int r_ind, c_ind;
				r_ind = R * m_rowsPerTile + SR - startRow;
				c_ind = C * m_colsPerTile + SC - startCol;
				short []temp = new short[cols_new * rows_new];
				for(int i = 0; i < rows_new; i++)
					for(int j = 0; j < cols_new; j++)
						temp[i * cols_new + j] = cells[(r_ind + i) * arrayCols + c_ind + j];
				if(!gridsOpened[layer * m_NTW * m_NTL +R * m_NTW + C])
				{
					grids[layer * m_NTW * m_NTL +R * m_NTW + C].open(null, gridNames[layer * m_NTW * m_NTL +R * m_NTW + C], !this.readOnly);
					gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C] = true;
				}
				grids[layer * m_NTW * m_NTL + R * m_NTW + C].setShorts(temp, cols_new, SC, SR, cols_new, rows_new);
				temp = null; //free temp
			}
		}
  }

	/**
	 * Sets the ushorts (in natural x-y row order) in the specified rectangular window of cells.
	 *
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to set.
	 * @param rows The height of the rectangle to set.
	 */
  public void setUShorts(int[] cells, int arrayCols,
			int startCol, int startRow,
			int cols, int rows)
    throws GridException{
		setUShorts(cells,arrayCols,startCol,startRow,
							 cols,rows,0);
  }

	/**
	 * Sets the ushorts (in natural x-y row order) in the specified rectangular window of cells.
	 *
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to set.
	 * @param rows The height of the rectangle to set.
	 * @param layer int grid layer index, from 0
	 */
  public void setUShorts(int[] cells, int arrayCols,
			int startCol, int startRow,
			int cols, int rows, int layer)
    throws GridException {

    if(!m_isOpened || this.m_newGrid ){
      throw new GridException("setUShorts: grid not opened or not been created");
    }

    if(this.readOnly){
    	throw new GridException("setUShorts: grid is read only.");
    }
    
    if(layer >= this.m_NL){
    	throw new GridException("setUShorts: layer index out of range.");
    }
    
    if(arrayCols < cols){
      throw new GridException("setUShorts: arrayCols < cols");
    }

    // Short and float-as-short layers accept unsigned values held in ints.
    if(!this.isCellTypeShort(layer) && !this.isCellTypeFloatAsShort(layer))
  		throw new GridException("setUShorts: grid cell is not short");

    if((startCol + cols) > m_cols ||
       (startRow + rows) > m_rows ){
      throw new GridException("setUShorts: Out of Range");
    }
		
		int C1 = (int)Math.floor((double)startCol / m_colsPerTile);
		int C2 = (int)Math.floor((double)(startCol + cols - 1) / m_colsPerTile);
		int R1 = (int)Math.floor((double)startRow / m_rowsPerTile);
		int R2 = (int)Math.floor((double)(startRow + rows - 1) / m_rowsPerTile);
		
		for(int R = R1; R <= R2; R++)
		{
			for(int C = C1; C <= C2; C++)
			{
				//getting the sub cols, rows of each tile from the read cols, rows
				int SC, EC, cols_new;
				if(C == C1)
					SC = startCol - C1 * m_colsPerTile;
				else
					SC = 0;
				if(C == C2)
					EC = startCol + cols - C2 * m_colsPerTile;
				else
					EC = m_colsPerTile;
				cols_new = EC - SC;
				int SR, ER, rows_new;
				if(R == R1)
					SR = startRow - R1 * m_rowsPerTile;
				else
					SR = 0;
				if(R == R2)
					ER = startRow + rows - R2 * m_rowsPerTile;
				else
					ER = m_rowsPerTile;
				rows_new = ER - SR;
				int r_ind, c_ind;
				r_ind = R * m_rowsPerTile + SR - startRow;
				c_ind = C * m_colsPerTile + SC - startCol;
				int []temp = new int[cols_new * rows_new];
				for(int i = 0; i < rows_new; i++)
					for(int j = 0; j < cols_new; j++)
						temp[i * cols_new + j] = cells[(r_ind + i) * arrayCols + c_ind + j];
				if(!gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C])
				{
					grids[layer * m_NTW * m_NTL + R * m_NTW + C].open(null, gridNames[layer * m_NTW * m_NTL + R * m_NTW + C], !this.readOnly);
					gridsOpened[layer * m_NTW * m_NTL +  R * m_NTW + C] = true;
				}
				grids[layer * m_NTW * m_NTL + R * m_NTW + C].setUShorts(temp, cols_new, SC, SR, cols_new, rows_new);
				temp = null; //free temp
			}
		}
  }

	/**
	 * Sets the floats (in natural x-y row order) in the specified rectangular window of cells.
	 *
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to set.
	 * @param rows The height of the rectangle to set.
	 */
  public void setFloats(float[] cells, int arrayCols,
			int startCol, int startRow,
			int cols, int rows)
    throws GridException{
	  setFloats(cells,arrayCols,startCol,startRow,
							 cols,rows,0);
  }
	
	/**
	 * Sets the floats (in natural x-y row order) in the specified rectangular window of cells.
	 *
   * @param cells  User-supplied 1-D rectangular array.
	 * @param arrayCols The width of the new array in number of cells.
   * @param startCol  Indexed from left, starts at 0.
   * @param startRow  Indexed from top, starts at 0.
	 * @param cols The width of the rectangle to set.
	 * @param rows The height of the rectangle to set.
	 * @param layer int grid layer index, from 0
	 */
  public void setFloats(float[] cells, int arrayCols,
			int startCol, int startRow,
			int cols, int rows, int layer)
    throws GridException {

    if(!m_isOpened || this.m_newGrid ){
      throw new GridException("setFloats: grid not opened or not been created");
    }

    if(this.readOnly){
    	throw new GridException("setFloats: grid is read only.");
    }

    if(layer>=this.m_NL){
    	throw new GridException("setFloats: layer index out of range.");
    }

    if(arrayCols < cols){
      throw new GridException("setFloats: arrayCols < cols");
    }

    // Float-as-short layers also accept floats.
    if(!this.isCellTypeFloat(layer) && !this.isCellTypeFloatAsShort(layer))
  		throw new GridException("setFloats: grid cell is not float");

    if((startCol + cols) > m_cols ||
       (startRow + rows) > m_rows ){
      throw new GridException("setFloats: Out of Range");
    }
		
		int C1 = (int)Math.floor((double)startCol / m_colsPerTile);
		int C2 = (int)Math.floor((double)(startCol + cols - 1) / m_colsPerTile);
		int R1 = (int)Math.floor((double)startRow / m_rowsPerTile);
		int R2 = (int)Math.floor((double)(startRow + rows - 1) / m_rowsPerTile);
		
		for(int R = R1; R <= R2; R++)
		{
			for(int C = C1; C <= C2; C++)
			{
				//getting the sub cols, rows of each tile from the read cols, rows
				int SC, EC, cols_new;
				if(C == C1)
					SC = startCol - C1 * m_colsPerTile;
				else
					SC = 0;
				if(C == C2)
					EC = startCol + cols - C2 * m_colsPerTile;
				else
					EC = m_colsPerTile;
				cols_new = EC - SC;
				int SR, ER, rows_new;
				if(R == R1)
					SR = startRow - R1 * m_rowsPerTile;
				else
					SR = 0;
				if(R == R2)
					ER = startRow + rows - R2 * m_rowsPerTile;
				else
					ER = m_rowsPerTile;
				rows_new = ER - SR;
				int r_ind, c_ind;
				r_ind = R * m_rowsPerTile + SR - startRow;
				c_ind = C * m_colsPerTile + SC - startCol;
				float []temp = new float[cols_new * rows_new];
				for(int i = 0; i < rows_new; i++)
					for(int j = 0; j < cols_new; j++)
						temp[i * cols_new + j] = cells[(r_ind + i) * arrayCols + c_ind + j];
				if(!gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C])
				{
					grids[layer * m_NTW * m_NTL + R * m_NTW + C].open(null, gridNames[layer * m_NTW * m_NTL + R * m_NTW + C], !this.readOnly);
					gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C] = true;
				}
				grids[layer * m_NTW * m_NTL + R * m_NTW + C].setFloats(temp, cols_new, SC, SR, cols_new, rows_new);
				temp = null; //free temp
			}
		}
  }

	/**
	 * Sets the color points of the first layer.
	 * The parameter is a Vector of Vectors.  Zeroth element
	 * is an instance of Color that is the lowest color and
	 * first element is a Color that is the highest color.
	 * Second, Third, etc. elements are instances of DoublePoint
	 * with the Vector of Color as the second parameter.
	 * DoublePoint.x is the min grid value and DoublePoint.y is
	 * the max grid value.
	 */
  public void setGridColorPoints(Vector gridColorPoints)
  	throws GridException {	
  	setGridColorPoints(gridColorPoints,0);
  }

	/**
	 * Sets the color points of every tile of a layer.
	 * The parameter is a Vector of Vectors.  Zeroth element
	 * is an instance of Color that is the lowest color and
	 * first element is a Color that is the highest color.
	 * Second, Third, etc. elements are instances of DoublePoint
	 * with the Vector of Color as the second parameter.
	 * DoublePoint.x is the min grid value and DoublePoint.y is
	 * the max grid value.
	 */
  public void setGridColorPoints(Vector gridColorPoints,int layer)
  throws GridException {	

  	if( m_isOpened == false || m_newGrid){
      throw new GridException("setGridColorPoints: grid not opened or not been created");
    }

    if(layer >= this.m_NL){
    	throw new GridException("setGridColorPoints: layer index out of range.");
    }

		if(!this.isNumeric(layer))
  		throw new GridException("setGridColorPoints: can not set color points for a classified grid layer.");

  	if(this.readOnly)
  		throw new GridException("setGridColorPoints: grid is read only.");

			// Every tile of the layer gets the same color points, so all tiles render alike.
			for(int r = 0; r < this.m_NTL; r++)
					for(int c = 0; c < this.m_NTW; c++){
							if(!gridsOpened[layer * m_NTW * m_NTL + r * m_NTW + c ]){
						    grids[layer * m_NTW * m_NTL + r * m_NTW + c ].open(null, gridNames[layer * m_NTW * m_NTL + r * m_NTW + c ],!this.readOnly);
						    gridsOpened[layer * m_NTW * m_NTL + r * m_NTW + c ] = true;
					    }
					    grids[layer * m_NTW * m_NTL + r * m_NTW + c ].setGridColorPoints(gridColorPoints);
						}  	
  }

	/**
	 * The parameter is a Vector of DoublePoints.  Zeroth element
	 * is an instance of Color that is the lowest color and
	 * first element is an instance of String that is the classification name.
   *
	 */
  public void setGridColorClassifications(Vector  gridColorClasses)
    throws GridException {
    setGridColorClassifications(gridColorClasses, 0);
  }

	/**
	 * The parameter is a Vector of DoublePoints.  Zeroth element
	 * is an instance of Color that is the lowest color and
	 * first element is an instance of String that is the classification name.
   *
	 */
  public void setGridColorClassifications(Vector  gridColorClasses, int layer)
    throws GridException {
  	if( m_isOpened == false || m_newGrid){
      throw new GridException("setGridColorClassifications: grid not opened or not been created");
    }
  	
  	if(layer >= this.m_NL){
    	throw new GridException("setGridColorClassifications: layer index out of range.");
    }

  	if(this.readOnly)
  		throw new GridException("setGridColorClassifications: grid is read only.");
  	
  	for(int r = 0; r < this.m_NTL; r++)
					for(int c = 0; c < this.m_NTW; c++){
							if(!gridsOpened[layer * m_NTW * m_NTL + r * m_NTW + c ]){
						    grids[layer * m_NTW * m_NTL + r * m_NTW + c ].open(null, gridNames[layer * m_NTW * m_NTL + r * m_NTW + c ],!this.readOnly);
						    gridsOpened[layer * m_NTW * m_NTL + r * m_NTW + c ] = true;
					    }			
						grids[layer * m_NTW * m_NTL + r * m_NTW + c ].setGridColorClassifications(gridColorClasses);
					}
   
	}


	/**
	 * Check to see if grid cells are numeric values.
	 * @return true if grid cells are not classified, otherwise false or no valid grid.
	 */
  public boolean isNumeric(){
  	return this.isNumeric(0);
  }

	/**
	 * Check to see if grid layer cells are numeric values.
	 * @return true if grid layer cells are not classified, otherwise false or no valid grid.
	 */
  public boolean isNumeric(int layer){
  	if( m_isOpened == false || layer >= this.m_NL ){
    	return false;
    }
  	// Only float-as-short (16) and float (32) count as numeric.
  	return ( this.layerTypes[layer] == 16 || this.layerTypes[layer] == 32);
  }

	/**
	 * Set this to be a numeric grid  If type is already numeric
	 * this is a no-op, but if not already numeric it changes
	 * the cell type to numeric WITHOUT changing grid data.
   * 
	 * Can not call if grid is already created.
	 */
  public void setNumeric()
    throws GridException{
    setNumeric(0);
  }

	/**
	 * Set this grid layer to be a numeric grid  If type is already numeric
	 * this is a no-op, but if not already numeric it changes
	 * the cell type to numeric WITHOUT changing grid data.
   * 
	 * Can not call if grid is already created.
	 */
  public void setNumeric(int layer)
    throws GridException{
  	if(!this.m_newGrid){
  		throw new GridException("setNumeric: cannot change type of existing grid.");
  	}else if(layer >= this.m_NL){
  		throw new GridException("setNumeric: layer index out of range.");
  	}else{
  		// Keeps only the high nibble, so 18 and 17 become 16, and 34 and 33 become 32.
  		layerTypes[layer] &= 0xF0;
  	}
  }
  
	/**
	 * Check to see if grid cells are classified.
	 * @return true if grid cells are classified, otherwise false or no valid grid.
	 */
  public boolean isClassified(){
  	return isClassified(0);
  }
  
	/**
	 * Check to see if grid layer cells are classified.
	 * @return true if grid cells are classified, otherwise false or no valid grid.
   * @param layer index of a layer
	 */
  public boolean isClassified(int layer){
  	if( m_isOpened == false ){
    	return false;
    }
  	return (	this.layerTypes[layer] == 18 || 
  						this.layerTypes[layer] == 34 || 
  						this.layerTypes[layer] == 17 || 
  						this.layerTypes[layer] == 33);
  }
  
	/**
	 * Set this to be a classified grid  If type is already classified
	 * this is a no-op, but if not already classified it changes
	 * the cell type to classified WITHOUT changing grid data.
   * 
	 * Can not call if grid is already created.
	 */
  public void setClassified()
    throws GridException{
  	setClassified(0);
  }
  
	/**
	 * Set this grid layer to be a classified grid  If type is already classified
	 * this is a no-op, but if not already classified it changes
	 * the cell type to classified WITHOUT changing grid data.
   * 
	 * Can not call if grid is already created.
   * @param layer index of a layer
	 */
  public void setClassified(int layer)
    throws GridException{
  	if(!this.m_newGrid){
  		throw new GridException("setClassified: cannot change type of existing grid.");
  	}else if(layer >= this.m_NL){
  		throw new GridException("setClassified: layer index out of range.");
  	}else{
  		layerTypes[layer] &= 0x33;
  	}
  }
  
  
	/**
	 * Check to see if grid cells are classified by text strings.
	 * @return true if grid colors classified by text strings.
	 */
  public boolean isGridColorClassificationText(){
  	return isGridColorClassificationText(0);
  }

	/**
	 * Check to see if grid layer cells are classified by text strings.
	 * @return true if grid colors classified by text strings.
	 */
  public boolean isGridColorClassificationText(int layer){
		if( m_isOpened == false || layer >= this.m_NL){
    	return false;
    }	
  	return (this.layerTypes[layer] == 34 || this.layerTypes[layer] == 33);
  }
  
	/**
	 * Set this grid to be classified by texts.
   * 
	 * Can not call if grid is already created.
	 */
  public void setGridColorClassificationText()
    throws GridException{
  	setGridColorClassificationText(0);
  }
  	
	/**
	 * Set this grid layer to be classified by texts.
   * 
	 * Can not call if grid is already created.
   * @param layer index of a layer
	 */
  public void setGridColorClassificationText(int layer)
    throws GridException{
  	if (!this.m_newGrid){
  		throw new GridException("setGridColorClassificationText: cannot change type of existing grid.");
  	} else if (this.isNumeric(layer)) {
  		throw new GridException("setGridColorClassificationText: cannot call this method for numeric grid.");
  	} else if(layer >= this.m_NL){
  		throw new GridException("setGridColorClassificationText: layer index out of range.");
  	} else {
  		// Joined with a byte (0x02) or short (0x01) bit this gives 34 or 33.
  		layerTypes[layer] |= 0x20;
  	}
  }
  
	/**
	 * Check to see if grid cells are classified by number values.
	 * @return true if grid colors classified by number values.
	 */
  public boolean isGridColorClassificationNum(){
  	return isGridColorClassificationNum(0);
  }
  
	/**
	 * Check to see if grid layer colors are classified by number values.
	 * @return true if grid colors classified by number values.
   * @param layer index of a layer
	 */
  public boolean isGridColorClassificationNum(int layer){
  	if (m_isOpened == false || layer >= this.m_NL) {
  		return false;
  	}
  	return (this.layerTypes[layer] == 18 || this.layerTypes[layer] == 17);
  }
  
	/**
	 * Set this grid to be classified by number values.
   * 
	 * Can not call if grid is already created.
	 */
  public void setGridColorClassificationNum()
    throws GridException{
  	setGridColorClassificationNum(0);
  }
  
	/**
	 * Set this grid layer to be classified by number values.
   * 
	 * Can not call if grid is already created.
   * @param layer index of a layer
	 */
  public void setGridColorClassificationNum(int layer)
    throws GridException{
  	if (!this.m_newGrid){
  		throw new GridException("setGridColorClassificationNum: cannot change type of existing grid.");
  	} else if (this.isNumeric(layer)){
  		throw new GridException("setGridColorClassificationNum: cannot call this method for numeric grid.");
  	} else if (layer >= this.m_NL){
  		throw new GridException("setGridColorClassificationNum: layer index out of range.");
  	}else {
  		// Joined with a byte (0x02) or short (0x01) bit this gives 18 or 17.
  		layerTypes[layer] |= 0x10;
  	}
  }
	
  
	/**
	 * The return value is a Vector of DoublePoints.  Zeroth element
	 * is an instance of Color that is the lowest color and
	 * first element is an instance of String that is the classification name.
   *
	 */
  public Vector getGridColorClassifications()
    throws GridException {
    return this.getGridColorClassifications(0);
  }

	/**
	 * The return value is a Vector of DoublePoints.  Zeroth element
	 * is an instance of Color that is the lowest color and
	 * first element is an instance of String that is the classification name.
   *
	 */
  public Vector getGridColorClassifications(int layer)
    throws GridException{
  	if (m_isOpened == false || this.m_newGrid){
      throw new GridException("getGridColorClassifications: grid not open");
    }else if(layer >= this.m_NL){
  		throw new GridException("getGridColorClassifications: layer index out of range.");
  	} else if (this.isNumeric(layer)){
  		throw new GridException("getGridColorClassifications: cannot be called for numeric grid layer.");
  	} else {
  		// Classifications are read from the layer's first tile; the setter writes them to every
  		// tile.
  		if(!gridsOpened[layer * m_NTW * m_NTL +0]){
			 	grids[layer * m_NTW * m_NTL +0].open(null, gridNames[layer * m_NTW * m_NTL +0],!this.readOnly);
			 	gridsOpened[layer * m_NTW * m_NTL +0] = true;
			 }
    	return grids[layer * m_NTW * m_NTL +0].getGridColorClassifications();
  	}
  }
  
  
	/**
	 * The return value is a Vector of Vectors.  Zeroth element
	 * is an instance of Color that is the lowest color and
	 * first element is a Color that is the highest color.
	 * Second, Third, etc. elements are instances of DoublePoint
	 * with the Vector of Color as the second parameter.
	 * DoublePoint.x is the min grid value and DoublePoint.y is
	 * the max grid value.
	 *
	 */
  public Vector getGridColorPoints()
    throws GridException {
    return this.getGridColorPoints(0);
  }

	/**
	 * The return value is a Vector of Vectors.  Zeroth element
	 * is an instance of Color that is the lowest color and
	 * first element is a Color that is the highest color.
	 * Second, Third, etc. elements are instances of DoublePoint
	 * with the Vector of Color as the second parameter.
	 * DoublePoint.x is the min grid value and DoublePoint.y is
	 * the max grid value.
	 *
	 */
  public Vector getGridColorPoints(int layer)
    throws GridException{
  	if ( m_isOpened == false || this.m_newGrid) {
      throw new GridException("getGridColorPoints: grid not open");
    }else if(layer >= this.m_NL){
  		throw new GridException("getGridColorPoints: layer index out of range.");
  	}else if (!this.isNumeric(layer)) {
  		throw new GridException("getGridColorPoints: cannot be called for classified grid.");
  	}else {
  		if(!gridsOpened[layer * m_NTW * m_NTL +0]){
			 	grids[layer * m_NTW * m_NTL +0].open(null, gridNames[layer * m_NTW * m_NTL +0],!this.readOnly);
			 	gridsOpened[layer * m_NTW * m_NTL +0] = true;
			 }
			 return grids[layer * m_NTW * m_NTL +0].getGridColorPoints();
  	}
  }
  
  /**
   * Returns the grid file name.
   * 
   * @return the full pathname of the grid file, or null if the grid is not open.
   */
  public String getName(){
  	if( !m_isOpened )
 	 return null;
	 	return m_gridFile;
  }
  
  /**
   * Returns the Connection used to access the table.
   * @return always null.
   */
  public Connection getConnection(){
      return null;
  }

  /**
   * Writes the .grs header and layer blocks at the offsets open() reads, and writes the .tab file
   * when the grid is new. On success the grid is left open and no longer new. A file name not
   * ending in .grs gets a SQLException.
   */
  private void SaveGRS()
  	throws Exception
  {
  	//open the grid file
  	LittleEndianRandomAccessor lera = new LittleEndianRandomAccessor(m_gridFile, "rw");
  	lera.seek(0);
  	lera.writeBytes("HGPCS");
  	lera.writeLittleEndianFloat(SUPERGRID_VERSION);
  	
  	//Write Super Grid Properties
  	lera.seek(13);
		lera.writeLittleEndianDouble(m_extent.xmin);
		lera.writeLittleEndianDouble(m_extent.xmax);
		lera.writeLittleEndianDouble(m_extent.ymin);
		lera.writeLittleEndianDouble(m_extent.ymax);
		lera.seek(61);
		if(m_descr != null)
		{
			// The field runs from 61 to 92, matching the 32-byte read in open(). Longer text is
			// cut, and m_descr itself keeps the cut value.
			if(m_descr.length()>32){
        m_descr = m_descr.substring(0, 32);
    	}
			lera.writeBytes(m_descr);
		}
		lera.seek(128);
		// open() uses these 32-bit counts only when the 16-bit column count at offset 9 reads 0;
		// SaveGRS writes the counts only here.
		lera.writeLittleEndianInt(m_cols);
		lera.writeLittleEndianInt(m_rows);
		lera.seek(146);
		lera.writeLittleEndianInt(m_NL);
		lera.writeLittleEndianInt(m_colsPerTile);
		lera.writeLittleEndianInt(m_rowsPerTile);
		lera.writeLittleEndianInt(m_NTW);
		lera.writeLittleEndianInt(m_NTL);
		lera.seek(256);
	  // The field runs from 256 to 511. open() stops at the first zero byte or after 256 bytes.
	  if(m_coordSys.length()>256){
      m_coordSys = m_coordSys.substring(0, 256);
    }
		lera.writeBytes(m_coordSys);
		lera.seek(1023);
		lera.writeByte(3);
		//reserve the layer offset table
		lera.seek(1024 + 8 * (m_NL - 1));
		// Seeking to the last 8-byte slot and writing it sizes the layer offset table. It also
		// leaves the stream at 1024 + 8 * m_NL, where the first layer block starts; with 2 layers
		// that is 1040. The slots are filled in after all block lengths are known.
		lera.writeLittleEndianLong(0);
	if(this.m_gridFile.toLowerCase().endsWith(".grs"))
	{
	  	//Write Sub Grid Properties
		String prefix = m_gridFile.substring(0, m_gridFile.length() - 4);
		int []length = new int[m_NL];
		for(int layer = 0; layer < m_NL; layer ++)
		{
			// Placeholder for the block length, overwritten once length[layer] is known.
			lera.writeLittleEndianInt(0);
			lera.writeLittleEndianInt(layerTypes[layer]);
			lera.writeLittleEndianInt(0);
			lera.writeLittleEndianInt(m_AFL);
			// m_AFL extra bytes per layer; this is 0 for a grid built by create(), so nothing is
			// skipped.
			lera.skipBytes(m_AFL);
			// The block length covers the four ints plus the extra bytes, then 2 plus the name
			// length for each tile. One tile named g_L0_R0_C0.tab (14 characters) gives 16 + 16 =
			// 32.
			length[layer] = 16 + m_AFL;
			for(int t_row = 0; t_row < m_NTL; t_row++)
				for(int t_col = 0; t_col< m_NTW; t_col++)
				{
					//write tile table file path
					int tile_len= gridNames[layer * m_NTW * m_NTL + t_row * m_NTW + t_col].length();
					// Each name is written as a 16-bit length followed by raw bytes, read back
					// with ReadLittleEndianUShort. The names from create() are relative and are
					// resolved against the file's directory on open.
					lera.writeLittleEndianShort(tile_len);
					lera.writeBytes(gridNames[layer * m_NTW * m_NTL + t_row * m_NTW + t_col]);	
					length[layer] += (tile_len + 2);			
				}
		}
		//first layer block starts after the offset table
		long offset = 1024 + 8 * m_NL;
		//write offset and length of each layer
		for(int i = 0; i < m_NL; i++)
		{
			// Blocks are contiguous, so each one starts where the previous ended. Its length also
			// goes into the block's first int.
			lera.seek(1024 + 8 * i);
			lera.writeLittleEndianLong(offset);
			lera.seek(offset);
			lera.writeLittleEndianInt(length[i]);
			offset += length[i];
		}
		lera.seek(offset);
		lera.writeLittleEndianInt(0);
		lera.close();
		//write table file
		if(m_newGrid)
		{
			// The .tab shares the .grs prefix and finds the .grs again through its File line.
			m_tableFile = prefix + ".tab";
			WriteGridTable(m_tableFile);
		}
		// From here the grid counts as open and existing, so the framework and type setters refuse
		// further changes.
		m_newGrid = false;
		m_isOpened = true;
	}
	else
		throw new SQLException("SaveHeader: Invalid Super Grid File Extension");
	}

  /**
   * Returns the data file named on the first .tab line containing "file " in any case, taken from
   * between the next two double quotes. Relative names are joined to the .tab directory. Returns
   * null when no such line exists or the .tab cannot be opened.
   */
  private String GetGridNameFromTab(String name)
  	throws IOException
  {
  	try
  	{
  		File TabFile = new File(name);
			BufferedReader tab =new BufferedReader(new FileReader(TabFile));
			String GridName;
			boolean EOF = false;
 			while(!EOF)
 			{
 				try{
 					GridName = tab.readLine();
 					if(GridName != null){
 						int indexStart, indexEnd, i;
 						// The first matching line wins; WriteGridTable writes this line as   File
 						// "name".
 						if(((i = GridName.toLowerCase().indexOf("file ")) != -1)){
 					 		indexStart = GridName.indexOf('\"', i);
 					  		indexEnd = GridName.indexOf('\"', indexStart + 1);
 					  		GridName = GridName.substring(indexStart + 1, indexEnd);
 					  		File file = new File(GridName);
 					  		if(file.isAbsolute())
 					  		{
 					  			tab.close();					  			
 					  			return GridName;
 					  		}
 					  		else
 					  		{
 					  			tab.close();					  			
 					  			return TabFile.getParent() + File.separator + GridName;
 					  		}
 					   }
 					}
 					else
 						break;
 				}
 				catch(EOFException e) 
    		{
    			EOF = true;
    		}
 			}	
 			tab.close();
  		return null;
  	}
  	catch(FileNotFoundException e)
  	{
  		System.err.println(e);
  		return null;
  	}
  }
      
  /**
   * Writes the text .tab that names the .grs and gives three control points tying cell positions
   * to coordinates. A read-only grid is refused.
   */
  private void WriteGridTable(String tableName)
  	throws IOException
  {
		if(this.readOnly){
			throw new IOException("WriteGridTable: grid is read only.");
		}

  	PrintWriter pw = new PrintWriter(new FileWriter(tableName));
  	
		double Xmin, Xmax, Ymin, Ymax;
		int gridWidth, gridLength;
		
  	Xmin = this.m_extent.xmin;
  	Xmax = this.m_extent.xmax;
  	Ymin = this.m_extent.ymin;
  	Ymax = this.m_extent.ymax;
  	gridWidth = this.m_cols; 	
  	gridLength = this.m_rows;
  	
		//Write Header
		pw.print("!table\n");
		pw.print("!Version 300\n");
		pw.print("!charset WindowsLatin1\n");
		pw.print("\n");
		pw.print("Definition Table\n");
		File file = new File(this.m_gridFile);
		// Only the bare name is written. GetGridNameFromTab resolves it against the .tab
		// directory, so the .tab and .grs must stay in the same directory.
		pw.print("  File \"" + file.getName() + "\"\n");
		pw.print("  Type \"SUPER GRID\"\n");
		
		//Extent Information	
		double halfCell = (Xmax - Xmin) / (2 * (gridWidth - 1));
		// halfCell is half the cell size, from cols - 1 spacings across the extent. Each control
		// point is the upper-left corner of a cell. With xmin 0, cellSize 10 and 5 columns, Pt 1
		// is x = -5 at column 0 and Pt 2 is x = 35 at column 4.
		pw.print("  (" + (Xmin - halfCell) + "," + (Ymax + halfCell) + ") (" + 0 + "," + 0 + ") Label " + "\"Pt 1\"" + ",\n");
		pw.print("  (" + (Xmax - halfCell) + "," + (Ymin + halfCell) + ") (" + (gridWidth - 1) + "," + (gridLength - 1) + ") Label \"Pt 2\",\n");
		pw.print("  (" + (Xmin - halfCell) + "," + (Ymin + halfCell) + ") (" + 0 + "," + (gridLength - 1) + ") Label \"Pt 3\"\n");
		
		//Coordinate System String
		
		pw.print(m_coordSys + "\n");
	  //the units are the second token of the coordinate system string, split on quotes
	  StringTokenizer st = new StringTokenizer(m_coordSys, "\"");
 		// For a string ending in Units "m", the quote-separated tokens are the text before the
 		// first quote and then m, giving UNITS "m". A string with no quoted part gives NONE.
 		if(st.hasMoreTokens())
 		    st.nextToken();
 		String s;
 		if(st.hasMoreTokens())
 		   s = st.nextToken();
 		else
 		   s = "NONE";
  	  pw.print("UNITS \"" + s + "\"\n");
		
		//Ending of the Generic Header
		pw.print("\n");
		pw.print("ReadOnly\n");
		pw.print("begin_metadata\n");
		pw.print("\"\\Vm\\Grid\" = \"SuperGrid\"\n");
		pw.print("\" IsReadOnly\" = \"FALSE\"\n");
		pw.print("end_metadata\n");
		
		pw.flush();
		pw.close();
	}

  /**
   * Assembles four bytes, low byte first: bytes 01 02 00 00 give 0x0201 = 513. A high byte of 0x80
   * or more gives a negative int.
   */
  private int ReadLittleEndianInt()
  	throws IOException
  {
  	int byte1 = bfin.read();
  	int byte2 = bfin.read();
  	int byte3 = bfin.read();
  	int byte4 = bfin.read();
  	return (byte4 << 24) + (byte3 << 16) + (byte2 << 8) + (byte1);
  }
  
  // skips n bytes, repeating until all are skipped or the stream ends
  private void skipBytes(long n) throws IOException
  {
  	while (n > 0)
  	{
  		// skip may return 0 before the end of the stream. Reading one byte tells a stall from the
  		// end, and -1 ends the loop.
  		long skipped = bfin.skip(n);
  		if (skipped <= 0)
  		{
  			if (bfin.read() < 0)
  				break;
  			skipped = 1;
  		}
  		n -= skipped;
  	}
  }

  /**
   * Unsigned 16-bit value, 0 to 65535, low byte first: bytes 0E 00 give 14.
   */
  private int ReadLittleEndianUShort()
  	throws IOException
  {
  	int byte1 = bfin.read();
  	int byte2 = bfin.read();
  		return (byte2 << 8) + byte1;
  }

  /**
   * The bytes are held in longs so the shifts by 32 to 56 keep their bits; with ints the shift
   * count would wrap modulo 32.
   */
  private long ReadLittleEndianLong()
   	throws IOException
	{
  	long byte1 = bfin.read();
  	long byte2 = bfin.read();
  	long byte3 = bfin.read();
  	long byte4 = bfin.read();
  	long byte5 = bfin.read();
  	long byte6 = bfin.read();
  	long byte7 = bfin.read();
  	long byte8 = bfin.read();
  	return (byte8 << 56)
  				 + (byte7 << 48)
  				 + (byte6 << 40)
  				 + (byte5 << 32)
  	       + (byte4 << 24) 
  	       + (byte3 << 16) 
  	       + (byte2 << 8) 
  	       + byte1;
	}
	

	/**
	 * Splits the window across tiles like setFloats and passes each part to that tile's merge.
	 * Only float and float-as-short layers are allowed, and the grid must be writable.
	 */
	public void merge(float[] newCells, int arrayCols, int startCol, int startRow, int cols, int rows, int layer) throws GridException {
			
    if(!m_isOpened || this.m_newGrid ){
      throw new GridException("merge (float): grid not opened or not been created");
    }

    if(this.readOnly){
    	throw new GridException("merge (float): grid is read only.");
    }

    if(layer >= this.m_NL){
    	throw new GridException("merge (float): layer index out of range.");
    }

    if(arrayCols < cols){
      throw new GridException("merge (float): arrayCols < cols");
    }

    if(!this.isCellTypeFloat(layer) && !this.isCellTypeFloatAsShort(layer))
  		throw new GridException("merge (float): grid cell is not float");

    if((startCol + cols) > m_cols ||
       (startRow + rows) > m_rows ){
      throw new GridException("merge (float): Out of Range");
    }
		
		int C1 = (int)Math.floor((double)startCol / m_colsPerTile);
		int C2 = (int)Math.floor((double)(startCol + cols - 1) / m_colsPerTile);
		int R1 = (int)Math.floor((double)startRow / m_rowsPerTile);
		int R2 = (int)Math.floor((double)(startRow + rows - 1) / m_rowsPerTile);
		
		for(int R = R1; R <= R2; R++)
		{
			for(int C = C1; C <= C2; C++)
			{
				//getting the sub cols, rows of each tile from the read cols, rows
				int SC, EC, cols_new;
				if(C == C1)
					SC = startCol - C1 * m_colsPerTile;
				else
					SC = 0;
				if(C == C2)
					EC = startCol + cols - C2 * m_colsPerTile;
				else
					EC = m_colsPerTile;
				cols_new = EC - SC;
				int SR, ER, rows_new;
				if(R == R1)
					SR = startRow - R1 * m_rowsPerTile;
				else
					SR = 0;
				if(R == R2)
					ER = startRow + rows - R2 * m_rowsPerTile;
				else
					ER = m_rowsPerTile;
				rows_new = ER - SR;
				int r_ind, c_ind;
				r_ind = R * m_rowsPerTile + SR - startRow;
				c_ind = C * m_colsPerTile + SC - startCol;
				float []temp = new float[cols_new * rows_new];
				for(int i = 0; i < rows_new; i++)
					for(int j = 0; j < cols_new; j++)
						temp[i * cols_new + j] = newCells[(r_ind + i) * arrayCols + c_ind + j];
				if(!gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C])
				{
					grids[layer * m_NTW * m_NTL + R * m_NTW + C].open(null, gridNames[layer * m_NTW * m_NTL + R * m_NTW + C], !this.readOnly);
					gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C] = true;
				}
				grids[layer * m_NTW * m_NTL + R * m_NTW + C].merge(temp, cols_new, SC, SR, cols_new, rows_new);
				temp = null; //free temp
			}
		}
	}


	/**
	 * Same tile split as setShorts, limited to short layers, unlike setShorts, which also accepts
	 * byte layers.
	 */
	public void merge(short[] newCells, int arrayCols, int startCol, int startRow, int cols, int rows, int layer) throws GridException {
			
    if(!m_isOpened || this.m_newGrid ){
      throw new GridException("merge (short): grid not opened or not been created");
    }
		
    if(this.readOnly){
    	throw new GridException("merge (short): grid is read only.");
    }
    
    if(layer >= this.m_NL){
    	throw new GridException("merge (short): layer index out of range.");
    }
	  
    if(arrayCols < cols){
      throw new GridException("merge (short): arrayCols < cols");
    }
    
    if(!this.isCellTypeShort(layer))
  		throw new GridException("merge (short): grid cell is not short");
    
		if((startCol + cols) > m_cols ||
			 (startRow + rows) > m_rows ){
			throw new GridException("merge (short): Out of Range");
		}
		
		int C1 = (int)Math.floor((double)startCol / m_colsPerTile);
		int C2 = (int)Math.floor((double)(startCol + cols - 1) / m_colsPerTile);
		int R1 = (int)Math.floor((double)startRow / m_rowsPerTile);
		int R2 = (int)Math.floor((double)(startRow + rows - 1) / m_rowsPerTile);
		
		for(int R = R1; R <= R2; R++)
		{
			for(int C = C1; C <= C2; C++)
			{
				//getting the sub cols, rows of each tile from the read cols, rows
				int SC, EC, cols_new;
				if(C == C1)
					SC = startCol - C1 * m_colsPerTile;
				else
					SC = 0;
				if(C == C2)
					EC = startCol + cols - C2 * m_colsPerTile;
				else
					EC = m_colsPerTile;
				cols_new = EC - SC;
				int SR, ER, rows_new;
				if(R == R1)
					SR = startRow - R1 * m_rowsPerTile;
				else
					SR = 0;
				if(R == R2)
					ER = startRow + rows - R2 * m_rowsPerTile;
				else
					ER = m_rowsPerTile;
				rows_new = ER - SR;
				int r_ind, c_ind;
				r_ind = R * m_rowsPerTile + SR - startRow;
				c_ind = C * m_colsPerTile + SC - startCol;
				short []temp = new short[cols_new * rows_new];
				for(int i = 0; i < rows_new; i++)
					for(int j = 0; j < cols_new; j++)
						temp[i * cols_new + j] = newCells[(r_ind + i) * arrayCols + c_ind + j];
				if(!gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C])
				{
					grids[layer * m_NTW * m_NTL + R * m_NTW + C].open(null, gridNames[layer * m_NTW * m_NTL + R * m_NTW + C], !this.readOnly);
					gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C] = true;
				}
				grids[layer * m_NTW * m_NTL + R * m_NTW + C].merge(temp, cols_new, SC, SR, cols_new, rows_new);
				temp = null; //free temp
			}
		}
	}

	/**
	 * Same tile split as setUShorts, for short and float-as-short layers.
	 */
	public void merge(int[] newCells, int arrayCols, int startCol, int startRow, int cols, int rows, int layer) throws GridException {
			
    if(!m_isOpened || this.m_newGrid ){
      throw new GridException("merge (ushort): grid not opened or not been created");
    }

    if(this.readOnly){
    	throw new GridException("merge (ushort): grid is read only.");
    }

    if(layer >= this.m_NL){
    	throw new GridException("merge (ushort): layer index out of range.");
    }

    if(arrayCols < cols){
      throw new GridException("merge (ushort): arrayCols < cols");
    }
    
    if(!this.isCellTypeShort(layer) && !this.isCellTypeFloatAsShort(layer))
  		throw new GridException("merge (ushort): grid cell is not short");
    
    if((startCol + cols) > m_cols ||
       (startRow + rows) > m_rows ){
      throw new GridException("merge (ushort): Out of Range");
    }
		
		int C1 = (int)Math.floor((double)startCol / m_colsPerTile);
		int C2 = (int)Math.floor((double)(startCol + cols - 1) / m_colsPerTile);
		int R1 = (int)Math.floor((double)startRow / m_rowsPerTile);
		int R2 = (int)Math.floor((double)(startRow + rows - 1) / m_rowsPerTile);
		
		for(int R = R1; R <= R2; R++)
		{
			for(int C = C1; C <= C2; C++)
			{
				//getting the sub cols, rows of each tile from the read cols, rows
				int SC, EC, cols_new;
				if(C == C1)
					SC = startCol - C1 * m_colsPerTile;
				else
					SC = 0;
				if(C == C2)
					EC = startCol + cols - C2 * m_colsPerTile;
				else
					EC = m_colsPerTile;
				cols_new = EC - SC;
				int SR, ER, rows_new;
				if(R == R1)
					SR = startRow - R1 * m_rowsPerTile;
				else
					SR = 0;
				if(R == R2)
					ER = startRow + rows - R2 * m_rowsPerTile;
				else
					ER = m_rowsPerTile;
				rows_new = ER - SR;
				int r_ind, c_ind;
				r_ind = R * m_rowsPerTile + SR - startRow;
				c_ind = C * m_colsPerTile + SC - startCol;
				int []temp = new int[cols_new * rows_new];
				for(int i = 0; i < rows_new; i++)
					for(int j = 0; j < cols_new; j++)
						temp[i * cols_new + j] = newCells[(r_ind + i) * arrayCols + c_ind + j];
				if(!gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C])
				{
					grids[layer * m_NTW * m_NTL + R * m_NTW + C].open(null, gridNames[layer * m_NTW * m_NTL + R * m_NTW + C], !this.readOnly);
					gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C] = true;
				}
				grids[layer * m_NTW * m_NTL + R * m_NTW + C].merge(temp, cols_new, SC, SR, cols_new, rows_new);
				temp = null; //free temp
			}
		}
	}

	/**
	 * Same tile split as setBytes, for byte layers.
	 */
	public void merge(byte[] newCells, int arrayCols, int startCol, int startRow, int cols, int rows, int layer) throws GridException {
			
    if(!m_isOpened || this.m_newGrid ){
      throw new GridException("merge (byte): grid not opened or not been created");
    }
		
    if(this.readOnly){
    	throw new GridException("merge (byte): grid is read only.");
    }
		
    if(layer >= this.m_NL){
    	throw new GridException("merge (byte): layer index out of range");
    }
    
    if(arrayCols < cols){
      throw new GridException("merge (byte): arrayCols < cols");
    }
	  
    if(!this.isCellTypeByte(layer))
  		throw new GridException("merge (byte): grid layer cell is not byte");

    if((startCol + cols) > m_cols ||
       (startRow + rows) > m_rows ){
      throw new GridException("merge (byte): Out of Range");
    }
    
		int C1 = (int)Math.floor((double)startCol / m_colsPerTile);
		int C2 = (int)Math.floor((double)(startCol + cols - 1) / m_colsPerTile);
		int R1 = (int)Math.floor((double)startRow / m_rowsPerTile);
		int R2 = (int)Math.floor((double)(startRow + rows - 1) / m_rowsPerTile);
		
		for(int R = R1; R <= R2; R++)
		{
			for(int C = C1; C <= C2; C++)
			{
				//getting the sub cols, rows of each tile from the read cols, rows
				int SC, EC, cols_new;
				if(C == C1)
					SC = startCol - C1 * m_colsPerTile;
				else
					SC = 0;
				if(C == C2)
					EC = startCol + cols - C2 * m_colsPerTile;
				else
					EC = m_colsPerTile;
				cols_new = EC - SC;
				int SR, ER, rows_new;
				if(R == R1)
					SR = startRow - R1 * m_rowsPerTile;
				else
					SR = 0;
				if(R == R2)
					ER = startRow + rows - R2 * m_rowsPerTile;
				else
					ER = m_rowsPerTile;
				rows_new = ER - SR;
				int r_ind, c_ind;
				r_ind = R * m_rowsPerTile + SR - startRow;
				c_ind = C * m_colsPerTile + SC - startCol;
				byte []temp = new byte[cols_new * rows_new];
				for(int i = 0; i < rows_new; i++)
					for(int j = 0; j < cols_new; j++)
						temp[i * cols_new + j] = newCells[(r_ind + i) * arrayCols + c_ind + j];
				if(!gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C])
				{
					grids[layer * m_NTW * m_NTL + R * m_NTW + C].open(null, gridNames[layer * m_NTW * m_NTL + R * m_NTW + C], !this.readOnly);
					gridsOpened[layer * m_NTW * m_NTL + R * m_NTW + C] = true;
				}
				grids[layer * m_NTW * m_NTL + R * m_NTW + C].merge(temp, cols_new, SC, SR, cols_new, rows_new);
				temp = null; //free temp
			}
		} 
	}
	
  /**
   * Reads only the tile names of an existing .grs, so drop() can delete its tile files. The
   * object's own layer and tile counts are left unchanged.
   */
  private void GetSubGridsFromGRS(String grsName)
  	throws GridException
  {
  	
  	try{
  		int tm_NL, // number of layers
	    tm_NTW, // number of tiles in width, 
	    tm_NTL; // number of tiles in length
	  File tempFile;
	  	bfin= new BufferedInputStream(new FileInputStream(grsName));
  		//get tile grid properties
  		bfin.skip(146);
  		// Reading starts at 146: layers, then cols and rows per tile (skipped), then tiles across
  		// and tiles down.
  		tm_NL = ReadLittleEndianInt();
  		ReadLittleEndianInt();
			ReadLittleEndianInt();
			tm_NTW = ReadLittleEndianInt();
			tm_NTL = ReadLittleEndianInt();
			// 166 + 858 = 1024, the start of the layer offset table.
			bfin.skip(858);
		
			gridNames = new String[tm_NL * tm_NTW * tm_NTL];
			tempFile = new File(grsName);
			
			long[] offsets = new long[tm_NL];
			int[] tlayerTypes = new int[tm_NL];
			
			byte[] tempArray = null;
			int fileLength;
		
			for(int i = 0; i < tm_NL; i++)
				offsets[i] = ReadLittleEndianLong();
			int tm_AFL=0; //temp additional file length
			for(int i = 0; i < tm_NL; i++)
			{
				skipBytes(4);
				tlayerTypes[i] = ReadLittleEndianInt();
				skipBytes(4);
				tm_AFL = ReadLittleEndianInt();
				skipBytes(tm_AFL);
				for(int l = 0; l < tm_NTL; l++)
					for(int w = 0; w < tm_NTW; w++)
					{
						fileLength = ReadLittleEndianUShort();
						tempArray = new byte[fileLength];
						bfin.read(tempArray);
						gridNames[i * tm_NTW * tm_NTL + l * tm_NTW + w] = new String(tempArray);
						gridNames[i * tm_NTW * tm_NTL + l * tm_NTW + w] = gridNames[i * tm_NTW * tm_NTL + l * tm_NTW + w].trim();
						File file = new File(gridNames[i * tm_NTW * tm_NTL + l * tm_NTW + w]);
						// Relative names are resolved against the .grs directory, where create()
						// also puts the .tab and the tiles.
						if(!file.isAbsolute())
							gridNames[i * tm_NTW * tm_NTL + l * tm_NTW + w] = tempFile.getParent() + File.separator + gridNames[i * tm_NTW * tm_NTL + l * tm_NTW + w];
					}
			}
		bfin.close();
  	} 
  	catch (Exception exp)
		{
			exp.printStackTrace();
			throw new GridException ("GetSubGridsFromGRS: " + exp.toString());
		}  	
  }
  
}
