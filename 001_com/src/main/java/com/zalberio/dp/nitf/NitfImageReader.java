package com.zalberio.dp.nitf;

import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

/**
 * <p>
 *  Wrapper class for .NTF images.
 * </p>
 */
public class NitfImageReader
{

    protected ImageInputStream imageInput;
    
    protected NitfFile nitfFile;
    
    private List imageTypes;
    private SampleModel sampleModel = null;
    private ColorModel colorModel = null;

    /**
     * Opens the given file and reads its NITF structure.
     * 
     * @throws IOException if the file cannot be read or is not a valid NITF file
     */
    public NitfImageReader(File file) throws IOException
    {
        this.imageInput = new FileImageInputStream(file);
        
        this.nitfFile = new NitfFile();
        
        try
        {
            this.nitfFile.read(imageInput);
            
        }
        catch (NitfFormatException e)
        {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
        
        // Only the first image segment decides the image type offered by getImageTypes; a file
        // with no image segments leaves imageSegments null and fails here.
        NitfImageSubheader imageSubheader = (NitfImageSubheader)getImageSegment(0).getHeader();
        
        // Gray and sRGB are the only color spaces here, and NITF marks no band as alpha, so the
        // first band of two and the first three of four or more are shown; readTile keeps the same.
        int numberOfBands = imageSubheader.getNBANDS() < 3 ? 1 : 3;
        
        ColorSpace colorSpace = null;
        
        switch (numberOfBands)
        {
            case 1:
                colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                break;
            case 3:
                colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                break;
        }
        
        imageTypes = new ArrayList();
        
        // Both models are cached on first use, so this pair is fixed by image 0 for the whole life
        // of the reader.
        SampleModel sampleModel = createSampleModel(colorSpace);
        ColorModel colorModel = createColorModel(colorSpace);
        
        imageTypes.add(new ImageTypeSpecifier(colorModel,sampleModel));
        
        if (nitfFile.imageSegments != null)
        {
            // The header is fetched and dropped, so this loop only touches each segment; a null
            // entry would throw here.
            for (int i = 0; i < nitfFile.imageSegments.length; i++)
            {
                NitfImageSubheader header = (NitfImageSubheader)getImageSegment(i).getHeader();
            } 
        }
        
                
    }
    
    public NitfImageReader(String filename) throws IOException
    {
        this(new File(filename));
    }


    /**
     * Reads a single tile (block) of an image.
     * 
     * @param imageIndex index of the image segment
     * @param tileX column of the tile
     * @param tileY row of the tile
     * @return the tile as an image, or null if the tile has no data
     * @throws IOException
     */
    public BufferedImage readTile(int imageIndex, int tileX, int tileY) throws IOException
    {
        
        ImageSegment imageSegment = getImageSegment(imageIndex);
        
        NitfImageSubheader imageSubheader = (NitfImageSubheader)imageSegment.getHeader();
            
        // Blocks are numbered row by row: with NBPR = 4, tile (1, 2) is block 2 * 4 + 1 = 9.
        byte[][] subframes = imageSegment.getCompressedSubframeData(tileY * imageSubheader.getNBPR() + tileX, imageInput);

        // A null result means the block has a negative offset in the offset table, so the caller
        // gets null instead of an image.
        if (subframes != null)
        {
            byte[][] data = subframes;
            
            // Each band sits in its own bank with no padding, so the stride equals the tile width
            // in pixels.
            int scanLineStride = getTileWidth(imageIndex);
            
            // Only the bands shown are put in the raster: 1 of 2, or 3 of 4 or more (see the
            // constructor).
            int numberOfBands = imageSubheader.getNBANDS() < 3 ? 1 : 3;

            int[] bankIndices = new int[numberOfBands];
            
            for (int i = 0; i < numberOfBands; i++) 
            {
                bankIndices[i] = i;
            }

            int[] bandSizes = new int[numberOfBands];

            for (int i = 0; i < numberOfBands; i++) 
            {
                // Every band gets the same bit depth, ABPP, for the color model; the data is still
                // held as one byte per sample.
                bandSizes[i] = imageSubheader.getABPP(); 
            }

            int[] bandOffsets = new int[numberOfBands];
            
            for (int i = 0; i < numberOfBands; i++) 
            {
                bandOffsets[i] = 0; 
            }
            
            
            // The bank count comes from the number of band arrays, one per band as read by
            // getCompressedSubframeData.
            WritableRaster raster = Raster.createBandedRaster(
                    new DataBufferByte(data, data.length),
                    getTileWidth(imageIndex),
                    getTileHeight(imageIndex),
                    scanLineStride,
                    bankIndices,
                    bandOffsets,
                    null);
             
             ColorSpace colorSpace = null;

             // Same band rule as the constructor: 1 band is gray and 3 bands are sRGB.
             switch (numberOfBands)
             {
                 case 1:
                     colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                     break;
                 case 3:
                     colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                     break;
             }
             
             ComponentColorModel colorModel = new ComponentColorModel(
                     colorSpace,
                     bandSizes,
                     false,
                     false,
                     ComponentColorModel.OPAQUE,
                     DataBuffer.TYPE_BYTE);
             
             
             // The raster is already the image's own raster, so setData copies it onto itself.
             BufferedImage bi = new BufferedImage(colorModel,raster,true, null);
             bi.setData(raster);
             
           return bi;
           
        }
        else
        {
            return null;
        }
    }
    
    
    public Iterator getImageTypes()
    {
        return imageTypes.iterator();
    }
    
    
    
    /**
     * Throws if the index is out of range or the file has no image segments.
     */
    protected ImageSegment getImageSegment(int imageIndex)
    {
        return nitfFile.imageSegments[imageIndex];
    }

    protected NitfImageSubheader getImageHeader(int imageIndex)
    {
        return (NitfImageSubheader)getImageSegment(imageIndex).getHeader();
    }
    
    public boolean isImageTiled(int imageIndex) throws IOException
    {
        NitfImageSubheader subheader = getImageHeader(imageIndex);

        // An image counts as tiled when it has more than one block across or down.
        return subheader.getNBPR() > 1 || subheader.getNBPC() > 1;
    }

    public String getFormatName() throws IOException
    {
        return this.nitfFile.fileHeader.FHDR;
    }

    public int getTileWidth(int imageIndex) throws IOException
    {
        NitfImageSubheader subheader = getImageHeader(imageIndex);

        return subheader.getNPPBH();
    }

    public int getTileHeight(int imageIndex) throws IOException
    {
        NitfImageSubheader subheader = getImageHeader(imageIndex);

        return subheader.getNPPBV();
    }

    public int getWidth(int imageIndex) throws IOException
    {
        NitfImageSubheader subheader = getImageHeader(imageIndex);

        // This is the block-padded width: 3 blocks of 512 pixels give 1536, even if the real image
        // is narrower.
        return subheader.getNBPR() * subheader.getNPPBH();
    }

    public int getHeight(int imageIndex) throws IOException
    {
        NitfImageSubheader subheader = getImageHeader(imageIndex);

        return subheader.getNBPC() * subheader.getNPPBV();
    }

    public int getNumImages(boolean allowSearch) throws IOException
    {
        // Throws NullPointerException when the file has no image segments, because the array is
        // then never created.
        return this.nitfFile.imageSegments.length;
    }

    public void dispose()
    {
        try
        {
            if (this.imageInput != null)
            {
                this.imageInput.close();
            }
        }
        catch (IOException ignore)
        {
            // If closing the image input stream fails, it
            // is a lost cause anyway.
        }
    }

    /**
     * The stream goes back to its last mark; a failure is silently ignored.
     */
    public void reset()
    {
        try
        {
            if (this.imageInput != null)
            {
                this.imageInput.reset();
            }
        }
        catch (IOException ignore)
        {
            // Resetting the stream failed, let's assume it doesn't
            // support this.
        }
    }

    /**
	 * Creates (once) the banded sample model for the first image.
	 * 
	 * @param colorSpace gray or sRGB color space of the image
	 * @return the cached sample model
	 */
	private SampleModel createSampleModel(ColorSpace colorSpace) throws IOException
	{
		// The color space passed on later calls is ignored once a model is cached.
		if (this.sampleModel == null)
		{
			BandedSampleModel model = null;
	        
		    if (colorSpace.equals(ColorSpace.getInstance(ColorSpace.CS_GRAY)))
			{
		    	// The scanline stride is the full image width, with one bank per band and zero
		    	// offset inside each bank.
		    	model = new BandedSampleModel(DataBuffer.TYPE_BYTE,getWidth(0),getHeight(0),getWidth(0),
		    			new int[] {0}, new int[] {0});
			}
			else if (colorSpace.equals(ColorSpace.getInstance(ColorSpace.CS_sRGB)))
			{
				model = new BandedSampleModel(DataBuffer.TYPE_BYTE,getWidth(0),getHeight(0),getWidth(0),
		    			new int[] {0,1,2}, new int[] {0,0,0});
			}
			
			this.sampleModel = model;
		}
		
		return this.sampleModel;
	}

    /**
	 * Creates (once) the opaque byte color model for the given color space.
	 * 
	 * @param colorSpace gray or sRGB color space of the image
	 * @return the cached color model
	 */
	private ColorModel createColorModel(ColorSpace colorSpace) 
    {
		// Only the first color space wins; the model has no alpha and is always opaque, with byte
		// samples.
		if (this.colorModel == null)
		{
			this.colorModel = new ComponentColorModel(
                     colorSpace,
                     false,
                     false,
                     ComponentColorModel.OPAQUE,
                     DataBuffer.TYPE_BYTE);
		}
		return this.colorModel;
	}

}
