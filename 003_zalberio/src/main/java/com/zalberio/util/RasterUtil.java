package com.zalberio.util;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.io.LittleEndianDataInputStream;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Static helper methods for reading raster image dimensions and
 * applying raster filters.
 *
 */
public class RasterUtil {
    /** Not instantiable. */
    private RasterUtil() { }

    /**
     * The canvas serves only as the component through which images are prepared and checked.
     */
    private static final Canvas canvas = new Canvas();
    private static final Toolkit toolkit = canvas.getToolkit();

    private static final short BYTE = (short)0x0001;
    private static final short ASCII = (short)0x0002;
    private static final short SHORT = (short)0x0003;
    private static final short LONG = (short)0x0004;
    private static final short RATIONAL = (short)0x0005;
    private static final short SBYTE = (short)0x0006;
    private static final short UNDEFINED = (short)0x0007;
    private static final short SSHORT = (short)0x0008;
    private static final short SLONG = (short)0x0009;
    private static final short SRATIONAL = (short)0x000A;
    private static final short FLOAT = (short)0x000B;
    private static final short DOUBLE = (short)0x000C;

    // keywords for raster styles
	/** The keyword of the brightness style. */
	public static final String RASTER_BRIGHTNESS = "brightness";
	/** The keyword of the contrast style. */
	public static final String RASTER_CONTRAST = "contrast";
	/** The keyword of the grayscale style. */
	public static final String RASTER_GRAYSCALE = "grayscale";
	/** The keyword of the transparency toggle style. */
	public static final String RASTER_TRANSPARENCY_TOGGLE = "transparency_toggle";
	/** The keyword of the transparency color style. */
	public static final String RASTER_TRANSPARENCY_BGR = "transparency_bgr";
	/** The keyword of the translucency style. */
	public static final String RASTER_TRANSLUCENCY = "translucency";

    /** Gets the dimension of the given image file
     *
     * @throws Exception if the image could not be read.
     *
     * @param url image data file location
     * @return the dimensions of the image, or null for an unsupported file extension
     */
    public static Dimension getDimension(URL url) throws Exception {
        // check the extension of the filename, based on this
        // determine which handler to use

        String filename = url.getFile();

        // first check JPEG
        if (filename.toLowerCase().endsWith(".jpg")) {
            // Matching is on the lowercased path, so ".JPG" works but ".jpeg" and ".tiff" fall
            // through to null. getFile keeps any query string, so "a.png?x=1" matches nothing.
            return getJPEGDimension(url);
        }

        // now check TIFF
        if (filename.toLowerCase().endsWith(".tif")) {
            return getTIFFDimension(url);
        }

        // now check GIF
        if (filename.toLowerCase().endsWith(".gif")) {
            return getGIFDimension(url);
        }

		// now check PNG
		if (filename.toLowerCase().endsWith(".png")) {
			return getPNGDimension(url);
		}
		
        return null;
    }

