/*
 * Turns a grid file into rows of packed ARGB pixels for the GridImageProducer base class, and
 * answers single-cell value lookups. The constructor opens the file twice, reads the header and,
 * for indexed files, a strip index, then sizes its buffers through requestRect. Each fillBuffer
 * call reads or decodes the cells of one row into m_gridDataInt or m_gridDataDouble. It then maps
 * each value to a color by interpolating between the header's inflection entries, optionally
 * shaded by a hillshade row read through the second stream. Bytes already consumed are tracked in
 * m_currentOffset and m_currentOffsetHillshade, so reading the following row needs no skip, while
 * a row behind the current position makes skipData reposition the file.
 */
package com.zalberio.dp.migrid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.util.grid.GridImageProducer;
import com.zalberio.dp.util.grid.Inflection;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.util.Logger;
import com.zalberio.util.DoubleRect;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;

public class MIGridImageProducer extends GridImageProducer
{
    private static final Log LOG = Logger.getLog("com.zalberio.dp.migrid.MIGridImageProducer");

    //DATA
    private static final int REPEAT_FLAG = 0xE0000000;
    /**
     * Opaque alpha added to every pixel built by createPixelColor.
     */
    private static final int ALPHA = 0xFF000000;
    /**
     * Cells of the current row for the requested columns, sized to m_returnedWidth by requestRect;
     * the int form is used only for uncompressed format 1.
     */
    private int[] m_gridDataInt;
    private double[] m_gridDataDouble;
    int m_imageWidth;
    int m_imageHeight;
    /**
     * Reader for grid data; skipData replaces it when it must move backwards, so callers always go
     * through this field.
     */
    private LittleEndianDataInputStream m_dataInput;
    /**
     * A second reader over the same file, so hillshade rows can be read without disturbing the
     * grid data position.
     */
    private LittleEndianDataInputStream m_dataInputHillshade;
    private FileInputStream m_inputStream;
    private BufferedInputStream m_bufInputStream;
    private FileInputStream m_inputStreamHillshade;
    private BufferedInputStream m_bufInputStreamHillshade;

    //HEADERS
    MIGridHeader m_miGridHeader;
    ExtendedGridHeader m_extendedGridHeader;

    //INDEXING
    private GridIndex m_gridIndex;
    private double m_doubleMax;
    private double m_doubleMin;
    /**
     * These scaling fields are set by requestRect for compressed grids only; m_valueOverScaled is
     * cell-value units per scaled integer step.
     */
    private double m_diffScaled;
    private double m_diffValue;
    private double m_valueOverScaled;
    /**
     * One decoded strip of m_gridIndex.m_rowsPerStrip full-width rows, reused until another strip
     * is needed.
     */
    private double[][] m_gridScanline;

    /**
     * Strip currently held in m_gridScanline; -1 means none yet, since strip numbers start at 0.
     */
    private int m_decompressedChunk = -1;
    private short[] m_hillshadeScanline;
    private boolean m_showHillshade;

    private int m_numberOfInflections;
    /**
     * Grid data bytes consumed since the stream stood just after the header and index, used to
     * work out the signed distance to the next read.
     */
    private long m_currentOffset;
    /**
     * Same as m_currentOffset for the hillshade stream, counted from the first hillshade row after
     * the extended header.
     */
    private long m_currentOffsetHillshade;

    public MIGridImageProducer(String migrid, boolean showHillshade) throws IOException
    {
       // Width and height of -1 tell requestRect to take the whole image.
       this(0, 0, -1, -1, migrid, showHillshade);
    }

