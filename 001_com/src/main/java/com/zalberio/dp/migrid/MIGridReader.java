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

/**
 * This class is used in reading grid raster datasets
 * 
 */
public class MIGridReader extends GridImageProducer
{

    private static final Log log = Logger.getLog("com.zalberio.dp.migrid.MIGridImageProducer");

    /** Top three bits set; a value carrying these bits is a repeat marker */
    private static final int repeatMarker = 0xE0000000;

    private static final int alphaMask = 0xff000000;

    /** Array to read int values */
    private int[] intValues;
    /** Array to read double values */
    private double[] doubleValues;

    int numberOfColumns;
    int numberOfRows;

    /** Header of the data file */
    MIGridHeader header;
    /** Header of the hillshade file */
    GridFileHeader hillshade;

    private MIGridIndex index;

    private double intMax;
    private double intMin;
    private double intRange;
    private double valueRange;
    private double valueScale;

    private double stripValues[][];
    private short hillshadeValues[];

    private int currentChunk = -1;

    private boolean hillshadeEnabled;

    private int inflectionCount;

    private long currentOffset;

    private long hillshadeOffset;

    /** stream used to read data file */
    private FileInputStream dataFileStream;

    /** stream used to read hillshade data */
    private FileInputStream hillshadeFileStream;

    /** Buffered stream used to buffer data file */
    private BufferedInputStream dataBufferedStream;

    /** little endian stream used to read in data file */
    private LittleEndianDataInputStream dataStream;

    /** Buffered stream used to buffer hillshade file */
    private BufferedInputStream hillshadeBufferedStream;

    /** little endian stream used to read in hillshade file */
    private LittleEndianDataInputStream hillshadeDataStream;

    /** This creates a new MIGridReader. The whole image will be rendered */
    public MIGridReader(String dataFile, boolean hillshadeEnabled) throws IOException
    {
        this(0, 0, -1, -1, dataFile, hillshadeEnabled);
    }

    /**
     * This creates a new MIGridReader. The boundaries of the image to render can be set
     * 
     * @param originX
     *            starting horizontal pixel of the image
     * @param originY
     *            strating vertical pixel fo the image
     * @param width
     *            width in pixels of the image
     * @param height
     *            height in pixels of the image
     */
    public MIGridReader(int originX, int originY, int width, int height, String dataFile,
            boolean hillshade) throws IOException
    {

        this.hillshadeEnabled = hillshade;

        dataFileStream = new FileInputStream(dataFile);
        dataBufferedStream = new BufferedInputStream(dataFileStream);
        dataStream = new LittleEndianDataInputStream(dataBufferedStream);

        hillshadeFileStream = new FileInputStream(dataFile);
        hillshadeBufferedStream = new BufferedInputStream(hillshadeFileStream);
        hillshadeDataStream = new LittleEndianDataInputStream(hillshadeBufferedStream);

        this.header = new MIGridHeader(dataStream);
        inflectionCount = header.getNumberOfInflections();
        this.numberOfColumns = header.getNumberOfColumns();
        this.numberOfRows = header.getNumberOfRows();

        if (numberOfColumns < 0 || numberOfRows < 0)
        {
            throw new IOException("Invalid grid dimensions: " + numberOfColumns + " x " + numberOfRows);
        }

        if (header.isIndexed())
        {
            index = new MIGridIndex(dataStream);
            stripValues = new double[index.rowsPerStrip][numberOfColumns];
        }

        hillshadeValues = new short[numberOfColumns];

        if (this.hillshadeEnabled && header.isHillshade())
        {
            hillshadeBufferedStream.skip(header.getHillshadeOffset());
            this.hillshade = new GridFileHeader(hillshadeDataStream);
        }

        requestRect(originX, originY, width, height);
    }

