/*
 * Reads a raster grid file and turns each requested row into packed ARGB colors, or a single cell
 * into an Attribute value. The constructor parses the header from one little-endian stream, reads
 * a strip index when the grid is indexed, and places a second stream on the hillshade section;
 * requestRect then sizes the row buffers. readRow branches on compression and format. Uncompressed
 * rows are read straight from a computed byte offset, while stripped rows are decoded a whole
 * strip at a time into stripValues and copied out from there. Values become colors by
 * interpolating between neighbouring entries of the header's inflection table, with hillshade
 * shorts added to each channel.
 */
package com.zalberio.dp.migrid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.util.grid.Inflection;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.dp.util.grid.GridReaderBase;
import com.zalberio.io.LittleEndianDataInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/** Reads grids from a MapInfo grid (.MIG) file.
 * @see GridHeader */
public class GridReader extends GridReaderBase
{
  /**
   * An entry whose top three bits are all set is a run marker: the remaining bits give the repeat
   * count and the next int holds the repeated value. XOR with the mask clears those bits, so
   * 0xE0000005 means 5 repeats.
   */
  private static final int REPEAT_MASK =  0xE0000000;
  /**
   * Added to a packed r<<16 | g<<8 | b value to make the color fully opaque.
   */
  private static final int ALPHA_MASK =   0xFF000000;
  private static final boolean DEBUG = false;

  /**
   * Only uncompressed integer grids use intValues; every other layout decodes into doubleValues.
   * requestRect sizes the array in use to readColumns.
   */
  private int [] intValues;
  private double [] doubleValues;

  int numColumns;
  int numRows;
  /**
   * Grid cells and hillshade shorts are read through separate streams on the same file, so a
   * hillshade read never moves the cell read position.
   */
  private LittleEndianDataInputStream dataIn;
  private LittleEndianDataInputStream hillshadeIn;
  private FileInputStream file;
  private BufferedInputStream bufferedIn;
  private FileInputStream hillshadeFile;
  private BufferedInputStream hillshadeBuffered;
  GridHeader header;
  HillshadeInfo hillshade;
  private StripIndex index;
  private double scaleMax;
  private double scaleMin;
  private double scaleRange;
  private double valueScale;
  private double valueRange;

  /**
   * Decoded cells of currentStrip, rowsPerStrip rows by numColumns columns, allocated only for
   * indexed grids.
   */
  private double [][] stripValues;

  private short [] hillshadeValues;
  /**
   * -1 means no strip is loaded, so the first readStripRow call always decodes a strip.
   */
  private int currentStrip = -1;

  private boolean useHillshade;

  private int numInflections;

  /**
   * Byte offset the stream is expected to be at. A read computes its skip distance from this
   * value, and when the offsets already match it reads on with no skip.
   */
  private long dataPosition;
  private long hillshadePosition;


  /** Opens the grid file and allocates read buffers.
   * @param rasterPathName file to read
   * @param useHillshade pass true to use hillshading information
   * @throws IOException on file error */
  public GridReader(String rasterPathName, boolean useHillshade)
    throws IOException
  {
    // Passing -1 for columns and rows makes requestRect take the whole grid.
    this(0,0, -1,-1, rasterPathName, useHillshade);
  }