    public MIGridImageProducer(int x, int y, int width, int height, String migrid, boolean showHillshade) throws IOException
    {
        m_showHillshade = showHillshade;

        //create streams for the file and hillshade respectively
        m_inputStream = new FileInputStream(migrid);
        m_bufInputStream = new BufferedInputStream(m_inputStream);
        m_dataInput = new LittleEndianDataInputStream(m_bufInputStream);
        m_inputStreamHillshade = new FileInputStream(migrid);
        m_bufInputStreamHillshade = new BufferedInputStream(m_inputStreamHillshade);
        m_dataInputHillshade = new LittleEndianDataInputStream(m_bufInputStreamHillshade);

        //read header and index
        m_miGridHeader = new MIGridHeader(m_dataInput);
        // The header must be read first: the index follows it in the stream, and the dimensions
        // and compression used below come from it.
        m_numberOfInflections = m_miGridHeader.getNumberOfInflections();
        m_imageWidth = m_miGridHeader.getNumberOfColumns();
        m_imageHeight = m_miGridHeader.getNumberOfRows();
        if(m_imageWidth < 0 || m_imageHeight < 0)
            throw new IOException("Invalid grid dimensions: " + m_imageWidth + "x" + m_imageHeight);

        if(m_miGridHeader.isIndexed())
        {
            m_gridIndex = new GridIndex(m_dataInput);
            // m_rowsPerStrip is a divisor in getCompressedGridData and sizes the strip buffer, so
            // zero or negative is rejected here.
            if(m_gridIndex.m_rowsPerStrip <= 0)
                throw new IOException("Invalid rows per strip: " + m_gridIndex.m_rowsPerStrip);
            m_gridScanline = new double[ m_gridIndex.m_rowsPerStrip ][ m_imageWidth ];
        }
        // Allocated even without hillshade; its zero entries make createPixelColor apply no
        // shading.
        m_hillshadeScanline = new short[ m_imageWidth ];

        if(m_showHillshade && m_miGridHeader.isHillshade())
        {
            //set up hillshade stuff
            m_bufInputStreamHillshade.skip(m_miGridHeader.getHillshadeOffset());
            m_extendedGridHeader = new ExtendedGridHeader(m_dataInputHillshade);
        }
        // Called last because it needs the dimensions and compression read above.
        requestRect(x, y, width, height);
    }

    /**
     * Closes both file streams, ignoring errors; fields are nulled so a second call does nothing.
     */
    protected void dispose()
    {
        try
        {
            if (m_inputStream != null)
            {
                m_inputStream.close();
                m_inputStream = null;
            }
        } catch(Exception e)
        {
        }

        try
        {
            if (m_inputStreamHillshade != null)
            {
                m_inputStreamHillshade.close();
                m_inputStreamHillshade = null;
            }
        } catch (Exception e)
        {
        }
    }

    protected void fillBuffer(int x, int y, int [] pixels) throws Exception
    {
        // Compression 1 is raw cells (format 1 ints, otherwise doubles), 2 is run-length coded
        // integers and 3 is run-length coded scaled values with hillshade; any other code leaves
        // pixels unchanged.
        if(m_miGridHeader.getCompression() == 1)
        {
            if(m_miGridHeader.getFormat() == 1)
            {
                getIntGridData(x, y);
                getColorValues(m_gridDataInt, pixels);
            }
            else
            {
                getDoubleGridData(x, y);
                getColorValues(m_gridDataDouble, pixels);
            }
        }
        else if(m_miGridHeader.getCompression() == 2)
        {
            getCompressedGridData(x, y, m_miGridHeader.getCompression());
            getColorValues(m_gridDataDouble, pixels);
        }
        else if(m_miGridHeader.getCompression() == 3)
        {
            // Hillshade is read first so m_hillshadeScanline belongs to the same row when
            // getColorValues shades it.
            getHillshadeData(x, y);
            getCompressedGridData(x, y, m_miGridHeader.getCompression());
            getColorValues(m_gridDataDouble, pixels);
        }
    }