    /**
     * This method closes the dataFiles if it has been open
     */
    protected void endProduction()
    {
        try
        {
            if (dataFileStream != null)
            {
                dataFileStream.close();
                dataFileStream = null;
            }
        }
        catch (Exception e)
        {
            // Do nothing
        }
        try
        {
            if (hillshadeFileStream != null)
            {
                hillshadeFileStream.close();
                hillshadeFileStream = null;
            }
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }

    /**
     * This method reads data from the dataFile and converts it to colors
     * 
     * @param x
     *            starting horizontal pixel of the image
     * @param y
     *            strating vertical pixel fo the image
     * @param pixels
     *            array of integers represemnting colors
     */
    protected void fillRow(int x, int y, int[] pixels) throws Exception
    {

        if (header.getCompression() == MIGridHeader.COMPRESSION_NONE)
        {
            if (header.getFormat() == MIGridHeader.FORMAT_INTEGER)
            {
                readIntRow(x, y);
                convertIntsToColors(intValues, pixels);
            }
            else
            {
                readDoubleRow(x, y);
                convertDoublesToColors(doubleValues, pixels);
            }

        }
        else if (header.getCompression() == MIGridHeader.COMPRESSION_INDEXED)
        {
            readStripRow(x, y, header.getCompression());
            convertDoublesToColors(doubleValues, pixels);
        }
        else if (header.getCompression() == MIGridHeader.COMPRESSION_HILLSHADE)
        {
            readHillshadeRow(x, y);
            readStripRow(x, y, header.getCompression());
            convertDoublesToColors(doubleValues, pixels);
        }

    }

    /**
     * This function returns the value at the cell specified in x and y as an Attribute. A null cell gives 0.0, a
     * cell outside the grid gives null.
     */
    public Attribute getCellValue(int x, int y) throws Exception
    {
        if (x < 0 || x >= numberOfColumns || y < 0 || y >= numberOfRows)
        {
            return null;
        }

        double temp;
        int first = Math.min(x, numberOfColumns - width);
        if (header.getCompression() != MIGridHeader.COMPRESSION_NONE)
        {
            // Try to read the cell using the strip buffering routines.
            readStripRow(0, y, header.getCompression());
            temp = stripValues[y % index.rowsPerStrip][x];
        }
        else if (header.getFormat() == MIGridHeader.FORMAT_INTEGER)
        {
            readIntRow(first, y);
            temp = (intValues[x - first] == Integer.MIN_VALUE) ? -Double.MAX_VALUE : intValues[x - first];
        }
        else
        {
            readDoubleRow(first, y);
            temp = doubleValues[x - first];
        }

        if (temp == -Double.MAX_VALUE)
        {
            return new Attribute(0.0);
        }
        else
        {
            return new Attribute(temp);
        }

    }

    /**
     * Reads a row of int values from the data file
     * 
     * @param x
     *            starting horizontal pixel of the image
     * @param y
     *            vertical pixel of the image
     */
    private void readIntRow(int x, int y) throws IOException
    {

        if (!header.isIndexed())
        {
            long offset = y * numberOfColumns * 4 + x * 4;

            if (currentOffset != offset)
            {
                long skipValue = offset - currentOffset;
                currentOffset = (y * numberOfColumns * 4) + (x * 4) + (width * 4);

                if (log.isDebugEnabled())
                {
                    log.debug("skipValue=" + skipValue);
                    log.debug("m_currentOffset=" + currentOffset);
                }

                long bytesSkipped = skipData(skipValue);
                if (bytesSkipped != skipValue)
                {
                    dataBufferedStream.skip(skipValue - bytesSkipped);
                }
            }
            else
            {
                currentOffset += (width * 4);
            }

            // read in the next bytes until full width has been read in
            for (int i = 0; i < width; i++)
            {
                intValues[i] = dataStream.readInt();
            }
        }
    }

    /**
     * Skips distance bytes of the data file. BufferedInputStream.skip does not go back, so for a negative
     * distance the file is positioned and buffered anew.
     * 
     * @param distance
     *            bytes to move, negative to go back
     * @return the number of bytes moved
     */
    private long skipData(long distance) throws IOException
    {
        if (distance >= 0)
        {
            return dataBufferedStream.skip(distance);
        }
        dataFileStream.getChannel().position(dataFileStream.getChannel().size() - dataBufferedStream.available() + distance);
        dataBufferedStream = new BufferedInputStream(dataFileStream);
        dataStream = new LittleEndianDataInputStream(dataBufferedStream);
        return distance;
    }

    /**
     * Converts an array of integer values and fills in the pixels array with the converted values
     * 
     * @param intValues
     *            Array of integer values to be converted to colors
     * @param pixels
     *            Array of integers that will be filled, after conversion, with integers representing colors
     */
    private void convertIntsToColors(int intValues[], int[] pixels)
    {
        // For each value in intValues
        for (int i = 0; i < intValues.length; i++)
        {

            // If the value is MIN_VALUE for integers then it is null and the
            // color is set as the null color
            if (intValues[i] == Integer.MIN_VALUE)
            {
                if (header.getNullColor() == null)
                {
                    pixels[i] = 0;
                }
                else
                {
                    pixels[i] = header.getNullColor().getRGB();
                }
            }

            // If the value is less than the value of the first inflection
            // then value is set using color of that inflection
            else if (intValues[i] <= header.m_inflectionTable.getAt(0).getValue())
            {
                pixels[i] = header.m_inflectionTable.getAt(0).getColor().getRGB();
            }

            // If the value is greater than or equal to the value of last
            // inflection then the value is set using the color of that
            // inflection
            else if (intValues[i] >= header.m_inflectionTable.getAt(inflectionCount - 1).getValue())
            {
                pixels[i] = header.m_inflectionTable.getAt(inflectionCount - 1).getColor().getRGB();
            }

            // Else the the value is in the range of the inflection table
            else
            {
                // For each inflection in the table
                // (ex. inflections 30 and 60 with corresponding colors blue
                // and red
                for (int j = 0; j < inflectionCount - 1; j++)
                {
                    Inflection currentInflection = header.m_inflectionTable.getAt(j);
                    Inflection nextInflection = header.m_inflectionTable.getAt(j + 1);

                    // If the intValue falls between the inflection values
                    // for (ex. 45 and inflection values are 30 and 60)
                    if (intValues[i] > currentInflection.getValue() && intValues[i] <= nextInflection.getValue())
                    {

                        // Find amount of range between inflection values
                        double inflectionRange = nextInflection.getValue() - currentInflection.getValue();
                        // Calculate the new color for that value
                        pixels[i] = interpolateColor(currentInflection, nextInflection, (intValues[i] - currentInflection
                                .getValue())
                                / inflectionRange, (short) 0);
                    }
                }
            }
        }
    }

    /**
     * Reads in a row of double values from the dataFile and stores them in the doubleValues array
     * 
     * @param x
     *            starting horizontal pixel of the image
     * @param y
     *            strating vertical pixel fo the image
     */
    private void readDoubleRow(int x, int y) throws IOException
    {
        if (!header.isIndexed())
        {
            long offset = y * numberOfColumns * 8 + x * 8;

            if (currentOffset != offset)
            {
                long skipValue = offset - currentOffset;
                currentOffset = (y * numberOfColumns * 8) + (x * 8) + (width * 8);

                if (log.isDebugEnabled())
                {
                    log.debug("skipValue=" + skipValue);
                    log.debug("m_currentOffset=" + currentOffset);
                }

                long bytesSkipped = skipData(skipValue);
                if (bytesSkipped != skipValue)
                {
                    dataBufferedStream.skip(skipValue - bytesSkipped);
                }
            }
            else
            {
                currentOffset += (width * 8);
            }

            // read in the next bytes until full width has been read in
            for (int i = 0; i < width; i++)
            {
                doubleValues[i] = dataStream.readDouble();
            }
        }
    }

    /**
     * Converts an array of double values and fills in the pixels array with the converted values
     * 
     * @param doubleValues
     *            Array of double values to be converted to colors
     * @param pixels
     *            Array of integers that will be filled, after conversion, with integers representing colors
     */
    private void convertDoublesToColors(double doubleValues[], int[] pixels)
    {
        // For each value in doubleValues
        for (int i = 0; i < doubleValues.length; i++)
        {

            // If the value is the null marker then it is null and the
            // color is set as the null color
            if (doubleValues[i] == -Double.MAX_VALUE)
            {
                if (header.getNullColor() == null)
                {
                    pixels[i] = 0;
                }
                else
                {
                    pixels[i] = header.getNullColor().getRGB();
                }

            }

            // If the value is less than the value of the first inflection
            // then value is set using color of that inflection
            else if (doubleValues[i] <= header.m_inflectionTable.getAt(0).getValue())
            {
                pixels[i] = makeArgb(header.m_inflectionTable.getAt(0).getRed(), header.m_inflectionTable.getAt(0)
                        .getGreen(), header.m_inflectionTable.getAt(0).getBlue(), hillshadeValues[i]);

            }

            // If the value is greater than or equal to the value of last
            // inflection then the value is set using the color of that
            // inflection
            else if (doubleValues[i] >= header.m_inflectionTable.getAt(inflectionCount - 1).getValue())
            {
                pixels[i] = makeArgb(header.m_inflectionTable.getAt(inflectionCount - 1).getRed(), header.m_inflectionTable
                        .getAt(inflectionCount - 1).getGreen(), header.m_inflectionTable.getAt(inflectionCount - 1)
                        .getBlue(), hillshadeValues[i]);

            }

            // Else the the value is in the range of the inflection table
            else
            {
                // For each inflection in the table
                // (ex. inflections 30 and 60 with corresponding colors blue
                // and red
                Inflection currentInflection = null;
                Inflection nextInflection = null;
                double currentInflectionValue = 0.0;
                double nextInflectionValue = 0.0;

                for (int j = 0; j < inflectionCount - 1; j++)
                {

                    if (j == 0)
                    {
                        currentInflection = header.m_inflectionTable.getAt(j);
                        nextInflection = header.m_inflectionTable.getAt(j + 1);
                        currentInflectionValue = currentInflection.getValue();
                        nextInflectionValue = nextInflection.getValue();

                    }
                    else
                    {
                        currentInflection = nextInflection;
                        nextInflection = header.m_inflectionTable.getAt(j + 1);

                        currentInflectionValue = nextInflectionValue;
                        nextInflectionValue = nextInflection.getValue();
                    }

                    // If the doubleValue falls between the inflection values
                    // for (ex. 4.45 and inflection values are 3.00 and 6.00)
                    if (doubleValues[i] > currentInflectionValue && doubleValues[i] <= nextInflectionValue)
                    {

                        // Calculate the new color for that value
                        pixels[i] = interpolateColor(currentInflection, nextInflection, (doubleValues[i] - currentInflectionValue)
                                / (nextInflectionValue - currentInflectionValue), hillshadeValues[i]);

                        break;
                    }
                }
            }
        }
    }

    /**
     * Interpolates a color between and lower and upper limit inflection
     * 
     * @param lowerInflection
     *            Lower Limit Inflection
     * @param upperInflection
     *            Upper Limit Inflection
     * @param range
     *            Fraction of the way from the lower to the upper inflection value
     * @param lightValue
     *            Shade value applied to the color
     * @return The interpolated color between the two inflections
     */
    private int interpolateColor(Inflection lowerInflection, Inflection upperInflection, double range, short lightValue)
    {
        double red, green, blue;
        double redDiff, greenDiff, blueDiff;
        int lRed = lowerInflection.getRed();
        int uRed = upperInflection.getRed();
        redDiff = uRed - lRed;

        if (lRed == uRed)
        {
            red = lRed;
        }
        else if (redDiff < 0)
        {
            red = uRed + (-1 * redDiff * (1 - range));
        }
        else
        {
            red = lRed + (redDiff * range);
        }

        int lGreen = lowerInflection.getGreen();
        int uGreen = upperInflection.getGreen();
        greenDiff = uGreen - lGreen;

        if (lGreen == uGreen)
        {
            green = lGreen;
        }
        else if (greenDiff < 0)
        {
            green = uGreen + (-1 * greenDiff * (1 - range));
        }
        else
        {
            green = lGreen + (greenDiff * range);
        }

        int lBlue = lowerInflection.getBlue();
        int uBlue = upperInflection.getBlue();
        blueDiff = uBlue - lBlue;

        if (lBlue == uBlue)
        {
            blue = lBlue;
        }
        else if (blueDiff < 0)
        {
            blue = uBlue + (-1 * blueDiff * (1 - range));
        }
        else
        {
            blue = lBlue + (blueDiff * range);
        }

        return makeArgb((int) red, (int) green, (int) blue, lightValue);
    }

    /**
     * Converts a single rgb value to an int value used by image producer
     * 
     * @param red
     *            red value
     * @param green
     *            green value
     * @param blue
     *            blue value
     * @return integer representing the color
     */
    private int makeArgb(int red, int green, int blue, short lightValue)
    {
        int result;

        if (lightValue != 0)
        {
            result = alphaMask + (applyShade(red, lightValue) << 16) + (applyShade(green, lightValue) << 8)
                    + applyShade(blue, lightValue);
        }
        else
        {
            result = alphaMask + (red << 16) + (green << 8) + (blue);
        }

        return result;
    }

    /**
     * Applies shade value to an rgb value read in from the data file
     * 
     * @param value
     *            The rgb value that the shade value will be applied to
     * @param shade
     *            The shade value that will be applied to the rgb value
     * @return The new rgb value after the shade has been applied
     */
    private int applyShade(int value, short shade)
    {
        if (hillshadeEnabled)
        {
            value += shade;
            if (value > 255)
            {
                value = 255;
            }
            else if (value < 0)
            {
                value = 0;
            }

        }
        return value;
    }

    /**
     * Reads a row of image data from a strip index file.
     * 
     * @param x
     *            starting column to copy from the row.
     * @param y
     *            row of image data to read.
     * @param compression
     *            compression type of the data.
     */
    private void readStripRow(int x, int y, int compression) throws IOException
    {
        if (index.rowsPerStrip <= 0)
        {
            throw new IOException("Invalid number of rows per strip: " + index.rowsPerStrip);
        }

        int thisChunk = y / index.rowsPerStrip;
        int rowOfChunk = y % index.rowsPerStrip;

        if (thisChunk != currentChunk)
        {
            if (thisChunk >= index.strips.length)
            {
                throw new IOException("Strip " + thisChunk + " is not present in the grid index");
            }
            readChunk(thisChunk, compression);
            currentChunk = thisChunk;
        }

        System.arraycopy(stripValues[rowOfChunk], x, doubleValues, 0, doubleValues.length);
    }

    /**
     * Reads a chunk from a file into the array.
     * 
     * @param chunkNumber
     *            chunk to read.
     * @param compression
     *            compression type of the data.
     */
    private void readChunk(int chunkNumber, int compression) throws IOException
    {
        if (log.isDebugEnabled())
        {
            log.debug("chunk=" + chunkNumber);
            log.debug("compression=" + compression);
        }

        long offset = index.strips[chunkNumber].offset * 4;

        if (currentOffset != offset)
        {

            long skipValue = offset - currentOffset;
            currentOffset = index.strips[chunkNumber].offset * 4 + index.strips[chunkNumber].size * 4;

            if (log.isDebugEnabled())
            {
                log.debug("skipValue=" + skipValue);
                log.debug("m_currentOffset=" + currentOffset);
            }

            long bytesSkipped = skipData(skipValue);
            if (bytesSkipped != skipValue)
            {
                bytesSkipped = dataBufferedStream.skip(skipValue - bytesSkipped);
            }
        }
        else
        {
            // If the offset is equal to the current offset then read as long as the size of the strip
            currentOffset += (index.strips[chunkNumber].size * 4);
        }

        int toReadCount = index.strips[chunkNumber].size;

        int repeatCount = 0;
        int dataInt = 0;

        int columnIndex = 0;
        int rowIndex = 0;
        // For the whole size of the strip read in 4 bytes at a time
        while (toReadCount > 0)
        {
            // readInt will remove that 4 bytes from the file
            // dataInt = 4 byte integer
            dataInt = dataStream.readInt();
            --toReadCount;

            // If dataInt = a repeat marker 11100000 00000000 00000000 00000000
            if ((dataInt & repeatMarker) == repeatMarker)
            {
                // repeat count is the remaining low bits of the marker
                repeatCount = dataInt ^ repeatMarker;
                // Read again which is the data
                dataInt = dataStream.readInt();
                --toReadCount;
            }
            else
            {
                repeatCount = 1;
            }

            // convert to double and store in array
            for (; repeatCount > 0; --repeatCount)
            {
                if (rowIndex >= stripValues.length || columnIndex >= stripValues[rowIndex].length)
                {
                    throw new IOException("Strip " + chunkNumber + " holds more values than the strip dimensions");
                }

                if (compression == MIGridHeader.COMPRESSION_HILLSHADE)
                {
                    stripValues[rowIndex][columnIndex] = toCellValue(dataInt);
                }
                else
                {
                    if (dataInt == Integer.MIN_VALUE)
                    {
                        stripValues[rowIndex][columnIndex] = -Double.MAX_VALUE;
                    }
                    else
                    {
                        stripValues[rowIndex][columnIndex] = (double) dataInt;
                    }

                }

                columnIndex++;

                if (columnIndex == numberOfColumns)
                {
                    columnIndex = 0;
                    rowIndex++;
                }
            }
        }
    }

    /**
     * Converts an integer cell value to a double cell value.
     * 
     * @param scaledValue
     *            Integer cell value, scaled over the range of cell values.
     * @return The cell value converted to a double, or -Double.MAX_VALUE if the data is Integer.MIN_VALUE.
     */
    private double toCellValue(int scaledValue)
    {
        if (scaledValue == Integer.MIN_VALUE)
        {
            return -Double.MAX_VALUE;
        }
        else if (scaledValue == intMin)
        {
            return header.getMinCellValue();
        }
        else
        {
            return (((scaledValue - intMin) * valueScale) + header.getMinCellValue());
        }
    }

    public CoordSys getCoordSys()
    {
        return header.getCoordSys();
    }

    public void requestRect(int originX, int originY, int regionWidth, int regionHeight)
    {
        this.originX = originX < 0 ? 0 : originX;
        this.originY = originY < 0 ? 0 : originY;
        this.regionWidth = regionWidth == -1 ? numberOfColumns : regionWidth;
        this.regionHeight = regionHeight == -1 ? numberOfRows : regionHeight;
        this.width = this.regionWidth > (numberOfColumns - this.originX) ? (numberOfColumns - this.originX)
                : this.regionWidth;
        this.height = this.regionHeight > (numberOfRows - this.originY) ? (numberOfRows - this.originY)
                : this.regionHeight;

        pixels = new int[width];

        if (header.getCompression() == MIGridHeader.COMPRESSION_NONE && header.getFormat() == MIGridHeader.FORMAT_INTEGER)
        {
            this.intValues = new int[width];
        }
        else if (header.getCompression() == MIGridHeader.COMPRESSION_NONE && header.getFormat() == MIGridHeader.FORMAT_DOUBLE)
        {
            this.doubleValues = new double[width];
        }
        else
        {
            doubleValues = new double[width];

            intMax = (double) Integer.MAX_VALUE;
            intMin = (double) (Integer.MIN_VALUE + 1);
            intRange = (intMax - intMin);

            valueRange = header.getMaxCellValue() - header.getMinCellValue();
            valueScale = valueRange / intRange;
        }
    }

    private void readHillshadeRow(int x, int y) throws IOException
    {
        if (hillshadeEnabled && header.isHillshade())
        {
            long offset = y * numberOfColumns * 2 + x * 2;

            if (hillshadeOffset != offset)
            {

                if (log.isDebugEnabled())
                {
                    log.debug("skipValue=" + offset);
                    log.debug("m_currentOffsetHillshade=" + hillshadeOffset);
                }

                long skipValue = offset - hillshadeOffset;
                hillshadeOffset = (y * numberOfColumns * 2) + (x * 2) + (numberOfColumns * 2);

                long bytesSkipped = this.hillshadeBufferedStream.skip(skipValue);
                if (bytesSkipped != skipValue)
                {
                    bytesSkipped = bytesSkipped + this.hillshadeBufferedStream.skip(skipValue - bytesSkipped);
                }
            }
            else
            {
                hillshadeOffset += (numberOfColumns * 2);
            }

            // read in the next bytes until full width has been read in
            for (int i = 0; i < numberOfColumns; i++)
            {
                hillshadeValues[i] = this.hillshadeDataStream.readShort();
            }
        }
    }

    public InflectionTable getInflectionTable()
    {
        return this.header.getInflectionTable();
    }

    public DoubleRect getBounds()
    {
        return this.header.getBoundingRect();
    }

} // End of class MIGridReader
