package com.zalberio.dp.nwgrid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.util.GridHandlerFactory;
import com.zalberio.dp.util.grid.GridImageProducer;
import com.zalberio.dp.util.grid.Inflection;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.rf.grid.Grid;
import com.zalberio.rf.grid.GridException;

import java.awt.Dimension;

/**  This class extends the GridImageProducer, which
 *  follows the ImageConsumer api. This is used to render a grid file to an image.
 */
public class NWGridImageProducer
    extends GridImageProducer
{
    /**
     * Fully opaque alpha, used when the rendition gives no translucency.
     */
    private static final int DEFAULT_ALPHA = 0xff000000;

    private float[] m_gridDataFloat; 

    private int[] m_gridDataShort;

    private byte[] m_gridDataByte;

    /** size of the grid in cells */
    int m_imageWidth;
    int m_imageHeight;

    /** the opened grid */
    Grid m_gridRaster;
    NWGridHeader m_gridHeader;
    private int m_numberOfInflections;

    /**
     * Index of the row block now held in the data buffer; -1 forces a read on the first
     * fillBuffer.
     */
    private int m_currentBuffer = -1;
    /**
     * Rows read per grid request. At 1, every row is fetched on its own.
     */
    private int m_preferredBuffer = 1;
    private int m_bufferSize;

    /** the file name of the grid */
    private String m_filename;

    private int m_alpha;

    /**
     * Construct a new image producer off the given grid file.
     * @param filename the grid file
     * @exception Exception if the grid can not be opened
     */
    public NWGridImageProducer (String filename)
        throws Exception
    {
        // Width and height of -1 mean the whole grid from (0,0).
        this (0, 0, -1, -1, filename, null);
    }

    public NWGridImageProducer (int leftX, int topY, int pxlWidth,
                                int pxlHeight, String filename)
        throws Exception
    {
        this (leftX, topY, pxlWidth, pxlHeight, filename, null);
    }

    /**
     * Construct a new image producer off the given grid file.
     * @param filename the grid file
     * @param rr the rendition, may be null
     * @exception Exception if the grid can not be opened
     */
    public NWGridImageProducer (int leftX, int topY, int pxlWidth,
                                int pxlHeight, String filename, RasterRendition rr)
        throws Exception
    {
        // Each instance opens the grid. The caller must call dispose to close it.
        m_filename = filename;

        // always open the grid - relies on you closing it
        m_gridRaster = GridHandlerFactory.instance().getNWGrid();
        m_gridRaster.open(null, m_filename);
        // request its header
        m_gridHeader = new NWGridHeader (m_gridRaster);

        m_numberOfInflections = m_gridHeader.getNumberOfInflections();

        m_imageWidth  = m_gridHeader.getNumberOfColumns();
        m_imageHeight = m_gridHeader.getNumberOfRows();

        // The header must be read first, because requestRect clips against the grid size and picks
        // the buffer type by cell type.
        requestRect(leftX,  topY,  pxlWidth,  pxlHeight);
        if (rr != null && rr.getValue(RasterRendition.TRANSLUCENCY) != null)  {
            // The translucency value goes into the top byte as alpha; for example 128 gives
            // 0x80000000.
            m_alpha = ((Integer)rr.getValue(RasterRendition.TRANSLUCENCY)).intValue() << 24;
        }
        else {
            m_alpha = DEFAULT_ALPHA;
        }
    }

    /** 
     * return the CoordSys of this grid in the filename
     * @param filename the grid file
     * @throws Exception if this filename doesn't correspond to a grid
     */
    public static CoordSys getCoordSys (String filename)
        throws Exception
    {
        // The grid is always closed in finally, and errors from close are swallowed so they do not
        // hide the result or the first exception.
        CoordSys ret = null;
        Grid gridRaster = GridHandlerFactory.instance().getNWGrid();
        try {
            gridRaster.open (null, filename);
            NWGridHeader grdHead = new NWGridHeader (gridRaster);
            ret = grdHead.getCoordSys();
        }
        finally {
            try {
                gridRaster.close ();
            }
            catch (Throwable ee) {
            }
        }
        return ret;
    }

    /** 
     * return the inflection table
     * @param filename the grid file
     * @throws Exception if this filename doesn't correspond to a grid or problem reading 
     */
    public static InflectionTable getInflectionTable (String filename)
        throws Exception
    {
        InflectionTable ret = null;
        Grid gridRaster = GridHandlerFactory.instance().getNWGrid();
        gridRaster.open (null, filename);
        NWGridHeader grdHead = new NWGridHeader (gridRaster);
        gridRaster.close ();
        ret = grdHead.getInflectionTable ();
        return ret;
    }

	protected void dispose ()
    {
        try {
            m_gridRaster.close(); // close the grid cause when the reader disposes itself, you're finished
        }
        catch (Exception e) {
        }
    }
        
	/** populate the buffer 	 */
    protected void fillBuffer (int column, int row, int[] pixelBuffer)
        throws Exception
    {
        // Rows are counted from the top of the request. col is the block index and rr the row
        // within the block; with a buffer size of 1, rr is always 0.
        int row2 = row  - m_y;
        int column2 = column;
        int col = row2 / m_bufferSize;
        int rr = row2 % m_bufferSize;
        // A new block is read only when the row leaves the cached block. On a read error the block
        // is still marked current, so the stale buffer is drawn again instead of retrying.
        if (col  != m_currentBuffer) {
            try {
                if (m_gridRaster.isCellTypeByte()) {
                    m_gridRaster.getBytes(m_gridDataByte,  // store it here
                                          m_returnedWidth,       // the length of each row in the temporary array
                                          column2,               // start reading from this column
                                          row,                   // start reading from this row
                                          m_returnedWidth,       // number of columns to read
                                          m_bufferSize);         // fill all rows in buffer
                }
                else if (m_gridRaster.isCellTypeShort()) {
                    m_gridRaster.getUShorts(m_gridDataShort,  // store it here
                                            m_returnedWidth,       // the length of each row in the temporary array
                                            column2,               // start reading from this column
                                            row,                   // start reading from this row
                                            m_returnedWidth,       // number of columns to read
                                            m_bufferSize);         // fill all rows in buffer
                }
                else if (m_gridRaster.isCellTypeFloat() || m_gridRaster.isCellTypeFloatAsShort ()) {
                    m_gridRaster.getFloats(m_gridDataFloat,  // store it here
                                           m_returnedWidth,       // the length of each row in the temporary array
                                           column2,               // start reading from this column
                                           row,                   // start reading from this row
                                           m_returnedWidth,       // number of columns to read
                                           m_bufferSize);         // fill all rows in buffer
                }
                m_currentBuffer = col;
            }
            catch (Exception e) {
                // problem filling the buffer
                e.printStackTrace ();
                m_currentBuffer = col;
                }
        }                            
        // convert buffer to pixel array
        if (m_gridRaster.isCellTypeByte ()) {
            getColorValues (	m_gridDataByte, 
                                rr * m_returnedWidth,
                                pixelBuffer);
        }
        else if (m_gridRaster.isCellTypeShort ()) {
            getColorValues (	m_gridDataShort, 
                                rr * m_returnedWidth,
                                pixelBuffer);
        }
        else if (m_gridRaster.isCellTypeFloat () || m_gridRaster.isCellTypeFloatAsShort ()) {
            getColorValues (	m_gridDataFloat, 
                                rr * m_returnedWidth,
                                pixelBuffer);
        }
    }

    /**
     * Gets the value at a cell.
     */
    public Attribute getCellValue (int x, int y)
        throws GridException
    {
        // Out-of-range cells give null.
        if (x < 0  ||  x >= m_imageWidth ||  y < 0  ||  y >= m_imageHeight)
            return null;

        if (m_gridRaster.isCellTypeFloat () || m_gridRaster.isCellTypeFloatAsShort ()) {
            float[] cellValue = new float [1];
            m_gridRaster.getFloats (cellValue, 1, x, y, 1, 1);
            // Float nodata (at or below -1e37) is reported as 0.0, not as null.
            if (cellValue[0] <= -1e37f) { // checking for nodata
                return new Attribute (0.0);
            }
            return new Attribute ((double) cellValue[0]);
        }
        if (m_gridRaster.isCellTypeShort ()) {
            int[] cellValue = new int [1];
            m_gridRaster.getUShorts (cellValue, 1, x, y, 1, 1);
            // 0 is the null cell for byte and short grids. Other values return the matching
            // inflection's name. If no inflection matches, the method goes on to the later checks
            // and ends in the unknown-type exception.
            if (cellValue[0] == 0) {
                return new Attribute (0);
            }
            InflectionTable it = m_gridHeader.getInflectionTable();
            int numInflections = it.getNumberOfInflections();

            for (int i = 0; i < numInflections; i++) {
                Inflection infl = it.getAt(i);
                // Both sides are cast to short before comparing.
                if ((short) cellValue[0] == (short) (infl.getValue())) {
                    return new Attribute (infl.getName());
                }
            }
        }
        if (m_gridRaster.isCellTypeByte ()) {
            byte[] cellValue = new byte [1];
            m_gridRaster.getBytes (cellValue, 1, x, y, 1, 1);
            if (cellValue[0] == 0) {
                return new Attribute (0);
            }
            InflectionTable it = m_gridHeader.getInflectionTable();
            int numInflections = it.getNumberOfInflections();

            for (int i = 0; i < numInflections; i++) {
                Inflection infl = it.getAt(i);
                if (cellValue[0] == (byte) (infl.getValue())) {
                    return new Attribute (infl.getName());
                }
            }
        }
        throw new RuntimeException ("Unknown grid cell type: " + m_filename);
    }

    /**
     * theEnd is one row's width because the buffer holds m_bufferSize rows. Cells with no matching
     * inflection leave their pixel unchanged.
     */
    private void getColorValues(int[] gridData,
                                int offset,
                                int[] pixelBuffer)    
    {
        InflectionTable it = m_gridHeader.getInflectionTable();
        int numInflections = it.getNumberOfInflections();
        int theEnd = gridData.length / m_bufferSize;
        for (int step=0; step < theEnd; step++) {
            if (gridData[step + offset] != 0) {
                for (int i = 0; i < numInflections; i++) {
                    Inflection infl = it.getAt(i);
                    if (gridData[step + offset] == infl.getValue()) {
                        pixelBuffer[step] = createPixelColor(	infl.getRed(),
                                                              infl.getGreen(),
                                                              infl.getBlue());
                        break;
                    }
                }
            }
            else {
                // null cell
                if (m_gridHeader.getNullColor() == null) {
                    pixelBuffer[step] = 0;
                }
                else {
                    pixelBuffer[step] = m_gridHeader.getNullColor().getRGB();
                }
            }
        }
    }

    private void getColorValues(byte[] gridData,
                                int offset,
                                int[] pixelBuffer)    
    {
        InflectionTable it = m_gridHeader.getInflectionTable();
        int numInflections = it.getNumberOfInflections();
        int theEnd = gridData.length / m_bufferSize;
        for (int step = 0; step < theEnd; step++) {
            if (gridData[step + offset] != 0) {
                for (int i = 0; i < numInflections; i++) {
                    Inflection infl = it.getAt(i);
                    if (gridData[step + offset] ==  (byte)infl.getValue()) {
                        pixelBuffer[step] = createPixelColor(	infl.getRed(),
                                                              infl.getGreen(),
                                                              infl.getBlue());
                        break;
                    }
                }
            }
            else {
                // null cell
                if (m_gridHeader.getNullColor() == null) {
                    pixelBuffer[step] = 0;
                }
                else {
                    pixelBuffer[step] = m_gridHeader.getNullColor().getRGB();
                }
            }
        }
    }

    /**
     * Values at or below the first inflection take its color, and values at or above the last take
     * the last color. Values between two inflections blend linearly: with inflections 0 and 250
     * and value 125, zFraction is 0.5.
     */
    private void getColorValues(float[] gridData, int offset, int[] pixelBuffer)
    {
        // iterates from inflection to inflection and interpolates between the color of the inflections
        int theEnd = gridData.length / m_bufferSize;
        for (int step = 0; step < theEnd; step++) {
            if (gridData[step + offset] <= -1e37f) {
                if (m_gridHeader.getNullColor() == null) {
                    pixelBuffer[step] = 0;
                }
                else {
                    pixelBuffer[step] = m_gridHeader.getNullColor().getRGB();
                }
            }
            else {
                if (gridData[step + offset] <= m_gridHeader.m_inflectionTable.getAt(0).getValue()) {
                    pixelBuffer[step] = createPixelColor(	m_gridHeader.m_inflectionTable.getAt(0).getRed(),
                                                          m_gridHeader.m_inflectionTable.getAt(0).getGreen(),
                                                          m_gridHeader.m_inflectionTable.getAt(0).getBlue());
                }
                else if (gridData[step + offset] >= m_gridHeader.m_inflectionTable.getAt(m_numberOfInflections-1).getValue()) {
                    pixelBuffer[step] = createPixelColor(	m_gridHeader.m_inflectionTable.getAt(m_numberOfInflections-1).getRed(),
                                                          m_gridHeader.m_inflectionTable.getAt(m_numberOfInflections-1).getGreen(),
                                                          m_gridHeader.m_inflectionTable.getAt(m_numberOfInflections-1).getBlue());                                        
                }
                else {
                    for (int i = 0; i < m_numberOfInflections - 1; i++) {
                        Inflection infl1 = m_gridHeader.m_inflectionTable.getAt(i);
                        Inflection infl2 = m_gridHeader.m_inflectionTable.getAt(i+1);
                        if ((double) gridData[step + offset] > infl1.getValue()
                            &&  (double) gridData[step + offset] <= infl2.getValue()) {
                            double zFraction = 0.0;
                            double diff = infl2.getValue() - infl1.getValue();
                            zFraction = ((double) gridData[step + offset] - infl1.getValue()) / diff;

                            // Calculate interpolated colors
                            int red = calculateColor (infl1.getRed(),
                                                      infl2.getRed(),
                                                      zFraction);
                            int green = calculateColor (infl1.getGreen(),
                                                        infl2.getGreen(),
                                                        zFraction);
                            int blue = calculateColor (infl1.getBlue(),
                                                       infl2.getBlue(),
                                                       zFraction);

                            pixelBuffer[step] = createPixelColor(	red, green, blue);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * This blends one channel from value1 toward value2. For example, 0 to 255 at 0.5 gives 127,
     * and 255 to 0 at 0.5 gives 127 too. The result is truncated.
     */
    private int calculateColor (int value1, int value2, double zFraction)
    {
        double dist = (double) value2 - (double) value1;

        if (value1 == value2) {
            dist = (double) value1;
        }
        else if (value1 < value2) {
            dist = (dist * zFraction) + value1;
        }
        else {
            dist = dist * -1;
            dist = dist * (1 - zFraction) + value2;
        }

        return (int) dist;
    }
        
    /**
     * Channels are added, not masked, so each must be in 0..255 or it spills into the next
     * channel.
     */
    private int createPixelColor(int r, int g, int b)
    {
        return (m_alpha 
                + (r<<16) 
                + (g<<8) 
                + b);
    }

	/**
     * Gets the coordinate system of the grid file  
     */
	public com.zalberio.coordsys.CoordSys getCoordSys ()
    {
        return m_gridHeader.getCoordSys();
    }

    /** Request an extract (using the original coordsys) */
	public void requestRect (int x, int y, int w, int h) 
    {
        // A start beyond the grid leaves the previous request and buffers unchanged.
        if (x > m_imageWidth  || y > m_imageHeight)
            return;
        x = (x < 0) ? 0 : x;
        y = (y < 0) ? 0 : y;
        w = (w == -1) ? m_imageWidth : w;
        h = (h == -1) ? m_imageHeight : h;

        m_x = x;
        m_y = y;
        m_requestedWidth = w;
        m_requestedHeight = h;
        // The returned size is clipped to the grid. For example, x=350 with w=100 on a 400-wide
        // grid returns 50 columns.
        m_returnedWidth  = (m_requestedWidth > m_imageWidth - m_x)
            ? (m_imageWidth - m_x) : m_requestedWidth;
        m_returnedHeight = (m_requestedHeight > m_imageHeight - m_y)
            ? (m_imageHeight - m_y) : m_requestedHeight;
        m_pixels = new int[m_returnedWidth];

        // set the buffer size
        if (m_returnedHeight < m_preferredBuffer) {
            m_bufferSize = m_returnedHeight;
        }
        else {
            m_bufferSize = m_preferredBuffer;
        }

        // create the actual buffer 
        if (m_gridRaster.isCellTypeByte()) {
            m_gridDataByte = new byte[m_bufferSize * m_returnedWidth];
        }
        else if (m_gridRaster.isCellTypeShort ()) {
            m_gridDataShort = new int[m_bufferSize * m_returnedWidth];
        }
        else if (m_gridRaster.isCellTypeFloat () || m_gridRaster.isCellTypeFloatAsShort ()) {
            m_gridDataFloat = new float[m_bufferSize * m_returnedWidth];
        }
    }

    /** @return the header's inflection table */
    public InflectionTable getInflectionTable ()
    {
        return m_gridHeader.getInflectionTable();
    }

	/**
     * Returns the bounds.
     * @return the bounds
     */
	public com.zalberio.util.DoubleRect getBounds ()
    {
        return m_gridHeader.getBoundingRect();
    }

	/**
     * Returns the bounds.
     * @param filename the grid file
     * @return the bounds
     */
	public static com.zalberio.util.DoubleRect getBounds (String filename)
        throws Exception
    {
        com.zalberio.util.DoubleRect ret = null;
        Grid nwGrid = GridHandlerFactory.instance().getNWGrid();
        try {
            nwGrid.open (null, filename);
            NWGridHeader grdHead = new NWGridHeader (nwGrid);
            ret = grdHead.getBoundingRect();
        }
        finally {
            try {
                nwGrid.close ();
            }
            catch (Throwable tt) {
            }
        }
        return ret;
    }

	/**
     * Returns the dimension, in pixels.
     * @param filename the grid file
     * @return the dimension
     */
	public static Dimension getDimension (String filename)
        throws Exception
    {
        Dimension ret = null;
        Grid nwGrid = GridHandlerFactory.instance().getNWGrid();
        try {
            nwGrid.open (null, filename);
            NWGridHeader grdHead = new NWGridHeader (nwGrid);
            ret = new Dimension (grdHead.getNumberOfColumns(),
                                 grdHead.getNumberOfRows());
        }
        finally {
            try {
                nwGrid.close ();
            }
            catch (Throwable tt) {
            }
        }
        return ret;
    }
}