    public Attribute getCellValue(int x, int y) throws Exception {
        // Returns null outside the image; a null cell comes back as 0.0.
        if(x >= 0 && x < m_imageWidth && y >= 0 && y < m_imageHeight) {
            double result;
            // Keeps a read of m_returnedWidth cells inside the row: width 100, returned width 10
            // and x 95 give first 90, so the cell sits at index 5.
            int first = Math.min(x, m_imageWidth - m_returnedWidth);
            if(m_miGridHeader.getCompression() != 1) {
                // The strip rows span the full width, so the cell is taken directly from
                // m_gridScanline at column x; this also refills m_gridDataDouble from column 0.
                getCompressedGridData(0,y,m_miGridHeader.getCompression());
                result = m_gridScanline[ y % m_gridIndex.m_rowsPerStrip ][ x ];
            }
            else if(m_miGridHeader.getFormat() == 1) {
                getIntGridData(first, y);
                result = (m_gridDataInt[ x - first ] == Integer.MIN_VALUE) ? -Double.MAX_VALUE : m_gridDataInt[ x - first ];
            }
            else {
                getDoubleGridData(first, y);
                result = m_gridDataDouble[ x - first ];
            }

            if(result == -Double.MAX_VALUE) {
                return new Attribute(0.0);
            }
            else {
                return new Attribute(result);
            }

        }
        else {
            return null;
        }

    }

    private void getIntGridData(int x, int y) throws IOException
    {
        // For an indexed file nothing is read, and the buffer keeps its previous contents.
        if(!m_miGridHeader.isIndexed())
        {
            //read the data for the requested scanline
            long skipValue = y*m_imageWidth*4 + x*4  - m_currentOffset;
            if(skipValue != 0)
            {
                // Records the position after this row's m_returnedWidth cells, so reading the next
                // row straight after gives a distance of zero.
                m_currentOffset = y*m_imageWidth*4 + x*4 + m_returnedWidth*4;

                if(LOG.isDebugEnabled())
                {
                    LOG.debug("skipValue=" + skipValue);
                    LOG.debug("m_currentOffset=" + m_currentOffset);
                }

                skipData( skipValue );
            }
            else
            {
                skipValue = 0;
                m_currentOffset = m_currentOffset + m_returnedWidth*4;
            }

            for(int i = 0; i < m_returnedWidth; i++)
                m_gridDataInt[ i ] = m_dataInput.readInt();
        }
    }

    /**
     * Null cells get the header's null color, or 0 (transparent) without one; values at or beyond
     * the first or last inflection get that entry's color; anything between is interpolated
     * without hillshade.
     */
    private void getColorValues(int[] gridDataInt, int [] pixels)
    {
        for(int i = 0; i < gridDataInt.length; i++)
        {
            if(gridDataInt[ i ] == Integer.MIN_VALUE)
            {
                if(m_miGridHeader.getNullColor() == null)
                    pixels[ i ] = 0;
                else
                    pixels[ i ] = m_miGridHeader.getNullColor().getRGB();
            }
            //if gridData <= min value, make it the min value color
            else if(gridDataInt[ i ] <= m_miGridHeader.m_inflectionTable.getAt( 0 ).getValue())
            {
                pixels[ i ] = m_miGridHeader.m_inflectionTable.getAt( 0 ).getColor().getRGB();
            }
            //if gridData >= max value, set it the max value color
            else if(gridDataInt[ i ] >= m_miGridHeader.m_inflectionTable.getAt( m_numberOfInflections-1 ).getValue())
            {
                pixels[ i ] = m_miGridHeader.m_inflectionTable.getAt( m_numberOfInflections-1 ).getColor().getRGB();
            }
            //otherwise perform a linear search through the inflections
            else
            {
                for(int j = 0; j < m_numberOfInflections-1; j++)
                {
                    Inflection inflectionA = m_miGridHeader.m_inflectionTable.getAt( j );
                    Inflection inflectionB = m_miGridHeader.m_inflectionTable.getAt( j+1 );

                    // position is the fraction of the way from A to B: values 10 and 20 with cell
                    // 15 give 0.5.
                    if(gridDataInt[ i ] > inflectionA.getValue() && gridDataInt[ i ] <= inflectionB.getValue())
                    {
                        double valueDiff = inflectionB.getValue() - inflectionA.getValue();
                        double position = (gridDataInt[ i ] - inflectionA.getValue()) / valueDiff;
                        pixels[ i ] = calculateColor(inflectionA, inflectionB, position, (short) 0);
                    }
                }
            }
        }
    }

