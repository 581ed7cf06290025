/*
 * Reads and writes a map file's header through a RandomAccessFile in little-endian order and
 * builds a CoordSys from the stored projection, datum and transform fields. The constructor either
 * writes a fresh header for an empty writable file, through initialize, or parses an existing one
 * with readHeader. Both paths end in readStyles, which walks the chain of style blocks into four
 * per-type rendition lists and computes one shared default rendition. allocateBlock and freeBlock
 * keep a linked list of free blocks whose head is a header field. dispose writes the header back
 * when dirty is set and then closes the file.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.GeographicCoordinateSystem;
import com.zalberio.coordsys.HorizontalDatum;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.NonEarthCoordinateSystem;
import com.zalberio.coordsys.PrimeMeridian;
import com.zalberio.coordsys.Projection;
import com.zalberio.coordsys.SpatialReferenceSystem;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.io.LittleEndianDataInput;
import com.zalberio.io.LittleEndianDataOutput;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntRect;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Header, coordinate system and styles of a map file.
 */
public class MapFile
{
    /**
     * The int read right after the raw header bytes must equal this value, or readHeader closes
     * the file and throws.
     */
    static final int MAGIC_NUMBER = 42424242;
    static final int VERSION_500 = 500;
    /**
     * Block size stored by initialize; padding and free-list checks use the header's blockSize
     * field, not this constant.
     */
    static final int BLOCK_SIZE = 512;
    static final int PREFIX_LENGTH = 6;
    static final int CLASSIC_HEADER_SIZE = 105;
    static final int LEGACY_HEADER_SIZE = 216;
    /**
     * Length of the raw header byte array that is read and written ahead of the magic number.
     */
    static final int DEFAULT_HEADER_SIZE = 256;
    static final int STYLE_HEADER_SIZE = 312;
    static final int EXTENDED_HEADER_SIZE = 312;

    /**
     * Type byte that starts each entry in a style block; readStyles throws on any value other than
     * these four.
     */
    static final int STYLE_TYPE_POINT = 1;
    static final int STYLE_TYPE_LINE = 2;
    static final int STYLE_TYPE_TEXT = 3;
    static final int STYLE_TYPE_REGION = 4;

    /**
     * Set to null by dispose, which is what isOpen tests and what makes a second dispose do
     * nothing.
     */
    RandomAccessFile file;
    /**
     * Counts only blocks reused from the free list by allocateBlock; blocks appended at the end of
     * the file are not added.
     */
    int allocatedBlocks;
    /**
     * When true, dispose rewrites the header before closing; writeHeader clears it.
     */
    boolean dirty;

    /**
     * Each list holds StyleRendition objects, with the built-in default at position 0 and the
     * file's styles after it in the order they were read.
     */
    Vector pointRenditions;
    Vector lineRenditions;
    Vector regionRenditions;
    Vector textRenditions;
    CoordSys coordSys;
    /**
     * Built in readStyles from the heaviest style of each type; the stored renditions hold only
     * their differences from it.
     */
    protected Rendition defaultRendition;


    // from header
    byte[] header;
    int magic;
    short version;
    short blockSize;
    int objectCount;
    /**
     * Offset of the first free block, or 0 when the free list is empty.
     */
    int freeListHead;
    /**
     * Offset of the first style block; 0 means the file has no style blocks.
     */
    int styleBlockOffset;
    /**
     * Used as the object count when normalizing both region and text renditions.
     */
    int regionTextStyleCount;
    /**
     * Added to lineBlockCount to give the object count for normalizing point renditions.
     */
    int pointBlockCount;
    int lineBlockCount;
    int reservedInt1;
    int reservedInt2;
    double distanceUnitScale;
    short nonEarthUnit;
    short unusedByte;
    short formatLevel;
    short precisionExponent;
    short pointTypeCount;
    short lineTypeCount;
    short regionTypeCount;
    short textTypeCount;
    /**
     * Caps how many style blocks readStyles loads, so a chain of links that loops back ends after
     * at most this many blocks; it is stored as one unsigned byte, so at most 255.
     */
    short styleBlockLimit;
    /**
     * Chooses the signs of the scale terms: 1 gives (+,+), 2 gives (-,+), 3 or any other value
     * gives (-,-), and 4 gives (+,-) for the A and D terms.
     */
    short axisOrder;
    short projectionType;
    short ellipsoidIndex;
    short unitIndex;
    /**
     * Scale and offset terms of the coordinate transform; for pre-200 headers both scales are
     * derived from precisionExponent instead of being read.
     */
    double matrixD;
    double matrixA;
    double matrixB;
    double matrixC;
    /**
     * Six projection parameters, read and written only when version is at least 200.
     */
    double[] projectionParams;
    double shiftX;
    double shiftY;
    double shiftZ;
    double rotateX;
    double rotateY;
    double rotateZ;
    double scaleAdjust;
    double primeMeridianLongitude;
    IntRect extent;
    IntRect bounds;
    boolean isLongLat;
    /**
     * Read only for version 500 or later; when true, affineParams are composed with the transform
     * built from the matrix terms.
     */
    boolean hasAffine;
    short affineExtraByte;
    double[] affineParams;