    /** Obtains the dimension of the given jpeg file
     *
     * @param url image data file location
     * @return the dimensions of the jpeg
     *
     * @throws Exception if the URL could not be opened
     */
    public static Dimension getJPEGDimension(URL url) throws Exception {
        Dimension dim = new Dimension();

        try {
            // The content must be an ImageProducer. Any failure, including a ClassCastException
            // here, is caught below and gives null.
            Image tempImage = toolkit.createImage((ImageProducer) url.getContent());
            int dimFlags = 0;
            // prepareImage starts loading and returns true once loading completes; until then
            // checkImage is polled. The loop exits as soon as both sizes are known, without
            // waiting for the pixels, and returns null on an error or abort flag.
            while (!(canvas.prepareImage(tempImage, null))) {
                dimFlags = canvas.checkImage(tempImage, null);
                if ((dimFlags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
                    return null;
                }
                if (((dimFlags & ImageObserver.HEIGHT) ==
                        ImageObserver.HEIGHT) &&
                        ((dimFlags & ImageObserver.WIDTH) ==
                                ImageObserver.WIDTH)) {
                    break;
                }

            }

            dim.setSize(tempImage.getWidth(null),
                tempImage.getHeight(null));

            tempImage = null;
        } catch (Exception e) {
            System.out.println("err");
            e.printStackTrace();
            return null;
        }

        return dim;
    }

    /** Obtains the dimension of the given Tiff file
     *
     * @param url image data file location
     * @return the dimensions of the Tiff
     *
     * @throws Exception if the URL could not be opened
     */
    public static Dimension getTIFFDimension(URL url) throws Exception {

        Dimension dim = new Dimension();
        int width = -1;
        int length = -1;

        InputStream is = url.openStream();

        BufferedInputStream bufis = new BufferedInputStream(is);
        DataInput dis = new DataInputStream(bufis);

        // read byte order
        // '0x49' '0x49' = little-endian
        // '0x4D' '0x4D' = big-endian
        int byteOrder = dis.readShort();
        // "II" and "MM" are each one byte repeated, so readShort gives the same value under either
        // byte order, before the order is known.
        if (byteOrder == 0x4D4D) { // Motorola - big endian
            ; // leave as is
        } else if (byteOrder == 0x4949) { // Intel - little endian
            // The new stream wraps the same buffered stream, so it continues after the two
            // byte-order bytes already consumed.
            dis = new LittleEndianDataInputStream(bufis);
        } else {
            return null;
        }

        int magicNumber = dis.readUnsignedShort();
        if (magicNumber != 0x002A) { // magic number not valid
            return null;
        }

        int addressOfIFD = dis.readInt();

        // The header read so far is 8 bytes (byte order, magic number, offset), so an IFD at
        // offset 8 needs no skip.
        dis.skipBytes(addressOfIFD - 8);

        // read directory
        int numEntries = dis.readUnsignedShort();

        boolean bFound = false;
        int j = 0;
        // Scanning stops at the first entry after both width and length were seen, or at the end
        // of the directory. A missing tag leaves -1 in the returned dimension.
        while ((j < numEntries) && !bFound) {
            int tag = dis.readUnsignedShort();
            int type = dis.readUnsignedShort();
            int count = dis.readInt();

            int val = 0;

            // Each directory entry is 12 bytes: tag, type, count and a 4-byte value field. A
            // single SHORT sits in the first two bytes of that field, so the other two are read
            // and discarded to stay aligned on the next entry.
            if (type == SHORT && count < 2) { // if only one value supplied
                val = dis.readUnsignedShort(); // read two bytes
                dis.readUnsignedShort(); // skip next two bytes
            } else { // else read in four bytes
                val = dis.readInt();
            }

            switch (tag) {
                case 256: // ImageWidth
                    width = val;
                    break;

                case 257: // ImageLength
                    length = val;
                    break;

                default:
                    if ((width != -1) && (length != -1)) {
                        bFound = true;
                    }

                    break;
            }
            j++;
        }

        // DataInputStream is a FilterInputStream, so the big-endian path closes the chain down to
        // the URL stream.
        if (dis instanceof FilterInputStream) {
            ((FilterInputStream) dis).close();
        }

        dim.setSize(width, length);

        return dim;
    }

    /** Obtains the dimension of the given gif file
     *
     * @param url image data file location
     * @return the dimensions of the gif
     *
     * @throws Exception if the URL could not be opened
     */
    public static Dimension getGIFDimension(URL url) throws Exception {
        // GIF header: "GIF" plus three version bytes, then the logical screen width and height as
        // unsigned little-endian 16-bit values at offsets 6 and 8. That is the logical screen
        // size, which frames may not fill.
        Dimension dim = new Dimension();

        int width = -1;
        int length = -1;

        InputStream is = url.openStream();
        BufferedInputStream bufis = new BufferedInputStream(is);

        // use little endian stream for getting right byte order
        LittleEndianDataInputStream dis = new LittleEndianDataInputStream(bufis);

        // read the id bytes
        if ((dis.readByte() != 'G') || (dis.readByte() != 'I') ||
                (dis.readByte() != 'F')) {

            dis.close();
            return null;
        }

        // skip the rest of the id bytes
        dis.skipBytes(3);

        // read in the width and length of the image
        width = dis.readUnsignedShort();
        length = dis.readUnsignedShort();

        dis.close();

        dim.setSize(width, length);

        return dim;
    }
    
    
	/** Obtains the dimension of the given png file
	 * 
	 * @param url image data file location
	 * @return the dimensions of the png
	 * 
	 * @throws Exception if the URL could not be opened
	 */
	public static Dimension getPNGDimension(URL url) throws Exception {
		// PNG begins with an 8-byte signature followed by the IHDR chunk. Its 4-byte length and
		// 4-byte type are skipped, so width and height are read as big-endian 32-bit values at
		// offsets 16 and 20.
		Dimension dim = new Dimension();

		int width = -1;
		int length = -1;

		InputStream is = url.openStream();
		BufferedInputStream bufis = new BufferedInputStream(is);

		// PNG stores its integers big-endian
		DataInputStream dis = new DataInputStream(bufis);

		// read the id bytes
		if( dis.readByte() != (byte)0x89 ||
			dis.readByte() != 'P' ||
			dis.readByte() != 'N' ||
			dis.readByte() != 'G' ||
			dis.readByte() != 0x0D ||
			dis.readByte() != 0x0A ||
			dis.readByte() != 0x1A ||
			dis.readByte() != 0x0A ) {

			dis.close();
			return null;
		}

		// skip the chunk length and type
		dis.skipBytes(8);

		// read in the width and length of the image
		width = dis.readInt();
		length = dis.readInt();

		dis.close();

		dim.setSize(width, length);

		return dim;
	}

    /**
     * Decorates a jrenderer raster image with the following filters.
     * Contrast, brightness, grayscale, transparency, translucency.
     *
     * @param defaultStyle Contains the style parameters that this raster image
     *                     is to be merged with.
     * @param vectorStyle  the jrenderer style that this raster is to be merged
     *                     with.
     * @param prod         the ImageProducer.
     * @return an ImageProducer with filters applied, get the <I>Image</I> generated
     *                     by this <I>ImageProducer</I>.
     * @throws Exception if the <I>ImageProducer</I> could not be created.
     */
    public static ImageProducer addRasterFilters(final RasterRendition defaultStyle,
                                                 final RasterRendition vectorStyle,
                                                 ImageProducer prod)
                                          throws Exception
    {
        ImageProducer imageProducer = prod;
        Integer integer;
        Boolean bool;

        // apply the vector style onto the defaults
        if (vectorStyle != null)
            defaultStyle.merge(vectorStyle);

        // apply the style to the Image object
        integer = (Integer)(defaultStyle.getValue(RasterRendition.BRIGHTNESS));
        // Each style value must be present with the cast type, or unboxing throws
        // NullPointerException or ClassCastException.
        final int intBrightness = integer.intValue();

        integer = (Integer)(defaultStyle.getValue(RasterRendition.CONTRAST));
        final int intContrast = integer.intValue();

        bool = (Boolean)(defaultStyle.getValue(RasterRendition.GRAYSCALE));
        final boolean boolGS = bool.booleanValue();

        integer = (Integer)(defaultStyle.getValue(RasterRendition.TRANSPARENCY));
        final int transRGB = integer.intValue();

        integer = (Integer)(defaultStyle.getValue(RasterRendition.TRANSLUCENCY));
        final int opacity = integer.intValue();

        // Neutral settings skip a filter: 50 for brightness and contrast, -1 for no transparent
        // color, 255 for full opacity. Each FilteredImageSource wraps the previous one, so later
        // filters see pixels already changed by earlier ones.
        if (intBrightness != 50 || intContrast != 50)
        {
            imageProducer =
                new FilteredImageSource(imageProducer, new BrightnessContrastFilter(intBrightness, intContrast));
        }

        if (boolGS)
        {
            imageProducer =
                new FilteredImageSource(imageProducer, new GrayscaleFilter());
        }

        if (transRGB != -1)
        {
            imageProducer =
                new FilteredImageSource(imageProducer, new TransparencyFilter(transRGB));
        }

        if (opacity != 255)
        {
            imageProducer =
                new FilteredImageSource(imageProducer, new TranslucencyFilter(opacity));
        }

        return imageProducer;
    }


	/**
	 * Decorates a jrenderer raster image with the following filters.
	 * Contrast, brightness, grayscale, transparency, translucency.
	 *
	 * @param defaultStyle containing the style parameters that this raster image
	 *                     is to be merged with.
	 * @param vectorStyle  the jrenderer style that this raster is to be merged
	 *                     with.
	 * @param imageProducer the ImageProducer.
	 * @return an ImageProducer with filters applied, get the <I>Image</I> generated
	 *         by this <I>ImageProducer</I>.
	 * @throws Exception if the <I>ImageProducer</I> could not be created.
	 */
	public static ImageProducer addRasterStyles(ParamList defaultStyle, ParamList vectorStyle, ImageProducer imageProducer) throws Exception
	{
		// see if we need to apply the brightness and contrast filter
		if (
		    (defaultStyle.containsKey(RasterUtil.RASTER_BRIGHTNESS) || defaultStyle.containsKey(RasterUtil.RASTER_CONTRAST)) ||
		    (vectorStyle.containsKey(RasterUtil.RASTER_BRIGHTNESS) || vectorStyle.containsKey(RasterUtil.RASTER_CONTRAST))
		    )
		{
			// apply the style to the Image object
			int brightness = vectorStyle.getInt(RasterUtil.RASTER_BRIGHTNESS, defaultStyle.getInt(RasterUtil.RASTER_BRIGHTNESS, 50));
			// The vector style wins, then the default style, then 50. Once either key is present
			// the filter is added, even if both values resolve to 50.
			int contrast = vectorStyle.getInt(RasterUtil.RASTER_CONTRAST, defaultStyle.getInt(RasterUtil.RASTER_CONTRAST, 50));

			imageProducer = new FilteredImageSource(imageProducer, new BrightnessContrastFilter(brightness, contrast));
		}

		// see if we need to apply the grayscale filter
		if (defaultStyle.containsKey(RasterUtil.RASTER_GRAYSCALE) || vectorStyle.containsKey(RasterUtil.RASTER_GRAYSCALE))
		{
			// The setting must be the int 1. A bare keyword stores TRUE, getInt then falls back on
			// its default, and grayscale stays off.
			int grayscale = vectorStyle.getInt(RasterUtil.RASTER_GRAYSCALE, defaultStyle.getInt(RasterUtil.RASTER_GRAYSCALE, 0));

			// do we need to apply the grayscale filter?
			if (grayscale == 1)
			{
				imageProducer = new FilteredImageSource(imageProducer, new GrayscaleFilter());
			}
		}

		// see if we need to apply the translucency filter
		if (defaultStyle.containsKey(RasterUtil.RASTER_TRANSLUCENCY) || vectorStyle.containsKey(RasterUtil.RASTER_TRANSLUCENCY))
		{
			// apply the style to the Image object
			int opacity = vectorStyle.getInt(RasterUtil.RASTER_TRANSLUCENCY, defaultStyle.getInt(RasterUtil.RASTER_TRANSLUCENCY, 255));

			// Here translucency is applied before transparency, the reverse of the order in
			// addRasterFilters.
			imageProducer = new FilteredImageSource(imageProducer, new TranslucencyFilter(opacity));
		}

		// see if we need to apply the transparency filter
		if (defaultStyle.containsKey(RasterUtil.RASTER_TRANSPARENCY_TOGGLE) || vectorStyle.containsKey(RasterUtil.RASTER_TRANSPARENCY_TOGGLE))
		{
			int transrgb = vectorStyle.getInt(RasterUtil.RASTER_TRANSPARENCY_TOGGLE, defaultStyle.getInt(RasterUtil.RASTER_TRANSPARENCY_TOGGLE, 0));

			// do we need to apply the transparency filter?
			if (transrgb == 1)
			{
				// get the RGB color
				transrgb = vectorStyle.getInt(RasterUtil.RASTER_TRANSPARENCY_BGR, defaultStyle.getInt(RasterUtil.RASTER_TRANSPARENCY_BGR, -1));

				// A toggle of 1 without a color in either style adds no filter.
				if (transrgb != -1)
				{
					// create and insert the TransparencyFilter
					imageProducer = new FilteredImageSource(imageProducer, new TransparencyFilter(transrgb));
				}
			}
		}

		return imageProducer;
	}

    public static CoordSys fixCoordSys(CoordSys origCS)
        throws Exception
    {
   		// coordinate systems in quadrant 4 get converted
        CoordSys coord = origCS;
        // Any other quadrant returns origCS itself, not a copy.
        if (origCS.getQuadrant() == 4)
            coord = convertCoordSys(origCS);

        return coord;
    }

    public static CoordSys convertCoordSys(CoordSys origCoordSys)
        throws Exception
    {
        double[] coeffs = new double[6];
        origCoordSys.getAffineTransform().getCoefficients(coeffs);
        // Only the fifth coefficient changes sign. The reference system and the other coefficients
        // carry over unchanged.
        return new CoordSys(origCoordSys.getReferenceSystem(),
                            new AffineTransform(coeffs[0],coeffs[1],coeffs[2],coeffs[3],-coeffs[4],coeffs[5]),
                            1);
    }
}