  /** Opens the grid file and requests a subset of the grid columns in a
   * region of the grid.
   * @param gridColumn starting column
   * @param gridRow starting row
   * @param columns requested number of columns
   * @param rows requested number of rows
   * @param rasterPathName file to read
   * @param useHillshade pass true to use hillshading information
   * @throws IOException on file error  */
  public GridReader(int gridColumn, int gridRow, int columns, int rows,
    String rasterPathName, boolean useHillshade)
    throws IOException
  {
    this.useHillshade = useHillshade;

    file = new FileInputStream(rasterPathName);
    bufferedIn = new BufferedInputStream(file);
    dataIn = new LittleEndianDataInputStream(bufferedIn);

    hillshadeFile = new FileInputStream(rasterPathName);
    hillshadeBuffered = new BufferedInputStream(hillshadeFile);
    hillshadeIn = new LittleEndianDataInputStream(hillshadeBuffered);

    header = new GridHeader(dataIn);
    numInflections = header.getNumberOfInflections();
    numColumns = header.getNumberOfColumns();
    numRows = header.getNumberOfRows();

    // Negative dimensions are rejected before any array is sized with them.
    if (numColumns < 0 || numRows < 0)
    {
      closeStreams();
      throw new IOException("Invalid grid dimensions: " + numColumns + " x "
        + numRows);
    }

    if (header.isIndexed())
    {
      index = new StripIndex(dataIn);
      // rowsPerStrip is later used as a divisor and as the strip buffer height, so zero or a
      // negative value is refused.
      if (index.rowsPerStrip <= 0)
      {
        closeStreams();
        throw new IOException("Invalid rows per strip: " + index.rowsPerStrip);
      }
      stripValues = new double[index.rowsPerStrip][numColumns];
    }

    // Always allocated, so colorizeDoubles can index it even when no hillshade row was read. Zero
    // entries leave colors unshaded in toArgb.
    hillshadeValues = new short[numColumns];

    if (this.useHillshade && header.isHillshade())
    {
      // Only the hillshade stream is moved to the hillshade section offset given by the header;
      // the data stream stays where header parsing left it.
      hillshadeBuffered.skip(header.getHillshadeOffset());
      hillshade = new HillshadeInfo(hillshadeIn);
    }

    // Must run after the header is read, since it depends on the grid size, compression and
    // format.
    requestRect(gridColumn, gridRow, columns, rows);
  }


  /** Closes all grid streams. */
  protected void finalize()
  {
    closeStreams();
  }

  /**
   * Closes both file streams, ignores any close error and clears each reference, so a second call
   * does nothing.
   */
  protected void closeStreams()
  {
    try
    {
      if (file != null)
      {
        file.close();
        file = null;
      }
    }
    catch (Exception ignore)
    {
    }

    try
    {
      if (hillshadeFile != null)
      {
        hillshadeFile.close();
        hillshadeFile = null;
      }
    }
    catch (Exception ignore)
    {
    }
  }


  /** Reads grid values and converts them into display colors.
   * @param column starting column of the value indexes to get
   * @param row grid row
   * @param colors the resulting colors
   * @throws Exception on file error */
  protected void readRow(int column, int row, int [] colors)
    throws Exception
  {
    // Hillshaded grids load the hillshade row first, so that colorizeDoubles shades with values
    // for this row. Uncompressed integer rows are colored with no hillshade.
    if (header.getCompression() == GridHeader.COMPRESSION_NONE)
    {
      if (header.getFormat() == GridHeader.FORMAT_INT)
      {
        readIntRow(column, row);
        colorizeInts(intValues, colors);
      }
      else
      {
        readDoubleRow(column, row);
        colorizeDoubles(doubleValues, colors);
      }
    }
    else if (header.getCompression() == GridHeader.COMPRESSION_STRIPPED)
    {
      readStripRow(column, row, header.getCompression());
      colorizeDoubles(doubleValues, colors);
    }
    else if (header.getCompression() == GridHeader.COMPRESSION_HILLSHADED)
    {
      seekHillshade(column, row);
      readStripRow(column, row, header.getCompression());
      colorizeDoubles(doubleValues, colors);
    }
  }


  /** Returns the value Attribute for an individual cell.
   * @param column column coordinate
   * @param row row coordinate
   * @return Attribute representing the value, or null if the column
   * or row is not in the grid
   * @throws Exception on error */
  public Attribute getCellValue(int column, int row)
    throws Exception
  {
    if (column < 0 || column >= numColumns)
    {
      return null;
    }

    if (row < 0 || row >= numRows)
    {
      return null;
    }

    double value;
    // Moves the start left so that a full readColumns-wide window still fits in the grid. With 100
    // columns, readColumns 10 and column 95, first is 90 and the cell is at index 5.
    int first = Math.min(column, numColumns - readColumns);
    if (header.getCompression() != GridHeader.COMPRESSION_NONE)
    {
      readStripRow(first, row, header.getCompression());
      value = doubleValues[column - first];
    }
    else if (header.getFormat() == GridHeader.FORMAT_INT)
    {
      readIntRow(first, row);
      // The integer null sentinel is mapped to -Double.MAX_VALUE, so the single null check below
      // works for every format.
      value = (intValues[column - first] == Integer.MIN_VALUE) ? -Double.MAX_VALUE : intValues[column - first];
    }
    else
    {
      readDoubleRow(first, row);
      value = doubleValues[column - first];
    }
    // Null cells are reported as the string "null" rather than as a number.
    if (value == -Double.MAX_VALUE)
    {
      return new Attribute("null");
    }
    else
    {
      return new Attribute(value);
    }
  }





