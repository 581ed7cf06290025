package com.zalberio.dp.migrid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.grid.GridData;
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

/**
 * This class contains information specific to grid files of this format
 *  
 */
public class MIGridHeader extends GridData
{
    /** Length of a signature or name in bytes */
    private static final int NAME_LENGTH = 8;

    /** Maximum number of inflection points in a grid. */
    private static final int maxInflections = 255;

    /**
     * Fixed size of the coordinate system block; its text ends at the first zero byte inside it.
     */
    private static final int coordSysLength = 256;

    /** Makes no attempt to compress the image. */
    protected static final short COMPRESSION_NONE = 1;

    /** Compress the image by indexing and packing repeated data. */
    protected static final short COMPRESSION_INDEXED = 2;

    /** Indexed and packed data holding scaled integer values, with hillshade. */
    protected static final short COMPRESSION_HILLSHADE = 3;

    /** Format is Int */
    protected static final short FORMAT_INTEGER = 1;

    /** Format is Double. */
    protected static final short FORMAT_DOUBLE = 2;

    /**
     * Read as NAME_LENGTH raw bytes and decoded with the platform default charset.
     */
    private String signature; // 8 char

    private int numberOfIndexEntries; // number of index entries

    private int format; // format

    private int compression; // type of compression used.

    private int gridType; // Continuous if 1, Classified otherwise.

    private short numberOfInflections; // Number of inflection points

    private int nullColorFlag;
    
    private int hillshadeOffset;

    /**
     * This creates a new MIGridHeader read from a data input.
     * 
     * @param input
     *            Data used to create the new MIGridHeader.
     */
    public MIGridHeader(DataInput input) throws IOException
    {
        // the flag used in debugging
        flagValue = false;

        // the value used to represent a null value of int
        intValue = Integer.MIN_VALUE;

        // the value used to represent null data values.
        doubleValue = -Double.MAX_VALUE;

        // signature
        byte[] nameBuffer = new byte[NAME_LENGTH];
        // Fields must be read in exactly this order and width. The whole header is 8 + 16 + 32 +
        // 12 + 8 + 4 + 255 * 16 + 256 = 4416 bytes, and any index or cell data starts right after
        // it.
        input.readFully(nameBuffer);
        signature = new String(nameBuffer);

        // MIGridReader maps packed integer cells back onto the range from minCellValue to
        // maxCellValue.
        minCellValue = input.readDouble();

        maxCellValue = input.readDouble();

        // get bounding rect
        boundingRect = new DoubleRect(input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble());

        // get the number of columns
        numberOfColumns = input.readInt();

        // get the number of rows
        numberOfRows = input.readInt();

        // Kept only for dump(); the index itself carries its own strip count.
        numberOfIndexEntries = input.readInt();

        // Get the format of the data file

        format = input.readUnsignedShort();

        // Any value other than COMPRESSION_NONE counts as indexed in isIndexed().
        compression = input.readUnsignedShort();

        // Get the grid type
        gridType = input.readUnsignedShort();

        // Get the number of inflections
        numberOfInflections = input.readShort();

        // Read the null data color flag
        nullColorFlag = input.readUnsignedByte();

        // These bytes are read even when the flag marks no null color, so the stream stays on the
        // fixed layout.
        int red = input.readUnsignedByte();

        int green = input.readUnsignedByte();

        int blue = input.readUnsignedByte();

        // If the flag is set then no color is defined
        // for the null value
        if (nullColorFlag == 1)
        {
            // Only a flag value of 1 means there is no null color; every other value uses the
            // color read above.
            nullColor = null;
        }
        else
        // If the flag is not set use the color read in for the null value
        {
            nullColor = new Color(red, green, blue);
        }

        // Create the new inflection table from the file
        m_inflectionTable = new InflectionTable(numberOfInflections);

        // All 255 slots are read whatever numberOfInflections says, because the table has a fixed
        // size on disk. Each slot is 8 + 3 + 5 = 16 bytes, so the table is 4080 bytes. A negative
        // count appends nothing, and a count above 255 stops at 255 entries.
        double value;

        // For each inflection in the table
        for (int i = 0; i < maxInflections; i++)
        {
            value = input.readDouble();
            red = input.readUnsignedByte();
            green = input.readUnsignedByte();
            blue = input.readUnsignedByte();

            // If the number of inflections has not been reached
            if (i < numberOfInflections)
            {
                // Append inflection to the table
                m_inflectionTable.appendInflection(new Inflection(value, red, green, blue, null));
            }

            // Only the first slot's last 4 bytes hold the hillshade offset. The same bytes in
            // later slots are skipped.
            if (i == 0)
            {
                input.skipBytes(1); // Pass over the packed color value
                this.hillshadeOffset = input.readInt();
            }
            else
            {
                input.skipBytes(5); // Pass over the packed color value and the hillshadevalue
            }
        }

        // read the coordsys
        byte[] bCoordSys = new byte[coordSysLength];
        // If the 256 bytes hold no zero byte, indexOf gives -1 and substring throws. That is
        // reported through the catch below.
        input.readFully(bCoordSys);
        try
        {
            String coordSysString = new String(bCoordSys);
            coordSys = CoordSys.createFromMapBasic(coordSysString.substring(0, coordSysString.indexOf((char) 0)));
        }
        // if there is an error creating the coordsys
        // throw a new exception
        catch (Exception e)
        {
            // Every failure, including a missing terminator, leaves as an unchecked exception, so
            // callers that only expect IOException will not catch it.
            throw new RuntimeException(e);
        }

        if (flagValue)
        {
            dump();
        }
    }

