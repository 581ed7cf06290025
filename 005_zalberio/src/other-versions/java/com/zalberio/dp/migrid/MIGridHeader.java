/*
 * Parses the fixed-size header at the start of a grid file: identity string, cell value range,
 * bounds, grid size, format codes, null colour, a block of 255 colour inflection records carrying
 * the hillshade offset, and a 256-byte coordinate system text. The constructor consumes the whole
 * header in one pass, storing most values in fields inherited from GridHeader. The static helpers
 * each open the file by path as little-endian data, parse the full header, return one value and
 * close the file, so every call rereads it.
 */
package com.zalberio.dp.migrid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.grid.GridHeader;
import com.zalberio.dp.util.grid.Inflection;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MIGridHeader extends GridHeader
{   
    private static final int      IDSTRINGSIZE = 8;
    /**
     * Every header holds this many 16-byte inflection records whatever m_numInflections says.
     */
    private static final int      MAX_INFLECTIONS = 0xFF;
    private static final int      COORDSYSSIZE = 0x100;

    protected static final short	RAW				= 1;
    protected static final short  	PCXISH			= 2;
    protected static final short 	SCALEDPCXISH	= 3;

    protected static final short	LONG		= 1;
    protected static final short	DOUBLE		= 2;

   
    private String        	m_idString;

   
    private int             m_numIndexEntries;

    private int             m_format;
    private int             m_compression;
    private int             m_gridClass;   // Continuous or Classified
    private short           m_numInflections;
    private int				m_nullIsTransparent;
    
    private int             m_hillshadeOffset;

    public MIGridHeader(DataInput in) throws IOException
    {
        super();
        
        m_debug = false;
        // Sentinels for empty cells are set here, as the header read below carries none.
        m_intNullValue = Integer.MIN_VALUE;
        m_doubleNullValue = -Double.MAX_VALUE;
        byte[] temp = new byte[IDSTRINGSIZE];
	
        in.readFully(temp);
        m_idString = new String(temp);
       
        m_minCellValue = in.readDouble();
        m_maxCellValue = in.readDouble();

        double x1 = in.readDouble();
        double y1 = in.readDouble();
        double x2 = in.readDouble();
        double y2 = in.readDouble();
    
        m_boundingRect = new DoubleRect(x1,y1,x2,y2);

        m_columns = in.readInt();
        m_rows = in.readInt();
    
        m_numIndexEntries = in.readInt();
        
        m_format        = in.readUnsignedShort();
        m_compression   = in.readUnsignedShort();
        m_gridClass     = in.readUnsignedShort();
        m_numInflections = in.readShort();
        // A flag of exactly 1 leaves the null colour null; any other value uses the RGB bytes,
        // which are read either way to keep the stream aligned. The 80-byte fixed part ends after
        // them.
        m_nullIsTransparent = in.readUnsignedByte();

        int r,g,b;
        r = in.readUnsignedByte();
        g = in.readUnsignedByte();
        b = in.readUnsignedByte();
        if(m_nullIsTransparent == 1)
        {
        	m_nullColor = null;
        }
        else
        {
        	m_nullColor = new Color(r,g,b);
        }
        m_inflectionTable = new InflectionTable(m_numInflections);
        double value;
        // Only the first m_numInflections records are kept; with 3, records 3 to 254 are still
        // read so the stream lands on the coordinate system block.
        for (int i = 0; i < MAX_INFLECTIONS; i++) 
        {
            value = in.readDouble();
            r = in.readUnsignedByte();
            g = in.readUnsignedByte();
            b = in.readUnsignedByte();

            if (i < m_numInflections) 
            {
                m_inflectionTable.appendInflection(new Inflection(value, r, g, b, null));
            }
            // Record 0's five spare bytes hold one padding byte then the hillshade offset; the
            // other records skip theirs.
            if (i == 0)
            {
            	in.skipBytes(1);
            	m_hillshadeOffset = in.readInt();
            }
            else
            {
            	in.skipBytes(5);
            }
        }

        // The header totals 80 + 255 × 16 + 256 = 4416 bytes.
        byte[] temp2 = new byte[COORDSYSSIZE];

        in.readFully(temp2);
    
        try {
            String cs = new String(temp2);
            // The text ends at the first zero byte; if there is none substring throws and, like
            // any parse failure, it is rethrown unchecked.
            int i = cs.indexOf(0);
            m_coordSys =  CoordSys.createFromMapBasic(cs.substring(0, i));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if (m_debug) {
            dump();
        }
    } 

    public boolean isIndexed() {
        // Any code other than RAW, unknown ones included, counts as indexed.
        return (m_compression != RAW);
    }
    
   
    public boolean isHillshade()
    {
    	// Zero means no hillshade data; any other offset counts as present.
    	return (!(m_hillshadeOffset == 0));
    }
    public int getCompression() {
        return(m_compression);
    }

    public int getFormat() {
        return(m_format);
    }
    
    public int getHillshadeOffset()
    {
    	return m_hillshadeOffset;
    }
    
    public int getNumberOfInflections() {
        // Counts inflections actually appended, never more than 255.
        return(m_inflectionTable.getNumberOfInflections());
    }
    
    public void dump()
    {
        super.dump();
        System.out.println("Number of Index entries="+this.m_numIndexEntries);
        System.out.println("Number of Inflections="+m_numInflections);
        System.out.println("Format="+m_format);
        System.out.println("Compression="+m_compression);
        // Class 1 prints as Continuous, every other code as Classified.
        System.out.println("Grid Type="+(m_gridClass == 1 ? "Continuous" : "Classified"));
    }

    /**
     * Static method for retrieving a MIGridHeader's coordSys
     */
    public final static CoordSys getCoordSys(String prefix) throws FileNotFoundException, IOException {
    	// The whole header is parsed just to return one value, and close failures are ignored so
    	// they cannot replace it.
    	InputStream fis = new BufferedInputStream(new FileInputStream(prefix));
        LittleEndianDataInputStream allIn = new LittleEndianDataInputStream(fis);
        try {
	    MIGridHeader migh = new MIGridHeader(allIn);
	        
	    return migh.getBasicCoordSys();

        } finally {
        	try {
        		fis.close();
        	} catch (Throwable th) {}
        }

    }
    
    /**
     * Static method for retrieving a MIGridHeader's Dimension
     */
    public final static Dimension getDimension(String prefix) throws FileNotFoundException, IOException {
    	InputStream fis = new BufferedInputStream(new FileInputStream(prefix));
        LittleEndianDataInputStream allIn = new LittleEndianDataInputStream(fis);
        try {
	        MIGridHeader migh = new MIGridHeader(allIn);
	        
	        // Width is the column count, height the row count.
	        return(new Dimension(migh.getNumberOfColumns(), migh.getNumberOfRows()));
        } finally {
        	try {
        		fis.close();
        	} catch (Throwable th) {}
        }
    }
    
    /**
     * Static method for retrieving a MIGridHeader's DoubleRect
     */
    public final static DoubleRect getBounds(String prefix) throws FileNotFoundException, IOException {
    	InputStream fis = new BufferedInputStream(new FileInputStream(prefix));
        LittleEndianDataInputStream allIn = new LittleEndianDataInputStream(fis);
        try {
	        MIGridHeader migh = new MIGridHeader(allIn);
	        
	        return migh.getBoundingRect();
        } finally {
        	try {
        		fis.close();
        	} catch (Throwable th) {}
        }
    }
    
   
   
}
