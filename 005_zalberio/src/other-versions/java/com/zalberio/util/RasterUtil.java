package com.zalberio.util;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.io.LittleEndianDataInputStream;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Various utilities used for determining information about raster images.
 * <p>This class is not a java bean.
 */
public class RasterUtil
{
    /**
     * This component exists so that prepareImage and checkImage can be called when loading JPEGs.
     */
    private final static Canvas m_canvas = new Canvas();// don't like this!
    private final static Toolkit m_toolkit = m_canvas.getToolkit();

    private static final short BYTE = 1;
    private static final short ASCII = 2;
    private static final short SHORT = 3;
    private static final short LONG = 4;
    private static final short RATIONAL = 5;
    private static final short SBYTE = 6;
    private static final short UNDEFINED = 7;
    private static final short SSHORT = 8;
    private static final short SLONG = 9;
    private static final short SRATIONAL = 10;
    private static final short FLOAT = 11;
    private static final short DOUBLE = 12;

    private static final byte[] OLD_JP2_SIGNATURE = new byte[]
        { 0x0, 0x0, 0x0, 0xc, 0x6a, 0x50, 0x1a, 0x1a, 0xd, 0xa, (byte)0x87, 0xa };
    private static final byte[] JP2_SIGNATURE = new byte[]
        { 0x0, 0x0, 0x0, 0xc, 0x6a, 0x50, 0x20, 0x20, 0xd, 0xa, (byte)0x87, 0xa };

    private static final int INTEL = 0x4949;
    private static final int MOTOROLA = 0x4d4d;

    private RasterUtil() {}

    /**
     * Returns the height and width of a raster image.
     * Supports common image encodings.
     * @param p_url the url of the image file we want
     * @return the dimensions of the image
     * @exception Exception if it could not be determined
     */
    public static Dimension getDimension( URL p_url ) throws Exception //Throws because of file ops and constructor
    {
        String fileName = p_url.getFile();
        RenderedImage image = null;
        // The suffix is whatever follows the last dot, matched without regard to case. A name with
        // no dot is used whole as the suffix.
        String fileType = fileName.substring(fileName.lastIndexOf('.') + 1);
        // JPEG, TIFF, GIF and PNG are sized without a full decode. The header readers may return
        // null when the signature does not match.
        if( fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("jpeg") )
        {
            return RasterUtil.getJPEGDimension( p_url );
        } else if( fileType.equalsIgnoreCase("tif") || fileType.equalsIgnoreCase("tiff") )
        {
            return RasterUtil.getTIFFDimension( p_url );
        } else if( fileType.equalsIgnoreCase("gif") )
        {
            return RasterUtil.getGIFDimension( p_url );
        } else if( fileType.equalsIgnoreCase("png") )
        {
            return RasterUtil.getPNGDimension( p_url );
        }

        InputStream stream = null;
        try
        {
            stream = p_url.openStream();
            // other formats are decoded through ImageUtil by their suffix
            image = ImageUtil.getImageBySuffix( stream, fileType );
        } finally
        {
            try
            {
                stream.close();
            } catch( Exception streamEx )
            {
            }

            stream = null;
        }

        // Every other format is fully decoded here just to learn its size.
        return new Dimension( image.getWidth(), image.getHeight() );
    }

    /**
     * Gets height and width of a jpeg image.
     * @param p_url the url of the image file we want
     * @return the dimensions of the image
     * @exception IOException if the image content could not be read
     */
    public static Dimension getJPEGDimension( URL p_url ) throws IOException
    {
        int stat;
        Image tempImage = m_toolkit.createImage( (ImageProducer)p_url.getContent() );

        // poll until width and height are known
        do
        {
            // prepareImage returns true only once loading is complete. At that point bits 1 and 2
            // (ImageObserver WIDTH and HEIGHT) must both be set, or the dimensions cannot be had
            // at all.
            if ( m_canvas.prepareImage( tempImage, null ) )
            {
                stat = m_canvas.checkImage(tempImage, null);
                // see canvas and toolkit docs
                if ((stat & 1) == 1 && (stat & 2) == 2) //dimension are OK
                {
                    return new Dimension( tempImage.getWidth(null), tempImage.getHeight(null) );
                } else
                    throw new RuntimeException("Unable to get dimensions of JPG file: " + p_url);
            }
            // This busy-polls without sleeping until both the width bit and the height bit are
            // reported, or the error or abort bit (64, 128) is.
            stat = m_canvas.checkImage(tempImage, null);
            if ((stat & (64 | 128)) != 0)
                throw new RuntimeException("Unable to get dimensions of JPG file: " + p_url);
        } while ((stat & 1) != 1 || (stat & 2) != 2);

        return new Dimension( tempImage.getWidth(null), tempImage.getHeight(null) );
    }