    /**
    * Construct a new MapFile object for the specified file.
    *
    * @param fileName   the fully qualified name of the map file
    */
    public MapFile(String fileName) throws Exception
    {
        // Opens the file read-only.
        this(fileName, false);
    }

    /**
    * Construct a new MapFile object for the specified file.
    *
    * @param fileName   the fully qualified name of the map file
    * @param allowModify   true if file can be written to
    */
    public MapFile(String fileName, boolean allowModify) throws Exception
    {
        // needed for writing
        allocatedBlocks = 0;
        dirty = false;

        // from header
        header = new byte[DEFAULT_HEADER_SIZE];
        // The fixed-size arrays must exist before readHeader or writeHeader runs, because both
        // loop over six entries of each in place.
        projectionParams = new double[6];
        extent = new IntRect();
        bounds = new IntRect();
        affineParams = new double[6];

        // With a null name no file is opened and readStyles never runs, so coordSys and the
        // rendition lists stay null.
        if (fileName != null)
        {
            // Mode "rw" creates the file when it does not exist, which leaves its length at 0.
            file = new RandomAccessFile(fileName, allowModify ? "rw" : "r");
            // Only a writable empty file gets a new header; an empty file opened read-only still
            // goes to readHeader.
            if (allowModify && file.length() == 0)
            {
                initialize(CoordSys.longLatDatumless);
            }
            else
            {
                readHeader();
            }
        }
    }


    /**
     * Whether the file is currently open.
     */
    boolean isOpen()
    {
        return (file != null);
    }


    /**
     * Clean up all objects in this file.
     */
    public void dispose() throws IOException
    {
        if (file != null)
        {
            if (dirty)
            {
                // Writing the header first keeps the free-list head and counts held in memory.
                writeHeader();
            }
            file.close();
            file = null;
        }
    }


    /**
     * Finalize the object (dispose of the file).
     */
    protected void finalize() throws Throwable
    {
        dispose();
        super.finalize();
    }


    DoubleRect getBounds()
    {
        return new DoubleRect(bounds);
    }


    /**
     * Returns the coordinate system for this data.
     */
    public CoordSys getCoordSys()
    {
      return (coordSys);
    }