    /**
     * Returns true if the grid data is stored in indexed strips, false otherwise.
     * 
     * @return true if indexed.
     */
    public boolean isIndexed()
    {
        // COMPRESSION_INDEXED, COMPRESSION_HILLSHADE and unknown values all mean a MIGridIndex
        // follows the header.
        return (compression != MIGridHeader.COMPRESSION_NONE);
    }


    /**
     * @return Returns the isHillshade.
     */
    public boolean isHillshade()
    {
        // A zero offset in the first inflection slot means the file has no hillshade grid.
        return (hillshadeOffset != 0);
    }

    /**
     * 
    * Get compression type.  Can be COMPRESSION_NONE, COMPRESSION_INDEXED or COMPRESSION_HILLSHADE
    *
    * @return int - Compression type
     */
    public int getCompression()
    {
        return (compression);
    }

    /**
     * 
     * Get the format type
     * 
     * @return int - Format type
     */
    public int getFormat()
    {
        return (format);
    }
    
    /**
     * 
     * Gets the byte offset of the hillshade file.
     * 
     * @return int - The byte offset to the hillshade grid
     */
    public int getHillshadeOffset()
    {
        return (hillshadeOffset);
    }
    
    /**
     * 
     * Get the number of inflections for this grid
     * 
     * @return int - The number of inflections
     */
    public int getNumberOfInflections()
    {
        // Taken from the table built in the constructor, not from the raw header field.
        return (this.m_inflectionTable.getNumberOfInflections());
    }

    /**
     * Debugging routine
     */
    public void dump()
    {
        super.dump();

        // extend the base dump
        System.out.println("Number of Index entries=" + numberOfIndexEntries);

        System.out.println("Number of Inflections=" + numberOfInflections);

        System.out.println("Format=" + format);

        System.out.println("Compression=" + compression);

        System.out.println("Grid Type=" + (gridType == 1 ? "Continuous" : "Classified"));
    }

    /**
     * This returns the basic coordinate system information for the grid.
     * 
     * @param filename
     *            Path and filename of the grid to be read.
     * @return The BasicCoordSys object for the grid
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static final CoordSys getCoordSys(String filename) throws FileNotFoundException, IOException
    {
        // Parses the whole little-endian header to return one value. Close failures are ignored,
        // so they cannot replace the result or a parse exception.
        InputStream is = new BufferedInputStream(new FileInputStream(filename));
        LittleEndianDataInputStream dataStream = new LittleEndianDataInputStream(is);
        try
        {
            return new MIGridHeader(dataStream).getBasicCoordSys();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Throwable e)
            {
                // Ignore close failure
            }
        }
    }

    /**
     * This returns the dimensions of the grid.
     * 
     * @param filename
     *            Path and filename of the grid to be read.
     * @return The dimensions of the grid
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static final Dimension getDimension(String filename) throws FileNotFoundException, IOException
    {
        // Same pattern as getCoordSys: full header parse, with close failures ignored.
        InputStream is = new BufferedInputStream(new FileInputStream(filename));
        LittleEndianDataInputStream dataStream = new LittleEndianDataInputStream(is);
        try
        {
            MIGridHeader gridData = new MIGridHeader(dataStream);
            return new Dimension(gridData.getNumberOfColumns(), gridData.getNumberOfRows());
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Throwable e)
            {
                // Ignore close failure
            }
        }
    }

    /**
     * This returns the bounds of the grid.
     * 
     * @param filename
     *            Path and filename of the grid to be read.
     * @return The double rect representing the bounds of the grid
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static final DoubleRect getBounds(String filename) throws FileNotFoundException, IOException
    {
        // Same pattern as getCoordSys: full header parse, with close failures ignored.
        InputStream is = new BufferedInputStream(new FileInputStream(filename));
        LittleEndianDataInputStream dataStream = new LittleEndianDataInputStream(is);
        try
        {
            return new MIGridHeader(dataStream).getBoundingRect();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Throwable e)
            {
                // Ignore close failure
            }
        }
    }

} // End of class MIGridHeader