  private void readIntRow(int column, int row)
    throws IOException
  {
    if (!header.isIndexed())
    {
      // Cells are stored row-major at 4 bytes each. With 10 columns, row 2 and column 3 start at
      // byte 92.
      long position = (row * numColumns * 4) + (column * 4);
      long skipped = 0;
      if (dataPosition != position)
      {
          skipped = position - dataPosition;
          // Records where the stream will be once this row's readColumns values have been
          // consumed.
          dataPosition = (row * numColumns * 4) + (column * 4) + (readColumns * 4);
          long actual = skipData(skipped); // skip to row
          if (actual != skipped)
          {
            // skip may move fewer bytes than asked, so the rest is skipped once more.
            bufferedIn.skip(skipped - actual);
          }
      }
      else
      {
        dataPosition += (readColumns * 4);
      }

      for(int valueIndex = 0; valueIndex < readColumns; valueIndex++)
      {
        int value = dataIn.readInt();
        intValues[valueIndex] = value;
      }
    }
  }


  /** Skips distance bytes of the grid data. BufferedInputStream.skip does
   * not go back, so for a negative distance the file is positioned and
   * buffered anew.
   * @return the number of bytes moved */
  private long skipData(long distance)
    throws IOException
  {
    // Forward moves go straight to BufferedInputStream.skip, which may move fewer bytes; callers
    // compare the returned count with the distance.
    if (distance >= 0)
    {
      return bufferedIn.skip(distance);
    }
    // The channel position is computed from the channel size, the bytes still buffered and the
    // distance. The buffered and little-endian wrappers are then rebuilt, so no stale buffered
    // bytes are read. The full distance is reported as moved.
    file.getChannel().position(file.getChannel().size() - bufferedIn.available() + distance);
    bufferedIn = new BufferedInputStream(file);
    dataIn = new LittleEndianDataInputStream(bufferedIn);
    return distance;
  }


  /**
   * Integer null cells get the header's null color, or 0 (transparent) when there is none. Values
   * at or below the first inflection take its color, and values at or above the last take the last
   * color. Anything between is interpolated with no hillshade.
   */
  private void colorizeInts(int [] values, int [] colors)
  {
    for (int i = 0; i < values.length; i++)
    {
      if (values[i] == Integer.MIN_VALUE)
      {
        if (header.getNullColor() == null)
        {
          colors[i] = 0;
        }
        else
        {
          colors[i] = header.getNullColor().getRGB();
        }
      }
      else if (values[i] <= header.m_inflectionTable.getAt(0).getValue())
      {
        colors[i] = header.m_inflectionTable.getAt(0).getColor().getRGB();
      }
      else if (values[i] >= header.m_inflectionTable
        .getAt(numInflections - 1).getValue())
      {
        colors[i] = header.m_inflectionTable.getAt(numInflections - 1)
          .getColor().getRGB();
      }
      else
      {
        // Finds the pair whose interval holds the value, open at the bottom and closed at the top,
        // and interpolates by the value's fraction of that interval.
        for (int infIndex = 0; infIndex < numInflections - 1; infIndex++)
        {
          Inflection bottom = header.m_inflectionTable.getAt(infIndex);
          Inflection top = header.m_inflectionTable.getAt(infIndex + 1);
          if (values[i] > bottom.getValue() && values[i] <= top.getValue())
          {
            double range = top.getValue() - bottom.getValue();
            colors[i] = interpolateColor(bottom, top,
              (values[i] - bottom.getValue()) / range, (short)0);
          }
        }
      }
    }
  }


  private void readDoubleRow(int column, int row)
    throws IOException
  {
    if (!header.isIndexed())
    {
      // Same layout as readIntRow, but each double cell takes 8 bytes.
      long position = (row * numColumns * 8) + (column * 8);
      long skipped = 0;
      if (dataPosition != position)
      {
          skipped = position - dataPosition;
          dataPosition = (row * numColumns * 8) + (column * 8) + (readColumns * 8);
          long actual = skipData(skipped); // skip to row
          if (actual != skipped)
          {
            bufferedIn.skip(skipped - actual);
          }
      }
      else
      {
        dataPosition += (readColumns * 8);
      }

      for(int valueIndex = 0; valueIndex < readColumns; valueIndex++)
      {
        double value = dataIn.readDouble();
        doubleValues[valueIndex] = value;
      }
    }
  }