    /**
     * Fills the header fields for a version 500 file from the given coordinate system, writes them
     * at offset 0, pads the file to a whole block and builds the style lists.
     */
    void initialize(CoordSys coordSys) throws Exception
    {
        magic = MAGIC_NUMBER;
        version = VERSION_500;
        blockSize = BLOCK_SIZE;
        formatLevel = 51;
        // A new header starts with the default prefix bytes at the front of the raw header array.
        System.arraycopy(MapFileDefaults.headerPrefix, 0, header, 0, MapFileDefaults.headerPrefix.length);
        this.coordSys = coordSys;

        unitIndex = (short) this.coordSys.getUnit().getIndex();

        Projection projection;
        GeographicCoordinateSystem geogCoordSys;
        HorizontalDatum horizontalDatum;
        PrimeMeridian primeMeridian;

        // Non-earth systems get projection type 0, and the datum and prime meridian fields keep
        // their current values.
        if(this.coordSys.isNonEarth())
        {
            projectionType = 0;
        }
        else
        {
            if(this.coordSys.isLongLat())
            {
                projectionType = 1;
                isLongLat = true;
            }
            else
            {
                projection = this.coordSys.getProjection();
                // Only an MIProProjection supplies a type code and parameters; any other
                // projection is stored as type 0 with projectionParams unchanged.
                if(projection instanceof MIProProjection)
                {
                    MIProProjection miProProjection = (MIProProjection)projection;
                    projectionType = (short) miProProjection.getType();
                    // Parameters are taken in degrees and the projection's own linear unit;
                    // copying more than six would overrun projectionParams.
                    double[] params = miProProjection.getParamArray(AngularUnit.degree, miProProjection.getLinearUnit());
                    System.arraycopy(params, 0, projectionParams, 0, params.length);
                }
                else
                {
                    projectionType = 0;
                }
            }

            geogCoordSys = this.coordSys.getGeographicCoordinateSystem();
            horizontalDatum = geogCoordSys.getHorizontalDatum();
            primeMeridian = geogCoordSys.getPrimeMeridian();

            // Datum shift, rotation and scale values are stored as given; only the prime meridian
            // longitude is converted, to degrees.
            ellipsoidIndex = (short) horizontalDatum.getEllipsoid().getIndex();
            shiftX = horizontalDatum.getShiftX();
            shiftY = horizontalDatum.getShiftY();
            shiftZ = horizontalDatum.getShiftZ();
            rotateX = horizontalDatum.getRotateX();
            rotateY = horizontalDatum.getRotateY();
            rotateZ = horizontalDatum.getRotateZ();
            scaleAdjust = horizontalDatum.getScaleAdjust();
            primeMeridianLongitude = AngularUnit.degree.convert(primeMeridian.getLongitude(), primeMeridian.getAngularUnit());
        }

        // Axis order 2 makes readHeader negate the A and B terms and keep the D and C terms
        // positive.
        axisOrder = 2;
        // Scale 1,000,000 matches precisionExponent 6, since 10 to the power 6 is 1,000,000.
        matrixD = 1000000.0;
        matrixA = 1000000.0;
        matrixC = 0.0;
        matrixB = 0.0;
        precisionExponent = 6;
        nonEarthUnit = 0;
        distanceUnitScale = LinearUnit.mile.convert(1.0, AngularUnit.degree);

        // The header goes out before padding so that file.length() below reflects its end.
        writeHeader();

        // Rounds the file up to the next block boundary: with a length of 600 and blockSize 512,
        // 600 % 512 is 88 and 424 zero bytes bring it to 1024; an exact multiple gives padding
        // equal to blockSize, so nothing is written.
        int padding = (int) (blockSize - (file.length() % blockSize));
        if(padding != blockSize)
        {
            file.write(new byte[padding]);
        }

        // styleBlockOffset is still 0, so only the four default entries are added; every count is
        // 0, so normalization is skipped.
        readStyles();
    }