    /**
     * Returns true iff the photomtric interpretation portion of the given
     * TIFF file is set to BitsPerSample = 1 (meaning Bitonal, 1 bit per pixel)
     * AND Compression = 2 (CCITT Group 3 1-Dimensional Modified Huffman).
     */
    public static boolean changePhotometricInterpretation( File p_file ) throws IOException
    {
        int samples = -1;
        boolean compression = false;
        InputStream stream = new BufferedInputStream( new FileInputStream( p_file ) );
        try
        {
            DataInput dis = null;
            // The two byte-order bytes are combined by hand, so both orders are tested before any
            // byte-order reader exists.
            int number = ( stream.read() << 8 ) | stream.read();
            switch ( number )
            {
                case 0x4949:
                    dis = new LittleEndianDataInputStream( stream );
                    break;
                case 0x4d4d:
                    dis = new DataInputStream( stream );
                    break;
                default:
                    throw new RuntimeException( "Unknown byte organization " + p_file );
            }
            number = dis.readUnsignedShort();
            if ( number != 42 )
                throw new RuntimeException( "Unknown file format." );
            // The first IFD offset counts from the file start, and the 8 header bytes are already
            // read, so an offset of 8 skips nothing and an offset of 20 skips 12.
            dis.skipBytes( dis.readInt() - 8 );
            int numOfEntries = dis.readUnsignedShort();
            for ( int index = 0; index < numOfEntries; ++index )
            {
                // Each IFD entry is 12 bytes: tag, type, count, then a 4-byte value or offset
                // field, so every path below must consume exactly 4 more bytes.
                number = dis.readUnsignedShort();
                int type = dis.readUnsignedShort();
                int length = dis.readInt();
                int value;
                // A single SHORT sits in the first 2 bytes of the value field and the other 2 are
                // padding. Any other type or count is read as one 4-byte int.
                if ( ( type == SHORT ) && ( length < 2 ) )
                {
                    value = dis.readUnsignedShort();
                    dis.skipBytes( 2 );
                }
                else
                    value = dis.readInt();
                // Per the TIFF standard, 0x0102 is BitsPerSample and 0x0103 is Compression. The
                // result is true as soon as both match, in either order, and false as soon as
                // BitsPerSample is not 1.
                switch ( number )
                {
                    case 0x0102:
                        samples = value;
                        if ( samples != 1 )
                            return false;
                        if ( samples == 1 && compression )
                            return true;
                        break;
                    case 0x0103:
                        compression = ( value == 2 );// CCITT group 3
                        if ( compression && samples == 1 )
                            return true;
                        break;
                    default:
                        break;
                }
            }

            return false;
        } finally
        {
            stream.close();
        }
    }

    /**
     * Gets height and width of a TIFF image by reading its header.
     * Needed to check this in detail because we do not want to change
     * the photometric interpretation
     * @param p_url the url of the image file we want
     * @return the dimensions of the image
     * @exception Exception if it could not be determined
     */
    public static Dimension getTIFFDimension( URL p_url ) throws Exception //Throws because of file ops and constructor
    {
        Dimension size = new Dimension();
        int width = -1;
        int height = -1;
        InputStream stream = p_url.openStream();
        BufferedInputStream bstream = new BufferedInputStream( stream );
        DataInput dis = new DataInputStream( bstream );
        boolean bool = false;
        // 0x4949 and 0x4d4d read the same in either byte order, so a big-endian readShort is
        // enough to tell them apart.
        switch ( dis.readShort() )
        {
            case 0x4949:
                // DataInputStream does not buffer, so the new reader continues on bstream exactly
                // after the two bytes already consumed.
                dis = new LittleEndianDataInputStream( bstream );
                break;
            case 0x4d4d:
                break;
            default:
                // A null return means the byte-order mark was not recognised. Callers of
                // getDimension receive it unchanged.
                return null;  // spec violation
        }
        int number = dis.readUnsignedShort();
        if ( number != 42 )
        {
            return null;  // spec violation
        } else
        {
            dis.skipBytes( dis.readInt() - 8 );
            int numOfEntries = dis.readUnsignedShort();
            // The loop stops at the first entry after both width and height are set whose tag is
            // neither. If one of them is never found, it stays -1 in the returned size.
            for ( int index = 0; index < numOfEntries && bool == false; index++ )
            {
                number = dis.readUnsignedShort();
                int type = dis.readUnsignedShort();
                int length = dis.readInt();
                int value = 0;
                if ( ( type == SHORT ) && ( length < 2 ) )
                {
                    value = dis.readUnsignedShort();
                    dis.readUnsignedShort();
                }
                else
                {
                    value = dis.readInt();
                }

                switch ( number )
                {
                    // Per the TIFF standard, 0x100 is ImageWidth and 0x101 is ImageLength.
                    case 0x100:
                        width = value;
                        break;
                    case 0x101:
                        height = value;
                        break;
                    default:
                        if ( width != -1 && height != -1 )
                            bool = true;

                        break;
                }
            }
        }

        // Ensure that if our dis is a FilterInputStream then
        // we close it.  This will cause the underlying stream to
        // be closed.
        if ( dis instanceof FilterInputStream )
            ((FilterInputStream)dis).close();

        size.setSize( width, height );
        return size;
    }

