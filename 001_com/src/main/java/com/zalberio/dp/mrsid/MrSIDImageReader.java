/*
 * Wraps a native MrSID decoder library: private native methods do the decoding, and public
 * synchronized wrappers make calls on one reader instance run one at a time. The data provider
 * opens a file with initialize_ before asking for size, origin, resolution or tiles. readTile asks
 * the native side for the file's color space and sample size and decodes one tile into a Java
 * array. It then wraps that array as a BufferedImage with a matching sample and color model,
 * throwing MrSIDException for formats it does not handle.
 */
package com.zalberio.dp.mrsid;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

// native methods are in the mrsid_reader library

class MrSIDImageReader
{
    static {
	// Runs once when the class is initialized; System.loadLibrary throws UnsatisfiedLinkError if
	// the library cannot be found.
	System.loadLibrary("mrsid_reader");
    }

   
    private native int decodeMrSIDToMemory(int[] pixels)throws MrSIDException ;
    private native int getFileBufferSize()throws MrSIDException;
    /**
     * readTile passes column and row times 256 as x and y, with width and height giving the tile
     * size.
     */
    private native int decodeMrSIDTileToMemory(int x, int y, int width, int height, double magnification, int[] pixels) throws MrSIDException;
    private native void initialize(String fn) throws MrSIDException ;
    
    private native int getWidth()throws MrSIDException;
    private native int getHeight()throws MrSIDException;
    private native double getXOrigin()throws MrSIDException;
    private native double getYOrigin()throws MrSIDException;
    private native double getXResolution()throws MrSIDException;
    private native double getYResolution()throws MrSIDException;
    private native int getColorSpace()throws MrSIDException;
    private native int getBytesPerPixel()throws MrSIDException;

    /**
     * The grayscale variants fill byte or short arrays and declare no checked exception.
     */
    private native int decodeMrSIDTileToMemoryGS8(int x, int y, int width, int height, double magnification, byte[] pixels);
    private native int decodeMrSIDTileToMemoryGS16(int x, int y, int width, int height, double magnification, short[] pixels);
    
    /**
     * Synchronized on this reader, so a native call never overlaps another call on the same
     * instance.
     */
    public synchronized void initialize_(String fn) throws MrSIDException{
	initialize(fn);
    }

    public synchronized int getWidth_()throws MrSIDException{
	return getWidth();
    }

    public synchronized int getHeight_()throws MrSIDException{
	return getHeight();
    }

    public synchronized double getXOrigin_()throws MrSIDException{
	return getXOrigin();
    }

    public synchronized double getYOrigin_()throws MrSIDException{
	return getYOrigin();
    }

    public synchronized double getXResolution_()throws MrSIDException{
	return getXResolution();
    }

    public synchronized double getYResolution_()throws MrSIDException{
	return getYResolution();
    }

    public synchronized BufferedImage readTile(int maxAvailLevel, int x, int y, int width, int height, double magnification) throws MrSIDException{
	
	int length = 0;
	int chunkBytes = 0;
	byte[] fileLocation = null;
	BufferedImage bim = null;

	// Each buffer below holds one sample per pixel, 65536 for a full 256 by 256 tile; only the one
	// matching the file's format is filled.
	int pixelCount = width*height;

	int[] pixels = new int[pixelCount];

	byte[] pixels8 = new byte[pixelCount];

	short[] pixels16 = new short[pixelCount];

	short[] pixels16_256 = null;
	
	// The value 1 is decoded as packed RGB and 4 as grayscale; any other value is rejected before
	// decoding.
	int colorSpaceValue = getColorSpace();
	
	if(colorSpaceValue != 1 && colorSpaceValue != 4 )
	    throw new MrSIDException("COLORSPACE IS NOT SUPPORTED");
	
	// check if colorSpaceValue is rgb space
	if(colorSpaceValue == 1){
	    
	    decodeMrSIDTileToMemory(x*256,y*256, width, height, magnification, pixels);

	    DataBufferInt dataBuffer  = new DataBufferInt(pixels, width);

	    // The masks 255, 255*256 and 255*65536 take red, green and blue from the lowest, middle
	    // and third byte of each int.
	    SampleModel sampleModel = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, width, height,
		    new int[]{255,255*256,255*65536});
	    
	    // A 24 bit model with no alpha mask, so the tile is opaque.
	    DirectColorModel colorModel = new DirectColorModel(24, 255, 255*256, 255*65536);
	    
	    WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0,0));
	    
	    bim = new BufferedImage(colorModel, raster, true, new Hashtable());
	    
	}
	
	
	if(colorSpaceValue == 4){
	    
	    int numbytes = getBytesPerPixel();

	    // Only one or two bytes per gray sample are handled; other sizes throw before decoding.
	    if(numbytes !=1 && numbytes !=2)
		throw new MrSIDException("NUMBER OF BYTES PER PIXEL IS WRONG");

	    if(numbytes == 1){

		decodeMrSIDTileToMemoryGS8(x*256,y*256, width, height, magnification, pixels8);

		DataBufferByte dbByte = new DataBufferByte(pixels8, width);
		
		// One band, with a pixel stride of 1 and a scanline stride equal to the width, so rows are
		// packed with no padding.
		SampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,width,height,1,width,new int[]{0});

		ColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), null,false,false,Transparency.OPAQUE,DataBuffer.TYPE_BYTE);
	    
		WritableRaster raster = Raster.createWritableRaster(sampleModel, dbByte, new Point(0,0));

		bim = new BufferedImage(colorModel, raster, true, new Hashtable());
	    }
	    
	    if(numbytes == 2){

		decodeMrSIDTileToMemoryGS16(x*256,y*256, width, height, magnification, pixels16);

		DataBufferUShort dbUShort = new DataBufferUShort(pixels16, width);
		
		SampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT,width,height,1,width,new int[]{0});

		// 16 bits per sample, so the whole unsigned short range maps to gray levels.
		ColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[]{16},false,false,Transparency.OPAQUE,DataBuffer.TYPE_USHORT);

		WritableRaster raster = Raster.createWritableRaster(sampleModel, dbUShort, new Point(0,0));

		bim = new BufferedImage(colorModel, raster,true, new Hashtable());
		
		
	    }

	}
	// Not null on return, because every accepted color space and sample size sets bim.
	return bim;
    }
}