    /**
     * Read in the header information and construct a CoordSys.
     */
    void readHeader() throws Exception
    {
        // Reads go through a little-endian wrapper on the same file, so each read advances the
        // file pointer.
        DataInput input = new LittleEndianDataInput(file);

        // The parse is sequential from the start of the file, whatever the previous file position
        // was.
        file.seek(0);

        // Read generic fields from header
        input.readFully(header);
        magic = input.readInt();
        if (magic != MAGIC_NUMBER)
        {
            // The file is closed before throwing, so the object is left unopened.
            dispose();
            throw new MapFileException("Invalid header");
        }

        version = input.readShort();
        blockSize = input.readShort();
        distanceUnitScale = input.readDouble();
        bounds.read(input);
        extent.read(input);

        objectCount = input.readInt();
        freeListHead = input.readInt();
        styleBlockOffset = input.readInt();
        regionTextStyleCount = input.readInt();
        pointBlockCount = input.readInt();
        lineBlockCount = input.readInt();
        reservedInt1 = input.readInt();
        reservedInt2 = input.readInt();
        // writeHeader fills these 14 bytes with zeros.
        input.skipBytes(14);  // skip timestamp...can't use it
        nonEarthUnit = (short) input.readUnsignedByte();
        unusedByte = (short) input.readUnsignedByte();
        precisionExponent = (short) input.readUnsignedByte();
        axisOrder = (short) input.readUnsignedByte();
        isLongLat = input.readBoolean();
        formatLevel = (short) input.readUnsignedByte();
        pointTypeCount = (short) input.readUnsignedByte();
        lineTypeCount = (short) input.readUnsignedByte();
        regionTypeCount = (short) input.readUnsignedByte();
        textTypeCount = (short) input.readUnsignedByte();
        styleBlockLimit = (short) input.readUnsignedByte();

        // An older format level is raised to 51 and the default prefix replaces the front of the
        // raw header; both reach disk on the next writeHeader.
        if(formatLevel < 51)
        {
            formatLevel = 51;
            System.arraycopy(MapFileDefaults.headerPrefix, 0, header, 0, MapFileDefaults.headerPrefix.length);
        }

        // Read in fields specific to V2xx coordinate systems
        SpatialReferenceSystem srs;
        // Version 200 and later store an explicit projection, datum and transform matrix after the
        // common fields.
        if(version >= 200)
        {
            // These 4 bytes are written back as zeros.
            input.skipBytes(4); // skip the unused reserved integers
            projectionType = (short) input.readUnsignedByte();
            ellipsoidIndex = (short) input.readUnsignedByte();
            unitIndex = (short) input.readUnsignedByte();
            // The terms are stored in the order A, D, B, C, and writeHeader keeps the same order.
            matrixA = input.readDouble();
            matrixD = input.readDouble();
            matrixB = input.readDouble();
            matrixC = input.readDouble();

            for (int i = 0; i < 6; i++)
            {
                projectionParams[i] = input.readDouble();
            }

            shiftX = input.readDouble();
            shiftY = input.readDouble();
            shiftZ = input.readDouble();

            LinearUnit linearUnit = new LinearUnit(unitIndex);
            Ellipsoid ellipsoid = new Ellipsoid(ellipsoidIndex);
            HorizontalDatum horizontalDatum;
            PrimeMeridian primeMeridian;
            // Version 400 adds datum rotations, scale and a prime meridian; older files get a
            // three-shift datum and Greenwich.
            if (version >= 400)
            {
                rotateX = input.readDouble();
                rotateY = input.readDouble();
                rotateZ = input.readDouble();
                scaleAdjust = input.readDouble();
                primeMeridianLongitude = input.readDouble();
                horizontalDatum = new HorizontalDatum(ellipsoid, shiftX, shiftY, shiftZ, rotateX, rotateY, rotateZ, scaleAdjust);
                primeMeridian = new PrimeMeridian(primeMeridianLongitude);
            }
            else
            {
                horizontalDatum = new HorizontalDatum(ellipsoid, shiftX, shiftY, shiftZ);
                primeMeridian = PrimeMeridian.greenwich;
            }

            srs = CoordSys.createReferenceSystem(projectionType, linearUnit, horizontalDatum, primeMeridian, projectionParams);

            // Version 500 adds an affine flag, one extra byte, 6 padding bytes and six affine
            // parameters.
            if (version >= 500)
            {
               hasAffine = input.readBoolean();
               affineExtraByte = (short) input.readUnsignedByte();
               input.skipBytes(6); // skip the unused reserved integers
               for (int i = 0; i < 6; i++)
               {
                  affineParams[i] = input.readDouble();
               }
            }
        }
        else
        {
            // Older files derive both scales from the exponent: exponent 6 gives 1,000,000, and a
            // non-earth file with distanceUnitScale 2 ends up at 500,000.
            double precision = Math.pow(10, precisionExponent);
            if (isLongLat)
            {
                srs = GeographicCoordinateSystem.datumless;
            }
            else
            {
                srs = new NonEarthCoordinateSystem(new LinearUnit(nonEarthUnit));
                // A zero scale is skipped so the division cannot produce infinity.
                if (distanceUnitScale != 0.0)
                {
                    precision /= distanceUnitScale;
                }
            }

            matrixD = precision;
            matrixA = precision;
            matrixC = 0.0;
            matrixB = 0.0;
        }

        // Example: axisOrder 2 gives an A sign of -1 and a D sign of +1, so A and B are negated.
        int matrixASign = ((axisOrder == 1) || (axisOrder == 4) ? 1 : -1);
        int matrixDSign = ((axisOrder == 1) || (axisOrder == 2) ? 1 : -1);
        AffineTransform xform = new AffineTransform(matrixA * matrixASign,
                                                    matrixB * matrixASign,
                                                    matrixD * matrixDSign,
                                                    matrixC * matrixDSign);
        // The stored affine transform is combined with the matrix transform into one
        // AffineTransform.
        if (hasAffine)
        {
            AffineTransform affxform = new AffineTransform(affineParams);
            xform = new AffineTransform(affxform, xform);
        }

        coordSys = new CoordSys(srs, xform, axisOrder, 1.0d);
        // Styles are read after the header because the block reader and the style counts depend on
        // the header fields.
        readStyles();
    }

