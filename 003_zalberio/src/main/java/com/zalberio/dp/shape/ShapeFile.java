package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.io.LittleEndianDataInput;
import com.zalberio.util.DoubleRect;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Provide access to the shape file.
 * Manages reading of ESRI shape file header and opening the shape file.
 */
public class ShapeFile
{
    /**
     * Header constants: file code, version, and the 100-byte header that precedes the first
     * record.
     */
    static final int FILE_CODE = 9994;
    static final int VERSION = 1000;
    static final int HEADER_LENGTH = 100;

    /**
     * input wraps file, so both share the same file position.
     */
    RandomAccessFile file;
    LittleEndianDataInput input;
    CoordSys coordSys;
    int fileCode;
    int version;
    int fileLength;
    DoubleRect bounds = new DoubleRect();

    public ShapeFile(String fileName, CoordSys coordSys) throws Exception
    {
        file = new RandomAccessFile(fileName, "r");
        input = new LittleEndianDataInput(file);
        this.coordSys = coordSys;
        readHeader();
    }

    public void dispose() throws IOException
    {
        if(file != null)
        {
            file.close();
            file = null;
        }
    }

    /**
     * finalize() method for ShapeFile.
     * <p>If we accidentally let any instances of ShapeFile leak then, at the very least,
     * we cannot allow files to remain open after the objects themselves are garbage collected.</p>
     * @throws Throwable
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

    public CoordSys getCoordSys()
    {
        return coordSys;
    }

    void readHeader() throws Exception
    {
        file.seek(0);
        // The file code is stored big-endian and is read directly from the RandomAccessFile.
        fileCode = file.readInt();
        if(fileCode != FILE_CODE)
        {
            // The file is closed before throwing, because the constructor does not hand back the
            // object.
            dispose();
            throw new ShapeFileException("Invalid header - Bad Magic Number");
        }
        // Skips the unused header words that follow the file code; the read position is then the
        // version field.
        file.skipBytes(24);
        // Version, length and bounds are little-endian, so they are read through input.
        version = input.readInt();
        if(version != VERSION)
        {
            dispose();
            throw new ShapeFileException("Shapefile not version 1000");
        }
        fileLength = input.readInt();
        // The header bounds are in the file's own CoordSys and are used to reject a whole search
        // at once.
        bounds.read(input);
    }
}