  /**
   * Follows colorizeInts but adds each column's hillshade value to the color. The loop carries the
   * previous top inflection over as the next bottom, so each inflection is fetched only once, and
   * it stops at the first matching interval.
   */
  private void colorizeDoubles(double [] values, int [] colors)
  {
    for (int i = 0; i < values.length; i++)
    {
      if (values[i] == -Double.MAX_VALUE)
      {
        if (header.getNullColor() == null)
        {
          colors[i] = 0;
        }
        else
        {
          colors[i] = header.getNullColor().getRGB();
        }
      }
      else if (values[i] <= header.m_inflectionTable.getAt(0).getValue())
      {
        colors[i] = toArgb(header.m_inflectionTable.getAt(0).getRed(),
                           header.m_inflectionTable.getAt(0).getGreen(),
                           header.m_inflectionTable.getAt(0).getBlue(),
                           hillshadeValues[i]);
      }
      else if (values[i] >= header.m_inflectionTable
        .getAt(numInflections - 1).getValue())
      {
        colors[i] = toArgb(header.m_inflectionTable.getAt(numInflections - 1).getRed(),
                           header.m_inflectionTable.getAt(numInflections - 1).getGreen(),
                           header.m_inflectionTable.getAt(numInflections - 1).getBlue(),
                           hillshadeValues[i]);
      }
      else
      {
        Inflection bottom = null;
        Inflection top = null;
        double bottomValue = 0;
        double topValue = 0;
        // With inflections at 0, 10 and 20, the value 15 fails the first pair, matches bottom 10
        // and top 20 at infIndex 1, and is colored at fraction 0.5.
        for (int infIndex = 0; infIndex < numInflections - 1; infIndex++)
        {
          if (infIndex == 0)
          {
            bottom = header.m_inflectionTable.getAt(infIndex);
            top = header.m_inflectionTable.getAt(infIndex + 1);
            bottomValue = bottom.getValue();
            topValue = top.getValue();
          }
          else
          {
            bottom = top;
            top = header.m_inflectionTable.getAt(infIndex + 1);
            bottomValue = topValue;
            topValue = top.getValue();
          }

          if (values[i] > bottomValue && values[i] <= topValue)
          {
            double range = topValue - bottomValue;
            colors[i] = interpolateColor(bottom, top,
              (values[i] - bottomValue) / range, hillshadeValues[i]);
            break;
          }
        }
      }
    }
  }


  /**
   * Blends linearly per channel, where value is the fraction of the way from bottom to top. The
   * falling-channel formula comes to the same result as pr + range*value: with pr 200, nr 100 and
   * value 0.25 it gives 75 + 100 = 175. Each result is cut to an int before packing.
   */
  private int interpolateColor(Inflection bottom, Inflection top, double value,
    short hillshadeValue)
  {
    // calculate red
    int pr = bottom.getRed();
    int nr = top.getRed();
    double rRange = nr - pr;
    double newRed;
    if (pr == nr)
    {
      newRed = pr;
    }
    else if (rRange < 0)
    {
      newRed = -1*(rRange*(1-value)) + nr;
    }
    else
    {
      newRed = rRange*value + pr;
    }

    // calculate green
    int pg = bottom.getGreen();
    int ng = top.getGreen();
    double gRange = ng - pg;
    double newGreen;
    if (pg == ng)
    {
      newGreen = pg;
    }
    else if (gRange < 0)
    {
      newGreen = -1*(gRange*(1-value)) + ng;
    }
    else
    {
      newGreen = gRange*value + pg;
    }

    // calculate blue
    int pb = bottom.getBlue();
    int nb = top.getBlue();
    double bRange = nb - pb;
    double newBlue;
    if (pb == nb)
    {
      newBlue = pb;
    }
    else if (bRange < 0)
    {
      newBlue = -1*(bRange*(1-value)) + nb;
    }
    else
    {
      newBlue = bRange*value + pb;
    }

    // return interpolated color
    return toArgb((int)newRed, (int)newGreen, (int)newBlue, hillshadeValue);
  }