    /**
    * Save the coordinate system and all other fields of the header.
    */
    void writeHeader() throws IOException
    {
        // Writes go through a little-endian wrapper on the same file, matching the reads in
        // readHeader.
        DataOutput output = new LittleEndianDataOutput(file);
        // A shared zero buffer supplies every padding run; the longest one is 14 bytes.
        byte[] zeroes = new byte[20];

        file.seek(0);

        // Field order and widths must mirror readHeader exactly, or the next read will misparse
        // the file.
        output.write(header);
        output.writeInt(magic);
        output.writeShort(version);
        output.writeShort(blockSize);
        output.writeDouble(distanceUnitScale);
        bounds.write(output);
        extent.write(output);

        output.writeInt(objectCount);
        output.writeInt(freeListHead);
        output.writeInt(styleBlockOffset);
        output.writeInt(regionTextStyleCount);
        output.writeInt(pointBlockCount);
        output.writeInt(lineBlockCount);
        output.writeInt(reservedInt1);
        output.writeInt(reservedInt2);
        output.write(zeroes, 0, 14);    // skip timestamp

        output.writeByte(nonEarthUnit);
        output.writeByte(unusedByte);
        output.writeByte(precisionExponent);
        output.writeByte(axisOrder);
        output.writeBoolean(isLongLat);
        output.writeByte(formatLevel);
        output.writeByte(pointTypeCount);
        output.writeByte(lineTypeCount);
        output.writeByte(regionTypeCount);
        output.writeByte(textTypeCount);
        output.writeByte(styleBlockLimit);

        if (version >= 200)
        {
            output.write(zeroes, 0, 4);
            output.writeByte(projectionType);
            output.writeByte(ellipsoidIndex);
            output.writeByte(unitIndex);
            output.writeDouble(matrixA);
            output.writeDouble(matrixD);
            output.writeDouble(matrixB);
            output.writeDouble(matrixC);

            for (int i = 0; i < 6; i++)
            {
                output.writeDouble(projectionParams[i]);
            }

            output.writeDouble(shiftX);
            output.writeDouble(shiftY);
            output.writeDouble(shiftZ);
        }

        // This block is not nested inside the version 200 check, but any version of 400 or more
        // also passes that check, so the layout stays in sequence.
        if (version >= 400)
        {
            output.writeDouble(rotateX);
            output.writeDouble(rotateY);
            output.writeDouble(rotateZ);
            output.writeDouble(scaleAdjust);

            output.writeDouble(primeMeridianLongitude);
        }

        if (version >= 500)
        {
            output.writeBoolean(hasAffine);
            output.writeByte(affineExtraByte);
            output.write(zeroes, 0, 6);

            for (int i = 0; i < 6; i++)
            {
                output.writeDouble(affineParams[i]);
            }
        }


        // Clearing the flag stops dispose from writing the same header again.
        dirty = false;
    }


    /**
     * Allocate a block, reusing the head of the free list if possible, else at the end of the file.
     */
    int allocateBlock() throws IOException
    {
        // One reader serves both the free-list check and the append of a new block.
        IndexedBlockReader blockReader = new IndexedBlockReader(this);
        int offset;
        if (freeListHead != 0)
        {
            offset = freeListHead;
            // A head offset is reused only if it sits on a block boundary and the block there has
            // type 4, the free-block type that freeBlock writes.
            if((offset % blockSize) == 0)
            {
                blockReader.load(offset);
                if (blockReader.getBlockType() == 4)
                {
                    // The head moves to the link stored in the reused block, popping it off the
                    // list.
                    freeListHead = blockReader.getFreeLink();
                    allocatedBlocks++;
                    return offset;
                }
            }

            // not a free block, reset the head
            freeListHead = 0;
        }

        // A new block goes at the current end of file; saving it as a type 4 block extends the
        // file, so the next append gets a fresh offset.
        offset = (int) file.length();
        blockReader.initBlock(4, offset);
        blockReader.save();

        return offset;
    }


