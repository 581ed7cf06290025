package com.zalberio.adrg.reader;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageTypeSpecifier;

public class AdrgImageReader
{

	/**
	 * Constants
	 */
	private final static ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
	private final static ColorModel colorModel =  new ComponentColorModel(colorSpace, false,
                                                                                false, Transparency.OPAQUE,
                                                                                DataBuffer.TYPE_BYTE);

	/**
	 * Data members
	 */
	private AdrgFile adrgFile = null;
	private List imageTypes = null;
    // White rgb Tiles
    private byte whiteTiles[][] = null;
    /** The sample model for this image. */
	private SampleModel sampleModel = null;

	/**
	 * Opens the given ADRG file.
	 */
	public AdrgImageReader(String filename) throws IOException
	{
		adrgFile = new AdrgFile(filename);
		imageTypes = new ArrayList();

		// don't want to reallocate sample model every time
		// we want to get image type specifier
		SampleModel sm = createSampleModel();

		// create an ImageTypeSpecifier to serve as a model for all ImageTypeSpecifier
		// to be returned for this model
		ImageTypeSpecifier its = new ImageTypeSpecifier(colorModel, sm);
		imageTypes.add(its);

        // initialize white tiles.
        whiteTiles = new byte[3][getTileWidth()*getTileHeight()];
	    int l = whiteTiles[0].length;
        // just initialize the tiles to 0xff.
	    for (int i=0; i<l; i++){
            whiteTiles[0][i] = (byte)0xff;
	        whiteTiles[1][i] = (byte)0xff;
	        whiteTiles[2][i] = (byte)0xff;
	    }
	}

	public BufferedImage read(int imageIndex) throws IOException
	{
		return read(imageIndex, null);
	}

    public Raster readTileRaster(int imageIndex, int col, int row) throws IOException
    {
        validateImageIndex(imageIndex);

        Point origin = new Point(col * getTileWidth(), row * getTileHeight());

        int index = row * getTilesDimension().width + col;
        // tiles without data are drawn white
        byte[][] rgb = adrgFile.getRGBs(index);
        if (rgb == null) rgb = whiteTiles;
        DataBuffer data = new DataBufferByte(rgb, rgb[0].length);

        return Raster.createBandedRaster(data, getTileWidth(), getTileHeight(), getTileWidth(),
                                         new int[] {0,1,2}, new int[] {0, 0, 0}, origin);

    }


	public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException
	{
		validateImageIndex(imageIndex);
		BufferedImage image = null;

        int w = adrgFile.getPNC();
        int h = adrgFile.getPNL();
        Dimension tiles = getTilesDimension();
        image = new BufferedImage(w * tiles.width, h * tiles.height, BufferedImage.TYPE_INT_ARGB);
        // the whole image: each tile that has data, at its place
        for (int index = 0; index < tiles.width * tiles.height; index++) {
            int[] rgb = adrgFile.getRGB(index);

            if  (rgb != null){
                image.setRGB(index % tiles.width * w, index / tiles.width * h, w, h ,rgb , 0 ,w);
            }
        }

		return image;
	}

	public Iterator getImageTypes()
	{
		return imageTypes.iterator();
	}

	public ImageTypeSpecifier getRawImageType(int imageIndex) throws IOException
	{
		validateImageIndex(imageIndex);
		return (ImageTypeSpecifier) imageTypes.get(imageIndex);
	}

	private SampleModel createSampleModel()
	{
		if (this.sampleModel == null)
		{
			this.sampleModel = new BandedSampleModel(DataBuffer.TYPE_BYTE, getWidth(0), getHeight(0), getWidth(0), new int[]{0, 1, 2}, new int[]{0, 1, 2});
		}
		return this.sampleModel;
	}

	public void dispose()
	{
		if (adrgFile != null)
		{
			adrgFile.close();
			adrgFile = null;
		}
	}

	/**
	 * Get a TileNd image width.
	 * @return int
	 */
	public int getTileWidth()
	{
		return adrgFile.getPNC();
	}

	/**
	 * Get a TileNd image height.
	 * @return int
	 */
	public int getTileHeight()
	{
		return adrgFile.getPNL();
	}

	public Dimension getDimension() {
		return adrgFile.getDimension();
	}

	/**
	 * Get NWLon.
	 * @return double
	 */
	public double getNWLon()
	{
		return adrgFile.getNWLon();
	}

	/**
	 * Get NWLat.
	 * @return double
	 */
	public double getNWLat()
	{
		return adrgFile.getNWLat();
	}

	/**
	 * Get SWLon.
	 * @return double
	 */
	public double getSWLon()
	{
		return adrgFile.getSWLon();
	}

	/**
	 * Get SWLat.
	 * @return double
	 */
	public double getSWLat()
	{
		return adrgFile.getSWLat();
	}

	/**
	 * Get NELon.
	 * @return double
	 */
	public double getNELon()
	{
		return adrgFile.getNELon();
	}

	/**
	 * Get NELat.
	 * @return double
	 */
	public double getNELat()
	{
		return adrgFile.getNELat();
	}

	/**
	 * Get SELon.
	 * @return double
	 */
	public double getSELon()
	{
		return adrgFile.getSELon();
	}

	/**
	 * Get SELat.
	 * @return double
	 */
	public double getSELat()
	{
		return adrgFile.getSELat();
	}
    /**
     * Get NFC and NFL
     * @return tiles dimension
     */
    public Dimension getTilesDimension(){
    	return adrgFile.getTilesDimension();
    }

    public int getHeight(int imageIndex)
    {
        validateImageIndex(imageIndex);
        return adrgFile.getDimension().height;
    }

    public int getWidth(int imageIndex)
    {
        validateImageIndex(imageIndex);
        return adrgFile.getDimension().width;
    }

    private void validateImageIndex(int imageIndex)
    {
        if (imageIndex < getMinIndex() || imageIndex > getNumImages(true)+getMinIndex()-1)
            throw new IllegalArgumentException("imageIndex is not equal to or greater than " + getMinIndex() + " or less than or equal to " + (getNumImages(true)+getMinIndex()-1) + ": " + imageIndex);
    }

    public int getNumImages(boolean allowSearch) {
        return 1;
    }

    public int getMinIndex() {
        return 0;
    }
}