  /**
   * A zero hillshade value packs the channels unchanged; any other value shades each channel
   * first. Either way the alpha byte is set to opaque.
   */
  private int toArgb(int r, int g, int b, short hillshadeValue)
  {
    int answer;
    if (hillshadeValue != 0)
    {
      answer = applyHillshade(r,hillshadeValue) << 16;
      answer += applyHillshade(g,hillshadeValue) << 8;
      answer += applyHillshade(b,hillshadeValue);
      answer += ALPHA_MASK;
    }
    else
    {
      answer = r << 16;
      answer += g << 8;
      answer += b;
      answer += ALPHA_MASK;
    }

    return answer;
  }


  /**
   * Only when hillshading was requested, adds the signed shade to a channel and clamps the result
   * to 0..255. For example, 250 + 20 gives 255 and 10 - 30 gives 0.
   */
  private int applyHillshade(int in, short hillshadeValue)
  {
    int answer = in;
    if (useHillshade)
    {
      answer += hillshadeValue;
      if (answer > 255)
      {
        answer = 255;
      }
      else if (answer < 0)
      {
        answer = 0;
      }
    }
    return answer;
  }


  /**
   * The row picks a strip and a row within it: with 16 rows per strip, row 37 is strip 2, offset
   * 5. A strip is decoded only when it differs from the one loaded, so reading rows in order
   * decodes each strip once.
   */
  private void readStripRow(int column, int row, int compression)
    throws IOException
  {
    // check if we need to read
    int strip = row / index.rowsPerStrip;
    int offset = row % index.rowsPerStrip;

    if (strip < 0 || strip >= index.strips.length)
    {
      throw new IOException("Row " + row + " is not covered by the strip index");
    }

    if (strip != currentStrip)
    {
      readStrip(strip, compression);
      currentStrip = strip;
    }

    // Copies doubleValues.length cells starting at column, so column plus readColumns must stay
    // within numColumns.
    System.arraycopy(stripValues[offset], column, doubleValues, 0,
      doubleValues.length);
  }


  private void readStrip(int strip, int compression)
    throws IOException
  {
    // Strip offsets and sizes in the index count 4-byte ints, hence the multiplication by 4.
    long position = index.strips[strip].offset*4;
    if (dataPosition != position)
    {
      long distance = position - dataPosition;
      dataPosition =
        (index.strips[strip].offset*4) + (index.strips[strip].size*4);
      long skipped = skipData(distance);
      if (skipped != distance)
      {
        bufferedIn.skip(distance - skipped);
      }
    }
    else
    {
      dataPosition += (index.strips[strip].size*4);
    }

    // The size counts raw ints. A run therefore uses two entries, the marker and its value, and
    // both are subtracted.
    int entriesLeft = index.strips[strip].size;
    int column = 0;
    int row = 0;
    while (entriesLeft>0)
    {
      int entry = dataIn.readInt();
      entriesLeft--;
      int repeats = 1;
      if ((entry & REPEAT_MASK) == REPEAT_MASK)
      {
        repeats = entry ^ REPEAT_MASK;
        entry = dataIn.readInt();
        entriesLeft--;
      }

      for (int repeatIndex = 0; repeatIndex < repeats; repeatIndex++)
      {
        // Stops a run from writing past the strip buffer, which holds rowsPerStrip full rows.
        if (row >= stripValues.length || column >= numColumns)
        {
          throw new IOException("Strip " + strip + " holds more cells than "
            + "the strip size allows");
        }
        // Hillshaded strips hold scaled ints that decodeValue maps into the cell value range;
        // stripped grids store the int itself as the value.
        if (compression == GridHeader.COMPRESSION_HILLSHADED)
        {
          stripValues[row][column] = decodeValue(entry);
        }
        else
        {
          // Integer.MIN_VALUE marks a null cell; map it to the lowest double
          if (entry == Integer.MIN_VALUE)
          {
            stripValues[row][column] = -Double.MAX_VALUE;
          }
          else
          {
            stripValues[row][column] = entry;
          }
        }
        column++;
        // Cells fill the strip row by row, wrapping to the next row after numColumns cells.
        if (column == numColumns)
        {
          column = 0;
          row++;
        }
      }
    }
  }


  /**
   * Maps a scaled int from [-Integer.MAX_VALUE, Integer.MAX_VALUE] linearly onto the header's
   * [min, max] cell range, with scale factors set in requestRect. With min 0 and max 100, the int
   * 0 decodes to about 50.
   */
  private double decodeValue(int value)
  {
    // Integer.MIN_VALUE marks a null cell; map it to the lowest double
    if (value == Integer.MIN_VALUE)
    {
      return -Double.MAX_VALUE;
    }

    // The lowest scaled int returns the exact minimum without going through the multiplication.
    if (value == scaleMin)
    {
      return header.getMinCellValue();
    }

    // multiply by value scale
    double rawValue = ((double)value - scaleMin)*valueScale;

    // add minimum value
    double realValue = rawValue + header.getMinCellValue();

    return realValue;
  }