    /**
     * Free an existing block: add the old head as the next block in the list and this
     * block as the new head.
     */
    void freeBlock(int offset) throws IOException
    {
        // Pushes the block onto the free list: it is rewritten as type 4 with a link to the old
        // head, then becomes the head.
        IndexedBlockReader blockReader = new IndexedBlockReader(this);

        blockReader.initBlock(4, offset);
        blockReader.setFreeLink(freeListHead);
        // Example: with head 1024, freeing 2048 writes a link to 1024 into block 2048 and sets the
        // head to 2048.
        blockReader.save();
        freeListHead = offset;
    }


    /**
     * Returns a byte from the header information
     */
    int getHeaderByte(int index)
    {
        // Masks off the top bit, so the result is 0 to 127; a stored byte of 0xC1 returns 0x41,
        // which is 65.
        return (header[index] & 0x7F);
    }


    /**
     * Read in the points, text and region defs.
     */
    private void readStyles() throws IOException
    {
        // Capacity is count + 1 to leave room for the default entry added at position 0.
        pointRenditions = new Vector(pointTypeCount + 1);
        lineRenditions = new Vector(lineTypeCount + 1);
        regionRenditions = new Vector(regionTypeCount + 1);
        textRenditions = new Vector(textTypeCount + 1);

        // The default entries start with weight 0 and take positions 0, so style indexes from the
        // file begin at 1 in each list.
        pointRenditions.addElement(new StyleRendition(this, 0, PointStyle.DEFAULT.toRendition()));
        lineRenditions.addElement(new StyleRendition(this, 0, LineStyle.DEFAULT.toRendition()));
        regionRenditions.addElement(new StyleRendition(this, 0, RegionStyle.DEFAULT.toRendition()));
        textRenditions.addElement(new StyleRendition(this, 0, TextStyle.DEFAULT.toRendition()));

        int nextStyleBlock = styleBlockOffset;
        int blocksRead = 0;

        // extract all style entries from style blocks
        PointStyle pointStyle = new PointStyle();
        // One style object per type is reused for every entry, so each rendition is taken right
        // after its read and before the next read overwrites the object.
        LineStyle lineStyle = new LineStyle();
        RegionStyle regionStyle = new RegionStyle();
        TextStyle textStyle = new TextStyle();
        IndexedBlockReader blockReader = new IndexedBlockReader(this);

        // The loop stops on a zero link or once styleBlockLimit blocks have been loaded.
        while (nextStyleBlock != 0 && blocksRead < styleBlockLimit)
        {
            blockReader.load(nextStyleBlock);
            // Every block in the style chain must have type 5, or the load fails.
            if (blockReader.getBlockType() != 5)
            {
                throw new MapFileException("Invalid style block");
            }
            // Entries are parsed until the read position reaches the used-bytes count of the
            // block.
            int count = blockReader.getUsedBytes();
            while (blockReader.getPosition() < count)
            {
                // Each entry is an unsigned type byte, then an int weight, then the style body for
                // that type.
                int styleType = blockReader.readUnsignedByte();
                int styleWeight = blockReader.readInt();

                switch (styleType)
                {
                    case STYLE_TYPE_POINT:
                        pointStyle.read(blockReader);
                        pointRenditions.addElement(new StyleRendition(this, styleWeight, pointStyle.toRendition()));
                        break;

                    case STYLE_TYPE_LINE:
                        lineStyle.read(blockReader);
                        lineRenditions.addElement(new StyleRendition(this, styleWeight, lineStyle.toRendition()));
                        break;

                    case STYLE_TYPE_TEXT:
                        textStyle.read(blockReader);
                        textRenditions.addElement(new StyleRendition(this, styleWeight, textStyle.toRendition()));
                        break;

                    case STYLE_TYPE_REGION:
                        regionStyle.read(blockReader);
                        regionRenditions.addElement(new StyleRendition(this, styleWeight, regionStyle.toRendition()));
                        break;

                    default:
                        throw new MapFileException("Invalid style type");
                }
            }
            nextStyleBlock = blockReader.getNextBlock();
            blocksRead++;
        }

        // A fresh default is created before normalizing, and each call to normalizeRenditions
        // merges one more style into it.
        defaultRendition = new RenditionImpl();
        normalizeRenditions(pointRenditions, pointBlockCount + lineBlockCount);
        normalizeRenditions(lineRenditions, lineBlockCount);

        normalizeRenditions(regionRenditions, regionTextStyleCount);
        normalizeRenditions(textRenditions, regionTextStyleCount);
    }