    /**
     * Gets height and width of a GIF image by reading its header.
     * @param p_url the url of the image file we want
     * @return the dimensions of the image
     * @exception Exception if it could not be determined
     */
    public static Dimension getGIFDimension( URL p_url ) throws Exception //Throws because of file ops and constructor
    {
        Dimension size = new Dimension();
        int width = -1;
        int height = -1;
        InputStream stream = p_url.openStream();
        BufferedInputStream bstream = new BufferedInputStream( stream );
        LittleEndianDataInputStream dis = new LittleEndianDataInputStream( bstream );
        if ( dis.readByte() == 0x47 &&
                dis.readByte() == 0x49 &&
                dis.readByte() == 0x46 )
        {
            // The 3 bytes after the signature are the version, so the little-endian width and
            // height follow at offsets 6 and 8.
            dis.skipBytes( 3 );
            width = dis.readUnsignedShort();
            height = dis.readUnsignedShort();
            dis.close();
            size.setSize( width, height );
            return size;
        } else
        {
            dis.close();
            return null;  // spec violation
        }
    }

    /**
     * Gets height and width of a PNG image by reading its header.
     * @param p_url the url of the image file we want
     * @return the dimensions of the image
     * @exception Exception if it could not be determined
     */
    public static Dimension getPNGDimension( URL p_url ) throws Exception //Throws because of file ops and constructor
    {
        Dimension size = new Dimension();
        int width = -1;
        int height = -1;
        InputStream stream = p_url.openStream();
        BufferedInputStream bstream = new BufferedInputStream( stream );
        DataInputStream dis = new DataInputStream( bstream );
        if ( dis.readByte() == (byte)0x89 &&
                dis.readByte() == 0x50 &&
                dis.readByte() == 0x4e &&
                dis.readByte() == 0x47 &&
                dis.readByte() == 0x0d &&
                dis.readByte() == 0x0a &&
                dis.readByte() == 0x1a &&
                dis.readByte() == 0x0a )
        {
            // This skips the first chunk's length and type, so the big-endian width and height
            // come from offsets 16 and 20.
            dis.skipBytes( 8 );
            width = dis.readInt();
            height = dis.readInt();
            dis.close();
            size.setSize( width, height );
            return size;
        } else
        {
            dis.close();
            return null;  // spec violation
        }
    }

    /**
     * Ensures that the given coord sys will result in having the main axis were you expect it to be.  eg lower left going to top right.
     * @param p_srcCoordSys the src cs with main axis properties desired
     * @return the fixed cs
     */
    public static CoordSys fixCoordSys( CoordSys p_srcCoordSys ) throws Exception
    {
        // Only quadrant 4 is changed. Every other coordinate system is returned as it was given.
        if ( p_srcCoordSys.getQuadrant() == 4 ) // meaning upper left to lower right
            p_srcCoordSys = RasterUtil.toggleCoordSys( p_srcCoordSys );

        return p_srcCoordSys;
    }

    public static CoordSys toggleCoordSys( CoordSys p_coordSys ) throws Exception
    {
        double[] coeffs = new double[6];
        p_coordSys.getAffineTransform().getCoefficients( coeffs );

        // This negates the fourth and fifth coefficients and leaves the rest unchanged, so
        // toggling twice restores the original coefficients.
        return new CoordSys( p_coordSys.getReferenceSystem(), new AffineTransform( coeffs[0], coeffs[1], coeffs[2], -coeffs[3], -coeffs[4], coeffs[5] ), //! does this alter the bounds too??
                1 );
    }

}