  /** Returns the coordinate system of the grid.
   * @return CoordSys, or null if the coordinate system was invalid or missing */
  public CoordSys getCoordSys()
  {
    return header.getCoordSys();
  }


  /** Requests a subset of the grid columns in a region of the grid.
   * @param gridColumn starting column
   * @param gridRow starting row
   * @param columns requested number of columns
   * @param rows requested number of rows */
  public void requestRect(int gridColumn, int gridRow, int columns, int rows)
  {
    // Negative start coordinates are clamped to the grid origin.
    startColumn = (gridColumn < 0) ? 0 : gridColumn;
    startRow = (gridRow < 0) ? 0 : gridRow;

    requestedColumns = (columns == -1) ? numColumns : columns;
    requestedRows = (rows == -1) ? numRows : rows;

    // Clips the request to what remains after the start: with 100 columns, start 90 and 20
    // requested, 10 columns are read.
    readColumns = (requestedColumns > (numColumns - startColumn)) ? numColumns - startColumn : requestedColumns;
    readRows = (requestedRows > (numRows - startRow)) ? numRows - startRow : requestedRows;

    rowColors = new int[readColumns];

    if (header.getCompression() == GridHeader.COMPRESSION_NONE && header.getFormat() == GridHeader.FORMAT_INT)
    {
      intValues = new int[readColumns];
    }
    else if (header.getCompression() == GridHeader.COMPRESSION_NONE && header.getFormat() == GridHeader.FORMAT_DOUBLE)
    {
      doubleValues = new double[readColumns];
    }
    else
    {
      // Stripped and hillshaded grids both decode into doubles; the scale factors set here are
      // used only by decodeValue.
      doubleValues = new double[readColumns];

      // A symmetric range that leaves out Integer.MIN_VALUE, which marks null cells.
      scaleMax = (double)Integer.MAX_VALUE;
      scaleMin = -(double)Integer.MAX_VALUE;

      scaleRange = scaleMax - scaleMin;
      valueRange = header.getMaxCellValue() - header.getMinCellValue();
      valueScale = valueRange / scaleRange;
    }
  }


  /**
   * Positions the hillshade stream at the cell's byte offset, 2 bytes per short in row-major
   * order, then reads numColumns shorts into hillshadeValues. It does nothing unless hillshading
   * was requested and the header has hillshade data.
   */
  private void seekHillshade(int column, int row)
    throws IOException
  {
    if (useHillshade && header.isHillshade())
    {
      long position = (row * numColumns * 2) + (column * 2);
      long skipped = 0;
      if (hillshadePosition != position)
      {
          skipped = position - hillshadePosition;
          // Records where the hillshade stream will be once numColumns shorts have been read.
          hillshadePosition = (row * numColumns * 2) + (column * 2) + (numColumns*2);
          long actual = skipHillshade(skipped); // skip to row
          if (actual != skipped)
          {
            hillshadeBuffered.skip(skipped - actual);
          }
      }
      else
      {
        hillshadePosition += (numColumns * 2);
        skipped = 0;
      }


      for(int i = 0; i < numColumns; i++)
      {
        hillshadeValues[i] = hillshadeIn.readShort();
      }
    }
  }


  /** Skips distance bytes of the hillshade data, going back as skipData
   * does.
   * @return the number of bytes moved */
  private long skipHillshade(long distance)
    throws IOException
  {
    // Forward moves use BufferedInputStream.skip; backward moves reposition the hillshade file's
    // channel and rebuild its wrappers, as skipData does.
    if (distance >= 0)
    {
      return hillshadeBuffered.skip(distance);
    }
    hillshadeFile.getChannel().position(hillshadeFile.getChannel().size() - hillshadeBuffered.available() + distance);
    hillshadeBuffered = new BufferedInputStream(hillshadeFile);
    hillshadeIn = new LittleEndianDataInputStream(hillshadeBuffered);
    return distance;
  }


  /** Gets the color decoding information for the grid.
   * @return an InflectionTable for the grid */
  public InflectionTable getInflectionTable()
  {
    return header.getInflectionTable();
  }



}
