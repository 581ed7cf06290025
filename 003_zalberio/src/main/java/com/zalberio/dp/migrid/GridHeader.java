package com.zalberio.dp.migrid;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.grid.Inflection;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.dp.util.grid.GridHeaderBase;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.io.DataInput;
import java.io.IOException;

/** Parses the grid header information. */
public class GridHeader extends GridHeaderBase
{
  /**
   * The header is a fixed-layout record. Its fields are read in order, and byte order comes from
   * the DataInput passed in.
   */
  private static final int SIGNATURE_LENGTH = 8;
  private static final int MAX_INFLECTIONS = 255;
  private static final int COORDSYS_LENGTH = 256;

  protected static final short COMPRESSION_NONE = 1;
  protected static final short COMPRESSION_STRIPPED = 2;
  protected static final short COMPRESSION_HILLSHADED = 3;

  protected static final short FORMAT_INT = 1;
  protected static final short FORMAT_DOUBLE = 2;

  private String signature;
  private int numIndexEntries;
  private int format;
  private int compression;
  private int gridType;
  private short inflectionCount;
  private int nullColorFlag;
  private int hillshadeOffset;


  /** Creates the GridHeader and parses the .MIG header.
   * @param dataIn DataInput positioned at the start of the .MIG file
   * @throws IOException on file error */
  public GridHeader(DataInput dataIn)
    throws IOException
  {
    // These are static fields of the base class, so each GridHeader constructed resets them for
    // every user of GridHeaderBase. Null cells are Integer.MIN_VALUE in integer grids and
    // -Double.MAX_VALUE in double grids.
    GridHeaderBase.debug = false;
    GridHeaderBase.intNullValue = Integer.MIN_VALUE;
    GridHeaderBase.doubleNullValue = -Double.MAX_VALUE;

    // read off the signature
    byte [] sig = new byte[SIGNATURE_LENGTH];
    dataIn.readFully(sig);
    // Decoded with the platform default charset.
    signature = new String(sig);

    m_minCellValue = dataIn.readDouble(); // MIN_CELL_VALUE
    m_maxCellValue = dataIn.readDouble(); // MAX_CELL_VALUE
    m_bounds = new DoubleRect(dataIn.readDouble(), // XMIN
                      dataIn.readDouble(),  // YMIN
                      dataIn.readDouble(),  // XMAX
                      dataIn.readDouble()); // YMAX

    m_columns = dataIn.readInt(); // Width (columns)
    m_rows = dataIn.readInt(); // Height (rows)
    numIndexEntries = dataIn.readInt();

    format = dataIn.readUnsignedShort();
    compression = dataIn.readUnsignedShort();
    gridType = dataIn.readUnsignedShort();

    inflectionCount = dataIn.readShort();

    nullColorFlag = dataIn.readUnsignedByte();
    int nullColorRed = dataIn.readUnsignedByte();
    int nullColorGreen = dataIn.readUnsignedByte();
    int nullColorBlue = dataIn.readUnsignedByte();
    // A flag of 1 means there is no null color, so null cells colorize to 0, which is fully
    // transparent.
    if (nullColorFlag == 1)
    {
      m_nullColor = null;
    }
    else
    {
      m_nullColor = new Color(nullColorRed, nullColorGreen, nullColorBlue);
    }

    m_inflectionTable = new InflectionTable(inflectionCount);

    // read off all 255 inflection slots; only the first inflectionCount
    // are used
    for (int i = 0; i < MAX_INFLECTIONS; i++)
    {
      // Every slot is 16 bytes: an 8-byte value, three color bytes, then 5 more bytes. The table
      // therefore always spans 255 × 16 = 4080 bytes. A count of zero or less appends nothing, and
      // a count above 255 still stops at 255.
      double inflectionValue = dataIn.readDouble();
      int r = dataIn.readUnsignedByte();
      int g = dataIn.readUnsignedByte();
      int b = dataIn.readUnsignedByte();
      if (i < inflectionCount)
      {
        m_inflectionTable.appendInflection(new Inflection(inflectionValue,
          r, g, b, null));
      }
      // In the first slot, the last 4 of those 5 bytes hold the hillshade offset.
      if (i == 0)
      {
        // skip useless byte
        dataIn.skipBytes(1);
        hillshadeOffset = dataIn.readInt();
      }
      else
      {
        // skip useless bytes
        dataIn.skipBytes(5);
      }

    }

    // The coordinate system clause fills a fixed 256-byte field. It is read whole so the stream
    // ends where the strip index begins.
    byte[] reserved = new byte[COORDSYS_LENGTH];
    dataIn.readFully(reserved);

    // build a coordinate system from the MapBasic clause, mapped onto the
    // grid's cell space
    try
    {
      // Three control points pin grid corners to cell space: upper-left (xmin, ymax) to (0, 0),
      // lower-left (xmin, ymin) to (0, rows), and upper-right (xmax, ymax) to (columns, 0). Cell y
      // therefore grows downward.
      m_coordSys = CoordSys.createFromMapBasic(new String(reserved));
      double[] source = new double[6];
      source[0] = m_bounds.xmin;
      source[1] = m_bounds.ymax;
      source[2] = m_bounds.xmin;
      source[3] = m_bounds.ymin;
      source[4] = m_bounds.xmax;
      source[5] = m_bounds.ymax;
      double[] dest = new double[6];
      dest[0] = 0;
      dest[1] = 0;
      dest[2] = 0;
      dest[3] = m_rows;
      dest[4] = m_columns;
      dest[5] = 0;
      AffineTransform affine = new AffineTransform(source, dest, 3);
      m_coordSys = new CoordSys(m_coordSys, affine, 4);
    }
    catch (Exception e)
    {
      // Any failure, including an unparsable clause, leaves the grid without a coordinate system
      // instead of failing the open.
      m_coordSys = null;
    }

    if (debug)
    {
      dump();
    }
  }


  /** Returns whether the grid data is stored in indexed strips.
   * @return true if the compression is not COMPRESSION_NONE */
  public boolean isIndexed()
  {
    return (compression != COMPRESSION_NONE);
  }


  /** Returns the hillshade status as present in the .MIG header.
   * @return true if the header had the hillshading flag set */
  public boolean isHillshade()
  {
    // A zero offset means the file has no hillshade block.
    return (hillshadeOffset != 0);
  }


  /** Returns the base data compression used by the table.
   * @return GridHeader.COMPRESSION_NONE
   * GridHeader.COMPRESSION_STRIPPED or
   * GridHeader.COMPRESSION_HILLSHADED */
  public int getCompression()
  {
    return compression;
  }


  /** Returns the base data format used by the table.
   * @return GridHeader.FORMAT_INT or
   * GridHeader.FORMAT_DOUBLE */
  public int getFormat()
  {
    return format;
  }


  /** Returns the byte location of the hillshade information within the file.
   * @return the offset value from the header record */
  public int getHillshadeOffset()
  {
    return hillshadeOffset;
  }


  /** Returns the number of inflections defined in the header.
   * @return the number of inflection points in the color inflection table */
  public int getNumberOfInflections()
  {
    return m_inflectionTable.getNumberOfInflections();
  }


  /** Prints the fields for debugging information. */
  public void dump()
  {
    super.dump();
    System.out.println("Number of Index entries=" + numIndexEntries);
    System.out.println("Number of Inflections=" + inflectionCount);
    System.out.println("Format=" + format);
    System.out.println("Compression=" + compression);
    System.out.println("Grid Type=" + ((gridType == 1) ? "Continuous" :
      "Classified"));
  }

}