    private void getDoubleGridData(int x, int y) throws IOException
    {
        if(!m_miGridHeader.isIndexed())
        {
            //read the data for the requested scanline
            long skipValue = y*m_imageWidth*8 + x*8  - m_currentOffset;
            if(skipValue != 0)
            {
                m_currentOffset = y*m_imageWidth*8 + x*8 + m_returnedWidth*8;

                if(LOG.isDebugEnabled())
                {
                    LOG.debug("skipValue=" + skipValue);
                    LOG.debug("m_currentOffset=" + m_currentOffset);
                }

                skipData( skipValue );
            }
            else
            {
                skipValue = 0;
                m_currentOffset = m_currentOffset + m_returnedWidth*8;
            }

            for(int i = 0; i < m_returnedWidth; i++)
                m_gridDataDouble[ i ] = m_dataInput.readDouble();
        }
    }

    /**
     * Same mapping as the int version, but every non-null color, including the end colors, is
     * shaded by the hillshade value at the same index.
     */
    private void getColorValues(double[] gridDataDouble, int [] pixels)
    {
        for(int i = 0; i < gridDataDouble.length; i++)
        {
            if(gridDataDouble[ i ] == -Double.MAX_VALUE)
            {
                if(m_miGridHeader.getNullColor() == null)
                    pixels[ i ] = 0;
                else
                    pixels[ i ] = m_miGridHeader.getNullColor().getRGB();
            }
            //if gridData <= min value, make it the min value color
            else if(gridDataDouble[ i ] <= m_miGridHeader.m_inflectionTable.getAt( 0 ).getValue())
            {
                pixels[ i ] = createPixelColor(m_miGridHeader.m_inflectionTable.getAt(0).getRed(),
                                               m_miGridHeader.m_inflectionTable.getAt(0).getGreen(),
                                               m_miGridHeader.m_inflectionTable.getAt(0).getBlue(),
                                               m_hillshadeScanline[ i ]);
            }
            //if gridData >= max value, set it the max value color
            else if(gridDataDouble[ i ] >= m_miGridHeader.m_inflectionTable.getAt( m_numberOfInflections-1 ).getValue())
            {
                pixels[ i ] = createPixelColor(m_miGridHeader.m_inflectionTable.getAt(m_numberOfInflections-1).getRed(),
                                               m_miGridHeader.m_inflectionTable.getAt(m_numberOfInflections-1).getGreen(),
                                               m_miGridHeader.m_inflectionTable.getAt(m_numberOfInflections-1).getBlue(),
                                               m_hillshadeScanline[ i ]);
            }
            //otherwise perform a linear search through the inflections
            else
            {
                Inflection inflectionA = null;
                Inflection inflectionB = null;
                double a = 0.0;
                double b = 0.0;
                for(int j = 0; j < m_numberOfInflections-1; j++)
                {
                    // The first pass loads both ends; later passes shift B into A, so each
                    // inflection is fetched once.
                    if(j == 0)
                    {
                        inflectionA = m_miGridHeader.m_inflectionTable.getAt( j );
                        inflectionB = m_miGridHeader.m_inflectionTable.getAt( j+1 );
                        a = inflectionA.getValue();
                        b = inflectionB.getValue();
                    }
                    else
                    {
                        inflectionA = inflectionB;
                        inflectionB = m_miGridHeader.m_inflectionTable.getAt( j+1 );
                        a = b;
                        b = inflectionB.getValue();
                    }

                    if(gridDataDouble[ i ] > a && gridDataDouble[ i ] <= b)
                    {
                        double valueDiff = b - a;
                        double position = (gridDataDouble[ i ] - a) / valueDiff;
                        pixels[ i ] = calculateColor(inflectionA, inflectionB, position, m_hillshadeScanline[ i ]);
                        // The segments are checked in order, so the first with a < value <= b
                        // decides the color.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Blends each channel linearly between A and B at position 0..1 and packs the result with the
     * hillshade value.
     */
    private int calculateColor(Inflection inflectionA, Inflection inflectionB, double position, short hillshadeValue)
    {
        int mainRed;
        int mainGreen;
        int mainBlue;

        int redA = inflectionA.getRed();
        int redB = inflectionB.getRed();
        double redDiff = (double)redB - redA;
        // A falling channel is computed from the B end: red 200 to 100 at 0.25 gives
        // -(int)(-100*0.75)+100 = 175, the same as 200 minus 25.
        if(redA == redB)
            mainRed = redA;
        else if(redDiff < 0)
            mainRed = -1 * (int)(redDiff*(1-position)) + redB;
        else
            mainRed = (int)( redDiff * position ) + redA;

        int greenA = inflectionA.getGreen();
        int greenB = inflectionB.getGreen();
        double greenDiff = (double)greenB - greenA;
        if(greenA == greenB)
            mainGreen = greenA;
        else if(greenDiff < 0)
            mainGreen = -1 * (int)(greenDiff*(1-position)) + greenB;
        else
            mainGreen = (int)( greenDiff * position ) + greenA;

        int blueA = inflectionA.getBlue();
        int blueB = inflectionB.getBlue();
        double blueDiff = (double)blueB - blueA;
        if(blueA == blueB)
            mainBlue = blueA;
        else if(blueDiff < 0)
            mainBlue = -1 * (int)(blueDiff*(1-position)) + blueB;
        else
            mainBlue = (int)( blueDiff * position ) + blueA;

        return createPixelColor(mainRed, mainGreen, mainBlue, hillshadeValue);
    }


    /**
     * Packs channels as ARGB by addition, so each channel must lie in 0..255 or it spills into its
     * neighbour.
     */
    private int createPixelColor(int mainRed, int mainGreen, int mainBlue, short hillshadeValue)
    {
        int rgb;

        // A hillshade of zero skips the clamping in addHillshade.
        if( hillshadeValue != 0 )
        {
            rgb = ALPHA +
                  (addHillshade(mainRed, hillshadeValue) << 16)
                  + (addHillshade(mainGreen, hillshadeValue) << 8)
                  + addHillshade(mainBlue, hillshadeValue);
        }
        else
        {
            rgb = ALPHA + (mainRed << 16) + (mainGreen << 8) + mainBlue;
        }

        return rgb;
    }


    /**
     * Adds the hillshade to one channel and clamps to 0..255 when hillshade is shown, e.g. 200 +
     * 80 gives 255; otherwise the channel is returned unchanged.
     */
    private int addHillshade(int color, short hillshadeValue)
    {
        if( m_showHillshade )
        {
            int shadedColor = color + hillshadeValue;
            shadedColor = shadedColor > 255? 255: shadedColor;
            color = shadedColor < 0? 0: shadedColor;
        }
        return color;
    }


    /**
     * Skips skipValue bytes of the grid data. BufferedInputStream.skip does not go back, so for a
     * negative value the file is positioned and buffered anew.
     */
    private void skipData(long skipValue) throws IOException
    {
        // A fresh buffered reader is built after repositioning the channel, since bytes buffered
        // by the old reader would otherwise be read first.
        if( skipValue < 0 )
        {
            //rewind to an earlier row or strip
            long position = m_inputStream.getChannel().size() - m_bufInputStream.available() + skipValue;
            m_inputStream.getChannel().position( position );
            m_bufInputStream = new BufferedInputStream(m_inputStream);
            m_dataInput = new LittleEndianDataInputStream(m_bufInputStream);
        }
        else
        {
            // skip may move fewer bytes than asked, so one more skip is tried for the remainder.
            long amountSkipped = m_bufInputStream.skip( skipValue );
            if( amountSkipped != skipValue)
            {
                amountSkipped += m_bufInputStream.skip( skipValue - amountSkipped);
            }
        }
    }

    /**
     * Copies columns from x of row y into m_gridDataDouble, decoding the strip only when it
     * changes: with 16 rows per strip, y 37 is row 5 of strip 2.
     */
    private void getCompressedGridData(int x, int y, int compression) throws IOException
    {
        int strip = y / m_gridIndex.m_rowsPerStrip;
        int remainingRows = y % m_gridIndex.m_rowsPerStrip;

        if(strip != m_decompressedChunk)
        {
            // The strip is recorded only after decoding succeeds, so a throw makes the next
            // request decode it again.
            decompressChunk(strip, compression);
            m_decompressedChunk = strip;
        }

        System.arraycopy(m_gridScanline[ remainingRows ], x, m_gridDataDouble, 0, m_gridDataDouble.length);
    }


    private void decompressChunk(int decompressStrip, int compression) throws IOException
    {
        if(LOG.isDebugEnabled())
        {
            LOG.debug("chunk=" + decompressStrip);
            LOG.debug("compression=" + compression);
        }

        if(decompressStrip < 0 || decompressStrip >= m_gridIndex.m_indexEntries.length)
            throw new IOException("Grid index has no entry for strip " + decompressStrip);

        //read the data for the requested scanline
        long skipValue = m_gridIndex.m_indexEntries[ decompressStrip ].m_offset * 4 - m_currentOffset;

        if(skipValue != 0)
        {
            m_currentOffset = m_gridIndex.m_indexEntries[ decompressStrip ].m_offset * 4 + m_gridIndex.m_indexEntries[ decompressStrip ].m_size*4;

            if(LOG.isDebugEnabled())
            {
                LOG.debug("skipValue=" + skipValue);
                LOG.debug("m_currentOffset=" + m_currentOffset);
            }

            skipData( skipValue );
        }
        else
        {
            skipValue = 0;
            m_currentOffset = m_currentOffset + m_gridIndex.m_indexEntries[ decompressStrip ].m_size*4;
        }

        // Counts down the 4-byte words of this strip; a repeat pair uses two of them.
        int numBytesLeft = m_gridIndex.m_indexEntries[ decompressStrip ].m_size;
        int col = 0;
        int row = 0;
        int repeatCounter;

        while(numBytesLeft > 0)
        {
            int compressedValue = m_dataInput.readInt();
            numBytesLeft--;

            // A word such as 0xE0000005 means the next word is written 5 times; the XOR clears the
            // flag bits to leave the count.
            if((compressedValue & REPEAT_FLAG) == REPEAT_FLAG)
            {
                repeatCounter = compressedValue ^ REPEAT_FLAG;

                //if the value is repeated, read the next part
                compressedValue = m_dataInput.readInt();
                numBytesLeft--;
            }
            else
                repeatCounter = 1;

            while(repeatCounter-- > 0)
            {
                // Stops a strip whose decoded cells would spill past its rows.
                if(row >= m_gridScanline.length)
                    throw new IOException("Compressed strip " + decompressStrip + " exceeds the rows per strip");
                // Compression 3 words are scaled values turned back into cell values; otherwise
                // the word is the cell value itself, with Integer.MIN_VALUE meaning null.
                if(compression == 3)
                {
                    m_gridScanline[ row ][ col ] = unscale(compressedValue);
                }
                else
                {
                    if(compressedValue == Integer.MIN_VALUE)
                    {
                        m_gridScanline[ row ][ col ] = -Double.MAX_VALUE;
                    }
                    else
                        m_gridScanline[ row ][ col ] = compressedValue;
                }
                col++;
                // Cells fill each row left to right, and a run can continue onto the next row.
                if(col == m_imageWidth)
                {
                    col = 0;
                    row++;
                }
            }
        }
    }


    /**
     * Maps a scaled integer back to a cell value: with cell values 0 to 100, the word 0 gives
     * 2147483647 * 100 / 4294967294, about 50.0.
     */
    private double unscale(int value)
    {
        double unscaledValue;
        //if the value is null
        if( value == Integer.MIN_VALUE )
        {
            unscaledValue = -Double.MAX_VALUE;
        }

        //if the value is at the minimum
        else if( value == (int)m_doubleMin )
        {
            unscaledValue = m_miGridHeader.getMinCellValue();
        }

        //unscale the value
        else
        {
            unscaledValue = ( value - m_doubleMin ) * m_valueOverScaled + m_miGridHeader.getMinCellValue();
        }

        return unscaledValue;
    }


    public CoordSys getCoordSys()
    {
        return m_miGridHeader.getCoordSys();
    }


    /**
     * Clips the request to the image: negative x or y become 0, and image width 100 with x 90 and
     * width -1 give a returned width of 10.
     */
    public void requestRect(int x, int y, int width, int height)
    {
        //if x and y are negative, set them to 0
        m_x = x < 0 ? 0 : x;
        m_y = y < 0 ? 0 : y;

        //if the requested width or height are undefined
        m_requestedWidth = width == -1 ? m_imageWidth : width;
        m_requestedHeight = height == -1 ? m_imageHeight : height;

        //if x, y + requested width, height is > the full image, cut it off
        m_returnedWidth = m_requestedWidth > m_imageWidth - m_x ? m_imageWidth - m_x: m_requestedWidth;
        m_returnedHeight = m_requestedHeight > m_imageHeight - m_y ? m_imageHeight - m_y: m_requestedHeight;

        //create the pixel buffer and data buffer
        m_pixels = new int[ m_returnedWidth ];

        // Picks the row buffer by compression and format; compressed grids also get the scaling
        // used by unscale.
        if((m_miGridHeader.getCompression() == 1)
            && (m_miGridHeader.getFormat() == 1))
           m_gridDataInt = new int[ m_returnedWidth ];
        else if((m_miGridHeader.getCompression() == 1)
                && (m_miGridHeader.getFormat() == 2))
            m_gridDataDouble = new double[ m_returnedWidth ];
        else
        {
            m_gridDataDouble = new double[ m_returnedWidth ];
            // The scaled range runs from -Integer.MAX_VALUE to Integer.MAX_VALUE, 4294967294 steps
            // across the header's cell value range.
            m_doubleMax = Integer.MAX_VALUE;
            m_doubleMin = -Integer.MAX_VALUE;
            //make sure it is double
            m_diffScaled = m_doubleMax - m_doubleMin;
            m_diffValue = m_miGridHeader.getMaxCellValue() - m_miGridHeader.getMinCellValue();
            m_valueOverScaled = m_diffValue / m_diffScaled;
        }
    }


    /**
     * Reads one full-width hillshade row of 2-byte values when hillshade is shown and present;
     * otherwise the row keeps its previous contents.
     */
    private void getHillshadeData(int x, int y) throws IOException
    {
        if( ( m_showHillshade ) && ( m_miGridHeader.isHillshade() ) )
        {
            //read the data for the requested scanline
            long requestedOffset = y*m_imageWidth*2 + x*2;
            long skipValue = requestedOffset - m_currentOffsetHillshade;

            if(skipValue != 0)
            {
                if(LOG.isDebugEnabled())
                {
                    LOG.debug("skipValue=" + requestedOffset);
                    LOG.debug("m_currentOffsetHillshade=" + m_currentOffsetHillshade);
                }

                // Advances by a full image row, matching the m_imageWidth values read below.
                m_currentOffsetHillshade = y*m_imageWidth*2 + x*2 + m_imageWidth*2;

                long amountSkipped = m_bufInputStreamHillshade.skip(skipValue);
                if( amountSkipped != skipValue)
                {
                    amountSkipped += m_bufInputStreamHillshade.skip(skipValue - amountSkipped);
                }
            }
            else
            {
                skipValue = 0;
                m_currentOffsetHillshade = m_currentOffsetHillshade + m_imageWidth*2;
            }

            for(int i = 0; i < m_imageWidth; i++)
                m_hillshadeScanline[ i ] = m_dataInputHillshade.readShort();
        }
    }

    /**
     * The inflection table and bounds come straight from the header.
     */
    public InflectionTable getInflectionTable() {
        return m_miGridHeader.getInflectionTable();
    }

    public DoubleRect getBounds() {
        return m_miGridHeader.getBoundingRect();
    }

}