    /**
     * Merge the style with the highest weight into the default rendition.
     * Subtract the default from all styles in the vector.
     */
    protected void normalizeRenditions(Vector renditions, int objectCount)
    {
        // With a count of zero or less the renditions stay absolute and nothing is merged into the
        // default.
        if(objectCount > 0)
        {
            int defaultCount = 0;
            int totalCount = 0;
            StyleRendition defaultStyle = null;
            for(int i = 0; i < renditions.size(); i++)
            {
                StyleRendition rendition = (StyleRendition) renditions.elementAt(i);
                // The strict comparison keeps the earliest of equally weighted styles; entry 0
                // starts at weight 0, so the loop never chooses it.
                if (rendition.weight > defaultCount)
                {
                    defaultCount = rendition.weight;
                    defaultStyle = rendition;
                }

                totalCount += rendition.weight;
            }

            // add default style that will be the sum of the objects not assigned to other styles
            StyleRendition firstStyle = (StyleRendition) renditions.firstElement();
            // Entry 0 gets the objects not claimed by any stored style: with objectCount 10 and
            // weights 3 and 4 it gets 3 and the weight-4 style wins; with weights 2 and 1 it gets
            // 7 and becomes the default.
            int firstStyleCount = objectCount - totalCount;
            firstStyle.weight = firstStyleCount;
            if (firstStyleCount > defaultCount)
            {
                defaultStyle = firstStyle;
            }

            // All four calls merge into the same defaultRendition, so it gathers the chosen style
            // of each type in turn.
            defaultRendition.merge(defaultStyle);
            for(int i = 0; i < renditions.size(); i++)
            {
                StyleRendition rendition = (StyleRendition) renditions.elementAt(i);
                // Every entry, including the chosen default, is reduced to its differences from
                // the shared default.
                rendition.subtract(defaultRendition);
            }
        }
    }


    /**
     * Get the style at the index given.
     */
    Rendition getPointRendition(int index)
    {
        // Position 0 is the default entry; an index past the end throws
        // ArrayIndexOutOfBoundsException from Vector.
        return ((Rendition) pointRenditions.elementAt(index));
    }

    /**
     * Get the style at the index given.
     */
    Rendition getLineRendition(int index)
    {
        return ((Rendition) lineRenditions.elementAt(index));
    }

    /**
     * Get the style at the index given.
     */
    Rendition getRegionRendition(int index)
    {
        return ((Rendition) regionRenditions.elementAt(index));
    }

    /**
     * Get the style at the index given.
     */
    Rendition getTextRendition(int index)
    {
        return ((Rendition) textRenditions.elementAt(index));
    }


    /**
     * Get the default rendition for this file. This rendition is calculated from the most commonly
     * occurring renditions of each type; it is the rendition that can be set for the file as a whole,
     * with "exceptions" for items that have other renditions.
     */
    public Rendition getRendition()
    {
        return defaultRendition;
    }


    /**
     * Rendition of the region style relative to the default rendition.
     */
    Rendition relativeRegionRendition(RegionStyle region)
    {
        // Applies to a single style the same subtraction that normalizeRenditions applies to the
        // styles loaded from the file.
        Rendition rendition = region.toRendition();
        rendition.subtract(defaultRendition);
        return rendition;
    }


    /**
     * Rendition of the text style relative to the default rendition.
     */
    Rendition relativeTextRendition(TextStyle text)
    {
        Rendition rendition = text.toRendition();
        rendition.subtract(defaultRendition);
        return rendition;
    }
}
